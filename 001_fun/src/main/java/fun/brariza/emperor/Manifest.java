/*
 * Holds the permission name constant declared for this package.
 */
package fun.brariza.emperor;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String TT_PANGOLIN = "fun.brariza.emperor.openadsdk.permission.TT_PANGOLIN";
    }
}
