// Stand-in for the NoHttp library (com.yanzhenjie.nohttp), written for this project: only the
// members the app calls.
package com.yanzhenjie.nohttp.rest;

/**
 * A queue for asynchronous requests. The app creates one (NceeApplication.queue) but starts every
 * request with NoHttp.startRequestSync, so nothing is ever put in it and it holds no threads:
 * cancelAll and stop have nothing to act on.
 */
public class RequestQueue {

    public RequestQueue() {
    }

    /** Cancels the queued requests; there are none. */
    public void cancelAll() {
    }

    /** Stops the queue; it runs no threads. */
    public void stop() {
    }
}
