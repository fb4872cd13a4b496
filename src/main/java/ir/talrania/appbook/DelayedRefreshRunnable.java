/*
 * Calls the activity's refreshDownloadState each time it runs and keeps no state beyond the
 * activity.
 */
package ir.talrania.appbook;

final class DelayedRefreshRunnable implements Runnable {
    private final MainActivity activity;

    DelayedRefreshRunnable(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.refreshDownloadState();
    }
}
