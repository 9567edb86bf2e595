/*
 * Every field must stay a public static int, because VersionRequestTask sets each field named in
 * the server's JSON with setInt. DsAdTest saves all of them before a case and restores them after
 * it, so a case that changes a rate does not leak into the next.
 */
package adlib.ads.core;

/**
 * The ad settings that the settings server hands out (see VersionRequestTask). The defaults let
 * every ad show until an answer arrives, or when none does.
 */
public class AdConfig {
  /** Show rates in percent, drawn against nextInt(100): 99 or more always shows, below 0 never. */
  public static int bannerRate = 100;
  /**
   * The full video, plaque and static plaque rates follow the same percent rule as bannerRate.
   */
  public static int fullVideoRate = 100;
  public static int plaqueRate = 100;
  public static int staticPlaqueRate = 100;
  /** In plaqueMode 3 with both kinds ready: the rate of the full video over the plaque. */
  public static int plaqueFullVideoRate = 50;
  /** How openPlaque picks: 1 the plaque first, 2 the full video first, 3 either, else the full video first. */
  public static int plaqueMode = 0;
  /** SplashActivity finishes after this if no ad is shown, and after twice this in any case. */
  public static int splashTimeoutSeconds = 3;
}
