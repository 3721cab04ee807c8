/*
 * A blank Activity with no behavior beyond the platform's Activity defaults.
 */
package com.syvovex.android.activity;

import android.app.Activity;

public class EmptyActivity extends Activity {
}
