// Plain stand-in for pl.droidsonroids.gif.GifTextureView (android-gif-drawable, which the Toutiao ad SDK needs), written for this project: the code only looks its name up.
package pl.droidsonroids.gif;

import android.content.Context;
import android.view.TextureView;

/**
 * A texture view that plays GIFs; the stand-in plays none.
 */
public class GifTextureView extends TextureView {

    public GifTextureView(Context context) {
        super(context);
    }
}
