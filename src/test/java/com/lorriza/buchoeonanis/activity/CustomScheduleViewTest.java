/*
 * Tests the class schedule screen, CustomScheduleView, where each day of a class's month can hold
 * one memo. Every test makes a class first and keeps its id in div. Each memo is read back for the
 * month fixed in now. Tapping a day opens its memo and tapping another saves the one open. Leaving
 * the month or pressing back saves too. Since the screen shows a progress dialog around its work,
 * settle waits for a new dialog to appear and close, so checks never read a half-finished save.
 */
package com.lorriza.buchoeonanis.activity;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.lorriza.buchoeonanis.AppTest;
import com.lorriza.buchoeonanis.DBHandler;
import com.lorriza.buchoeonanis.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class CustomScheduleViewTest extends AppTest {
    private int div;
    /**
     * Fixed once per test instance, so every day built or read refers to the same month.
     */
    private final GregorianCalendar now = CustomCalendarViewTest.month(0);

    @Before
    public void aClass() {
        DBHandler.InsertDivision(API, "%ED%95%B4%EB%8B%98%EB%B0%98", INSTITUTE);
        // The class just created is taken as the first row of the institute's classes, id in
        // column 0.
        div = Integer.parseInt(attr(DBHandler.SelectDivisionInfoByInstitute(API, INSTITUTE, 1), 0, 0));
    }

    // Runs an action and waits until the screen's worker has stopped its progress view.
    private static void settle(Runnable action) {
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        // The condition needs a dialog other than before, so an action that shows no progress
        // dialog never meets it.
        waitFor("the screen's work", () -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
    }

    private CustomScheduleView open() {
        Intent i = new Intent(app(), CustomScheduleView.class).putExtra("InstituteID", INSTITUTE).putExtra("DivisionID", div)
                .putExtra("StudentName", "해님반");
        // A one-slot array holds the result, because a lambda cannot assign to a local variable of
        // the enclosing method.
        CustomScheduleView[] a = new CustomScheduleView[1];
        settle(() -> a[0] = Robolectric.buildActivity(CustomScheduleView.class, i).setup().get());
        return a[0];
    }

    private static View cell(CustomScheduleView a, int day) {
        GridView g = a.findViewById(R.id.gridview);
        return g.getAdapter().getView(day - 2 + a.adapter.firstDay, null, g);
    }

    private static void tap(CustomScheduleView a, int day) {
        GridView g = a.findViewById(R.id.gridview);
        // Unlike the calendar test's tap this does not idle, so callers wrap it in settle or wait
        // on their own condition.
        g.performItemClick(cell(a, day), day - 2 + a.adapter.firstDay, 0);
    }

    private static EditText memo(CustomScheduleView a) {
        return a.findViewById(R.id.memo);
    }

    // The class's memo of a day this month, or "" when it has none.
    private String stored(int day) {
        String xml = DBHandler.SelectScheduleByDivisionIDandInstituteIDandYearMonthDay(API, div, INSTITUTE,
                now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, day);
        return rows(xml) == 0 ? "" : attr(xml, 0, 0);
    }

    @Test
    public void writesEditsAndDeletesADaysMemo() {
        CustomScheduleView a = open();
        assertEquals("Schedule", ((TextView) a.findViewById(R.id.name_title)).getText().toString());
        settle(() -> tap(a, 10));
        assertEquals(View.VISIBLE, memo(a).getVisibility());
        // A newline, quotes and a percent sign must be stored and read back unchanged.
        memo(a).setText("수학 시험\n'교과서' 지참 100%");
        // Tapping day 11 saves day 10's memo; day 10 then shows the memo icon and day 11 the date
        // icon.
        settle(() -> tap(a, 11));
        assertEquals("수학 시험\n'교과서' 지참 100%", stored(10));
        assertEquals(View.VISIBLE, cell(a, 10).findViewById(R.id.memo_icon).getVisibility());
        assertEquals(View.VISIBLE, cell(a, 11).findViewById(R.id.date_icon).getVisibility());

        settle(() -> tap(a, 10));
        assertEquals("수학 시험\n'교과서' 지참 100%", memo(a).getText().toString());
        memo(a).setText("수학 시험 연기");
        // Moving to another month saves the edit first.
        a.findViewById(R.id.next).performClick();
        String title = DateFormat.format("MMMM yyyy", CustomCalendarViewTest.month(1)).toString();
        waitFor("the next month", () -> title.equals(((TextView) a.findViewById(R.id.title)).getText().toString()));
        assertEquals("수학 시험 연기", stored(10));

        CustomScheduleView b = open();
        assertEquals(View.VISIBLE, cell(b, 10).findViewById(R.id.memo_icon).getVisibility());
        settle(() -> tap(b, 10));
        assertEquals("수학 시험 연기", memo(b).getText().toString());
        // Clearing the memo and pressing back removes the day's memo from the store.
        memo(b).setText("");
        b.onBackPressed();
        waitFor("the save on back", b::isFinishing);
        assertEquals("", stored(10));
    }

    @Test
    public void anEmptyMemoLeavesTheDayEmpty() {
        CustomScheduleView a = open();
        settle(() -> tap(a, 10));
        // Text typed and then erased saves nothing: the day stays empty, with no memo icon.
        memo(a).setText("x");
        memo(a).setText("");
        settle(() -> tap(a, 11));
        assertEquals("", stored(10));
        assertEquals(View.GONE, cell(a, 10).findViewById(R.id.memo_icon).getVisibility());
        settle(() -> tap(a, 10));
        assertEquals("", memo(a).getText().toString());
    }

    @Test
    public void aMemoWrittenMeanwhileByAnotherWins() {
        CustomScheduleView a = open();
        settle(() -> tap(a, 10));
        // Built without zero padding, e.g. month 3 gives "-3-10".
        String day = now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-10";
        // Another writer stores day 10's memo after this screen loaded it, so saving the local
        // text meets the conflict alert, and the stored memo is shown and kept.
        DBHandler.InsertScheduleWithDate(API, div, INSTITUTE, day, "%EC%98%81%EC%96%B4+%EC%88%99%EC%A0%9C");
        memo(a).setText("수학 시험");
        tap(a, 11);
        waitForAlert(text(R.string.scheduleconflict));
        assertEquals("영어 숙제", memo(a).getText().toString());
        assertEquals("영어 숙제", stored(10));
        // The selection stays on day 10 after the conflict.
        assertEquals(10 - 2 + a.adapter.firstDay, a.cur_position);
    }

    @Test
    public void aMemoWrittenAgainOnACleanedDayCanBeEdited() {
        // The day starts with a memo, is cleared, written again and then edited; the final edit
        // must be what is stored.
        String day = now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-10";
        DBHandler.InsertScheduleWithDate(API, div, INSTITUTE, day, "%EC%98%81%EC%96%B4");
        CustomScheduleView a = open();
        settle(() -> tap(a, 10));
        memo(a).setText("");
        settle(() -> tap(a, 11));
        settle(() -> tap(a, 10));
        memo(a).setText("수학");
        settle(() -> tap(a, 11));
        settle(() -> tap(a, 10));
        memo(a).setText("수학 시험");
        settle(() -> tap(a, 11));
        assertEquals("수학 시험", stored(10));
    }

    @Test
    public void twoQuickTapsLeaveNoIndicatorSpinning() {
        String month = now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1);
        DBHandler.InsertScheduleWithDate(API, div, INSTITUTE, month + "-10", "%EC%98%81%EC%96%B4");
        DBHandler.InsertScheduleWithDate(API, div, INSTITUTE, month + "-12", "%EC%88%98%ED%95%99");
        CustomScheduleView a = open();
        int shown = ShadowDialog.getShownDialogs().size();
        GridView g = a.findViewById(R.id.gridview);
        View ten = cell(a, 10), twelve = cell(a, 12);
        // Both taps are fired without waiting, so the second starts while the first's work may
        // still run; all progress dialogs must still end closed.
        g.performItemClick(ten, 10 - 2 + a.adapter.firstDay, 0);
        g.performItemClick(twelve, 12 - 2 + a.adapter.firstDay, 0);
        waitFor("the progress view to close", () -> ShadowDialog.getShownDialogs().size() > shown
                && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }
}
