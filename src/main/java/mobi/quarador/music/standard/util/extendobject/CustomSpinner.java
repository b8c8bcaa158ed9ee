package mobi.quarador.music.standard.util.extendobject;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class CustomSpinner extends Spinner
{
	// OnSpinnerEventsListener
	private OnSpinnerEventsListener listener;

	// Events if it was open or not
	private boolean isOpening = false;

	// Constructor generation
	public CustomSpinner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Marks the spinner open and notifies the listener before the dropdown is shown.
	 */
	public boolean performClick()
	{
		// Register that it is opening
		isOpening = true;

		// Check if the listener is registered
		if (listener != null)
		{
			// We register its opening
			listener.onSpinnerOpened();
		}

		// Execute Super
		return super.performClick();
	}

	public void setSpinnerEventsListener(OnSpinnerEventsListener onSpinnerEventsListener)
	{
		this.listener = onSpinnerEventsListener;
	}

	/**
	 * The dropdown takes window focus while open. Regaining focus with isOpening set is reported
	 * once as a close, then the flag clears.
	 */
	public void onWindowFocusChanged(boolean hasBeenOpened)
	{
		// Fer la resta de events
		super.onWindowFocusChanged(hasBeenOpened);

		if (isOpening && hasBeenOpened)
		{
			isOpening = false;

			if (listener != null)
			{
				// We register its closing
				listener.onSpinnerClosed();
			}
		}
	}

	// Interface definition
	public interface OnSpinnerEventsListener {

		/** Callback triggered when the spinner is opened. */
		void onSpinnerOpened();

		/** Callback triggered when the spinner is closed. */
		void onSpinnerClosed();
	}
}
