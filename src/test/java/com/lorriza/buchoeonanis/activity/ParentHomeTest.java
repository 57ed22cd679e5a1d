/*
 * Drives the parent side of the app under Robolectric. Before each test a child is created and
 * both the app object and shared preferences are set up as a parent signed in at level 5. The
 * MainListTab home is then built with the extras its tabs expect, and each tab's activity is
 * reached through the LocalActivityManager. Posts go in through DBHandler or straight SQL, rows
 * are rendered through each ListView's adapter, and paging is set off by calling the list's scroll
 * listener by hand. Started activities are read from the shadow, built by hand and their results
 * fed back with receiveResult, and photos are uploaded with HTTP PUT so that image loads find
 * them.
 */
package com.lorriza.buchoeonanis.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lorriza.buchoeonanis.AppTest;
import com.lorriza.buchoeonanis.DBHandler;
import com.lorriza.buchoeonanis.R;
import com.lorriza.buchoeonanis.server.Db;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

public class ParentHomeTest extends AppTest {
    /**
     * Set in signIn before every test; home(), post() and the assertions all read them.
     */
    private int div, sid;

    // The child 지우 (key KEY01) signed in on the parent side, as the start screen leaves it.
    @Before
    public void signIn() {
        // child(...) yields the division the child was put in, which later becomes the DivisionID
        // extra.
        div = child("지우", "KEY01");
        sid = id("KEY01");
        // The level is set both on the app object and in preferences, so code that reads either
        // one sees a parent at level 5.
        app().iLevel = 5;
        app().getSharedPreferences("BUCHOEONANIS575", Context.MODE_PRIVATE).edit().putInt("iLevel", 5)
                .putString("myAccessKey", "KEY01").putString("myStudentName", "지우").putString("myStudentID", "" + sid)
                .putString("myDivisionID", "" + div).putString("myInstituteID", "" + INSTITUTE).commit();
    }

    private static int id(String key) {
        // Cast to Number rather than Integer, so any numeric type the query yields is converted.
        return ((Number) Db.one("SELECT id FROM student WHERE access_key = ?", key)).intValue();
    }

    // The extras MainListTab gives each of its tabs (and MainList's switch gives MainListTab).
    private Intent home(Class<?> c) {
        return new Intent(app(), c).putExtra("StudentName", "지우").putExtra("StudentKey", "KEY01").putExtra("StudentID", sid)
                .putExtra("DivisionID", div).putExtra("DivisionName", "해님반").putExtra("InstituteID", INSTITUTE);
    }

    // A staff post to the child (list 0), the class (1), the institute (2) or the menu board (20).
    private void post(int listType, String title) throws Exception {
        // Only list 0 carries the student id and only list 1 the division id; every other field
        // gets -1. For example, post(1, ...) stores student -1 and division div. The title is
        // URL-encoded as UTF-8, like the other encoded strings given to DBHandler.
        DBHandler.InsertContent(API, listType == 0 ? sid : -1, INSTITUTE, listType == 1 ? div : -1,
                URLEncoder.encode(title, "UTF-8"), "2025-03-07 10:00:00", "p.jpg", listType, 0, 0, "", TEACHER);
    }

    private MainListTab home() {
        return Robolectric.buildActivity(MainListTab.class, home(MainListTab.class)).setup().get();
    }

