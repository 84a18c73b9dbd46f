/*
 * Base view for the app's dialogs. It inflates the given layout into itself, finds the background
 * and window views that layout names, and wires its buttons to onClick, which hides the background
 * and calls the dismiss listener. The background's visibility is the dialog's shown state: show
 * makes it visible and calls the show listener, while dismiss and onClick hide it and call the
 * dismiss listener. Subclass constructors run after this setup, so any listeners they set on the
 * same buttons replace these.
 */
package com.elronix.sdkdemo.notification;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.elronix.sdkdemo.R;

public abstract class ResultNotifier extends FrameLayout implements View.OnClickListener {
	private OnDismissListener onDismissListener;
	private OnShowListener onShowListener;
	private View background;
	private View window;
	/**
	 * Chooses which views initialize looks up. Both constructors set it before calling initialize,
	 * which reads it.
	 */
	private int idLayout;

	private void initialize(Context context) {
		// In the layout editor nothing is inflated, which leaves background and window null.
		if (isInEditMode())
			return;
		LayoutInflater.from(context).inflate(idLayout, this);
		// A layout id that matches none of these branches is still inflated, but background and
		// window stay null.
		if (idLayout == R.layout.result_dialog) {
			background = findViewById(R.id.result_dialog_background);
			window = findViewById(R.id.result_dialog_window);
			Button button = findViewById(R.id.result_dialog_button);
			button.setOnClickListener(this);
		} else if (idLayout == R.layout.result_dialog2) {
			background = findViewById(R.id.result_dialog2_background);
			window = findViewById(R.id.result_dialog2_window);

			Button buttonHelp = findViewById(R.id.result_dialog2_button2);
			Button buttonTryAgain = findViewById(R.id.result_dialog2_button3);

			// By default, both buttons of the second result layout close the dialog.
			buttonHelp.setOnClickListener(this);
			buttonTryAgain.setOnClickListener(this);

		} else if (idLayout == R.layout.about_dialog) {
			background = findViewById(R.id.about_dialog_background);
			window = findViewById(R.id.about_dialog_window);
			Button button = findViewById(R.id.about_dialog_button);
			button.setOnClickListener(this);
		} else if (idLayout == R.layout.wrongqr_dialog) {
			background = findViewById(R.id.wrongqr_dialog_background);
			window = findViewById(R.id.wrongqr_dialog_window);
			Button button = findViewById(R.id.wrongqr_dialog_button);
			button.setOnClickListener(this);
		} else if (idLayout == R.layout.tcs_dialog) {
			background = findViewById(R.id.tcs_dialog_background);
			window = findViewById(R.id.tcs_dialog_window);
			Button button = findViewById(R.id.tcs_dialog_button);
			button.setOnClickListener(this);
		} else if (idLayout == R.layout.data_protection_dialog) {
			background = findViewById(R.id.data_protection_dialog_background);
			window = findViewById(R.id.data_protection_dialog_window);
			Button button = findViewById(R.id.data_protection_dialog_button);
			button.setOnClickListener(this);
		} else if (idLayout == R.layout.help_dialog) {
			// The help layout's buttons get no listener here; HelpNotifier wires them itself.
			background = findViewById(R.id.help_dialog_background);
			window = findViewById(R.id.help_dialog_window);
		}
	}

	public ResultNotifier(Context context, int idLayout) {
		super(context);
		this.idLayout = idLayout;
		initialize(context);
	}

	public ResultNotifier(Context context, AttributeSet attributeSet, int idLayout) {
		super(context, attributeSet);
		this.idLayout = idLayout;
		initialize(context);
	}

	public void setOnDismissListener(OnDismissListener onDismissListener) {
		this.onDismissListener = onDismissListener;
	}

	public void setOnShowListener(OnShowListener showListener) {
		onShowListener = showListener;
	}

	/**
	 * Package-private; subclasses expose it through Show. The show listener is called without a
	 * check, so it must be set first.
	 */
	void show() {
		background.setVisibility(View.VISIBLE);
		onShowListener.onShow(this);
	}

	public boolean isVisible() {
		return background.getVisibility() == View.VISIBLE;
	}

	/**
	 * The dismiss listener must be set before dismiss or any button click.
	 */
	public void dismiss() {
		background.setVisibility(View.INVISIBLE);
		onDismissListener.onDismiss(this);
	}

	public View getDialogView() {
		return window;
	}

	/**
	 * Has the same effect as dismiss. PositiveNotifier overrides it to clear its guard before
	 * calling super.
	 */
	@Override
	public void onClick(View view) {
		background.setVisibility(View.INVISIBLE);
		onDismissListener.onDismiss(this);
	}

	public interface OnDismissListener {
		void onDismiss(ResultNotifier resultNotifier);
	}

	public interface OnShowListener {
		void onShow(ResultNotifier resultNotifier);
	}
}
