package com.syvovex.android.host;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Replaces Robolectric's ShadowTabHost (which never launches intent tabs) so the real TabHost code runs. */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {
}
