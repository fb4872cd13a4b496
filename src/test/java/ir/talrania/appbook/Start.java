/*
 * Runs the app under Robolectric with native graphics on a 360x640 dp screen. It prints the title,
 * author, button, progress label and latest toast, then draws the whole window into a PNG under
 * target. It first grants INTERNET and enqueues a dummy download, as AppTest's setup does, so the
 * activity starts online and with later download ids above 0.
 */
package ir.talrania.appbook;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

// The start command (see README): runs the app in Robolectric, prints what the screen shows and saves a picture of it.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        // As an install does; the reader app is not installed and the device is online.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // A device's download ids start above 0: take id 0 first.
        RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class)
                .enqueue(new DownloadManager.Request(Uri.parse("https://bookstore.example/other")));
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Focus and a looper drain let the activity pick its state and run posted work before
        // anything is read.
        activity.onWindowFocusChanged(true);
        shadowOf(activity.getMainLooper()).idle();
        System.out.println("title: " + activity.titleText.getText());
        System.out.println("author: " + activity.authorText.getText());
        System.out.println("button: " + activity.downloadButton.getText());
        // Prints "hidden" when the label is not visible, so the output shows whether it is on
        // screen.
        System.out.println("progress: " + (activity.progressText.getVisibility() == View.VISIBLE
                ? "shown " + activity.progressText.getText() : "hidden"));
        System.out.println("toast: " + (ShadowToast.getLatestToast() == null ? "none"
                : ((TextView) ShadowToast.getLatestToast().getView()).getText()));
        final View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, set by the qualifiers. 360x640 dp at
        // xhdpi (2x) gives 720x1280 pixels.
        final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and try-with-resources closes the stream
        // even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/screen.png");
    }
}
