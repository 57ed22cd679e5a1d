/*
 * Loads the teacher rows on a worker thread, then on the UI thread copies each row's first four
 * attributes into list. The inline ArrayAdapter shows each entry as the name plus the teacher
 * word, with the access key beneath. Tapping a row hands its four values and divisionInfo to
 * ManagerInfo for a result. Only RESULT_OK for MANAGER_INFO triggers load again, and each load
 * clears list before refilling it, so rows never double.
 */
package com.lorriza.buchoeonanis.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorriza.buchoeonanis.AndromedaApplication;
import com.lorriza.buchoeonanis.DBHandler;
import com.lorriza.buchoeonanis.Helper;
import com.lorriza.buchoeonanis.R;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * The institute's teachers, for its admin (MainTab's btnSub). A teacher opens ManagerInfo; when
 * that reports a change or a deletion the list is loaded anew.
 */
public class ManagerManageActivity extends Activity {
	/**
	 * Request code for ManagerInfo, checked in onActivityResult.
	 */
	private static final int MANAGER_INFO = 0;

	public int myInstituteID = -1;
	String divisionInfo = "";
	// Per teacher: managerID, name, access key, worker key.
	ArrayList<String[]> list = new ArrayList<String[]>();
	ArrayAdapter<String[]> listAdapter;
	AndromedaApplication myApp = null;
	SnsProgress mSnsProgress = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.membermanage);
		myApp = (AndromedaApplication) getApplication();
		myInstituteID = getIntent().getIntExtra("InstituteID", myInstituteID);
		divisionInfo = getIntent().getStringExtra("divisionInfo");

		listAdapter = new ArrayAdapter<String[]>(this, 0, list) {
			@Override
			public View getView(int pos, View v, ViewGroup parent) {
				if (v == null)
					v = LayoutInflater.from(getContext()).inflate(R.layout.manager_group_item, parent, false);
				// dt is the four-value row; only the name and the access key are shown.
				String[] dt = getItem(pos);
				((TextView) v.findViewById(R.id.textTier)).setText(dt[1] + " " + getResources().getString(R.string.teacher));
				((TextView) v.findViewById(R.id.tv_content)).setText(dt[2]);
				return v;
			}
		};
		ListView listView = (ListView) findViewById(R.id.iv_member);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// The tapped row is read straight from list, the adapter's own backing list; dt[0]
				// must be numeric or parseInt throws.
				String[] dt = list.get(pos);
				Intent intent = new Intent(ManagerManageActivity.this, ManagerInfo.class);
				intent.putExtra("InstituteID", myInstituteID);
				intent.putExtra("ManagerID", Integer.parseInt(dt[0]));
				intent.putExtra("ManagerName", dt[1]);
				intent.putExtra("divisionInfo", divisionInfo);
				intent.putExtra("ManagerKey", dt[2]);
				intent.putExtra("WorkerKey", dt[3]);
				startActivityForResult(intent, MANAGER_INFO);
			}
		});
		load();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == MANAGER_INFO && resultCode == RESULT_OK)
			load();
	}

	public void load() {
		// Each load shows a progress indicator, stopped on the UI thread once the reply is in,
		// whether or not it succeeded.
		mSnsProgress = new SnsProgress(this);
		mSnsProgress.start();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the UI thread because it waits on the network; the institute's access
				// key from the application goes with the request.
				final String xml = DBHandler.SelectManagerListByInstitute("http://dbserver.example", myInstituteID,
						myApp.myInstituteAccessKey);
				// list and the adapter are changed only on the UI thread, where Android expects
				// adapter data changes.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mSnsProgress.stop();
						// An empty reply is shown as a network failure and leaves the old rows in
						// place.
						if (xml == "") {
							new AlertDialogBuilder(ManagerManageActivity.this).setTitle("Warning")
									.setMessage(getResources().getString(R.string.networkfail))
									.setPositiveButton(getResources().getString(R.string.confirm), null).show();
							return;
						}
						list.clear();
						NodeList node = Helper.getXMLNodeList(xml);
						for (int i = 0; node != null && i < node.getLength(); i++) {
							NamedNodeMap map = node.item(i).getAttributes();
							// Values are taken by attribute position; a row with fewer than four
							// attributes makes item return null, and getNodeValue then throws.
							list.add(new String[] {map.item(0).getNodeValue(), map.item(1).getNodeValue(),
									map.item(2).getNodeValue(), map.item(3).getNodeValue()});
						}
						listAdapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}
}
