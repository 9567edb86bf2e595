package com.valretix.common.http.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The answer to one request. The body is either read whole with getBody (kept, the connection is
 * then closed) or streamed with toStream (the caller closes).
 */
public class Response {

    private final HttpURLConnection mConnection;
    private final int mCode;
    private final Map<String, List<String>> mHeaders;
    private String mBody;

    public Response(HttpURLConnection connection) throws IOException {
        mConnection = connection;
        mCode = connection.getResponseCode();
        // Header names are matched regardless of case, as HTTP has them.
        Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
            if (null != entry.getKey()) {
                headers.put(entry.getKey(), entry.getValue());
            }
        }
        mHeaders = Collections.unmodifiableMap(headers);
    }

    public int getCode() {
        return mCode;
    }

    public Map<String, List<String>> getHeaders() {
        return mHeaders;
    }

    /**
     * The Content-Length the server sent, -1 when it sent none.
     */
    public int getContentLength() {
        return mConnection.getContentLength();
    }

    /**
     * The body stream (the error body for a status of 400 and above).
     */
    public InputStream toStream() {
        try {
            InputStream in = mCode >= 400 ? mConnection.getErrorStream() : mConnection.getInputStream();
            return null == in ? new ByteArrayInputStream(new byte[0]) : in;
        } catch (IOException e) {
            return new ByteArrayInputStream(new byte[0]);
        }
    }

    /**
     * The whole body as UTF-8 text, read on the first call; "" when it can't be read.
     */
    public synchronized String getBody() {
        if (null == mBody) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = toStream();
            try {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                out.reset();
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing left to do
                }
                close();
            }
            try {
                mBody = out.toString("UTF-8");
            } catch (IOException e) {
                mBody = "";
            }
        }
        return mBody;
    }

    public void close() {
        mConnection.disconnect();
    }
}
