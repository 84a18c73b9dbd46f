/*
 * Shows a fixed message for an unrecognized QR code, with a help button and the layout's own close
 * button. Help opens the help dialog if one was set, then closes this one. The close button works
 * through the base class's onClick.
 */
package com.elronix.sdkdemo.notification;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elronix.sdkdemo.R;

public class WrongQRNotifier extends ResultNotifier {
	/**
	 * Stays null until setHelpNotifier is called; while it is null, the help button only closes
	 * this dialog.
	 */
	private HelpNotifier mHelpNotifier = null;

	private static double round(double value, int precision) {
		int scale = (int) Math.pow(10, precision);
		return (double) Math.round(value * scale) / scale;
	}

	private void initialize(Context context) {
		if (isInEditMode())
			return;
		TextView textView = findViewById(R.id.wrongqr_dialog_message);

		Button buttonHelp = findViewById(R.id.wrongqr_dialog_button_help);
		// The base class does not wire this button. Help is shown first, so its show listener
		// fires before this dialog's dismiss listener.
		buttonHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mHelpNotifier != null)
					mHelpNotifier.Show();

				dismiss();
			}
		});

		try {
			// Set in code, so the layout's own text for this view is replaced at construction.
			textView.setText(R.string.wrongqr);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public WrongQRNotifier(Context context) {
		super(context, R.layout.wrongqr_dialog);
		initialize(context);
	}

	public WrongQRNotifier(Context context, AttributeSet attributeSet) {
		super(context, attributeSet, R.layout.wrongqr_dialog);
		initialize(context);
	}

	public void setHelpNotifier(HelpNotifier helpNotifier) {
		mHelpNotifier = helpNotifier;
	}

	public void Show() {
		show();
	}
}
