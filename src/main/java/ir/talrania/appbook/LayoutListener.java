package ir.talrania.appbook;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

// Once the page is measured, the first half of the screen shows the cover and the button comes below it.
final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final MainActivity activity;

    LayoutListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        final ViewGroup.LayoutParams params = activity.firstHalfView.getLayoutParams();
        params.height = activity.scrollView.getHeight() / 2;
        activity.firstHalfView.setLayoutParams(params);
        activity.downloadButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
