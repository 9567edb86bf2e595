// Plain stand-in for the ad SDK mobi.oneway.export (Oneway; not served by any registry), written for this project from its callers.
package mobi.oneway.export.enums;

/**
 * Why the SDK could not serve an ad.
 */
public enum OnewaySdkError {
    /** The SDK was not configured with a publish id. */
    NOT_CONFIGURED
}
