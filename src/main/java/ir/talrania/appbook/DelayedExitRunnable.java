package ir.talrania.appbook;

import android.os.Process;

// Ends the app's process once a failed tamper check has shown its toast.
final class DelayedExitRunnable implements Runnable {
    DelayedExitRunnable(final PlayerApp app) {
    }

    @Override
    public void run() {
        Process.killProcess(Process.myPid());
    }
}
