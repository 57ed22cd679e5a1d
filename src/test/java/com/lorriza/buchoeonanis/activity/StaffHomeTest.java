/*
 * Robolectric tests for the staff home (MainTab), its first tab (Main) and the dialogs its buttons
 * open. home() seeds the app's student data and passes the extras a login would: institute, limit,
 * start date, class info and manager. It keeps the ActivityController in a field, so a test can
 * later pause, resume or recreate that same home. Tests build their data with Db and DBHandler,
 * drive views with click/touch/pick, and then check Db rows, Push.sent and the intents the home
 * started. Asynchronous work is awaited by polling: tests wait for a new adapter object, a
 * re-enabled button or a started activity.
 */
package com.lorriza.buchoeonanis.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorriza.buchoeonanis.AppTest;
import com.lorriza.buchoeonanis.DBHandler;
import com.lorriza.buchoeonanis.R;
import com.lorriza.buchoeonanis.server.Db;
import com.lorriza.buchoeonanis.server.Push;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

// The staff home (MainTab) with its first tab (Main) and its dialogs.
public class StaffHomeTest extends AppTest {
    /**
     * Replaced by each call to home() or signedIn(). result() and the recreate test act on
     * whichever home was built last.
     */
    private ActivityController<MainTab> controller;

    private MainTab home(int level, String key, int managerID, int limit) {
        staff(level, key);
        // The student data is set on the app before the activity is built, so the home starts with
        // it. Level 1 loads every class of the institute. Any other level loads only the classes
        // mapped to managerID.
        app().t_student_data_xml = DBHandler.SelectInstitutesInfoData(API, INSTITUTE, false, key, level);
        String info = level == 1 ? DBHandler.SelectDivisionInfoByInstitute(API, INSTITUTE, 1)
                : DBHandler.SelectDivisionInfoByManager(API, managerID, 3);
        Intent i = new Intent(app(), MainTab.class).putExtra("InstituteID", INSTITUTE).putExtra("InstituteLimit", limit)
                .putExtra("InstituteStartDate", "202401").putExtra("divisionInfo", info).putExtra("ManagerID", managerID);
        controller = Robolectric.buildActivity(MainTab.class, i).setup();
        return controller.get();
    }

    private MainTab home() {
        // The default home is level 1 with the admin key, no manager (-1) and a limit of 10
        // students.
        return home(1, ADMIN_KEY, -1, 10);
    }

    // The staff home as the start screen's key login opens it, with the institute's settings.
    private MainTab signedIn(String key) {
        controller = Robolectric.buildActivity(MainTab.class, signIn(key)).setup();
        return controller.get();
    }

