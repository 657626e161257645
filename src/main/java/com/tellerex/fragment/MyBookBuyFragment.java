/*
 * Lists the signed-in user's purchased books and opens the one the user taps. On creation the
 * fragment asks the server for the buy list. It fills a DownloadAdapter with that list, or shows
 * the empty-state layout, and gives the adapter a click callback. The callback asks the server for
 * a file URL and a per-user key. Epub books go to DownloadEpub; other books are looked up as a
 * cached PDF under the app's files directory and, if missing, downloaded with OkHttp behind a
 * cancellable dialog, passed through decrypt, and opened in PDFShow. The URL and key live in
 * static fields shared by every instance.
 */
package com.tellerex.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellerex.R;
import com.tellerex.activity.MainActivity;
import com.tellerex.activity.PDFShow;
import com.tellerex.adapter.DownloadAdapter;
import com.tellerex.database.DatabaseHandler;
import com.tellerex.interfaces.OnClick;
import com.tellerex.item.DownloadList;
import com.tellerex.response.BookUrlRp;
import com.tellerex.response.MyBookBuy;
import com.tellerex.rest.ApiClient;
import com.tellerex.rest.ApiInterface;
import com.tellerex.util.DownloadEpub;
import com.tellerex.util.Method;
import com.google.android.material.textview.MaterialTextView;

