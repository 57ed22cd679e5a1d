package com.lorriza.buchoeonanis.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorriza.buchoeonanis.AppTest;
import com.lorriza.buchoeonanis.DBHandler;
import com.lorriza.buchoeonanis.R;
import com.lorriza.buchoeonanis.server.Db;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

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
    private int div, sid;

    // The child 지우 (key KEY01) signed in on the parent side, as the start screen leaves it.
    @Before
    public void signIn() {
        div = child("지우", "KEY01");
        sid = id("KEY01");
        app().iLevel = 5;
        app().getSharedPreferences("BUCHOEONANIS575", Context.MODE_PRIVATE).edit().putInt("iLevel", 5)
                .putString("myAccessKey", "KEY01").putString("myStudentName", "지우").putString("myStudentID", "" + sid)
                .putString("myDivisionID", "" + div).putString("myInstituteID", "" + INSTITUTE).commit();
    }

    private static int id(String key) {
        return ((Number) Db.one("SELECT id FROM student WHERE access_key = ?", key)).intValue();
    }

    // The extras MainListTab gives each of its tabs (and MainList's switch gives MainListTab).
    private Intent home(Class<?> c) {
        return new Intent(app(), c).putExtra("StudentName", "지우").putExtra("StudentKey", "KEY01").putExtra("StudentID", sid)
                .putExtra("DivisionID", div).putExtra("DivisionName", "해님반").putExtra("InstituteID", INSTITUTE);
    }

    // A staff post to the child (list 0), the class (1), the institute (2) or the menu board (20).
    private void post(int listType, String title) throws Exception {
        DBHandler.InsertContent(API, listType == 0 ? sid : -1, INSTITUTE, listType == 1 ? div : -1,
                URLEncoder.encode(title, "UTF-8"), "2025-03-07 10:00:00", "p.jpg", listType, 0, 0, "", TEACHER);
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.iv_member);
    }

    private static String row(Activity a, int i) {
        ListView lv = list(a);
        return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tv_text)).getText().toString();
    }

    // Scrolls the list to its end, where the "more" row asks for the next page.
    private static void scrollToEnd(ListView lv) {
        lv.setSelection(lv.getAdapter().getCount() - 1);
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
        idle();
    }

    private static void touch(View row) {
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void theTimelineComesFifteenAPageAndOpensPostsAndSurveys() throws Exception {
        for (int n = 1; n <= 19; n++)
            post(0, "글 " + n);
        Db.update("INSERT INTO content (institute_id, student_id, list_type, content_type, title, date_time, file_name, more_pic_count)"
                + " VALUES (?, ?, 0, 10, '설문', '2025-03-08 09:00:00', '', 7)", INSTITUTE, sid);
        MainList a = Robolectric.buildActivity(MainList.class, home(MainList.class)).setup().get();
        waitFor("the first page", () -> a.list.size() == 16);
        assertEquals("설문", row(a, 0));
        assertEquals("글 19", row(a, 1));
        assertTrue(a.list.get(15).bMore);

        scrollToEnd(list(a));
        waitFor("the second page", () -> a.list.size() == 20);
        assertEquals("글 1", a.list.get(19).title);

        ListView lv = list(a);
        touch(lv.getAdapter().getView(1, null, lv));
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Contents.class.getName(), open.getComponent().getClassName());
        assertEquals(a.list.get(1).contentID, open.getIntExtra("ContentID", -1));
        Contents c = Robolectric.buildActivity(Contents.class, open).setup().get();
        assertEquals("글 19", ((TextView) c.findViewById(R.id.title)).getText().toString());

        touch(lv.getAdapter().getView(0, null, lv));
        open = shadowOf(a).getNextStartedActivity();
        assertEquals(SurveyContents.class.getName(), open.getComponent().getClassName());
        assertEquals(7, open.getIntExtra("MorePicCount", -1));
    }

    @Test
    public void addsASecondChildByItsKeyAndSwitchesToIt() throws Exception {
        child("서준", "KEY02");
        int second = id("KEY02");
        MainList a = Robolectric.buildActivity(MainList.class, home(MainList.class)).setup().get();
        assertEquals(View.GONE, a.findViewById(R.id.btnSwitch).getVisibility());

        addKid(a, "NOKEY");
        waitForAlert(text(R.string.wrongkey));
        addKid(a, "KEY01");
        waitForAlert(text(R.string.alreadyregisered));
        addKid(a, "KEY02");
        waitFor("the switch button", () -> a.findViewById(R.id.btnSwitch).getVisibility() == View.VISIBLE);
        assertEquals(sid + "_" + second, app().getSharedPreferences("BUCHOEONANIS575", 0).getString("myStudentID", ""));
        waitFor("the push token", () -> Db.count("SELECT COUNT(*) FROM push_item WHERE student_id = ? AND division_id = ?", second, div) == 1);

        Dialog before = ShadowDialog.getLatestDialog();
        click(a.findViewById(R.id.btnSwitch));
        AlertDialog pick = (AlertDialog) waitForDialog(before);
        shadowOf(pick).clickOnItem(1);
        waitFor("the second child's home", () -> a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainListTab.class.getName(), next.getComponent().getClassName());
        assertEquals(second, next.getIntExtra("StudentID", -1));
        assertEquals("서준", next.getStringExtra("StudentName"));
        assertEquals("KEY02", next.getStringExtra("StudentKey"));
        assertEquals(div, next.getIntExtra("DivisionID", -1));
    }

    private static void addKid(MainList a, String key) {
        Dialog before = ShadowDialog.getLatestDialog();
        click(a.findViewById(R.id.btnAdd));
        Dialog d = waitForDialog(before);
        ((EditText) d.findViewById(R.id.et_content)).setText(key);
        click(d, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void theBulletinsShowTheClassTheInstituteAndTheMenuBoard() throws Exception {
        post(1, "반 소식");
        Db.insert("INSERT INTO content (institute_id, division_id, list_type, content_type, title, date_time, file_name)"
                + " VALUES (?, 999, 1, 1, '다른 반', '2025-03-07 10:00:00', '')", INSTITUTE);
        for (int n = 1; n <= 17; n++)
            post(2, "공지 " + n);
        post(20, "3월 식단");

        BulletinList cls = Robolectric.buildActivity(BulletinList.class, home(BulletinList.class).putExtra("ToALL", false)).setup().get();
        waitFor("the class board", () -> cls.list.size() == 1);
        assertEquals("반 소식", row(cls, 0));
        shadowOf(list(cls)).performItemClick(0);
        Intent open = shadowOf(cls).getNextStartedActivity();
        assertEquals(1, open.getIntExtra("BulletinListType", -1));
        assertEquals(div, open.getIntExtra("DivisionID", -1));

        BulletinList all = Robolectric.buildActivity(BulletinList.class, home(BulletinList.class).putExtra("ToALL", true)).setup().get();
        waitFor("the first page", () -> all.list.size() == 16);
        assertEquals("공지 17", row(all, 0));
        scrollToEnd(list(all));
        waitFor("the second page", () -> all.list.size() == 17);
        assertEquals("공지 1", all.list.get(16).title);

        app().Customization = 32;
        MainListTab tab = Robolectric.buildActivity(MainListTab.class, home(MainListTab.class)).setup().get();
        click(tab.findViewById(R.id.btnMenu));
        Intent menu = shadowOf(tab).getNextStartedActivity();
        BulletinList board = Robolectric.buildActivity(BulletinList.class, menu).setup().get();
        waitFor("the menu board", () -> board.list.size() == 1);
        assertEquals("3월 식단", row(board, 0));
        shadowOf(list(board)).performItemClick(0);
        open = shadowOf(board).getNextStartedActivity();
        assertEquals(2, open.getIntExtra("BulletinListType", -1));
        assertTrue(open.getBooleanExtra("bMenu", false));
    }

    @Test
    public void theAttendancePopupShowsTodaysArrivalAndItsPhoto() throws Exception {
        app().Customization = 2;
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        DBHandler.InsertAttendanceWithDate(API, "" + sid, INSTITUTE, "2020-01-02", 1, "08:00:00");
        MainListTab a = Robolectric.buildActivity(MainListTab.class, home(MainListTab.class)).setup().get();
        click(a.findViewById(R.id.attend_popup));
        AlertDialog none = waitForAlert(text(R.string.norecord));
        assertFalse(none.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
        none.dismiss();

        DBHandler.InsertAttendanceWithDate(API, "" + sid, INSTITUTE, today, 1, "09:10:00");
        put("http://server.example/images/" + INSTITUTE + "/" + sid + "/" + sid + "in"
                + new SimpleDateFormat("yyMMdd").format(new Date()) + ".jpg");
        click(a.findViewById(R.id.attend_popup));
        AlertDialog arrived = waitForAlert(text(R.string.attend_short) + "09:10:00");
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
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        HttpURLConnection con = (HttpURLConnection) new URL(address).openConnection();
        con.setRequestMethod("PUT");
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            out.write(jpeg.toByteArray());
        }
        assertEquals(200, con.getResponseCode());
    }

    @Test
    public void theStaffViewOfAStudentGivesBackTheClasses() {
        staff(1, ADMIN_KEY);
        String info = DBHandler.SelectDivisionInfoByInstitute(API, INSTITUTE, 1);
        MainList a = Robolectric.buildActivity(MainList.class, home(MainList.class).putExtra("divisionInfo", info)).setup().get();
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals(info, shadowOf(a).getResultIntent().getStringExtra("divisionInfo"));
    }
}
