/*
 * Runs a ten-second countdown shown on an external progress bar, and when it ends, stops cg
 * detection and acts on the outcome. A "Suspect" or "Impossible" result sets the message, logs a
 * scaled image and metadata through Bms, and shows this dialog. Unless skiphelp is stored, it also
 * shows the help dialog. Any other outcome ends silently. The counter, detector, Bms, help dialog
 * and print-shop name are used without checks, so they must be set before the timer starts or
 * finishes.
 */
package com.elronix.sdkdemo.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elronix.bms.Bms;
import com.elronix.sdk.detector.AvDetectionResult;
import com.elronix.sdk.detector.AvDetector;
import com.elronix.sdkdemo.PausableCountDownTimer;
import com.elronix.sdkdemo.R;

import java.util.Locale;

public class NegativeNotifier extends ResultNotifier {

	/**
	 * True from startOrResumeTimer until the timer finishes or is reset.
	 */
	private boolean timerStarted = false;
	private PausableCountDownTimer timer;
	private HelpNotifier mHelpNotifier = null;
	private String mUrl = "https://catalog.lubricants.example/en/";
	private Context mContext;
	private ProgressBar counter;
	private SharedPreferences prefs;
	private AvDetector mAvDetector;
	private Bms mBms;
	private String printShopName;

	private void initialize(Context context) {
		mContext = context;
		if (isInEditMode())
			return;
		// Same preferences file that HelpNotifier writes skiphelp into.
		prefs = context.getSharedPreferences("com.total.acf", Context.MODE_PRIVATE);

		Button buttonTryAgain = findViewById(R.id.result_dialog2_button3);
		buttonTryAgain.setText(R.string.try_again);
		Button buttonHelp = findViewById(R.id.result_dialog2_button2);
		buttonHelp.setText(R.string.help);

		// Replaces the base class's close listener on the help button: it shows help if set, then
		// closes. The try-again button keeps the base listener.
		buttonHelp.setOnClickListener(view -> {
			if (mHelpNotifier != null)
				mHelpNotifier.Show();

			dismiss();
		});
		final TextView textView = findViewById(R.id.result_dialog2_message);
		textView.setText(R.string.negative_detection);

		long millisInFuture = 10000;//10 seconds
		long countDownInterval = 500;

		timer = new PausableCountDownTimer(millisInFuture, countDownInterval) {

			@Override
			protected void onTick(long millisUntilFinished) {
				// Elapsed time in hundredths of the run, 0 to 100. With 7500 ms left, (10000 -
				// 7500) / 100 = 25.
				long progress = (millisInFuture - millisUntilFinished) / 100;
				counter.setProgress((int) progress);
			}

			@Override
			protected void onFinish() {
				counter.setProgress(0);
				counter.setVisibility(View.INVISIBLE);
				timerStarted = false;
				int issuspectOrImp = 0;
				// Stopping detection yields the final result that the branches below evaluate.
				AvDetectionResult res = mAvDetector.stopCgDetection();
				if (res.outcome.equals("Suspect")) {
					issuspectOrImp = 0;
					textView.setText(R.string.negative_detection);
				} else if (res.outcome.equals("Impossible")) {
					textView.setText(R.string.betteralign);
					issuspectOrImp = 1;
				} else {
					// Any other outcome returns with the counter already hidden and nothing logged
					// or shown.
					return;
				}

				// The EN locale keeps a decimal point. For snr 12.5, shop "Shop", Suspect (0) and
				// ratio 0.8, this gives "12.500000;Shop;0;0.800000".
				String metadata = String.format(new Locale("EN"), "%f;%s;%d;%f", res.snr, printShopName, issuspectOrImp, res.ratioQR);
				// Integer math scales the image to 600 px wide while keeping its aspect ratio: a
				// 1200x900 image gives 900 * 600 / 1200 = 450.
				int height = res.image.getHeight() * 600 / res.image.getWidth();
				Bitmap img = Bitmap.createScaledBitmap(res.image, 600, height, false);
				mBms.logAuthentication("Total", false, metadata, img, res.source);

				// The qualified this refers to the dialog, not to the anonymous timer.
				NegativeNotifier.this.show();
				if (!prefs.getBoolean("skiphelp", false)) {
					mHelpNotifier.show();
				}
			}
		};
	}

	public NegativeNotifier(Context context) {
		super(context, R.layout.result_dialog2);
		initialize(context);
	}

	public NegativeNotifier(Context context, AttributeSet attributeSet) {
		super(context, attributeSet, R.layout.result_dialog2);
		initialize(context);
	}

	public void setHelpNotifier(HelpNotifier helpNotifier) {
		mHelpNotifier = helpNotifier;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public void setCounter(ProgressBar counter) {
		this.counter = counter;
	}

	public void setAvDetector(AvDetector mAvDetector) {
		this.mAvDetector = mAvDetector;
	}

	public void setBms(Bms mBms) {
		this.mBms = mBms;
	}

	public void setPrintShopName(String printShopName) {
		this.printShopName = printShopName;
	}

	public boolean isTimerStarted() {
		return timerStarted;
	}

	public void startOrResumeTimer() {
		// Requires setCounter first, because the bar is shown here and updated by every tick.
		counter.setVisibility(View.VISIBLE);
		timerStarted = true;
		timer.startOrResume();
	}

	public void stopAndResetTimer() {
		// Resets the bar to 0 and hides it, which matches the state onFinish leaves behind.
		timer.stopAndReset();
		timerStarted = false;
		counter.setProgress(0);
		counter.setVisibility(View.INVISIBLE);
	}
}
