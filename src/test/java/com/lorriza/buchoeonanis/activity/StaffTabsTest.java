/*
 * Drives MainTab and the screens its tabs and buttons start in Robolectric, against backend rows
 * that each test inserts through Db and DBHandler. home() signs in as level-1 staff, loads the
 * institute data into the app object and builds MainTab, and tab() switches tabs and returns the
 * hosted activity. Started screens do not run by themselves: each test takes the recorded intent,
 * checks its extras, and builds the next activity from it when it goes further. List rows are
 * inflated straight from adapters, and waitFor guards every read of a list that fills after setup.
 */
package com.lorriza.buchoeonanis.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorriza.buchoeonanis.AppTest;
import com.lorriza.buchoeonanis.DBHandler;
import com.lorriza.buchoeonanis.R;
import com.lorriza.buchoeonanis.server.Db;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

// MainTab's other tabs (classes, the institute bulletin, a post to several students), the menu board
// and the teachers' list.
public class StaffTabsTest extends AppTest {
    /**
     * t_student_data_xml is filled before setup() so it is already there when MainTab is created;
     * each call builds a new MainTab, so app fields changed between calls take effect.
     */
    private MainTab home() {
        staff(1, ADMIN_KEY);
        app().t_student_data_xml = DBHandler.SelectInstitutesInfoData(API, INSTITUTE, false, ADMIN_KEY, 1);
        Intent i = new Intent(app(), MainTab.class).putExtra("InstituteID", INSTITUTE).putExtra("InstituteLimit", 10)
                .putExtra("InstituteStartDate", "202401").putExtra("ManagerID", -1)
                .putExtra("divisionInfo", DBHandler.SelectDivisionInfoByInstitute(API, INSTITUTE, 1));
        return Robolectric.buildActivity(MainTab.class, i).setup().get();
    }

