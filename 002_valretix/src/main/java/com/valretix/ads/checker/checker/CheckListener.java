/*
 * Both callbacks carry plain strings: the whole formatted report, or an error message.
 */
package com.valretix.ads.checker.checker;

/**
 * The result of a {@link PackageChecker} run: the formatted report, or why the tasks could not be
 * read.
 */
public interface CheckListener {

    void onResponse(String response);

    void onFailed(String errorMsg);
}
