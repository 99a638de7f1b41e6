/*
 * Checked-change handler for call-screen toggles. Mode 0 maps checked to start_mute and unchecked
 * to stop_mute, modes 1 and 2 pass the state to applyToggleState and applySwitchState, and any
 * other mode maps checked to stop_sound and unchecked to start_sound.
 */
package app.recharge.listener;

import android.widget.CompoundButton;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;

public final class ToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final CallFrameGUIActivity activity;

    public ToggleListener(CallFrameGUIActivity cfgui, int i) {
        this.mode = i;
        this.activity = cfgui;
    }

	@Override
	public final void onCheckedChanged(CompoundButton arg0, boolean arg1) {
        CallFrameGUIActivity cfgui = this.activity;
        switch (mode) {
            case 0:
                if (arg1) {
                    cfgui.sendCallAction("from_call", "start_mute");
                } else {
                    cfgui.sendCallAction("from_call", "stop_mute");
                }
                return;
            case 1:
                cfgui.applyToggleState(arg1);
                return;
            case 2:
                cfgui.applySwitchState(arg1);
                return;
            default:
                // This mapping is inverted: a checked button stops the sound and an unchecked one
                // starts it.
                if (arg1) {
                    cfgui.sendCallAction("from_call", "stop_sound");
                } else {
                    cfgui.sendCallAction("from_call", "start_sound");
                }
        }
	}
}
