/*
 * Runs SurveyContents against a survey set up before each test: three options, one attachment and
 * an empty answer row for each of three students. Parents open it with iLevel 5 and a student id,
 * tick one option and confirm the send dialog. Staff open it with only the institute and survey
 * ids and see one result row per option plus one for students who have not answered. The survey id
 * travels in the MorePicCount extra, and shown() waits for the option rows and for the loading
 * view to stop showing before any check.
 */
package com.lorriza.buchoeonanis.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorriza.buchoeonanis.AppTest;
import com.lorriza.buchoeonanis.R;
import com.lorriza.buchoeonanis.server.Db;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SurveyContentsTest extends AppTest {
    private int survey, kid1, kid2;
    private final int[] option = new int[3];

    // A survey with three options and an attachment, sent (on the web) to three students.
    @Before
    public void aSurvey() {
        kid1 = student("지우", "KEY01");
        kid2 = student("서연", "KEY02");
        int kid3 = student("하준", "KEY03");
        // attach_name, attach_count and attach_ext make up the download name checked later: sv7, 1
        // and pdf give sv7_1.pdf.
        survey = Db.insert("INSERT INTO survey (institute_id, title, detail, survey_date, attach_name, attach_count, attach_original, attach_ext)"
                + " VALUES (?, '소풍 장소', '어디로 갈까요?', '2024-05-01 10:00:00', 'sv7', 1, '안내문.pdf', 'pdf')", INSTITUTE);
        String[] texts = {"바다", "산", "공원"};
        for (int i = 0; i < 3; i++)
            option[i] = Db.insert("INSERT INTO survey_option (survey_id, text) VALUES (?, ?)", survey, texts[i]);
        // Each student starts with an answer row that has no option; answering fills option_id in
        // that row.
        for (int kid : new int[] {kid1, kid2, kid3})
            Db.insert("INSERT INTO survey_answer (survey_id, student_id, secret) VALUES (?, ?, ?)", survey, kid, "S" + kid);
    }

    // As a parent's timeline opens the survey post.
    private SurveyContents asParent(int kid) {
        app().iLevel = 5;
        // Only MorePicCount names the survey; the other extras are what a timeline row passes.
        Intent i = new Intent(app(), SurveyContents.class).putExtra("ContentID", 40).putExtra("StudentID", kid)
                .putExtra("InstituteID", INSTITUTE).putExtra("Title", "소풍 장소").putExtra("ViewCount", 0).putExtra("Index", 0)
                .putExtra("MorePicCount", survey);
        return shown(Robolectric.buildActivity(SurveyContents.class, i).setup().get(), 3);
    }

    private SurveyContents shown(SurveyContents a, int rows) {
        // rows is 3 for a parent and 4 for staff, whose extra row counts those who have not
        // answered.
        waitFor("the options", () -> options(a).getChildCount() == rows && a.findViewById(R.id.loading).getVisibility() != View.VISIBLE);
        return a;
    }

    private static ViewGroup options(Activity a) {
        return a.findViewById(R.id.l_options);
    }

    private static View option(Activity a, int i, int id) {
        return options(a).getChildAt(i).findViewById(id);
    }

    // Ticks an option (its box carries the option's id) and sends it.
    private void answer(SurveyContents a, int i) {
        ((CheckBox) a.findViewById(option[i])).setChecked(true);
        click(a.findViewById(R.id.btnTrans));
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void twoParentsAnswerOnceAndStaffSeeTheShares() {
        SurveyContents a = asParent(kid1);
        assertEquals("어디로 갈까요?", ((TextView) a.findViewById(R.id.detail)).getText().toString());
        click(a.findViewById(R.id.l_attach).findViewById(R.id.filedown));
        assertEquals("http://s3-ap-northeast-2.amazonaws.com/example-attachments/sv7_1.pdf",
                shadowOf(a).getNextStartedActivity().getDataString());
        answer(a, 0);
        waitFor("the answer sent", a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        answer(asParent(kid2), 1);
        waitFor("the second answer", () -> Db.count("SELECT COUNT(*) FROM survey_answer WHERE option_id = ?", option[1]) == 1);
        // Db.count here reads the single option_id the student chose, not a count.
        assertEquals(option[0], Db.count("SELECT option_id FROM survey_answer WHERE student_id = ?", kid1));

        // Reopened after answering: the finished mark shows, sending is hidden, the chosen box is
        // checked and the other options' boxes are gone.
        SurveyContents again = asParent(kid1);
        assertEquals(View.VISIBLE, again.findViewById(R.id.finished).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.btnTrans).getVisibility());
        assertTrue(((CheckBox) option(again, 0, R.id.alarmBox3)).isChecked());
        assertEquals(View.GONE, option(again, 1, R.id.alarmBox3).getVisibility());

        staff(1, ADMIN_KEY);
        Intent i = new Intent(app(), SurveyContents.class).putExtra("InstituteID", INSTITUTE).putExtra("MorePicCount", survey);
        SurveyContents s = shown(Robolectric.buildActivity(SurveyContents.class, i).setup().get(), 4);
        // Three answer rows, a third each: 바다 and 산 one each (33%), 공원 none (0%), and the
        // unanswered kid3 in the fourth row (33%); each share starts with a space.
        String[] shares = {" 33%", " 33%", " 0%", " 33%"};
        for (int k = 0; k < 4; k++)
            assertEquals(shares[k], ((TextView) option(s, k, R.id.optionpercent)).getText().toString());
        assertEquals(text(R.string.notanswered), ((TextView) option(s, 3, R.id.optiontext)).getText().toString());
        click(option(s, 1, R.id.listdetail));
        // The list URL carries the institute, viewer level 1, the option id, the option text
        // URL-encoded in UTF-8 and the survey id.
        assertEquals("m/surveyanswerlist.php?showtitle=0&iid=1&ilevel=1&optionid=" + option[1] + "&option=%EC%82%B0&surveyid=" + survey,
                shadowOf(s).getNextStartedActivity().getStringExtra("URL"));
        click(option(s, 2, R.id.listdetail));
        waitForAlert(text(R.string.noansweredlist));
    }

    @Test
    public void aSecondSendOfTheSameAnswerFailsAndATeacherMayNotListWhoAnswered() {
        // Two screens on the same unanswered survey: once the first sends 공원, the stale one's send
        // fails and the stored option stays at index 2.
        SurveyContents first = asParent(kid1), stale = asParent(kid1);
        answer(first, 2);
        waitFor("the answer sent", first::isFinishing);
        answer(stale, 0);
        waitForAlert(text(R.string.sendfail));
        assertEquals(option[2], Db.count("SELECT option_id FROM survey_answer WHERE student_id = ?", kid1));

        // Level-3 staff with the teacher key see the shares but are refused the list of who
        // answered.
        staff(3, TEACHER_KEY);
        Intent i = new Intent(app(), SurveyContents.class).putExtra("InstituteID", INSTITUTE).putExtra("MorePicCount", survey);
        SurveyContents s = shown(Robolectric.buildActivity(SurveyContents.class, i).setup().get(), 4);
        click(option(s, 2, R.id.listdetail));
        waitForAlert(text(R.string.nopriv));
    }
}
