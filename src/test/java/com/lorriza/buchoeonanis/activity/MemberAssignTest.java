/*
 * Tests MemberAssign, the screen that registers a new student. The class is picked from a dialog
 * listing the institute's classes and the name is typed in. Submit saves the student, creates a
 * folder for it, and finishes with RESULT_OK and the updated class info. open() seeds two classes
 * and an admin login and passes a limit of 10 with a count of 0.
 */
package com.lorriza.buchoeonanis.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.lorriza.buchoeonanis.AppTest;
import com.lorriza.buchoeonanis.DBHandler;
import com.lorriza.buchoeonanis.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MemberAssignTest extends AppTest {
    private MemberAssign open() {
        DBHandler.InsertDivision(API, "%ED%95%B4%EB%8B%98%EB%B0%98", INSTITUTE);
        DBHandler.InsertDivision(API, "%EB%8B%AC%EB%8B%98%EB%B0%98", INSTITUTE);
        staff(1, ADMIN_KEY);
        Intent i = new Intent(app(), MemberAssign.class).putExtra("InstituteID", INSTITUTE).putExtra("ManagerID", -1)
                .putExtra("Limit", 10).putExtra("Count", 0)
                .putExtra("divisionInfo", DBHandler.SelectDivisionInfoByInstitute(API, INSTITUTE, 1));
        return Robolectric.buildActivity(MemberAssign.class, i).setup().get();
    }

    @Test
    public void registersAStudentInTheChosenClass() {
        MemberAssign a = open();
        click(a.findViewById(R.id.btnGroup));
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 picks the second class, and the button then shows its name.
        shadowOf(pick).clickOnItem(1);
        assertEquals("달님반", ((Button) a.findViewById(R.id.btnGroup)).getText().toString());
        ((EditText) a.findViewById(R.id.memberName)).setText("김지우");
        click(a.findViewById(R.id.btnSubmit));
        waitFor("the result", a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        String info = shadowOf(a).getResultIntent().getStringExtra("divisionInfo");
        // Column 2 of the second class record is its student count, now 1.
        assertEquals("1", attr(info, 1, 2));
        String students = app().t_student_data_xml;
        assertEquals(1, rows(students));
        assertEquals("김지우", attr(students, 0, 0));
        assertEquals("달님반", attr(students, 0, 3));
        // The new student's generated key is two characters from A-Z or 3-8, a digit, two more
        // such characters, then one or two digits.
        assertTrue(attr(students, 0, 2).matches("[A-Z3-8]{2}\\d[A-Z3-8]{2}\\d{1,2}"));
    }

    @Test
    public void cancellingTheClassChoiceKeepsTheChosenClass() {
        MemberAssign a = open();
        click(a.findViewById(R.id.btnGroup));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        click(a.findViewById(R.id.btnGroup));
        // Cancelling the second pick keeps the class chosen the first time.
        click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("달님반", ((Button) a.findViewById(R.id.btnGroup)).getText().toString());
        ((EditText) a.findViewById(R.id.memberName)).setText("김지우");
        click(a.findViewById(R.id.btnSubmit));
        waitFor("the result", a::isFinishing);
        assertEquals("달님반", attr(app().t_student_data_xml, 0, 3));
    }

    @Test
    public void makesTheNewStudentsFolder() {
        // No class is picked here, so the screen's default class is used.
        MemberAssign a = open();
        ((EditText) a.findViewById(R.id.memberName)).setText("김지우");
        click(a.findViewById(R.id.btnSubmit));
        // Registering asks the backend to create a folder for the new student, which shows up in
        // its request log.
        waitFor("the folder", () -> backend.requests.contains("backend.example/CreateFolder"));
    }

    @Test
    public void anEmptyNameIsNotRegistered() {
        MemberAssign a = open();
        // An empty name brings up the add-failed alert, and the institute keeps no student rows.
        click(a.findViewById(R.id.btnSubmit));
        waitForAlert(text(R.string.memberaddfail));
        assertEquals(0, rows(DBHandler.SelectInstitutesInfoData(API, INSTITUTE, true, ADMIN_KEY, 1)));
    }
}
