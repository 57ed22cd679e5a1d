/*
 * Shows one manager's details and lets the user edit the name, regenerate the access key, set a
 * three-digit worker key, share or copy the key, open a monthly roster page, delete the manager,
 * and add or remove the divisions mapped to that manager. onCreate reads the manager fields and a
 * full division list, as XML, from the launching intent. resetDivisions then fetches the current
 * mappings from the server and rebuilds the on-screen list. Each server call runs on a new thread
 * and reports back either through runOnUiThread or through numbered messages to mMainHandler,
 * which starts and stops the progress indicator and shows failure dialogs. bModified records any
 * successful change so the activity can return RESULT_OK.
 */
package com.lorriza.buchoeonanis.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.lorriza.buchoeonanis.AndromedaApplication;
import com.lorriza.buchoeonanis.DBHandler;
import com.lorriza.buchoeonanis.Helper;
import com.lorriza.buchoeonanis.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Pattern;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ManagerInfo extends Activity implements View.OnClickListener {

	/**
	 * Every division the manager could be mapped to, parsed from the intent's divisionInfo in
	 * onCreate; divisionIDs[i] and divisionNames[i] describe the same division.
	 */
	public int[] divisionIDs = null;
	public String[] divisionNames = null;
	public int divisionCount = 0;
    /**
     * Divisions currently mapped to this manager, filled by resetDivisions from the server reply.
     * The three cur_ arrays are parallel: index i gives one mapping's division id, mapping id and
     * name.
     */
    public int[] cur_divisionIDs = null;
    public int[] cur_mappingIDs = null;
    public String[] cur_divisionNames = null;
    public int cur_divisionCount = 0;

	public int myInstituteID = -1;
	public int myManagerID = -1;

	public int mSelect = 0;
	public int cur_mSelect = 0;

	/**
	 * Set by handler message 1 just before finishing after a successful manager delete.
	 */
	public boolean bDelete = false;
	/**
	 * Set after any successful server change; onBackPressed and the finishing handler messages use
	 * it to return RESULT_OK.
	 */
	public boolean bModified = false;

	public int managerID = -1;
	public String managerName = "";
	public String managerKey = "";
	public String managerWorkerKey = "";

	public TextView tvname, tvkey, tvatkey;

	AndromedaApplication myApp = null;
	public int p_length = 0;
	/**
	 * Holds the last reply from SelectManagerInfoList, written on the resetDivisions worker
	 * thread.
	 */
	public String xml = "";
	public String checkerCount = "";
	public String student_data_xml;

	/**
	 * Created at the end of onCreate. It receives codes 0, 1, 2, 3, 4 and 7 from worker threads
	 * and dialogs and handles them on the main thread.
	 */
	private Handler mMainHandler = null;
	/**
	 * Set true when message 4 starts a progress indicator and false when a result arrives; only
	 * the modify and delete paths check it before starting.
	 */
	boolean isWorking = false;

	SnsProgress mSnsProgress = null;

	@Override
	protected void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only iLevel and divisionInfo are kept across recreation; the division arrays are rebuilt
		// in onCreate.
		outState.putInt("iLevel", myApp.iLevel);
		outState.putString("divisionInfo", divisionInfo);
	}
	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		myApp.iLevel = savedInstanceState.getInt("iLevel", myApp.iLevel);
		divisionInfo = savedInstanceState.getString("divisionInfo");
	}

	@Override
    public void onClick(View v) {

        if (v.getId() == R.id.btnCopy) {
            // The Android link uses the running package name, so it follows whichever build is
            // installed.
            String storeUrl = "https://play.google.com/store/apps/details?id=" + this.getPackageName();
            String storeUrl2 = "id849690720";
            //특정앱 이름 등으로 분기 하려면 여기에 추가 해야 한다.
            if(myApp.myInstituteName.contains("씨앤씨")){
                storeUrl2 = "id1113038052";
            }
            // Builds a plain-text invitation with the manager's name, current key and both store
            // links, then offers it through the system share chooser.
            String text = "안녕하세요.\n" + managerName + " 선생님 인증키는\n\n" + managerKey + " 입니다.\n\n" +
                    "아직 앱을 설치하지 않으셨다면\n" +
                    "아래 링크를 클릭하여\n" +
                    "어플 설치 후 로그인 부탁드립니다.\n" +
                    "(핸드폰 기종에 맞는 링크를 터치해 주세요.)\n\n";
            text += " - 삼성, LG 폰 등 (안드로이드)\n" + storeUrl + "\n\n";
            text += " - 아이폰 (iOS)\n" + "https://apps.apple.com/app/" + storeUrl2 + "\n\n";
            text += " *아이폰 앱에서 이름 란은\n입력하지 않으셔도 됩니다.\n";

            Intent msg = new Intent();
            msg.setAction(android.content.Intent.ACTION_SEND);
            msg.setType("text/plain");
            msg.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(msg, getResources().getString(R.string.choosetosend)));

        }else if (v.getId() == R.id.btnKeycopy) {
			// Copies what is on screen in tvkey, which is updated after each successful key
			// change.
			setClipboard(getApplicationContext(), tvkey.getText().toString());
			Toast.makeText(ManagerInfo.this, getResources().getString(R.string.copytoclipboard), Toast.LENGTH_SHORT).show();
		}else if (v.getId() == R.id.btnKeyChange) {
			// Message 4 starts the progress indicator before the worker thread begins.
			mMainHandler.sendEmptyMessage(4);
			new Thread(new Runnable() { public void run() {
				String rndNumber = "";
				// Builds a new key from institute-derived digits, random characters and a
				// two-digit time value. For example, with institute id 23 the key starts with
				// 23%7=2, then one random character, then 23%10=3, then three random characters,
				// then (millis/10000)%100, which is one digit when below 10.
				rndNumber = myInstituteID % 7 + Helper.RandomStringZGenerator(1) + myInstituteID%10 + Helper.RandomStringZGenerator(3) + (System.currentTimeMillis()/10000) % 100;
				// Every '0' becomes 'Z' and every '5' becomes 'W', including any produced by the
				// random parts.
				rndNumber = rndNumber.replace('0', 'Z');
				rndNumber = rndNumber.replace('5', 'W');
				String xml = "";
				String managerName2 = "";
				try { managerName2 = URLEncoder.encode(managerName, "UTF-8"); } catch (UnsupportedEncodingException e1) {	}

				// The current name is sent URL-encoded together with the new key; managerKey is
				// replaced only when the reply starts with "ok".
				xml = DBHandler.UpdateManager("http://dbserver.example", managerID, managerName2, rndNumber);
				if (xml.startsWith("ok")) {
					managerKey = rndNumber;
					runOnUiThread(new Runnable(){public void run(){
						bModified = true;
						tvkey.setText(managerKey);
						mSnsProgress.stop();
						isWorking = false;
						Toast.makeText(ManagerInfo.this, getResources().getString(R.string.successtomodify), Toast.LENGTH_SHORT).show();
					}});
				} else mMainHandler.sendEmptyMessage(2);
				}}).start();
		}else if (v.getId() == R.id.btnModify) {
			// Names containing a single quote, double quote or backslash are rejected with a
			// dialog before any server call.
			if (tvname.getText().toString().indexOf("'") >= 0 ||
				tvname.getText().toString().indexOf("\"") >= 0 ||
				tvname.getText().toString().indexOf("\\") >= 0) {
				AlertDialogBuilder alt_bld = new AlertDialogBuilder(ManagerInfo.this);
				alt_bld.setTitle(getResources().getString(R.string.info)).setMessage(getResources().getString(R.string.noquotationmark))
					.setPositiveButton(getResources().getString(R.string.confirm), null).show();
				return;
			}

			if (isWorking)return;
			mMainHandler.sendEmptyMessage(4);
			new Thread(new Runnable() { public void run() {

				String xml = "", memberName = "";
				// The view is read on the worker thread, and the name is URL-encoded for the
				// request.
				memberName = tvname.getText().toString();
				String plainName = memberName;
				try { memberName = URLEncoder.encode(memberName, "UTF-8"); } catch (UnsupportedEncodingException e1) { }
				xml = DBHandler.UpdateManager("http://dbserver.example", managerID, memberName, managerKey);

				if (xml.startsWith("ok")) {
					bModified = true;
					// The unencoded text is kept so later share and roster actions encode it again
					// from plain text.
					managerName = plainName;
					runOnUiThread(new Runnable(){public void run(){
						mSnsProgress.stop();
						isWorking = false;
						Toast.makeText(ManagerInfo.this, getResources().getString(R.string.successtomodify), Toast.LENGTH_SHORT).show();
					}});
				} else {
					mMainHandler.sendEmptyMessage(2);
				}

			}}).start();

		}else if (v.getId() == R.id.btnMember_add) {//교사 담당반 추가
			// Lists only the divisions not yet mapped. For example, with divisionIDs {1,2,3} and
			// cur_divisionIDs {2}, the dialog offers 1 and 3, so count is 2.
			int i,j;
			boolean bFound = false;
			int count = 0;
			// Sized for the full list because the unmapped count is not known until the loop ends;
			// the first count entries are then copied into exact-size arrays.
			String[] items_name = new String[divisionIDs.length];
			int[] items_id = new int[divisionIDs.length];
			for (i=0;i<divisionIDs.length;i++) {
				bFound = false;
				for (j=0;j<cur_divisionCount;j++) {
					if (divisionIDs[i] == cur_divisionIDs[j]) {
						bFound = true;
						break;
					}
				}
				if (!bFound) {
					items_name[count]= divisionNames[i];
					items_id[count] = divisionIDs[i];
					count += 1;
				}
			}

			String[] add_items_name = new String[count];
			final int[] add_items_id = new int[count];
			for (i=0;i<count;i++) {
				add_items_name[i] = items_name[i];
				add_items_id[i] = items_id[i];
			}

			AlertDialogBuilder alt_bld = new AlertDialogBuilder(this);
			alt_bld.setTitle(getResources().getString(R.string.chooseone)).setItems(
					add_items_name, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {

							// The item index from the dialog lines up with add_items_id and
							// add_items_name because both were filled in the same order.
							final int add_divisionid = add_items_id[item];
							final String divname = add_items_name[item];

							mMainHandler.sendEmptyMessage(4);
							new Thread(new Runnable() { public void run() {
								String xml = "";
                                String newDivisionName = divname;
								try {
									newDivisionName = URLEncoder.encode(newDivisionName, "UTF-8");
								} catch (UnsupportedEncodingException e1) {

								}
								// The division name is sent URL-encoded along with the manager and
								// division ids.
								xml = DBHandler.InsertMapping ("http://dbserver.example", managerID, add_divisionid, newDivisionName);
								if (xml.startsWith("ok")){
									runOnUiThread(new Runnable(){public void run(){
										mSnsProgress.stop();
										isWorking = false;
										// On success the mapped-division list is fetched again
										// rather than edited locally.
										resetDivisions();
									}});
								} else
								mMainHandler.sendEmptyMessage(7);
							}}).start();
						}
					}).setNegativeButton(getResources().getString(R.string.cancel), null).show();
		}else if (v.getId() == R.id.btnDelete) {
			AlertDialogBuilder alt_bld = new AlertDialogBuilder(ManagerInfo.this);
			alt_bld.setMessage(getResources().getString(R.string.askdelete)).setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					// The isWorking check comes after the confirm dialog, so a second tap during a
					// running request does nothing.
					if (isWorking)return;
					mMainHandler.sendEmptyMessage(4);
					new Thread(new Runnable() { public void run() {

						String xml = "";
						xml = DBHandler.DeleteManager("http://dbserver.example", managerID, myInstituteID, managerKey);
						if (xml.startsWith("ok")){
							// Message 1 stops the progress indicator, sets bDelete and finishes
							// with RESULT_OK; a failure sends message 3 instead.
							mMainHandler.sendEmptyMessage(1);
						} else mMainHandler.sendEmptyMessage(3);
					}}).start();
				}
			}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			}).show();
		}else if (v.getId() == R.id.btnAttModify) {
			final LinearLayout linear = (LinearLayout) View.inflate(ManagerInfo.this, R.layout.groupadd_dialog, null);
			final EditText editText = (EditText) linear.findViewById(R.id.et_content);

			// The length filter and numeric input type limit the worker key to at most three
			// digits.
			int maxLength = 3;
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(maxLength);
			editText.setText(managerWorkerKey);
			editText.setFilters(FilterArray);
			editText.setInputType(InputType.TYPE_CLASS_NUMBER);
			AlertDialogBuilder alt_bld = new AlertDialogBuilder(ManagerInfo.this);
			alt_bld.setTitle(getResources().getString(R.string.simplemodify)).setMessage(getResources().getString(R.string.modifyworkerkey)).setView(linear)
				.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mMainHandler.sendEmptyMessage(4);
						new Thread(new Runnable() { public void run() {
							String xml = "";
							String workerkey = editText.getText().toString();
							// Pads the key on the left with zeros to exactly three characters: ""
							// becomes "000", "7" becomes "007" and "42" becomes "042".
							if (workerkey.length() == 0) workerkey = "000";
							else if (workerkey.length() == 1) workerkey = "00" + workerkey;
							else if (workerkey.length() == 2) workerkey = "0" + workerkey;
							xml = DBHandler.UpdateManagerWorkerKey("http://dbserver.example", myInstituteID, managerID, managerKey, workerkey);
							if (xml.startsWith("ok")) {
								bModified = true;
								managerWorkerKey = workerkey;
								runOnUiThread(new Runnable() { public void run() {
									tvatkey.setText(managerWorkerKey);
									mSnsProgress.stop();
									isWorking = false;
									Toast.makeText(ManagerInfo.this, getResources().getString(R.string.successtomodify),Toast.LENGTH_SHORT).show();
								}});
							} else {
								mMainHandler.sendEmptyMessage(2);
							}
						}}).start();
					}
				}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			}).show();
		}else if (v.getId() == R.id.btnRoster) {
			// Builds a relative page address for InfoView, with the institute and manager names
			// URL-encoded and mid left empty.
			String urlSuffix;
			String InstituteName2 = myApp.myInstituteName;
			String managerName2 = managerName;
			try {
				InstituteName2 = URLEncoder.encode(InstituteName2, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
			}
			try {
				managerName2 = URLEncoder.encode(managerName2, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
			}

			Calendar cal = Calendar.getInstance(); //현재 날짜/시간 등의 각종 정보 얻기
			int lYear = cal.get(Calendar.YEAR);
			// Calendar.MONTH counts from zero, so 1 is added; for March the query carries month=3.
			int lMonth = cal.get(Calendar.MONTH) + 1;

			urlSuffix = "m/dailyworkerview.php?showtitle=0&iid=" + myInstituteID + "&ilevel=" + myApp.iLevel + "&k=" + myApp.myInstituteAccessKey + "&mid=" + "" +
				"&iname=" + InstituteName2 + "&managerName=" + managerName2 + "&tmid=" + managerID + "&year=" + lYear + "&month=" + lMonth;
			Intent intent = new Intent(ManagerInfo.this, InfoView.class);
			intent.putExtra("URL", urlSuffix);
			// Passes the relative address and the ForceBack flag to InfoView; what InfoView does
			// with them is up to that class.
			intent.putExtra("ForceBack", true);
			startActivity(intent);

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manager_info);
		myApp = (AndromedaApplication) getApplication();

		tvname = (TextView) findViewById(R.id.memberName);
		tvname.setText("");
		tvname.clearFocus();//포커스 해제

		// The keyboard is kept hidden on entry, and any already-focused view has its soft input
		// dismissed.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		View nowFocus = getCurrentFocus();
		if (nowFocus != null) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(nowFocus.getWindowToken(), 0);
		}
		mSelect = 0;

		Intent intent = getIntent();
		if (intent != null) {
			myInstituteID = intent.getIntExtra("InstituteID", myInstituteID);
			// managerID falls back to myManagerID, which is -1, when the extra is missing.
			managerID = intent.getIntExtra("ManagerID", myManagerID);
			managerName = intent.getStringExtra("ManagerName");
			divisionInfo = intent.getStringExtra("divisionInfo");
			managerKey = intent.getStringExtra("ManagerKey");
			managerWorkerKey = intent.getStringExtra("WorkerKey");

			tvname = (TextView) findViewById(R.id.memberName);
			tvname.setText(managerName);
			tvkey = (TextView) findViewById(R.id.memberKey);
			tvkey.setText(managerKey);
			tvatkey = (TextView) findViewById(R.id.checkerCount);
			tvatkey.setText(managerWorkerKey);

			ArrayList<DivisionData> a_divisionData = new ArrayList<DivisionData>();
			try {
				NodeList docNodes;
				// Each node's first attribute is read as the division id and its second as the
				// name, by position. Any exception ends parsing silently, so the arrays hold
				// whatever was read before the failure, possibly nothing.
				docNodes = Helper.getXMLNodeList(divisionInfo);
				if ((docNodes == null) || (docNodes.getLength() == 0)) {
				} else {
					for (int i = 0; i < docNodes.getLength(); i++) {

						Node node = docNodes.item(i);
						NamedNodeMap elementMap = node.getAttributes();
						Node nameNode0 = elementMap.item(0);
						Node nameNode1 = elementMap.item(1);

						final DivisionData d = new DivisionData();
						d.divisionID = Integer.parseInt(nameNode0.getNodeValue());
						d.divisionName = nameNode1.getNodeValue();
						a_divisionData.add(d);
					}
				}
			} catch (Exception e) {

			}
			// Copies the parsed list into the parallel arrays that the add dialog and
			// resetDivisions compare against.
			divisionCount = a_divisionData.size();
			divisionIDs = new int[divisionCount];
			divisionNames = new String[divisionCount];

			for (int i=0;i<divisionCount;i++) {
				divisionIDs[i] = a_divisionData.get(i).divisionID;
				divisionNames[i] = a_divisionData.get(i).divisionName;
			}
			mSelect = 0;
		}

		Button defaultbtn = null;
		defaultbtn = (Button) findViewById(R.id.btnKeycopy);
		defaultbtn.setOnClickListener(this);

        defaultbtn = (Button) findViewById(R.id.btnCopy);
        defaultbtn.setOnClickListener(this);

		defaultbtn = (Button) findViewById(R.id.btnModify);
		defaultbtn.setOnClickListener(this);

		defaultbtn = (Button) findViewById(R.id.btnDelete);
		defaultbtn.setOnClickListener(this);

		defaultbtn = (Button) findViewById(R.id.btnKeyChange);
		defaultbtn.setOnClickListener(this);

		defaultbtn = (Button) findViewById(R.id.btnMember_add);
		defaultbtn.setOnClickListener(this);

		defaultbtn = (Button) findViewById(R.id.btnAttModify);
		defaultbtn.setOnClickListener(this);

		defaultbtn = (Button) findViewById(R.id.btnRoster);
		defaultbtn.setOnClickListener(this);

		// resetDivisions creates and starts its own progress indicator, so it does not need
		// mMainHandler, which is assigned below.
		resetDivisions();

		isWorking = false;
		mMainHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Code 0 finishes with RESULT_OK without marking a delete; no sender of 0 appears
				// in this file.
				if (msg.what == 0) {
					mSnsProgress.stop();
					isWorking = false;
					bDelete = false;
					bModified = true;
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					finish();
				} else if (msg.what == 1) {
					mSnsProgress.stop();
					isWorking = false;
					bDelete = true;
					bModified = true;
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					finish();
				} else if (msg.what == 2) {
					mSnsProgress.stop();
					isWorking = false;
					AlertDialogBuilder alt_bld = new AlertDialogBuilder(ManagerInfo.this);
					alt_bld.setTitle(getResources().getString(R.string.wrong)).setMessage(getResources().getString(R.string.failtomemberinfomodify))
						.setPositiveButton(getResources().getString(R.string.confirm), null).show();
				} else if (msg.what == 4) {
					isWorking = true;
					mSnsProgress = new SnsProgress(ManagerInfo.this);
					mSnsProgress.start();
				} else if (msg.what == 3) { //선생님 삭제 오류
					mSnsProgress.stop();
					isWorking = false;
					AlertDialogBuilder alt_bld = new AlertDialogBuilder(ManagerInfo.this);
					alt_bld.setTitle(getResources().getString(R.string.wrong)).setMessage(getResources().getString(R.string.failtodelete))
						.setPositiveButton(getResources().getString(R.string.confirm), null).show();
				}else if (msg.what == 7) { //담당반 추가 오류
					mSnsProgress.stop();
					isWorking = false;
					AlertDialogBuilder alt_bld = new AlertDialogBuilder(ManagerInfo.this);
					alt_bld.setTitle(getResources().getString(R.string.wrong)).setMessage(getResources().getString(R.string.failtoadd))
							.setPositiveButton(getResources().getString(R.string.confirm), null).show();
				}
			}
		};
		// Replaces any filters on the name field with filterAlphaNum only.
		InputFilter[] special = { filterAlphaNum };
		EditText inputfilterEditText = (EditText) findViewById(R.id.memberName);
		inputfilterEditText.setFilters(special);

		}
	public InputFilter filterAlphaNum = new InputFilter() {
		// Compiles Helper.SPECIAL_CHARACTERS on every edit. If the whole inserted text matches,
		// the edit is dropped by returning "" and a toast is shown; returning null keeps the input
		// unchanged.
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			Pattern ps = Pattern.compile(Helper.SPECIAL_CHARACTERS);

			if (ps.matcher(source).matches())
			{	Toast.makeText(ManagerInfo.this, getResources().getString(R.string.nospecialcharacters), Toast.LENGTH_SHORT).show();
				return "";
			}
			return null;
		}
	};

	/**
	 * Division XML passed in by the intent and saved across recreation.
	 */
	public String divisionInfo="";
	public void resetDivisions () {
		// Starts its own progress indicator, independent of message 4 and isWorking.
		mSnsProgress = new SnsProgress(ManagerInfo.this);
		mSnsProgress.start();
		final Activity activity = this;
		new Thread(new Runnable(){public void run(){
			// The reply is stored in the xml field and parsed on this worker thread; only the view
			// updates run on the main thread.
			xml = DBHandler.SelectManagerInfoList ("http://dbserver.example", myInstituteID, myApp.myInstituteAccessKey, managerID);

		try {
			NodeList docNodes;
			docNodes = Helper.getXMLNodeList(xml);
			// With no mappings the list is cleared, and the add button is enabled only if the full
			// division list is non-empty.
			if ((docNodes == null) || (docNodes.getLength() == 0)) {
				cur_divisionCount = 0;
				runOnUiThread(new Thread(new Runnable(){public void run(){
					int m_total = divisionIDs.length;
					((LinearLayout) findViewById(R.id.multidivision)).removeAllViews();
					if (m_total == 0) {
						((Button) findViewById(R.id.btnMember_add)).setEnabled(false);
					} else {
						((Button) findViewById(R.id.btnMember_add)).setEnabled(true);
					}
					mSnsProgress.stop();
				}}));
			} else {
				// Attributes are read by position: item 0 is the mapping id, item 1 the division
				// id and item 2 the division name.
				cur_divisionCount = docNodes.getLength();
				cur_divisionIDs = new int[cur_divisionCount];
				cur_divisionNames = new String[cur_divisionCount];
				cur_mappingIDs = new int[cur_divisionCount];

				for (int i = 0; i < docNodes.getLength(); i++) {
					Node node = docNodes.item(i);
					NamedNodeMap elementMap = node.getAttributes();
					Node divisionIdNode = elementMap.item(1);
					Node divisionNameNode = elementMap.item(2);
					Node mappingIdNode = elementMap.item(0);

					cur_divisionIDs[i] = Integer.parseInt(divisionIdNode.getNodeValue());
					cur_divisionNames[i] = divisionNameNode.getNodeValue();
					cur_mappingIDs[i] = Integer.parseInt(mappingIdNode.getNodeValue());
				}

				runOnUiThread(new Thread(new Runnable(){public void run(){
					// Counts divisions from the full list that are not yet mapped. For example,
					// with divisionIDs {1,2,3} and cur_divisionIDs {1,3}, m_check is 1, so the add
					// button stays enabled.
					int m_check = 0;

					for (int i=0;i<divisionIDs.length;i++) {
						boolean m_flag = false;
						for (int j=0;j<cur_divisionIDs.length;j++) {
							if (divisionIDs[i] == cur_divisionIDs[j]) {
								m_flag = true;
								break;
							}
						}
						if (!m_flag) {
							m_check += 1;
						}
					}

					LinearLayout container_layout = (LinearLayout) findViewById(R.id.multidivision);
					container_layout.removeAllViews();

					// Builds one horizontal row per mapping, with the name taking the remaining
					// width and a delete button to its right.
					for (int i = 0; i < cur_divisionIDs.length; i++) {
						final int f_cur_divisionID = cur_divisionIDs[i];
						final int f_cur_mappingID = cur_mappingIDs[i];
						LinearLayout linear = new LinearLayout(activity);
						linear.setOrientation(LinearLayout.HORIZONTAL);
						linear.setGravity(Gravity.CENTER_VERTICAL);
						linear.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

						TextView tVDivision = new TextView(activity);
						tVDivision.setText(cur_divisionNames[i]);
						tVDivision.setGravity(Gravity.LEFT);
						float dp = activity.getResources().getDisplayMetrics().density;
						// Converts 10 dp to pixels and rounds to the nearest pixel; at density 2.0
						// that is 20 pixels.
						tVDivision.setPadding((int) (10 * dp + 0.5f), 0, 0, 0);
						tVDivision.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
						tVDivision.setTextColor(Color.parseColor("#6e6e6f"));
						tVDivision.setLayoutParams(
								new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

						Button imageButton = new Button(activity);//삭제 버튼
						imageButton.setBackgroundResource(R.drawable.sel_member_delete);
						LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						param.setMargins((int) (5 * dp + 0.5f), 0, 0, 0);
						imageButton.setLayoutParams(param);

						imageButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AlertDialogBuilder alt_bld = new AlertDialogBuilder(ManagerInfo.this);
								alt_bld.setTitle(getResources().getString(R.string.askdelete))
										.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												mMainHandler.sendEmptyMessage(4);
												new Thread(new Runnable() { public void run() {
													String xml;
													// The mapping id, manager id and division id are
													// captured per row so each button deletes its own
													// mapping. On success the list reloads; on failure
													// message 3 shows the delete-failure dialog.
													xml = DBHandler.DeleteMapping("http://dbserver.example", f_cur_mappingID, managerID, f_cur_divisionID );
													if (xml.startsWith("ok")) {
														runOnUiThread(new Runnable(){public void run(){
															mSnsProgress.stop();
															isWorking = false;
															resetDivisions();
														}});
													} else mMainHandler.sendEmptyMessage(3);
												}}).start();
											}
										}).setNegativeButton(getResources().getString(R.string.cancel), null).show();
							}
						});
						linear.addView(tVDivision);
						linear.addView(imageButton);

						container_layout.addView(linear);
					}

					// The add button is disabled when every division is already mapped.
					if (m_check == 0) {
						((Button) findViewById(R.id.btnMember_add)).setEnabled(false);
					} else {
						((Button) findViewById(R.id.btnMember_add)).setEnabled(true);
					}
					mSnsProgress.stop();
				}}));
			}
		} catch (Exception e) {
			// A parse failure only stops the progress indicator and leaves the previous list on
			// screen.
			mSnsProgress.stop();
		}
		}}).start();
	}

	@Override
	public void onBackPressed() {
		// After any successful change, sets RESULT_OK and finishes before the default back
		// handling also runs.
		if (bModified) {
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		}
		super.onBackPressed();

	}

	public void setClipboard(Context context, String text) {
		// Places the text on the system clipboard as a plain-text clip with a fixed label.
		ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("Copied Text", text);
		clipboard.setPrimaryClip(clip);
	}

}
