// Plain stand-in for the crash-capture library xcrash (no served version has the obfuscated builder the code calls), written for this project from its callers.
package xcrash;

import android.content.Context;

/**
 * Crash capture: records the init and its parameters; captures nothing.
 */
public final class XCrash {

    /** The parameters of the latest {@link #init}, or null before the first one. */
    public static volatile a initParameters;

    /** The application context of the latest {@link #init}. */
    public static volatile Context context;

    private XCrash() {
    }

    /** Records the init; 0 means success. */
    public static int init(Context ctx, a params) {
        // Always 0, and each call overwrites the record; the library's init acts only on its first
        // call and gives an error code for a null context.
        context = ctx;
        initParameters = params;
        return 0;
    }

    /** The init parameters, set through the builder calls the code makes. */
    public static class a {

        /** The app version that crash reports name. */
        public String appVersion;

        /** The patterns of the thread names whose stacks a report dumps. */
        public String[] threadPatterns;

        /** The count the code passes to {@code e(int)}. */
        public int e;

        public a a(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public a a(String[] threadPatterns) {
            this.threadPatterns = threadPatterns;
            return this;
        }

        public a e(int count) {
            this.e = count;
            return this;
        }
    }
}
