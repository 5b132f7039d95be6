/*
 * Robolectric tests that drive the launcher activity through its speed check, the convert step,
 * the offline retry dialog, the back-press exit and its interstitial ad. Downloads go through the
 * http.proxyHost and http.proxyPort system properties, so a test picks success or failure by
 * pointing the proxy port at a DownloadServer on loopback or at a port with nothing listening. The
 * main looper is paused, so each test moves time forward with idle(...) and drains the serial
 * AsyncTask executor so a background read's result reaches the views.
 */
package com.selrerio.internet.speed.booster.free;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import example.downloads.DownloadServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Each test gets fresh folders, and serve names its folder by size so that two calls in one
	 * test don't ask for the same folder.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The app reaches downloads.example only through the proxy settings: here a port with no server. */
	@Before
	public void pointDownloadsAtNoServer() throws Exception {
		System.setProperty("http.proxyHost", "127.0.0.1");
		// Binding port 0 takes a free port, and closing the socket leaves that port with no
		// listener, so a download through it fails.
		try (ServerSocket unused = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(unused.getLocalPort()));
		}
	}

	/** Starts the stand-in serving a sample.jpg of the given size, a little over a second late. */
	DownloadServer serve(int size) throws Exception {
		// The server's root is www<size>, so the request path images/sample.jpg finds the file.
		Path images = folder.newFolder("www" + size, "images").toPath();
		Files.write(images.resolve("sample.jpg"), new byte[size]);
		// Port 0 picks a free port, and every answer waits 1100 ms before it is sent.
		DownloadServer server = new DownloadServer(0, images.getParent(), 1100);
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		return server;
	}

	/** Launches the activity that the manifest's MAIN/LAUNCHER entry names. */
	static MainActivity launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The class comes from the package manager's launch intent, so the cast below checks that
		// the manifest's launcher is MainActivity.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launched = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return (MainActivity) Robolectric.buildActivity(launched, intent).setup().get();
	}

	static void idle(long millis) {
		// This runs every delayed message on the paused looper that falls due within the given
		// span.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Waits for the background read, if any, then lets its result reach the main thread. */
	static void finishBackgroundRead() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so the latch opens only after tasks
		// queued before it have finished.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await();
		// This runs what the finished task posted back to the main thread.
		shadowOf(getMainLooper()).idle();
	}

	static void clickAndCount(MainActivity a) throws Exception {
		a.boost.performClick();
		finishBackgroundRead();
		// Twenty seconds of looper time let the timed steps that follow the read play out.
		idle(20000);
	}

	static String text(TextView... views) {
		StringBuilder texts = new StringBuilder();
		for (TextView view : views) {
			texts.append(' ').append(view.getText());
		}
		// This drops the leading space; called with no views, substring(1) on an empty string
		// throws.
		return texts.substring(1);
	}

	@Test
	public void launchShowsTheScreenAndRequestsAds() throws Exception {
		MainActivity a = launch();
		assertEquals("CHECK", text(a.boost));
		assertEquals(100, a.progressbar.getMax());
		assertEquals(View.GONE, a.layout.getVisibility());
		assertTrue(a.btntoast.getParent() == a.layout && a.toasttext.getParent() == a.layout);
		// The AdView stub holds one child per loadAd, so a count of 1 means one banner request.
		assertEquals(1, ((AdView) a.findViewById(R.id.adView1)).getChildCount());
		assertTrue(a.mInterstitialAd.isLoaded());
	}

	@Test
	public void checkShowsDownloadAndAQuarterAsUploadThenOffersConvert() throws Exception {
		// At the 1100 ms pause, 800 bytes gives about 0.73 KB/s. 2,400,000 bytes gives about 2182,
		// and even the lowest allowed value, 1091, is above 1000, so it shows in MB/s.
		int[] sizes = {800, 2400000};
		String[] units = {"KB/s", "MB/s"};
		for (int i = 0; i < sizes.length; i++) {
			try (DownloadServer server = serve(sizes[i])) {
				MainActivity a = launch();
				a.boost.performClick();
				assertEquals("Checking Speed...", text(a.toasttext));
				assertEquals(View.VISIBLE, a.layout.getVisibility());
				finishBackgroundRead();
				idle(300);
				assertEquals("0%", text(a.boost));
				assertEquals(R.drawable.up, shadowOf(a.btntoast.getBackground()).getCreatedFromResId());
				// The second tap starts the count, which advances one percent every 50 ms.
				a.boost.performClick();
				idle(50);
				assertEquals("Checking Speed... 1%", text(a.toasttext, a.boost));
				for (int step = 2; step <= 10; step++) {
					idle(50);
				}
				assertEquals("10%", text(a.boost));
				assertEquals(10, a.progressbar.getProgress());
				assertEquals(R.drawable.down, shadowOf(a.btntoast.getBackground()).getCreatedFromResId());
				idle(20000);
				// the whole file in a little over the server's 1100 ms pause; bytes per ms are KB/s
				double down = a.sum_speed, scale = down > 1000 ? 1000 : 1;
				// The reading can't beat size/1100 because of the server's pause, and the check
				// requires the read to end within 2200 ms.
				assertTrue(down > sizes[i] / 2200.0 && down <= sizes[i] / 1100.0);
				DecimalFormat f = new DecimalFormat("#.00");
				// The upload is a quarter of the download, in the same unit, with two decimals.
				assertEquals(f.format(down / scale) + units[i] + " " + f.format(down / 4 / scale) + units[i],
						text(a.down_speed, a.up_speed));
				assertEquals("CONVERT 2\n4G", text(a.boost));
			}
		}
	}

	@Test
	public void failedCheckShowsZeroAndTryAgainMeasuresAgain() throws Exception {
		MainActivity a = launch();
		clickAndCount(a);
		// Nothing listens at the proxy port, so the read fails.
		assertEquals("0kb/s 0kb/s TRY AGAIN", text(a.down_speed, a.up_speed, a.boost));
		try (DownloadServer server = serve(800)) {
			clickAndCount(a);
			assertEquals("CONVERT 2\n4G", text(a.boost));
			// tapped again before the count starts, it reads twice: a failed second read wins
			MainActivity b = launch();
			b.boost.performClick();
			finishBackgroundRead();
			pointDownloadsAtNoServer();
			clickAndCount(b);
			assertEquals("0kb/s 0kb/s TRY AGAIN", text(b.down_speed, b.up_speed, b.boost));
		}
	}

	@Test
	public void convertShowsBoostedReadingsAndLeavesTheBarAtTheBoost() throws Exception {
		try (DownloadServer server = serve(800)) {
			MainActivity a = launch();
			clickAndCount(a);
			a.boost.performClick();
			assertEquals("Converting...", text(a.toasttext));
			idle(20000);
			// The two spaces before Boosted are part of the expected text.
			Matcher boosted = Pattern.compile("Converted to 4G:  Boosted(\\d+)%").matcher(text(a.toasttext));
			assertTrue(boosted.matches());
			int n = Integer.parseInt(boosted.group(1));
			assertTrue(n >= 50 && n <= 90);
			assertEquals(n, a.progressbar.getProgress());
			// download grows by n/2 percent, upload (a quarter of the download) by n/3 percent
			double down = a.sum_speed * (1 + n / 200.0), up = a.sum_speed / 4 * (1 + n / 300.0);
			DecimalFormat f = new DecimalFormat("#.00");
			// Readings under 1000 use lowercase kb/s here, unlike the KB/s after a check.
			assertEquals(down > 1000 ? f.format(down / 1000) + "MB/s " + f.format(up / 1000) + "MB/s"
					: f.format(down) + "kb/s " + f.format(up) + "kb/s", text(a.down_speed, a.up_speed));
		}
	}

	@Test
	public void offlineStartRetriesUntilOnlineOrCancelled() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The online network is saved so that it can be restored for the second launch.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		MainActivity a = launch();
		// The retry dialog appears only after two seconds offline.
		idle(2000);
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Network error Try again?",
				shadowOf(first).getTitle() + " " + shadowOf(first).getMessage());
		first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(2000);
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(first, second);
		// A second dialog after the retry shows that each retry checks again, and the negative
		// button finishes the activity.
		second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(a.isFinishing());

		MainActivity b = launch();
		// Going back online before the two seconds pass makes the activity start itself again.
		shadowOf(connectivity).setActiveNetworkInfo(online);
		idle(2000);
		assertEquals(MainActivity.class.getName(),
				shadowOf(b).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backTwiceWithinTwoSecondsGoesHome() throws Exception {
		MainActivity a = launch();
		a.onBackPressed();
		assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
		// Waiting two seconds ends the first press's window, so the next press only shows the
		// toast again.
		idle(2000);
		a.onBackPressed();
		assertEquals(2, ShadowToast.shownToastCount());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());
		// This third press comes within two seconds of the second, so it sends the home intent and
		// finishes.
		a.onBackPressed();
		Intent home = shadowOf(a).getNextStartedActivity();
		assertTrue(Intent.ACTION_MAIN.equals(home.getAction()) && home.hasCategory(Intent.CATEGORY_HOME));
		assertTrue(a.isFinishing());
	}

	@Test
	public void interstitialShownAtTheEndOfACountAndTheNextRequestedOnClose() throws Exception {
		MainActivity a = launch();
		// The spy records calls made after launch, so the launch's own request is not counted in
		// the verify below.
		InterstitialAd ad = spy(a.mInterstitialAd);
		a.mInterstitialAd = ad;
		clickAndCount(a);
		verify(ad).show();
		verify(ad).loadAd(any());
		// The stub's show clears loaded and calls onAdClosed, so loaded being true again means the
		// close listener requested a new ad.
		assertTrue(ad.isLoaded());
	}
}
