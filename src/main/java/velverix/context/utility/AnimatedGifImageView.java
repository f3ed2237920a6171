package velverix.context.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that plays a GIF.
 */
public class AnimatedGifImageView extends ImageView {

    public enum GifScaleMode {
        STREACH_TO_FIT
    }

    public AnimatedGifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimatedGif(byte[] gif, GifScaleMode mode) {
    }
}
