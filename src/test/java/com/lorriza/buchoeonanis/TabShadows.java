package com.lorriza.buchoeonanis;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

// Robolectric's own shadows of TabHost, its TabSpec and TabActivity keep the tabs in a list of their own
// and start no tab screen. These implement nothing, so that the framework's code runs and each tab's
// screen starts in the TabActivity's LocalActivityManager; that start asks whether the intent is for
// the SDK sandbox, which Robolectric's package manager cannot answer: it is not. For a TabActivity
// test: @Config(shadows = {TabShadows.Host.class, TabShadows.Spec.class, TabShadows.Group.class,
// TabShadows.Tabs.class, TabShadows.Sandbox.class}).
public class TabShadows {
    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    @Implements(ActivityGroup.class)
    public static class Group extends ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class Tabs extends ShadowActivity {
    }

    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class Sandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }
}