import io.github.lizhangqu.coreprogress.ProgressHelper;
import io.github.lizhangqu.coreprogress.ProgressUIListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import okio.BufferedSource;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyBookBuyFragment extends Fragment {

    private List<File> inFiles;
    private ProgressBar progressBar;
    private MaterialTextView textViewCancel;
    /**
     * Download progress dialog, created anew for each PDF that must be fetched; the cancel
     * handler, the network failure path and the progress finish callback all dismiss it.
     */
    private Dialog dialog;
    private ConstraintLayout conNoData;
    private RecyclerView recyclerView;
    private DownloadAdapter downloadAdapter;
    private Method method;
    private OnClick onClick;
    /**
     * Static, so it holds whatever the latest getEncryptFile response wrote, for all instances of
     * this fragment; a failed request resets it to an empty string.
     */
    private static String myUrl;
    private static String keyUser;
    /**
     * Set as the tag on every PDF download request, so the cancel handler can pick out those calls
     * among the dispatcher's queued and running calls.
     */
    private static final String CANCEL_TAG = "c_tag_pdf";
    /**
     * Replaced by a new client on each download, so the cancel handler only sees calls made
     * through the latest one.
     */
    private OkHttpClient client;
    private List<DownloadList> downloadLists;
    private DatabaseHandler db;
    private LayoutAnimationController animation;
    private List<DownloadList> databaseLists;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.download_fragment, container, false);
        if (MainActivity.toolbar != null) {
            MainActivity.toolbar.setTitle("کتابهای من ");
        }

        progressBar = view.findViewById(R.id.progressbar_download_fragment);
        animation = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_animation_fall_down);
        db = new DatabaseHandler(getActivity());
        databaseLists = new ArrayList<>();

        onClick = (position, type, id, subId, title, fileType, fileUrl, otherData) -> {
            progressBar.setVisibility(View.VISIBLE);
            Log.i("app93",fileUrl+"---"+id);
            // Any URL containing ".epub" anywhere, such as "a/book.epub", takes this branch;
            // "a/book.pdf" takes the PDF branch below.
            if (fileUrl.contains(".epub")) {
                ApiInterface apiService1;
                apiService1 = ApiClient.getClient().create(ApiInterface.class);
                Call<BookUrlRp> call2;
                // Sends the book id, the user id from Method and a fixed action name; the response
                // carries the relative file URL and the key used to decrypt it.
                call2 = apiService1.getEncryptFile(id,method.userId(),"createEncryptFile");
                call2.enqueue(new Callback<BookUrlRp>() {
                    @Override
                    public void onResponse(Call<BookUrlRp> call, Response<BookUrlRp> response) {
                        try {
                            BookUrlRp bookUrlRp;
                            bookUrlRp = response.body();
                            Log.i("app233", bookUrlRp.getStatus());
                            // Only status "1" counts as success. Any other status does nothing
                            // visible. A null body throws a NullPointerException, which the catch
                            // below turns into an alert.
                            if (bookUrlRp.getStatus().equals("1")) {
                                myUrl = bookUrlRp.getBook_file_url();
                                keyUser = bookUrlRp.getKeyUser();
                                DownloadEpub downloadEpub;
                                downloadEpub = new DownloadEpub(getActivity());
                                // The server returns a relative path, so the base URL is prefixed
                                // before DownloadEpub receives it.
                                downloadEpub.pathEpub(ApiClient.baseUrl() + myUrl, id, title,keyUser);
                                progressBar.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            Log.i("app121", e.toString());
                            method.alertBox(getResources().getString(R.string.failed_try_again));
                        }
                    }

                    @Override
                    public void onFailure(Call<BookUrlRp> call, Throwable t) {
                        Log.i("app444",t.toString());
                        // A network failure only clears the shared URL and key; the user gets no
                        // message.
                        myUrl="";
                        keyUser="";
                    }
                });
                // Runs as soon as the request is queued, not when it completes, so the spinner is
                // hidden before any response arrives.
                progressBar.setVisibility(View.GONE);
            } else {
                ApiInterface apiService1;
                apiService1 = ApiClient.getClient().create(ApiInterface.class);
                Call<BookUrlRp> call2;
                call2 = apiService1.getEncryptFile(id,method.userId(),"createEncryptFile");
                call2.enqueue(new Callback<BookUrlRp>() {
                    @Override
                    public void onResponse(Call<BookUrlRp> call, Response<BookUrlRp> response) {
                        try {
                            BookUrlRp bookUrlRp;
                            bookUrlRp = response.body();
                            Log.i("app238", bookUrlRp.getStatus());
                            if (bookUrlRp.getStatus().equals("1")) {
                                myUrl = bookUrlRp.getBook_file_url();
                                keyUser = bookUrlRp.getKeyUser();
                                Log.i("app661", myUrl);
                                // Cache path is derived from the id: id "42" gives "file42.pdf"
                                // inside "<filesDir>/.AdanBook".
                                String fileName = "file" + id + ".pdf";
                                String filePath = getContext().getFilesDir().getAbsolutePath() + File.separator + ".AdanBook";
                                File file = new File(filePath, fileName);
                                // An existing file counts as already downloaded. PDFShow is opened
                                // straight away with the fresh link and key, and no new download
                                // is made.
                                if (file.exists()) {
                                    startActivity(new Intent(getActivity(), PDFShow.class)
                                            .putExtra("id", id)
                                            .putExtra("userId", method.userId())
                                            .putExtra("link", myUrl)
                                            .putExtra("keyUser", keyUser)
                                            .putExtra("toolbarTitle", title)
                                            .putExtra("type", "link"));
                                } else {
                                    Log.i("app179", "inja shoro ast");
                                    File rootBook = new File(filePath);
                                    Log.i("appM221", " 221");
                                    // Creates the whole directory chain on first use; the result
                                    // of mkdirs is not checked.
                                    if (!rootBook.exists()) {
                                        Log.i("appM222", "");
                                        rootBook.mkdirs();
                                    }

                                    Log.i("app250", "250  ");
                                    dialog = new Dialog(getContext());
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(R.layout.progressbar_custom);
                                    // Not cancelable, so back presses and outside taps leave it
                                    // open; only the cancel text or the download callbacks close
                                    // it.
                                    dialog.setCancelable(false);
                                    if (method.isRtl()) {
                                        dialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                                    }
                                    textViewCancel = dialog.findViewById(R.id.textView_cancel_progressBar_custom);
                                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                                    dialog.show();
                                    textViewCancel.setOnClickListener(v -> {
                                        file.delete();
                                        if (dialog != null && dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                        if (client != null) {
                                            Log.i("appM168", "");
                                            for (okhttp3.Call call1 : client.dispatcher().queuedCalls()) {
                                                if (call1.request().tag().equals(CANCEL_TAG)) {
                                                    call1.cancel();
                                                }
                                            }
                                            for (okhttp3.Call call1 : client.dispatcher().runningCalls()) {
                                                if (call1.request().tag().equals(CANCEL_TAG)) {
                                                    call1.cancel();
                                                }
                                            }
                                        }
                                        // Finishes the whole host activity, not just the dialog.
                                        getActivity().finish();

                                    });
                                    client = new OkHttpClient();
                                    Request.Builder builder;
                                    builder = new Request.Builder();
                                    // The "identity" encoding asks the server for an uncompressed
                                    // body, so the bytes counted by the progress wrapper are the
                                    // file's own bytes.
                                    builder.url(ApiClient.baseUrl() + myUrl).addHeader("Accept-Encoding", "identity").get().tag(CANCEL_TAG);
                                    okhttp3.Call call1;
                                    call1 = client.newCall(builder.build());
                                    call1.enqueue(new okhttp3.Callback() {
                                        @Override
                                        public void onFailure(okhttp3.Call call1, IOException e) {
                                            e.printStackTrace();
                                            if (dialog != null && dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                        }

                                        @Override
                                        public void onResponse(okhttp3.Call call1, okhttp3.Response response) throws IOException {
                                            // A null body is reported by throwing an
                                            // AssertionError out of the callback instead of by
                                            // dismissing the dialog.
                                            if (response.body() == null) {
                                                throw new AssertionError();
                                            }
                                            ResponseBody responseBody;
                                            // Wraps the body so the listener is told as bytes are
                                            // read. Only the finish callback does any work,
                                            // dismissing the dialog, so the dialog shows no
                                            // percentage.
                                            responseBody = ProgressHelper.withProgress(response.body(), new ProgressUIListener() {
                                                @Override
                                                public void onUIProgressStart(long totalBytes) {
                                                    super.onUIProgressStart(totalBytes);
                                                }

                                                @Override
                                                public void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed) {
                                                }

                                                @Override
                                                public void onUIProgressFinish() {
                                                    super.onUIProgressFinish();
                                                    Log.i("appM292", "onUIProgressFinish:");
                                                    if (dialog != null && dialog.isShowing()) {
                                                        dialog.dismiss();
                                                    }
                                                }
                                            });
                                            try {
                                                // A non-2xx reply becomes an IOException, which the
                                                // catch below handles by dismissing the dialog and
                                                // logging.
                                                if (!response.isSuccessful()) throw new IOException(response.toString());
                                                BufferedSource source = responseBody.source();
                                                PDFShow.saveFile(source, filePath + "/" + fileName);
                                                source.close();
                                                Log.i("appM311", "11");
                                                // Exceptions thrown by decrypt skip PDFShow, but the
                                                // saved file stays on disk. A BadPaddingException is
                                                // caught inside decrypt, so in that case PDFShow
                                                // still opens.
                                                decrypt(file.getPath(),1,bookUrlRp.getKeyUser());
                                                startActivity(new Intent(getActivity(), PDFShow.class)
                                                        .putExtra("id", id)
                                                        .putExtra("userId", method.userId())
                                                        .putExtra("link", bookUrlRp.getBook_file_url())
                                                        .putExtra("keyUser", bookUrlRp.getKeyUser())
                                                        .putExtra("toolbarTitle", title)
                                                        .putExtra("type", "link"));
                                            } catch (Exception e) {
                                                // Also reached when the dialog was already dismissed
                                                // by the progress finish callback; dismissing a
                                                // closed dialog has no effect.
                                                dialog.dismiss();
                                                Log.i("appM287", e.toString());
                                            }
                                        }
                                    });
                                }
                            }
                            progressBar.setVisibility(View.GONE);
                        } catch (Exception e) {
                            Log.i("appM236", e.toString());
                            // Covers a null body and any runtime failure while handling the
                            // response.
                            method.alertBox(getResources().getString(R.string.failed_try_again));
                        }
                    }

                    @Override
                    public void onFailure(Call<BookUrlRp> call, Throwable t) {
                        Log.i("appM444",t.toString());
                        myUrl="";
                        keyUser="";
                    }
                });
                progressBar.setVisibility(View.GONE);
            }
        };

        method = new Method(getActivity(), onClick);
        inFiles = new ArrayList<>();
        downloadLists = new ArrayList<>();
        progressBar.setVisibility(View.GONE);
        conNoData = view.findViewById(R.id.con_noDataFound);
        recyclerView = view.findViewById(R.id.recyclerView_download_fragment);
        conNoData.setVisibility(View.GONE);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager1;
        layoutManager1 = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager1);
        recyclerView.setFocusable(false);
        ApiInterface apiService;
        apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<MyBookBuy> call;
        // Fetches the purchase list for the current user id with a fixed action name.
        call = apiService.getMyBook("get_my_booklist_buy",method.userId());
        call.enqueue(new Callback<MyBookBuy>() {
            @Override
            public void onResponse(Call<MyBookBuy> call, Response<MyBookBuy> response) {
                // The response can arrive after the fragment is detached. Without this check, the
                // adapter would get a null context and getResources would throw.
                if (getActivity() != null) {
                    try {
                        MyBookBuy myBookBuy = response.body();
                        // A status other than "1" leaves both the list and the empty-state layout
                        // hidden.
                        if (myBookBuy.getStatus().equals("1")) {
                            Log.i("appM150", "" + myBookBuy.getBookLists().size());
                            if (myBookBuy.getBookLists().size() == 0) {
                                conNoData.setVisibility(View.VISIBLE);
                            } else {
                                // The "download" mode string selects the adapter's behaviour, and
                                // each row reports taps through onClick.
                                downloadAdapter = new DownloadAdapter(getActivity(), myBookBuy.getBookLists(), "download", onClick);
                                recyclerView.setAdapter(downloadAdapter);
                                recyclerView.setLayoutAnimation(animation);
                            }
                        }
                    } catch (Exception e) {
                        Log.i("appM165", e.toString());
                        method.alertBox(getResources().getString(R.string.failed_try_again));
                    }
                }
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<MyBookBuy> call, Throwable t) {
                // A failure is only logged, so the screen stays blank with no empty-state layout.
                Log.i("appM174", t.toString());
            }
        });
        // Without this call the fragment's onCreateOptionsMenu is never invoked and the back item
        // never appears.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items added by the activity or earlier fragments, so only the
        // back item is shown.
        menu.clear();
        inflater.inflate(R.menu.back_menu, menu);
        MenuItem backItem = menu.findItem(R.id.ic_back);
        backItem.setOnMenuItemClickListener(item -> {
            // Replaces the main container with HomeFragment, tagged with the "home" string.
            // commitAllowingStateLoss lets this run even after the activity's state has been
            // saved.
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_main, new HomeFragment(), getResources().getString(R.string.home)).commitAllowingStateLoss();
            return false;
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    // Decrypts the AES/CBC encrypted file into memory using the user's key.
    public void decrypt(String file, int pagePosition,String keyUser) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        Cipher ci;
        Log.i("appM462", "--" + file);
        FileInputStream fis;
        fis = new FileInputStream(file);
        // The key is the UTF-8 bytes of keyUser. AES accepts only 16, 24 or 32 bytes, so any other
        // length fails at init with an InvalidKeyException, which propagates to the caller.
        SecretKeySpec skey = new SecretKeySpec(keyUser.getBytes(StandardCharsets.UTF_8), "AES");
        // The IV is a fixed literal used for every file; it must equal the one used when the file
        // was encrypted and be the 16-byte AES block size.
        IvParameterSpec ivspec = new IvParameterSpec("HR$2pIjHR$2pIj12".getBytes(StandardCharsets.UTF_8));
        ci = Cipher.getInstance("AES/CBC/PKCS5Padding");
        try {
            ci.init(Cipher.DECRYPT_MODE, skey, ivspec);
            ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
            // Reads in 16 KiB chunks. update returns null while less than a full block is
            // buffered, hence the null check.
            byte[] ibuf = new byte[1024 * 16];
            int len;
            while ((len = fis.read(ibuf)) != -1) {
                byte[] obuf;
                obuf = ci.update(ibuf, 0, len);
                if (obuf != null) decrypted.write(obuf);
            }
            byte[] obuf;
            // doFinal handles the last block and strips PKCS5 padding. A wrong key usually shows
            // up here as a BadPaddingException.
            obuf = ci.doFinal();
            if (obuf != null) decrypted.write(obuf);
            decrypted.flush();
            decrypted.close();
        } catch (InvalidAlgorithmParameterException e) {
            Log.i("appM497", e.toString());
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            Log.i("appM500", e.toString());
            e.printStackTrace();
        } catch (BadPaddingException e) {
            Log.i("appM504", e.toString());
            e.printStackTrace();
        } finally {
            // Closes the input file on every path, including when a read or init throws.
            fis.close();
        }
    }
}
