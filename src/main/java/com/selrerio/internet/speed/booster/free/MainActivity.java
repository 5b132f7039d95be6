/*
 * Measures download speed by timing how long it takes to read every byte of one remote image, and
 * runs a percent counter on a Handler that displays the result once it reaches 100. The button
 * label acts as the state. CHECK or TRY AGAIN starts the background measurement together with the
 * counter. "CONVERT 2\n4G" reruns the counter and shows the measured figures scaled up by a random
 * percentage. The background task and the counter share progress, anim_speed and the speed fields,
 * and only the counter reads the speed fields, when it reaches 100. At startup, if there is no
 * network, a two-second retry dialog loop runs until the device is online or the user cancels.
 */
package com.selrerio.internet.speed.booster.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Random;

public class MainActivity extends Activity {
	Button boost;
	ProgressDialog mProgressDialog;
	TextView down_speed, up_speed, toasttext;
	ProgressBar progressbar;
	LinearLayout layout;
	Button btntoast;
	// whether btntoast currently shows the "up" drawable
	boolean btntoastUp = false;
	long b4time, aftertime;
	/**
	 * Speeds are in KB/s and come from the last finished measurement. A sum_speed of zero marks a
	 * failed check, and the counter's final step then shows TRY AGAIN.
	 */
	double sum_speed = 0, speed, up_sum_speed = 0;
	int imgsize;
	InputStream imgread;
	Integer linkSpeed;
	Runnable R_startanim;
	double delay = 1000;
	int progress = 0;
	Handler handler = new Handler();
	int check_numbrs = 0;
	/**
	 * Milliseconds between counter ticks. The checking pass starts at 300, and onPostExecute sets
	 * it to 50 after each download.
	 */
	int anim_speed = 300;
	/**
	 * Set by the click handler: 0 for a checking pass, 1 for a converting pass. The counter reads
	 * it at 100.
	 */
	int check_anim_type = 0;
	InterstitialAd mInterstitialAd;
	boolean doubleBackToExitPressedOnce = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		AdView adView = this.findViewById(R.id.adView1);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		boost = findViewById(R.id.boost);
		down_speed = findViewById(R.id.down_speed);
		up_speed = findViewById(R.id.up_speed);
		progressbar = findViewById(R.id.progressBar);
		layout = findViewById(R.id.layouttoast);
		btntoast = findViewById(R.id.btntoast);
		toasttext = findViewById(R.id.toasttext);

