package com.lorriza.buchoeonanis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.lorriza.buchoeonanis.activity.Contents;
import com.lorriza.buchoeonanis.activity.Intro;
import com.lorriza.buchoeonanis.activity.MainListTab;
import com.lorriza.buchoeonanis.activity.MainTab;
import com.lorriza.buchoeonanis.server.Db;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Each test sets iLevel and the other preferences itself before pushing, because the service's
 * behaviour depends on them.
 */
public class FCMMessagingServiceTest extends AppTest {
    // Foreground counts the screens of the application it was first given; each test has its own.
    @Before
    public void countScreensOfThisApplication() throws Exception {
        // The static instance is cleared by reflection so that init registers with this test's
        // application instead of keeping the one from an earlier test.
        Field f = Foreground.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        Foreground.init(app());
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; this is the same file the service reads, so edits here steer the
        // pushes that follow.
        return app().getSharedPreferences("BUCHOEONANIS575", 0);
    }

    /**
     * Data must come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException. idle
     * lets work the service posted to the main looper run before the asserts.
     */
    private static void push(String... data) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("app");
        for (int i = 0; i < data.length; i += 2)
            b.addData(data[i], data[i + 1]);
        Robolectric.setupService(FCMMessagingService.class).onMessageReceived(b.build());
        idle();
    }

    // What the system lists: the app's task with the given screen on top, or no task of the app.
    private static void tasks(Class<?> top) {
        // With top null the list stays empty, so the app has no task at all; otherwise there is a
        // single task rooted at Intro with top on top.
        List<ActivityManager.RunningTaskInfo> list = new ArrayList<ActivityManager.RunningTaskInfo>();
        if (top != null) {
            ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
            t.baseActivity = new ComponentName(app(), Intro.class);
            t.topActivity = new ComponentName(app(), top);
            list.add(t);
        }
        shadowOf(app().getSystemService(ActivityManager.class)).setTasks(list);
    }

    private static Notification notification() {
        // Returns null when nothing has been posted under NEW_MESSAGE, which the assertNull checks
        // rely on.
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(FCMMessagingService.NEW_MESSAGE);
    }

    private static Intent opens(Notification n) {
        // The Intent saved in the notification's PendingIntent, that is, the screen a tap would
        // open.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /**
     * Counts every badge broadcast sent so far, so 0 proves that a push changed no badge.
     */
    private static int badges() {
        int n = 0;
        for (Intent i : shadowOf(app()).getBroadcastIntents())
            if (i.getAction().equals("android.intent.action.BADGE_COUNT_UPDATE"))
                n++;
        return n;
    }

    /**
     * Reads only the latest broadcast, which must be aimed at Intro; -1 means it carried no
     * badge_count.
     */
    private static int badge() {
        List<Intent> all = shadowOf(app()).getBroadcastIntents();
        Intent last = all.get(all.size() - 1);
        assertEquals(Intro.class.getName(), last.getStringExtra("badge_count_class_name"));
        return last.getIntExtra("badge_count", -1);
    }

    /**
     * No task is listed, so every push lands while the app is closed and must leave a
     * notification.
     */
    @Test
    public void aParentsPushesWhileTheAppIsClosedAreCountedAndOpenTheStartScreenOnTheirTab() {
        prefs().edit().putInt("iLevel", 5).commit();
        tasks(null);
        // type, counter, its count, text, extras the start screen gets, extras it must not get (Robolectric
        // adds an updated PendingIntent's extras to the old ones where Android replaces them).
        Object[][] cases = {{"0", "NEW_TYPE_0", 1, R.string.popup1, "", "bTabBulletin ToALL bQna"},
                {"6", "NEW_TYPE_0", 2, R.string.popup1, "", "bTabBulletin ToALL bQna"},
                {"1", "NEW_TYPE_1", 1, R.string.popup2, "bTabBulletin", "ToALL bQna"},
                {"2", "NEW_TYPE_2", 1, R.string.popup3, "bTabBulletin ToALL", "bQna"},
                {"4", "NEW_TYPE_4", 1, R.string.popup4, "bQna", ""}};
        // The badge is the running total over all counters: five pushes give 1 to 5, although type
        // 6 shares NEW_TYPE_0 with type 0 and raises that counter to 2.
        int total = 0;
        for (Object[] c : cases) {
            push("type", (String) c[0], "message", "지우", "ct", "3", "aid", "12");
            assertEquals((String) c[1], (int) (Integer) c[2], prefs().getInt((String) c[1], 0));
            assertEquals(++total, badge());
            Notification n = notification();
            assertEquals("지우" + text((Integer) c[3]), shadowOf(n).getContentText().toString());
            Intent i = opens(n);
            assertEquals(Intro.class.getName(), i.getComponent().getClassName());
            assertTrue(i.getBooleanExtra("bFromPush", false));
            assertEquals("12", i.getStringExtra("aid"));
            // "".split(" ") yields one empty string, so the isEmpty check makes an empty list of
            // expected extras pass; in the last loop, getBooleanExtra("") is false, so an empty
            // list passes there too.
            for (String extra : ((String) c[4]).split(" "))
                assertTrue(c[0] + extra, extra.isEmpty() || i.getBooleanExtra(extra, false));
            for (String extra : ((String) c[5]).split(" "))
                assertFalse(c[0] + extra, i.getBooleanExtra(extra, false));
        }
        // The channel exists once a push has been shown and must be high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                app().getSystemService(NotificationManager.class).getNotificationChannel("BUCHOEONANIS575").getImportance());
    }

    /**
     * Signs in as a parent through Intro, then builds the home screen from the Intent that Intro
     * started.
     */
    @Test
    public void aParentsPushRefreshesTheTabItNamesOrWaitsForTheAppToComeBack() {
        child("지우", "KID1");
        ActivityController<Intro> intro = Robolectric.buildActivity(Intro.class, new Intent(app(), Intro.class)).setup();
        ((TextView) intro.get().findViewById(R.id.keyinput)).setText("KID1");
        click(intro.get().findViewById(R.id.btn_ok));
        waitFor("the parent home", intro.get()::isFinishing);
        ActivityController<MainListTab> home = Robolectric.buildActivity(MainListTab.class,
                shadowOf(intro.get()).getNextStartedActivity()).setup();
        intro.pause().stop().destroy();
        tasks(MainListTab.class);

        // With the home screen on top, a push restarts it with Refresh and ToALL instead of
        // posting a notification; newIntent delivers that, and tab 2 and a toast follow.
        push("type", "2", "message", "지우");
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainListTab.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("Refresh", false) && i.getBooleanExtra("ToALL", false));
        home.newIntent(i);
        idle();
        assertEquals(2, home.get().getTabHost().getCurrentTab());
        assertEquals(text(R.string.app_name) + text(R.string.newcontent), ShadowToast.getTextOfLatestToast());
        assertNull(notification());

        // Another screen on top: the push only sets bRefreshQna and leaves a notification, and
        // each later type replaces that notification's tab extra.
        tasks(Contents.class);
        push("type", "4", "message", "지우");
        assertTrue(app().bRefreshQna);
        // With another screen in front, the notification still opens the start screen on the push's tab.
        assertEquals(Intro.class.getName(), opens(notification()).getComponent().getClassName());
        assertTrue(opens(notification()).getBooleanExtra("bQna", false));
        push("type", "1", "message", "지우");
        assertTrue(opens(notification()).getBooleanExtra("bTabBulletin", false));
        push("type", "2", "message", "지우");
        assertTrue(opens(notification()).getBooleanExtra("ToALL", false));

        // With home stopped, the flag is cleared first, so the assert proves this push set it; the
        // notification then opens MainListTab rather than Intro.
        home.pause().stop();
        app().bRefresh = false;
        push("type", "0", "message", "지우");
        assertTrue(app().bRefresh);
        i = opens(notification());
        assertEquals(MainListTab.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("Refresh", false));
    }

    @Test
    public void staffGetAttendanceNoticesAndQuestionsButNotTheParentsPushes() {
        // iLevel 1 stands for staff here: type 0 is dropped without a notification or a count.
        prefs().edit().putInt("iLevel", 1).commit();
        tasks(null);
        push("type", "0", "message", "지우");
        assertNull(notification());
        assertEquals(0, prefs().getInt("NEW_TYPE_0", 0));

        // Type 50 shows its message but sends no badge broadcast.
        push("type", "50", "message", "지우 등원");
        assertEquals("지우 등원", shadowOf(notification()).getContentText().toString());
        assertEquals(Intro.class.getName(), opens(notification()).getComponent().getClassName());
        assertEquals(0, badges());

        // With ct 0, a type 60 push counts as a question: NEW_QNA rises, a badge goes out and
        // PopupNoti opens with what 60.
        push("type", "60", "ct", "0", "message", "지우: 질문");
        assertEquals(1, prefs().getInt("NEW_QNA", 0));
        assertEquals(1, badge());
        assertEquals("지우: 질문", shadowOf(notification()).getContentText().toString());
        Intent popup = shadowOf(app()).getNextStartedActivity();
        assertEquals(PopupNoti.class.getName(), popup.getComponent().getClassName());
        assertEquals(60, popup.getIntExtra("what", 0));
        PopupNoti p = Robolectric.buildActivity(PopupNoti.class, popup).setup().get();
        assertEquals("지우: 질문", ((TextView) p.findViewById(R.id.txtPop)).getText().toString());
        click(p.findViewById(R.id.popup_ok));
        assertTrue(p.isFinishing());

        // With bPopupAlarm off, the notification text still changes but no popup starts.
        prefs().edit().putBoolean("bPopupAlarm", false).commit();
        push("type", "60", "ct", "0", "message", "두번째");
        assertEquals("두번째", shadowOf(notification()).getContentText().toString());
        assertNull(shadowOf(app()).getNextStartedActivity());

        // With MainTab in front, ct 2 counts as a reply: the toast carries the message and MainTab
        // is started again, while the notification keeps the previous text; three type 60 pushes
        // so far give a badge of 3.
        tasks(MainTab.class);
        push("type", "60", "ct", "2", "message", "의견");
        assertEquals(1, prefs().getInt("NEW_REPLY", 0));
        assertEquals(3, badge());
        assertEquals("의견", ShadowToast.getTextOfLatestToast());
        Intent again = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainTab.class.getName(), again.getComponent().getClassName());
        assertEquals("두번째", shadowOf(notification()).getContentText().toString());
    }

    @Test
    public void pushesOffOrOutsideTheQuietHoursWindowAreHeldBack() {
        // With bGetPush off, nothing is counted.
        prefs().edit().putInt("iLevel", 5).putBoolean("bGetPush", false).commit();
        tasks(null);
        push("type", "0", "message", "지우");
        assertEquals(0, prefs().getInt("NEW_TYPE_0", 0));

        // The window is picked to exclude the current hour: before noon it is 13:00 to 23:59,
        // otherwise 0:00 to 11:30, so the push is held back whatever time the test runs.
        boolean morning = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12;
        prefs().edit().putBoolean("bGetPush", true).putBoolean("bTimePush", true)
                .putString("alarmstart", morning ? "13:00" : "0:00").putString("alarmend", morning ? "23:59" : "11:30").commit();
        push("type", "0", "message", "지우");
        assertEquals(0, prefs().getInt("NEW_TYPE_0", 0));
        assertNull(notification());

        // A window covering the whole day lets the same push through.
        prefs().edit().putString("alarmstart", "0:00").putString("alarmend", "23:59").commit();
        push("type", "0", "message", "지우");
        assertEquals(1, prefs().getInt("NEW_TYPE_0", 0));
    }

    @Test
    public void type99ClearsTheParentsSettingsAndUnregistersTheDevice() {
        // The token is caught through the listener's array slot once idle lets the task complete,
        // then registered with the backend so that type 99 has a row to remove.
        String[] token = new String[1];
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(r -> token[0] = r.getToken());
        idle();
        DBHandler.InsertPushItem(API, token[0], 3, 2, INSTITUTE);
        prefs().edit().putInt("iLevel", 5).putString("myAccessKey", "KID1").putInt("NEW_TYPE_0", 4).commit();
        push("type", "99");
        assertTrue(prefs().getAll().isEmpty());
        // Polls with waitFor, up to its 15-second limit, until the push_item table is empty, then
        // checks that the backend saw at least one request.
        waitFor("the token's removal", () -> Db.count("SELECT COUNT(*) FROM push_item") == 0);
        assertFalse(backend.requests.isEmpty());
    }
}