    // The activity of one of the home's tabs: 0 the timeline, 1 the class board, 2 the institute's.
    private static Activity tab(MainListTab home, int i) {
        // Switching tabs starts that tab's activity; idle() then runs the main looper so the
        // activity exists before getCurrentActivity reads it.
        home.getTabHost().setCurrentTab(i);
        idle();
        return home.getLocalActivityManager().getCurrentActivity();
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.iv_member);
    }

    private static View view(Activity a, int i) {
        ListView lv = list(a);
        // Passing a null convertView inflates a new row on each call, so a row is rendered even
        // when the ListView has never been laid out.
        return lv.getAdapter().getView(i, null, lv);
    }

    private static String row(Activity a, int i) {
        return ((TextView) view(a, i).findViewById(R.id.tv_text)).getText().toString();
    }

    // Brings the list's last row, the "more" row, into view, as scrolling to the end does.
    private static void scrollToEnd(Activity a) {
        ListView lv = list(a);
        int n = lv.getAdapter().getCount();
        // Rendering the last row comes first, so the adapter has produced the more row before
        // paging is asked for.
        view(a, n - 1);
        // onScroll is called with first 0, visible n and total n, so the visible range reaches the
        // last item. If no listener is set, no page is requested.
        if (shadowOf(lv).getOnScrollListener() != null)
            shadowOf(lv).getOnScrollListener().onScroll(lv, 0, n, n);
    }

    private static void touch(View row) {
        // Only an ACTION_UP at (0, 0) with zero times is sent; the row's touch handling acts on
        // the release alone.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    @Test
    public void theTimelineComesFifteenAPageAndOpensPostsAndSurveys() throws Exception {
        // There are 19 posts plus the survey below, 20 rows in all. The first page holds 15 of
        // them plus a more row, which gives 16.
        for (int n = 1; n <= 19; n++)
            post(0, "글 " + n);
        // Inserted by SQL to set content_type 10 and more_pic_count 7. Its date, a day after the
        // posts, puts it at row 0.
        Db.update("INSERT INTO content (institute_id, student_id, list_type, content_type, title, date_time, file_name, more_pic_count)"
                + " VALUES (?, ?, 0, 10, '설문', '2025-03-08 09:00:00', '', 7)", INSTITUTE, sid);
        MainList a = (MainList) tab(home(), 0);
        waitFor("the first page", () -> a.list.size() == 16);
        assertEquals("설문", row(a, 0));
        assertEquals("글 19", row(a, 1));
        assertTrue(a.list.get(15).bMore);
        scrollToEnd(a);
        // The second page brings the remaining 5 and the more row goes, so 15 + 5 = 20, with the
        // oldest post last.
        waitFor("the second page", () -> a.list.size() == 20);
        assertEquals("글 1", a.list.get(19).title);

        // Row 1 is an ordinary post and opens Contents; row 0 is the survey and opens
        // SurveyContents, with its picture count passed on.
        touch(view(a, 1));
        Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Contents.class.getName(), open.getComponent().getClassName());
        Contents c = Robolectric.buildActivity(Contents.class, open).setup().get();
        assertEquals("글 19", ((TextView) c.findViewById(R.id.title)).getText().toString());
        touch(view(a, 0));
        open = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(SurveyContents.class.getName(), open.getComponent().getClassName());
        assertEquals(7, open.getIntExtra("MorePicCount", -1));
    }

    @Test
    public void aParentWritesToTheTimeline() throws Exception {
        post(0, "알림");
        MainList a = (MainList) tab(home(), 0);
        waitFor("the timeline", () -> a.list.size() == 1);
        click(a.findViewById(R.id.btnWriting));
        Intent write = shadowOf(a).getNextStartedActivityForResult().intent;
        Writing w = Robolectric.buildActivity(Writing.class, write).setup().get();
        ((EditText) w.findViewById(R.id.title)).setText("선생님 감사합니다");
        click(w.findViewById(R.id.send));
        waitFor("the post", w::isFinishing);
        // The result Writing set is fed back by hand, and the list then shows the new post at row
        // 0.
        shadowOf(a).receiveResult(write, Activity.RESULT_OK, shadowOf(w).getResultIntent());
        assertEquals("선생님 감사합니다", row(a, 0));
        // bPar is 1 for a post the parent wrote, and the database row holds the same mark.
        assertEquals(1, a.list.get(0).bPar);
        assertEquals(1, Db.count("SELECT b_par FROM content WHERE title = '선생님 감사합니다' AND student_id = ?", sid));
    }

    // Before the mend Contents parsed the "_"-joined ids of every added child and threw.
    @Test
    public void withTwoChildrenAPostIsHiddenForTheOneShown() throws Exception {
        app().getSharedPreferences("BUCHOEONANIS575", 0).edit().putString("myStudentID", "99_" + sid).commit();
        post(0, "알림");
        MainList a = (MainList) tab(home(), 0);
        waitFor("the timeline", () -> a.list.size() == 1);
        touch(view(a, 0));
        Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
        Contents c = Robolectric.buildActivity(Contents.class, open).setup().get();
        click(c.findViewById(R.id.report));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_delete1));
        waitFor("the hiding", c::isFinishing);
        // Db.count returns the query's single value, here the hidden row's student_id, so the hide
        // is recorded for sid and not for 99.
        assertEquals(sid, Db.count("SELECT student_id FROM content_hide"));
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, shadowOf(c).getResultIntent());
        waitFor("the hidden post", () -> a.list.size() == 1 && a.list.get(0).bHidden);
    }

    @Test
    public void addsASecondChildByItsKeyAndSwitchesToIt() throws Exception {
        child("서준", "KEY02");
        int second = id("KEY02");
        MainList a = (MainList) tab(home(), 0);
        // With a single child the switch button starts out GONE.
        assertEquals(View.GONE, a.findViewById(R.id.btnSwitch).getVisibility());

        // The keys are tried in order: an unknown key, the current child's key, and then the
        // second child's key, which is the only one that is added.
        addKid(a, "NOKEY");
        waitForAlert(text(R.string.wrongkey));
        addKid(a, "KEY01");
        waitForAlert(text(R.string.alreadyregisered));
        addKid(a, "KEY02");
        waitFor("the switch button", () -> a.findViewById(R.id.btnSwitch).getVisibility() == View.VISIBLE);
        assertEquals(sid + "_" + second, app().getSharedPreferences("BUCHOEONANIS575", 0).getString("myStudentID", ""));
        // Adding the child also registers a push entry for it under this division, and exactly one
        // such entry is expected.
        waitFor("the push token", () -> Db.count("SELECT COUNT(*) FROM push_item WHERE student_id = ? AND division_id = ?", second, div) == 1);

        AlertDialog pick = (AlertDialog) open(a.findViewById(R.id.btnSwitch));
        // Item 1 is the second child, because the ids are stored as sid first and then second.
        shadowOf(pick).clickOnItem(1);
        // Switching finishes this home and starts a new MainListTab that carries the second
        // child's extras.
        waitFor("the second child's home", () -> a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainListTab.class.getName(), next.getComponent().getClassName());
        assertEquals(second, next.getIntExtra("StudentID", -1));
        assertEquals("서준", next.getStringExtra("StudentName"));
        assertEquals("KEY02", next.getStringExtra("StudentKey"));
        assertEquals(div, next.getIntExtra("DivisionID", -1));
    }

    // Taps write (without running the main looper) and hands back what Writing gives for a new post.
    private static void wrote(MainList a, int contentID, String file) {
        // performClick does not idle the looper, so the main looper does not run before the result
        // is handed back.
        a.findViewById(R.id.btnWriting).performClick();
        Intent write = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(write, Activity.RESULT_OK, new Intent().putExtra("ContentID", contentID)
                .putExtra("Title", "새 글").putExtra("Date_Time", "2025-03-08 10:00:00").putExtra("FileName", file));
    }

    // A thumbnail that comes after a new post went in front goes to its own post, not to the row now in its place.
    @Test
    public void aThumbnailKeepsToItsPostWhenANewPostGoesInFront() throws Exception {
        MainList a = Robolectric.buildActivity(MainList.class, home(MainList.class)).setup().get();
        waitFor("the empty timeline", () -> a.findViewById(R.id.loading).getVisibility() == View.GONE);
        post(0, "알림");
        put("http://server.example/images/" + INSTITUTE + "/" + sid + "/small/p.jpg");
        // A push brings the post in; the main looper runs a message at a time until it is in, so its thumbnail is still to come.
        a.onNewIntent(new Intent().putExtra("Refresh", true));
        // Runs one main-looper task at a time, for at most 15 seconds, until the pushed post is in
        // the list. The 5 ms sleeps let background loads move on between tasks, and the thumbnail
        // task stays queued.
        for (long end = System.currentTimeMillis() + 15000; a.list.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(5))
            shadowOf(Looper.getMainLooper()).runOneTask();
        // Post 999 goes in at index 0, which moves the pushed post to index 1 while its thumbnail
        // is still pending.
        wrote(a, 999, "none.jpg");
        ContentData mine = a.list.get(0), pushed = a.list.get(1);
        // Waits for either bitmap, so a thumbnail that goes to the wrong row also ends the wait
        // and the two checks below fail.
        waitFor("the thumbnail", () -> pushed.bitmap != null || mine.bitmap != null);
        assertNotNull(pushed.bitmap);
        assertNull(mine.bitmap);
    }

    private static void addKid(MainList a, String key) {
        Dialog d = open(a.findViewById(R.id.btnAdd));
        ((EditText) d.findViewById(R.id.et_content)).setText(key);
        // The positive button sends the typed key.
        click(d, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void theBulletinsShowTheClassTheInstituteAndTheMenuBoard() throws Exception {
        post(1, "반 소식");
        // A post for division 999 is inserted by SQL; the class board must leave it out and show
        // only this division's post.
        Db.insert("INSERT INTO content (institute_id, division_id, list_type, content_type, title, date_time, file_name)"
                + " VALUES (?, 999, 1, 1, '다른 반', '2025-03-07 10:00:00', '')", INSTITUTE);
        // There are 17 institute posts: the first page shows 15 plus a more row, which gives 16.
        // The second page adds 1 and drops the more row, which gives 17.
        for (int n = 1; n <= 17; n++)
            post(2, "공지 " + n);
        post(20, "3월 식단");

        app().Customization = 32;
        MainListTab home = home();
        BulletinList cls = (BulletinList) tab(home, 1);
        waitFor("the class board", () -> cls.list.size() == 1);
        assertEquals("반 소식", row(cls, 0));
        shadowOf(list(cls)).performItemClick(0);
        Contents c = Robolectric.buildActivity(Contents.class, shadowOf(cls).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("반 소식", ((TextView) c.findViewById(R.id.title)).getText().toString());
        // The opened post's image is requested under the Bulletin path for this division.
        assertTrue(backend.requests.contains("images.example/imagebackup/images/" + INSTITUTE + "/Bulletin/" + div + "/p.jpg"));

        // A push for the institute's board came before the board was first opened: one load still.
        app().bRefreshBulletinToAll = true;
        // The refresh flag is already set when tab 2 first opens; a count of exactly 16 and then
        // 17 shows the rows were not loaded twice.
        BulletinList all = (BulletinList) tab(home, 2);
        waitFor("the first page", () -> all.list.size() == 16);
        assertEquals("공지 17", row(all, 0));
        scrollToEnd(all);
        waitFor("the second page", () -> all.list.size() == 17);
        assertEquals("공지 1", all.list.get(16).title);

        click(home.findViewById(R.id.btnMenu));
        // The menu button starts another BulletinList, which is built here from the started
        // intent.
        BulletinList board = Robolectric.buildActivity(BulletinList.class, shadowOf((Activity) home).getNextStartedActivity()).setup().get();
        waitFor("the menu board", () -> board.list.size() == 1);
        assertEquals("3월 식단", row(board, 0));
        shadowOf(list(board)).performItemClick(0);
        Intent open = shadowOf(board).getNextStartedActivityForResult().intent;
        // Opening a menu board post passes BulletinListType 2 together with bMenu true.
        assertEquals(2, open.getIntExtra("BulletinListType", -1));
        assertTrue(open.getBooleanExtra("bMenu", false));
    }

    @Test
    public void theAttendancePopupShowsTodaysArrivalAndItsPhoto() throws Exception {
        app().Customization = 2;
        // Only a record dated today counts, so the 2020 record below leads to the norecord alert.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        DBHandler.InsertAttendanceWithDate(API, "" + sid, INSTITUTE, "2020-01-02", 1, "08:00:00");
        MainListTab a = home();
        click(a.findViewById(R.id.attend_popup));
        AlertDialog none = waitForAlert(text(R.string.norecord));
        // With no record, the negative (photo) button is not shown.
        assertFalse(none.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
        none.dismiss();

        DBHandler.InsertAttendanceWithDate(API, "" + sid, INSTITUTE, today, 1, "09:10:00");
        // The arrival photo is stored under the institute and student, named the student id, "in"
        // and the date as yyMMdd.
        put("http://server.example/images/" + INSTITUTE + "/" + sid + "/" + sid + "in"
                + new SimpleDateFormat("yyMMdd").format(new Date()) + ".jpg");
        click(a.findViewById(R.id.attend_popup));
        AlertDialog arrived = waitForAlert(text(R.string.attend_short) + "09:10:00");
        // The dialog showing now is kept, so waitForDialog can wait for the photo dialog that
        // comes after it.
        Dialog before = ShadowDialog.getLatestDialog();
        click(arrived, AlertDialog.BUTTON_NEGATIVE);
        Dialog photo = waitForDialog(before);
        assertEquals(View.VISIBLE, photo.findViewById(R.id.att_photo).getVisibility());
        assertNotNull(((ImageView) photo.findViewById(R.id.att_photo)).getDrawable());
        assertEquals(View.GONE, photo.findViewById(R.id.det_photo).getVisibility());
        click(photo.findViewById(R.id.btnClose));
        assertFalse(photo.isShowing());
    }

    // Stores a small JPEG at the address, as the attendance camera does.
    private static void put(String address) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Encodes a blank 40 by 30 RGB image as JPEG in memory.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        HttpURLConnection con = (HttpURLConnection) new URL(address).openConnection();
        con.setRequestMethod("PUT");
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            out.write(jpeg.toByteArray());
        }
        // Checking for 200 makes a failed upload fail here, not later as a missing image.
        assertEquals(200, con.getResponseCode());
    }

    @Test
    public void theStaffViewOfAStudentGivesBackTheClasses() {
        staff(1, ADMIN_KEY);
        String info = DBHandler.SelectDivisionInfoByInstitute(API, INSTITUTE, 1);
        // divisionInfo goes in as an extra and must come back unchanged when the screen is closed
        // without a post.
        MainList a = Robolectric.buildActivity(MainList.class, home(MainList.class).putExtra("divisionInfo", info)).setup().get();
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // With no post made, the back press finishes at once with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals(info, shadowOf(a).getResultIntent().getStringExtra("divisionInfo"));
    }

    // After a post the back press fetches the students' data off the main thread, and closes once it is in.
    @Test
    public void afterAPostTheStaffViewClosesOnceTheStudentsAreFetched() {
        staff(1, ADMIN_KEY);
        MainList a = Robolectric.buildActivity(MainList.class, home(MainList.class)).setup().get();
        // Hands back a new post result, which makes the next back press fetch the students first.
        wrote(a, 1, "p.jpg");
        a.onBackPressed();
        // The fetch runs off the main thread, so the screen is still open right after the press.
        assertFalse(a.isFinishing());
        waitFor("the close", a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The app's student data must equal a fresh fetch for the same institute, key and level.
        assertEquals(DBHandler.SelectInstitutesInfoData(API, INSTITUTE, false, ADMIN_KEY, 1), app().t_student_data_xml);
    }
}
