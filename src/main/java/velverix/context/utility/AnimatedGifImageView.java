package velverix.context.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that plays a GIF: its frames in turn, over and over, each scaled to the view.
 */
public class AnimatedGifImageView extends ImageView {

    public enum GifScaleMode {
        STREACH_TO_FIT
    }

    private Movie movie = null;
    private long movieStart = 0;

    public AnimatedGifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Plays the GIF from its first frame; bytes that are no GIF show nothing.
     */
    public void setAnimatedGif(byte[] gif, GifScaleMode mode) {
        // Movie draws on a software canvas only.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        movie = Movie.decodeByteArray(gif, 0, gif.length);
        movieStart = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        int duration = movie.duration();
        movie.setTime(duration > 0 ? (int) ((now - movieStart) % duration) : 0);
        canvas.save();
        // STREACH_TO_FIT: the frame fills the view, width and height scaled each on its own.
        canvas.scale((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        movie.draw(canvas, 0, 0);
        canvas.restore();
        // The next frame.
        invalidate();
    }
}
