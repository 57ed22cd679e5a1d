/*
 * Shows one student's posts as a paged list, loads pages and newer posts from the server on
 * background threads, and hands each result back to the UI thread through handlers. onCreate
 * fetches the first page. Scrolling onto the trailing "more" row fetches the next page, using the
 * contentID of the last loaded row as the cursor. A refresh fetches posts newer than the top row
 * and puts them in front. Thumbnails are queued with ImageDownloader and matched back to their row
 * by contentID, and results from the writing and content screens patch rows in place before
 * CleanUp reports RESULT_OK or RESULT_CANCELED to the caller.
 */
package com.lorriza.buchoeonanis.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorriza.buchoeonanis.AndromedaApplication;
import com.lorriza.buchoeonanis.DBHandler;
import com.lorriza.buchoeonanis.Helper;
import com.lorriza.buchoeonanis.R;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class MainList extends Activity {
	public static MainList context = null;
	/**
	 * Rows behind listAdapter; the adapter holds this same ArrayList, so changes appear once
	 * setListUpdate posts notifyDataSetChanged. After a full page the last element is a
	 * placeholder row with bMore set.
	 */
	public ArrayList<ContentData> list = null;
	private static final String TAG = "MainList";

	public MainListAdapter listAdapter;
	public ListView mListView;
	public String studentName = "";
	public String studentKey = "";
	/**
	 * -1 means no ID came from the intent or the saved state; the intent reads below fall back to
	 * these initial values.
	 */
	public int studentID = -1;
	public int divisionID = -1;
	public int myInstituteID;
	public String divisionName = "";
	/**
	 * Read only by CleanUp, where true makes the caller receive RESULT_OK.
	 */
	public boolean bModified = false;
	/**
	 * Recomputed in onCreate and onRestoreInstanceState as true exactly when myApp.iLevel is 1 or
	 * 3; it picks the server query, the attribute layout parsed in setContentList, and which
	 * feedback field marks a row.
	 */
	public boolean bAdmin = true;
	public boolean bWriting = false;
	/**
	 * True when the last page came back full, so setContentList appended a "more" placeholder row
	 * after it.
	 */
	private boolean bListAdd = false;
	/**
	 * contentID is the paging cursor: the ID of the last row parsed by setContentList.
	 * oldContentID remembers the cursor of the last page request, so repeated scroll callbacks at
	 * the list end start one fetch per cursor; e.g. after a page ending at ID 500, only the first
	 * callback with contentID 500 starts a thread.
	 */
	private int contentID = 0, oldContentID = 0;
	/**
	 * Post and saved-post counts forwarded to Writing and Contents, updated from their results and
	 * kept in the saved instance state.
	 */
	public int ContentsCount = 0, SaveCount = 0;
	/**
	 * Filled by CleanUp when it refetches the institute data and then copied into
	 * myApp.t_student_data_xml for the caller.
	 */
	public String student_data_xml;
	/**
	 * Set after a post is deleted or saved in the content screen, so CleanUp refetches the
	 * institute data and returns RESULT_OK.
	 */
	public boolean bForceUpdate = false;
	AndromedaApplication myApp = null;

	/**
	 * Last loader thread started; CleanUp and onDestroy interrupt it if it is still running.
	 */
	Thread mThread = null;
    /**
     * Created in onCreate on the UI thread, so Runnables posted to it from worker threads run on
     * the UI thread.
     */
    private Handler listHandler = null;

	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult.
	 */
	private static final int WRITING = 0;
	private static final int CONTENT = 2;

	/**
	 * Passed in by the intent, kept across recreation and handed back unchanged in CleanUp's
	 * result intent.
	 */
	String divisionInfo = "";

	@Override
	public void onResume() {
		super.onResume();
		// Clears every notification posted by the app whenever this list comes to the front.
		NotificationManager nm = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		// myApp.bRefresh is an app-wide request for newer posts; it is cleared after the fetch
		// thread starts so one request triggers one update.
		if (myApp.bRefresh) {
			startThreadUpdateItem();
			myApp.bRefresh = false;
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An intent carrying Refresh=true delivered to the running activity fetches posts newer
		// than the top row.
		if (intent.getBooleanExtra("Refresh", false)) {
			myApp.bRefresh = true;
			startThreadUpdateItem();
			myApp.bRefresh = false;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only scalar state is saved; the list rows are not, so a recreated activity reloads its
		// first page from onCreate.
		outState.putInt("InstituteID", myInstituteID);
		outState.putString("StudentName", studentName);
		outState.putString("StudentKey", studentKey);
		outState.putInt("StudentID", studentID);
		outState.putInt("DivisionID", divisionID);
		outState.putString("DivisionName", divisionName);
		outState.putInt("ContentsCount", ContentsCount);
		outState.putInt("SaveCount", SaveCount);
		outState.putString("divisionInfo", divisionInfo);
		outState.putString("InstituteAccessKey", myApp.myInstituteAccessKey);
		outState.putInt("iLevel", myApp.iLevel);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		myInstituteID = savedInstanceState.getInt("InstituteID", -1);
		studentName = savedInstanceState.getString("StudentName");
		studentKey = savedInstanceState.getString("StudentKey");
		studentID = savedInstanceState.getInt("StudentID", -1);
		divisionID = savedInstanceState.getInt("DivisionID", -1);
		divisionName = savedInstanceState.getString("DivisionName");
		ContentsCount = savedInstanceState.getInt("ContentsCount", 0);
		SaveCount = savedInstanceState.getInt("SaveCount", 0);
		divisionInfo = savedInstanceState.getString("divisionInfo");
		myApp.myInstituteAccessKey = savedInstanceState
				.getString("InstituteAccessKey");
		// The current iLevel is the default, so a bundle without this key leaves the level as it
		// was.
		myApp.iLevel = savedInstanceState.getInt("iLevel", myApp.iLevel);
		if (myApp.iLevel == 1 || myApp.iLevel == 3)
			bAdmin = true;
		else
			bAdmin = false;
	}

	/**
	 * Set only from the intent on a fresh start and not put in the saved state, so after
	 * recreation it stays -1 and -1 is forwarded to Writing.
	 */
	int myManagerID = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		myApp = (AndromedaApplication) getApplication();
		// Cleared so the first onResume after creation does not start an update fetch alongside
		// the first-page load started at the end of onCreate.
		myApp.bRefresh = false;
		
		bWriting = false;

        listHandler = new Handler();

		// A fresh start reads the launching intent; a recreated activity reads the same keys from
		// the bundle that onSaveInstanceState wrote.
		if (savedInstanceState == null) {
			if (myApp.iLevel == 1 || myApp.iLevel == 3)
				bAdmin = true;
			else
				bAdmin = false;

			Intent intent = getIntent();
			if (intent != null) {
				myInstituteID = intent
						.getIntExtra("InstituteID", myInstituteID);
				studentName = intent.getStringExtra("StudentName");
				studentKey = intent.getStringExtra("StudentKey");
				studentID = intent.getIntExtra("StudentID", studentID);
				divisionID = intent.getIntExtra("DivisionID", divisionID);
				divisionName = intent.getStringExtra("DivisionName");
				ContentsCount = intent.getIntExtra("ContentsCount", 0);
				SaveCount = intent.getIntExtra("SaveCount", 0);
				divisionInfo = intent.getStringExtra("divisionInfo");
				myManagerID = intent.getIntExtra("ManagerID", -1);
			}
		} else {
			myInstituteID = savedInstanceState
					.getInt("InstituteID", -1);
			studentName = savedInstanceState.getString("StudentName");
			studentKey = savedInstanceState.getString("StudentKey");
			studentID = savedInstanceState.getInt("StudentID", -1);
			divisionID = savedInstanceState.getInt("DivisionID", -1);
			divisionName = savedInstanceState.getString("DivisionName");
			// This read defaults to 1 and the read further down uses the result as its default, so
			// a bundle without iLevel ends at level 1 and bAdmin true.
			myApp.iLevel = savedInstanceState.getInt("iLevel", 1);
			ContentsCount = savedInstanceState.getInt("ContentsCount", 0);
			SaveCount = savedInstanceState.getInt("SaveCount", 0);
			divisionInfo = savedInstanceState.getString("divisionInfo");
			myApp.myInstituteAccessKey = savedInstanceState
					.getString("InstituteAccessKey");
			myApp.iLevel = savedInstanceState.getInt("iLevel", myApp.iLevel);
			if (myApp.iLevel == 1 || myApp.iLevel == 3)
				bAdmin = true;
			else
				bAdmin = false;
		}

		// Receives results from the add-child and switch-child worker threads: 0 key already
		// stored, 1 unknown key, 2 child added, 3 server unavailable, 5 show the spinner, 6 open
		// the chosen child. Message 5 creates the SnsProgress that the other cases stop, so it has
		// to be sent before any of them.
		mMainHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					mSnsProgress.stop();
					new AlertDialogBuilder(
							MainList.this)
							.setTitle(
									getResources().getString(
											R.string.wrong))
							.setMessage(
									getResources().getString(
											R.string.alreadyregisered))
							.setPositiveButton(
									getResources().getString(
											R.string.confirm), null).show();
					break;
				case 1:
					mSnsProgress.stop();
					new AlertDialogBuilder(
							MainList.this)
							.setTitle(
									getResources().getString(
											R.string.wrong))
							.setMessage(
									getResources().getString(
											R.string.wrongkey))
							.setPositiveButton(
									getResources().getString(
											R.string.confirm), null).show();
					break;
				case 2:
					mSnsProgress.stop();
					Toast.makeText(MainList.this,
							getResources().getString(R.string.addsuccess),
							Toast.LENGTH_SHORT).show();
					// The switch button appears once a second child has been added.
					final Button btnSwitch1 = (Button) (findViewById(R.id.btnSwitch));
					btnSwitch1.setVisibility(View.VISIBLE);
					break;
				case 3:
					mSnsProgress.stop();
					// Confirming this dialog closes the activity, because the switch flow got no
					// answer from either query.
					new AlertDialogBuilder(
							MainList.this)
							.setTitle("Warning")
							.setMessage(
									getResources().getString(
											R.string.serverunavailable))
							.setPositiveButton(
									getResources().getString(
											R.string.confirm),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											MainList.this.finish();
										}
									}).show();
					break;
				case 5:
					mSnsProgress = new SnsProgress(MainList.this);
					mSnsProgress.start();
					break;
				case 6:
					// switchStudentID and the other switch fields were written by the worker
					// thread before it sent message 6; they become the extras of the new
					// MainListTab.
					mSnsProgress.stop();
					MainList.this.finish();
					Intent intent;

					intent = new Intent(MainList.this,
							MainListTab.class);

					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("StudentName", switchStudentName);
					intent.putExtra("StudentKey", switchKeyRecorded);
					intent.putExtra("StudentID", switchStudentID);
					intent.putExtra("DivisionID", switchDivisionID);
					intent.putExtra("DivisionName", switchDivisionName);
					intent.putExtra("InstituteID", switchmyInstituteID);
					MainList.this.startActivity(intent);
					break;
				}
			}
		};

		// Content view is set after the handlers exist but before any findViewById call.
		setContentView(R.layout.mainlist);
		
		TextView myName = (TextView) findViewById(R.id.name);
		myName.setText(studentName);

		// Opens Writing with the counts and IDs it needs; the new post comes back through
		// onActivityResult under WRITING.
		Button btnWriting = (Button) findViewById(R.id.btnWriting);
		btnWriting.setBackgroundResource(R.drawable.sel_writing);
		btnWriting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainList.this, Writing.class);
				i.putExtra("ContentsCount", ContentsCount);
				i.putExtra("SaveCount", SaveCount);
				i.putExtra("StudentName", studentName);
				i.putExtra("StudentID", studentID);
				i.putExtra("InstituteID", myInstituteID);
				i.putExtra("ManagerID" , myManagerID);
				startActivityForResult(i, WRITING);
			}
		});

		// Add-child and switch-child controls exist only for non-admin levels.
		if (!bAdmin) {
			LinearLayout imgLayout = (LinearLayout) findViewById(R.id.MainLayout);
			LinearLayout btnLayout = (LinearLayout) findViewById(R.id.btnLayout);
			// When bit 0 of the app's Customization flags is set, the button row is taken out of
			// the layout.
			if ((((AndromedaApplication) MainList.this.getApplication()).Customization & 1) != 0) {
				imgLayout.removeView(btnLayout);
			}
			// Stored children are parallel strings in these preferences: names joined by
			// "_And_Ro_", access keys and IDs joined by "_", with position i in each string
			// describing the same child.
			SharedPreferences pref = getSharedPreferences("BUCHOEONANIS575",
					MODE_PRIVATE);
			String multiplekids = pref.getString("myStudentName", "");

			String[] studentNames = multiplekids.split("_And_Ro_");

			final Button btnSwitch = (Button) findViewById(R.id.btnSwitch);

			// E.g. a stored value "A_And_Ro_B" splits into two names, which shows the switch
			// button; a single name leaves it in its layout default.
			if ((studentNames.length < 2)) {
			} else
				btnSwitch.setVisibility(View.VISIBLE);

			btnSwitch.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					SharedPreferences pref = getSharedPreferences(
							"BUCHOEONANIS575", MODE_PRIVATE);
					final String akey = pref.getString("myAccessKey", "");
					String multiplekids = pref.getString("myStudentName", "");

					final String[] studentNames = multiplekids.split("_And_Ro_");

					AlertDialogBuilder builder = new AlertDialogBuilder(
							MainList.this);
					builder.setPositiveButton(
							getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss(); // 닫기
								}
							});

					builder.setIcon(R.drawable.icon);
					builder.setTitle(getResources().getString(R.string.choosekid));
					builder.setItems(studentNames,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

									// The tapped name's position picks the access key at the same
									// position, which depends on both preference strings having
									// been appended in the same order.
									String[] akeyarray = akey.split("_");
									final String keyRecorded = akeyarray[which];
									switchKeyRecorded = akeyarray[which];
									// The spinner is shown before the thread starts; every outcome
									// of the thread sends a message that stops it.
									mMainHandler.sendEmptyMessage(5);
									new Thread(new Runnable() {

										@Override
										public void run() {
											// 실제 업데이트하는 부분.

											String strReturn = DBHandler
													.SelectStudentInfoByKeyQ(
															"http://dbserver1.sample-host.example",
															keyRecorded, 5);

											if (strReturn == "")
												strReturn = DBHandler
														.SelectStudentInfoByKey(
																"http://dbserver1.sample-host.example",
																keyRecorded, 5);

											if (strReturn == "") {
												mMainHandler
														.sendEmptyMessage(3);
											} else {
												NodeList items = Helper
														.getXMLNodeList(strReturn);
												if (items == null
														|| items.getLength() == 0) {
													// A reply with no rows means the key matched no
													// student.
													mMainHandler
															.sendEmptyMessage(1);
												} else {
													NamedNodeMap oAttr = items
															.item(0)
															.getAttributes();

													// Attribute positions in the first row: 0 student
													// ID, 1 student name, 2 division ID, 3 division
													// name, 4 institute ID; a non-numeric ID throws
													// NumberFormatException on this worker thread.
													switchStudentID = Integer
															.parseInt(oAttr
																	.item(0)
																	.getNodeValue());
													switchStudentName = oAttr
															.item(1)
															.getNodeValue();
													switchDivisionID = Integer
															.parseInt(oAttr
																	.item(2)
																	.getNodeValue());
													switchDivisionName = oAttr
															.item(3)
															.getNodeValue();
													switchmyInstituteID = Integer
															.parseInt(oAttr
																	.item(4)
																	.getNodeValue());

													mMainHandler
															.sendEmptyMessage(6);
												}
											}
										}
									}).start();
								}
							});
					builder.show();
				}
			});
			Button btnAdd = (Button) findViewById(R.id.btnAdd);
			btnAdd.setVisibility(View.VISIBLE);
			btnAdd.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dialog input is run through filterAlphaNum so special characters are
					// rejected as they are typed.
					final LinearLayout linear = (LinearLayout) View.inflate(
							MainList.this, R.layout.groupadd_dialog, null);
					((EditText) linear.findViewById(R.id.et_content))
							.setFilters(new InputFilter[] { filterAlphaNum });
					new AlertDialogBuilder(
							MainList.this)
							.setTitle(
									getResources().getString(R.string.addkid))
							.setView(linear)
							.setPositiveButton(
									getResources().getString(R.string.confirm),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();
											// Same spinner protocol as the switch flow: message 5
											// now, a closing message from the worker.
											mMainHandler.sendEmptyMessage(5);
											new Thread(new Runnable() {

												@Override
												public void run() {
													// 실제 업데이트하는 부분.

													String keyRecorded = ((EditText) linear
															.findViewById(R.id.et_content))
															.getText()
															.toString();

													try {
														// The key is URL-encoded before the query, so the
														// encoded form is also what is compared with and
														// appended to myAccessKey.
														keyRecorded = URLEncoder
																.encode(keyRecorded,
																		"UTF-8");
													} catch (UnsupportedEncodingException e1) {
													}

													String strReturn = DBHandler
															.SelectStudentInfoByKeyQ(
																	"http://dbserver1.sample-host.example",
																	keyRecorded,
																	5);
													if (strReturn == "")
														strReturn = DBHandler
																.SelectStudentInfoByKey(
																		"http://dbserver1.sample-host.example",
																		keyRecorded,
																		5);

													// Unlike the switch flow, an empty reply from both
													// queries is shown as a wrong key, not as server
													// unavailable.
													if (strReturn == "") {
														mMainHandler
																.sendEmptyMessage(1);
													} else {
														NodeList items = Helper
																.getXMLNodeList(strReturn);
														if (items == null
																|| items.getLength() == 0) {
															mMainHandler
																	.sendEmptyMessage(1);
														} else {
															NamedNodeMap oAttr = items
																	.item(0)
																	.getAttributes();

															// Same attribute positions as in the switch flow;
															// the division name at position 3 is not kept.
															final int f_additionalStudentID = Integer
																	.parseInt(oAttr
																			.item(0)
																			.getNodeValue());
															final String f_additionalStudentName = oAttr
																	.item(1)
																	.getNodeValue();
															final int f_additionalDivisionID = Integer
																	.parseInt(oAttr
																			.item(2)
																			.getNodeValue());
															oAttr.item(3).getNodeValue();
															final int f_additionalmyInstituteID = Integer
																	.parseInt(oAttr
																			.item(4)
																			.getNodeValue());

															SharedPreferences pref = getSharedPreferences(
																	"BUCHOEONANIS575",
																	MODE_PRIVATE);

															String akey = pref
																	.getString(
																			"myAccessKey",
																			"");

															String multiplekids = pref
																	.getString(
																			"myStudentName",
																			"");
															String studentIDs = pref
																	.getString(
																			"myStudentID",
																			"");

															String divisionIDs = pref
																	.getString(
																			"myDivisionID",
																			"");

															String InstituteIDs = pref
																	.getString(
																			"myInstituteID",
																			"");

															if (akey.equals(""))
																akey = "";

															if (multiplekids.equals(""))
																multiplekids = "";

															if (studentIDs.equals(""))
																studentIDs = "";
															if (divisionIDs.equals(""))
																divisionIDs = "";
															if (InstituteIDs.equals(""))
																InstituteIDs = "";

															String[] akeyarray = akey
																	.split("_");

															boolean bAlreadyRecorded = false;
															// A key already in the stored list is reported with
															// message 0 and nothing is written.
															for (String s : akeyarray) {
																if (s.equals(keyRecorded)) {
																	bAlreadyRecorded = true;
																	break;
																}
															}
															if (bAlreadyRecorded) {
																mMainHandler
																		.sendEmptyMessage(0);
															} else {
																SharedPreferences.Editor ed = pref
																		.edit();

																// Each parallel preference string gets the new
																// child's value, each with its own separator, so
																// positions stay aligned for the switch dialog.
																akey += "_"
																		+ keyRecorded;
																multiplekids += "_And_Ro_"
																		+ f_additionalStudentName;
																studentIDs += "_"
																		+ f_additionalStudentID;
																divisionIDs += "_"
																		+ f_additionalDivisionID;
																InstituteIDs += "_"
																		+ f_additionalmyInstituteID;

																// The preference iLevel is set to 5 when a child is
																// added; myApp.iLevel and bAdmin for this screen are
																// not changed.
																ed.putInt(
																		"iLevel",
																		5);

																ed.putString(
																		"myAccessKey",
																		akey);
																ed.putString(
																		"myStudentName",
																		multiplekids);

																ed.putString(
																		"myStudentID",
																		studentIDs);
																ed.putString(
																		"myDivisionID",
																		divisionIDs);

																ed.putString(
																		"myInstituteID",
																		InstituteIDs);

																// commit writes synchronously, which is done here on
																// the worker thread.
																ed.commit();
																// The success listener is bound to this activity and
																// runs on the main thread, so the token upload to
																// the server is moved onto its own thread together
																// with the new child's student, division and
																// institute IDs.
																FirebaseInstanceId.getInstance().getInstanceId()
																		.addOnSuccessListener(MainList.this, new OnSuccessListener<InstanceIdResult>() {
																			@Override
																			public void onSuccess(InstanceIdResult instanceIdResult) {
																				final String regId = instanceIdResult.getToken();
																				if (!("".equals(regId))) {
																					new Thread(new Runnable() {

																						@Override
																						public void run() {
																							String strReId = regId;

																							try {
																								strReId = URLEncoder.encode(strReId, "UTF-8");
																							} catch (UnsupportedEncodingException e) {
																							}

																							DBHandler.InsertPushItem("http://dbserver1.sample-host.example", strReId, f_additionalStudentID, f_additionalDivisionID, f_additionalmyInstituteID);
																						}
																					}).start();
																				}
																			}
																		});

																// Sent right after the token request is made,
																// without waiting for the token or its upload.
																mMainHandler.sendEmptyMessage(2);
															}

														}
													}
												}
											}).start();

										}
									})
							.setNegativeButton(
									getResources()
											.getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();
										}
									}).show();
				}
			});

		}
		LinearLayout ll = (LinearLayout) findViewById(R.id.llayout);
		// The group-name label is taken out of this screen's layout.
		ll.removeView((TextView) findViewById(R.id.group_name));

		mListView = (ListView) findViewById(R.id.iv_member);
		mListView.setDividerHeight(0);
		list = new ArrayList<ContentData>();
		// The adapter and this activity share the same list object.
		listAdapter = new MainListAdapter(this, list);
		mListView.setAdapter(listAdapter);

		// Loads the first page off the UI thread; its XML reaches handler as message 0.
		mThread = new Thread(initialization);
		mThread.setDaemon(true);
		mThread.start();

		// When the app was opened through a share, the writing screen opens on top right away,
		// with the same extras as the write button.
		if (myApp.fromShare) {
			Intent intent = new Intent(MainList.this, Writing.class);
			intent.putExtra("ContentsCount", ContentsCount);
			intent.putExtra("SaveCount", SaveCount);
			intent.putExtra("StudentName", studentName);
			intent.putExtra("StudentID", studentID);
			intent.putExtra("InstituteID", myInstituteID);
			intent.putExtra("ManagerID" , myManagerID);
			startActivityForResult(intent, WRITING);
		}
	}

	public void setListViewScroll(final View viewMore) {
		// Installed each time a "more" row is bound. When the last visible position equals the
		// item count, the next page is asked for; e.g. 16 items with first visible 10 and 6
		// visible gives 10+6 == 16, so startThreadMoreItem runs.
		mListView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (totalItemCount > 0) {
					if (firstVisibleItem + visibleItemCount == totalItemCount) {
						startThreadMoreItem(viewMore);
					}
				}
			}
		});
	}

	/**
	 * Raw ArrayAdapter with resource 0: getView always inflates mainlist_item itself and binds it
	 * from the shared list.
	 */
	public class MainListAdapter extends ArrayAdapter {
		public LayoutInflater mLi = null;

		public ArrayList<ContentData> mItem;

		public MainListAdapter(Activity context,
				ArrayList<ContentData> aArrayList) {
			super(context, 0, aArrayList);
			mLi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mItem = aArrayList;
		}

		@Override
		public View getView(final int pos, View v, ViewGroup parent) {
			final ContentData dt = mItem.get(pos);

			// Views are recycled between post rows, hidden rows and the "more" row, so every
			// branch below resets the visibilities it may have changed.
			if (v == null) {
				v = mLi.inflate(R.layout.mainlist_item, parent, false);
			}

			if (!dt.bMore) {

				v.findViewById(R.id.layout_item).setVisibility(View.VISIBLE);
				v.findViewById(R.id.layout_more).setVisibility(View.GONE);

				v.findViewById(R.id.iv_ok).setVisibility(View.VISIBLE);
				v.findViewById(R.id.hit_text).setVisibility(View.VISIBLE);
				v.findViewById(R.id.iv_1).setVisibility(View.VISIBLE);
				v.findViewById(R.id.iv_3).setVisibility(View.VISIBLE);

				// Titles starting with the movieupdate text show what follows the dash marker: the
				// substring starts 12 characters after the first of the ten dashes, skipping the
				// dashes and two more characters. Other titles show only the text before the first
				// blank line.
				if (dt.title.startsWith(getResources().getString(
						R.string.movieupdate))) {
					((TextView) v.findViewById(R.id.tv_text)).setText(dt.title
							.substring(dt.title.indexOf("----------") + 12));
				} else if (dt.title.indexOf("\n\n") >= 0) {
					((TextView) v.findViewById(R.id.tv_text)).setText(dt.title
							.substring(0, dt.title.indexOf("\n\n")));
				} else {
					((TextView) v.findViewById(R.id.tv_text)).setText(dt.title);
				}
				
				if (dt.review > 0) {
					((ImageView) v.findViewById(R.id.iv_ok))
							.setBackgroundResource(R.drawable.list_o);

					// View counts are capped at 99; counts of 10 or more follow the label
					// directly, smaller ones get a space, e.g. 150 shows "99" and 7 shows " 7".
					int nCount = dt.review > 99 ? 99 : dt.review;

					if (nCount >= 10) {
						((TextView) v.findViewById(R.id.hit_text))
								.setText(getResources()
										.getString(R.string.views) + nCount);
					} else {
						((TextView) v.findViewById(R.id.hit_text))
								.setText(getResources()
										.getString(R.string.views)
										+ " " + nCount);
					}
				} else {
					((ImageView) v.findViewById(R.id.iv_ok))
							.setBackgroundResource(R.drawable.list_x);
					((TextView) v.findViewById(R.id.hit_text))
							.setText(getResources()
									.getString(R.string.views)
									+ " 0");
				}

				((TextView) v.findViewById(R.id.cal_text))
						.setText(dt.datetime.substring(0, 10));

				// Without a sender the pen icon and the name are hidden; with one, the name is
				// followed by the first three characters of the teacher string.
				if (dt.sender == null || !(dt.sender.length() > 0)) {
					v.findViewById(R.id.iv_3).setVisibility(View.GONE);
					v.findViewById(R.id.writing).setVisibility(View.GONE);
				} else {
					v.findViewById(R.id.iv_3).setVisibility(View.VISIBLE);
					v.findViewById(R.id.writing).setVisibility(View.VISIBLE);
					
					((TextView) v.findViewById(R.id.writing))
					.setText(dt.sender
							+ " "
							+ getResources().getString(R.string.teacher)
									.substring(0, 3));
				}

				// Rows with isSent other than 1 show the save indicator.
				if (dt.isSent == 1)
					v.findViewById(R.id.save_indicator).setVisibility(View.GONE);
				else
					v.findViewById(R.id.save_indicator).setVisibility(
							View.VISIBLE);

				{
					// Admins see the feedback marker when feedback is non-empty; other levels look
					// at feedback2 instead.
					if (bAdmin) {
						if (dt.feedback.length() > 0) {
							((ImageView) v.findViewById(R.id.re_feedback))
									.setVisibility(View.VISIBLE);
						} else {
							((ImageView) v.findViewById(R.id.re_feedback))
									.setVisibility(View.GONE);
						}
					} else {
						if (dt.feedback2.length() > 0) {
							((ImageView) v.findViewById(R.id.re_feedback))
									.setVisibility(View.VISIBLE);
						} else {
							((ImageView) v.findViewById(R.id.re_feedback))
									.setVisibility(View.GONE);
						}
					}
				}

				// bPar == 1 rows always show the marker, using the second icon, and hide the view
				// count and the icons; rows written from this screen by non-admins get bPar 1 in
				// onActivityResult.
				if (dt.bPar == 1) {
					v.findViewById(R.id.re_feedback).setVisibility(View.VISIBLE);

					v.findViewById(R.id.iv_ok).setVisibility(View.GONE);
					v.findViewById(R.id.hit_text).setVisibility(View.GONE);

					v.findViewById(R.id.iv_1).setVisibility(View.GONE);
					v.findViewById(R.id.iv_3).setVisibility(View.GONE);

					((ImageView) v.findViewById(R.id.re_feedback))
							.setImageDrawable(getResources().getDrawable(
									R.drawable.re_icon2));
				} else {
					((ImageView) v.findViewById(R.id.re_feedback))
							.setImageDrawable(getResources().getDrawable(
									R.drawable.re_icon));
				}

				// The row position is stored in the ThumbnailView so imageHandler can find the
				// visible view for a row index.
				ThumbnailView iv = ((ThumbnailView) v.findViewById(R.id.iv_img));

				if (dt.bitmap != null) {
					iv.setThumbnailImage(pos, new BitmapDrawable(dt.bitmap));
				} else {
					iv.setThumbnailImage(pos, null);
				}

				// The listener returns true for every event, so it consumes the touch; only
				// ACTION_UP opens the post.
				v.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							v.setBackgroundColor(0);
						} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							v.setBackgroundColor(0);

							Intent intent;

							// ContentType below 10 opens the normal post screen, 10 and above the
							// survey screen.
							if (dt.ContentType < 10) {
								intent = new Intent(MainList.this, Contents.class);
							} else {
								intent = new Intent(MainList.this,
										SurveyContents.class);
							}

							intent.putExtra("ContentID", dt.contentID);
							intent.putExtra("StudentID", studentID);
							intent.putExtra("InstituteID", myInstituteID);
							intent.putExtra("Title", dt.title);
							intent.putExtra("Date_Time", dt.datetime);
							intent.putExtra("FileName", dt.fileName);
							intent.putExtra("ViewCount", dt.review);
							// Index lets onActivityResult find and patch this row when the screen
							// returns.
							intent.putExtra("Index", pos);
							intent.putExtra("ContentsCount", ContentsCount);
							intent.putExtra("SaveCount", SaveCount);
							intent.putExtra("ContentType", dt.ContentType);
							intent.putExtra("Feedback", dt.feedback);
							intent.putExtra("Feedback2", dt.feedback2);
							intent.putExtra("MorePicCount", dt.morePicCount);
							intent.putExtra("Atc", dt.atc);
							intent.putExtra("IsSent", dt.isSent);
							intent.putExtra("bPar", dt.bPar);
							intent.putExtra("bHidden", dt.bHidden);

							if (pos == 0)
								intent.putExtra("isFirst", true);

							startActivityForResult(intent, CONTENT);
						} else {
							v.setBackgroundColor(0);
						}
						return true;
					}
				});
				
				// Hidden posts of ordinary type replace the title with a fixed notice and hide the
				// thumbnail and info rows; bHidden is set only when parsing the non-admin layout.
				if (dt.ContentType < 10  && dt.bHidden) {
					((TextView) v.findViewById(R.id.tv_text)).setText("숨기기 처리되었습니다.");
					v.findViewById(R.id.iv_img).setVisibility(View.GONE);
					v.findViewById(R.id.info_layout).setVisibility(View.GONE);
					v.findViewById(R.id.list_1).setVisibility(View.GONE);
				}
				else {
					v.findViewById(R.id.iv_img).setVisibility(View.VISIBLE);
					v.findViewById(R.id.info_layout).setVisibility(View.VISIBLE);
					v.findViewById(R.id.list_1).setVisibility(View.VISIBLE);
				}
			} else {
				// The placeholder row at the end of a full page.
				setMoreItem(v);
			}

			return v;
		}
	}

	/**
	 * Rejects an inserted chunk whose whole text matches Helper.SPECIAL_CHARACTERS: returning ""
	 * drops it and shows a toast, while returning null keeps the input as typed. The pattern is
	 * compiled on every call.
	 */
	public InputFilter filterAlphaNum = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			Pattern ps = Pattern.compile(Helper.SPECIAL_CHARACTERS);
			if (ps.matcher(source).matches()) {
				Toast.makeText(MainList.this,
						getResources().getString(R.string.nospecialcharacters),
						Toast.LENGTH_SHORT).show();
				return "";
			}
			return null;
		}
	};

	/**
	 * Turns a recycled row into the "more" row and attaches the scroll listener that loads the
	 * next page; its touch listener consumes every event, so the row opens nothing.
	 */
	public void setMoreItem(View v) {
		v.findViewById(R.id.layout_item).setVisibility(View.GONE);
		v.findViewById(R.id.layout_more).setVisibility(View.VISIBLE);
		v.setBackgroundColor(0);
		setListViewScroll(v);
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(0);
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(0);
				} else {
					v.setBackgroundColor(0);
				}
				return true;
			}
		});
	}

	public void startThreadMoreItem(View v) {
		// oldContentID starts at 0 and contentID is set from the last parsed row, so each new
		// cursor starts exactly one page fetch.
		if (oldContentID != contentID) {
			oldContentID = contentID;
			mThread = new Thread(initialization);
			mThread.setDaemon(true);
			mThread.start();
		}
	}

	/**
	 * Fetches posts newer than the top row; unlike startThreadMoreItem this does not check whether
	 * a fetch is already running.
	 */
	public void startThreadUpdateItem() {
		mThread = new Thread(initializationUpdate);
		mThread.setDaemon(true);
		mThread.start();
	}

	SnsProgress mSnsProgress = null;

	/**
	 * Shared exit path for back presses: it stops loading, then picks the result for the caller.
	 */
	public void CleanUp() {
		// Stops the loader thread and pending thumbnail downloads before leaving.
		if (mThread != null && mThread.isAlive())
			mThread.interrupt();

		ImageDownloader imageDownloader = ImageDownloader.getInstance();
		if (imageDownloader != null)
			imageDownloader.stopDownload();

		if (bAdmin) {
			final Intent intent = new Intent();
			final SnsProgress progress = new SnsProgress(this);
			// The students' data is fetched on a worker under the spinner; the rest runs back on the UI thread.
			Runnable body = new Runnable() {
				@Override
				public void run() {
					// Only after a new post, a delete or a save is the institute data fetched
					// again; otherwise student_data_xml keeps its earlier value, which is null if
					// it was never fetched.
					if (bWriting || bForceUpdate) {
						student_data_xml = DBHandler.SelectInstitutesInfoData(
								"http://dbserver1.sample-host.example", myInstituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);
						progress.stop();
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							intent.putExtra("divisionInfo", divisionInfo);
							// The institute XML travels back to the caller through the application
							// object rather than through the result intent.
							myApp.t_student_data_xml = student_data_xml;

							// RESULT_OK tells the caller that posts changed; divisionInfo is
							// returned in both cases.
							if (bModified || bWriting || bForceUpdate)
								setResult(RESULT_OK, intent);
							else
								setResult(RESULT_CANCELED, intent);
							finish();
						}
					});
				}
			};
			// With a fetch, body runs on a new thread under the spinner; without one it runs right
			// here on the UI thread, and finish still goes through runOnUiThread.
			if (bWriting || bForceUpdate) {
				progress.start();
				new Thread(body).start();
			} else
				body.run();
		} else
			finish();
	}

	@Override
	public void onBackPressed() {
		// Back goes through CleanUp instead of the default finish, so the result and student data
		// are set first.
		CleanUp();
	}

	@Override
	public void onDestroy() {
		// Same stop steps as CleanUp, for when the activity is destroyed without passing through
		// it.
		if (mThread != null && mThread.isAlive())
			mThread.interrupt();

		ImageDownloader imageDownloader = ImageDownloader.getInstance();
		if (imageDownloader != null)
			imageDownloader.stopDownload();

		super.onDestroy();
	}

	public void setListUpdate() {
		// Can be called from worker threads: the adapter is notified on the UI thread through
		// listHandler.
		listHandler.post(new Runnable() {

			@Override
			public void run() {
				listAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Written by the switch-child worker thread and read by mMainHandler case 6 to start
	 * MainListTab.
	 */
	int switchStudentID = 0;
	String switchStudentName = "";
	int switchDivisionID = 0;
	String switchDivisionName = "";
	int switchmyInstituteID = 0;
	String switchKeyRecorded = "";
	private Handler mMainHandler = null;

	private Runnable initialization = new Runnable() {
		@Override
		public void run() {
			// setDownloadData runs on this worker thread; its XML is sent to handler as message 0
			// for parsing on the UI thread.
			handler.sendMessage(Message.obtain(handler, 0, 0, 0,
					setDownloadData()));
		}
	};

	private Runnable initializationUpdate = new Runnable() {
		@Override
		public void run() {
			// Same as initialization, but the result is sent as message 1 and merged at the top of
			// the list.
			handler.sendMessage(Message.obtain(handler, 1, 0, 0,
					setDownloadUpdateData()));
		}
	};

	/**
	 * Created with the activity on the main thread, so parsing and list changes run on the UI
	 * thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				setContentList((String) msg.obj);
				break;
			case 1:
				setContentListUpdate((String) msg.obj);
				break;
			}
		}
	};

	private String setDownloadUpdateData() {
		int lastContentID = -1;
		// The top row is the newest post; -1 is sent when the list is empty.
		if (list.size() > 0)
			lastContentID = list.get(0).contentID;

		return DBHandler.SelectUpdatedContents("http://dbserver1.sample-host.example", studentID,
				lastContentID);
	}

	public void setContentListUpdate(String aData) {
		// An empty reply shows the network-failure dialog; a reply without rows leaves the list as
		// it is.
		if (aData != "") {
			try {
				NodeList items = Helper.getXMLNodeList(aData);

				if (items == null || items.getLength() == 0) {
				} else {
					int len = items.getLength();
					NamedNodeMap oAttr = null;
					int contentID = 0;
					String title = "";
					String datetime = "";
					String fileName = "";
					String feedback = "";
					int review = 0;
					int ContentType = 0;
					int morePicCount = 0;
					int isSent = 0;
					String heading = "";
					ContentData mData = null;
					// Rows are walked from last to first, each inserted at index 0, so the reply's
					// order is kept at the top; e.g. a reply of 30 then 29 gives 30, 29, then the
					// older rows.
					for (int i = len - 1; i >= 0; --i) {
						oAttr = items.item(i).getAttributes();

						// Parsed with the admin attribute layout at every level: 0 ID, 1 title, 2
						// date, 3 file, 4 type, 5 heading, 6 views, 7 picture count, 8 sent flag,
						// 9 feedback, 10 bPar, 11 atc, 12 sender.
						contentID = Integer.parseInt(oAttr.item(0)
								.getNodeValue());
						title = oAttr.item(1).getNodeValue();
						datetime = oAttr.item(2).getNodeValue();
						fileName = oAttr.item(3).getNodeValue();
						ContentType = Integer.parseInt(oAttr.item(4)
								.getNodeValue());

						heading = oAttr.item(5).getNodeValue();

						review = Integer.parseInt(oAttr.item(6).getNodeValue());
						morePicCount = Integer.parseInt(oAttr.item(7)
								.getNodeValue());

						isSent = Integer.parseInt(oAttr.item(8).getNodeValue());
						feedback = oAttr.item(9).getNodeValue();
						mData = new ContentData(feedback, contentID, title,
								datetime, fileName, ContentType, review,
								heading, morePicCount, isSent);

						mData.bPar = Integer.parseInt(oAttr.item(10)
								.getNodeValue());

						mData.atc = oAttr.item(11).getNodeValue();

						mData.sender = oAttr.item(12).getNodeValue();

						list.add(0, mData);
					}

					// TRANSCRIPT_MODE_NORMAL lets the list scroll when rows are added while its
					// end is visible.
					mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

					setListUpdate();

					ImageDownloader imageDownloader = ImageDownloader
							.getInstance();
					// The new rows now sit at indexes 0 to len-1; ordinary posts (type 0) load
					// their thumbnail from the student's folder, all other types from the shared
					// bulletin folder.
					for (int i = 0; i < len; ++i) {
						mData = list.get(i);
						String url = null;
						if (mData.ContentType == 0)
							url = "http://media-store.sample-host.example/imagebackup/images/"
									+ myInstituteID
									+ "/"
									+ studentID
									+ "/"
									+ "small/" + mData.fileName;
						else
							url = "http://media-store.sample-host.example/imagebackup/images/"
									+ myInstituteID
									+ "/"
									+ "Bulletin"
									+ "/"
									+ "All"
									+ "/"
									+ "small/"
									+ mData.fileName;
						// The contentID goes with each request, so imageHandler can find the row
						// even after later inserts shift it.
						imageDownloader.addQueue(new ImageDownloader.ImageVO(
								url, this, mData.contentID, imageHandler));
					}
				}
			} catch (Exception e) {
			}
		} else {
			// runOnUiThread only calls the Thread's run method, so no new thread starts here.
			runOnUiThread(new Thread(new Runnable() {
				public void run() {
					new AlertDialogBuilder(MainList.this)
							.setTitle("Warning")
							.setMessage(
									getResources().getString(
											R.string.networkfail))
							.setPositiveButton(
									getResources().getString(
											R.string.confirm), null).show();
				}
			}));
		}

		// The loading spinner is hidden in every case, including an empty or failed reply.
		runOnUiThread(new Thread(new Runnable() {
			public void run() {
				((ProgressBar) findViewById(R.id.loading))
						.setVisibility(View.GONE);
			}
		}));
	}

	private String setDownloadData() {
		boolean bFirst = false;
		// An empty list means the first page, which tells the server to start at the newest post
		// instead of at the contentID cursor.
		if (list.size() <= 0)
			bFirst = true;

		// Both queries ask for 16 rows; admins use the query that also returns saved posts, whose
		// rows have the sent-flag attribute.
		if (bAdmin)
			return DBHandler.SelectContentsWithSave("http://dbserver1.sample-host.example", 16, studentID,
					bFirst, contentID);
		else
			return DBHandler.SelectContents("http://dbserver1.sample-host.example", 16, studentID, bFirst,
					contentID);
	}

	public void setContentList(String aData) {
		if (aData != "") {
			try {
				NodeList items = Helper.getXMLNodeList(aData);

				if (items == null || items.getLength() == 0) {
				} else {
					int len = items.getLength();
					// A full page of 16 rows means more remain: show 15 and a "more" row.
					if (len == 16) {
						bListAdd = true;
						len = 15;
					} else
						bListAdd = false;

					NamedNodeMap oAttr = null;
					int contentID = 0;
					String title = "";
					String datetime = "";
					String fileName = "";
					String feedback = "";
					int review = 0;
					int ContentType = 0;
					int morePicCount = 0;
					int isSent = 0;
					String heading = "";
					ContentData mData = null;
					// A later page first drops the last element, the "more" row appended after the
					// previous full page; e.g. 15 posts plus the more row is size 16, so index 15
					// is removed and the new page starts there.
					int nListSize = list.size();
					boolean bFirst = false;
					if (nListSize <= 0)
						bFirst = true;
					else {
						list.remove(nListSize - 1);
					}
					for (int i = 0; i < len; ++i) {
						oAttr = items.item(i).getAttributes();

						contentID = Integer.parseInt(oAttr.item(0)
								.getNodeValue());
						title = oAttr.item(1).getNodeValue();
						datetime = oAttr.item(2).getNodeValue();
						fileName = oAttr.item(3).getNodeValue();
						ContentType = Integer.parseInt(oAttr.item(4)
								.getNodeValue());

						heading = oAttr.item(5).getNodeValue();

						review = Integer.parseInt(oAttr.item(6).getNodeValue());

						morePicCount = Integer.parseInt(oAttr.item(7)
								.getNodeValue());

						// Admin rows have 13 attributes with the sent flag at 8 and feedback at 9.
						// Non-admin rows have no sent flag, so feedback, bPar, atc and sender move
						// one position down and position 12 holds the hidden flag.
						if (bAdmin) {
							isSent = Integer.parseInt(oAttr.item(8)
									.getNodeValue());
						}
						if (bAdmin) {
							feedback = oAttr.item(9).getNodeValue();

							mData = new ContentData(feedback, contentID, title,
									datetime, fileName, ContentType, review,
									heading, morePicCount, isSent);

							mData.bPar = Integer.parseInt(oAttr.item(10)
									.getNodeValue());

							mData.atc = oAttr.item(11).getNodeValue();

							mData.sender = oAttr.item(12).getNodeValue();

						} else {
							feedback = oAttr.item(8).getNodeValue();

							mData = new ContentData(feedback, contentID, title,
									datetime, fileName, ContentType, review,
									heading, morePicCount);

							mData.bPar = Integer.parseInt(oAttr.item(9)
									.getNodeValue());

							mData.atc = oAttr.item(10).getNodeValue();

							mData.sender = oAttr.item(11).getNodeValue();

							int bHidden = Integer.parseInt(oAttr.item(12).getNodeValue());
							
							mData.bHidden = bHidden > 0;
						}

						list.add(mData);

						// On a later page the list is notified once, when the first row is added;
						// the posted notify runs after this method returns, so it shows the whole
						// page.
						if (!bFirst && i == 0) {
							mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
							setListUpdate();
						}
					}

					// The placeholder row has bMore set, so getView binds it through setMoreItem.
					if (bListAdd) {
						list.add(new ContentData(0, "", "", "", 0, 0, "", true,
								0));
					}

					if (bFirst) {
						setListUpdate();
					} else {
						// Later pages end with auto-scrolling turned off, so the list does not
						// jump when thumbnails or rows arrive.
						mListView
								.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
					}
					// The method's local contentID shadows the field; the field becomes the last
					// parsed row's ID, e.g. 500 after a page ending at post 500, which is the
					// cursor for the next page.
					this.contentID = contentID;

					ImageDownloader imageDownloader = ImageDownloader
							.getInstance();
					// Thumbnails are queued only for the rows just added: 0 to len-1 on the first
					// page, or from the removed "more" row's old index onward on later pages.
					int startIndex = 0, endIndex = len;
					if (!bFirst) {
						startIndex = nListSize - 1;
						endIndex += nListSize - 1;
					}
					for (int i = startIndex; i < endIndex; ++i) {
						mData = list.get(i);
						String url = null;
						if (mData.ContentType == 0)
							url = "http://media-store.sample-host.example/imagebackup/images/"
									+ myInstituteID
									+ "/"
									+ studentID
									+ "/"
									+ "small/" + mData.fileName;
						else
							url = "http://media-store.sample-host.example/imagebackup/images/"
									+ myInstituteID
									+ "/"
									+ "Bulletin"
									+ "/"
									+ "All"
									+ "/"
									+ "small/"
									+ mData.fileName;
						imageDownloader.addQueue(new ImageDownloader.ImageVO(
								url, this, mData.contentID, imageHandler));
					}
				}
			} catch (Exception e) {
			}
		} else {
			runOnUiThread(new Thread(new Runnable() {
				public void run() {
					new AlertDialogBuilder(MainList.this)
							.setTitle("Warning")
							.setMessage(
									getResources().getString(
											R.string.networkfail))
							.setPositiveButton(
									getResources().getString(
											R.string.confirm), null).show();
				}
			}));
		}

		runOnUiThread(new Thread(new Runnable() {
			public void run() {
				((ProgressBar) findViewById(R.id.loading))
						.setVisibility(View.GONE);
			}
		}));
	}

	public Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Object item = msg.obj;
			// msg.what is the post's contentID: rows move when the list is cleared or posts are put in front.
			int i = 0;
			// Linear search by contentID; a post no longer in the list leaves i at list.size() and
			// the bitmap is dropped.
			while (i < list.size() && list.get(i).contentID != msg.what)
				i++;
			if (item != null && i < list.size()) {
				ContentData data = list.get(i);
				// The bitmap is cached on the row, so getView uses it when the row scrolls into
				// view later.
				data.bitmap = (Bitmap) item;
				int nVisibleCount = mListView.getChildCount();
				// Only a visible view whose ThumbnailView holds this row index is updated
				// directly; rows off screen wait for their next getView.
				for (int j = 0; j < nVisibleCount; j++) {
					View v = mListView.getChildAt(j);

					if (v != null) {
						ThumbnailView iv = ((ThumbnailView) v
								.findViewById(R.id.iv_img));
						if (iv.getDataIndex() == i) {
							iv.setThumbnailImage(i, new BitmapDrawable(
									data.bitmap));
							break;
						}
					}
				}
			}
		}
	};

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A refresh request is honored on every return from a child screen, whatever its result
		// code.
		if (myApp.bRefresh) {
			startThreadUpdateItem();
			myApp.bRefresh = false;
		}
		
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case WRITING:
				int ContentID = 0;
				String Title = "";
				String Date_Time = "";
				String FileName = "";
				int MorePicCount = 0;
				ContentID = data.getIntExtra("ContentID", -1);
				Title = data.getStringExtra("Title");
				Date_Time = data.getStringExtra("Date_Time");
				FileName = data.getStringExtra("FileName");
				MorePicCount = data.getIntExtra("MorePicCount", 0);
				int isSent = data.getIntExtra("IsSent", 1);
				// The new post goes to the top with 0 views, empty feedback and a thumbnail from
				// the student's folder.
				ContentData mData = new ContentData(ContentID, Title, Date_Time,
						FileName, 0, 0, "", MorePicCount, isSent);

				// Posts written here are marked bPar 1 for non-admin levels, which gives them the
				// alternate marker in getView.
				if (bAdmin)
					mData.bPar = 0;
				else
					mData.bPar = 1;
				mData.atc = data.getStringExtra("Atc");
				mData.sender = data.getStringExtra("Sender");

				list.add(0, mData);

				try {
					setListUpdate();
				} catch (Exception e) {
					Toast.makeText(MainList.this, e.getStackTrace().toString(), Toast.LENGTH_LONG).show();
				}

				ImageDownloader imageDownloader = ImageDownloader.getInstance();
				String url = "http://media-store.sample-host.example/imagebackup/images/"
						+ myInstituteID
						+ "/"
						+ studentID
						+ "/" + "small/" + FileName;
				imageDownloader.addQueue(new ImageDownloader.ImageVO(url, this,
						ContentID, imageHandler));

				// bWriting makes CleanUp refetch the institute data and return RESULT_OK.
				bWriting = true;
				// Missing extras fall back to counting locally, e.g. ContentsCount 20 becomes 21;
				// SaveCount rises only for a post that was saved without being sent.
				ContentsCount = data.getIntExtra("ContentsCount",
						ContentsCount + 1);
				if (isSent == 0)
					SaveCount = data.getIntExtra("SaveCount", SaveCount + 1);
				break;
			case CONTENT:
				// A changed hidden state reloads from scratch: the cleared list makes the next
				// load a first page.
				if (data.getBooleanExtra("bHideStatusChanged", false)) {
					list.clear();

					mThread = new Thread(initialization);
					mThread.setDaemon(true);
					mThread.start();
				} else if (data.getBooleanExtra("bDeleted", false)) {
					ContentsCount = data.getIntExtra("ContentsCount",
							ContentsCount - 1);
					SaveCount = data.getIntExtra("SaveCount", SaveCount);

					// Index is the row position the content screen was opened with.
					int nDeletedIndex = data.getIntExtra("Index", -1);
					if (list.size() > nDeletedIndex)
						list.remove(nDeletedIndex);
					setListUpdate();
					bForceUpdate = true;
				} else {
					// A post sent from the detail screen clears its save indicator by setting
					// isSent to 1.
					if (data.getBooleanExtra("bSaved", false)) {
						int index = data.getIntExtra("Index", -1);
						SaveCount = data
								.getIntExtra("SaveCount", SaveCount + 1);
						if (list.size() > index)
							list.get(index).isSent = 1;

						bForceUpdate = true;
					}

					// Local variable; the field bModified read by CleanUp is not changed here.
					boolean bModified = data.getBooleanExtra("bModified", false);
					int index = data.getIntExtra("Index", -1);
					if (bModified) {
						String title = data.getStringExtra("Title");
						String dateTime = data.getStringExtra("Date_Time");
						String fileName = data.getStringExtra("FileName");
						int morePicCount = data.getIntExtra("MorePicCount", 0);
						if (list.size() > index) {
							list.get(index).title = title;
							list.get(index).fileName = fileName;
							list.get(index).morePicCount = morePicCount;

							ImageDownloader imageDownloader1 = ImageDownloader
									.getInstance();
							String url1 = "http://media-store.sample-host.example/imagebackup/images/"
									+ myInstituteID
									+ "/"
									+ studentID
									+ "/"
									+ "small/" + fileName;
							// The new thumbnail is queued under the row's contentID so
							// imageHandler replaces the old one.
							imageDownloader1.addQueue(new ImageDownloader.ImageVO(
									url1, this, list.get(index).contentID, imageHandler));
						}
					} else {
						if (list.size() > index) {
							// Without a modification, only the feedback texts and the view count
							// that the detail screen reports are copied back.
							String feedback = data.getStringExtra("Feedback");
							list.get(index).feedback = feedback;
							String feedback2 = data.getStringExtra("Feedback2");
							list.get(index).feedback2 = feedback2;
							int review = data.getIntExtra("ViewCount", 0);
							list.get(index).review = review;
						}
					}

					setListUpdate();
				}
				break;
			}
		}
	}
}
