/*
 * Polls the download manager every 500 ms for MainActivity's static downloadId and pushes the
 * fraction done to the cover clip and the percent label on the UI thread. The loop ends when the
 * row is gone, the download succeeds or fails, or the sleep is interrupted. It blocks, so it must
 * run off the main thread.
 */
package ir.talrania.appbook;

import android.app.DownloadManager;
import android.database.Cursor;

// Follows the reader's download: fills the cover and shows the percent until it is done, failed or removed.
final class DownloadProgressTask implements Runnable {
    private final MainActivity activity;

    DownloadProgressTask(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        while (true) {
            final Cursor cursor = MainActivity.downloadManager.query(new DownloadManager.Query().setFilterById(MainActivity.downloadId));
            // With no row for the id, there is nothing left to follow.
            if (!cursor.moveToFirst()) {
                cursor.close();
                break;
            }
            final int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            final long bytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            final long total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            cursor.close();
            if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) break;
            // Until the total is known it is not positive, and skipping it avoids dividing by
            // zero.
            if (total > 0) {
                final double fraction = (double) bytes / total;
                activity.runOnUiThread(() -> {
                    // The level runs 0 to 10000. At 50 of 200 bytes the fraction is 0.25, so the
                    // level is 2500 and the text is "25%".
                    MainActivity.coverClip.setLevel((int) (fraction * 10000));
                    activity.progressText.setText((int) (fraction * 100) + "%");
                });
            }
            try {
                Thread.sleep(500);
            }
            catch (final InterruptedException ex) {
                break;
            }
        }
    }
}
