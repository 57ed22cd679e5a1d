/*
 * Tests the info screens. InfoTab hosts one InfoListView per tab through its LocalActivityManager,
 * and each list loads the articles of one InfoType into its list field on a background thread. A
 * row tap starts InfoView for the article's URL. Because the loads run in the background, tests
 * wait on the list size before reading rows through the adapter. Db.update edits the seeded info
 * table directly.
 */
package com.lorriza.buchoeonanis.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.lorriza.buchoeonanis.AppTest;
import com.lorriza.buchoeonanis.R;
import com.lorriza.buchoeonanis.server.Db;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class InfoTabTest extends AppTest {
    private static InfoListView shown(InfoTab tab, int articles) {
        // The list shown is the activity of the current tab, so this reads whichever tab was last
        // selected.
        InfoListView list = (InfoListView) tab.getLocalActivityManager().getCurrentActivity();
        waitFor("the articles", () -> list.list.size() == articles);
        return list;
    }

    private static View row(InfoListView list, int i) {
        // A null convertView makes the adapter inflate and fill a new row.
        return list.listAdapter.getView(i, null, list.mListView);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theTwoTabsListTheSeededArticlesAndOneOpensInTheInfoView() {
        Intent i = new Intent(app(), InfoTab.class).putExtra("InstituteID", INSTITUTE).putExtra("InstituteStartDate", "202401");
        InfoTab tab = Robolectric.buildActivity(InfoTab.class, i).setup().get();
        // The menu button is hidden on this screen.
        assertEquals(View.GONE, tab.findViewById(R.id.btnMenu).getVisibility());
        assertEquals(text(R.string.b2news), ((Button) tab.getTabWidget().getChildAt(1)).getText().toString());

        // The first tab is the education list, with two seeded articles.
        InfoListView edu = shown(tab, 2);
        assertEquals(text(R.string.eduinfo), ((TextView) edu.findViewById(R.id.name)).getText().toString());
        View first = row(edu, 0);
        assertEquals("겨울철 건강 관리", text(first, R.id.tv_text));
        assertEquals("감기를 막는 생활 습관", text(first, R.id.tv_text2));
        assertEquals("아이와 대화하는 법", text(row(edu, 1), R.id.tv_text));

        // A single ACTION_UP stamped with the current uptime is dispatched to the row, and the
        // test expects this to start InfoView.
        first.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        Intent open = shadowOf(edu).getNextStartedActivity();
        assertEquals(InfoView.class.getName(), open.getComponent().getClassName());
        // InfoType 2 is the education list's type, the same one eduList() passes. isFirst is set
        // for the tapped first row.
        assertEquals(2, open.getIntExtra("InfoType", 0));
        assertTrue(open.getBooleanExtra("isFirst", false));
        InfoView page = Robolectric.buildActivity(InfoView.class, open).setup().get();
        // The article's relative URL is joined to the info server's address.
        assertEquals("http://dbserver1.schoolinfo.example/info/health",
                shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

        tab.getTabHost().setCurrentTab(1);
        InfoListView news = shown(tab, 1);
        assertEquals(text(R.string.b2news), ((TextView) news.findViewById(R.id.name)).getText().toString());
        // Passing the education row as convertView makes the adapter reuse it. The empty second
        // line shows the old subtitle was overwritten, not left behind.
        View recycled = news.listAdapter.getView(0, first, news.mListView);
        assertEquals("알림장 앱이 새로워졌습니다", text(recycled, R.id.tv_text));
        assertEquals("", text(recycled, R.id.tv_text2));
    }

    private static InfoListView eduList() {
        Intent i = new Intent(app(), InfoListView.class).putExtra("InstituteID", INSTITUTE).putExtra("InfoType", 2);
        return Robolectric.buildActivity(InfoListView.class, i).setup().get();
    }

    @Test
    public void aFollowingPageKeepsTheRowsAlreadyListed() {
        InfoListView edu = eduList();
        waitFor("the articles", () -> edu.list.size() == 2);
        Db.update("INSERT INTO info (id, info_type, title, reg_date, url) VALUES (0, 2, '놀이 시간', '2024-01-02 10:00:00', 'info/play')");
        // Asks for the next page; the new row must be appended after the two already listed.
        edu.startThreadMoreItem(null);
        waitFor("the next page", () -> edu.list.get(edu.list.size() - 1).title.equals("놀이 시간"));
        assertEquals(3, edu.list.size());
        // The earlier rows keep their places after the append.
        assertEquals("아이와 대화하는 법", text(row(edu, 1), R.id.tv_text));
    }

    @Test
    public void aFailedLoadAfterLeavingShowsNoWarning() {
        // Dropping the table makes the list's load fail.
        Db.update("DROP TABLE info");
        InfoListView edu;
        synchronized (Db.class) { // holds the stand-in's answer until the user has left
            edu = eduList();
            edu.onBackPressed();
        }
        // Waits for the load thread to end, then idles the main looper so any alert it posted
        // would have been shown. None may appear for a screen the user has left.
        waitFor("the load", () -> !edu.mThread.isAlive());
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
