package com.valretix.common.http.core.call;

import com.valretix.common.http.core.Response;

/**
 * The answer of one call, on the call's worker thread: onResponse for any HTTP status, onFailure when
 * no answer came.
 */
public interface Callback {

    void onResponse(Response response);

    void onFailure(Exception e);
}
