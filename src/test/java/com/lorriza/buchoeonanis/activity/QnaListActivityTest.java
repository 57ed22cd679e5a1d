/*
 * Tests the Q&A thread between a parent and the staff for one student under Robolectric. Each test
 * opens QnaListActivity either as a parent at level 5 or as the seed's teacher signed in as staff,
 * and waits for the loading view to go. Messages are written through the compose dialog a button
 * opens, and rows are checked both through the adapter's rendered views and through the qna table.
 * Paging is set off by calling the list's scroll listener, and the pay tests follow the card
 * button into the two web pay screens.
 */
package com.lorriza.buchoeonanis.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorriza.buchoeonanis.AppTest;
import com.lorriza.buchoeonanis.DBHandler;
import com.lorriza.buchoeonanis.R;
import com.lorriza.buchoeonanis.server.Db;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class QnaListActivityTest extends AppTest {
    private int kid;

    @Before
    public void aStudent() {
        // student(...) gives the id that all the openings below pass as StudentID.
        kid = student("지우", "KEY01");
    }

    // As the parent home's Q&A tab opens the thread.
    private QnaListActivity asParent() {
        // The parent's level is set on the app object only; no preferences are written.
        app().iLevel = 5;
        return shown(new Intent(app(), QnaListActivity.class).putExtra("StudentName", "지우").putExtra("StudentKey", "KEY01"));
    }

    // As the staff home's Q&A list opens it for the seed's teacher.
    private QnaListActivity asTeacher() {
        staff(3, TEACHER_KEY);
        // The teacher opens the thread with an empty StudentKey and its own ManagerID.
        return shown(new Intent(app(), QnaListActivity.class).putExtra("StudentName", "지우").putExtra("StudentKey", "")
                .putExtra("ManagerID", TEACHER));
    }

    private QnaListActivity shown(Intent i) {
        i.putExtra("StudentID", kid).putExtra("InstituteID", INSTITUTE);
        QnaListActivity a = Robolectric.buildActivity(QnaListActivity.class, i).setup().get();
        // Waits until the first load is done, so list and rows can be read as soon as shown
        // returns.
        waitFor("the thread", () -> a.findViewById(R.id.loading).getVisibility() == View.GONE);
        return a;
    }

    private static View row(QnaListActivity a, int i) {
        ListView lv = a.findViewById(R.id.ChattingMainList);
        // A null convertView inflates a new row, so rows can be read without a layout pass.
        return lv.getAdapter().getView(i, null, lv);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    // Writes in the compose dialog that the given button opens, and sends it.
    private static void write(View button, String message) {
        Dialog d = open(button);
        ((EditText) d.findViewById(R.id.feedbackField2)).setText(message);
        click(d.findViewById(R.id.btnChatReply));
        // The dialog closes once sending is done, so this wait orders the writes.
        waitFor("the message sent", () -> !d.isShowing());
    }

    private static int id(String message) {
        // Db.count returns the query's single value, here the message's id.
        return Db.count("SELECT id FROM qna WHERE message = ?", message);
    }

    @Test
    public void aParentAsksTwiceATeacherAnswersAndEachDeletes() {
        QnaListActivity p = asParent();
        write(p.findViewById(R.id.btnChatReply2), "숙제가 있나요?");
        write(p.findViewById(R.id.btnChatReply2), "내일 쉬나요?");
        assertEquals(2, p.list.size());
        // The newest message comes first: the second question is at index 0 and the first at 1.
        assertEquals(id("내일 쉬나요?"), p.list.get(0).messageID);
        assertEquals(id("숙제가 있나요?"), p.list.get(1).messageID);

        QnaListActivity t = asTeacher();
        assertEquals("숙제가 있나요?", text(row(t, 1), R.id.textChat));
        // The answer button on the first question's row opens its own compose dialog, and the
        // reply is stored on that same qna row.
        write(row(t, 1).findViewById(R.id.btnChatSave1), "네, 두 쪽입니다.");
        assertEquals(id("숙제가 있나요?"), t.list.get(1).messageID);
        assertEquals("네, 두 쪽입니다.", Db.one("SELECT reply FROM qna WHERE id = ?", id("숙제가 있나요?")));

        p = asParent();
        // The parent sees the answering teacher's name followed by the answerfromt text.
        assertEquals("김선생 " + text(R.string.answerfromt), text(row(p, 1), R.id.whoanswer));
        assertEquals("네, 두 쪽입니다.", text(row(p, 1), R.id.textChat2));
        // Deleting the newer, unanswered question leaves only one row in the table.
        confirm(row(p, 0).findViewById(R.id.btnChatDelete));
        QnaListActivity p2 = p;
        waitFor("the question deleted", () -> p2.list.size() == 1);
        assertEquals(1, Db.count("SELECT COUNT(*) FROM qna"));

        t = asTeacher();
        // read2 is shown on the teacher's side for the answered question, which is now row 0.
        assertEquals(View.VISIBLE, row(t, 0).findViewById(R.id.read2).getVisibility());
        confirm(row(t, 0).findViewById(R.id.btnChatDelete2));
        QnaListActivity t2 = t;
        // Deleting the answer keeps the question; only its reply becomes empty.
        waitFor("the answer deleted", () -> t2.list.get(0).reply.isEmpty());
        assertEquals("", Db.one("SELECT reply FROM qna"));
    }

    @Test
    public void pagesFifteenMessagesAtATime() {
        // Seventeen questions are inserted in order, so question17 is the newest.
        for (int n = 1; n <= 17; n++)
            DBHandler.InsertQna(API, "question" + n, kid, INSTITUTE, 1, -2);
        QnaListActivity t = asTeacher();
        // The first page holds 15 messages plus a paging row with messageID -1, which gives 16.
        assertEquals(16, t.list.size());
        assertEquals("question17", t.list.get(0).message);
        assertEquals(-1, t.list.get(15).messageID);
        ListView lv = t.findViewById(R.id.ChattingMainList);
        row(t, 15);
        // first 0, visible 16, total 16 puts the end of the list in view, and the next page is
        // loaded.
        shadowOf(lv).getOnScrollListener().onScroll(lv, 0, 16, 16);
        waitFor("the next page", () -> t.list.size() == 17);
        assertEquals("question1", t.list.get(16).message);
        // The two remaining messages replace the paging row: 15 + 2 = 17, newest first, so
        // question3 sits at index 14 and question1 at 16.
        assertEquals("question3", t.list.get(14).message);
    }

    @Test
    public void outsideOfficeHoursTheParentIsToldAndMayStillWrite() {
        // Start and end are both 09:00, and the test expects the notice at whatever hour it runs.
        Db.update("INSERT INTO office_hour VALUES (?, '09:00', '09:00', '상담 시간이 아닙니다.')", INSTITUTE);
        QnaListActivity p = asParent();
        click(p.findViewById(R.id.btnChatReply2));
        // The notice is the reply as it came, line end and all.
        click(waitForAlert("상담 시간이 아닙니다.\n"), AlertDialog.BUTTON_POSITIVE);
        // After OK the compose dialog still opens, so the parent can write anyway.
        waitFor("the compose dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.feedbackField2) != null);
    }

    @Test
    public void aPayNoticeOpensItsPayPage() {
        // The message holds the title, a dashed separator and the amount; the row shows only the
        // part before the separator.
        int notice = Db.insert("INSERT INTO qna (institute_id, student_id, message, sender, message_datetime, tuition, b_pay, paylink)"
                + " VALUES (?, ?, '5월 수강료 안내 !----------! 150000', 0, '2024-05-02 09:30:00', 150000, 1, 'https://pay.example/bill/77')", INSTITUTE, kid);
        // With Customization 8 the card button starts PayWebViewActivity with a URL built from the
        // institute, student, name, message id and amount.
        app().Customization = 8;
        QnaListActivity p = asParent();
        assertEquals("5월 수강료 안내", text(row(p, 0), R.id.textChat3));
        click(row(p, 0).findViewById(R.id.btnCard));
        Intent card = shadowOf(p).getNextStartedActivity();
        PayWebViewActivity pay = Robolectric.buildActivity(PayWebViewActivity.class, card).setup().get();
        // The student's name goes into the URL percent-encoded.
        assertEquals("http://dbserver1.schoolinfo.example/m/cardpay.php?showtitle=0&iid=1&sid=" + kid
                + "&sname=%EC%A7%80%EC%9A%B0&messageid=" + notice + "&amount=150000",
                shadowOf((WebView) pay.findViewById(R.id.webView)).getLastLoadedUrl());

        // With Customization 0x40 the card button instead opens the notice's own paylink for a
        // result, with request code 0.
        app().Customization = 0x40;
        p = asParent();
        click(row(p, 0).findViewById(R.id.btnCard));
        ShadowActivity.IntentForResult link = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(0, link.requestCode);
        PayHSWebViewActivity hs = Robolectric.buildActivity(PayHSWebViewActivity.class, link.intent).setup().get();
        assertEquals("https://pay.example/bill/77", shadowOf((WebView) hs.findViewById(R.id.webView)).getLastLoadedUrl());
        // Leaving with back gives RESULT_CANCELED.
        hs.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(hs).getResultCode());

        // Paid: the institute's server clears the notice's pay mark and the thread shows it anew.
        Db.update("UPDATE qna SET b_pay = 0 WHERE id = ?", notice);
        hs = Robolectric.buildActivity(PayHSWebViewActivity.class, link.intent).setup().get();
        WebView web = hs.findViewById(R.id.webView);
        // Sending PAY_DONE through the web client acts as if the pay page had reached its done
        // address.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, PayHSWebViewActivity.PAY_DONE);
        // The result is fed back with no data; the thread reloads and shows b_pay as 0.
        shadowOf(p).receiveResult(link.intent, shadowOf(hs).getResultCode(), null);
        QnaListActivity paid = p;
        waitFor("the paid notice", () -> paid.list.size() == 1 && paid.list.get(0).bPay == 0);
    }
}
