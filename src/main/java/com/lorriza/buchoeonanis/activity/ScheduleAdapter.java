package com.lorriza.buchoeonanis.activity;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorriza.buchoeonanis.R;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The cells of CustomScheduleView: one month in whole weeks from Sunday, with the last days of the
 * month before and the first days of the month after. Day d of the month sits in cell
 * d - 2 + firstDay. The activity fills positionStatus (1 for a day with a memo) and positionId (the
 * memo's id, or -1).
 */
public class ScheduleAdapter extends BaseAdapter
{
	/** "yyyy-MM-dd" of every cell. */
	public static List<String> dayString;

	/**
	 * Day d sits in cell d - 2 + firstDay, so the furthest day is 31 - 2 + 7 = 36. Whole weeks
	 * then need at most 42 cells, and 45 covers that.
	 */
	public int[] positionStatus = new int[45];
	/**
	 * The constructor sets every id to -1.
	 */
	public int[] positionId = new int[45];

	/** Weekday of the month's first day, 1 for Sunday. */
	public int firstDay;

	private CustomScheduleView mContext;
	private GregorianCalendar month;
	private int monthLength;

	public ScheduleAdapter(CustomScheduleView c, GregorianCalendar monthCalendar)
	{
		mContext = c;
		month = monthCalendar;
		// The activity moves this calendar a month at a time, which needs a day every month has.
		month.set(GregorianCalendar.DAY_OF_MONTH, 1);
		dayString = new ArrayList<String>();
		for(int i=0;i<45;i++)
			positionId[i] = -1;
		refreshDays();
	}

	public void refreshDays()
	{
		// DAY_OF_WEEK is 1 for Sunday, so firstDay - 1 cells of the month before lead. A month
		// that starts on a Wednesday (4) has three.
		firstDay = month.get(GregorianCalendar.DAY_OF_WEEK);
		// For February this is 28 or 29, with the leap year taken into account.
		monthLength = month.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);

		CalendarAdapter.fillMonth(dayString, month, firstDay, monthLength);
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
		// Shows the day without its leading zero, so a cell ending in "-05" shows "5".
		date.setText(dayString.get(position).split("-")[2].replaceFirst("^0", ""));

		// With firstDay 4 and 30 days, cells 3 to 32 belong to the month. Other cells are grey and
		// never show a memo icon.
		boolean inMonth = position >= firstDay - 1 && position <= monthLength - 2 + firstDay;
		date.setTextColor(inMonth ? Color.BLACK : Color.LTGRAY);
		v.setBackgroundResource(R.drawable.calendar_cell);

		// A memo flag on a grey cell is ignored.
		v.findViewById(R.id.memo_icon).setVisibility(inMonth && positionStatus[position] > 0 ? View.VISIBLE : View.GONE);
		// The date icon follows cur_position alone, whether or not the cell is in the month.
		v.findViewById(R.id.date_icon).setVisibility(position == mContext.cur_position ? View.VISIBLE : View.GONE);
		return v;
	}
}
