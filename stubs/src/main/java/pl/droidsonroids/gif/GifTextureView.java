// Plain stand-in for the GIF library pl.droidsonroids.gif (the ad SDK's probe looks it up by name), written for this project from its callers.
package pl.droidsonroids.gif;

import android.content.Context;
import android.view.TextureView;

/**
 * Only its name is looked for; it shows nothing of its own.
 */
public class GifTextureView extends TextureView {

    public GifTextureView(Context context) {
        super(context);
    }
}
