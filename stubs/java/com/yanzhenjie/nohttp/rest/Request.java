// Stand-in for the NoHttp library (com.yanzhenjie.nohttp), written for this project: only the
// members the app calls.
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.BasicRequest;
import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.RequestMethod;

import java.io.UnsupportedEncodingException;

/**
 * A request whose reply body is turned into a T by parseResponse. Started with
 * NoHttp.startRequestSync.
 */
public abstract class Request<T> extends BasicRequest<Request<T>> {

    private CacheMode cacheMode = CacheMode.DEFAULT;

    public Request(String url, RequestMethod method) {
        super(url, method);
    }

    public void setCacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
    }

    public CacheMode getCacheMode() {
        return cacheMode;
    }

    /**
     * Turns the reply into the result. Called on the thread that started the request; an
     * exception makes the response fail with it.
     */
    public abstract T parseResponse(Headers responseHeaders, byte[] responseBody) throws Exception;

    /**
     * The body as text, in the charset the Content-Type names, UTF-8 if it names none.
     */
    protected static String parseResponseString(Headers responseHeaders, byte[] responseBody)
            throws UnsupportedEncodingException {
        String charset = "UTF-8";
        String contentType = responseHeaders.getValue("Content-Type");
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    charset = part.substring("charset=".length()).replace("\"", "").trim();
                }
            }
        }
        return new String(responseBody, charset);
    }
}
