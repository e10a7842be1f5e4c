// Stand-in for the NoHttp library (com.yanzhenjie.nohttp), written for this project: only the
// members the app calls.
package com.yanzhenjie.nohttp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What every request has: URL, method and parameters, and the HTTP exchange itself. Cookies are
 * kept for all requests of the process in one store, so the server's session cookie set by one
 * request goes with every later one.
 */
public abstract class BasicRequest<R extends BasicRequest<R>> {

    private static final CookieManager COOKIES = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

    private final String url;
    private final RequestMethod method;
    private final List<String[]> params = new ArrayList<>();

    protected BasicRequest(String url, RequestMethod method) {
        this.url = url;
        this.method = method;
    }

    /**
     * Adds a parameter. A null value is not sent.
     */
    @SuppressWarnings("unchecked")
    public R add(String key, String value) {
        if (value != null) {
            params.add(new String[]{key, value});
        }
        return (R) this;
    }

    public R add(String key, int value) {
        return add(key, String.valueOf(value));
    }

    public R add(String key, boolean value) {
        return add(key, String.valueOf(value));
    }

    /**
     * The URL the request goes to: for GET with the parameters in the query string.
     */
    protected String fullUrl() throws IOException {
        if (method == RequestMethod.POST || params.isEmpty()) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + encodedParams();
    }

    private String encodedParams() throws IOException {
        StringBuilder builder = new StringBuilder();
        for (String[] param : params) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(URLEncoder.encode(param[0], "UTF-8")).append('=')
                    .append(URLEncoder.encode(param[1], "UTF-8"));
        }
        return builder.toString();
    }

    /**
     * Sends the request and returns the connection with the reply ready to read. A reply with
     * status 400 or above ends in an IOException.
     */
    protected HttpURLConnection connect() throws IOException {
        String address = fullUrl();
        URL target = new URL(address);
        URI uri;
        try {
            uri = target.toURI();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod(method.name());
        for (Map.Entry<String, List<String>> header
                : COOKIES.get(uri, Collections.<String, List<String>>emptyMap()).entrySet()) {
            if (!header.getValue().isEmpty()) {
                connection.setRequestProperty(header.getKey(), String.join("; ", header.getValue()));
            }
        }
        if (method == RequestMethod.POST) {
            byte[] form = encodedParams().getBytes("UTF-8");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            connection.setFixedLengthStreamingMode(form.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(form);
            } finally {
                out.close();
            }
        }
        int code = connection.getResponseCode();
        COOKIES.put(uri, connection.getHeaderFields());
        if (code >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + address);
        }
        return connection;
    }
}
