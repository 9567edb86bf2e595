/*
 * Holds shared log message templates and builds parameter error messages by putting a parameter
 * name into the `%s` slot of a template, formatted with the device's default locale.
 */
package com.valretix.platform.core;

import java.util.Locale;

public final class LogMsgConstants {

    public final static String PARAMETER_EMPTY = "Parameter '%s' can not be null or empty.";
    public final static String PARAMETER_INVALID = "Parameter '%s' is invalid.";

    public final static String REFLECTION_ERROR = "An error occurred in the reflection call, ";


    /**
     * For example, `getParameterEmptyLogger("appKey")` returns "Parameter 'appKey' can not be null
     * or empty."; a null name is formatted as the text "null".
     */
    public static String getParameterEmptyLogger(String paramName) {
        return String.format(Locale.getDefault(), PARAMETER_EMPTY, paramName);
    }

    public static String getParameterInvalidLogger(String paramName) {
        return String.format(Locale.getDefault(), PARAMETER_INVALID, paramName);
    }

    public static final String THIRD_PARTY_CORE_CLASS_NO_FOUND = "The third-party platform core class was not found.";
}
