/*
 * Collects headers in a builder and then freezes them. build copies the builder's map in insertion
 * order and wraps it as unmodifiable, so later builder changes don't reach a built Headers, and
 * callers of toMap can't change it.
 */
package com.valretix.common.http.builder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The request headers, by name.
 */
public class Headers {

    private final Map<String, String> mValues;

    private Headers(Builder builder) {
        mValues = Collections.unmodifiableMap(new LinkedHashMap<>(builder.mValues));
    }

    public Map<String, String> toMap() {
        return mValues;
    }

    public static class Builder {

        private final Map<String, String> mValues = new LinkedHashMap<>();

        /**
         * Sets the header; a later value of the same name replaces the earlier one.
         */
        public Builder addHeader(String name, String value) {
            mValues.put(name, value);
            return this;
        }

        public Headers build() {
            return new Headers(this);
        }
    }
}
