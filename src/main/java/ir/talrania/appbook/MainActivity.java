/*
 * Shows a single book's page and drives the path to reading it. If the companion player app is
 * missing, it downloads the player's installer through DownloadManager or opens a store page. Once
 * the player is installed, it starts loading the bundled book and launches the player's shelf
 * screen on it. refreshDownloadState runs whenever the window gains focus and rebuilds the button,
 * the cover clip and book loading from the static downloadId and installStarted, which outlive any
 * single activity instance. onInstallClicked acts as cancel, read or install depending on that
 * same state.
 */
package ir.talrania.appbook;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.ClipDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.NetworkUtils;

import ir.talrania.appbook_appbook_7324.R;

import java.util.Random;

public class MainActivity extends Activity {

	/**
	 * Request code for launching the player; its result only schedules a delayed state refresh.
	 */
	private static final int PLAYER_RESULT = 123456;
	private static final String PLAYER_PACKAGE_NAME = "ir.talrania.player";

	CustomScrollView scrollView;
	View firstHalfView, titleBar;
	TextView titleText, authorText, progressText;
	LinearLayout descriptionLayout;
	Button downloadButton;
	View coverLayout, coverSubLayout;
	ImageView coverImage;
	/**
	 * Clip level 10000 shows the whole cover and 0 clips all of it; a pending download sets it to
	 * 0.
	 */
	static ClipDrawable coverClip; 
	BookLoader bookLoader;

