// Stand-in for the NoHttp library (com.yanzhenjie.nohttp), written for this project: only the
// members the app calls.
package com.yanzhenjie.nohttp.download;

import com.yanzhenjie.nohttp.Headers;

/**
 * Callbacks of a download, all on the main thread. what is the number given to
 * DownloadQueue.add.
 */
public interface DownloadListener {

    void onDownloadError(int what, Exception exception);

    /**
     * The server answered. isResume and rangeSize: always false and 0, downloads start at the
     * first byte. allCount: the length of the file, -1 if the server does not say.
     */
    void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount);

    /** progress: 0..100 (0 while the length is unknown); speed in bytes per second. */
    void onProgress(int what, int progress, long fileCount, long speed);

    void onFinish(int what, String filePath);

    void onCancel(int what);
}
