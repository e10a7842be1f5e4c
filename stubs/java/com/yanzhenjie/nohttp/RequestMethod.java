// Stand-in for the NoHttp library (com.yanzhenjie.nohttp), written for this project: only the
// members the app calls.
package com.yanzhenjie.nohttp;

/**
 * HTTP method of a request. GET sends the parameters in the query string, POST as a UTF-8 form.
 */
public enum RequestMethod {
    GET,
    POST
}