	public static int dpToPx(final Context ctx, final float dip) {
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				ctx.getResources().getDisplayMetrics());
	}

	static DownloadManager downloadManager;
	private boolean isPackageInstalled(final String packagename) {
		final PackageManager pm = getPackageManager();
		try {
			// Tests presence only: the package info is discarded, and NameNotFoundException means
			// the package is not installed.
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Stays null until the first refresh decides; it is true after an automatic install attempt
	 * and false once an attempt is cancelled or none was made.
	 */
	static Boolean installStarted = null;
	/**
	 * Holds -1 when no download is in progress; otherwise it is the DownloadManager id of the
	 * installer download.
	 */
	static long downloadId = -1;

	final void refreshDownloadState() {
		// With no pending download, the button reads install or read depending on whether the
		// player exists; otherwise it becomes cancel and the progress text shows.
		if (downloadId == -1) {
			progressText.setVisibility(View.GONE);
			if (!isPackageInstalled(PLAYER_PACKAGE_NAME)) {
				downloadButton.setText(UiUtils.reshape("  نصب کتابخوان  "));
				downloadButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.download, 0, 0, 0);
			}
			else {
				downloadButton.setText(UiUtils.reshape("مطالعه کتاب"));
				downloadButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.read, 0, 0, 0);
			}
			coverClip.setLevel(10000);
		}
		else {
			progressText.setVisibility(View.VISIBLE);
			downloadButton.setText(UiUtils.reshape("لغو بارگذاری"));
			downloadButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.download, 0, 0, 0);
			coverClip.setLevel(0);
		}
		coverClip.invalidateSelf();
		// When the player is present, the first listed book is loaded unless its file already
		// exists, in which case readyCallback runs at once.
		if (isPackageInstalled(PLAYER_PACKAGE_NAME)) {
			bookLoader = new BookLoader(this, PlayerApp.createWaitIndicator(this));
			if (bookLoader.bookFiles.size() > 0) {
				if (!BookLoader.getBookFile(bookLoader.bookFiles.get(0)).exists()) {
					bookLoader.loadBook(readyCallback);
				}
				else readyCallback.run();
			}
		}
		else {
			// Registers the package receiver once per process, on the application context so it
			// outlives this activity. An automatic download starts only on that first
			// registration, and only if install was never decided, the build is not the store one,
			// INTERNET is granted and the device is online.
			if (PlayerApp.packageReceiver == null) {
				PlayerApp.packageReceiver = new PackageChangeReceiver(this);
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_PACKAGE_ADDED);
				filter.addAction(Intent.ACTION_PACKAGE_INSTALL);
				filter.addDataScheme("package");
				PlayerApp.getAppContext().registerReceiver(PlayerApp.packageReceiver, filter);
				if (installStarted == null && !isStoreVersion() && hasInternetPermission() && NetworkUtils.isOnline()) {
					installStarted = true;
					onInstallClicked(null);
				}
			}
			// Marks the automatic attempt as decided, so later refreshes never trigger it.
			if (installStarted == null) {
				installStarted = false;
			}
		}
	}

	private boolean isStoreVersion() {
		// Reads a build-time string resource; only the exact text "true" selects store behaviour.
		return "true".equals(getString(R.string.appStoreVersion));
	}

	private boolean hasInternetPermission() {
		return checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == PLAYER_RESULT) {
			// Waits two seconds after the player returns before DelayedRefreshRunnable runs.
			scrollView.postDelayed(new DelayedRefreshRunnable(this), 2000L);
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		firstHalfView = findViewById(R.id.firstHalfView);		
		titleBar = findViewById(R.id.titleBar);
		titleText = findViewById(R.id.titleTextView);
		titleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		titleText.setSingleLine(true);
		titleText.setMarqueeRepeatLimit(5);
		titleText.setSelected(true);
		authorText = findViewById(R.id.authorTextView);
		descriptionLayout = findViewById(R.id.descriptionLayout);
		downloadButton = findViewById(R.id.downloadButton);
		progressText = findViewById(R.id.progressTextView);
		coverImage = findViewById(R.id.coverImageView);
		coverLayout = findViewById(R.id.coverLayout);
		coverSubLayout = findViewById(R.id.coverSubLayout);

		// The cover view's drawable must be a ClipDrawable for this cast to succeed.
		coverClip = (ClipDrawable) coverImage.getDrawable();

		scrollView = findViewById(R.id.scrollView);
		scrollView.setScrollListener(new ScrollWatcher(this));

		UiUtils.setFont(this, "yekan.ttf");
		downloadButton.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(this));
	}

	@Override
	protected void onDestroy() {
		PlayerApp.dismissWaitDialog();
		if (PlayerApp.downloadReceiver != null) {
			// This receiver was registered on this activity, unlike the package receiver, so it is
			// unregistered and cleared here.
			unregisterReceiver(PlayerApp.downloadReceiver);
			PlayerApp.downloadReceiver = null;
		}
		super.onDestroy();
	}

	Runnable readyCallback = new BookReadyRunnable(this);

	public void onInstallClicked(View v) {
		// A pending download turns the button into a cancel: the request is removed and the UI is
		// rebuilt.
		if (downloadId != -1) {
			installStarted = false;
			downloadManager.remove(downloadId);				
			downloadId = -1;
			refreshDownloadState();
			return;
		}
		else if (bookReady) {
			// Opens the first book file in the player's shelf activity and expects a result, so
			// the state is refreshed when the user returns.
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setComponent(new ComponentName(PLAYER_PACKAGE_NAME,
					"com.avaabook.player.activity.ShelfViewActivity"));			
			intent.setDataAndType(Uri.fromFile(BookLoader.getBookFile(bookLoader.bookFiles
					.get(0))), ".*\\.ava");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivityForResult(intent, PLAYER_RESULT);
		}
		else {
			// Direct download is tried only outside the store build and with INTERNET granted;
			// when offline, a toast shows and the method stops.
			if (!isStoreVersion() && hasInternetPermission()) {
				if (!NetworkUtils.isOnline()) {
					PlayerApp.showToast("اینترنت وصل نیست");
					return;
				}				
				try
				{
					// Registers the completion receiver once and reuses it for later downloads.
					if (PlayerApp.downloadReceiver == null) {
						PlayerApp.downloadReceiver = new DownloadCompleteReceiver(this);
						registerReceiver(PlayerApp.downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
					}
					downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
					Uri uri = Uri.parse("https://bookstore.example/download");	 
					DownloadManager.Request request = new DownloadManager.Request(uri); 
					// A random 0..999 suffix makes repeated downloads unlikely to reuse a file
					// name already in Downloads.
					request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "bookreader" + new Random().nextInt(1000) +".apk");
					downloadId = downloadManager.enqueue(request);
					// Only a positive id switches the UI into download mode and starts
					// DownloadProgressTask on a new thread.
					if (downloadId > 0) {
						coverClip.setLevel(0);
						coverClip.invalidateSelf();
						progressText.setVisibility(View.VISIBLE);
						downloadButton.setText(UiUtils.reshape("لغو بارگذاری"));
						downloadButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.download, 0, 0, 0);
						new Thread(new DownloadProgressTask(this)).start();
					}
					// Returns even without a usable id, so the store fallback below runs only
					// after an exception or when direct download is not allowed.
					return;	
				} 
				catch (Exception e) {
					PlayerApp.showToast("خطا در نصب مستقیم");
				}
			}
			// Falls back to a store details link when either of two store apps is installed;
			// otherwise the click does nothing.
			if (isPackageInstalled("com.farsitel.bazaar")||(isPackageInstalled("ir.mservices.market"))) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri.parse("bazaar://details?id=" + PLAYER_PACKAGE_NAME));
				startActivity(intent);
			}
		}
	}

	public void onMoreBookClicked(View v) {
		// Store builds open the author's collection in the store app. Other builds open the
		// player's shop screen, or the website when the player is absent or the screen fails to
		// start. Every failure, including a missing handler, is swallowed.
		try {
			if (isStoreVersion()) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("bazaar://collection?slug=by_author&aid=talrania"));
				intent.setPackage("com.farsitel.bazaar");
				startActivity(intent);
			}
			else {
				if (isPackageInstalled(PLAYER_PACKAGE_NAME)) {
					final Intent intent = new Intent();
					intent.setComponent(new ComponentName(
							PLAYER_PACKAGE_NAME,
							"com.avaabook.player.activity.ShopActivity"));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						startActivity(intent);
					}
					catch (Exception ex) {
						final Intent intent2 = new Intent(Intent.ACTION_VIEW);
						intent2.setData(Uri.parse("http://www.bookstore.example"));
						startActivity(intent2);
					}
				}
				else {
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("http://www.bookstore.example"));
					startActivity(intent);
				}
			}
		}
		catch (Exception e) {
		}
	}

	boolean windowFocused = false; 

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Refreshes on each focus gain, so the UI catches up after installs, downloads or
			// returns from other apps.
			refreshDownloadState();
		}
	}

	boolean bookReady = false;
	Point downPoint = new Point();
	Point upPoint = new Point();
	Point movePoint = new Point();
	Point startPoint = new Point();
	Point endPoint = new Point();
	Point lastPoint = new Point();
	int activePointerId = MotionEvent.INVALID_POINTER_ID;
	float lastTouchY = -1;
	double downloadFraction, lastFraction;
	int progressMax;
	int progressStep;
	double progressRatio;
}
