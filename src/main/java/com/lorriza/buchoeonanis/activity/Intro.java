package com.lorriza.buchoeonanis.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.lorriza.buchoeonanis.AndromedaApplication;
import com.lorriza.buchoeonanis.DBHandler;
import com.lorriza.buchoeonanis.Helper;
import com.lorriza.buchoeonanis.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * The launcher. With no saved login it asks for an access key and looks it up: a staff key (the
 * institute's own, level 1, or a teacher's, level 3) opens MainTab, a parent's key opens MainListTab
 * for that child. The login is kept in the BUCHOEONANIS575 prefs: iLevel and myAccessKey, and for a
 * parent the child's fields that MainList reads back. With a saved login the key is looked up again
 * without asking (the first child's for a parent). The extras of a push's notification are handed on
 * to MainListTab, which opens the tab they name.
 */
public class Intro extends Activity {
	AndromedaApplication myApp = null;
	SnsProgress mSnsProgress = null;
	Handler mHandler = null;
	boolean bKeyScreen = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (AndromedaApplication) getApplication();

		// Mode 0 is MODE_PRIVATE.
		SharedPreferences pref = getSharedPreferences("BUCHOEONANIS575", 0);
		myApp.bNameSort = pref.getBoolean("bNameSort", false);
		int level = pref.getInt("iLevel", 0);
		String keys = pref.getString("myAccessKey", "");

		// Handler() binds to this (UI) thread's looper, so login threads post here. what 0 carries
		// the Intent to open, 1 means a wrong key, 3 means no server.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Every answer stops the spinner started by lookup.
				mSnsProgress.stop();
				switch (msg.what) {
				case 0:
					startActivity((Intent) msg.obj);
					finish();
					break;
				case 1:
				case 3:
					// After a failed saved login the key screen is put up first, so the dialog
					// sits over it. It is never rebuilt while already shown.
					if (!bKeyScreen)
						showKeyScreen();
					new AlertDialogBuilder(Intro.this)
							.setTitle("Warning")
							.setMessage(getResources().getString(msg.what == 1 ? R.string.wrongkey : R.string.serverunavailable))
							.setPositiveButton(getResources().getString(R.string.confirm), null)
							.show();
					break;
				}
			}
		};

		// Both a level and a key are needed to skip the key screen.
		if (level != 0 && keys.length() > 0) {
			setContentView(R.layout.intro_sn);
			// Only the first of "_"-joined keys is looked up: "A_B" gives "A". For a parent that
			// is the first child.
			lookup(keys.split("_")[0], level);
		} else {
			showKeyScreen();
		}
	}

	void showKeyScreen() {
		bKeyScreen = true;
		setContentView(R.layout.intro);
		final EditText keyinput = (EditText) findViewById(R.id.keyinput);
		findViewById(R.id.btn_ok).setOnClickListener(v -> {
			String key = keyinput.getText().toString().trim();
			if (key.length() == 0) {
				new AlertDialogBuilder(Intro.this)
						.setMessage(getResources().getString(R.string.accesskey))
						.setPositiveButton(getResources().getString(R.string.confirm), null)
						.show();
				return;
			}
			lookup(key, 0);
		});
	}

	// savedLevel is 0 for a key just typed; a saved login is looked up as what it was.
	void lookup(final String key, final int savedLevel) {
		mSnsProgress = new SnsProgress(this);
		mSnsProgress.start();
		new Thread(() -> {
			// Saved level 5 goes straight to the parent lookup, and any other level tries staff
			// first. A non-staff key is tried as a parent's only when typed; a saved staff key
			// that fails reports a wrong key.
			int what = savedLevel == 5 ? parentLogin(key, false) : staffLogin(key);
			if (what == 1 && savedLevel == 0)
				what = parentLogin(key, true);
			// 0 means the login has already posted its Intent.
			if (what != 0)
				mHandler.sendEmptyMessage(what);
		}).start();
	}

	// 0 when MainTab is on its way, 1 when the key is no staff key, 3 when the server cannot be reached.
	int staffLogin(String key) {
		String result = DBHandler.SelectInstituteInfoByKey("http://dbserver.example", key);
		if ("".equals(result))
			return 3;
		NodeList rows = Helper.getXMLNodeList(result);
		// No rows means no staff key (1). For a typed key this leads on to the parent lookup.
		if (rows == null || rows.getLength() == 0)
			return 1;
		// a0 institute id, a1 name, a2 student limit, a3 start date (yyyyMM), a4 customization,
		// a5 level (1 or 3), a6 manager id (-1 for the institute's key), a7 manager name,
		// a8 and a9 the institute's customer id and key for payment reminders
		NamedNodeMap a = rows.item(0).getAttributes();
		int instituteID = Integer.parseInt(a.item(0).getNodeValue());
		int level = Integer.parseInt(a.item(5).getNodeValue());
		int managerID = Integer.parseInt(a.item(6).getNodeValue());

		// Level 1 gets every class of the institute. Others get only the classes of their manager
		// id.
		String divisionInfo = level == 1
				? DBHandler.SelectDivisionInfoByInstitute("http://dbserver.example", instituteID, level)
				: DBHandler.SelectDivisionInfoByManager("http://dbserver.example", managerID, level);
		String studentXml = DBHandler.SelectInstitutesInfoData("http://dbserver.example", instituteID, myApp.bNameSort, key, level);
		// If either reply is empty, the answer is 3 and nothing is set or saved.
		if ("".equals(divisionInfo) || "".equals(studentXml))
			return 3;

		// App state is set only after all three lookups succeeded.
		myApp.iLevel = level;
		myApp.myInstituteAccessKey = key;
		myApp.myInstituteName = a.item(1).getNodeValue();
		myApp.Customization = Integer.parseInt(a.item(4).getNodeValue());
		myApp.custId = a.item(8).getNodeValue();
		myApp.custKey = a.item(9).getNodeValue();
		myApp.ManagerName = a.item(7).getNodeValue();
		myApp.t_student_data_xml = studentXml;

		SharedPreferences.Editor ed = getSharedPreferences("BUCHOEONANIS575", 0).edit();
		ed.putInt("iLevel", level);
		ed.putString("myAccessKey", key);
		// commit writes synchronously, which is acceptable here on the login thread.
		ed.commit();

		Intent i = new Intent(this, MainTab.class);
		i.putExtra("InstituteID", instituteID);
		i.putExtra("InstituteLimit", Integer.parseInt(a.item(2).getNodeValue()));
		i.putExtra("InstituteStartDate", a.item(3).getNodeValue());
		i.putExtra("divisionInfo", divisionInfo);
		i.putExtra("ManagerID", managerID);
		mHandler.sendMessage(Message.obtain(mHandler, 0, i));
		return 0;
	}

	// The same lookup as MainList's child switch. A new login is saved and its push token registered.
	int parentLogin(String key, boolean bNew) {
		String result = DBHandler.SelectStudentInfoByKeyQ("http://dbserver.example", key, 5);
		// The second lookup is tried only when the first gives an empty reply.
		if ("".equals(result))
			result = DBHandler.SelectStudentInfoByKey("http://dbserver.example", key, 5);
		if ("".equals(result))
			return 3;
		NodeList rows = Helper.getXMLNodeList(result);
		if (rows == null || rows.getLength() == 0)
			return 1;
		// a0 student id, a1 name, a2 division id, a3 division name, a4 institute id
		NamedNodeMap a = rows.item(0).getAttributes();
		final int studentID = Integer.parseInt(a.item(0).getNodeValue());
		String studentName = a.item(1).getNodeValue();
		final int divisionID = Integer.parseInt(a.item(2).getNodeValue());
		final int instituteID = Integer.parseInt(a.item(4).getNodeValue());

		// a0 institute name, a1 customization
		NodeList inst = Helper.getXMLNodeList(DBHandler.SelectInstituteInfoOnlyByID("http://dbserver.example", instituteID, 5));
		// A missing institute row counts as server trouble (3), not as a wrong key.
		if (inst == null || inst.getLength() == 0)
			return 3;
		myApp.iLevel = 5;
		myApp.myInstituteName = inst.item(0).getAttributes().item(0).getNodeValue();
		myApp.Customization = Integer.parseInt(inst.item(0).getAttributes().item(1).getNodeValue());

		// Only a typed key is saved and registered. A saved login keeps its stored fields as they
		// are.
		if (bNew) {
			SharedPreferences.Editor ed = getSharedPreferences("BUCHOEONANIS575", 0).edit();
			ed.putInt("iLevel", 5);
			ed.putString("myAccessKey", key);
			ed.putString("myStudentName", studentName);
			ed.putString("myStudentID", "" + studentID);
			ed.putString("myDivisionID", "" + divisionID);
			ed.putString("myInstituteID", "" + instituteID);
			ed.commit();

			FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
				@Override
				public void onSuccess(InstanceIdResult instanceIdResult) {
					final String regId = instanceIdResult.getToken();
					// An empty token is not registered. UTF-8 is always supported, so the token is
					// always sent encoded.
					if (!"".equals(regId)) {
						new Thread(() -> {
							String strReId = regId;
							try {
								strReId = URLEncoder.encode(regId, "UTF-8");
							} catch (UnsupportedEncodingException e) {
							}
							DBHandler.InsertPushItem("http://dbserver.example", strReId, studentID, divisionID, instituteID);
						}).start();
					}
				}
			});
		}

		Intent i = new Intent(this, MainListTab.class);
		// bFromPush, ct, aid, bTabBulletin, ToALL and bQna when a push's notification started this
		i.putExtras(getIntent());
		i.putExtra("StudentName", studentName);
		i.putExtra("StudentKey", key);
		i.putExtra("StudentID", studentID);
		i.putExtra("DivisionID", divisionID);
		i.putExtra("DivisionName", a.item(3).getNodeValue());
		i.putExtra("InstituteID", instituteID);
		mHandler.sendMessage(Message.obtain(mHandler, 0, i));
		return 0;
	}
}
