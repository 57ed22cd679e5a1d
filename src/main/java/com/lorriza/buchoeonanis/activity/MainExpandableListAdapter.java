/*
 * Maps Main's DivisionData list to groups and each one's mDetail to children by position; getGroup
 * and getChild return those objects, and ids are plain positions, so hasStableIds is false. Group
 * rows show the class name, with its head count when bShowCount is set. Child rows show a
 * student's name, year, last date and post count, and their listeners start Main's screens with
 * Main's public fields as extras.
 */
package com.lorriza.buchoeonanis.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.lorriza.buchoeonanis.R;

import java.util.ArrayList;

/**
 * Main's classes and their students. A student's row opens that student's posts (MainList) for
 * the result Main.MODIFY_STUDENT; its two buttons open the student's memo and attendance month.
 * Neither Main's handler nor the adapter this one replaces is needed here.
 */
public class MainExpandableListAdapter extends BaseExpandableListAdapter {
	private Main main;
	private ArrayList<DivisionData> list;
	private boolean bShowCount;
	private int iLevel;
	private LayoutInflater mLi;

	/**
	 * previous and handler are accepted but not kept; iLevel is used only for the memo screen.
	 */
	public MainExpandableListAdapter(Main main, ArrayList<DivisionData> list, BaseExpandableListAdapter previous,
			Handler handler, boolean bShowCount, int iLevel) {
		this.main = main;
		this.list = list;
		this.bShowCount = bShowCount;
		this.iLevel = iLevel;
		mLi = (LayoutInflater) main.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View v, ViewGroup parent) {
		if (v == null)
			v = mLi.inflate(R.layout.main_adapter_list, parent, false);
		DivisionData dt = list.get(groupPosition);
		String title = dt.divisionName;
		if (bShowCount)
			title += " (" + dt.mDetail.size() + main.getResources().getString(R.string.person) + ")";
		((TextView) v.findViewById(R.id.groupName)).setText(title);
		return v;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View v, ViewGroup parent) {
		// Views are recycled, so every text and all three listeners are set again for this
		// student.
		if (v == null)
			v = mLi.inflate(R.layout.main_folderadapter_detail, parent, false);
		// dt is final so the listeners can capture it. LastDateTime must hold at least 10
		// characters, or substring throws StringIndexOutOfBoundsException; only those first 10 are
		// shown.
		final StudentData dt = list.get(groupPosition).mDetail.get(childPosition);

		((TextView) v.findViewById(R.id.childName)).setText(dt.studentName);
		((TextView) v.findViewById(R.id.tv_year)).setText(dt.studentYear);
		((TextView) v.findViewById(R.id.tv_date)).setText(dt.LastDateTime.substring(0, 10));
		((TextView) v.findViewById(R.id.count_text)).setText(dt.contentsCount + main.getResources().getString(R.string.writinglist2));

		// A tap anywhere on the row opens MainList; the two buttons below take their own taps
		// instead.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(main, MainList.class);
				intent.putExtra("InstituteID", main.myInstituteID);
				intent.putExtra("StudentName", dt.studentName);
				intent.putExtra("StudentKey", dt.accessKey);
				intent.putExtra("StudentID", dt.studentID);
				intent.putExtra("DivisionID", dt.divisionID);
				intent.putExtra("DivisionName", dt.divisionName);
				// ContentsCount and SaveCount are the counts as this list last loaded them.
				intent.putExtra("ContentsCount", dt.contentsCount);
				intent.putExtra("SaveCount", dt.saveCount);
				// Main's divisionInfo and manager id go along with the student's own fields.
				intent.putExtra("divisionInfo", main.divisionInfo);
				intent.putExtra("ManagerID", main.myManagerID);
				main.startActivityForResult(intent, Main.MODIFY_STUDENT);
			}
		});
		v.findViewById(R.id.btnMemo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(main, MemoActivity.class);
				intent.putExtra("InstituteID", main.myInstituteID);
				intent.putExtra("StudentID", dt.studentID);
				intent.putExtra("StudentName", dt.studentName);
				// The level given at construction is passed on as mLevel, the only use of iLevel.
				intent.putExtra("mLevel", iLevel);
				main.startActivity(intent);
			}
		});
		v.findViewById(R.id.btnCalendar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Unlike the memo screen, the calendar gets no level.
				Intent intent = new Intent(main, CustomCalendarView.class);
				intent.putExtra("InstituteID", main.myInstituteID);
				intent.putExtra("StudentID", dt.studentID);
				intent.putExtra("StudentName", dt.studentName);
				main.startActivity(intent);
			}
		});
		return v;
	}
}
