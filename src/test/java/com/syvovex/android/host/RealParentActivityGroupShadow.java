package com.syvovex.android.host;

import android.app.ActivityGroup;
import org.robolectric.annotation.Implements;

/**
 * Replaces ShadowActivityGroup: it must extend the Activity shadow in use (else ClassCastException
 * on getParent()), and ShadowActivityGroup.getCurrentActivity() returns a shadow-only field (null);
 * with no override here the real ActivityGroup.getCurrentActivity() runs.
 */
@Implements(ActivityGroup.class)
public class RealParentActivityGroupShadow extends RealParentActivityShadow {
}
