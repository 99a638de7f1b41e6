package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;

/** The dialer's main screen. */
public class ITelMobileDialerGUI extends Activity {
}