		if (!isOnline()) {
			splashtime();

		}
		// Loading AD Intializing
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		// Each closed ad triggers a new load, so a later show() can find a loaded ad.
		mInterstitialAd.setAdListener(new AdClosedListener());
		requestNewInterstitial();
		// AD LOADING END
		boost.setOnClickListener(new BoostClickListener());

	}// END ON CREATE METHOD

	class AdClosedListener extends AdListener {
		@Override
		public void onAdClosed() {
			requestNewInterstitial();
		}
	}

	class BoostClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// While the counter runs, the label reads like "45%", which matches no branch, so
			// clicks are ignored until a pass ends.
			if (boost.getText().toString().equals("CHECK")
					|| boost.getText().toString().equals("TRY AGAIN")) {
				// The download runs alongside the counter. If the counter reaches 100 first, it
				// shows whatever values the previous check left.
				new calculate_speed().execute();
				check_anim_type = 0;
				layout.setVisibility(View.VISIBLE);
				toasttext.setText("Checking Speed...");
				start_anim();
			} else if (boost.getText().toString().equals("CONVERT 2\n4G")) {
				layout.setVisibility(View.VISIBLE);
				// The converting pass ends with progress still at 100, so a repeated convert click
				// needs this reset.
				progress = 0;
				toasttext.setText("Converting...");
				check_anim_type = 1;
				start_anim();
			}
		}

	}

	public void start_anim() {
		// The runnable is kept in a field so that continue_anim and removeCallbacks act on this
		// same instance.
		R_startanim = new AnimationRunnable();
		handler.postAtTime(R_startanim, System.currentTimeMillis() + anim_speed);
		handler.postDelayed(R_startanim, anim_speed);
	}

	public void continue_anim() {
		handler.postAtTime(R_startanim, System.currentTimeMillis() + anim_speed);
		handler.postDelayed(R_startanim, anim_speed);

	}

	class AnimationRunnable implements Runnable {

		@Override
		public void run() {
			progressbar.setProgress(progress);

			if (progress != 100) {
				// Flips the arrow drawable at progress 0, 10, 20 … 90, which is ten flips per
				// pass.
				if (progress % 10 == 0) {

					if (btntoastUp) {
						btntoast.setBackgroundResource(R.drawable.down);
					} else {
						btntoast.setBackgroundResource(R.drawable.up);
					}
					btntoastUp = !btntoastUp;
				}
				boost.setText(progress + "%");
				progress++;
				continue_anim();
			} else {
				// Ends a failed check and resets progress, so the next CHECK or TRY AGAIN click
				// starts again from 0.
				if (sum_speed == 0) {
					down_speed.setText("0kb/s");
					up_speed.setText("0kb/s");
					boost.setText("TRY AGAIN");
					anim_speed = 300;
					progress = 0;
					progressbar.setProgress(0);
					if (mInterstitialAd.isLoaded()) {
						mInterstitialAd.show();
					}
					handler.removeCallbacks(R_startanim);

				} else if (check_anim_type != 1) {
					DecimalFormat df = new DecimalFormat("#.00");
					// For example, a sum_speed of 2500 displays as "2.50MB/s", and 640 displays as
					// "640.00KB/s".
					if (sum_speed > 1000) {

						down_speed.setText(df.format(sum_speed / 1000) + "MB/s");
						up_speed.setText(df.format(up_sum_speed / 1000) + "MB/s");
					} else {
						down_speed.setText(df.format(sum_speed) + "KB/s");
						up_speed.setText(df.format(up_sum_speed) + "KB/s");
					}
					// onPostExecute does not run for a converting pass, so this value sets that
					// pass's tick interval.
					anim_speed = 100;
					boost.setText("CONVERT 2\n4G");
					layout.setVisibility(View.VISIBLE);
					progressbar.setProgress(0);
					progress = 0;
					if (mInterstitialAd.isLoaded()) {
						mInterstitialAd.show();
					}

					handler.removeCallbacks(R_startanim);
				} else {
					// A value from 50 to 90 inclusive, shown as the boost percentage.
					int random = randInt(50, 90);
					DecimalFormat df = new DecimalFormat("#.00");

					// The displayed download is sum_speed·(1 + random/200). For example, 400 with
					// random 80 gives 400/20 = 20, then 20·80/10 = 160, so 560 kb/s is shown.
					// sum_speed itself is not changed, so every convert starts from the measured
					// value.
					if (sum_speed + ((sum_speed / 20) * random) / 10 > 1000) {
						down_speed.setText(df
								.format((sum_speed + ((sum_speed / 20) * random) / 10) / 1000)
								+ "MB/s");
						// Upload uses a divisor of 30, so 100 with random 80 shows 126.67.
						up_speed.setText(df
								.format((up_sum_speed + ((up_sum_speed / 30) * random) / 10) / 1000)
								+ "MB/s");

					} else {
						down_speed
								.setText(df
										.format(sum_speed
												+ ((sum_speed / 20) * random) / 10)
										+ "kb/s");
						up_speed.setText(df.format(up_sum_speed + ((up_sum_speed / 30) * random) / 10)
								+ "kb/s");

					}

					boost.setText("CONVERT 2\n4G");

					layout.setVisibility(View.VISIBLE);
					toasttext.setText("Converted to 4G:" + "  Boosted" + random
							+ "%");
					// The bar shows the random percentage, while the progress field stays at 100.
					progressbar.setProgress(random);
					if (mInterstitialAd.isLoaded()) {
						mInterstitialAd.show();
					}
					handler.removeCallbacks(R_startanim);
				}

			}

		}
	}

	class calculate_speed extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(Void... params) {
			try {

				// Only the whole read is timed. imgsize counts bytes one read() call at a time,
				// through an 8 KB buffer.
				b4time = System.currentTimeMillis();
				BufferedInputStream in = new BufferedInputStream(new URL(
						"http://downloads.example/images/sample.jpg")
						.openConnection().getInputStream(), 8192);
				imgsize = 0;
				while (in.read() != -1) {
					imgsize++;
				}
				in.close();
				aftertime = System.currentTimeMillis();
				// Both times are in milliseconds and span the whole read, so delay is 0 only when it
				// takes less than one.
				delay = aftertime - b4time;
				// Bytes per millisecond are KB/s; a 0 delay gives an infinite
				// speed, which onPostExecute treats as zero.
				speed = imgsize / delay;

			} catch (Exception e) {
				e.printStackTrace();
				// A zero speed makes onPostExecute record a failed check. onPostExecute then
				// replaces this anim_speed with 50.
				speed = 0;
				anim_speed = 2;

			}
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Only speeds above 0 and below 1,000,000 KB/s are kept as results.
			if (speed <= 0 || speed >= 1000000) {
				sum_speed = 0;
				up_sum_speed = 0;
				anim_speed = 50;// speed of animation
			} else {
				sum_speed = speed;
				// Upload is not measured. It is a quarter of the download, so 800 KB/s gives 200.
				up_sum_speed = speed / 4;
				anim_speed = 50;
			}

		}

	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as online.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	public void splashtime() {
		// Checks the connection again after 2000 ms on a Handler created on the calling thread.
		new Handler().postDelayed(new SplashRunnable(), 2000);
	}

	class SplashRunnable implements Runnable {

		@Override
		public void run() {
			if (isOnline()) {
				// Once a connection appears, a new MainActivity is started on top of this one.
				Intent intent = new Intent(MainActivity.this,
						MainActivity.class);
				startActivity(intent);
			} else {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						MainActivity.this);
				alertDialog.setTitle("Network error");
				alertDialog.setMessage("Try again?");

				alertDialog.setPositiveButton("OK", new RetryClickListener());
				alertDialog.setNegativeButton("Cancel",
						new CancelClickListener());
				alertDialog.show();

			}

		}

		class RetryClickListener implements DialogInterface.OnClickListener {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				// OK schedules another check, so the loop repeats every 2 seconds until the device
				// is online or the user presses Cancel.
				splashtime();
			}
		}

		class CancelClickListener implements DialogInterface.OnClickListener {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				MainActivity.this.finish();
			}
		}
	}// ***************************** FOR NO INTERNET CONNECTION

	private void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID").build();

		mInterstitialAd.loadAd(adRequest);
	}

	public static int randInt(int min, int max) {
		Random rand = new Random();
		// The bounds are inclusive. randInt(50, 90) calls nextInt(41), which gives 0 to 40, and
		// adding 50 gives 50 to 90.
		return rand.nextInt((max - min) + 1) + min;
	}

	@Override
	public void onBackPressed() {
		// A second press within 2 seconds of the first sends the user to the home screen and
		// finishes this activity.
		if (doubleBackToExitPressedOnce) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
			return;
		}

		this.doubleBackToExitPressedOnce = true;
		Toast.makeText(this, "Please click BACK again to exit",
				Toast.LENGTH_SHORT).show();

		// Clears the flag after 2000 ms, so a later single press shows the toast again.
		new Handler().postDelayed(new ResetBackPressRunnable(), 2000);

	}

	class ResetBackPressRunnable implements Runnable {

		@Override
		public void run() {
			doubleBackToExitPressedOnce = false;
		}
	}

}
