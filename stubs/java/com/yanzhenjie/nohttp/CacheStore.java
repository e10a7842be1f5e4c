// Stand-in for the NoHttp library (com.yanzhenjie.nohttp), written for this project: only the
// members the app calls.
package com.yanzhenjie.nohttp;

import java.util.HashMap;
import java.util.Map;

/**
 * Replies kept for requests with CacheMode.NONE_CACHE_REQUEST_NETWORK, keyed by the full URL.
 * The store lives in process memory only.
 */
public class CacheStore {

    static class Entry {
        final Headers headers;
        final byte[] body;

        Entry(Headers headers, byte[] body) {
            this.headers = headers;
            this.body = body;
        }
    }

    private final Map<String, Entry> entries = new HashMap<>();

    synchronized Entry get(String key) {
        return entries.get(key);
    }

    synchronized void put(String key, Entry entry) {
        entries.put(key, entry);
    }

    public synchronized void clear() {
        entries.clear();
    }
}
