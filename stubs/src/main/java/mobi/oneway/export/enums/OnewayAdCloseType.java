// Plain stand-in for the ad SDK mobi.oneway.export (Oneway; not served by any registry), written for this project from its callers.
package mobi.oneway.export.enums;

/**
 * How an ad was closed.
 */
public enum OnewayAdCloseType {
    SKIPPED,
    COMPLETED,
    ERROR
}