    private static View child(ExpandableListView list, int group, int child) {
        // The child view is built straight from the adapter with no view to reuse, so it shows the
        // adapter's current data, whatever is on screen.
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void pick(ExpandableListView list, int group, int child) {
        click(child(list, group, child));
    }

    private static void touch(View row) {
        // Only an ACTION_UP at (0, 0) is sent, and rows here react to it. idle() then runs
        // whatever the touch posted.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    private static String enc(String s) {
        // DBHandler is given URL-encoded UTF-8 text in these tests. Spaces, for example, become
        // '+'.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    @Test
    public void theStudentListSearchesSortsAndOpensAStudentsPosts() {
        int sun = division("해님반"), moon = division("달님반");
        int gaeun = student(sun, "가은", "2024-03-01 10:00:00");
        student(sun, "하준", "2024-03-05 10:00:00");
        student(moon, "서연", "2024-03-02 10:00:00");
        Main main = (Main) home().getLocalActivityManager().getCurrentActivity();
        ExpandableListView list = main.findViewById(R.id.iv_member);
        // The class header shows its student count. The default order puts the later registration
        // first, so 하준 (03-05) comes before 가은 (03-01).
        assertEquals("해님반 (2명)", text(list.getExpandableListAdapter().getGroupView(0, false, null, list), R.id.groupName));
        assertEquals("하준", text(child(list, 0, 0), R.id.childName));

        ((EditText) main.findViewById(R.id.search_text)).setText("서");
        // Searching for a name fragment hides every class without a match, leaving only 달님반 with
        // 서연.
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals("서연", text(child(list, 0, 0), R.id.childName));
        ((EditText) main.findViewById(R.id.search_text)).setText("");
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());

        click(main.findViewById(R.id.btn_sorting));
        // The first press switches to name order, putting 가은 first, and stores bNameSort in the
        // preferences.
        waitFor("the names in order", () -> "가은".equals(text(child(list, 0, 0), R.id.childName)));
        assertTrue(main.getSharedPreferences("BUCHOEONANIS575", Context.MODE_PRIVATE).getBoolean("bNameSort", false));
        // The test waits for bSorting to clear, so the second press is not made while the first
        // sort is still running.
        waitFor("the sort to end", () -> !main.bSorting);
        click(main.findViewById(R.id.btn_sorting));
        waitFor("the writing order", () -> "하준".equals(text(child(list, 0, 0), R.id.childName)));
        assertTrue(!app().bNameSort);

        // Back in writing order, 가은 is the second row (index 1).
        View row = child(list, 0, 1);
        assertEquals("2024-03-01", text(row, R.id.tv_date));
        click(row);
        IntentForResult posts = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainList.class.getName(), posts.intent.getComponent().getClassName());
        assertEquals(Main.MODIFY_STUDENT, posts.requestCode);
        assertEquals(gaeun, posts.intent.getIntExtra("StudentID", 0));
        assertEquals("가은", posts.intent.getStringExtra("StudentName"));
        assertEquals(sun, posts.intent.getIntExtra("DivisionID", 0));
        // divisionInfo is passed whole, with both classes, and not just the student's own class.
        assertEquals(2, rows(posts.intent.getStringExtra("divisionInfo")));

        click(row.findViewById(R.id.btnMemo));
        Intent memo = shadowOf(main).getNextStartedActivity();
        assertEquals(MemoActivity.class.getName(), memo.getComponent().getClassName());
        assertEquals(gaeun, memo.getIntExtra("StudentID", 0));
        // mLevel carries the staff level the home was opened with: 1 for the default admin home.
        assertEquals(1, memo.getIntExtra("mLevel", 0));
        click(row.findViewById(R.id.btnCalendar));
        Intent calendar = shadowOf(main).getNextStartedActivity();
        assertEquals(CustomCalendarView.class.getName(), calendar.getComponent().getClassName());
        assertEquals("가은", calendar.getStringExtra("StudentName"));
    }

    @Test
    public void aReturnWithNeitherClassesNorStudentsAtHandFetchesThemAnew() {
        student(division("해님반"), "가은", "2024-03-01 10:00:00");
        Main main = (Main) home().getLocalActivityManager().getCurrentActivity();
        ExpandableListView list = main.findViewById(R.id.iv_member);
        Object before = list.getExpandableListAdapter();
        // With both caches emptied and both refresh flags set, resuming has to fetch classes and
        // students again. A new adapter object shows that it did.
        app().t_divisionInfo = "";
        app().t_student_data_xml = null;
        app().b0d_refresh = app().b0s_refresh = true;
        controller.pause().resume();
        waitFor("the list anew", () -> list.getExpandableListAdapter() != before);
        assertEquals("가은", text(child(list, 0, 0), R.id.childName));
    }

    // Presses an attendance button, answers its confirm and waits for the list anew.
    private static void mark(Dialog check, int button, int answer) {
        ExpandableListView list = check.findViewById(R.id.checkList);
        // A refresh installs a new adapter, so comparing object identity shows when the marking
        // has finished.
        Object before = list.getExpandableListAdapter();
        click(open(check.findViewById(button)), answer);
        waitFor("the list anew", () -> list.getExpandableListAdapter() != before);
    }

    private static int marks(int student, int type) {
        // Only today's rows are counted, because att_date is compared with LocalDate.now().
        return Db.count("SELECT COUNT(*) FROM attendance WHERE student_id = ? AND type = ? AND att_date = ?", student, type, LocalDate.now());
    }

