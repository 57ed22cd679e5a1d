/*
 * Tests ManagerInfo, the screen for one teacher, against the seeded teacher record. The main test
 * renames the teacher, issues a new access key, copies and shares it and sets a worker key. It
 * then gives the teacher a class, takes it back, opens the roster and deletes the teacher. Each
 * change is made through the screen and then checked in the manager and mapping tables with Db.
 * The saves run in the background, so the tests wait for them.
 */
package com.lorriza.buchoeonanis.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lorriza.buchoeonanis.AppTest;
import com.lorriza.buchoeonanis.DBHandler;
import com.lorriza.buchoeonanis.R;
import com.lorriza.buchoeonanis.server.Db;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ManagerInfoTest extends AppTest {
    // As the teacher list opens one teacher of the seed's institute.
    private ManagerInfo open() {
        // Seeds an admin login and two classes, then passes the classes to the screen as
        // "divisionInfo".
        staff(1, ADMIN_KEY);
        DBHandler.InsertDivision(API, "%ED%95%B4%EB%8B%98%EB%B0%98", INSTITUTE);
        DBHandler.InsertDivision(API, "%EB%8B%AC%EB%8B%98%EB%B0%98", INSTITUTE);
        Intent i = new Intent(app(), ManagerInfo.class).putExtra("InstituteID", INSTITUTE).putExtra("ManagerID", TEACHER)
                .putExtra("ManagerName", "김선생").putExtra("ManagerKey", TEACHER_KEY).putExtra("WorkerKey", "123")
                .putExtra("divisionInfo", DBHandler.SelectDivisionInfoByInstitute(API, INSTITUTE, 1));
        ManagerInfo a = Robolectric.buildActivity(ManagerInfo.class, i).setup().get();
        // Opening starts a load behind a dialog; the screen is ready once the latest dialog is no
        // longer showing.
        waitFor("the teacher's classes", () -> !ShadowDialog.getLatestDialog().isShowing());
        return a;
    }

    private static Object teacher(String column) {
        // Reads one column of the teacher's row in the manager table.
        return Db.one("SELECT " + column + " FROM manager WHERE id = ?", TEACHER);
    }

    private static ViewGroup classes(Activity a) {
        return a.findViewById(R.id.multidivision);
    }

    private static void rename(ManagerInfo a, String name) {
        ((EditText) a.findViewById(R.id.memberName)).setText(name);
        click(a.findViewById(R.id.btnModify));
    }

    @Test
    public void renamesRekeysGivesAndTakesAClassThenDeletesTheTeacher() {
        ManagerInfo a = open();
        rename(a, "이선생");
        waitFor("the new name", () -> "이선생".equals(teacher("name")));

        click(a.findViewById(R.id.btnKeyChange));
        TextView key = a.findViewById(R.id.memberKey);
        // The key is done when the stored key differs from the old one and matches the key shown
        // on screen.
        waitFor("a new key", () -> !TEACHER_KEY.equals(teacher("access_key")) && teacher("access_key").equals(key.getText().toString()));
        click(a.findViewById(R.id.btnKeycopy));
        ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(teacher("access_key"), cb.getPrimaryClip().getItemAt(0).getText().toString());
        click(a.findViewById(R.id.btnCopy));
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text holds the teacher's new name together with the new key.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("이선생 선생님 인증키는\n\n" + teacher("access_key")));

        Dialog d = open(a.findViewById(R.id.btnAttModify));
        ((EditText) d.findViewById(R.id.et_content)).setText("7");
        click(d, AlertDialog.BUTTON_POSITIVE);
        TextView worker = a.findViewById(R.id.checkerCount);
        // The typed 7 is stored and shown padded to three digits, as "007".
        waitFor("the worker key", () -> "007".equals(teacher("worker_key")) && "007".equals(worker.getText().toString()));

        // Item 1 of the class picker is the second seeded class.
        shadowOf((AlertDialog) open(a.findViewById(R.id.btnMember_add))).clickOnItem(1);
        waitFor("the class row", () -> classes(a).getChildCount() == 1);
        // Each class row is a group whose child 0 shows the class name and child 1 removes the
        // class.
        assertEquals("달님반", ((TextView) ((ViewGroup) classes(a).getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals(1, Db.count("SELECT COUNT(*) FROM mapping WHERE manager_id = ?", TEACHER));

        confirm(((ViewGroup) classes(a).getChildAt(0)).getChildAt(1));
        // Taking the class back removes its mapping row and its row on screen.
        waitFor("the class taken back", () -> Db.count("SELECT COUNT(*) FROM mapping") == 0 && classes(a).getChildCount() == 0);

        click(a.findViewById(R.id.btnRoster));
        // The roster opens a daily worker page for institute 1.
        assertTrue(shadowOf(a).getNextStartedActivity().getStringExtra("URL").startsWith("m/dailyworkerview.php?showtitle=0&iid=1&"));

        // Waits for the latest progress dialog to close before the delete is asked for.
        waitFor("no progress", () -> !ShadowDialog.getLatestDialog().isShowing());
        confirm(a.findViewById(R.id.btnDelete));
        waitFor("the delete", a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The manager table held only this teacher, so it ends empty.
        assertEquals(0, Db.count("SELECT COUNT(*) FROM manager"));
    }

    @Test
    public void anEmptyNameIsRefusedAndAnotherCanFollow() {
        ManagerInfo a = open();
        rename(a, "");
        waitForAlert(text(R.string.failtomemberinfomodify));
        assertEquals("김선생", teacher("name"));
        // The failure alert is dismissed; a later rename must still save, so one refusal does not
        // block further edits.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        rename(a, "박선생");
        waitFor("the new name", () -> "박선생".equals(teacher("name")));
    }
}
