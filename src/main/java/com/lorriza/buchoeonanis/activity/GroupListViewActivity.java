/*
 * Reads the institute, manager and division XML from the starting intent and parses the rows into
 * DivisionData kept in list. The ArrayAdapter is backed by that same list object, so a
 * clear-and-refill followed by notifyDataSetChanged is all a refresh needs.
 */
package com.lorriza.buchoeonanis.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorriza.buchoeonanis.AndromedaApplication;
import com.lorriza.buchoeonanis.Helper;
import com.lorriza.buchoeonanis.R;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Tab 1 of MainTab: the classes the staff member keeps. Each opens its bulletin
 * (BulletinListAdmin, list type 1) or its schedule (CustomScheduleView). The list follows
 * divisionInfo, taken anew from AndromedaApplication when another screen raises b1d_refresh.
 */
public class GroupListViewActivity extends Activity {
	public int myInstituteID = -1;
	int myManagerID = -1;
	String divisionInfo = "";
	ArrayList<DivisionData> list = new ArrayList<DivisionData>();
	GroupListAdapter listAdapter;
	AndromedaApplication myApp = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manager_group);
		myApp = (AndromedaApplication) getApplication();

		Intent intent = getIntent();
		myInstituteID = intent.getIntExtra("InstituteID", myInstituteID);
		divisionInfo = intent.getStringExtra("divisionInfo");
		myManagerID = intent.getIntExtra("ManagerID", myManagerID);

		// The adapter must exist before setList, which ends by calling notifyDataSetChanged on it.
		listAdapter = new GroupListAdapter(this, list);
		((ListView) findViewById(R.id.iv_member)).setAdapter(listAdapter);
		setList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared here so the rebuild runs once for each time it is raised, with
		// t_divisionInfo as the new source.
		if (myApp.b1d_refresh) {
			divisionInfo = myApp.t_divisionInfo;
			myApp.b1d_refresh = false;
			setList();
		}
	}

	// divisionInfo rows: a0 divisionID, a1 name, a2 number of students.
	public void setList() {
		// Clearing first keeps rows from doubling on a refresh.
		list.clear();
		NodeList node = Helper.getXMLNodeList(divisionInfo);
		// A null node list leaves the list empty rather than failing.
		for (int i = 0; node != null && i < node.getLength(); i++) {
			NamedNodeMap map = node.item(i).getAttributes();
			DivisionData data = new DivisionData();
			// Attributes are read by position, not by name: a row whose first three attributes are
			// 3, A and 12 becomes divisionID 3, divisionName A and s_count 12. A non-numeric first
			// or third value throws NumberFormatException.
			data.divisionID = Integer.parseInt(map.item(0).getNodeValue());
			data.divisionName = map.item(1).getNodeValue();
			data.s_count = Integer.parseInt(map.item(2).getNodeValue());
			list.add(data);
		}
		listAdapter.notifyDataSetChanged();
	}

	public class GroupListAdapter extends ArrayAdapter<DivisionData> {
		LayoutInflater mLi;

		public GroupListAdapter(Activity context, ArrayList<DivisionData> items) {
			super(context, 0, items);
			mLi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			// Rows are recycled, so v may still show another class; the text and both listeners
			// are set anew for dt.
			final DivisionData dt = getItem(pos);
			if (v == null)
				v = mLi.inflate(R.layout.manager_group_item_detail, parent, false);
			((TextView) v.findViewById(R.id.textTier)).setText(dt.divisionName + " (" + dt.s_count
					+ getResources().getString(R.string.person) + ")");

			// Each listener captures this row's dt, so a recycled view opens the class it now
			// shows.
			v.findViewById(R.id.btnBulletin).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(GroupListViewActivity.this, BulletinListAdmin.class);
					intent.putExtra("InstituteID", myInstituteID);
					intent.putExtra("BulletinListType", 1);
					intent.putExtra("DivisionID", dt.divisionID);
					intent.putExtra("DivisionName", dt.divisionName);
					intent.putExtra("ManagerID", myManagerID);
					startActivity(intent);
				}
			});
			v.findViewById(R.id.btnSchedule).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(GroupListViewActivity.this, CustomScheduleView.class);
					intent.putExtra("InstituteID", myInstituteID);
					intent.putExtra("DivisionID", dt.divisionID);
					// The class name goes under the StudentName key.
					intent.putExtra("StudentName", dt.divisionName);
					startActivity(intent);
				}
			});
			return v;
		}
	}
}
