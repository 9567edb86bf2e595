/*
 * Wraps a JSON string as a request body that Connection writes as UTF-8 bytes under CONTENT_TYPE;
 * a null string gives an empty body.
 */
package com.valretix.common.http.core.io;

import java.nio.charset.Charset;

/**
 * A JSON request body, sent as UTF-8.
 */
public class JsonContent {

    public static final String CONTENT_TYPE = "application/json; charset=utf-8";

    private final String mJson;

    public JsonContent(String json) {
        mJson = json;
    }

    public String intoString() {
        return mJson;
    }

    public byte[] getBytes() {
        return null == mJson ? new byte[0] : mJson.getBytes(Charset.forName("UTF-8"));
    }
}
