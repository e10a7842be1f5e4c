// Stand-in for the NoHttp library (com.yanzhenjie.nohttp), written for this project: only the
// members the app calls.
package com.yanzhenjie.nohttp.rest;

/**
 * How a request uses the cache store (NoHttp.getCacheStore()).
 */
public enum CacheMode {
    /** Always asks the server; nothing is stored. The mode of every new request. */
    DEFAULT,
    /** Uses the stored reply if there is one; otherwise asks the server and stores a good reply. */
    NONE_CACHE_REQUEST_NETWORK
}
