// Plain stand-in for the ad SDK mobi.oneway.export (Oneway; not served by any registry), written for this project from its callers.
package mobi.oneway.export.AdListener;

/**
 * Events of the interstitial.
 */
public interface OWInterstitialAdListener extends OWAdListener {
}
