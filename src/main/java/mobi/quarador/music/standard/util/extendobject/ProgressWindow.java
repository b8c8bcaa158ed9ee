/*
 * A full-screen, focusable popup that shows a progress message, either a spinner or a percentage
 * bar, optional footer texts, and an optional button. Its views are bound by ButterKnife from the
 * inflated layout. The setters return the window, so calls can be chained before or after show.
 */
package mobi.quarador.music.standard.util.extendobject;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import quarador.android.a637.R;

import java.util.Locale;

public class ProgressWindow extends PopupWindow {
	@BindView(R.id.tvProgressMsg)
	TextView tvProgressMsg;
	@BindView(R.id.pbSpin)
	View pbSpin;
	@BindView(R.id.pbProgress)
	ProgressBar pbProgress;
	@BindView(R.id.tvPercent)
	TextView tvPercent;
	@BindView(R.id.tvFooterTitle)
	TextView tvFooterTitle;
	@BindView(R.id.tvFooterMessage)
	TextView tvFooterMessage;
	@BindView(R.id.button)
	TextView button;

	/**
	 * ButterKnife.bind must run before any setter, because every view field is null until it does.
	 */
	public ProgressWindow(Context context) {
		super(context);

		final View contentView = View.inflate(context, R.layout.progress_bar, null);
		ButterKnife.bind(this, contentView);

		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setTouchable(true);
		setFocusable(true);
		// The popup covers the whole screen and ignores touches outside it, so it blocks the UI
		// underneath.
		setOutsideTouchable(false);
		setContentView(contentView);
		// A non-null background is set so the popup window handles its own touch and dismissal
		// events, and the colour is fully transparent.
		setBackgroundDrawable(new ColorDrawable(0x0));
		setInputMethodMode(INPUT_METHOD_NOT_NEEDED);

	}

	public final ProgressWindow show(View parent) {
		// Anchored at the top of the parent's window with no offset, and the size set above makes
		// it cover the screen.
		showAtLocation(parent, Gravity.TOP, 0, 0);
		return this;
	}

	public final ProgressWindow setProgressMessage(String msg) {
		tvProgressMsg.setText(msg);
		// A null or empty message hides the line entirely instead of leaving a blank gap.
		tvProgressMsg.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
		return this;
	}

	public final ProgressWindow setFooterTitle(String msg) {
		tvFooterTitle.setText(msg);
		tvFooterTitle.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
		return this;
	}

	public final ProgressWindow setFooterMessage(String msg) {
		tvFooterMessage.setText(msg);
		tvFooterMessage.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
		return this;
	}

	public final ProgressWindow setButton(String msg, View.OnClickListener listener) {
		// An empty label hides the button and removes its listener, so a hidden button cannot fire
		// a stale callback.
		if (TextUtils.isEmpty(msg)) {
			button.setVisibility(View.GONE);
			button.setOnClickListener(null);
		} else {
			button.setText(msg);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(listener);
		}
		return this;
	}

	/**
	 * Updates the bar and the label together, for example 42 becomes "42%". Locale.US keeps the
	 * digits ASCII. Visibility is left unchanged.
	 */
	public final void setProgress(int i) {
		pbProgress.setProgress(i);
		tvPercent.setText(String.format(Locale.US, "%1$d%%", i));
	}

	public final int getProgress() {
		return pbProgress.getProgress();
	}

	/**
	 * true shows the percentage bar and label and hides the spinner. false hides them, resets the
	 * bar to 0, and shows the spinner.
	 */
	public final ProgressWindow setSpinning(boolean flag) {
		if (flag) {
			pbProgress.setVisibility(View.VISIBLE);
			tvPercent.setVisibility(View.VISIBLE);
			pbSpin.setVisibility(View.GONE);
		} else{
			pbProgress.setVisibility(View.GONE);
			pbProgress.setProgress(0);
			tvPercent.setVisibility(View.GONE);
			pbSpin.setVisibility(View.VISIBLE);
		}
		return this;
	}
}
