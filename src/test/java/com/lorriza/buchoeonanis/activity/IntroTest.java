/*
 * Tests the Intro sign-in screen. An access key, typed in or saved in the "BUCHOEONANIS575"
 * preferences, is looked up, and depending on its owner the screen opens the staff home MainTab or
 * the parent home MainListTab. On the way it fills the app object and the preferences. signIn,
 * child and the request log come from AppTest. restart covers a start with a saved login, where no
 * key field is built and Intro finishes once it has started the next screen. The asserts show
 * level 1 for the admin key, 3 for a teacher key and 5 for a parent key.
 */
package com.lorriza.buchoeonanis.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.lorriza.buchoeonanis.AppTest;
import com.lorriza.buchoeonanis.R;
import com.lorriza.buchoeonanis.server.Db;

import org.junit.Test;
import org.robolectric.Robolectric;

public class IntroTest extends AppTest {
    private static Intro start(Intent i) {
        return Robolectric.buildActivity(Intro.class, i).setup().get();
    }

    private static SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return app().getSharedPreferences("BUCHOEONANIS575", 0);
    }

    // A start with a saved login: no key screen, straight on to the home screen.
    private static Intent restart(Intent i) {
        Intro a = start(i);
        // A null key field shows the layout with the key input was never set.
        assertNull(a.findViewById(R.id.keyinput));
        waitFor("the home screen", a::isFinishing);
        return shadowOf(a).getNextStartedActivity();
    }

    // The staff home the Intent opens, once its first tab has listed the classes.
    private static MainTab staffHome(Intent i) {
        MainTab home = Robolectric.buildActivity(MainTab.class, i).setup().get();
        // The first tab's list is null until its first load ends, so it is waited on until it is
        // non-null and non-empty.
        waitFor("the classes", () -> main(home).list != null && !main(home).list.isEmpty());
        return home;
    }

    private static Main main(MainTab home) {
        // The staff home's first tab is a Main activity run inside the tab host.
        return (Main) home.getLocalActivityManager().getCurrentActivity();
    }

    @Test
    public void anAdminKeyOpensTheStaffHomeAndASecondStartGoesStraightOn() {
        // Creates a child in a new class and returns that class's id, which is checked against the
        // intent below.
        int div = child("지우", "KID1");
        Intent i = signIn(ADMIN_KEY);
        assertEquals(MainTab.class.getName(), i.getComponent().getClassName());
        assertEquals(INSTITUTE, i.getIntExtra("InstituteID", 0));
        assertEquals(10, i.getIntExtra("InstituteLimit", 0));
        assertEquals("202401", i.getStringExtra("InstituteStartDate"));
        assertEquals(-1, i.getIntExtra("ManagerID", 0));
        // Column 0 of the first division record is the class id that child() returned.
        assertEquals(String.valueOf(div), attr(i.getStringExtra("divisionInfo"), 0, 0));
        assertEquals(1, app().iLevel);
        assertEquals(ADMIN_KEY, app().myInstituteAccessKey);
        assertEquals("부천어린이학원", app().myInstituteName);
        assertEquals("지우", attr(app().t_student_data_xml, 0, 0));
        assertEquals(1, prefs().getInt("iLevel", 0));
        assertEquals(ADMIN_KEY, prefs().getString("myAccessKey", ""));
        // Each class in the staff home holds its students in mDetail.
        assertEquals("지우", main(staffHome(i)).list.get(0).mDetail.get(0).studentName);

        // Clearing iLevel in memory makes the second start take the level from the saved
        // preferences.
        app().iLevel = 0;
        i = restart(new Intent(app(), Intro.class));
        assertEquals(MainTab.class.getName(), i.getComponent().getClassName());
        assertEquals(1, app().iLevel);
    }

    @Test
    public void aTeacherKeyOpensTheStaffHomeWithATeachersRights() {
        int mine = child("지우", "KID1");
        // A second class with its own student, which the teacher is not mapped to.
        Db.update("INSERT INTO division (institute_id, name) VALUES (?, '달님반')", INSTITUTE);
        Db.update("INSERT INTO student (institute_id, division_id, name, access_key, last_date_time)"
                + " SELECT 1, id, '민준', 'KID2', '2024-05-01 10:00:00' FROM division WHERE name = '달님반'");
        // Maps the teacher to the first class only, so the teacher sees one class and one student.
        Db.update("INSERT INTO mapping (manager_id, division_id) VALUES (?, ?)", TEACHER, mine);
        Intent i = signIn(TEACHER_KEY);
        assertEquals(MainTab.class.getName(), i.getComponent().getClassName());
        assertEquals(TEACHER, i.getIntExtra("ManagerID", 0));
        assertEquals(1, rows(i.getStringExtra("divisionInfo")));
        assertEquals(3, app().iLevel);
        assertEquals(TEACHER_KEY, app().myInstituteAccessKey);
        assertEquals("김선생", app().ManagerName);
        assertEquals(1, rows(app().t_student_data_xml));
        assertEquals(3, prefs().getInt("iLevel", 0));
        MainTab home = staffHome(i);
        assertEquals(1, main(home).list.size());
        // At a teacher's level the add button is refused with the no-rights alert.
        click(home.findViewById(R.id.btnAdd));
        waitForAlert(text(R.string.nopriv));
    }

    @Test
    public void aParentKeyOpensTheParentHomeAndRegistersThePushToken() {
        int div = child("지우", "KID1");
        // The institute's customization value is copied into the app object at sign-in.
        Db.update("UPDATE institute SET customization = 2");
        Intent i = signIn("KID1");
        assertEquals(MainListTab.class.getName(), i.getComponent().getClassName());
        assertEquals("지우", i.getStringExtra("StudentName"));
        assertEquals("KID1", i.getStringExtra("StudentKey"));
        assertEquals("해님반", i.getStringExtra("DivisionName"));
        assertEquals(div, i.getIntExtra("DivisionID", 0));
        assertEquals(INSTITUTE, i.getIntExtra("InstituteID", 0));
        int sid = i.getIntExtra("StudentID", 0);
        assertEquals(5, app().iLevel);
        assertEquals(2, app().Customization);
        assertEquals(5, prefs().getInt("iLevel", 0));
        assertEquals("KID1", prefs().getString("myAccessKey", ""));
        assertEquals("지우", prefs().getString("myStudentName", ""));
        // The parent's ids are saved in the preferences as strings.
        assertEquals(sid + "", prefs().getString("myStudentID", ""));
        assertEquals(div + "", prefs().getString("myDivisionID", ""));
        assertEquals("1", prefs().getString("myInstituteID", ""));
        MainListTab home = Robolectric.buildActivity(MainListTab.class, i).setup().get();
        assertTrue(home.getLocalActivityManager().getCurrentActivity() instanceof MainList);
        // The push token is registered in the background, so the test waits for exactly one "fcm:"
        // token row for this student, class and institute.
        waitFor("the push token", () -> Db.count("SELECT COUNT(*) FROM push_item WHERE student_id = ? AND division_id = ?"
                + " AND institute_id = 1 AND token LIKE 'fcm:%'", sid, div) == 1);
    }

    @Test
    public void aSavedParentLoginGoesStraightOnToTheTabAPushNames() {
        child("지우", "KID1");
        // The first sign-in saves the login and registers one push token.
        signIn("KID1");
        // The push extras passed to Intro are carried onto the parent home intent; bQna was not
        // passed, so it reads false.
        Intent i = restart(new Intent(app(), Intro.class).putExtra("bFromPush", true).putExtra("bTabBulletin", true)
                .putExtra("ToALL", true).putExtra("ct", "7").putExtra("aid", "1"));
        assertEquals(MainListTab.class.getName(), i.getComponent().getClassName());
        assertEquals("지우", i.getStringExtra("StudentName"));
        assertTrue(i.getBooleanExtra("bFromPush", false));
        assertTrue(i.getBooleanExtra("bTabBulletin", false));
        assertTrue(i.getBooleanExtra("ToALL", false));
        assertFalse(i.getBooleanExtra("bQna", false));
        assertEquals("7", i.getStringExtra("ct"));
        // The saved-login start adds no second push_item row.
        assertEquals(1, Db.count("SELECT COUNT(*) FROM push_item"));
    }

    @Test
    public void anEmptyKeyAndAWrongOneAreRefused() {
        Intro a = start(new Intent(app(), Intro.class));
        // An empty key is refused with the access-key alert before any request is sent.
        click(a.findViewById(R.id.btn_ok));
        waitForAlert(text(R.string.accesskey));
        assertTrue(backend.requests.isEmpty());

        ((EditText) a.findViewById(R.id.keyinput)).setText("NOKEY9");
        click(a.findViewById(R.id.btn_ok));
        waitForAlert(text(R.string.wrongkey));
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(0, prefs().getInt("iLevel", 0));
    }

    @Test
    public void aSavedKeyThatIsGoneShowsTheKeyScreen() {
        // commit() writes the preferences before the start. A saved key with no owner in the DB
        // leads back to the key screen with an alert.
        prefs().edit().putInt("iLevel", 5).putString("myAccessKey", "GONE1").commit();
        Intro a = start(new Intent(app(), Intro.class));
        waitForAlert(text(R.string.wrongkey));
        assertNotNull(a.findViewById(R.id.keyinput));
        assertFalse(a.isFinishing());
    }
}
