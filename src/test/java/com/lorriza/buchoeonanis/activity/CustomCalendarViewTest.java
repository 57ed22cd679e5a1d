/*
 * Tests the attendance calendar, CustomCalendarView, for one student. A student is made under a
 * shared class, and attendance marks are seeded or toggled by tapping day cells. The tests step
 * between months and save, then read the marks back through DBHandler as "day:type" pairs. Grid
 * positions come from the adapter's firstDay, so cell and tap address the same index the grid
 * uses. showsMonth checks that the adapter's dayString fills whole Sunday-first weeks around the
 * shown month.
 */
package com.lorriza.buchoeonanis.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class CustomCalendarViewTest extends AppTest {
    private int student(String key) {
        // The class is created only when the institute has none, so a second student lands in the
        // same class; its id is column 0 of the first row.
        if (rows(DBHandler.SelectDivisionInfoByInstitute(API, INSTITUTE, 1)) == 0)
            DBHandler.InsertDivision(API, "%ED%95%B4%EB%8B%98%EB%B0%98", INSTITUTE);
        int div = Integer.parseInt(attr(DBHandler.SelectDivisionInfoByInstitute(API, INSTITUTE, 1), 0, 0));
        DBHandler.InsertStudent(API, key, "%EC%A7%80%EC%9A%B0", div, INSTITUTE);
        String id = DBHandler.GetStudentIDByKey(API, key);
        // The reply carries one trailing character after the number, which is dropped before
        // parsing.
        return Integer.parseInt(id.substring(0, id.length() - 1));
    }

    // The first day of this month moved by k months.
    static GregorianCalendar month(int k) {
        // Set to the 1st before moving, so every month shift lands on a first day; add carries the
        // year, e.g. December plus 1 gives January of the next year.
        GregorianCalendar c = new GregorianCalendar();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, k);
        return c;
    }

    private static CustomCalendarView open(int student) {
        Intent i = new Intent(app(), CustomCalendarView.class).putExtra("InstituteID", INSTITUTE)
                .putExtra("StudentID", student).putExtra("StudentName", "지우");
        CustomCalendarView a = Robolectric.buildActivity(CustomCalendarView.class, i).setup().get();
        idle();
        return a;
    }

    // The cell of a day of the shown month, as the grid draws it.
    private static View cell(CustomCalendarView a, int day) {
        GridView g = a.findViewById(R.id.gridview);
        // Since showsMonth puts the 1st at index DAY_OF_WEEK - 1, this matches it when firstDay is
        // the 1st's DAY_OF_WEEK: a Wednesday start (4) puts day 15 at 15 - 2 + 4 = 17.
        return g.getAdapter().getView(day - 2 + a.adapter.firstDay, null, g);
    }

    private static void tap(CustomCalendarView a, int day) {
        GridView g = a.findViewById(R.id.gridview);
        // Clicking through the grid runs its item listener as a real tap would; idle lets the work
        // that tap posts finish.
        g.performItemClick(cell(a, day), day - 2 + a.adapter.firstDay, 0);
        idle();
    }

    private static int background(View v) {
        // Compares cells by the drawable resource their background was created from, so a cell's
        // state reads as a resource id.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    // The types of the student's marks in the month.
    private static String marks(int student, GregorianCalendar m) {
        // Calendar.MONTH counts from 0, so 1 is added for the month the backend expects.
        String xml = DBHandler.SelectAttendanceByStudentIDandYearMonth(API, student, INSTITUTE, m.get(Calendar.YEAR), m.get(Calendar.MONTH) + 1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows(xml); i++)
            sb.append(attr(xml, i, 1).substring(8)).append(':').append(attr(xml, i, 2)).append(' ');
        return sb.toString().trim();
    }

    private static void showsMonth(CustomCalendarView a, GregorianCalendar first) {
        assertEquals(DateFormat.format("MMMM yyyy", first).toString(), ((TextView) a.findViewById(R.id.title)).getText().toString());
        List<String> days = CalendarAdapter.dayString;
        // lead is the number of days shown before the 1st in a Sunday-first week, e.g. 3 when the
        // 1st is a Wednesday.
        int lead = first.get(Calendar.DAY_OF_WEEK) - 1, length = first.getActualMaximum(Calendar.DAY_OF_MONTH);
        GregorianCalendar start = new GregorianCalendar(Integer.parseInt(days.get(0).substring(0, 4)),
                Integer.parseInt(days.get(0).substring(5, 7)) - 1, Integer.parseInt(days.get(0).substring(8)));
        assertEquals(Calendar.SUNDAY, start.get(Calendar.DAY_OF_WEEK));
        // Locale.US keeps the formatted digits ASCII, so they compare with dayString's
        // "yyyy-MM-dd" entries.
        assertEquals(String.format(Locale.US, "%tY-%<tm-01", first), days.get(lead));
        assertEquals(String.format(Locale.US, "%tY-%<tm-%02d", first, length), days.get(lead + length - 1));
        assertEquals(0, days.size() % 7);
        // The padding after the last day is less than a week, so the grid ends on the week holding
        // the month's last day.
        assertTrue(days.size() - lead - length < 7);
        assertEquals(days.size(), ((GridView) a.findViewById(R.id.gridview)).getAdapter().getCount());
    }

    @Test
    public void movesBetweenMonthsInWholeWeeksFromSunday() {
        int other = student("KEY01"), s = student("KEY02");
        GregorianCalendar next = month(1);
        // The staff home marks arrival and departure for several students at once.
        String day = String.format(Locale.US, "%tY-%<tm-15", next);
        DBHandler.InsertAttendanceWithDate(API, other + "_" + s, INSTITUTE, day, 1, "09:10:00");
        DBHandler.InsertAttendanceWithDate(API, other + "_" + s, INSTITUTE, day, 0, "18:00:00");

        CustomCalendarView a = open(s);
        assertEquals("지우", ((TextView) a.findViewById(R.id.name_title)).getText().toString());
        showsMonth(a, month(0));
        click(a.findViewById(R.id.next));
        showsMonth(a, next);
        // A day with marks gets the selectl background and the memo icon, while its unmarked
        // neighbour keeps the plain cell.
        assertEquals(R.drawable.calendar_cel_selectl, background(cell(a, 15)));
        assertEquals(View.VISIBLE, cell(a, 15).findViewById(R.id.memo_icon).getVisibility());
        assertEquals(R.drawable.calendar_cell, background(cell(a, 14)));

        tap(a, 15);
        EditText memo = a.findViewById(R.id.memo);
        assertEquals(View.VISIBLE, memo.getVisibility());
        // The memo lists the day's times, arrival then departure.
        assertEquals("09:10:00 18:00:00", memo.getText().toString().trim());
        assertEquals(View.VISIBLE, cell(a, 15).findViewById(R.id.date_icon).getVisibility());

        click(a.findViewById(R.id.previous));
        click(a.findViewById(R.id.previous));
        showsMonth(a, month(-1));
        // The marks of the other student, made in the same call, hold both types for day 15.
        assertEquals("15:1 15:0", marks(other, next));
    }

    @Test
    public void marksADayAttendedThenAbsentThenClearsIt() {
        int s = student("KEY01");
        GregorianCalendar now = month(0);
        CustomCalendarView a = open(s);
        // Each pair of taps moves a day one step: none to 1 (selectl background), 1 to 2 (orange),
        // 2 back to none.
        tap(a, 15);
        tap(a, 15);
        // Leaving the month saves it; coming back reads it anew.
        click(a.findViewById(R.id.next));
        click(a.findViewById(R.id.previous));
        assertEquals("15:1", marks(s, now));
        assertEquals(R.drawable.calendar_cel_selectl, background(cell(a, 15)));

        tap(a, 15);
        tap(a, 15);
        click(a.findViewById(R.id.next));
        click(a.findViewById(R.id.previous));
        assertEquals("15:2", marks(s, now));
        assertEquals(R.drawable.calendar_bg_orange, background(cell(a, 15)));

        tap(a, 15);
        tap(a, 15);
        a.onBackPressed();
        waitFor("the save on back", a::isFinishing);
        assertEquals("", marks(s, now));
        // A freshly opened screen shows day 15 plain, so the clearing reached the store and not
        // only this screen.
        assertEquals(R.drawable.calendar_cell, background(cell(open(s), 15)));
    }

    @Test
    public void anAbsentDayMarkedAttendedKeepsOneMark() {
        int s = student("KEY01");
        GregorianCalendar now = month(0);
        // An absent mark (type 2) already exists; three taps move it on to attended, which must
        // replace it rather than add a second row.
        DBHandler.InsertAttendanceWithDate(API, "" + s, INSTITUTE, String.format(Locale.US, "%tY-%<tm-15", now), 2, "");
        CustomCalendarView a = open(s);
        tap(a, 15);
        tap(a, 15);
        tap(a, 15);
        click(a.findViewById(R.id.next));
        click(a.findViewById(R.id.previous));
        assertEquals("15:1", marks(s, now));
    }

    @Test
    public void backTwiceDuringTheSaveSendsItOnce() {
        int s = student("KEY01");
        CustomCalendarView a = open(s);
        tap(a, 15);
        tap(a, 15);
        a.onBackPressed();
        a.onBackPressed();
        // Waits both for the insert request and for every dialog to be closed, so the count below
        // cannot be read while a second save is still pending.
        waitFor("the save on back", () -> backend.requests.contains("dbserver.example/InsertAttendanceWithDate")
                && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertEquals(1, backend.requests.stream().filter(r -> r.endsWith("/InsertAttendanceWithDate")).count());
        assertEquals("15:1", marks(s, month(0)));
    }
}