    @Test
    public void attendanceIsRecordedAndShownForTheCheckedStudents() {
        int sun = division("해님반"), moon = division("달님반");
        int gaeun = student(sun, "가은", "2024-03-01 10:00:00"), hajun = student(sun, "하준", "2024-03-05 10:00:00");
        int seoyeon = student(moon, "서연", "2024-03-02 10:00:00");
        Dialog check = open(home().findViewById(R.id.btnCheck));
        ExpandableListView list = check.findViewById(R.id.checkList);

        // Rows 0 and 1 of the first class are its two students, so both 가은 and 하준 are marked.
        pick(list, 0, 0);
        pick(list, 0, 1);
        mark(check, R.id.child_go, AlertDialog.BUTTON_POSITIVE);
        // The product is 1 only if each student has exactly one type-1 row. For example, 1 × 1 =
        // 1, while a missing or doubled row gives 0 or 2.
        assertEquals(1, marks(gaeun, 1) * marks(hajun, 1));
        assertEquals(1, Push.sent.size());
        assertTrue(Push.sent.get(0).startsWith("dopush 3 50 " + text(R.string.attence)));
        // The push ends with the marked students' ids joined by '_', for example 12_13.
        assertTrue(Push.sent.get(0).endsWith(" " + gaeun + "_" + hajun));
        assertTrue(text(child(list, 0, 1), R.id.text).startsWith("등원 "));

        pick(list, 0, 0);
        pick(list, 0, 1);
        mark(check, R.id.child_end, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, marks(gaeun, 0) * marks(hajun, 0));
        // Answering the confirm with the negative button still records type 0, but sends no push:
        // the count stays at 1.
        assertEquals(1, Push.sent.size());

        pick(list, 1, 0);
        mark(check, R.id.child_absence, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, marks(seoyeon, 2));
        assertEquals("결석", text(child(list, 1, 0), R.id.text));

        // Each pair is a button and the attendance type it must record for 하준.
        int[][] others = {{R.id.child_late, 3}, {R.id.child_earlyleave, 4}, {R.id.child_bogang, 5}};
        for (int[] other : others) {
            pick(list, 0, 1);
            mark(check, other[0], AlertDialog.BUTTON_NEGATIVE);
            assertEquals(1, marks(hajun, other[1]));
        }
        // The row's text builds up in order: arrival time, then leaving time, then the last extra
        // mark (보강).
        assertTrue(text(child(list, 0, 1), R.id.text).matches("등원 \\d\\d:\\d\\d 하원 \\d\\d:\\d\\d 보강"));
    }

    @Test
    public void backingOutOfAConfirmLeavesTheCheckedStudentsForTheNextButton() {
        student(division("해님반"), "가은", "2024-03-01 10:00:00");
        Dialog check = open(home().findViewById(R.id.btnCheck));
        pick(check.findViewById(R.id.checkList), 0, 0);
        for (int button : new int[] {R.id.child_go, R.id.child_end}) {
            // Both confirms are cancelled, not answered, and then idle() lets the dialogs close.
            open(check.findViewById(button)).cancel();
            idle();
        }
        click(check.findViewById(R.id.child_absence));
        // The absence button still reaches its confirm, which the test takes as proof that the
        // pick survived the two cancels.
        waitForAlert(text(R.string.askabsencemessage_new));
    }

    private static Dialog payAlarm(MainTab tab) {
        AlertDialog menu = (AlertDialog) open(tab.findViewById(R.id.btnPay));
        // The latest dialog is noted first, so waitForDialog returns only the one opened by the
        // second menu item.
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(1);
        return waitForDialog(before);
    }

