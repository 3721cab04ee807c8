/*
 * Lets an activity hosted in an ActivityGroup find its group through getParent() even when the
 * test never called setParent().
 */
package com.syvovex.android.host;

import android.app.Activity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** ShadowActivity.getParent() only returns what shadowOf(a).setParent() stored; fall back to the real mParent. */
@Implements(Activity.class)
public class RealParentActivityShadow extends ShadowActivity {
    @RealObject Activity real;

    @Implementation
    @Override
    protected Activity getParent() {
        Activity p = super.getParent();
        // A parent stored through the shadow wins. Otherwise this returns the activity's own
        // mParent field, which may be null for an activity with no parent.
        return p != null ? p : ReflectionHelpers.<Activity>getField(real, "mParent");
    }
}
