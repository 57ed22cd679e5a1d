package com.lorriza.buchoeonanis.activity;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorriza.buchoeonanis.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * The cells of CustomCalendarView: one month in whole weeks from Sunday, with the last days of the
 * month before and the first days of the month after. Day d of the month sits in cell
 * d - 2 + firstDay. The activity fills the status arrays: 0 none, 1 present, 2 absent.
 */
public class CalendarAdapter extends BaseAdapter
{
	/** "yyyy-MM-dd" of every cell. */
	public static List<String> dayString;

	/**
	 * A month spans at most 6 weeks, which is 42 cells, so 45 covers every index.
	 */
	public int[] positionStatus = new int[45];
	/** The status as loaded, to find the cells changed since. */
	public int[] positionStatus_or = new int[45];
	public int[] positionId = new int[45];
	public String[] positionMemo = new String[45];

	/** Weekday of the month's first day, 1 for Sunday. */
	public int firstDay;
	/** firstDay of the month shown before the last refreshDays. */
	public int prev_firstDay;

	private CustomCalendarView mContext;
	private GregorianCalendar month;
	private int monthLength;

	public CalendarAdapter(CustomCalendarView c, GregorianCalendar monthCalendar)
	{
		mContext = c;
		month = monthCalendar;
		// The activity moves this calendar a month at a time, which needs a day every month has.
		month.set(GregorianCalendar.DAY_OF_MONTH, 1);
		dayString = new ArrayList<String>();
		// -1 marks a cell with no record. An empty memo keeps the trim in getView off null.
		for(int i=0;i<45;i++) {
			positionId[i] = -1;
			positionMemo[i] = "";
		}
		refreshDays();
	}

	public void refreshDays()
	{
		// Saved before firstDay is overwritten. The activity moves the month before calling this.
		prev_firstDay = firstDay;
		firstDay = month.get(GregorianCalendar.DAY_OF_WEEK);
		monthLength = month.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);

		fillMonth(dayString, month, firstDay, monthLength);
	}

	/** Writes the dates of a month's whole weeks, Sunday first, into days (CustomScheduleView's grid too). */
	static void fillMonth(List<String> days, GregorianCalendar month, int firstDay, int monthLength)
	{
		days.clear();
		// Locale.US keeps ASCII digits, so getView's split("-") and the stored strings line up.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		// A clone, so the shared month calendar is never moved.
		GregorianCalendar day = (GregorianCalendar) month.clone();
		// Steps back firstDay - 1 days to the Sunday. If the first is a Wednesday (4), the grid
		// starts 3 days earlier.
		day.add(GregorianCalendar.DATE, 1 - firstDay);
		// Rounds up to whole weeks. firstDay 7 with 31 days gives (6+31+6)/7*7 = 42 cells;
		// firstDay 1 with 28 days gives 28.
		int cells = (firstDay - 1 + monthLength + 6) / 7 * 7;
		for(int i=0;i<cells;i++) {
			days.add(df.format(day.getTime()));
			day.add(GregorianCalendar.DATE, 1);
		}
	}

	@Override
	public int getCount()
	{
		return dayString.size();
	}

	@Override
	public Object getItem(int position)
	{
		return dayString.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent)
	{
		if(v == null)
			v = LayoutInflater.from(mContext).inflate(R.layout.calendar_item, parent, false);

		TextView date = (TextView) v.findViewById(R.id.date);
		// Drops a leading zero: "05" shows as "5".
		date.setText(dayString.get(position).split("-")[2].replaceFirst("^0", ""));

		int status = 0;
		// Cells of the months before and after are greyed and carry no marks.
		if(position < firstDay - 1 || position > monthLength - 2 + firstDay)
			date.setTextColor(Color.LTGRAY);
		else {
			date.setTextColor(Color.BLACK);
			status = positionStatus[position];
		}

		if(status == 1)
			v.setBackgroundResource(R.drawable.calendar_cel_selectl);
		else if(status == 2)
			v.setBackgroundResource(R.drawable.calendar_bg_orange);
		else
			v.setBackgroundResource(R.drawable.calendar_cell);

		// The memo icon shows only on a marked in-month cell whose memo is not blank.
		v.findViewById(R.id.memo_icon).setVisibility(status > 0 && positionMemo[position].trim().length() > 0 ? View.VISIBLE : View.GONE);
		// The current cell is marked even when it lies outside the month.
		v.findViewById(R.id.date_icon).setVisibility(position == mContext.cur_position ? View.VISIBLE : View.GONE);
		return v;
	}
}
