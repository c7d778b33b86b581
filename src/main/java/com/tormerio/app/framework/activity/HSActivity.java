package com.tormerio.app.framework.activity;

import android.app.Activity;

/**
 * The framework's base screen.
 */
public class HSActivity extends Activity {
}
