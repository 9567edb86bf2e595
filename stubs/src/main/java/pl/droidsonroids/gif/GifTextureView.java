// Plain stand-in for the GIF library pl.droidsonroids.gif (not served by any registry), written for this project from its callers.
package pl.droidsonroids.gif;

/**
 * Only looked up by name: the Toutiao probe (ToutiaoManagerHolder) counts the SDK as present when
 * this class is there. No member is called.
 */
public class GifTextureView {
}
