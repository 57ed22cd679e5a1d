/*
 * Lets staff tick students in an expandable list grouped by class and send the ticked set to the
 * writing screen in one go. setList builds the DivisionData groups from divisionInfo, hangs the
 * students from student_data_xml under them, and installs a fresh adapter. onCreate, onResume and
 * onActivityResult all end in setList, so every rebuild drops the ticks. The write button reads
 * the bSelected flags back out of the same list that is handed to the adapter.
 */
package com.lorriza.buchoeonanis.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.lorriza.buchoeonanis.AndromedaApplication;
import com.lorriza.buchoeonanis.Helper;
import com.lorriza.buchoeonanis.R;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Tab 3 of MainTab: students checked across classes get one post. The write button opens Writing
 * with Multi and the students' IDs joined by "_". The classes follow divisionInfo and the students
 * AndromedaApplication.t_student_data_xml, both taken anew when another screen raises b3d_refresh
 * or b3s_refresh; a sent post raises b0s_refresh, so that Main shows the new counts.
 */
public class MultiSelectActivity extends Activity {
	/**
	 * Request code that onActivityResult checks, so results of any other request are ignored.
	 */
	private static final int WRITING = 0;

	/**
	 * Stays at -1 when the launching Intent lacks the extra, and is passed on unchanged to
	 * Writing.
	 */
	public int myInstituteID = -1;
	int myManagerID = -1;
	String divisionInfo = "";
	String student_data_xml = "";
	ArrayList<DivisionData> list = null;
	BaseExpandableListAdapter mlistAdapter = null;
	AndromedaApplication myApp = null;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only a message whose what is 150 redraws the current adapter; any other message is
			// dropped.
			if (msg.what == 150)
				mlistAdapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multiselect);
		myApp = (AndromedaApplication) getApplication();

		Intent intent = getIntent();
		myInstituteID = intent.getIntExtra("InstituteID", myInstituteID);
		divisionInfo = intent.getStringExtra("divisionInfo");
		myManagerID = intent.getIntExtra("ManagerID", myManagerID);
		student_data_xml = myApp.t_student_data_xml;

		findViewById(R.id.btnWriting2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String ids = "";
				// Walks the classes in list order, then their students, so the ids follow that
				// order: ticks on students 7 and 12 give "7_12", and a single tick gives "7" with
				// no separator.
				for (DivisionData division : list)
					for (StudentData student : division.mDetail)
						if (student.bSelected)
							ids += (ids.length() == 0 ? "" : "_") + student.studentID;
				// With no tick, ids stays empty, so the warning shows and Writing is not started.
				if (ids.length() == 0) {
					new AlertDialogBuilder(MultiSelectActivity.this)
							.setTitle("Warning")
							.setMessage(getResources().getString(R.string.choosemorethanone))
							.setPositiveButton(getResources().getString(R.string.confirm), null)
							.show();
					return;
				}
				Intent i = new Intent(MultiSelectActivity.this, Writing.class);
				i.putExtra("Multi", true);
				i.putExtra("MultiStudentID", ids);
				i.putExtra("InstituteID", myInstituteID);
				i.putExtra("ManagerID", myManagerID);
				startActivityForResult(i, WRITING);
			}
		});
		setList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each flag is cleared once read, so the same change does not rebuild the list again on
		// the next resume; if both flags are set, the list is still rebuilt only once.
		boolean bChanged = false;
		if (myApp.b3d_refresh) {
			divisionInfo = myApp.t_divisionInfo;
			myApp.b3d_refresh = false;
			bChanged = true;
		}
		if (myApp.b3s_refresh) {
			student_data_xml = myApp.t_student_data_xml;
			myApp.b3s_refresh = false;
			bChanged = true;
		}
		if (bChanged)
			setList();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled post or any other request leaves the list and its ticks as they are.
		if (requestCode != WRITING || resultCode != RESULT_OK)
			return;
		// Writing has left the students' new data in t_student_data_xml.
		student_data_xml = myApp.t_student_data_xml;
		// Set for another screen to pick up; this screen rebuilds at once, which also clears every
		// tick.
		myApp.b0s_refresh = true;
		setList();
	}

	// Classes from divisionInfo (a0 id, a1 name); students from the student data (a0 name, a1 id,
	// a4 divisionID), none checked.
	public void setList() {
		list = new ArrayList<DivisionData>();
		NodeList node = Helper.getXMLNodeList(divisionInfo);
		for (int i = 0; node != null && i < node.getLength(); i++) {
			NamedNodeMap map = node.item(i).getAttributes();
			DivisionData data = new DivisionData();
			// Attributes are read by position, not by name; a non-numeric id makes
			// Integer.parseInt throw NumberFormatException.
			data.divisionID = Integer.parseInt(map.item(0).getNodeValue());
			data.divisionName = map.item(1).getNodeValue();
			list.add(data);
		}
		node = Helper.getXMLNodeList(student_data_xml);
		for (int i = 0; node != null && i < node.getLength(); i++) {
			NamedNodeMap map = node.item(i).getAttributes();
			StudentData data = new StudentData(map.item(0).getNodeValue());
			data.studentID = Integer.parseInt(map.item(1).getNodeValue());
			data.divisionID = Integer.parseInt(map.item(4).getNodeValue());
			// A student goes under the first class with the same divisionID; a student whose class
			// is not in divisionInfo is left out of the list.
			for (DivisionData division : list) {
				if (division.divisionID == data.divisionID) {
					division.mDetail.add(data);
					break;
				}
			}
		}
		// The old adapter, null on the first build, is handed to the new one along with the
		// handler.
		mlistAdapter = new GeneralExpandableListAdapter(this, list, mlistAdapter, handler, true);
		((ExpandableListView) findViewById(R.id.multiList)).setAdapter(mlistAdapter);
	}
}
