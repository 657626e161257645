/*
 * Opens a bought EPUB book off the UI thread: downloads the encrypted file into filesDir/.AdanBook
 * if absent, decrypts it into the cache with PDFShow.decrypt and offers the copy to a chooser
 * through FileProvider; any failure shows an alert on the UI thread.
 */
package com.tellerex.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.tellerex.R;
import com.tellerex.activity.PDFShow;

import java.io.*;

import okhttp3.*;

public class DownloadEpub {

    private Activity activity;

    public DownloadEpub(Activity activity) {
        this.activity = activity;
    }

    public void pathEpub(String url, String id, String title, String keyUser) {
        File file = new File(activity.getFilesDir(), ".AdanBook/file" + id + ".epub");
        new Thread(() -> {
            try {
                // A stored file is reused as is; saveFile deletes a partial one, so a failed
                // download is retried on the next call.
                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                    try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                        // A non-2xx status writes nothing and goes to the alert.
                        if (!response.isSuccessful()) throw new IOException();
                        PDFShow.saveFile(response.body().source(), file.getPath());
                    }
                }
                File book = PDFShow.decrypt(file, new File(activity.getCacheDir(), file.getName()), keyUser);
                Uri uri = FileProvider.getUriForFile(activity, "com.tellerex.provider", book);
                // The read grant lets the chosen app open the content URI.
                Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/epub+zip")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.runOnUiThread(() -> activity.startActivity(Intent.createChooser(intent, title)));
            } catch (Exception e) {
                activity.runOnUiThread(() -> new Method(activity, null).alertBox(activity.getString(R.string.failed_try_again)));
            }
        }).start();
    }
}
