/*
 * Holds the fixed settings of one HTTP request, built with the nested Builder and read by
 * Connection. Connection opens the url, sets the method name and the headers, and writes the JSON
 * content only for POST. A Builder that is given only a url yields a GET with the headers of a
 * fresh Headers.Builder.
 */
package com.valretix.common.http.builder;

import com.valretix.common.http.core.connection.Connection;
import com.valretix.common.http.core.io.JsonContent;

/**
 * One HTTP request: url, method (GET unless set), headers and an optional JSON body.
 */
public class Request {

    private final String mUrl;
    private final Connection.Method mMethod;
    private final Headers mHeaders;
    private final JsonContent mContent;

    private Request(Builder builder) {
        mUrl = builder.mUrl;
        mMethod = builder.mMethod;
        // Headers are built here, once, at build time. The url is not checked, so a null url fails
        // only later, when Connection opens it.
        mHeaders = builder.mHeaders.build();
        mContent = builder.mContent;
    }

    public String url() {
        return mUrl;
    }

    public Connection.Method method() {
        return mMethod;
    }

    public Headers headers() {
        return mHeaders;
    }

    /**
     * The body, or null for none.
     */
    public JsonContent content() {
        return mContent;
    }

    public static class Builder {

        private String mUrl;
        /**
         * GET unless method() is called; content set on a GET request is never sent.
         */
        private Connection.Method mMethod = Connection.Method.GET;
        private Headers.Builder mHeaders = new Headers.Builder();
        private JsonContent mContent;

        public Builder url(String url) {
            mUrl = url;
            return this;
        }

        public Builder method(Connection.Method method) {
            mMethod = method;
            return this;
        }

        public Builder headers(Headers.Builder headers) {
            // The constructor calls build() on this builder, so passing null here makes
            // Request.build() throw.
            mHeaders = headers;
            return this;
        }

        public Builder content(JsonContent content) {
            mContent = content;
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }
}
