/*
 * Shows the bundled terms page in a web view inside the tcs dialog layout. The base class wires
 * the dialog's button to close it, and Show exposes the package-private show.
 */
package com.elronix.sdkdemo.notification;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.elronix.sdkdemo.R;

public class TCSNotifier extends ResultNotifier {

	private static double round(double value, int precision) {
		int scale = (int) Math.pow(10, precision);
		return (double) Math.round(value * scale) / scale;
	}

	private void initialize(Context context) {
		if (isInEditMode())
			return;
		WebView webView = findViewById(R.id.tcs_webview);

		try {
			String url = "file:///android_asset/tcs.html";
			// Loaded once at construction; an exception is printed and the view is left without
			// content.
			webView.loadUrl(url);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public TCSNotifier(Context context) {
		super(context, R.layout.tcs_dialog);
		initialize(context);
	}

	public TCSNotifier(Context context, AttributeSet attributeSet) {
		super(context, attributeSet, R.layout.tcs_dialog);
		initialize(context);
	}

	public void Show() {
		show();
	}
}