    @Test
    public void paymentRemindersGoToTheDdayStudentsWithASavedPhrase() {
        int sun = division("해님반");
        int gaeun = student(sun, "가은", "2024-03-05 10:00:00"), hajun = student(sun, "하준", "2024-03-01 10:00:00");
        LocalDate today = LocalDate.now();
        Db.update("UPDATE student SET pay_day = ?, tuition = 150000 WHERE id = ?", today.getDayOfMonth(), gaeun);
        // This puts 하준's pay day three days after today and wraps at the month's end. For example,
        // day 10 of a 30-day month gives 12 % 30 + 1 = 13, and day 29 gives 31 % 30 + 1 = 2, which
        // is still three days on.
        Db.update("UPDATE student SET pay_day = ?, tuition = 120000 WHERE id = ?",
                (today.getDayOfMonth() + 2) % today.lengthOfMonth() + 1, hajun);
        String phrase = "이번 달 원비를 납부해 주세요.";
        DBHandler.InsertMacro(API, enc(phrase), INSTITUTE);

        // The institute's payment service (customization 0x40) gets its customer id and key with each reminder.
        Db.update("UPDATE institute SET customization = 64");
        // signedIn() is used so the home carries the institute settings just changed in the
        // database.
        Dialog pay = payAlarm(signedIn(ADMIN_KEY));
        ExpandableListView list = pay.findViewById(R.id.checkList);
        assertEquals("(D-day-0) 가은", text(child(list, 0, 0), R.id.childName));
        assertEquals("(D-day-3) 하준", text(child(list, 0, 1), R.id.childName));
        // The amount shown is the student's tuition followed by 원.
        assertEquals("120000원", text(child(list, 0, 1), R.id.text));

        AlertDialog days = (AlertDialog) open(pay.findViewById(R.id.btnSelect));
        // With the first day option chosen, the reminder below reaches only 가은 and not 하준.
        shadowOf(days).clickOnItem(0);
        Dialog macros = open(pay.findViewById(R.id.btnMacro));
        ListView phrases = macros.findViewById(R.id.macroList);
        // Touching a saved phrase copies its text into the reminder's input.
        touch(phrases.getAdapter().getView(0, null, phrases));
        assertEquals(phrase, ((EditText) pay.findViewById(R.id.macroInput)).getText().toString());

        click(open(pay.findViewById(R.id.btnAlarm)), AlertDialog.BUTTON_POSITIVE);
        waitFor("the reminder", () -> Push.sent.size() == 1);
        assertEquals("dopush 3 4 " + phrase + " " + gaeun, Push.sent.get(0));
        Object[] sent = Db.query("SELECT student_id, amount, message, cust_id, cust_key FROM payalarm").get(0);
        assertEquals(gaeun, sent[0]);
        assertEquals(150000, sent[1]);
        assertEquals(phrase, sent[2]);
        // The customer id and key are stored with the reminder row, joined here by a space for a
        // single check.
        assertEquals("BC0001 CK7Q2M9X", sent[3] + " " + sent[4]);
        String students = DBHandler.SelectInstitutesInfoData(API, INSTITUTE, true, ADMIN_KEY, 1);
        // Re-fetched student data shows the reminder in columns 11 to 13 for 가은. 하준's values in
        // columns 11 and 12 are checked separately.
        assertEquals("0 1 150000", attr(students, 0, 11) + " " + attr(students, 0, 12) + " " + attr(students, 0, 13));
        assertEquals("3 0", attr(students, 1, 11) + " " + attr(students, 1, 12));
    }

    @Test
    public void savedPhrasesAreAddedEditedAndDeleted() {
        student(division("해님반"), "가은", "2024-03-01 10:00:00");
        Dialog macros = open(payAlarm(home()).findViewById(R.id.btnMacro));
        ListView list = macros.findViewById(R.id.macroList);
        ((EditText) macros.findViewById(R.id.macroInput)).setText("첫 문구");
        click(macros.findViewById(R.id.btnAdd));
        // The add button is enabled again only once the save has come back, which is how the test
        // knows the phrase got its id.
        waitFor("the phrase's id", () -> macros.findViewById(R.id.btnAdd).isEnabled());
        String saved = DBHandler.SelectMacroByInstituteID(API, INSTITUTE);
        assertEquals("첫 문구", attr(saved, 0, 1));

        View row = list.getAdapter().getView(0, null, list);
        click(row.findViewById(R.id.btn_macro_modify));
        // The adapter is asked again for row 0 with the old view passed back, so the row is drawn
        // after the modify press and its macroModify field can be filled.
        row = list.getAdapter().getView(0, row, list);
        ((EditText) row.findViewById(R.id.macroModify)).setText("고친 문구");
        click(row.findViewById(R.id.btn_macro_save));
        waitFor("the edit", () -> "고친 문구".equals(attr(DBHandler.SelectMacroByInstituteID(API, INSTITUTE), 0, 1)));

        row = list.getAdapter().getView(0, null, list);
        click(open(row.findViewById(R.id.btn_macro_delete)), AlertDialog.BUTTON_POSITIVE);
        waitFor("the delete", () -> rows(DBHandler.SelectMacroByInstituteID(API, INSTITUTE)) == 0);
        // After a delete, both the server list and the dialog's adapter are empty.
        assertEquals(0, list.getAdapter().getCount());

        // The server fails: the phrase stays without an id, so it may not be edited or deleted.
        Db.update("DROP TABLE macro");
        ((EditText) macros.findViewById(R.id.macroInput)).setText("둘째 문구");
        click(macros.findViewById(R.id.btnAdd));
        waitFor("the add button again", () -> macros.findViewById(R.id.btnAdd).isEnabled());
        // The phrase without an id is still shown as row 0, but its delete button is disabled.
        assertTrue(!list.getAdapter().getView(0, null, list).findViewById(R.id.btn_macro_delete).isEnabled());
    }

