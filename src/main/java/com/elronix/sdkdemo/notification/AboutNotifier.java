/*
 * Shows an about dialog whose message line is filled once, at construction, with the app label,
 * the package's version name and the current year. The base ResultNotifier inflates the about
 * layout and wires its button to close the dialog. This class only writes the text, and Show
 * exposes the package-private show.
 */
package com.elronix.sdkdemo.notification;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elronix.sdkdemo.R;

import java.util.Calendar;

public class AboutNotifier extends ResultNotifier {
	private static double round(double value, int precision) {
		int scale = (int) Math.pow(10, precision);
		return (double) Math.round(value * scale) / scale;
	}

	private void initialize(Context context) {
		// In the layout editor nothing is inflated, so the view lookups are skipped.
		if (isInEditMode())
			return;
		TextView textView = findViewById(R.id.about_dialog_message);
		String applicationNameVersion;

		try {
			// With label "Demo" and version name "1.2", the text reads "Demo V1.2 ©" followed by
			// the four-digit year.
			applicationNameVersion = String.format("%s V%s \u00A9%d", getApplicationName(context),
					context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName, Calendar.getInstance().get(Calendar.YEAR));
			textView.setText(applicationNameVersion);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String getApplicationName(Context context) {

		ApplicationInfo applicationInfo = context.getApplicationInfo();
		int stringId = applicationInfo.labelRes;

		// A zero labelRes means there is no label resource, so the plain label from the manifest
		// is used instead.
		return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
	}

	public AboutNotifier(Context context) {
		super(context, R.layout.about_dialog);
		initialize(context);
	}

	public AboutNotifier(Context context, AttributeSet attributeSet) {
		super(context, attributeSet, R.layout.about_dialog);
		initialize(context);
	}

	public void Show(){
		show();
	}
}
