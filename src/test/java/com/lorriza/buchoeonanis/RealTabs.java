package com.lorriza.buchoeonanis;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

// Robolectric's own shadows of TabHost and TabActivity keep tabs in a list and never start a tab's
// activity. These empty shadows, named in robolectric.properties, take their place, so the
// platform's tab classes run and each tab's activity starts in the LocalActivityManager.
public class RealTabs {
    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    @Implements(TabActivity.class)
    public static class Tabs extends ShadowActivity {
    }

    @Implements(ActivityGroup.class)
    public static class Group extends ShadowActivity {
    }

    // ActivityThread asks this with the system context, which Robolectric does not make, when a tab
    // starts its activity; no tab is an SDK sandbox's.
    @Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
    public static class Sandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            // Returning false lets the tab's activity start the ordinary way.
            return false;
        }
    }
}