    @Test
    public void aQuestionGoesToSupport() {
        Dialog ask = open(home().findViewById(R.id.btnAskb2));
        ((EditText) ask.findViewById(R.id.askb2Contact)).setText("010-1234-5678");
        ((EditText) ask.findViewById(R.id.askb2Input)).setText("사진이 안 올라가요");
        click(ask.findViewById(R.id.btnSendb2));
        waitFor("the report", () -> !ask.isShowing());
        Object[] sent = Db.query("SELECT phone_info, report FROM askb2").get(0);
        // The device line and the report are stored as sent. The report is the contact, a newline,
        // then the question.
        assertEquals("android 1 1 -1", sent[0]);
        assertEquals("010-1234-5678\n사진이 안 올라가요", sent[1]);
    }

    // Hands a screen's result to the home and lets the home and its tab resume.
    private void result(MainTab tab, IntentForResult asked, Activity screen) {
        // receiveResult delivers the screen's result code and intent to the home. The pause and
        // resume that follow run the home's resume path, as a real return would.
        shadowOf((Activity) tab).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        controller.pause().resume();
    }

    @Test
    public void aClassAndAStudentAddedFromTheHomeReachItsTabs() {
        MainTab tab = home();
        click(tab.findViewById(R.id.btnMember));
        // With no class yet, the member button shows the create-a-class-first alert instead of
        // opening registration.
        waitForAlert(text(R.string.groupcreatefirst));

        click(tab.findViewById(R.id.btnAdd));
        IntentForResult add = shadowOf((Activity) tab).getNextStartedActivityForResult();
        assertEquals(MainTab.MODIFY_DIVISION, add.requestCode);
        GroupAdd groups = Robolectric.buildActivity(GroupAdd.class, add.intent).setup().get();
        Dialog name = open(groups.findViewById(R.id.btnAdd));
        ((EditText) name.findViewById(R.id.et_content)).setText("해님반");
        click(name, AlertDialog.BUTTON_POSITIVE);
        ListView made = groups.findViewById(R.id.iv_member);
        waitFor("the class", () -> made.getAdapter() != null && made.getAdapter().getCount() == 1);
        // Pressing back finishes GroupAdd, so its result can be handed to the home.
        groups.onBackPressed();
        result(tab, add, groups);
        Main main = (Main) tab.getLocalActivityManager().getCurrentActivity();
        ExpandableListView list = main.findViewById(R.id.iv_member);
        // The new class reaches Main's list with a count of 0.
        assertEquals("해님반 (0명)", text(list.getExpandableListAdapter().getGroupView(0, false, null, list), R.id.groupName));

        click(tab.findViewById(R.id.btnMember));
        // The registration screen starts only after a delay, so the test polls until it appears.
        waitFor("the register screen", () -> shadowOf((Activity) tab).peekNextStartedActivityForResult() != null);
        IntentForResult register = shadowOf((Activity) tab).getNextStartedActivityForResult();
        // Count carries the current number of students, which is 0 here.
        assertEquals(0, register.intent.getIntExtra("Count", -1));
        MemberAssign assign = Robolectric.buildActivity(MemberAssign.class, register.intent).setup().get();
        shadowOf((AlertDialog) open(assign.findViewById(R.id.btnGroup))).clickOnItem(0);
        ((EditText) assign.findViewById(R.id.memberName)).setText("가은");
        click(assign.findViewById(R.id.btnSubmit));
        waitFor("the student", assign::isFinishing);
        result(tab, register, assign);
        // The same list object picks up the new student after the result.
        assertEquals("가은", text(child(list, 0, 0), R.id.childName));

        tab.getTabHost().setCurrentTab(1);
        ListView classes = tab.getLocalActivityManager().getCurrentActivity().findViewById(R.id.iv_member);
        // The class tab, switched to afterwards, shows the new count of 1.
        assertEquals("해님반 (1명)", text(classes.getAdapter().getView(0, null, classes), R.id.textTier));
    }

    @Test
    public void aTeacherCountsTheWholeInstituteAgainstItsLimit() {
        int sun = division("해님반"), moon = division("달님반");
        // The teacher is mapped only to 해님반, which holds one student. The institute has two, so a
        // limit of 2 is exceeded only if the whole institute is counted: 2 students against a
        // limit of 2 already triggers the alert.
        Db.insert("INSERT INTO mapping (manager_id, division_id) VALUES (?, ?)", TEACHER, sun);
        student(sun, "가은", "2024-03-01 10:00:00");
        student(moon, "서연", "2024-03-01 10:00:00");
        click(home(3, TEACHER_KEY, TEACHER, 2).findViewById(R.id.btnMember));
        waitForAlert(text(R.string.exceedlimit));
    }

