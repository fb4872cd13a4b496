/*
 * Adapts WaitIndicator to PlayerApp's static wait dialog, showing it with the stored activity and
 * message. dismiss passes nothing to PlayerApp.
 */
package ir.talrania.appbook;

import android.app.Activity;

final class WaitDialog implements WaitIndicator {
    private final Activity activity;
    private final String message;

    WaitDialog(final Activity activity, final String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void show() {
        PlayerApp.showWaitDialog(activity, message);
    }

    @Override
    public void dismiss() {
        PlayerApp.dismissWaitDialog();
    }
}
