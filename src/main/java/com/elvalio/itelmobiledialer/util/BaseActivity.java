package com.elvalio.itelmobiledialer.util;

import android.app.Activity;

/** Base of the top-up screens. */
public class BaseActivity extends Activity {
}