    @Test
    public void aRecreatedHomeStillCountsItsStudentsAgainstTheLimit() {
        student(division("해님반"), "가은", "2024-03-01 10:00:00");
        home(1, ADMIN_KEY, -1, 1);
        // With a limit of 1 and one student, the alert must still show after the home is
        // recreated.
        click(controller.recreate().get().findViewById(R.id.btnMember));
        waitForAlert(text(R.string.exceedlimit));
    }

    // Opens one of the home's lists, takes its second page and touches its first row.
    private static ListView page(MainTab tab, int button, int listId) {
        Dialog d = open(tab.findViewById(button));
        ListView list = d.findViewById(listId);
        // The first page holds 15 items. Pressing More loads the remaining 2 of 17 and then hides
        // the button.
        assertEquals(15, list.getAdapter().getCount());
        click(d.findViewById(R.id.btnMore));
        waitFor("the second page", () -> list.getAdapter().getCount() == 17);
        assertEquals(View.INVISIBLE, d.findViewById(R.id.btnMore).getVisibility());
        touch(list.getAdapter().getView(0, null, list));
        waitFor("the item", () -> shadowOf((Activity) tab).peekNextStartedActivity() != null);
        return list;
    }

    @Test
    public void theFeedbackWritingSurveyAndQuestionListsPageAndOpenAnItem() {
        int gaeun = student(division("해님반"), "가은", "2024-03-01 10:00:00");
        // 17 of each kind are created: posts, feedback on post n, questions from 가은 and surveys.
        for (int n = 1; n <= 17; n++) {
            DBHandler.InsertContent(API, gaeun, INSTITUTE, -1, enc("글 " + n), "2024-03-05 10:00:00", "p.jpg", 0, 0, 0, "", -1);
            DBHandler.UpdateFeedback(API, enc("고맙습니다 " + n), n);
            DBHandler.InsertQna(API, enc("질문 " + n), gaeun, INSTITUTE, 1, -2);
            Db.insert("INSERT INTO survey (institute_id, title, detail, survey_date) VALUES (?, ?, '', '2024-03-05')", INSTITUTE, "설문 " + n);
        }
        MainTab tab = home();

        ListView feedback = page(tab, R.id.btnReply, R.id.ReplyList);
        // The lists put the newest first, so row 16 holds the first item's feedback.
        assertEquals("고맙습니다 1", text(feedback.getAdapter().getView(16, null, feedback), R.id.textReply));
        Intent post = shadowOf((Activity) tab).getNextStartedActivity();
        assertEquals(Contents.class.getName(), post.getComponent().getClassName());
        // Row 0 is the newest post, id 17.
        assertEquals(17, post.getIntExtra("ContentID", 0));
        assertEquals("글 17", post.getStringExtra("Title"));
        assertEquals(0, post.getIntExtra("ContentType", -1));
        assertEquals(1000, post.getIntExtra("ReadOnly", 0));

        page(tab, R.id.btnWriting, R.id.ReplyList);
        post = shadowOf((Activity) tab).getNextStartedActivity();
        assertEquals(17, post.getIntExtra("ContentID", 0));
        assertEquals(gaeun, post.getIntExtra("StudentID", 0));

        page(tab, R.id.btnVote, R.id.ReplyList);
        Intent survey = shadowOf((Activity) tab).getNextStartedActivity();
        assertEquals(SurveyContents.class.getName(), survey.getComponent().getClassName());
        // For the survey, the count of 17 arrives in MorePicCount.
        assertEquals(17, survey.getIntExtra("MorePicCount", 0));

        ListView questions = page(tab, R.id.btnChat, R.id.ChattingList);
        assertEquals("질문 1", text(questions.getAdapter().getView(16, null, questions), R.id.textChat3));
        Intent thread = shadowOf((Activity) tab).getNextStartedActivity();
        assertEquals(QnaListActivity.class.getName(), thread.getComponent().getClassName());
        assertEquals(gaeun, thread.getIntExtra("StudentID", 0));
        // ManagerID carries the -2 the questions were stored with.
        assertEquals(-2, thread.getIntExtra("ManagerID", 0));
    }
}
