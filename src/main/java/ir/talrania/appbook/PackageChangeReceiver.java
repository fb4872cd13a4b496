/*
 * Calls the activity's refreshDownloadState on every broadcast it gets without reading the intent,
 * so which actions reach it is decided where it is registered.
 */
package ir.talrania.appbook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class PackageChangeReceiver extends BroadcastReceiver {
    private final MainActivity activity;

    PackageChangeReceiver(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        activity.refreshDownloadState();
    }
}
