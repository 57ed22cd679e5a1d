/*
 * Robolectric tests for the settings screen. The first test covers the push checkboxes and the
 * start time: they are saved to shared preferences when the save button is pressed, and a new
 * instance reads them back. The second test shows the institute's info text in an alert and checks
 * that saving all of one child's photos requests each file from the backend and inserts one media
 * row per file. The third test logs out and checks that preferences, app data and the device's
 * push row are cleared, so the next start screen asks for a key. Each test opens the screen
 * through open(), which always passes the institute id.
 */
package com.lorriza.buchoeonanis.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lorriza.buchoeonanis.AppTest;
import com.lorriza.buchoeonanis.DBHandler;
import com.lorriza.buchoeonanis.R;
import com.lorriza.buchoeonanis.server.Db;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

public class SettingViewActivityTest extends AppTest {
    /**
     * Any studentID of zero or below leaves the StudentID extra out, as open(-2) does for a screen
     * with no child. setup() takes the activity through create, start and resume, so its views are
     * filled before the test reads them.
     */
    private static SettingViewActivity open(int studentID) {
        Intent i = new Intent(app(), SettingViewActivity.class).putExtra("InstituteID", INSTITUTE);
        if (studentID > 0)
            i.putExtra("StudentID", studentID);
        return Robolectric.buildActivity(SettingViewActivity.class, i).setup().get();
    }

    private static SharedPreferences prefs() {
        // This is the same preferences file the screen writes. Mode 0 is Context.MODE_PRIVATE.
        return app().getSharedPreferences("BUCHOEONANIS575", 0);
    }

    private static CheckBox box(Activity a, int id) {
        return a.findViewById(id);
    }

    private static String time(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void pushSettingsAreSavedAndReadBack() {
        // With no student, all three boxes start unchecked, the start time shows 9:00, and the
        // save-all and info boxes are hidden.
        SettingViewActivity a = open(-2);
        assertFalse(box(a, R.id.alarmBox).isChecked() || box(a, R.id.alarmBox2).isChecked() || box(a, R.id.alarmBox3).isChecked());
        assertEquals("9:00", time(a, R.id.btnAlarmstartTime));
        assertEquals(View.GONE, a.findViewById(R.id.boxSaveall).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.boxInfo).getVisibility());

        Dialog d = open(a.findViewById(R.id.btnAlarmstart));
        // The TimePicker is reached by position: it is the second child of the parent that holds
        // the dialog's et_content view.
        TimePicker picker = (TimePicker) ((ViewGroup) d.findViewById(R.id.et_content).getParent()).getChildAt(1);
        picker.setHour(21);
        picker.setMinute(5);
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("21:05", time(a, R.id.btnAlarmstartTime));
        // Confirming a time also checks alarmBox2, so picking a start time turns on the timed
        // push.
        assertTrue(box(a, R.id.alarmBox2).isChecked());
        click(box(a, R.id.alarmBox3));
        click(a.findViewById(R.id.btnAlarmsetting));
        assertTrue(a.isFinishing());
        assertTrue(prefs().getBoolean("bGetPush", false) && prefs().getBoolean("bTimePush", false));
        // The default here is true, so this passes only if false was written. alarmend keeps its
        // untouched default of 19:00.
        assertFalse(prefs().getBoolean("bPopupAlarm", true));
        assertEquals("19:00", prefs().getString("alarmend", ""));

        SettingViewActivity b = open(-2);
        assertTrue(box(b, R.id.alarmBox2).isChecked() && box(b, R.id.alarmBox3).isChecked());
        assertEquals("21:05", time(b, R.id.btnAlarmstartTime));
        click(box(b, R.id.alarmBox));
        // Checking alarmBox disables both alarmBox3 and the start-time button.
        assertFalse(box(b, R.id.alarmBox3).isEnabled() || b.findViewById(R.id.btnAlarmstart).isEnabled());
        click(b.findViewById(R.id.btnAlarmsetting));

        SettingViewActivity c = open(-2);
        assertTrue(box(c, R.id.alarmBox).isChecked());
        // The third instance shows that the checked alarmBox, and the disabled alarmBox2 that goes
        // with it, survive a save and reload.
        assertFalse(box(c, R.id.alarmBox2).isEnabled());
    }

    @Test
    public void theInstitutesInfoAndSavingAllOfAChildsPhotos() throws Exception {
        app().Customization = 8;
        Db.update("UPDATE institute SET info = '평일 오전 9시부터 오후 6시까지'");
        // The photos sit under the backend's images/1/7 folder, matching student 7 opened below. A
        // small subfolder is created beside them, but only the two top-level files are expected.
        File dir = new File(backend.files, "images/1/7");
        new File(dir, "small").mkdirs();
        Files.write(new File(dir, "a.jpg").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(dir, "b.jpg").toPath(), new byte[] {4, 5});
        SettingViewActivity a = open(7);

        click(a.findViewById(R.id.btnInstituteInfo));
        waitForAlert("평일 오전 9시부터 오후 6시까지");

        click(a.findViewById(R.id.btnPicAlldown));
        click(waitForAlert(text(R.string.asksaveall)), AlertDialog.BUTTON_POSITIVE);
        // The test waits for b.jpg and then expects a.jpg to have been requested already. That
        // holds only if a.jpg is fetched no later than b.jpg.
        waitFor("both photos", () -> backend.requests.contains("images.example/imagebackup/images/1/7/b.jpg"));
        assertTrue(backend.requests.contains("images.example/imagebackup/images/1/7/a.jpg"));
        // Two inserts are expected, one for each saved photo, and the download counts as done when
        // both exist.
        waitFor("the end of the download", () -> shadowOf(a.getContentResolver()).getInsertStatements().size() == 2);
    }

    @Test
    public void logoutForgetsTheLoginAndTheDeviceAndTheNextStartAsksForAKey() {
        String[] token = new String[1];
        // The token arrives through a success listener. idle() runs the pending tasks, so token[0]
        // is set before it is used.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(r -> token[0] = r.getToken());
        idle();
        DBHandler.InsertPushItem(API, token[0], 7, 2, INSTITUTE);
        // commit() writes synchronously, so the login values are in place before the screen opens
        // and reads them.
        prefs().edit().putInt("iLevel", 5).putString("myAccessKey", "KID1").putString("myStudentName", "지우").commit();
        SettingViewActivity a = open(7);

        click(a.findViewById(R.id.btnLogout));
        click(waitForAlert(text(R.string.reallydelete)), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        assertTrue(prefs().getAll().isEmpty());
        assertTrue(shadowOf(app().getSystemService(ActivityManager.class)).isApplicationUserDataCleared());
        // Removing the device's push row happens in the background, so the test polls the table
        // until it is empty.
        waitFor("the device's removal", () -> Db.count("SELECT COUNT(*) FROM push_item") == 0);

        Intro intro = Robolectric.buildActivity(Intro.class, new Intent(app(), Intro.class)).setup().get();
        assertNotNull(intro.findViewById(R.id.keyinput));
    }
}
