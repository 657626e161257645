// Stand-in for io.github.lizhangqu:coreprogress, which no registry here serves: written from the app's calls alone.
package io.github.lizhangqu.coreprogress;

import android.os.*;
import java.io.IOException;
import okhttp3.ResponseBody;
import okio.*;

public class ProgressHelper {

    // Reports the bytes read to the listener on the main thread.
    public static ResponseBody withProgress(ResponseBody body, ProgressUIListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        long total = body.contentLength(), start = System.currentTimeMillis();
        return ResponseBody.create(body.contentType(), total, Okio.buffer(new ForwardingSource(body.source()) {
            private long numBytes = -1;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                if (numBytes == -1) {
                    numBytes = 0;
                    main.post(() -> listener.onUIProgressStart(total));
                }
                long n = super.read(sink, byteCount), read = numBytes += Math.max(n, 0);
                if (n > 0) {
                    float speed = read * 1000f / Math.max(1, System.currentTimeMillis() - start);
                    main.post(() -> listener.onUIProgressChanged(read, total, total > 0 ? 100f * read / total : -1, speed));
                } else if (n == -1 && numBytes >= 0) {
                    numBytes = -2;
                    main.post(listener::onUIProgressFinish);
                }
                return n;
            }
        }));
    }
}
