package com.lorriza.buchoeonanis.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorriza.buchoeonanis.R;

import java.util.ArrayList;

/**
 * Classes and their students with a check mark each, for the staff's pick lists (attendance,
 * payment reminders, a post to several students). A tap on a student flips StudentData.bSelected
 * and asks the screen's handler (code 150) to redraw. Under the name: today's arrival and
 * departure times, today's other record (absent, late, early leave, make-up) and the tuition; a
 * grey name marks bRead -1 (nothing recorded today, or already reminded this month). Nothing is
 * taken over from the adapter it replaces.
 */
public class GeneralExpandableListAdapter extends BaseExpandableListAdapter {
	// Today's record types 2-5, by type.
	private static final String[] STATE = {"", "", "결석", "지각", "조퇴", "보강"};

	private Activity activity;
	private ArrayList<DivisionData> list;
	private Handler handler;
	private boolean bShowCount;
	private LayoutInflater mLi;

	public GeneralExpandableListAdapter(Activity activity, ArrayList<DivisionData> list,
			BaseExpandableListAdapter previous, Handler handler, boolean bShowCount) {
		this.activity = activity;
		this.list = list;
		this.handler = handler;
		this.bShowCount = bShowCount;
		mLi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getGroupCount() {
		return list.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return list.get(groupPosition).mDetail.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return list.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return list.get(groupPosition).mDetail.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions and shift whenever the lists change, so they are not stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View v, ViewGroup parent) {
		if (v == null)
			v = mLi.inflate(R.layout.check_group, parent, false);
		DivisionData dt = list.get(groupPosition);
		String title = dt.divisionName;
		if (bShowCount)
			title += " (" + dt.mDetail.size() + activity.getResources().getString(R.string.person) + ")";
		((TextView) v.findViewById(R.id.groupName)).setText(title);
		return v;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View v, ViewGroup parent) {
		if (v == null)
			v = mLi.inflate(R.layout.multiselect_child, parent, false);
		// dt is captured per bind. A recycled row gets a new listener each time, so a tap flips
		// the student the row now shows.
		final StudentData dt = list.get(groupPosition).mDetail.get(childPosition);

		((CheckBox) v.findViewById(R.id.checkBox)).setChecked(dt.bSelected);
		TextView name = (TextView) v.findViewById(R.id.childName);
		name.setText(dt.studentName);
		// The colour is set on every bind because a recycled row may still carry the other one.
		name.setTextColor(dt.bRead == -1 ? Color.GRAY : Color.BLACK);

		// Example: in_time "09:05:30", out_time "", bRead 3 and tuition 150000 give the
		// attend_short label, "09:05", the late mark and "150000원".
		String state = "";
		if (dt.in_time.length() > 0)
			state += activity.getResources().getString(R.string.attend_short).trim() + " " + shortTime(dt.in_time) + " ";
		if (dt.out_time.length() > 0)
			state += activity.getResources().getString(R.string.dettend_short).trim() + " " + shortTime(dt.out_time) + " ";
		// Types outside 2-5 (-1, 0, 1 among them) add nothing, and the bounds keep the index
		// inside STATE.
		if (dt.bRead >= 2 && dt.bRead < STATE.length)
			state += STATE[dt.bRead] + " ";
		if (dt.tuition > 0)
			state += dt.tuition + "원";
		((TextView) v.findViewById(R.id.text)).setText(state.trim());

		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dt.bSelected = !dt.bSelected;
				// The CheckBox is not touched here. It shows the new state only once the list is
				// drawn again for 150.
				handler.sendEmptyMessage(150);
			}
		});
		return v;
	}

	// "HH:mm:ss" is shown as "HH:mm".
	private static String shortTime(String time) {
		// Values of five characters or fewer are kept as they are, e.g. "9:05".
		return time.length() > 5 ? time.substring(0, 5) : time;
	}
}
