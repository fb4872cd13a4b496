/*
 * Copies each file in the loader's bookFiles list on a background thread, with the loader's wait
 * indicator shown before the copy starts and dismissed after it ends. AsyncTask runs onPreExecute,
 * then doInBackground, then onPostExecute on the UI thread, which runs the finish callback last.
 */
package ir.talrania.appbook;

import android.os.AsyncTask;

import java.io.IOException;

// Copies the book's assets in the background under the loader's wait indicator.
final class BookLoadTask extends AsyncTask<Void, Void, Void> {
    private final BookLoader loader;
    private final Runnable onFinish;

    BookLoadTask(final BookLoader loader, final Runnable onFinish) {
        this.loader = loader;
        this.onFinish = onFinish;
    }

    @Override
    protected void onPreExecute() {
        loader.progress.show();
    }

    @Override
    protected Void doInBackground(final Void... params) {
        for (final String fileName : loader.bookFiles) {
            // A file that fails to copy is only logged, so the remaining files are still copied
            // and onFinish still runs.
            try {
                BookLoader.copyBookFile(loader, fileName);
            }
            catch (final IOException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(final Void result) {
        loader.progress.dismiss();
        onFinish.run();
    }
}
