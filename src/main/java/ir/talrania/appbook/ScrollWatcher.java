package ir.talrania.appbook;

// Moves the cover up at half the page's speed and fades the title bar in over the first half of the screen.
final class ScrollWatcher implements ScrollListener {
    private final MainActivity activity;

    ScrollWatcher(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrolled(final int y) {
        activity.coverLayout.setTranslationY(-y / 2f);
        activity.titleBar.setAlpha(Math.min(1f, (float) y / activity.firstHalfView.getHeight()));
    }
}
