/*
 * Sets the activity's bookReady flag to true each time it runs, whatever thread runs it.
 */
package ir.talrania.appbook;

final class BookReadyRunnable implements Runnable {
    private final MainActivity activity;

    BookReadyRunnable(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.bookReady = true;
    }
}