    /**
     * Tabs are activities hosted by the LocalActivityManager, so after the switch its current
     * activity is the tab's screen: index 1 is the classes list, 2 the institute board, 3 the
     * multi-select post.
     */
    private static Activity tab(MainTab home, int index) {
        home.getTabHost().setCurrentTab(index);
        return home.getLocalActivityManager().getCurrentActivity();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    // A post to a board (1 a class, 2 the institute, 20 the menu), sent or kept.
    private static void post(int listType, int division, String title, boolean sent) {
        // Titles are stored URL-encoded; a sent post goes through InsertContent and a kept draft
        // through InsertContentSave, which takes one argument fewer.
        String t = URLEncoder.encode(title, StandardCharsets.UTF_8);
        if (sent)
            DBHandler.InsertContent(API, -1, INSTITUTE, division, t, "2024-03-05 10:00:00", "p.jpg", listType, 0, 0, "", -1);
        else
            DBHandler.InsertContentSave(API, -1, INSTITUTE, division, t, "2024-03-05 10:00:00", "p.jpg", listType, 0, "", -1);
    }

    /**
     * Waits for exactly the given number of posts, so later reads of list and mListView see the
     * loaded posts.
     */
    private static BulletinListAdmin board(Intent i, int posts) {
        BulletinListAdmin b = Robolectric.buildActivity(BulletinListAdmin.class, i).setup().get();
        waitFor("the posts", () -> b.list.size() == posts);
        return b;
    }

    @Test
    public void theTeachersListOpensATeachersDetails() {
        // The institute already has one manager, 김선생, checked below, so this second teacher makes
        // the list two rows long with 이선생 at index 1.
        Db.insert("INSERT INTO manager (institute_id, name, access_key, worker_key) VALUES (?, '이선생', 'TEACH2', '456')", INSTITUTE);
        click(home().findViewById(R.id.btnSub));
        Intent i = shadowOf(app()).getNextStartedActivity();
        ManagerManageActivity teachers = Robolectric.buildActivity(ManagerManageActivity.class, i).setup().get();
        ListView list = teachers.findViewById(R.id.iv_member);
        waitFor("the teachers", () -> list.getAdapter().getCount() == 2);
        assertEquals("이선생 선생님", text(row(list, 1), R.id.textTier));

        // The row click starts ManagerInfo for a result, carrying the teacher's name, access key,
        // worker key and id.
        shadowOf(list).performItemClick(1);
        IntentForResult info = shadowOf(teachers).getNextStartedActivityForResult();
        assertEquals(ManagerInfo.class.getName(), info.intent.getComponent().getClassName());
        assertEquals("이선생", info.intent.getStringExtra("ManagerName"));
        assertEquals("TEACH2", info.intent.getStringExtra("ManagerKey"));
        assertEquals("456", info.intent.getStringExtra("WorkerKey"));
        int id = info.intent.getIntExtra("ManagerID", 0);
        assertEquals("김선생", attr(DBHandler.SelectManagerListByInstitute(API, INSTITUTE, ADMIN_KEY), 0, 1));

        // The teacher is deleted straight in the database; RESULT_OK from ManagerInfo is then
        // expected to make the screen reload, so its count drops from 2 to 1.
        Db.update("DELETE FROM manager WHERE id = ?", id);
        shadowOf(teachers).receiveResult(info.intent, Activity.RESULT_OK, new Intent());
        waitFor("the list anew", () -> list.getAdapter().getCount() == 1);
        assertEquals(0, rows(DBHandler.SelectManagerListByInstitute(API, INSTITUTE, TEACHER_KEY)));
    }

    @Test
    public void aClassOpensItsBulletinAndItsSchedule() {
        // Only 해님반 gets a student, hence (1명); the 달님반 post and the institute-wide post (type 2,
        // division -1) show that the class board lists only its own type-1 post.
        int sun = division("해님반"), moon = division("달님반");
        student(sun, "가은", "2024-03-01 10:00:00");
        post(1, sun, "해님반 소풍", true);
        post(1, moon, "달님반 소식", true);
        post(2, -1, "전체 소식", true);
        Activity classes = tab(home(), 1);
        ListView list = classes.findViewById(R.id.iv_member);
        assertEquals("해님반 (1명)", text(row(list, 0), R.id.textTier));

        View sunRow = row(list, 0);
        // The buttons live inside the inflated row, so they are clicked on that view rather than
        // through the list.
        click(sunRow.findViewById(R.id.btnBulletin));
        Intent i = shadowOf(classes).getNextStartedActivity();
        assertEquals(1, i.getIntExtra("BulletinListType", 0));
        BulletinListAdmin bulletin = board(i, 1);
        assertEquals("해님반 " + text(R.string.divisionphoto), text(bulletin.getWindow().getDecorView(), R.id.name));
        assertEquals("해님반 소풍", text(row(bulletin.mListView, 0), R.id.tv_text));

        click(sunRow.findViewById(R.id.btnSchedule));
        Intent schedule = shadowOf(classes).getNextStartedActivity();
        assertEquals(CustomScheduleView.class.getName(), schedule.getComponent().getClassName());
        assertEquals(sun, schedule.getIntExtra("DivisionID", 0));
    }

    @Test
    public void theInstituteBulletinPagesAndTheMenuBoardKeepsItsOwnPosts() {
        // Sixteen sent notices and one kept one (n = 17): the first page holds 16 with the kept
        // post at row 0 showing its save indicator, and 소식 1 arrives last, as post 17 on the
        // second page.
        for (int n = 1; n <= 17; n++)
            post(2, -1, "소식 " + n, n != 17);
        // This type-20 menu post must not reach the institute board, whose count stops at 17; it
        // appears only on the menu board.
        post(20, -1, "3월 식단", true);
        MainTab home = home();
        BulletinListAdmin bulletin = (BulletinListAdmin) tab(home, 2);
        waitFor("the first page", () -> bulletin.list.size() == 16);
        assertEquals(View.VISIBLE, row(bulletin.mListView, 0).findViewById(R.id.save_indicator).getVisibility());
        // Asking for row 15, the last of the first page, is what loads the next page.
        row(bulletin.mListView, 15);
        waitFor("the second page", () -> bulletin.list.size() == 17);
        assertEquals("소식 1", bulletin.list.get(16).title);

        shadowOf(bulletin.mListView).performItemClick(0);
        IntentForResult open = shadowOf(bulletin).getNextStartedActivityForResult();
        assertEquals(Contents.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(2, open.intent.getIntExtra("BulletinListType", 0));
        // getIntExtra defaults differ from the expected values (1 against 0 here, true against
        // false below), so a missing extra fails the check.
        assertEquals(0, open.intent.getIntExtra("IsSent", 1));
        click(bulletin.findViewById(R.id.btnWriting));
        Intent write = shadowOf(bulletin).getNextStartedActivity();
        assertEquals(2, write.getIntExtra("BulletinListType", 0));
        assertTrue(!write.getBooleanExtra("bMenu", true));

        // Customization is set before home() builds a second MainTab, which is then expected to
        // offer btnMenu for the menu board.
        app().Customization = 32;
        MainTab menuHome = home();
        click(menuHome.findViewById(R.id.btnMenu));
        BulletinListAdmin menu = board(shadowOf((Activity) menuHome).getNextStartedActivity(), 1);
        assertEquals(text(R.string.menuboard), text(menu.getWindow().getDecorView(), R.id.name));
        assertEquals("3월 식단", menu.list.get(0).title);
        click(menu.findViewById(R.id.btnWriting));
        write = shadowOf(menu).getNextStartedActivity();
        // Both boards write with list type 2; only bMenu tells the menu board's writing apart.
        assertEquals(2, write.getIntExtra("BulletinListType", 0));
        assertTrue(write.getBooleanExtra("bMenu", false));
    }

    @Test
    public void aPostGoesToStudentsCheckedAcrossClasses() {
        int sun = division("해님반"), moon = division("달님반");
        int gaeun = student(sun, "가은", "2024-03-01 10:00:00");
        student(sun, "하준", "2024-03-01 10:00:00");
        int seoyeon = student(moon, "서연", "2024-03-01 10:00:00");
        MultiSelectActivity multi = (MultiSelectActivity) tab(home(), 3);
        click(multi.findViewById(R.id.btnWriting2));
        waitForAlert(text(R.string.choosemorethanone)).dismiss();

        ExpandableListView list = multi.findViewById(R.id.multiList);
        assertEquals("해님반 (2명)", text(list.getExpandableListAdapter().getGroupView(0, false, null, list), R.id.groupName));
        // Child 0 of group 0 (가은) and child 0 of group 1 (서연) are ticked, a choice across two
        // classes, sent as their ids joined by an underscore.
        click(list.getExpandableListAdapter().getChildView(0, 0, false, null, list));
        click(list.getExpandableListAdapter().getChildView(1, 0, false, null, list));
        click(multi.findViewById(R.id.btnWriting2));
        IntentForResult write = shadowOf(multi).getNextStartedActivityForResult();
        assertEquals(Writing.class.getName(), write.intent.getComponent().getClassName());
        assertTrue(write.intent.getBooleanExtra("Multi", false));
        assertEquals(gaeun + "_" + seoyeon, write.intent.getStringExtra("MultiStudentID"));

        // After Writing returns RESULT_OK the app's b0s_refresh is set and nothing stays checked,
        // so another send asks for a choice again.
        shadowOf(multi).receiveResult(write.intent, Activity.RESULT_OK, new Intent());
        assertTrue(app().b0s_refresh);
        click(multi.findViewById(R.id.btnWriting2));
        waitForAlert(text(R.string.choosemorethanone));
    }
}
