// Stand-in for the NoHttp library (com.yanzhenjie.nohttp), written for this project: only the
// members the app calls.
package com.yanzhenjie.nohttp.download;

import android.os.Handler;

import com.yanzhenjie.nohttp.BasicRequest;
import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.RequestMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * A GET download written to folder/fileName, through a temporary file beside it. Made by
 * NoHttp.createDownloadRequest, started by DownloadQueue.add.
 */
public class DownloadRequest extends BasicRequest<DownloadRequest> {

    /**
     * Runs a GET download on the thread DownloadQueue starts. It streams into fileName.download
     * beside the target and renames that file to the target only after the read loop ends
     * uncancelled. Each outcome goes through end, which sets finished and then posts onFinish,
     * onCancel or onDownloadError to the main handler; onStart and onProgress are posted along the
     * way. The flags are volatile because cancel and the is-queries are called on other threads
     * than download.
     */
    private final String folder;
    private final String fileName;
    private final boolean deleteOld;
    private volatile boolean started;
    private volatile boolean finished;
    private volatile boolean canceled;

    public DownloadRequest(String url, String folder, String fileName, boolean deleteOld) {
        super(url, RequestMethod.GET);
        this.folder = folder;
        this.fileName = fileName;
        this.deleteOld = deleteOld;
    }

    /** True once the request was given to the download queue. */
    public boolean isStarted() {
        return started;
    }

    /** True once the download has ended: finished, failed or cancelled. */
    public boolean isFinished() {
        return finished;
    }

    /** Stops a running download; the listener gets onCancel and the partial file is removed. */
    public void cancel() {
        canceled = true;
    }

    void markStarted() {
        started = true;
    }

    void download(final int what, final DownloadListener listener, Handler mainHandler) {
        File dir = new File(folder);
        final File target = new File(dir, fileName);
        File temp = new File(dir, fileName + ".download");
        try {
            if (target.exists()) {
                if (!deleteOld) {
                    end(mainHandler, new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinish(what, target.getAbsolutePath());
                        }
                    });
                    return;
                }
                target.delete();
            }
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            HttpURLConnection connection = connect();
            try {
                final Headers headers = new Headers(connection.getHeaderFields());
                final long allCount = connection.getContentLength();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStart(what, false, 0, headers, allCount);
                    }
                });
                long begin = System.currentTimeMillis();
                long count = 0;
                int lastProgress = -1;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while (!canceled && (read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        count += read;
                        final int progress = allCount > 0 ? (int) (count * 100 / allCount) : 0;
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            final long fileCount = count;
                            final long speed = count * 1000 / Math.max(1, System.currentTimeMillis() - begin);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onProgress(what, progress, fileCount, speed);
                                }
                            });
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            if (canceled) {
                temp.delete();
                end(mainHandler, new Runnable() {
                    @Override
                    public void run() {
                        listener.onCancel(what);
                    }
                });
                return;
            }
            if (!temp.renameTo(target)) {
                throw new IOException("Cannot rename " + temp + " to " + target);
            }
            end(mainHandler, new Runnable() {
                @Override
                public void run() {
                    listener.onFinish(what, target.getAbsolutePath());
                }
            });
        } catch (final Exception e) {
            temp.delete();
            end(mainHandler, new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadError(what, e);
                }
            });
        }
    }

    private void end(Handler mainHandler, Runnable callback) {
        finished = true;
        mainHandler.post(callback);
    }
}
