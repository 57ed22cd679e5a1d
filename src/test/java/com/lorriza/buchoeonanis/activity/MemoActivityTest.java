/*
 * Adds one division and one student to the backend before each test, then opens MemoActivity
 * through Robolectric with the institute, the student and an mLevel extra, and waits on dialogs,
 * toasts or field contents for the background work. The first test saves a title and checks that a
 * freshly opened activity reads it back. The second sets the institute's privilege to 0 and
 * expects an opening at level 3 to show the nopriv alert, while an opening at level 1 stays open.
 */
package com.lorriza.buchoeonanis.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.lorriza.buchoeonanis.AppTest;
import com.lorriza.buchoeonanis.DBHandler;
import com.lorriza.buchoeonanis.R;
import com.lorriza.buchoeonanis.server.Db;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MemoActivityTest extends AppTest {
    private int student;

    @Before
    public void aStudent() {
        DBHandler.InsertDivision(API, "%ED%95%B4%EB%8B%98%EB%B0%98", INSTITUTE);
        // attr(xml, 0, 0) is the first field of the first row of the division list, so this needs
        // the newly inserted division to be that first row.
        int div = Integer.parseInt(attr(DBHandler.SelectDivisionInfoByInstitute(API, INSTITUTE, 1), 0, 0));
        DBHandler.InsertStudent(API, "KEY01", "%EC%A7%80%EC%9A%B0", div, INSTITUTE);
        String id = DBHandler.GetStudentIDByKey(API, "KEY01");
        // The last character of GetStudentIDByKey's answer is cut off before parsing, so the id
        // parses only when exactly one character follows the digits.
        student = Integer.parseInt(id.substring(0, id.length() - 1));
    }

    private MemoActivity open(int level) {
        Intent i = new Intent(app(), MemoActivity.class).putExtra("InstituteID", INSTITUTE).putExtra("StudentID", student)
                .putExtra("StudentName", "지우").putExtra("mLevel", level);
        return Robolectric.buildActivity(MemoActivity.class, i).setup().get();
    }

    private static boolean progressClosed() {
        // Counts as closed only once a dialog has been shown and the latest one is no longer
        // showing; before any dialog appears it returns false, so waitFor keeps waiting.
        return ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void theFirstMemoIsWrittenAndReadBack() {
        MemoActivity a = open(3);
        waitFor("the empty memo", MemoActivityTest::progressClosed);
        ((EditText) a.findViewById(R.id.title)).setText("알레르기: 땅콩 '주의'");
        a.findViewById(R.id.btnSave).performClick();
        waitFor("the save", () -> text(R.string.saved).equals(ShadowToast.getTextOfLatestToast()));

        MemoActivity again = open(3);
        waitFor("the memo", () -> ((EditText) again.findViewById(R.id.title)).getText().toString().equals("알레르기: 땅콩 '주의'"));
    }

    @Test
    public void aTeacherWithoutThePermissionIsSentAway() {
        // With privilege 0 the level decides the outcome: level 3 is sent away with the nopriv
        // alert, and level 1 is not.
        Db.update("UPDATE institute SET privilege = 0 WHERE id = ?", INSTITUTE);
        open(3);
        waitForAlert(text(R.string.nopriv));
        MemoActivity admin = open(1);
        waitFor("the admin's page", MemoActivityTest::progressClosed);
        assertTrue(!admin.isFinishing());
    }
}
