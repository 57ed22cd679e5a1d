/*
 * Drives the class-editing screen GroupAdd through Robolectric against the shared test database
 * that AppTest sets up. The tests add, rename, move and delete classes, then check the list rows,
 * the stored divisions and the "divisionInfo" the screen returns on back. open() seeds an admin
 * staff login and the institute's data and then builds the screen, so a test makes any extra DB
 * inserts before calling it. Row text is read by asking the list adapter for a newly inflated
 * view, not from the ListView's laid-out children.
 */
package com.lorriza.buchoeonanis.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorriza.buchoeonanis.AppTest;
import com.lorriza.buchoeonanis.DBHandler;
import com.lorriza.buchoeonanis.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class GroupAddTest extends AppTest {
    /**
     * Reads "divisionInfo" at call time, so classes inserted before the call are rows on the first
     * screen. ManagerID -1 is the same value IntroTest expects after an admin key sign-in.
     */
    private ActivityController<GroupAdd> open() {
        staff(1, ADMIN_KEY);
        // Puts the institute's student data into the app object, as a sign-in would, before the
        // screen starts.
        app().t_student_data_xml = DBHandler.SelectInstitutesInfoData(API, INSTITUTE, false, ADMIN_KEY, 1);
        Intent i = new Intent(app(), GroupAdd.class).putExtra("InstituteID", INSTITUTE).putExtra("ManagerID", -1)
                .putExtra("divisionInfo", DBHandler.SelectDivisionInfoByInstitute(API, INSTITUTE, 1));
        return Robolectric.buildActivity(GroupAdd.class, i).setup();
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.iv_member);
    }

    /**
     * Inflates row i with no recycled view, so the text reflects the adapter's current data even
     * when the ListView has not laid out again.
     */
    private static String row(Activity a, int i) {
        ListView lv = list(a);
        return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.textTier)).getText().toString();
    }

    /**
     * Opens the add dialog from the button, types the name and confirms. The save finishes later,
     * so callers wait on the adapter count.
     */
    private void add(GroupAdd a, String name) {
        Dialog d = open(a.findViewById(R.id.btnAdd));
        ((EditText) d.findViewById(R.id.et_content)).setText(name);
        click(d, AlertDialog.BUTTON_POSITIVE);
    }

    private View rowButton(GroupAdd a, int i, int id) {
        ListView lv = list(a);
        return lv.getAdapter().getView(i, null, lv).findViewById(id);
    }

    @Test
    public void addsRenamesMovesAndReturnsTheClasses() {
        GroupAdd a = open().get();
        add(a, "해님반");
        // The adapter may still be null before the first load finishes, so it is checked before
        // its count.
        waitFor("the first class", () -> list(a).getAdapter() != null && list(a).getAdapter().getCount() == 1);
        add(a, "달님반");
        waitFor("the second class", () -> list(a).getAdapter().getCount() == 2);
        // A row shows the class name followed by its student count in parentheses. A newly added
        // class has zero students.
        assertEquals("해님반 (0명)", row(a, 0));
        // On the default screen, 320dp wide, the name shows in full with the row's four buttons.
        View first = list(a).getAdapter().getView(0, null, list(a));
        // Measures the row at exactly 320 px wide with free height. The name's measured width must
        // reach the paint's width of its full text, which means the name is not cut off.
        first.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        TextView name = first.findViewById(R.id.textTier);
        assertTrue(name.getMeasuredWidth() >= name.getPaint().measureText(row(a, 0)));

        Dialog d = open(rowButton(a, 0, R.id.btn_group_name_modify));
        ((EditText) d.findViewById(R.id.et_content)).setText("햇살반");
        click(d, AlertDialog.BUTTON_POSITIVE);
        waitFor("the new name", () -> row(a, 0).startsWith("햇살반"));

        // Pressing down on the first row swaps it with the second. The previously second class is
        // then row 0 and the renamed one is row 1.
        click(rowButton(a, 0, R.id.btn_group_down));
        waitFor("the move", () -> row(a, 0).startsWith("달님반"));
        assertTrue(row(a, 1).startsWith("햇살반"));

        // Back ends the screen with RESULT_OK. In the returned info, rows() counts the classes and
        // attr(info, 0, 1) is the name column of the first record, which after the move is the
        // class added second.
        a.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        String info = shadowOf(a).getResultIntent().getStringExtra("divisionInfo");
        assertEquals(2, rows(info));
        assertEquals("달님반", attr(info, 0, 1));
    }

    @Test
    public void refusesToDeleteAClassWithStudentsAndDeletesAnEmptyOne() {
        // Two classes are inserted with URL-encoded names straight through DBHandler, before
        // open(), so the screen starts with both rows.
        DBHandler.InsertDivision(API, "%ED%95%B4%EB%8B%98%EB%B0%98", INSTITUTE);
        DBHandler.InsertDivision(API, "%EB%8B%AC%EB%8B%98%EB%B0%98", INSTITUTE);
        // Column 0 of the first division record is its id; the student is put in that class.
        String div = attr(DBHandler.SelectDivisionInfoByInstitute(API, INSTITUTE, 1), 0, 0);
        DBHandler.InsertStudent(API, "KEY01", "%EC%A7%80%EC%9A%B0", Integer.parseInt(div), INSTITUTE);
        GroupAdd a = open().get();

        // The first class holds a student, so the delete is refused and the DB still holds both
        // classes.
        confirm(rowButton(a, 0, R.id.btn_group_name_delete));
        assertEquals(2, rows(DBHandler.SelectDivisionInfoByInstitute(API, INSTITUTE, 1)));

        // The second class is empty, so its delete goes through. Only the first class is left,
        // still showing one student.
        confirm(rowButton(a, 1, R.id.btn_group_name_delete));
        waitFor("the delete", () -> list(a).getAdapter().getCount() == 1);
        assertEquals("해님반 (1명)", row(a, 0));
    }

    @Test
    public void returnsTheChangesAfterTheScreenIsRecreated() {
        // Keeps the controller rather than the activity, so the screen can be recreated below.
        ActivityController<GroupAdd> c = open();
        add(c.get(), "해님반");
        waitFor("the class", () -> list(c.get()).getAdapter().getCount() == 1);
        // Recreation destroys the activity and builds a new one. The class added before it must
        // still come back in the result.
        GroupAdd a = c.recreate().get();
        a.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(1, rows(shadowOf(a).getResultIntent().getStringExtra("divisionInfo")));
    }

    @Test
    public void deletingTheLastClassEmptiesTheList() {
        DBHandler.InsertDivision(API, "%ED%95%B4%EB%8B%98%EB%B0%98", INSTITUTE);
        GroupAdd a = open().get();
        confirm(rowButton(a, 0, R.id.btn_group_name_delete));
        // Waits for a count of zero, not for a null adapter: the list is emptied, not dropped.
        waitFor("the empty list", () -> list(a).getAdapter().getCount() == 0);
    }

    @Test
    public void aLostStudentCountReplyEndsTheDeleteWithAnAlert() throws Exception {
        DBHandler.InsertDivision(API, "%ED%95%B4%EB%8B%98%EB%B0%98", INSTITUTE);
        String div = attr(DBHandler.SelectDivisionInfoByInstitute(API, INSTITUTE, 1), 0, 0);
        DBHandler.InsertStudent(API, "KEY01", "%EC%A7%80%EC%9A%B0", Integer.parseInt(div), INSTITUTE);
        GroupAdd a = open().get();
        // The delete prompt is opened while the network still works; only the confirm runs with it
        // cut off.
        Dialog ask = open(rowButton(a, 0, R.id.btn_group_name_delete));
        // The network is gone: every call finds the proxy's port closed and gets an empty reply.
        String port = System.getProperty("http.proxyPort");
        // Binding port 0 picks a free port. Closing it at once leaves a port that refuses
        // connections.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        try {
            click(ask, AlertDialog.BUTTON_POSITIVE);
            // The failed student-count reply must end the delete with the delete-failed alert
            // instead of leaving it hanging.
            waitForAlert(text(R.string.groupdeletefail));
        } finally {
            // The proxy port is restored in finally, so later tests get the network back even if
            // the wait fails.
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void anEmptyNameAddsNoClass() {
        GroupAdd a = open().get();
        // An empty name brings up the add-failed alert, and the DB gains no class.
        add(a, "");
        waitForAlert(text(R.string.groupaddfail));
        assertEquals(0, rows(DBHandler.SelectDivisionInfoByInstitute(API, INSTITUTE, 1)));
    }
}
