/*
 * Sends one Request over HttpURLConnection on the shared general executor and hands the outcome to
 * a Callback on that worker thread: the Response, or the exception that prevented one. connect()
 * opens the url, applies the timeouts, the method and the headers, and for a POST with content
 * writes the UTF-8 JSON body at a fixed length. It then wraps the connection in a Response, which
 * reads the status code and headers. Any failure disconnects before it is rethrown, so only a
 * delivered Response leaves an open connection for its receiver to close.
 */
package com.valretix.common.http.core.connection;

import com.valretix.common.http.builder.Request;
import com.valretix.common.http.core.Response;
import com.valretix.common.http.core.call.Callback;
import com.valretix.common.http.core.io.JsonContent;
import com.valretix.common.utils.ThreadPoolExecutorManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Runs one request over HttpURLConnection.
 */
public class Connection {

    public enum Method {
        GET,
        POST
    }

    /**
     * Timeouts in milliseconds: 15 s to connect, 30 s to wait on a read.
     */
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    private final Request mRequest;

    public Connection(Request request) {
        mRequest = request;
    }

    /**
     * Sends the request on a worker thread and hands the answer to the callback there.
     */
    public void execute(final Callback callback) {
        ThreadPoolExecutorManager.getInstance().getGeneralExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Response response;
                try {
                    response = connect();
                } catch (Exception e) {
                    if (null != callback) {
                        callback.onFailure(e);
                    }
                    return;
                }
                if (null != callback) {
                    callback.onResponse(response);
                } else {
                    response.close();
                }
            }
        });
    }

    private Response connect() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mRequest.url()).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            // The enum constant's name, "GET" or "POST", is the HTTP method string.
            connection.setRequestMethod(mRequest.method().name());
            for (Map.Entry<String, String> header : mRequest.headers().toMap().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            JsonContent content = mRequest.content();
            if (Method.POST == mRequest.method() && null != content) {
                byte[] body = content.getBytes();
                connection.setDoOutput(true);
                // Set after the caller's headers, so it replaces any Content-Type they carried.
                connection.setRequestProperty("Content-Type", JsonContent.CONTENT_TYPE);
                // Sends Content-Length up front and streams the bytes instead of buffering them.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            return new Response(connection);
        } catch (IOException | RuntimeException e) {
            connection.disconnect();
            throw e;
        }
    }
}
