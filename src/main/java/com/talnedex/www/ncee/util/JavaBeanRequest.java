package com.talnedex.www.ncee.util;

import com.google.gson.Gson;
import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;

/**
 * A NoHttp request whose reply body, a JSON object, Gson turns into a T. A body that Gson cannot
 * read fails the request.
 */
public class JavaBeanRequest<T> extends Request<T> {

    private final Class<T> clazz;

    public JavaBeanRequest(String url, Class<T> clazz) {
        this(url, RequestMethod.GET, clazz);
    }

    public JavaBeanRequest(String url, RequestMethod requestMethod, Class<T> clazz) {
        super(url, requestMethod);
        this.clazz = clazz;
    }

    @Override
    public T parseResponse(Headers responseHeaders, byte[] responseBody) throws Exception {
        String json = parseResponseString(responseHeaders, responseBody);
        return new Gson().fromJson(json, clazz);
    }
}
