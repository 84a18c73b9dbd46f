/*
 * The concrete success dialog: it sets its message and OK text, and on a detection shows itself on
 * the Activity's UI thread. Closing goes through PositiveNotifier's onClick, which lets the next
 * detection through.
 */
package com.elronix.sdkdemo.notification;

import android.app.Activity;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import com.elronix.sdkdemo.R;

public class SimplePositiveNotifier extends PositiveNotifier {
	private Activity mActivity;
	private String mUrl = "https://catalog.lubricants.example/en/";

	/**
	 * Runs after both superclass constructors have inflated result_dialog, so these views exist.
	 */
	private void initialize(Activity activity) {
		mActivity = activity;
		TextView textView = findViewById(R.id.result_dialog_message);
		textView.setText(R.string.authentic_product);
		Button button = findViewById(R.id.result_dialog_button);
		button.setText(R.string.ok);
	}

	public SimplePositiveNotifier(Activity activity) {
		super(activity);
		initialize(activity);
	}

	public SimplePositiveNotifier(Activity activity, AttributeSet attributeSet) {
		super(activity, attributeSet);
		initialize(activity);
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	@Override
	protected void handleDetection() {
		// runOnUiThread runs show on the UI thread, posting it there when called from another
		// thread, because show changes view visibility.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				show();
			}
		});
	}
}
