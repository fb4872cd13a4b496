/*
 * Holds process-wide state: the application context, a single wait dialog and toast, and the
 * broadcast receivers that MainActivity registers. onCreate captures the context and initialises
 * UiUtils with the preferences. It then checks that a digest of the signing certificate matches
 * one of three expected values, and on a mismatch it shows a toast and posts DelayedExitRunnable
 * after three seconds.
 */
package ir.talrania.appbook;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.widget.Toast;

import app.util.Sha1Digest;

import java.io.File;

public class PlayerApp extends Application {

    private SharedPreferences prefs;
    private static ProgressDialog waitDialog;
    private static Toast toast;
    private static Context appContext;
    private static String currentMessage;

    public static WaitIndicator createWaitIndicator(final Activity activity) {
        // Returns null for a null activity instead of building a dialog.
        if (activity == null) return null;
        return new WaitDialog(activity, "لطفا کمی صبر کنید...");
    }

    public static File getBookDirectory() {
        // Moves the older top-level folder to the new name when present, then makes sure the
        // Embeds subfolder exists, and returns that subfolder.
        final String oldPath = Environment.getExternalStorageDirectory() + "/avaabook";
        final String newPath = Environment.getExternalStorageDirectory() + "/talrania";
        final File old = new File(oldPath);
        final File newDir = new File(newPath);
        if (old.exists()) old.renameTo(newDir);
        if (!newDir.exists()) newDir.mkdirs();
        final String bookPath = newDir.getPath().concat("/Embeds");
        final File folder = new File(bookPath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    public static void showWaitDialog(final Context context, final String msg) {
        // Shows at most one dialog at a time; later calls are ignored until dismissWaitDialog
        // clears the field.
        if (waitDialog == null) waitDialog = ProgressDialog.show(context, "", msg);
    }

    public static void showToast(final String msg) {
        // While a toast is showing, the same message is left alone and a different one replaces
        // it; when none is showing, a new toast is always made.
        if (toast != null && toast.getView().isShown()) {
            if (!msg.equals(currentMessage)) {
                toast.cancel();
                currentMessage = msg;
                toast = UiUtils.makeToast(appContext, msg, Toast.LENGTH_LONG);
            }
        }
        else {
            currentMessage = msg;
            toast = UiUtils.makeToast(appContext, msg, Toast.LENGTH_LONG);
        }
    }

    private static Boolean signatureValid = null;

    // Compares a hash of the signing certificate against the known values.
    private static boolean verifySignature(final Context ctx) {
        // The result is computed once per process and cached, and any failure reading the
        // certificate counts as invalid. Sha1Digest.digest yields 16 bytes, so each Base64 value
        // is 24 characters ending in "==".
        if (signatureValid == null) {
            try {
                final String sigStr = Base64.encodeToString(Sha1Digest.digest(ctx.getPackageManager()
                        .getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES)
                        .signatures[0].toCharsString()), Base64.NO_WRAP);
                if ("QUk4xcZxXg79qt9RnTlmRg==".equals(sigStr)) signatureValid = true;
                else if ("5HtWY52Nf0ZgQNetqfBjxw==".equals(sigStr)) signatureValid = true;
                else if ("kt+BXa1M7/2tVmHX8cfAJw==".equals(sigStr)) signatureValid = true;
                else signatureValid = false;
            }
            catch (final Exception ex) {
                ex.printStackTrace();
                signatureValid = false;
            }
        }
        return signatureValid;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void dismissWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("com.avaabook.avaabook", 0);
        appContext = getApplicationContext();
        UiUtils.init(this, prefs);
        if (!verifySignature(appContext)) {
            UiUtils.makeToast(appContext, "خطا: بسته دستکاری شده است!\n خروج از برنامه تا لحظاتی دیگر", 5);
            new Handler().postDelayed(new DelayedExitRunnable(this), 3000L);
        }
    }

    /**
     * Kept static so only one of each receiver is registered; MainActivity checks, sets and clears
     * them.
     */
    public static BroadcastReceiver packageReceiver;
    public static BroadcastReceiver downloadReceiver;
}
