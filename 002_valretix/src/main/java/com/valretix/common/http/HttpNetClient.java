/*
 * A stateless factory: each newCall wraps one Request in a new Connection. The string overload
 * first builds a default request from the url alone.
 */
package com.valretix.common.http;

import com.valretix.common.http.builder.Request;
import com.valretix.common.http.core.connection.Connection;

/**
 * A small HTTP client over HttpURLConnection: each call runs on a worker thread and answers its
 * Callback there.
 */
public class HttpNetClient {

    public Connection newCall(Request request) {
        return new Connection(request);
    }

    /**
     * A GET of the url.
     */
    public Connection newCall(String url) {
        return newCall(new Request.Builder().url(url).build());
    }
}
