// Stand-in for the NoHttp library (com.yanzhenjie.nohttp), written for this project: only the
// members the app calls.
package com.yanzhenjie.nohttp.download;

import android.os.Handler;
import android.os.Looper;

/**
 * Starts downloads, each on its own background thread; the listener is called on the main thread.
 */
public class DownloadQueue {

    public void add(final int what, final DownloadRequest request, final DownloadListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        request.markStarted();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                request.download(what, listener, mainHandler);
            }
        }, "NoHttp-download");
        thread.setDaemon(true);
        thread.start();
    }
}
