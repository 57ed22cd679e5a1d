package com.lorriza.buchoeonanis;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.lorriza.buchoeonanis.activity.Intro;
import com.lorriza.buchoeonanis.server.Backend;
import com.lorriza.buchoeonanis.server.Db;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

// Starts the backend stand-in once, lays its seed anew before each test, and waits for the
// screens' worker threads while the main looper runs.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    // The seed's institute, its admin key and its teacher.
    protected static final int INSTITUTE = 1;
    /**
     * These keys must match the seed's rows, because reset lays that seed before every test.
     */
    protected static final String ADMIN_KEY = "ADMIN1";
    protected static final int TEACHER = 1;
    protected static final String TEACHER_KEY = "TEACH1";
    /**
     * Base address the tests pass straight to DBHandler.
     */
    protected static final String API = "http://api.example";

    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        // reset runs before every test, so rows one test inserts never reach the next.
        backend = Backend.start();
        backend.reset();
    }

    protected static AndromedaApplication app() {
        return (AndromedaApplication) RuntimeEnvironment.getApplication();
    }

    // Types the key on the first start's key screen and returns the home screen's Intent.
    protected static Intent signIn(String key) {
        // setup runs create, start and resume, so the key screen is showing before the key is
        // typed.
        Intro a = Robolectric.buildActivity(Intro.class, new Intent(app(), Intro.class)).setup().get();
        ((EditText) a.findViewById(R.id.keyinput)).setText(key);
        click(a.findViewById(R.id.btn_ok));
        // The sign-in finishes off the main thread. waitFor keeps the looper running until Intro
        // finishes.
        waitFor("the home screen", a::isFinishing);
        // Robolectric does not start the next screen; the caller builds it from this Intent.
        return shadowOf(a).getNextStartedActivity();
    }

    // Sets what the start screen leaves for a staff member of the seed's institute.
    protected static AndromedaApplication staff(int level, String key) {
        AndromedaApplication app = app();
        // Sets the fields directly. Nothing is saved to preferences and no sign-in takes place.
        app.iLevel = level;
        app.myInstituteAccessKey = key;
        return app;
    }

    protected static void idle() {
        // Runs only what is already queued on the main looper. Work that other threads post later
        // needs another call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(String what, BooleanSupplier done) {
        // Polls every 20 ms for up to 15 seconds, running the looper before each check so posted
        // results land first.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (done.getAsBoolean())
                return;
            // The deadline is checked after the condition, so a condition met on the last poll
            // still passes.
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Rethrown so the test fails instead of losing the interrupt.
                throw new AssertionError(e);
            }
        }
    }

    // Waits for a dialog other than the given one to show, and returns it.
    protected static Dialog waitForDialog(Dialog before) {
        // Skips the dialog that was showing before, any dismissed dialog and progress dialogs.
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing() && !(isProgress(ShadowDialog.getLatestDialog())));
        return ShadowDialog.getLatestDialog();
    }

    // Presses a button and returns the dialog it shows.
    protected static Dialog open(View button) {
        // Taken before the click, so the dialog the click shows counts as new.
        Dialog before = ShadowDialog.getLatestDialog();
        click(button);
        return waitForDialog(before);
    }

    // Presses a button and answers yes to the dialog it shows.
    protected static void confirm(View button) {
        click(open(button), AlertDialog.BUTTON_POSITIVE);
    }

    private static boolean isProgress(Dialog d) {
        // A progress dialog is recognised by its loading_num view; an AlertDialog never counts as
        // one.
        return !(d instanceof AlertDialog) && d.findViewById(R.id.loading_num) != null;
    }

    // Waits for an alert that says the given text, and returns it.
    protected static AlertDialog waitForAlert(String message) {
        waitFor("an alert saying " + message, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns a missing message into "null" instead of throwing.
            return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Throws ClassCastException if the dialog is not an AlertDialog.
     */
    protected static void click(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    protected static void click(View v) {
        v.performClick();
        idle();
    }

    protected static int rows(String xml) {
        org.w3c.dom.NodeList nl = Helper.getXMLNodeList(xml);
        // A null node list counts as zero rows.
        return nl == null ? 0 : nl.getLength();
    }

    protected static String attr(String xml, int row, int pos) {
        // Reads the attribute by position, the same way the screens read them.
        return Helper.getXMLNodeList(xml).item(row).getAttributes().item(pos).getNodeValue();
    }

    // A child of the seed's institute with the given access key, in the class 해님반 (made the first
    // time); returns the class's id.
    protected static int child(String name, String key) {
        // The class is looked up by name, so repeated calls put every child in the same class.
        Object div = Db.one("SELECT id FROM division WHERE name = '해님반'");
        int d = div != null ? ((Number) div).intValue()
                : Db.insert("INSERT INTO division (institute_id, name) VALUES (?, '해님반')", INSTITUTE);
        // Goes through the client's DBHandler with the name URL-encoded, as the app itself sends
        // it.
        DBHandler.InsertStudent(API, key, java.net.URLEncoder.encode(name, java.nio.charset.StandardCharsets.UTF_8), d, INSTITUTE);
        return d;
    }

    // A class of the seed's institute, listed after those already made; returns its id.
    protected static int division(String name) {
        // sort_order is one more than the number of classes, so classes are listed in the order
        // they were made.
        return Db.insert("INSERT INTO division (institute_id, name, sort_order) VALUES (?, ?, ?)", INSTITUTE, name,
                Db.count("SELECT COUNT(*) FROM division") + 1);
    }

    // A student of the seed's institute in that class, with the time of the latest post; returns its id.
    protected static int student(int division, String name, String lastPost) {
        // The access key comes from the student count: with two students already present, the next
        // key is "K2X".
        return Db.insert("INSERT INTO student (institute_id, division_id, name, access_key, last_date_time) VALUES (?, ?, ?, ?, ?)",
                INSTITUTE, division, name, "K" + Db.count("SELECT COUNT(*) FROM student") + "X", lastPost);
    }

    // A student of the seed's institute in a class of their own (as GroupAdd and MemberAssign make them); returns its id.
    protected static int student(String name, String key) {
        // The class is named after the student, with 반 appended.
        int div = com.lorriza.buchoeonanis.server.Db.insert("INSERT INTO division (institute_id, name) VALUES (?, ?)", INSTITUTE, name + "반");
        return com.lorriza.buchoeonanis.server.Db.insert("INSERT INTO student (institute_id, division_id, name, access_key) VALUES (?, ?, ?, ?)",
                INSTITUTE, div, name, key);
    }
}
