// Stand-in for the NoHttp library (com.yanzhenjie.nohttp), written for this project: only the
// members the app calls.
package com.yanzhenjie.nohttp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.yanzhenjie.nohttp.download.DownloadQueue;
import com.yanzhenjie.nohttp.download.DownloadRequest;
import com.yanzhenjie.nohttp.rest.CacheMode;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;
import com.yanzhenjie.nohttp.rest.Response;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Entry point: creates requests and runs them over HttpURLConnection. Cookies and the cache store
 * live in process memory.
 */
public class NoHttp {

    private static final CacheStore CACHE_STORE = new CacheStore();
    private static final DownloadQueue DOWNLOAD_QUEUE = new DownloadQueue();

    private NoHttp() {
    }

    /** Nothing to set up: the cookie store and the cache store need no context. */
    public static void initialize(Context context) {
    }

    /** The app never puts a request in this queue, so the pool size has no use. */
    public static RequestQueue newRequestQueue(int threadPoolSize) {
        return new RequestQueue();
    }

    public static Request<JSONObject> createJsonObjectRequest(String url) {
        return createJsonObjectRequest(url, RequestMethod.GET);
    }

    /** The reply must be one JSON object. */
    public static Request<JSONObject> createJsonObjectRequest(String url, RequestMethod method) {
        return new Request<JSONObject>(url, method) {
            @Override
            public JSONObject parseResponse(Headers responseHeaders, byte[] responseBody) throws Exception {
                return new JSONObject(parseResponseString(responseHeaders, responseBody));
            }
        };
    }

    /** A GET request whose result is the decoded image, null if the body is no image. */
    public static Request<Bitmap> createImageRequest(String url) {
        return new Request<Bitmap>(url, RequestMethod.GET) {
            @Override
            public Bitmap parseResponse(Headers responseHeaders, byte[] responseBody) {
                return BitmapFactory.decodeByteArray(responseBody, 0, responseBody.length);
            }
        };
    }

    /**
     * A GET download into folder/fileName, started with getDownloadQueueInstance().add.
     * isRange is accepted, but a download always starts at the first byte. isDeleteOld: an
     * existing file of that name is replaced; otherwise it is taken as the finished download.
     */
    public static DownloadRequest createDownloadRequest(String url, String fileFolder, String filename,
                                                        boolean isRange, boolean isDeleteOld) {
        return new DownloadRequest(url, fileFolder, filename, isDeleteOld);
    }

    public static DownloadQueue getDownloadQueueInstance() {
        return DOWNLOAD_QUEUE;
    }

    public static CacheStore getCacheStore() {
        return CACHE_STORE;
    }

    /**
     * Runs the request on the calling thread and blocks until the reply is parsed. IO errors,
     * a status of 400 or above and parse errors give a failed response with the exception.
     */
    public static <T> Response<T> startRequestSync(Request<T> request) {
        try {
            boolean cached = request.getCacheMode() == CacheMode.NONE_CACHE_REQUEST_NETWORK;
            String key = request.fullUrl();
            CacheStore.Entry entry = cached ? CACHE_STORE.get(key) : null;
            if (entry == null) {
                HttpURLConnection connection = request.connect();
                try {
                    entry = new CacheStore.Entry(new Headers(connection.getHeaderFields()),
                            readAll(connection.getInputStream()));
                } finally {
                    connection.disconnect();
                }
                T result = request.parseResponse(entry.headers, entry.body);
                if (cached) {
                    CACHE_STORE.put(key, entry);
                }
                return new Response<>(result, null);
            }
            return new Response<>(request.parseResponse(entry.headers, entry.body), null);
        } catch (Exception e) {
            return new Response<>(null, e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
