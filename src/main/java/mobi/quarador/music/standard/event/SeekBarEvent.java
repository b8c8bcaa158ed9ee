/*
 * Carries a seek bar Action with an optional SeekBar and progress values in public fields.
 */
package mobi.quarador.music.standard.event;

import android.widget.SeekBar;

public final class SeekBarEvent {
	public Action action = Action.none;
	public SeekBar seekBar;
	public int maxProgress;
	public int progress;

	public SeekBarEvent() {
	}

	public SeekBarEvent(Action action) {
		this.action = action;
	}

	/**
	 * Sets progress and switches action to setProgress, returning this for chaining; maxProgress
	 * and seekBar are left unchanged.
	 */
	public final SeekBarEvent withProgress(int progress) {
		this.progress = progress;
		this.action = Action.setProgress;
		return this;
	}
}
