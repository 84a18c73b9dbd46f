/*
 * Shows the help page in a web view, with a close button and a second button that closes the
 * dialog and flips the stored skiphelp flag. NegativeNotifier reads that flag from the same
 * preferences file to decide whether to open this dialog after a failed check.
 */
package com.elronix.sdkdemo.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.Button;

import com.elronix.sdkdemo.R;

public class HelpNotifier extends ResultNotifier {
	/**
	 * Only ever set to 0 in this class, so the page at index 0 is loaded, and each click resets it
	 * to 0.
	 */
	private int index = 0;
	private final String[] helpHtml;

	{
		// One entry, so the last-page check in the second button's handler always holds.
		helpHtml = new String[1];
		helpHtml[0] = "file:///android_asset/helpSingle_en-US.htm";
	}

	private SharedPreferences prefs;

	private static double round(double value, int precision) {
		int scale = (int) Math.pow(10, precision);
		return (double) Math.round(value * scale) / scale;
	}

	private void initialize(Context context) {
		if (isInEditMode())
			return;
		prefs = context.getSharedPreferences("com.total.acf", Context.MODE_PRIVATE);
		final WebView webView = findViewById(R.id.help_webview);
		Button buttonClose = findViewById(R.id.help_dialog_button);
		final Button buttonDontShowAgain = findViewById(R.id.help_dialog_button3);

		buttonClose.setOnClickListener(view -> {
			super.dismiss();
			index = 0;
		});

		buttonDontShowAgain.setOnClickListener(view -> {
			super.dismiss();
			// With one page, index 0 equals length - 1, so every click flips the flag: false
			// becomes true, and true becomes false.
			if (index == helpHtml.length - 1) {
				boolean skipHelp = prefs.getBoolean("skiphelp", false);
				prefs.edit().putBoolean("skiphelp", !skipHelp).apply();
			}
			index = 0;
		});

		try {
			// Loaded once at construction, so reopening the dialog shows the same page without
			// reloading it.
			webView.loadUrl(helpHtml[index]);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public HelpNotifier(Context context) {
		super(context, R.layout.help_dialog);
		initialize(context);
	}

	public HelpNotifier(Context context, AttributeSet attributeSet) {
		super(context, attributeSet, R.layout.help_dialog);
		initialize(context);
	}

	public void Show() {
		show();
	}
}
