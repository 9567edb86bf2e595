// Plain stand-in for OkGo's com.lzy.okgo.model.Response (the HTTP answer the Tuia ad SDK hands on), written for this project from its callers.
package com.lzy.okgo.model;

/**
 * An HTTP answer and its body.
 */
public class Response<T> {

    private final T body;

    public Response(T body) {
        this.body = body;
    }

    public T body() {
        return body;
    }

    @Override
    public String toString() {
        return "Response{" + body + "}";
    }
}
