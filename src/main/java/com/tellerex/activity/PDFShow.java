/*
 * Shows a bought PDF book: onCreate decrypts the stored copy in filesDir/.AdanBook into the cache
 * with the intent's keyUser, opens it with PdfRenderer and lets a RecyclerView render each page to
 * a bitmap as it is bound. The renderer is shared by the adapter and onDestroy, which closes it.
 * decrypt and saveFile are static so DownloadEpub reuses them.
 */
package com.tellerex.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.*;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.*;

import com.tellerex.R;
import com.tellerex.util.Method;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.*;

import okio.*;

public class PDFShow extends AppCompatActivity {

    private PdfRenderer pdfRenderer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setTitle(intent.getStringExtra("toolbarTitle"));
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        setContentView(recyclerView);
        // Id 7 gives file7.pdf; its decrypted copy in the cache has the same name and is
        // overwritten on each open.
        String fileName = "file" + intent.getStringExtra("id") + ".pdf";
        try {
            File book = decrypt(new File(getFilesDir(), ".AdanBook/" + fileName), new File(getCacheDir(), fileName), intent.getStringExtra("keyUser"));
            pdfRenderer = new PdfRenderer(ParcelFileDescriptor.open(book, ParcelFileDescriptor.MODE_READ_ONLY));
        } catch (Exception e) {
            // A missing file, a wrong key or bytes PdfRenderer rejects all end here, leaving
            // pdfRenderer null and the list without an adapter.
            new Method(this, null).alertBox(getString(R.string.failed_try_again));
            return;
        }
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                ImageView imageView = new ImageView(PDFShow.this);
                imageView.setAdjustViewBounds(true);
                return new RecyclerView.ViewHolder(imageView) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // PdfRenderer allows one open page at a time, so each page is closed right after
                // rendering.
                PdfRenderer.Page page = pdfRenderer.openPage(position);
                Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();
                ((ImageView) holder.itemView).setImageBitmap(bitmap);
            }

            @Override
            public int getItemCount() {
                return pdfRenderer.getPageCount();
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (pdfRenderer != null) {
            pdfRenderer.close();
        }
        super.onDestroy();
    }

    public static void saveFile(BufferedSource source, String path) throws IOException {
        // On an IOException the partly written file is deleted, so DownloadEpub's exists check
        // won't take it as complete.
        try (source; BufferedSink sink = Okio.buffer(Okio.sink(new File(path)))) {
            sink.writeAll(source);
        } catch (IOException e) {
            new File(path).delete();
            throw e;
        }
    }

    /**
     * keyUser's UTF-8 bytes are the AES key, so they must be 16, 24 or 32 bytes, e.g. 16
     * characters for AES-128, or init throws; a wrong key usually fails the padding check in
     * doFinal.
     */
    public static File decrypt(File in, File out, String keyUser) throws Exception {
        Cipher ci = Cipher.getInstance("AES/CBC/PKCS5Padding");
        ci.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyUser.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec("HR$2pIjHR$2pIj12".getBytes(StandardCharsets.UTF_8)));
        Files.write(out.toPath(), ci.doFinal(Files.readAllBytes(in.toPath())));
        return out;
    }
}
