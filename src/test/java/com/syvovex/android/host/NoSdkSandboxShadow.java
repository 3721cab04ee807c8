/*
 * Makes the platform's SDK-sandbox check always say no, so activities that tabs launch through
 * LocalActivityManager are treated as ordinary activities and the launch avoids the failing
 * lookups.
 */
package com.syvovex.android.host;

import android.content.Context;
import android.content.Intent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * ActivityThread.performLaunchActivity (SDK 35) asks SdkSandboxActivityAuthority whether the intent
 * is an SDK-sandbox one, using ActivityThread.mSystemContext, which is null under Robolectric
 * (NPE), and IPackageManager.getSdkSandboxPackageName, which Robolectric does not support.
 * LocalActivityManager -> startActivityNow goes through that path; plain buildActivity does not.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class NoSdkSandboxShadow {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        // Every intent gets false, whatever the context or intent, so no launch takes the sandbox
        // branch.
        return false;
    }
}
