/*
 * On a download-complete broadcast, checks the id against MainActivity's static downloadId and
 * asks the download manager for the file's Uri. It starts the package installer on that Uri, then
 * clears the id and refreshes the button.
 */
package ir.talrania.appbook;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

// Hands the reader's finished apk to the system installer.
final class DownloadCompleteReceiver extends BroadcastReceiver {
    private final MainActivity activity;

    DownloadCompleteReceiver(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // Any other download's broadcast returns early. The -1 default matches only while no
        // download is pending.
        if (id != MainActivity.downloadId) return;
        final Uri apk = MainActivity.downloadManager.getUriForDownloadedFile(id);
        if (apk != null) {
            final Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(apk, "application/vnd.android.package-archive");
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(install);
        }
        // Reset even when no Uri came back, so the download no longer counts as running.
        MainActivity.downloadId = -1;
        activity.refreshDownloadState();
    }
}
