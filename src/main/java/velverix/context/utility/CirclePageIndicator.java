package velverix.context.utility;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Dots for the pages of a ViewPager.
 */
public class CirclePageIndicator extends View {

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager pager) {
    }

    public void setOnCustomListener(ViewPager.OnPageChangeListener listener) {
    }
}
