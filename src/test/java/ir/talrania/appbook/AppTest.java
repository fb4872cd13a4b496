/*
 * Robolectric tests that drive MainActivity through its download, install and reading states, plus
 * the digest and book copy helpers. setUp clears the static fields shared by MainActivity,
 * PlayerApp and the receivers, makes AsyncTasks run inline, and enqueues a dummy download so later
 * ids are above 0. start builds and focuses the activity and drains the main looper, because
 * layout, focus handling and posted work all run there. The tests then change shadow packages,
 * permissions, the network or download rows, fire broadcasts, and check the button text, toasts
 * and started intents.
 */
package ir.talrania.appbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import app.util.Sha1Digest;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTypeface;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final String READER = "ir.talrania.player";
    private Application app;

    @Before
    public void setUp() {
        // These fields are static, so each test resets them here instead of relying on a fresh
        // activity.
        PlayerApp.packageReceiver = null;
        PlayerApp.downloadReceiver = null;
        MainActivity.downloadId = -1;
        MainActivity.installStarted = null;
        MainActivity.downloadManager = null;
        app = RuntimeEnvironment.getApplication();
        // Runs AsyncTask work on the calling thread, so the book copy finishes inside start().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A device's download ids start above 0: take id 0 first.
        app.getSystemService(DownloadManager.class).enqueue(new DownloadManager.Request(Uri.parse("https://x.example/")));
    }

    private MainActivity start() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Focus is delivered by hand before the looper drains, so the work it triggers is queued
        // when idle runs.
        activity.onWindowFocusChanged(true);
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers the package with the shadow package manager so lookups by name find it.
     */
    private void install(final String packageName) {
        final PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * UiUtils.makeToast gives each toast a TextView as its view, so the text is read from that
     * view.
     */
    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    private static String buttonText(final MainActivity activity) {
        return activity.downloadButton.getText().toString();
    }

    @Test
    public void tamperCheckShowsToastThenEndsProcess() {
        final MainActivity activity = start();
        assertEquals("خطا: بسته دستکاری شده است!\n خروج از برنامه تا لحظاتی دیگر", toastText());
        // The toast shows at once. The process is killed only after the looper advances three
        // seconds, and the activity is not finishing in the meantime.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void screenBindsViewsSetsFontAndMovesHeaderOnScroll() {
        final MainActivity activity = start();
        assertEquals("کتاب نمونه", activity.titleText.getText().toString());
        final ShadowTypeface font = shadowOf(activity.downloadButton.getTypeface());
        assertEquals("yekan.ttf", font.getFontDescription().getFamilyName());
        // A full level of 10000 means the cover is unclipped before any download.
        assertEquals(10000, MainActivity.coverClip.getLevel());
        assertEquals(activity.scrollView.getHeight() / 2, activity.firstHalfView.getHeight());
        // A 20 px scroll gives a translation of -10 (half speed) and an alpha of 20 divided by the
        // first-half height.
        activity.scrollView.scrollTo(0, 20);
        assertEquals(-10f, activity.coverLayout.getTranslationY(), 0.01f);
        assertEquals(20f / activity.firstHalfView.getHeight(), activity.titleBar.getAlpha(), 0.01f);
    }

    @Test
    public void focusShowsInstallThenReadOnceTheReaderIsAdded() {
        final MainActivity activity = start();
        // Reshaped: each letter joined to its neighbours, و and ا join only to the right.
        assertEquals("  \uFEE7\uFEBC\uFE90 \uFB90\uFE98\uFE8E\uFE91\uFEA8\uFEEE\uFE8D\uFEE5  ", buttonText(activity));
        // Without the INTERNET grant, focus starts no download.
        assertEquals(-1, MainActivity.downloadId);
        install(READER);
        // The broadcast reaches the package receiver, which refreshes the button.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + READER)));
        idle();
        assertEquals(UiUtils.reshape("مطالعه کتاب"), buttonText(activity));
    }

    @Test
    public void onlineDownloadStartsByItselfOnceAndAClickCancelsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        final MainActivity activity = start();
        final long id = MainActivity.downloadId;
        // setUp's dummy download took id 0, so a value above 0 shows that this test's own download
        // was enqueued.
        assertTrue(id > 0);
        assertEquals(UiUtils.reshape("لغو بارگذاری"), buttonText(activity));
        // Clicking during a download removes the request and resets the id.
        activity.downloadButton.performClick();
        assertEquals(-1, MainActivity.downloadId);
        assertNull(shadowOf(MainActivity.downloadManager).getRequest(id));
        // A second focus must not enqueue again, because the automatic start happens once.
        activity.onWindowFocusChanged(true);
        assertEquals(-1, MainActivity.downloadId);
        assertEquals(UiUtils.reshape("  نصب کتابخوان  "), buttonText(activity));
    }

    @Test
    public void installFollowsTheDownloadAndHandsTheApkToTheInstaller() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // With installStarted false rather than null, it is the click, not the focus, that
        // enqueues the download.
        MainActivity.installStarted = false;
        final MainActivity activity = start();
        activity.downloadButton.performClick();
        final long id = MainActivity.downloadId;
        final ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(MainActivity.downloadManager).getRequest(id));
        assertEquals(Uri.parse("https://bookstore.example/download"), request.getUri());
        assertEquals(0, MainActivity.coverClip.getLevel());
        assertEquals(View.VISIBLE, activity.progressText.getVisibility());
        // A total of 200 with 50 bytes done should make the progress task report 0.25.
        request.setTotalSize(200);
        request.setBytesSoFar(50);
        request.setStatus(DownloadManager.STATUS_RUNNING);
        // The progress task polls on its own thread every 500 ms. The loop waits up to 100 rounds
        // of 50 ms and drains the looper each round so the task's UI updates run.
        for (int i = 0; i < 100 && !"25%".contentEquals(activity.progressText.getText()); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("25%", activity.progressText.getText().toString());
        assertEquals(2500, MainActivity.coverClip.getLevel());
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // DownloadCompleteReceiver gets this broadcast, starts the installer and clears the id.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        final Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(MainActivity.downloadManager.getUriForDownloadedFile(id), installer.getData());
        assertEquals(-1, MainActivity.downloadId);
    }

    @Test
    public void offlineClickToastsAndWithoutInternetPermissionOpensBazaar() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        MainActivity.installStarted = false;
        final MainActivity activity = start();
        // With no active network, the click shows a toast and the download manager is never
        // created.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.downloadButton.performClick();
        assertEquals("اینترنت وصل نیست", toastText());
        assertNull(MainActivity.downloadManager);
        // Without the INTERNET permission and with the store package installed, the click opens
        // the store's details page for the reader.
        shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
        install("com.farsitel.bazaar");
        activity.downloadButton.performClick();
        assertEquals(Uri.parse("bazaar://details?id=" + READER), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void installedReaderGetsTheBookCopiedThenOpensIt() {
        // The reader is installed before start, so the first focus copies the book through the
        // inline BookLoadTask.
        install(READER);
        final MainActivity activity = start();
        assertEquals(UiUtils.reshape("مطالعه کتاب"), buttonText(activity));
        final File book = BookLoader.getBookFile("book.ava");
        assertTrue(book.exists());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The latest dialog is the wait dialog, already dismissed once the copy ended.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        activity.downloadButton.performClick();
        final Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("com.avaabook.player.activity.ShelfViewActivity", open.getComponent().getClassName());
        assertEquals(Uri.fromFile(book), open.getData());
        // The user returns from the reader and the reader is then removed. The button still has
        // its old text at 1.9 s and has changed by 2 s, so the refresh is posted with a delay
        // between those times.
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, null);
        shadowOf(app.getPackageManager()).removePackage(READER);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(UiUtils.reshape("مطالعه کتاب"), buttonText(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(UiUtils.reshape("  نصب کتابخوان  "), buttonText(activity));
    }

    @Test
    public void moreBooksOpensTheWebSiteOrTheReadersShop() {
        final MainActivity activity = start();
        // Without the reader a web page opens, and with it the reader's shop activity opens.
        activity.onMoreBookClicked(null);
        assertEquals(Uri.parse("http://www.bookstore.example"), shadowOf(app).getNextStartedActivity().getData());
        install(READER);
        activity.onMoreBookClicked(null);
        assertEquals("com.avaabook.player.activity.ShopActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sha1DigestOfWholeBlocksIsSha1WithAZeroCounter() throws Exception {
        // Checks an empty seed and a repeated UTF-8 seed. The expected value is SHA-1 over the
        // seed bytes and then eight zero bytes, cut to 16 bytes.
        for (final String seed : new String[] {"", "کتابخوان".repeat(4)}) {
            final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(seed.getBytes(StandardCharsets.UTF_8));
            sha1.update(new byte[8]);
            assertArrayEquals(Arrays.copyOf(sha1.digest(), 16), Sha1Digest.digest(seed));
        }
    }

    @Test
    public void copyBookFileLeavesAnExistingFileAloneAndAFailedCopyLeavesNone() throws Exception {
        final File book = BookLoader.getBookFile("book.ava");
        // Existing content at the target path must survive the copy.
        Files.write(book.toPath(), "mine".getBytes(StandardCharsets.UTF_8));
        final BookLoader loader = new BookLoader(app, null);
        BookLoader.copyBookFile(loader, "book.ava");
        assertEquals("mine", new String(Files.readAllBytes(book.toPath()), StandardCharsets.UTF_8));
        // A missing asset throws IOException and must leave no partial file behind.
        assertThrows(IOException.class, () -> BookLoader.copyBookFile(loader, "other.ava"));
        assertFalse(BookLoader.getBookFile("other.ava").exists());
    }
}
