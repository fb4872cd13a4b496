/*
 * Finds the bundled assets whose names contain ".ava" and manages copying them into the external
 * book directory. The constructor lists the assets, getBookFile maps a name to its target path,
 * and copyBookFile streams one asset there. loadBook passes the loader and a callback to
 * BookLoadTask, but only when at least one book was found.
 */
package ir.talrania.appbook;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class BookLoader {
    Context context;
    final WaitIndicator progress;
    public ArrayList<String> bookFiles;

    public static File getBookFile(final String fileName) {
        return new File(PlayerApp.getBookDirectory().getPath() + "/" + fileName);
    }

    public BookLoader(final Context ctx, final WaitIndicator indicator) {
        context = ctx;
        progress = indicator;
        bookFiles = new ArrayList<>();
        try {
            // A listing failure is printed and leaves bookFiles empty, so loadBook then does
            // nothing.
            final String[] files = context.getResources().getAssets().list("");
            for (final String file : files) {
                if (file.contains(".ava"))
                    bookFiles.add(file);
            }
        }
        catch (final IOException ex) {
            ex.printStackTrace();
        }
    }

    // Copies the asset to the book directory unless it already exists there.
    static void copyBookFile(final BookLoader loader, final String fileName) throws IOException {
        final File file = getBookFile(fileName);
        if (!file.exists()) {
            try (final FileOutputStream output = new FileOutputStream(file);
                 final InputStream input = loader.context.getAssets().open(fileName)) {
                final byte[] buffer = new byte[4096];
                while (true) {
                    final int read = input.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    output.write(buffer, 0, read);
                }
            }
            catch (final IOException ex) {
                // Deletes the partial file after a failed copy, so the next exists check retries
                // the copy instead of keeping a truncated book.
                file.delete();
                throw ex;
            }
        }
    }

    public final void loadBook(final Runnable onFinish) {
        if (bookFiles.size() > 0) new BookLoadTask(this, onFinish).execute();
    }
}
