/*
 * Gain sliders for the call screen. On each change, the bar position plus one is written to the
 * shared STUN info, as terVoiceGain in mode 0 or orgVoiceGain in any other mode; the bar is then
 * refreshed and the value shown. The start and stop tracking callbacks do nothing, so gain follows
 * every change while dragging.
 */
package app.recharge.listener;

import android.widget.SeekBar;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.signalling.StunProvider;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final int mode;
    public final CallFrameGUIActivity activity;

    public SeekBarListener(CallFrameGUIActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

	@Override
	public final void onProgressChanged(SeekBar seekBar, int pos, boolean arg2) {
        CallFrameGUIActivity activity = this.activity;
        switch (mode) {
            case 0:
                // Gain is one above the bar position, so position 0 stores 1 and position 9 stores
                // 10; a gain of 0 cannot be set from the bar.
                int progress = pos + 1;

                StunProvider.getStunInfo2().terVoiceGain = progress;
                // Refreshes the bar first, then shows the same value that was stored.
                CallFrameGUIActivity.refreshSeekBar(activity, seekBar);
                CallFrameGUIActivity.showSeekBarValue(activity, seekBar, progress);
                return;
            default:
                progress = pos + 1;

                StunProvider.getStunInfo2().orgVoiceGain = progress;
                CallFrameGUIActivity.refreshSeekBar(activity, seekBar);
                CallFrameGUIActivity.showSeekBarValue(activity, seekBar, progress);
        }
	}

	private void onBarChangeStart(SeekBar seekBar) {
	}

	private void onBarChangeStop(SeekBar seekBar) {
	}

	private void onBarDragStart(SeekBar seekBar) {
	}

	private void onBarDragStop(SeekBar seekBar) {
	}

	/**
	 * Nothing is needed here because gain is applied on every progress change.
	 */
	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
