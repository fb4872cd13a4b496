/*
 * A ScrollView that forwards each new vertical scroll position to one optional ScrollListener,
 * after the normal scroll handling has run.
 */
package ir.talrania.appbook;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {
    public CustomScrollView(final Context ctx) {
        super(ctx);
    }
    public CustomScrollView(final Context ctx, final AttributeSet attrs) {
        super(ctx, attrs);
    }
    public CustomScrollView(final Context ctx, final AttributeSet attrs, final int defaultStyle) {
        super(ctx, attrs, defaultStyle);
    }

    private ScrollListener listener;
    public final void setScrollListener(final ScrollListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(final int left, final int top, final int oldLeft, final int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        // Only the new top offset is passed on; with no listener set, scrolling behaves exactly as
        // in ScrollView.
        if (listener != null) listener.onScrolled(top);
    }
}
