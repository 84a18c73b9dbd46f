/*
 * Shows a dialog with a web view holding the bundled data-protection page. Its button hands over
 * to the help dialog when one was set through setHelpNotifier, then closes this dialog.
 */
package com.elronix.sdkdemo.notification;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.Button;

import com.elronix.sdkdemo.R;

public class DataProtectionNotifier extends ResultNotifier {
	/**
	 * Stays null until setHelpNotifier is called; while it is null, the button only closes this
	 * dialog.
	 */
	private HelpNotifier helpNotifier = null;

	private static double round(double value, int precision) {
		int scale = (int) Math.pow(10, precision);
		return (double) Math.round(value * scale) / scale;
	}

	private void initialize(Context context) {
		if (isInEditMode())
			return;

		WebView webView = findViewById(R.id.data_protection_webview);
		Button button = findViewById(R.id.data_protection_dialog_button);

		try {
			String url = "file:///android_asset/dataprotect.html";
			webView.loadUrl(url);

			// Replaces the close listener the base class put on the same button, so this handler
			// must call dismiss itself.
			button.setOnClickListener(view -> {
				if (helpNotifier != null)
					helpNotifier.show();

				// Runs after help is shown, so help's show listener fires before this dialog's
				// dismiss listener.
				dismiss();
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public DataProtectionNotifier(Context context) {
		super(context, R.layout.data_protection_dialog);
		initialize(context);
	}

	public DataProtectionNotifier(Context context, AttributeSet attributeSet) {
		super(context, attributeSet, R.layout.data_protection_dialog);
		initialize(context);
	}

	public void setHelpNotifier(HelpNotifier helpNotifier) {
		this.helpNotifier = helpNotifier;
	}

	public void Show() {
		show();
	}
}
