/*
 * Runs the main tabbed screen for an institute account. Four tabs host other activities, each
 * given the institute values as extras, and a button bar opens dialogs and screens for replies,
 * Q&A chat, writings, surveys, attendance, payment alerts and saved message macros. Most list
 * dialogs follow one path: a worker thread calls DBHandler, parses the XML reply with Helper into
 * data objects, then posts to the UI thread to stop the SnsProgress spinner and show a Dialog
 * backed by one of the inner ArrayAdapter classes. Institute state lives in fields and in the
 * AndromedaApplication object, and is written to and read back from the instance Bundle. The
 * attendance and payment dialogs share cslist, multiDialog, mlistAdapter and multi_studentID, and
 * the macro dialog writes into multiDialog.
 */
package com.lorriza.buchoeonanis.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.lorriza.buchoeonanis.AndromedaApplication;
import com.lorriza.buchoeonanis.DBHandler;
import com.lorriza.buchoeonanis.Helper;
import com.lorriza.buchoeonanis.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Serves as both the tab change listener and the click listener for the whole button bar; onClick
 * dispatches on the clicked view's ID, so every button registered in onCreate must have a case
 * there or its click does nothing.
 */
public class MainTab extends TabActivity implements OnTabChangeListener,
		OnClickListener {

	TabHost mTab;
	/**
	 * True while the two extra button rows are visible. onCreate hides both rows and sets this to
	 * false, and the btnmor_icon case flips it after changing the rows, so the flag and the rows
	 * stay in step.
	 */
	boolean bMoreButtons = false;
	/**
	 * Count of saved macros as last loaded by getMacro or adjusted locally. The add button refuses
	 * at 20 or more, the insert thread adds one after a save, and the delete button subtracts one,
	 * so the cap tracks the list without reloading it.
	 */
	private int m_length = 0;
	Dialog macroDialog = null;
	boolean bGotMacro = false;
	/**
	 * Selected student IDs joined by underscores, e.g. "12_34_56". It is filled on the UI thread
	 * by gather_and_test or by the payment alarm button and read later by the send threads, so it
	 * must be complete before those threads start.
	 */
	String multi_studentID="";

	EditText askb2Input;
	public QnaListAdapter qnalistAdapter;
	public feedbackListAdapter flistAdapter;
	public macroListAdapter macrolistAdapter;
	public writingListAdapter wlistAdapter;
	public surveyListAdapter sulistAdapter;
	/**
	 * Row counts for the page just fetched. Each starts as the number of nodes in the reply and is
	 * cut by one when a sixteenth row shows that another page exists.
	 */
	int q_length, f_length, w_length, su_length;
	EditText macroInput;

	/**
	 * The spinner currently shown; each loading path replaces it with a new instance and stops it
	 * on the UI thread when the work ends.
	 */
	SnsProgress mSnsProgress = null;

	Dialog feedbackDialog = null;
	/**
	 * Paging state for replies: whether a More page exists, plus the datetime and content ID of
	 * the last shown row, which together form the cursor for the next request. The cursor is only
	 * moved when more rows remain.
	 */
	boolean bHasMoreFeedback = false;
	String lastFeedbackDate = "";
	int lastFeedbackContentID = -1;

	Dialog writingDialog = null;
	/**
	 * Paging state for writings; the cursor is the content ID of the last shown row.
	 */
	boolean bHasMoreWriting = false;
	int lastWritingContentID = -1;

	Dialog surveyDialog = null;
	/**
	 * Paging state for surveys; the cursor is the surveyID of the last shown row.
	 */
	boolean bHasMoreSurvey = false;
	int lastSurveyContentID = -1;

	ListView flistview = null;
	ListView wlistview = null;
	ListView sulistview = null;
	/**
	 * Lists bound to the dialogs' adapters. The More handlers append to these same objects, so
	 * each adapter must be built over the list that is later appended to.
	 */
	ArrayList<FeedbackData> flist;
	ArrayList<WritingData> wlist;
	ArrayList<SurveyData> sulist;
	/**
	 * Macros loaded by getMacro; new entries are inserted at index 0 with macroID -1 until the
	 * server's ID is known.
	 */
	ArrayList<MacroData> macrolist;

	Dialog qnaDialog = null;
	/**
	 * Paging state for the Q&A chat; the cursor is the messageID of the last shown message.
	 */
	boolean bHasMoreQna = false;
	int lastQnaID = -1;
	ListView qnalistview = null;
	ArrayList<QnaData> qnalist;
	Dialog askb2Dialog=null;

	/**
	 * Institute and manager IDs, -1 until read from the intent or the saved Bundle. Level 1
	 * queries pass the institute ID and level 3 queries pass the manager ID.
	 */
	public int myInstituteID = -1;
	public int myManagerID = -1;
	/**
	 * Student cap for the institute; assignMember blocks adding when one more student would exceed
	 * it.
	 */
	public int myInstituteLimit = 10;
	public String myInstituteStartDate = "201312";

	/**
	 * Student XML read by setList; taken from the application object on a fresh start and from the
	 * Bundle on recreation.
	 */
	String student_data_xml = "";
	/**
	 * Division XML. setList, setShortList and setDdayList each parse its nodes with attribute 0 as
	 * the division ID and attribute 1 as the name.
	 */
	String divisionInfo = "";
	Dialog multiDialog = null;
	/**
	 * Adapter of the shared attendance/payment dialog; each rebuild passes the previous adapter
	 * into the new one, and handler message 150 refreshes it.
	 */
	BaseExpandableListAdapter mlistAdapter = null;
	/**
	 * Reset to false whenever the shared attendance/payment dialog is closed, cancelled or
	 * dismissed.
	 */
	boolean bSending = false;
	/**
	 * Divisions with their students from student_data_xml, used only by assignMember; setList
	 * replaces it with a new list each time.
	 */
	public ArrayList<DivisionData> list=null;
	/**
	 * Divisions with students for whichever of the attendance or payment dialog is open. It is
	 * rebuilt each time one opens, replaced after an attendance send, and set to null when the
	 * dialog closes.
	 */
	public ArrayList<DivisionData> cslist=null;
	Handler handler = null;
	/**
	 * Request codes for startActivityForResult; onActivityResult matches on them.
	 */
	public static final int MODIFY_DIVISION = 0;
	public static final int MODIFY_STUDENT = 1;
	public static final int SETTING = 2;
	/**
	 * Saves the fields and application values that onCreate and onRestoreInstanceState read back.
	 * The five application refresh flags are stored under short keys, e.g. b0d_refresh under "b0c"
	 * and b0s_refresh under "b0s", so each key must stay paired with its reader.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("student_data", student_data_xml);
		outState.putInt("InstituteID", myInstituteID);
		outState.putString("divisionInfo", divisionInfo);
		outState.putInt("InstituteLimit", myInstituteLimit);
		outState.putString("InstituteStartDate", myInstituteStartDate);
		outState.putString("InstituteAccessKey", (((AndromedaApplication) this.getApplication()).myInstituteAccessKey));
		outState.putInt("ManagerID", myManagerID);
		outState.putInt("iLevel", (((AndromedaApplication) this.getApplication()).iLevel));
		outState.putBoolean("b0c", (((AndromedaApplication) this.getApplication()).b0d_refresh));
		outState.putBoolean("b1c", (((AndromedaApplication) this.getApplication()).b1d_refresh));
		outState.putBoolean("b3c", (((AndromedaApplication) this.getApplication()).b3d_refresh));
		outState.putBoolean("b0s", (((AndromedaApplication) this.getApplication()).b0s_refresh));
		outState.putBoolean("b3s", (((AndromedaApplication) this.getApplication()).b3s_refresh));
	}
	/**
	 * Reads back the same keys after onCreate has run. Beyond what onCreate restores, it also
	 * restores the five refresh flags and copies divisionInfo into the application's
	 * t_divisionInfo; student_data_xml is only read back in onCreate.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		myInstituteID = savedInstanceState.getInt("InstituteID", -1);
		divisionInfo = savedInstanceState.getString("divisionInfo");
		// Int and boolean reads default to the current value, so a missing key leaves the field
		// unchanged; the string reads have no default and yield null when the key is absent.
		myInstituteLimit = savedInstanceState.getInt("InstituteLimit",myInstituteLimit);
		myInstituteStartDate = savedInstanceState.getString("InstituteStartDate");
		(((AndromedaApplication) this.getApplication())).myInstituteAccessKey = savedInstanceState.getString("InstituteAccessKey");
		myManagerID = savedInstanceState.getInt("ManagerID", myManagerID);
		(((AndromedaApplication) this.getApplication())).iLevel = savedInstanceState.getInt("iLevel", (((AndromedaApplication) this.getApplication())).iLevel);
		(((AndromedaApplication) this.getApplication())).b0d_refresh = savedInstanceState.getBoolean("b0c", (((AndromedaApplication) this.getApplication())).b0d_refresh);
		(((AndromedaApplication) this.getApplication())).b1d_refresh = savedInstanceState.getBoolean("b1c", (((AndromedaApplication) this.getApplication())).b1d_refresh);
		(((AndromedaApplication) this.getApplication())).b3d_refresh = savedInstanceState.getBoolean("b3c", (((AndromedaApplication) this.getApplication())).b3d_refresh);
		(((AndromedaApplication) this.getApplication())).b0s_refresh = savedInstanceState.getBoolean("b0s", (((AndromedaApplication) this.getApplication())).b0s_refresh);
		(((AndromedaApplication) this.getApplication())).b3s_refresh = savedInstanceState.getBoolean("b3s", (((AndromedaApplication) this.getApplication())).b3s_refresh);
		(((AndromedaApplication) this.getApplication())).t_divisionInfo = divisionInfo;
	}
	/**
	 * Other screens report changed divisions by setting btd_refresh on the application. The flag
	 * is cleared before the list is rebuilt, so each change triggers one rebuild, and the badge
	 * drawables are refreshed on every resume.
	 */
	@Override
	protected void onResume() {
		super.onResume(); 

		if((((AndromedaApplication) this.getApplication())).btd_refresh){
			divisionInfo = (((AndromedaApplication) this.getApplication())).t_divisionInfo;
			(((AndromedaApplication) this.getApplication())).btd_refresh=false;
			setList(student_data_xml);

		}

		// Unread counters kept under this preferences name; a count above zero swaps in the _n
		// variant of the reply and chat button backgrounds, and zero restores the plain one.
		SharedPreferences instSettings = getSharedPreferences("BUCHOEONANIS575", 0);
		int replyCount = instSettings.getInt("NEW_REPLY", 0);
		int qnaCount = instSettings.getInt("NEW_QNA", 0);

		if(replyCount > 0) {
			Button replyBtn = (Button)findViewById(R.id.btnReply);
			replyBtn.setBackgroundResource(R.drawable.sel_reply_n);
		} else {
			Button replyBtn = (Button)findViewById(R.id.btnReply);
			replyBtn.setBackgroundResource(R.drawable.sel_reply);
		}

		if(qnaCount > 0) {
			Button replyBtn = (Button)findViewById(R.id.btnChat);
			replyBtn.setBackgroundResource(R.drawable.sel_chatting_n);
		} else {
			Button replyBtn = (Button)findViewById(R.id.btnChat);
			replyBtn.setBackgroundResource(R.drawable.sel_chatting);
		}
	}
	/**
	 * Finds this app's launcher activity by asking the package manager for every activity that
	 * handles MAIN with the LAUNCHER category and returning the first whose package name matches
	 * ours, ignoring case. Returns null when none matches.
	 */
	public static String getLauncherClassName(Context context) {

		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
		for (ResolveInfo resolveInfo : resolveInfos) {
			String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
			if (pkgName.equalsIgnoreCase(context.getPackageName())) {
				String className = resolveInfo.activityInfo.name;
				return className;
			}
		}
		return null;
	}
	/**
	 * Broadcasts the combined unread count, NEW_QNA plus NEW_REPLY (e.g. 2 + 3 = 5), with this
	 * package and launcher class as extras, for launchers that listen for this action to show as
	 * an icon badge. Nothing is sent when no launcher activity is found.
	 */
	public void setInstBadge(SharedPreferences instSettings) {

        String launcherClassName = getLauncherClassName(this);
        if (launcherClassName == null) {
            return;
        }

		int qnaCount = instSettings.getInt("NEW_QNA", 0);
		int feedbackCount = instSettings.getInt("NEW_REPLY", 0);
		int totalCount = qnaCount + feedbackCount;

        // Sends the total of the two counters read just above.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count_package_name", getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);
        intent.putExtra("badge_count", totalCount);
	
		// FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in apps that are in the stopped state
		// receive the broadcast too.
		intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendBroadcast(intent);
    }

	/**
	 * Builds the four tabs and the button bar. Institute values must be loaded first, because
	 * every tab's Intent copies them as extras at creation time.
	 */
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.maintab_up);

		mTab = getTabHost();

		// A null Bundle means a fresh start: values come from the launching intent, except the
		// student XML, which is read from the application's t_student_data_xml. On recreation the
		// Bundle written by onSaveInstanceState is used instead, so its keys must match.
		if(b == null) {
			Intent i = getIntent();
			if(i != null) {
				student_data_xml = (((AndromedaApplication) this.getApplication())).t_student_data_xml;
				myInstituteID = i.getIntExtra("InstituteID", myInstituteID);
				myInstituteLimit = i.getIntExtra("InstituteLimit", myInstituteLimit);
				myInstituteStartDate = i.getStringExtra("InstituteStartDate");
				divisionInfo = i.getStringExtra("divisionInfo");
				myManagerID = i.getIntExtra("ManagerID", myManagerID);
			}
		} else {
			// Recreation path: also restores the access key and level on the application object,
			// because later queries read them from there.
			student_data_xml = b.getString("student_data");
			myInstituteID = b.getInt("InstituteID", -1);
			divisionInfo = b.getString("divisionInfo");
			myInstituteLimit = b.getInt("InstituteLimit", myInstituteLimit);
			myInstituteStartDate = b.getString("InstituteStartDate");
			(((AndromedaApplication) this.getApplication())).myInstituteAccessKey = b.getString("InstituteAccessKey");
			(((AndromedaApplication) this.getApplication())).iLevel = b.getInt("iLevel", (((AndromedaApplication) this.getApplication())).iLevel);
			myManagerID = b.getInt("ManagerID", myManagerID);
		}



		// Each tab hosts an activity through an Intent carrying the institute values; the
		// indicator is a Button filling its cell with weight 1, so the four tabs split the widget
		// width equally.
		Intent firstIntent = new Intent(this, Main.class);
		firstIntent.putExtra("InstituteID", myInstituteID);
		firstIntent.putExtra("InstituteLimit", myInstituteLimit);
		firstIntent.putExtra("InstituteStartDate", myInstituteStartDate);
		firstIntent.putExtra("divisionInfo", divisionInfo);
		firstIntent.putExtra("ManagerID", myManagerID);
		Button tab1 = new Button(this);
		tab1.setText(R.string.myphoto);
		tab1.setBackgroundResource(R.drawable.inews);
		tab1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
				ViewGroup.LayoutParams.FILL_PARENT));
		((LinearLayout.LayoutParams)tab1.getLayoutParams()).weight = 1;  

		// The tab tag is the localized label; the tabs are addressed by index elsewhere, so the
		// tag only has to be unique.
		mTab.addTab(mTab.newTabSpec(this.getResources().getString(R.string.myphoto)).setIndicator
				(tab1).setContent(firstIntent));

		Intent secondIntent = new Intent(this, GroupListViewActivity.class);
		secondIntent.putExtra("InstituteID", myInstituteID);
		secondIntent.putExtra("divisionInfo", divisionInfo);
		secondIntent.putExtra("ManagerID", myManagerID);
		Button tab2 = new Button(this);
		tab2.setText(R.string.divisionphoto);
		tab2.setBackgroundResource(R.drawable.bbs2);
		tab2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
				ViewGroup.LayoutParams.FILL_PARENT));
		((LinearLayout.LayoutParams)tab2.getLayoutParams()).weight = 1; 
		mTab.addTab(mTab.newTabSpec(this.getResources().getString(R.string.divisionphoto)).setIndicator
				(tab2).setContent(secondIntent));


		Intent thirdIntent = new Intent(this, BulletinListAdmin.class);
		thirdIntent.putExtra("InstituteID", myInstituteID);
		// BulletinListType selects the list shown by BulletinListAdmin; the menu button opens the
		// same activity with a different type.
		thirdIntent.putExtra("BulletinListType", 2);
		Button tab3 = new Button(this);
		tab3.setText(R.string.bulletinphoto);
		tab3.setBackgroundResource(R.drawable.bbs2);
		tab3.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
				ViewGroup.LayoutParams.FILL_PARENT));
		((LinearLayout.LayoutParams)tab3.getLayoutParams()).weight = 1;  
		mTab.addTab(mTab.newTabSpec(this.getResources().getString(R.string.bulletinphoto)).setIndicator
				(tab3).setContent(thirdIntent));

		Intent fourthIntent = new Intent(this, MultiSelectActivity.class);
		fourthIntent.putExtra("InstituteID", myInstituteID);
		fourthIntent.putExtra("divisionInfo", divisionInfo);
		fourthIntent.putExtra("ManagerID", myManagerID);
		Button tab4 = new Button(this);
		tab4.setText(R.string.selectivephoto);
		tab4.setBackgroundResource(R.drawable.bbs2);
		tab4.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
				ViewGroup.LayoutParams.FILL_PARENT));
		((LinearLayout.LayoutParams)tab4.getLayoutParams()).weight = 1;  
		mTab.addTab(mTab.newTabSpec(this.getResources().getString(R.string.selectivephoto)).setIndicator
				(tab4).setContent(fourthIntent));

		// The listener is set after all four tabs exist, because onTabChanged reads child views 0
		// to 3 of the tab widget.
		mTab.setOnTabChangedListener(this);

		mTab.setCurrentTab(0);
		// Paints the initial highlight directly; the argument is unused since onTabChanged reads
		// the selected index from mTab.
		onTabChanged("");

		// Both extra button rows start hidden, matching bMoreButtons = false.
		bMoreButtons = false;
		LinearLayout llMore = (LinearLayout)findViewById(R.id.mor_button);
		llMore.setVisibility(View.GONE);
		llMore = (LinearLayout)findViewById(R.id.mor_button2);
		llMore.setVisibility(View.GONE);

		((Button)findViewById(R.id.btnReply)).setOnClickListener(this);
		((Button)findViewById(R.id.btnmor_icon)).setOnClickListener(this);
		((Button)findViewById(R.id.btnAdd)).setOnClickListener(this);
		((Button)findViewById(R.id.btnMember)).setOnClickListener(this);
		((Button)findViewById(R.id.btnInfo)).setOnClickListener(this);
		((Button)findViewById(R.id.btnCheck)).setOnClickListener(this);
		((Button)findViewById(R.id.btnSub)).setOnClickListener(this);
		((Button)findViewById(R.id.btnScheduler_new)).setOnClickListener(this);
		((Button)findViewById(R.id.btnChat)).setOnClickListener(this);
		((Button)findViewById(R.id.btnSetting)).setOnClickListener(this);
		((Button)findViewById(R.id.btnAskb2)).setOnClickListener(this);
		((Button)findViewById(R.id.btnWriting)).setOnClickListener(this);
		((Button)findViewById(R.id.btnVote)).setOnClickListener(this);
		// Customization is a bit mask held by the application; bit 1 hides the chat button but
		// keeps its listener.
		if((((AndromedaApplication) this.getApplication()).Customization & 1)>0) {
			((Button)findViewById(R.id.btnChat)).setVisibility(View.INVISIBLE);
		}
		((Button)findViewById(R.id.btnPay)).setOnClickListener(this);
		// Bit 32 shows the menu button and wires it; without the bit the button stays invisible
		// and gets no listener, so the btnMenu case in onClick is never reached.
		if((((AndromedaApplication) this.getApplication()).Customization & 32)>0) {
			((Button)findViewById(R.id.btnMenu)).setVisibility(View.VISIBLE);
			((Button)findViewById(R.id.btnMenu)).setOnClickListener(this);
		} else {
			((Button)findViewById(R.id.btnMenu)).setVisibility(View.INVISIBLE);
		}
		
		// Lets background threads reach the UI thread by message code: 3 marks macros as loaded
		// and opens the macro dialog, 4 re-enables the macro add button and refreshes its list, 5
		// shows the network warning, 150 refreshes the expandable list adapter, and 10, 1000, 1001
		// and 1002 show short toasts. Code 0 is sent by getMacro before each real code and does
		// nothing.
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 0 : break;
				// getMacro posts 3 on every non-empty reply, including an empty or unparsable
				// macro list, so the dialog opens even with no macros.
				case 3 : 
					bGotMacro = true;
					showMacroDialog();
					break;
				// Assumes macroDialog and macrolistAdapter exist, which holds because only the
				// insert thread started from that dialog's add button posts 4.
				case 4:
					Button btnAdd = (Button)macroDialog.findViewById(R.id.btnAdd);
					btnAdd.setEnabled(true);
					macrolistAdapter.notifyDataSetChanged();
					break;
				case 5:
					new AlertDialogBuilder(MainTab.this)
					.setTitle("Warning")
					.setMessage(getResources().getString(R.string.networkfail))
					.setPositiveButton(getResources().getString(R.string.confirm), null)
					.show();
					break;
				case 10:
					Toast.makeText(MainTab.this, "message "+getResources().getString(R.string.save), Toast.LENGTH_SHORT).show();
					break;
				// Assumes mlistAdapter has been built by the attendance or payment dialog.
				case 150:
					mlistAdapter.notifyDataSetChanged();
					break;
				case 1000:
					Toast.makeText(MainTab.this, getResources().getString(R.string.savesuccess), Toast.LENGTH_SHORT).show();
					break; 
				case 1001:
					Toast.makeText(MainTab.this, getResources().getString(R.string.sendsuccess), Toast.LENGTH_SHORT).show();
					break; 
				case 1002:
					Toast.makeText(MainTab.this, getResources().getString(R.string.successtomodify), Toast.LENGTH_SHORT).show();
					break; 
				}
			}
		};
	}

	/**
	 * Highlights the selected tab by giving it the drawable without the _d suffix and the others
	 * the _d variant. Child indexes follow the addTab order in onCreate, and any index other than
	 * 0, 1 or 2 is treated as the fourth tab.
	 */
	@Override
	public void onTabChanged(String tabName) {
		if(mTab.getCurrentTab() == 0){
			((Button) mTab.getTabWidget().getChildAt(0)).setBackgroundResource(R.drawable.inews_tap);
			((Button) mTab.getTabWidget().getChildAt(1)).setBackgroundResource(R.drawable.bbs2_tap_d);
			((Button) mTab.getTabWidget().getChildAt(2)).setBackgroundResource(R.drawable.notice_tap_d);
			((Button) mTab.getTabWidget().getChildAt(3)).setBackgroundResource(R.drawable.choice_tap_d);
		}else if(mTab.getCurrentTab() == 1){
			((Button) mTab.getTabWidget().getChildAt(0)).setBackgroundResource(R.drawable.inews_tap_d);
			((Button) mTab.getTabWidget().getChildAt(1)).setBackgroundResource(R.drawable.bbs2_tap);
			((Button) mTab.getTabWidget().getChildAt(2)).setBackgroundResource(R.drawable.notice_tap_d);
			((Button) mTab.getTabWidget().getChildAt(3)).setBackgroundResource(R.drawable.choice_tap_d);
		}else if (mTab.getCurrentTab() == 2){
			((Button) mTab.getTabWidget().getChildAt(0)).setBackgroundResource(R.drawable.inews_tap_d);
			((Button) mTab.getTabWidget().getChildAt(1)).setBackgroundResource(R.drawable.bbs2_tap_d);
			((Button) mTab.getTabWidget().getChildAt(2)).setBackgroundResource(R.drawable.notice_tap);
			((Button) mTab.getTabWidget().getChildAt(3)).setBackgroundResource(R.drawable.choice_tap_d);
		}
		else {
			((Button) mTab.getTabWidget().getChildAt(0)).setBackgroundResource(R.drawable.inews_tap_d);
			((Button) mTab.getTabWidget().getChildAt(1)).setBackgroundResource(R.drawable.bbs2_tap_d);
			((Button) mTab.getTabWidget().getChildAt(2)).setBackgroundResource(R.drawable.notice_tap_d);
			((Button) mTab.getTabWidget().getChildAt(3)).setBackgroundResource(R.drawable.choice_tap);
		}
	}

	/**
	 * Starts the cache cleanup on its own thread before calling super, so the cleanup does not
	 * delay teardown; the Runnable keeps MainTab.this as its context while it runs.
	 */
	@Override
	public void onDestroy() {
		(new Thread(clean)).start();
		super.onDestroy();
	}

	/**
	 * Passes this activity to Helper.manageCache as the context for the cleanup.
	 */
	public Runnable clean = new Runnable() {

		@Override
		public void run() {
			Helper.manageCache(MainTab.this);
		}

	};

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		// Toggles the two extra button rows together and swaps the toggle's icon between the open
		// and close drawables.
		case R.id.btnmor_icon:
			if(bMoreButtons) {
				LinearLayout llMore = (LinearLayout)findViewById(R.id.mor_button);
				llMore.setVisibility(View.GONE);
				llMore = (LinearLayout)findViewById(R.id.mor_button2);
				llMore.setVisibility(View.GONE);
				v.setBackgroundResource(R.drawable.mor_icon);
			} else {
				LinearLayout llMore = (LinearLayout)findViewById(R.id.mor_button);
				llMore.setVisibility(View.VISIBLE);
				llMore = (LinearLayout)findViewById(R.id.mor_button2);
				llMore.setVisibility(View.VISIBLE);
				v.setBackgroundResource(R.drawable.clo_icon);
			}
			bMoreButtons = !bMoreButtons;
			break;
		case R.id.btnAdd:
			// Level 3 users get a no-privilege notice here; the same check guards the manager,
			// payment and writing buttons below.
			if((((AndromedaApplication) this.getApplication()).iLevel == 3)) {
				new AlertDialogBuilder(this)
				.setTitle(getResources().getString(R.string.info))
				.setMessage(getResources().getString(R.string.nopriv))
				.setPositiveButton(getResources().getString(R.string.confirm), null)
				.show();
			} else {
				Intent addgroup = new Intent(this, GroupAdd.class);
				addgroup.putExtra("InstituteID", myInstituteID);
				addgroup.putExtra("divisionInfo", divisionInfo);
				addgroup.putExtra("ManagerID", myManagerID);
				// Started for a result so that onActivityResult can reload divisions under
				// MODIFY_DIVISION.
				startActivityForResult(addgroup, MODIFY_DIVISION);
			}
			break;
		// assignMember runs its own checks against the student limit before opening MemberAssign.
		case R.id.btnMember:
			assignMember();
			break;
		// showReply also clears the unread reply counter and badge before loading.
		case R.id.btnReply:
			showReply();
			break;
		// InfoTab gets only the institute ID and start date.
		case R.id.btnInfo:
			Intent it = new Intent(this, InfoTab.class);
			it.putExtra("InstituteID", myInstituteID);
			it.putExtra("InstituteStartDate", myInstituteStartDate);
			startActivity(it);
			break;
		// Opens the attendance dialog, which shares cslist and multiDialog with the payment alarm
		// dialog.
		case R.id.btnCheck :
			showCSDialog();
			break;
		case R.id.btnSub :
			if((((AndromedaApplication) this.getApplication()).iLevel == 3)) {
				new AlertDialogBuilder(this)
				.setTitle(getResources().getString(R.string.info))
				.setMessage(getResources().getString(R.string.nopriv))
				.setPositiveButton(getResources().getString(R.string.confirm), null)
				.show();
			} else {
				Intent intentSub = new Intent(this, ManagerManageActivity.class);
				intentSub.putExtra("InstituteID", myInstituteID);
				intentSub.putExtra("divisionInfo", divisionInfo);		
				startActivity(intentSub);
			}
			break;
		case R.id.btnScheduler_new :
		{
			// Builds a relative page path whose query carries the institute ID, level, access key,
			// manager ID and institute name; InfoView gets it with InfoType 0 and ForceBack set.
			String f_url="calendarviewall.php?isEditable=1&isMobile=1&isReturnable=0&returnUrl=&iid="+myInstituteID+"&ilevel="
					+(((AndromedaApplication) this.getApplication())).iLevel
					+"&k="+(((AndromedaApplication) this.getApplication())).myInstituteAccessKey
					+"&mid="+myManagerID
					+"&iname="+(((AndromedaApplication) this.getApplication())).myInstituteName
					+"&td=";
			Intent intent = new Intent(this, InfoView.class);
			intent.putExtra("InfoType", 0);
			intent.putExtra("URL", f_url);
			intent.putExtra("ForceBack", true);
			startActivity(intent);
		}
		break;


		// Only reachable when Customization bit 32 is set, since otherwise the button has no
		// listener.
		case R.id.btnMenu :
			Intent menuIntent = new Intent(this, BulletinListAdmin.class);
			menuIntent.putExtra("InstituteID", myInstituteID);
			menuIntent.putExtra("BulletinListType", 20);
			startActivity(menuIntent);
			break;
		case R.id.btnChat :
			showQna();
			break;
		case R.id.btnPay :
			if((((AndromedaApplication) this.getApplication()).iLevel == 3)) {
				new AlertDialogBuilder(this)
				.setTitle(getResources().getString(R.string.info))
				.setMessage(getResources().getString(R.string.nopriv))
				.setPositiveButton(getResources().getString(R.string.confirm), null)
				.show();
			} else {
				// Customization bit 64 adds two more menu entries after the five shared ones;
				// positions map directly to the switch cases below, so cases 5 and 6 can only be
				// chosen when the bit is set.
				String[] items = null;
				if((((AndromedaApplication) this.getApplication()).Customization & 64) > 0) {
					items = new String[] {getResources().getString(R.string.payment), getResources().getString(R.string.payalarm), getResources().getString(R.string.paydate), getResources().getString(R.string.payamount), getResources().getString(R.string.paymessage), "결제자 정보 설정", "정산 관리"};
				} else {
					items = new String[] {getResources().getString(R.string.payment), getResources().getString(R.string.payalarm), getResources().getString(R.string.paydate), getResources().getString(R.string.payamount), getResources().getString(R.string.paymessage)};
				}
				new AlertDialogBuilder(MainTab.this)
				.setTitle(getResources().getString(R.string.paymenu))
				.setItems(items ,new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){
						switch(which){
						// Payment overview for the current month, opened outside this screen
						// through an ACTION_VIEW intent rather than InfoView.
						case 0:
						{
							// Calendar.MONTH counts from 0, so one is added before sending: a
							// reading of 0 is sent as month=1 and 11 as month=12.
							Calendar calendar = Calendar.getInstance();
							int	_year = calendar.get(Calendar.YEAR);
							int	_month = calendar.get(Calendar.MONTH);
							String	url = "http://server.example/m/paymentmanage_monthly.php?showtitle=0"
									+"&k="+(((AndromedaApplication) MainTab.this.getApplication())).myInstituteAccessKey
									+"&iid="+myInstituteID
									+"&ilevel="+(((AndromedaApplication) MainTab.this.getApplication())).iLevel
									+"&mid="+myManagerID
									+"&year="+String.valueOf(_year)
									+"&month="+String.valueOf(_month+1)+"&iname=";
							Intent intent = new Intent("android.intent.action.VIEW", android.net.Uri.parse(url));
							startActivity(intent);
						}
							break;
						// Payment alarm selection dialog, built from students with their days
						// until payment.
						case 1:
							showPayAlarm();
							break;
						case 2:
						{
							// Cases 2 to 5 differ only in the page path; each passes a relative
							// URL to InfoView without an InfoType extra.
							String	url = "m/paydatemanage.php?showtitle=0"
									+"&k="+(((AndromedaApplication) MainTab.this.getApplication())).myInstituteAccessKey
									+"&iid="+myInstituteID
									+"&ilevel="+(((AndromedaApplication) MainTab.this.getApplication())).iLevel
									+"&mid="+myManagerID
									+"&iname=";
							Intent intent = new Intent(MainTab.this, InfoView.class);
							intent.putExtra("URL", url);
							startActivity(intent);
						}
							break;
						case 3:
						{
							String	url = "m/payamountmanage.php?showtitle=0"
									+"&k="+(((AndromedaApplication) MainTab.this.getApplication())).myInstituteAccessKey
									+"&iid="+myInstituteID
									+"&ilevel="+(((AndromedaApplication) MainTab.this.getApplication())).iLevel
									+"&mid="+myManagerID
									+"&iname=";
							Intent intent = new Intent(MainTab.this, InfoView.class);
							intent.putExtra("URL", url);
							startActivity(intent);
						}
							break;
						case 4:
						{
							String	url = "m/paymessage.php?showtitle=0"
									+"&k="+(((AndromedaApplication) MainTab.this.getApplication())).myInstituteAccessKey
									+"&iid="+myInstituteID
									+"&ilevel="+(((AndromedaApplication) MainTab.this.getApplication())).iLevel
									+"&mid="+myManagerID
									+"&iname=";
							Intent intent = new Intent(MainTab.this, InfoView.class);
							intent.putExtra("URL", url);
							startActivity(intent);
						}
							break;
						case 5:
						{
							String	url = "m/payerinfo.php?showtitle=0"
									+"&k="+(((AndromedaApplication) MainTab.this.getApplication())).myInstituteAccessKey
									+"&iid="+myInstituteID
									+"&ilevel="+(((AndromedaApplication) MainTab.this.getApplication())).iLevel
									+"&mid="+myManagerID
									+"&iname=";
							Intent intent = new Intent(MainTab.this, InfoView.class);
							intent.putExtra("URL", url);
							startActivity(intent);
						}
							break;
						case 6:
						{
							// Opens an absolute address with the application's custKey as a query
							// value and passes InfoType -1 to InfoView.
							String	url = "https://view.hyosungcms.co.kr/adjustment/view?swKey=YOUR_SW_KEY&custKey="+((AndromedaApplication) MainTab.this.getApplication()).custKey;
							Intent intent = new Intent(MainTab.this, InfoView.class);
							intent.putExtra("URL", url);
							intent.putExtra("InfoType", -1);
							startActivity(intent);
						}
							break;
						}
					}
				}).setNegativeButton(getResources().getString(R.string.cancel), null)
				.show();
			}
			break;
		// Started for a result; an OK result makes onActivityResult finish this screen.
		case R.id.btnSetting :
			Intent newInstitute = new Intent(this, SettingViewActivity.class);
			newInstitute.putExtra("InstituteID", myInstituteID);
			startActivityForResult(newInstitute, SETTING);
			break;
		// Inquiry dialog; available at every level.
		case R.id.btnAskb2:
			showAskb2();
			break;
		case R.id.btnVote:
			showSurveyList();
			break;
		case R.id.btnWriting:
			if((((AndromedaApplication) this.getApplication()).iLevel == 3)) {
				new AlertDialogBuilder(this)
				.setTitle(getResources().getString(R.string.info))
				.setMessage(getResources().getString(R.string.nopriv))
				.setPositiveButton(getResources().getString(R.string.confirm), null)
				.show();
			} else {
				showWritingList();
			}
			break;
		}
	}

	/**
	 * Shows the inquiry dialog. Its send button posts the contact line and the message joined by a
	 * newline, together with a device line of the form "android <level> <institute> <manager>",
	 * e.g. "android 1 42 7", both URL-encoded; the dialog closes on the UI thread after the send
	 * call returns.
	 */
	void showAskb2() {
		// No dialog is built for an activity that is already finishing, since showing one there
		// would fail.
		if(isFinishing() == true) {
			return;
		}
		LayoutInflater layInf = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = layInf.inflate(R.layout.askb2, null);

		Button closeButton = (Button)view.findViewById(R.id.btnClose);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				askb2Dialog.dismiss();
			}
		});

		// Kept in a field, unlike the contact field, but both are only read when send is pressed.
		askb2Input = (EditText)view.findViewById(R.id.askb2Input);
		final EditText askb2Contact = (EditText)view.findViewById(R.id.askb2Contact);
		Button sendb2Button = (Button)view.findViewById(R.id.btnSendb2);
		sendb2Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mSnsProgress = new SnsProgress(MainTab.this);
				mSnsProgress.start();
				// Both fields are read on the UI thread before the worker starts, so the worker
				// only handles a final string.
				final String f_report = askb2Contact.getText().toString() + "\n" + askb2Input.getText().toString();
				new Thread(new Runnable() {

					@Override
					public void run() {
						String myPhoneInfo = "android " + (((AndromedaApplication) MainTab.this.getApplication())).iLevel + " " + myInstituteID + " " + myManagerID; 
						// UTF-8 is a charset every Java runtime must support, so the empty catch
						// is not expected to run; if it did, the unencoded text would be sent.
						try {
							myPhoneInfo = URLEncoder.encode(myPhoneInfo, "UTF-8");
						} catch (UnsupportedEncodingException e1) {
						}
						String encodedReport = f_report;
						try {
							encodedReport = URLEncoder.encode(encodedReport, "UTF-8");
						} catch (UnsupportedEncodingException e) {
						}
						// The result of the send call is not checked; the dialog closes either
						// way.
						DBHandler.SendAskb2("http://server.example", myPhoneInfo, encodedReport);
						runOnUiThread(new Runnable(){

							@Override
							public void run() {
								mSnsProgress.stop();
								askb2Dialog.dismiss();
							}
						});


					}
				}).start();
			}
		});
		// The window attributes are copied before show and applied again after it, and the
		// background is made transparent so only the inflated layout's own shapes are visible;
		// every dialog in this class repeats this step.
		askb2Dialog = new Dialog(this);
		askb2Dialog.setContentView(view);        
		WindowManager.LayoutParams wl = new WindowManager.LayoutParams();
		wl.copyFrom(askb2Dialog.getWindow().getAttributes());
		askb2Dialog.show();	
		Window window = askb2Dialog.getWindow(); 
		window.setAttributes(wl); 
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * Opens the Q&A chat list. The unread counter is cleared first, then the first page is loaded
	 * on a worker thread and handed to showQnaDialog.
	 */
	void showQna() {

		// Opening the chat clears the unread Q&A counter; the launcher badge is only rebroadcast
		// when the counter was above zero, and the chat button goes back to its plain drawable.
		SharedPreferences instSettings = getSharedPreferences("BUCHOEONANIS575", 0);
		SharedPreferences.Editor editor = instSettings.edit();
		boolean bInitBadge = instSettings.getInt("NEW_QNA", 0) > 0;
		editor.putInt("NEW_QNA", 0);editor.commit();
		if(bInitBadge) {
			setInstBadge(instSettings);
		}
		Button replyBtn = (Button)findViewById(R.id.btnChat);
		replyBtn.setBackgroundResource(R.drawable.sel_chatting);

		mSnsProgress = new SnsProgress(this);
		mSnsProgress.start();

		new Thread(new Runnable() {
			@Override
			public void run() {
				String qna_xml = "";

				// Level 1 lists by institute ID and level 3 by manager ID; any other level leaves
				// the reply empty, which is reported below as a network failure. The first page
				// passes true with cursor -1, later pages false with lastQnaID, and each asks for
				// 16 rows.
				if((((AndromedaApplication) MainTab.this.getApplication()).iLevel) == 1) { 
					qna_xml = DBHandler.SelectQnaList("http://server.example", myInstituteID, true, -1, 16, (((AndromedaApplication) MainTab.this.getApplication()).iLevel));
				} else if((((AndromedaApplication) MainTab.this.getApplication()).iLevel) == 3) { 
					qna_xml = DBHandler.SelectQnaList("http://server.example", myManagerID, true, -1, 16, (((AndromedaApplication) MainTab.this.getApplication()).iLevel));
				} 

				// An empty reply string is treated as a failed request.
				if(qna_xml.length() == 0)
				{
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mSnsProgress.stop();
							new AlertDialogBuilder(MainTab.this)
							.setTitle("Warning")
							.setMessage(getResources().getString(R.string.networkfail))
							.setPositiveButton(getResources().getString(R.string.confirm), null)
							.show();
						}
					});
				} else {
					try {
						NodeList nodeList = Helper.getXMLNodeList(qna_xml);
						// A reply with no nodes means there are no messages, reported as no
						// contents rather than a network error.
						if(nodeList == null || nodeList.getLength() == 0) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mSnsProgress.stop();
									new AlertDialogBuilder(MainTab.this)
									.setTitle("Warning")
									.setMessage(getResources().getString(R.string.nocontents))
									.setPositiveButton(getResources().getString(R.string.confirm), null)
									.show();
								}
							});
						} else {
							// Sixteen rows are requested but at most fifteen are shown: a
							// sixteenth row only proves that another page exists and is dropped.
							// E.g. 16 rows give 15 shown and bHasMoreQna true; 9 rows give 9 shown
							// and false.
							q_length = nodeList.getLength();
							if(q_length > 15) {
								bHasMoreQna = true;
								q_length--;
							} else {
								bHasMoreQna = false;
							}
							// A new list replaces the old one, so the dialog built below shows
							// only this first page.
							qnalist = new ArrayList<QnaData>();
							for(int i=0; i<q_length; i++ ) {
								Node currentItem = nodeList.item(i);
								NamedNodeMap listElement = currentItem.getAttributes();
								// Attributes are read by their position in the node's attribute
								// map, so the reply must list them in the order given by the
								// trailing comments; a missing or non-numeric value throws and
								// lands in the catch below.
								QnaData qnalistElement = new QnaData(
										Integer.parseInt(listElement.item(0).getNodeValue()),	//messageID
										listElement.item(1).getNodeValue(),						//message
										Integer.parseInt(listElement.item(2).getNodeValue()),	//studentID
										listElement.item(3).getNodeValue(),						//studentname
										Integer.parseInt(listElement.item(4).getNodeValue()),	//sender
										listElement.item(5).getNodeValue(),						//sendername
										listElement.item(6).getNodeValue(),						//reply
										listElement.item(7).getNodeValue(),						//messagedatetime
										listElement.item(8).getNodeValue(),						//replydatetime
										Integer.parseInt(listElement.item(9).getNodeValue())	//counts
										);
								qnalist.add(qnalistElement);
							}
							if(bHasMoreQna) {
								// The last kept row's messageID becomes the cursor for the More
								// button; with 15 kept rows it is the 15th row's ID.
								lastQnaID = qnalist.get(qnalist.size()-1).messageID;
							}

							// qnalist is complete before this runs, so the dialog's adapter starts
							// from a full first page.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mSnsProgress.stop();
									showQnaDialog();
								}
							});
						}
					} catch(Exception e) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mSnsProgress.stop();
								bHasMoreFeedback =false;
								new AlertDialogBuilder(MainTab.this)
								.setTitle("Warning")
								.setMessage(getResources().getString(R.string.nocontents))
								.setPositiveButton(getResources().getString(R.string.confirm), null)
								.show();
							}
						});
					}
				}
			}

		}).start();

	}

	/**
	 * Builds the Q&A dialog over qnalist. When more pages exist the More button fetches the next
	 * page after lastQnaID on a worker thread and appends it to the same list, with the same
	 * fifteen-of-sixteen rule deciding whether the button stays.
	 */
	void showQnaDialog() {
		if(isFinishing() == true) {
			return;
		}

		LayoutInflater layInf = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = layInf.inflate(R.layout.chatting, null);
		Button closeButton = (Button)view.findViewById(R.id.btnClose);
		final Button moButton;

		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				qnaDialog.dismiss();
			}
		});

		// The More button is wired only when another page existed when the dialog opened; later
		// pages update bHasMoreQna and the button's visibility themselves.
		if(bHasMoreQna) {
			moButton =(Button)view.findViewById(R.id.btnMore);
			moButton.setVisibility(View.VISIBLE);

			moButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					mSnsProgress = new SnsProgress(MainTab.this);
					mSnsProgress.start();

					new Thread(new Runnable() {
						@Override
						public void run() {
							String qna_xml = "";

							if((((AndromedaApplication) MainTab.this.getApplication()).iLevel) == 1) { 
								// false with lastQnaID asks for the rows after the cursor, again
								// 16 at most, using the same level split as the first page.
								qna_xml = DBHandler.SelectQnaList("http://server.example", myInstituteID, false, lastQnaID, 16, (((AndromedaApplication) MainTab.this.getApplication()).iLevel));
							} else if((((AndromedaApplication) MainTab.this.getApplication()).iLevel) == 3) { 
								qna_xml = DBHandler.SelectQnaList("http://server.example", myManagerID, false, lastQnaID, 16, (((AndromedaApplication) MainTab.this.getApplication()).iLevel));
							} 

							// An empty reply or a parse failure hides the More button, so a failed
							// page cannot be retried from this dialog.
							if(qna_xml.length() == 0)
							{
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										mSnsProgress.stop();
										moButton.setVisibility(View.GONE);
									}
								});
							} else {
								try {
									NodeList nodeList = Helper.getXMLNodeList(qna_xml);
									if(nodeList == null || nodeList.getLength() == 0) {
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												mSnsProgress.stop();
												moButton.setVisibility(View.GONE);
											}
										});
									} else {
										q_length = nodeList.getLength();
										if(q_length > 15) {
											bHasMoreQna = true;
											q_length--;
										} else {
											// A short page is the last one: the button becomes
											// invisible, but the rows of this page are still
											// parsed and appended below.
											bHasMoreQna = false;

											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													moButton.setVisibility(View.INVISIBLE);
												}
											});
										}

										// Rows are collected in a separate list on the worker
										// thread and only added to qnalist on the UI thread,
										// because qnalist is what the adapter is displaying.
										final ArrayList<QnaData> more = new ArrayList<QnaData>();
										for(int i=0; i<q_length; i++ ) {
											Node currentItem = nodeList.item(i);
											NamedNodeMap listElement = currentItem.getAttributes();
											QnaData qnalistElement = new QnaData(
													Integer.parseInt(listElement.item(0).getNodeValue()),	//messageID
													listElement.item(1).getNodeValue(),						//message
													Integer.parseInt(listElement.item(2).getNodeValue()),	//studentID
													listElement.item(3).getNodeValue(),						//studentname
													Integer.parseInt(listElement.item(4).getNodeValue()),	//sender
													listElement.item(5).getNodeValue(),						//sendername
													listElement.item(6).getNodeValue(),						//reply
													listElement.item(7).getNodeValue(),						//messagedatetime
													listElement.item(8).getNodeValue(),						//replydatetime
													Integer.parseInt(listElement.item(9).getNodeValue())	//counts
													);
											more.add(qnalistElement);
										}

										// The cursor only moves when yet another page exists;
										// after the last page it keeps its old value, which is
										// harmless because the button is hidden.
										if(bHasMoreQna)
											lastQnaID = more.get(more.size()-1).messageID;

										// Appending on the UI thread and then calling
										// notifyDataSetChanged lets the adapter redraw with the
										// grown list.
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												mSnsProgress.stop();
												qnalist.addAll(more);
												qnalistAdapter.notifyDataSetChanged();
											}
										});
									}
								} catch(Exception e) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											mSnsProgress.stop();
											moButton.setVisibility(View.GONE);
										}
									});
								}
							}
						}
					}).start();
				}
			});
		} else {
			moButton = (Button)view.findViewById(R.id.btnMore);
			moButton.setVisibility(View.GONE);
		}

		// The adapter is built over qnalist itself, which the More handler later grows in place.
		qnalistAdapter = new QnaListAdapter(this, qnalist);
		qnalistview = (ListView)view.findViewById(R.id.ChattingList);
		qnalistview.setAdapter(qnalistAdapter);
		qnaDialog = new Dialog(this);
		qnaDialog.setContentView(view);        
		WindowManager.LayoutParams wl = new WindowManager.LayoutParams();
		wl.copyFrom(qnaDialog.getWindow().getAttributes());
		qnaDialog.show();	
		Window window = qnaDialog.getWindow(); 
		window.setAttributes(wl); 
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * Loads the first survey page for the institute on a worker thread and shows it with
	 * showSurveyDialog, using the same sixteen-requested, fifteen-shown paging as the other lists
	 * with surveyID as the cursor.
	 */
	void showSurveyList() {
		mSnsProgress = new SnsProgress(this);
		mSnsProgress.start();

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Surveys are always listed by institute ID, whatever the level.
				String survey_xml = DBHandler.SelectSurveyList("http://server.example", myInstituteID, true, 16, -1);
				if(survey_xml.length() == 0)
				{
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mSnsProgress.stop();
							new AlertDialogBuilder(MainTab.this)
							.setTitle("Warning")
							.setMessage(getResources().getString(R.string.networkfail))
							.setPositiveButton(getResources().getString(R.string.confirm), null)
							.show();
						}
					});
				} else {
					try {
						NodeList nodeList = Helper.getXMLNodeList(survey_xml);
						// A reply with no nodes shows the no-history notice with a fixed second
						// line added below it.
						if(nodeList == null || nodeList.getLength() == 0) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mSnsProgress.stop();
									new AlertDialogBuilder(MainTab.this)
									.setTitle(getResources().getString(R.string.info))
									.setMessage(getResources().getString(R.string.nohistory)+"\n"+"PC에서 작성 가능합니다.")
									.setPositiveButton(getResources().getString(R.string.confirm), null)
									.show();
								}
							});
						} else {
							// Same paging rule: e.g. 16 rows keep 15 and set bHasMoreSurvey; 15 or
							// fewer rows are all kept.
							su_length = nodeList.getLength();
							if(su_length > 15) {
								bHasMoreSurvey = true;
								su_length--;
							} else {
								bHasMoreSurvey = false;
							}
							sulist = new ArrayList<SurveyData>();
							for(int i=0; i<su_length; i++ ) {
								Node currentItem = nodeList.item(i);
								NamedNodeMap listElement = currentItem.getAttributes();
								// Four attributes read by position: two integer IDs, then the
								// title and the survey date.
								SurveyData sulistElement = new SurveyData(
										Integer.parseInt(listElement.item(0).getNodeValue()),	//surveyID
										Integer.parseInt(listElement.item(1).getNodeValue()),	//InstituteID
										listElement.item(2).getNodeValue(),						//title
										listElement.item(3).getNodeValue()						//surveyDate
										);
								sulist.add(sulistElement);
							}
							// The 15th survey's ID becomes the cursor for the More button.
							if(bHasMoreSurvey) {
								lastSurveyContentID = sulist.get(sulist.size()-1).surveyID;
							}

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mSnsProgress.stop();
									showSurveyDialog();
								}
							});
						}
					} catch(Exception e) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mSnsProgress.stop();
								bHasMoreWriting = false;
								new AlertDialogBuilder(MainTab.this)
								.setTitle("Warning")
								.setMessage(getResources().getString(R.string.nohistory))
								.setPositiveButton(getResources().getString(R.string.confirm), null)
								.show();
							}
						});
					}
				}
			}
		}).start();

	}
	
	/**
	 * Loads the first writing page. Only level 1 fetches; for any other level the reply stays
	 * empty and the network warning appears, while onClick already turns level 3 away before this
	 * is called.
	 */
	void showWritingList() {
		mSnsProgress = new SnsProgress(this);
		mSnsProgress.start();

		new Thread(new Runnable() {
			@Override
			public void run() {
				String writing_xml = "";
				if((((AndromedaApplication) MainTab.this.getApplication()).iLevel) == 1)
					writing_xml = DBHandler.SelectWritingList("http://server.example", myInstituteID, true, 16, -1, (((AndromedaApplication) getApplication()).myInstituteAccessKey));
				// An empty string here covers both a failed request and a level that never asked.
				if(writing_xml.length() == 0)
				{
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mSnsProgress.stop();
							new AlertDialogBuilder(MainTab.this)
							.setTitle("Warning")
							.setMessage(getResources().getString(R.string.networkfail))
							.setPositiveButton(getResources().getString(R.string.confirm), null)
							.show();
						}
					});
				} else {
					try {
						NodeList nodeList = Helper.getXMLNodeList(writing_xml);
						if(nodeList == null || nodeList.getLength() == 0) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mSnsProgress.stop();
									new AlertDialogBuilder(MainTab.this)
									.setTitle("Warning")
									.setMessage(getResources().getString(R.string.nohistory))
									.setPositiveButton(getResources().getString(R.string.confirm), null)
									.show();
								}
							});
						} else {
							// Same paging rule on writings: a sixteenth row sets bHasMoreWriting
							// and is dropped.
							w_length = nodeList.getLength();
							if(w_length > 15) {
								bHasMoreWriting = true;
								w_length--;
							} else {
								bHasMoreWriting = false;
							}
							wlist = new ArrayList<WritingData>();
							for(int i=0; i<w_length; i++ ) {
								Node currentItem = nodeList.item(i);
								NamedNodeMap listElement = currentItem.getAttributes();
								// Sixteen attributes are read by position from index 0 to 15; any
								// parse failure drops the whole page into the catch, which shows
								// the no-history notice.
								WritingData wlistElement = new WritingData(
										listElement.item(0).getNodeValue(),						//title
										Integer.parseInt(listElement.item(1).getNodeValue()),	//ContentID
										Integer.parseInt(listElement.item(2).getNodeValue()),	//ContentType
										listElement.item(3).getNodeValue(),						//datetime
										listElement.item(4).getNodeValue(),						//feedback
										Integer.parseInt(listElement.item(5).getNodeValue()),	//cnt
										Integer.parseInt(listElement.item(6).getNodeValue()),	//studentID
										Integer.parseInt(listElement.item(7).getNodeValue()),	//regID
										listElement.item(8).getNodeValue(),						//filename
										listElement.item(9).getNodeValue(),						//studentname
										Integer.parseInt(listElement.item(10).getNodeValue()),	//ContentStatus (Int)
										Integer.parseInt(listElement.item(11).getNodeValue()),	//ContentStatus (Byte)
										listElement.item(12).getNodeValue(),						//sender
										listElement.item(13).getNodeValue(),						//sendername										
										listElement.item(14).getNodeValue(),						//result
										listElement.item(15).getNodeValue()						//Atc
										);
								wlist.add(wlistElement);
							}
							if(bHasMoreWriting) {
								// The last kept writing's contentID is the cursor for the next
								// page.
								lastWritingContentID = wlist.get(wlist.size()-1).contentID;
							}

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mSnsProgress.stop();
									showWritingDialog();
								}
							});
						}
					} catch(Exception e) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mSnsProgress.stop();
								bHasMoreWriting = false;
								new AlertDialogBuilder(MainTab.this)
								.setTitle("Warning")
								.setMessage(getResources().getString(R.string.nohistory))
								.setPositiveButton(getResources().getString(R.string.confirm), null)
								.show();
							}
						});
					}
				}
			}
		}).start();

	}

	/**
	 * Clears the unread reply counter and badge as showQna does for chat, then loads the first
	 * page of replies on a worker thread and hands it to showFeedbackDialog.
	 */
	void showReply() {
		SharedPreferences instSettings = getSharedPreferences("BUCHOEONANIS575", 0);
		SharedPreferences.Editor editor = instSettings.edit();
		// The badge broadcast only happens when the stored count was above zero, so opening an
		// already read list sends nothing.
		boolean bInitBadge = instSettings.getInt("NEW_REPLY", 0) > 0;
		editor.putInt("NEW_REPLY", 0);editor.commit();
		if(bInitBadge) {
			setInstBadge(instSettings);
		}
		Button replyBtn = (Button)findViewById(R.id.btnReply);
		replyBtn.setBackgroundResource(R.drawable.sel_reply);

		mSnsProgress = new SnsProgress(this);
		mSnsProgress.start();

		new Thread(new Runnable() {
			@Override
			public void run() {
				String feedback_xml = "";


				// Level 1 lists by institute and level 3 by manager, both with the access key; the
				// first page passes true, an empty date and -1 as the cursor.
				if((((AndromedaApplication) MainTab.this.getApplication()).iLevel) == 1) { 
					feedback_xml = DBHandler.SelectFeedbackWithSecurity("http://server.example", myInstituteID, true, 16, "", -1, (((AndromedaApplication) MainTab.this.getApplication()).myInstituteAccessKey));
				} else if((((AndromedaApplication) MainTab.this.getApplication()).iLevel) == 3) { 
					feedback_xml = DBHandler.SelectFeedbackByManagerWithSecurity("http://server.example", myManagerID, true, 16, "", -1, (((AndromedaApplication) MainTab.this.getApplication()).myInstituteAccessKey));
				} 

				if(feedback_xml.length() == 0)
				{
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mSnsProgress.stop();
							new AlertDialogBuilder(MainTab.this)
							.setTitle("Warning")
							.setMessage(getResources().getString(R.string.networkfail))
							.setPositiveButton(getResources().getString(R.string.confirm), null)
							.show();
						}
					});
				} else {
					try {
						// No nodes means there are no replies, shown as a no-feedback notice.
						NodeList nodeList = Helper.getXMLNodeList(feedback_xml);
						if(nodeList == null || nodeList.getLength() == 0) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mSnsProgress.stop();
									new AlertDialogBuilder(MainTab.this)
									.setTitle("Warning")
									.setMessage(getResources().getString(R.string.nofeedback))
									.setPositiveButton(getResources().getString(R.string.confirm), null)
									.show();
								}
							});
						} else {
							// Paging with a two-part cursor: e.g. 16 rows keep 15, and both the
							// datetime and the contentID of the 15th row are saved for the next
							// request.
							f_length = nodeList.getLength();
							if(f_length > 15) {
								bHasMoreFeedback = true;
								f_length--;
							} else {
								bHasMoreFeedback = false;
							}
							flist = new ArrayList<FeedbackData>();
							for(int i=0; i<f_length; i++ ) {
								Node currentItem = nodeList.item(i);
								NamedNodeMap listElement = currentItem.getAttributes();
								// Positions 0 to 12 and 15 are read; positions 13 and 14 are
								// skipped, so the reply must still hold at least 16 attributes per
								// row.
								FeedbackData flistElement = new FeedbackData(
										listElement.item(0).getNodeValue(),						//datetime
										Integer.parseInt(listElement.item(1).getNodeValue()),	//ContentID
										listElement.item(2).getNodeValue(),						//comment
										Integer.parseInt(listElement.item(3).getNodeValue()),	//StudentID
										Integer.parseInt(listElement.item(4).getNodeValue()),	//RegID
										Integer.parseInt(listElement.item(5).getNodeValue()),	//iFeedbackMask
										listElement.item(6).getNodeValue(),						//StudentName
										listElement.item(7).getNodeValue(),						//DivisionName
										Integer.parseInt(listElement.item(8).getNodeValue()),	//ContentsCount
										Integer.parseInt(listElement.item(9).getNodeValue()),	//FavoriteCount
										listElement.item(10).getNodeValue(),					//FileName
										listElement.item(11).getNodeValue(),					//ContentType
										listElement.item(12).getNodeValue(),					//Sender
										listElement.item(15).getNodeValue()						//Atc
										);
								flist.add(flistElement);
							}
							// Both parts of the cursor are taken from the same last row so the
							// next request continues after it.
							if(bHasMoreFeedback) {
								lastFeedbackDate = flist.get(flist.size()-1).datetime;
								lastFeedbackContentID = flist.get(flist.size()-1).contentID;
							}

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mSnsProgress.stop();
									showFeedbackDialog();
								}
							});
						}
					} catch(Exception e) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mSnsProgress.stop();
								bHasMoreFeedback =false;
								new AlertDialogBuilder(MainTab.this)
								.setTitle("Warning")
								.setMessage(getResources().getString(R.string.nofeedback))
								.setPositiveButton(getResources().getString(R.string.confirm), null)
								.show();
							}
						});
					}
				}
			}
		}).start();


	}

	/**
	 * Builds the macro list dialog from macrolist, which getMacro has just filled; it is opened by
	 * handler message 3 and resets every entry to display mode before showing.
	 */
	void showMacroDialog(){
		LayoutInflater layInf = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = layInf.inflate(R.layout.macro, null);

		// Kept in a field so the add handler reads the text typed at click time.
		macroInput = (EditText)view.findViewById(R.id.macroInput);

		final Button btnAddTome = (Button)view.findViewById(R.id.btnAdd);

		btnAddTome.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// The macro cap is 20, counted by m_length; at 20 or more a warning replaces the
				// add.
				if(m_length >= 20){
					new AlertDialogBuilder(MainTab.this)
					.setTitle("Warning")
					.setMessage(getResources().getString(R.string.nomoreregistration))
					.setPositiveButton(getResources().getString(R.string.confirm), null)
					.show();
				} else {
					// The new macro is shown at the top at once with macroID -1, which makes the
					// adapter disable its edit, save and delete buttons until the worker stores
					// the real ID.
					final String _macro = macroInput.getText().toString();
					MacroData _mlist = new MacroData(_macro, -1);

					macroInput.setText("");

					macrolist.add(0, _mlist);
					macrolistAdapter.notifyDataSetChanged();
					// The add button stays disabled until handler message 4, so a second add
					// cannot start while the first one's ID is still pending.
					btnAddTome.setEnabled(false);
					(new Thread(new Runnable(){

						@Override
						public void run() {
							String macroEnc;
							// Single quotes and backslashes are doubled before URL encoding, e.g.
							// O'Neil becomes O''Neil; the save path in macroListAdapter escapes
							// the same way.
							macroEnc = _macro.replace("'", "''").replace("\\", "\\\\");
							try {
								macroEnc = URLEncoder.encode(macroEnc, "UTF-8");
							} catch (UnsupportedEncodingException e) {
							}
							DBHandler.InsertMacro("http://server.example", macroEnc, myInstituteID);
							// m_length is counted on the worker thread after the insert call
							// returns, whatever its result.
							m_length++;
							// Asks for the newest macro ID of the institute; the reply's last
							// character is dropped before parsing, e.g. a reply of length 4 keeps
							// its first 3 characters.
							String _macroID = DBHandler.GetMacroIDByInstituteID("http://server.example", myInstituteID);
							try {
								int macroID = Integer.parseInt(_macroID.substring(0, _macroID.length()-1));
								// Index 0 is assumed to still be the entry added above; if parsing
								// fails the entry keeps -1 and its buttons stay disabled.
								macrolist.get(0).macroID = macroID;
							} catch(Exception e) {}
							// Posted in every case so the add button is enabled again even when
							// the ID could not be read.
							handler.sendEmptyMessage(4);
						}

					})).start();
				}
			}
		});


		Button closeButton = (Button)view.findViewById(R.id.btnClose);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				macroDialog.dismiss();
			}
		});
		// Checked before any dialog state is touched, so a finishing activity leaves macrolist and
		// the adapter as they were.
		if(isFinishing() == true)
			return;

		// Every entry leaves edit mode so the list reopens in display mode.
		for(int x=0;x<macrolist.size();x++){
			macrolist.get(x).bModifyOn = false;
		}
		macrolistAdapter = new macroListAdapter(this, macrolist);
		ListView macro = (ListView)view.findViewById(R.id.macroList);
		macro.setAdapter(macrolistAdapter);
		macroDialog = new Dialog(this); 
		macroDialog.setContentView(view);        
		WindowManager.LayoutParams wl = new WindowManager.LayoutParams();
		wl.copyFrom(macroDialog.getWindow().getAttributes());
		macroDialog.show();	
		Window window = macroDialog.getWindow(); 
		window.setAttributes(wl); 
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

	}

	/**
	 * Runs getMacro on a daemon thread; results reach the UI only through the handler.
	 */
	public void startMacroThread() {
		Thread	newT = new Thread(getMacro);
		newT.setDaemon(true);
		newT.start();
	}

	/**
	 * Loads the institute's macros. An empty reply posts the network warning; otherwise macrolist
	 * is replaced and message 3 opens the dialog, also when the list is empty or the parse fails,
	 * in which cases m_length is set to 0.
	 */
	public Runnable getMacro = new Runnable() {
		@SuppressWarnings("static-access")
		@Override
		public void run() {

			String macro_xml = DBHandler.SelectMacroByInstituteID("http://server.example", myInstituteID);
			if(macro_xml.length() == 0)
			{
				handler.sendEmptyMessage(0);
				handler.sendEmptyMessage(5);
			} else {
				// A fresh list is assigned before parsing, so a failed parse still leaves an empty
				// list for the dialog rather than the previous one.
				macrolist = new ArrayList<MacroData>();
				try {
					NodeList nodeList = Helper.getXMLNodeList(macro_xml);

					if(nodeList == null || nodeList.getLength() == 0) {
						m_length = 0;
						handler.sendEmptyMessage(0);
						handler.sendEmptyMessage(3);
						return;
					} else {
						m_length = nodeList.getLength();


						for(int i=0; i<m_length; i++ ) {

							Node currentItem = nodeList.item(i);
							NamedNodeMap listElement = currentItem.getAttributes();
							// The text is attribute 1 and the ID attribute 0, the reverse of the
							// constructor's argument order.
							MacroData mlistElement = new MacroData(
									listElement.item(1).getNodeValue(),						//macro
									Integer.parseInt(listElement.item(0).getNodeValue())	//macroID
									);
							macrolist.add(mlistElement);
						}
						handler.sendEmptyMessage(0);
						handler.sendEmptyMessage(3);
					}
				} catch(Exception e) {
					m_length = 0;
					handler.sendEmptyMessage(0);
					handler.sendEmptyMessage(3);
				}
			}
		}
	};

	/**
	 * Builds the reply dialog over flist; the More button fetches the next page after the saved
	 * date and content ID and appends it, following the same steps as showQnaDialog.
	 */
	void showFeedbackDialog() {
		if(isFinishing() == true) {
			return;
		}
		LayoutInflater layInf = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = layInf.inflate(R.layout.reply, null);
		Button closeButton = (Button)view.findViewById(R.id.btnClose);

		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				feedbackDialog.dismiss();
			}
		});

		final Button moButton;
		// The More button is only wired when another page existed when the dialog opened.
		if(bHasMoreFeedback) {
			moButton =(Button)view.findViewById(R.id.btnMore);
			moButton.setVisibility(View.VISIBLE);

			moButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					mSnsProgress = new SnsProgress(MainTab.this);
					mSnsProgress.start();

					new Thread(new Runnable() {
						@Override
						public void run() {
							String feedback_xml = "";

							if((((AndromedaApplication) MainTab.this.getApplication()).iLevel) == 1) { 
								// Later pages pass false together with both parts of the cursor
								// and the access key.
								feedback_xml = DBHandler.SelectFeedbackWithSecurity("http://server.example", myInstituteID, false, 16, lastFeedbackDate, lastFeedbackContentID, (((AndromedaApplication) MainTab.this.getApplication()).myInstituteAccessKey));
							} else if((((AndromedaApplication) MainTab.this.getApplication()).iLevel) == 3) { 
								feedback_xml = DBHandler.SelectFeedbackByManagerWithSecurity("http://server.example", myManagerID, false, 16, lastFeedbackDate, lastFeedbackContentID, (((AndromedaApplication) MainTab.this.getApplication()).myInstituteAccessKey));
							} 

							if(feedback_xml.length() == 0)
							{
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										mSnsProgress.stop();
										moButton.setVisibility(View.GONE);
									}
								});
							} else {
								try {
									NodeList nodeList = Helper.getXMLNodeList(feedback_xml);
									if(nodeList == null || nodeList.getLength() == 0) {
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												mSnsProgress.stop();
												moButton.setVisibility(View.GONE);
											}
										});
									} else {
										// Same fifteen-of-sixteen rule; a short page hides the
										// button but still appends its rows.
										f_length = nodeList.getLength();
										if(f_length > 15) {
											bHasMoreFeedback = true;
											f_length--;
										} else {
											bHasMoreFeedback = false;

											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													moButton.setVisibility(View.INVISIBLE);
												}
											});
										}

										final ArrayList<FeedbackData> more = new ArrayList<FeedbackData>();
										for(int i=0; i<f_length; i++ ) {
											Node currentItem = nodeList.item(i);
											NamedNodeMap listElement = currentItem.getAttributes();
											FeedbackData flistElement = new FeedbackData(
													listElement.item(0).getNodeValue(),						//datetime
													Integer.parseInt(listElement.item(1).getNodeValue()),	//ContentID
													listElement.item(2).getNodeValue(),						//comment
													Integer.parseInt(listElement.item(3).getNodeValue()),	//StudentID
													Integer.parseInt(listElement.item(4).getNodeValue()),	//RegID
													Integer.parseInt(listElement.item(5).getNodeValue()),	//iFeedbackMask
													listElement.item(6).getNodeValue(),						//StudentName
													listElement.item(7).getNodeValue(),						//DivisionName
													Integer.parseInt(listElement.item(8).getNodeValue()),	//ContentsCount
													Integer.parseInt(listElement.item(9).getNodeValue()),	//FavoriteCount
													listElement.item(10).getNodeValue(),					//FileName
													listElement.item(11).getNodeValue(),					//ContentType
													listElement.item(12).getNodeValue(),					//Sender
													listElement.item(15).getNodeValue()						//Atc
													);
											more.add(flistElement);
										}

										// Both cursor parts move together, and only when another
										// page exists.
										if(bHasMoreFeedback) {
											lastFeedbackDate = more.get(more.size()-1).datetime;
											lastFeedbackContentID = more.get(more.size()-1).contentID;
										}

										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												mSnsProgress.stop();
												flist.addAll(more);
												flistAdapter.notifyDataSetChanged();
											}
										});
									}
								} catch(Exception e) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											mSnsProgress.stop();
											moButton.setVisibility(View.GONE);
										}
									});
								}
							}
						}
					}).start();
				}
			});
		} else {
			moButton = (Button)view.findViewById(R.id.btnMore);
			moButton.setVisibility(View.GONE);
		}

		// The adapter is built over flist itself, which the More handler grows in place.
		flistAdapter = new feedbackListAdapter(this, flist);
		flistview = (ListView)view.findViewById(R.id.ReplyList);
		flistview.setAdapter(flistAdapter);
		feedbackDialog = new Dialog(this);
		feedbackDialog.setContentView(view);        
		WindowManager.LayoutParams wl = new WindowManager.LayoutParams();
		wl.copyFrom(feedbackDialog.getWindow().getAttributes());
		feedbackDialog.show();	
		Window window = feedbackDialog.getWindow(); 
		window.setAttributes(wl); 
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * Shows surveys in the reply layout with a different header image; surveyListAdapter hides the
	 * text fields that surveys do not use.
	 */
	void showSurveyDialog() {
		if(isFinishing() == true) {
			return;
		}
		LayoutInflater layInf = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = layInf.inflate(R.layout.reply, null);
		
		ImageView img = (ImageView)view.findViewById(R.id.headerImage);
		img.setBackgroundResource(R.drawable.retitle_v);
		
		Button closeButton = (Button)view.findViewById(R.id.btnClose);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				surveyDialog.dismiss();
			}
		});

		final Button moButton;
		// The More button uses lastSurveyContentID as the cursor and always queries by institute
		// ID.
		if(bHasMoreSurvey) {
			moButton =(Button)view.findViewById(R.id.btnMore);
			moButton.setVisibility(View.VISIBLE);

			moButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					mSnsProgress = new SnsProgress(MainTab.this);
					mSnsProgress.start();

					new Thread(new Runnable() {
						@Override
						public void run() {
							
							String survey_xml = "";
							survey_xml = DBHandler.SelectSurveyList("http://server.example", myInstituteID, false, 16, lastSurveyContentID);
							
							if(survey_xml.length() == 0)
							{
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										mSnsProgress.stop();
										moButton.setVisibility(View.GONE);
									}
								});
							} else {
								try {
									NodeList nodeList = Helper.getXMLNodeList(survey_xml);
									if(nodeList == null || nodeList.getLength() == 0) {
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												mSnsProgress.stop();
												moButton.setVisibility(View.GONE);
											}
										});
									} else {
										// Same fifteen-of-sixteen rule for surveys; a short page
										// hides the button but its rows are still appended.
										su_length = nodeList.getLength();
										if(su_length > 15) {
											bHasMoreSurvey = true;
											su_length--;
										} else {
											bHasMoreSurvey = false;
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													moButton.setVisibility(View.INVISIBLE);
												}
											});
										}

										final ArrayList<SurveyData> more = new ArrayList<SurveyData>();
										for(int i=0; i<su_length; i++ ) {
											Node currentItem = nodeList.item(i);
											NamedNodeMap listElement = currentItem.getAttributes();
											SurveyData sulistElement = new SurveyData(
													Integer.parseInt(listElement.item(0).getNodeValue()),	//surveyID
													Integer.parseInt(listElement.item(1).getNodeValue()),	//InstituteID
													listElement.item(2).getNodeValue(),						//title
													listElement.item(3).getNodeValue()						//surveyDate
													);
											more.add(sulistElement);
										}

										if(bHasMoreSurvey) {
											lastSurveyContentID = more.get(more.size()-1).surveyID;
										}

										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												mSnsProgress.stop();
												sulist.addAll(more);
												sulistAdapter.notifyDataSetChanged();
											}
										});
									}
								} catch(Exception e) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											mSnsProgress.stop();
											moButton.setVisibility(View.GONE);
										}
									});
								}
							}
						}
					}).start();
				}
			});
		} else {
			moButton = (Button)view.findViewById(R.id.btnMore);
			moButton.setVisibility(View.GONE);
		}

		// The adapter is built over sulist itself, which the More handler grows in place.
		sulistAdapter = new surveyListAdapter(this, sulist);
		sulistview = (ListView)view.findViewById(R.id.ReplyList);
		sulistview.setAdapter(sulistAdapter);
		surveyDialog = new Dialog(this);
		surveyDialog.setContentView(view);        
		WindowManager.LayoutParams wl = new WindowManager.LayoutParams();
		wl.copyFrom(surveyDialog.getWindow().getAttributes());
		surveyDialog.show();	
		Window window = surveyDialog.getWindow(); 
		window.setAttributes(wl); 
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
	
	/**
	 * Shows writings in the reply layout with its own header image; More fetches pages after
	 * lastWritingContentID and appends them to wlist.
	 */
	void showWritingDialog() {
		if(isFinishing() == true) {
			return;
		}
		LayoutInflater layInf = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = layInf.inflate(R.layout.reply, null);
		
		ImageView img = (ImageView)view.findViewById(R.id.headerImage);
		img.setBackgroundResource(R.drawable.retitle_i);
		
		Button closeButton = (Button)view.findViewById(R.id.btnClose);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				writingDialog.dismiss();
			}
		});

		final Button moButton;
		if(bHasMoreWriting) {
			moButton =(Button)view.findViewById(R.id.btnMore);
			moButton.setVisibility(View.VISIBLE);

			moButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					mSnsProgress = new SnsProgress(MainTab.this);
					mSnsProgress.start();

					new Thread(new Runnable() {
						@Override
						public void run() {
							
							String writing_xml = "";

							// Only level 1 fetches further pages; for other levels the empty reply
							// hides the More button.
							if((((AndromedaApplication) MainTab.this.getApplication()).iLevel) == 1)
								writing_xml = DBHandler.SelectWritingList("http://server.example", myInstituteID, false, 16, lastWritingContentID, (((AndromedaApplication) getApplication()).myInstituteAccessKey));

							if(writing_xml.length() == 0)
							{
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										mSnsProgress.stop();
										moButton.setVisibility(View.GONE);
									}
								});
							} else {
								try {
									NodeList nodeList = Helper.getXMLNodeList(writing_xml);
									if(nodeList == null || nodeList.getLength() == 0) {
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												mSnsProgress.stop();
												moButton.setVisibility(View.GONE);
											}
										});
									} else {
										// Same fifteen-of-sixteen rule for writings.
										w_length = nodeList.getLength();
										if(w_length > 15) {
											bHasMoreWriting = true;
											w_length--;
										} else {
											bHasMoreWriting = false;
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													moButton.setVisibility(View.INVISIBLE);
												}
											});
										}

										final ArrayList<WritingData> more = new ArrayList<WritingData>();
										for(int i=0; i<w_length; i++ ) {
											Node currentItem = nodeList.item(i);
											NamedNodeMap listElement = currentItem.getAttributes();
											WritingData wlistElement = new WritingData(
													listElement.item(0).getNodeValue(),						//title
													Integer.parseInt(listElement.item(1).getNodeValue()),	//ContentID
													Integer.parseInt(listElement.item(2).getNodeValue()),	//ContentType
													listElement.item(3).getNodeValue(),						//datetime
													listElement.item(4).getNodeValue(),						//feedback
													Integer.parseInt(listElement.item(5).getNodeValue()),	//cnt
													Integer.parseInt(listElement.item(6).getNodeValue()),	//studentID
													Integer.parseInt(listElement.item(7).getNodeValue()),	//regID
													listElement.item(8).getNodeValue(),						//filename
													listElement.item(9).getNodeValue(),						//studentname
													Integer.parseInt(listElement.item(10).getNodeValue()),	//ContentStatus (Int)
													Integer.parseInt(listElement.item(11).getNodeValue()),	//ContentStatus (Byte)
													listElement.item(12).getNodeValue(),						//sender
													listElement.item(13).getNodeValue(),						//sendername										
													listElement.item(14).getNodeValue(),						//result
													listElement.item(15).getNodeValue()							//Atc
													);
											more.add(wlistElement);
										}

										if(bHasMoreWriting) {
											lastWritingContentID = more.get(more.size()-1).contentID;
										}

										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												mSnsProgress.stop();
												wlist.addAll(more);
												wlistAdapter.notifyDataSetChanged();
											}
										});
									}
								} catch(Exception e) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											mSnsProgress.stop();
											moButton.setVisibility(View.GONE);
										}
									});
								}
							}
						}
					}).start();
				}
			});
		} else {
			moButton = (Button)view.findViewById(R.id.btnMore);
			moButton.setVisibility(View.GONE);
		}

		// The adapter is built over wlist itself, which the More handler grows in place.
		wlistAdapter = new writingListAdapter(this, wlist);
		wlistview = (ListView)view.findViewById(R.id.ReplyList);
		wlistview.setAdapter(wlistAdapter);
		writingDialog = new Dialog(this);
		writingDialog.setContentView(view);        
		WindowManager.LayoutParams wl = new WindowManager.LayoutParams();
		wl.copyFrom(writingDialog.getWindow().getAttributes());
		writingDialog.show();	
		Window window = writingDialog.getWindow(); 
		window.setAttributes(wl); 
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}


	/**
	 * Fetches students with their days until payment and tuition, groups them into cslist with
	 * setDdayList and opens the shared selection dialog. Its alarm button sends a payment notice
	 * to the chosen students, the select button picks students by days remaining, and the macro
	 * button fills the message field from saved macros.
	 */
	void showPayAlarm(){

		mSnsProgress = new SnsProgress(this);
		mSnsProgress.start();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Runs on the worker thread and passes the application's name-sort setting, access
				// key and level.
				String basic_studentlist_xml = DBHandler.SelectInstitutesInfoData("http://server.example", myInstituteID, (((AndromedaApplication) MainTab.this.getApplication())).bNameSort, (((AndromedaApplication) MainTab.this.getApplication())).myInstituteAccessKey, (((AndromedaApplication) MainTab.this.getApplication())).iLevel);
				// Replaces cslist before the UI runnable reads it, so the dialog always starts
				// from fresh data.
				setDdayList(basic_studentlist_xml);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Clears every selection; the alarm button sends to selected rows only.
						for(int i=0;i<cslist.size();i++) {
							for(int j=0;j<cslist.get(i).mDetail.size();j++) {
								cslist.get(i).mDetail.get(j).bSelected = false;
							}
						}
						LayoutInflater layInf = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
						final View view = layInf.inflate(R.layout.payalarm, null);
						Button alarmButton = (Button)view.findViewById(R.id.btnAlarm);
						alarmButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Collects the selected IDs and tuition values in the same
								// traversal order, joined by underscores, so the two strings line
								// up by position: students 12 and 34 with 50000 and 30000 give
								// "12_34" and "50000_30000".
								String payamount = "";
								multi_studentID="";
								boolean test = true;
								int selCnt = 0;
								for(int i=0;i<cslist.size();i++) {
									for(int j=0;j<cslist.get(i).mDetail.size();j++) {
										if(cslist.get(i).mDetail.get(j).bSelected){
											// multi_studentID is set to the "" literal above and
											// stays that same object until the first append, so
											// this identity check marks the first selection;
											// payamount works the same way.
											if(multi_studentID == ""){
												multi_studentID = multi_studentID+cslist.get(i).mDetail.get(j).studentID;
											}else multi_studentID = multi_studentID+"_"+cslist.get(i).mDetail.get(j).studentID;
											if(payamount == "") {
												payamount = payamount+(cslist.get(i).mDetail.get(j).tuition);
											} else payamount = payamount+"_"+(cslist.get(i).mDetail.get(j).tuition);
											selCnt++;
										}
									}
								}
								// No selection, or more than 150 selections, shows a warning and
								// clears test so nothing is sent.
								if(multi_studentID==""){
									new AlertDialogBuilder(MainTab.this)
									.setTitle("Warning")
									.setMessage(getResources().getString(R.string.choosemorethanone))
									.setPositiveButton(getResources().getString(R.string.confirm), null)
									.show();
									test = false;
								} else if(selCnt > 150) {
									new AlertDialogBuilder(MainTab.this)
									.setTitle("Warning")
									.setMessage(getResources().getString(R.string.nomorethan150))
									.setPositiveButton(getResources().getString(R.string.confirm), null)
									.show();
									test = false;
								} 

								// Only a valid selection reaches the confirmation, and only its
								// positive button sends.
								if(test){
									final String f_multi_payamount = payamount;
									new AlertDialogBuilder(MainTab.this)
									.setTitle(getResources().getString(R.string.info))
									.setMessage(getResources().getString(R.string.askpayalarm))
									.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener(){
										@Override
										public void onClick(DialogInterface arg0, int arg1) {
											// Dismissing runs the dismiss listener, which sets
											// cslist to null; the IDs and amounts were already
											// copied into strings, so the send below does not need
											// the list.
											if(multiDialog != null)
												multiDialog.dismiss();

											new Thread(new Runnable() {

												@Override
												public void run() {
													EditText macro;

													// The message field is read from the dismissed
													// dialog, whose view still holds the typed text.
													macro = (EditText)multiDialog.findViewById(R.id.macroInput);
													// Quotes and backslashes are doubled before URL
													// encoding, as on the macro save paths.
													String msg = macro.getText().toString().replace("'", "''").replace("\\", "\\\\");
													String msgEnc = "";
													try {
														msgEnc = URLEncoder.encode(msg, "UTF-8");
													} catch (UnsupportedEncodingException e) {
													}
													// Customization bit 0x40, the same bit 64 that adds
													// the extra payment menu entries, selects the call
													// that also passes the application's custId and
													// custKey.
													if((((AndromedaApplication) MainTab.this.getApplication()).Customization & 0x40) > 0) {
														DBHandler.InsertPayalarms2("http://server.example", multi_studentID, f_multi_payamount, myInstituteID, msgEnc, ((AndromedaApplication) MainTab.this.getApplication()).custId, ((AndromedaApplication) MainTab.this.getApplication()).custKey);
													} else {
														DBHandler.InsertPayalarms("http://server.example", multi_studentID, f_multi_payamount, myInstituteID, msgEnc);
													}
													// The push is sent after the insert, to the same
													// underscore-joined IDs.
													DBHandler.dopush("http://server.example", 3, "4", msgEnc, multi_studentID);

													// Message 1001 shows the send success toast on the
													// UI thread.
													Message msg2 = handler.obtainMessage(1001);
													handler.sendMessage(msg2);
													cslist = null;
												}
											}).start();
										}
									}).setNegativeButton(getResources().getString(R.string.cancel), null)
									.show();
								}
							}
						});

						Button selButton = (Button)view.findViewById(R.id.btnSelect);

						selButton.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// The chosen position is compared with each student's day_diff, so
								// "D-day 3" at position 3 selects students three days out and
								// expands their groups; earlier selections are kept, not cleared.
								String list[] = {"D-day 0","D-day 1","D-day 2","D-day 3","D-day 4","D-day 5","D-day 6","D-day 7"};
								new AlertDialogBuilder(MainTab.this)
								.setTitle(getResources().getString(R.string.payremain))
								.setItems(list, new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {
										ExpandableListView csc_list=(ExpandableListView)view.findViewById(R.id.checkList);
										for(int i=0;i<cslist.size();i++) {
											for(int j=0;j<cslist.get(i).mDetail.size();j++) {
												// A division may be expanded several times, once per
												// matching student; expanding an open group leaves
												// it open.
												if(cslist.get(i).mDetail.get(j).day_diff == which){
													cslist.get(i).mDetail.get(j).bSelected = true;
													csc_list.expandGroup(i);
												}
											}
										}
										mlistAdapter.notifyDataSetChanged();
									}
								}).setNegativeButton(getResources().getString(R.string.cancel), null)
								.show();	
							}
						});

						// Close resets bSending, dismisses the dialog and drops cslist; the
						// dismiss listener then does the same again.
						Button closeButton = (Button)view.findViewById(R.id.btnClose);
						closeButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								bSending=false;
								multiDialog.dismiss();
								cslist = null;
							}});

						// Starts loading macros; the macro dialog that follows writes the chosen
						// text into this dialog's message field.
						Button macroButton = (Button)view.findViewById(R.id.btnMacro);
						macroButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								MainTab.this.startMacroThread();
							}
						});
						// The spinner is stopped before the finishing check, so it never stays up
						// when the dialog is skipped.
						mSnsProgress.stop();
						if(isFinishing() == true)
							return;

						// Each opening builds a new adapter over the fresh cslist, handing it the
						// previous adapter and the handler.
						mlistAdapter = new GeneralExpandableListAdapter(MainTab.this, cslist, mlistAdapter, handler, false); 
						ExpandableListView listView = (ExpandableListView)view.findViewById(R.id.checkList);
						listView.setAdapter(mlistAdapter);
						multiDialog = new Dialog(MainTab.this);
						multiDialog.setContentView(view);        
						WindowManager.LayoutParams wl = new WindowManager.LayoutParams();
						wl.copyFrom(multiDialog.getWindow().getAttributes());
						// Dismissing or cancelling the dialog resets bSending and drops cslist, so
						// the next opening always reloads.
						multiDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
							@Override
							public void onDismiss(DialogInterface arg0) {
								bSending=false;
								cslist = null;
								arg0.dismiss();
							}
						}); 
						multiDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
							@Override
							public void onCancel(DialogInterface arg0) {
								bSending=false;
								cslist = null;
								arg0.dismiss();
							}
						});     
						multiDialog.show();	
						Window window = multiDialog.getWindow(); 
						window.setAttributes(wl); 
						window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					}
				});
			}
		}).start();
	}


	/**
	 * Rebuilds multi_studentID from the selected rows of cslist and validates it: returns false
	 * after a warning when nothing is selected or more than 150 rows are, e.g. 151 selections fail
	 * and 150 pass; true leaves the IDs ready for sendCSmessage.
	 */
	boolean gather_and_test() {
		int selCnt = 0;
		multi_studentID="";
		for(int i=0;i<cslist.size();i++) {
			for(int j=0;j<cslist.get(i).mDetail.size();j++ ) {
				if(cslist.get(i).mDetail.get(j).bSelected ){
					// The field is reset to the "" literal above and stays that object until the
					// first append, so this check marks the first ID.
					if(multi_studentID == ""){
						multi_studentID = multi_studentID+cslist.get(i).mDetail.get(j).studentID;
					}else 	multi_studentID = multi_studentID+"_"+cslist.get(i).mDetail.get(j).studentID;
					selCnt++;
				}
			}
		}

		if(multi_studentID == "" ){

			new AlertDialogBuilder(MainTab.this)
			.setTitle("Warning")
			.setMessage(getResources().getString(R.string.choosemorethanone))
			.setPositiveButton(getResources().getString(R.string.confirm), null)
			.show();

			return false;
		}

		if(selCnt > 150) {
			new AlertDialogBuilder(MainTab.this)
			.setTitle("Warning")
			.setMessage(getResources().getString(R.string.nomorethan150))
			.setPositiveButton(getResources().getString(R.string.confirm), null)
			.show();
			return false;
		}else return true;
	}

	/**
	 * Fetches attendance data, groups it into cslist with setShortList and opens the shared check
	 * dialog. Each status button validates the selection and then asks: confirming calls
	 * sendCSmessage with the base code 0 to 5, declining with the base plus 10, which records the
	 * status without the push.
	 */
	void showCSDialog(){

		mSnsProgress = new SnsProgress(this);

		mSnsProgress.start();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on the worker thread and passes the access key and level of the
				// application.
				String basic_studentlist_xml = DBHandler.SelectInstitutesInfoDataForAttendance("http://server.example", myInstituteID, (((AndromedaApplication) MainTab.this.getApplication())).myInstituteAccessKey, (((AndromedaApplication) MainTab.this.getApplication())).iLevel);
				setShortList(basic_studentlist_xml);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Clears every selection left from an earlier use of the same data
						// objects.
						for(int i=0;i<cslist.size();i++) {
							for(int j=0;j<cslist.get(i).mDetail.size();j++) {
								cslist.get(i).mDetail.get(j).bSelected = false;
							}
						}
						LayoutInflater layInf = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
						final View view = layInf.inflate(R.layout.check, null);

						Button goButton = (Button)view.findViewById(R.id.child_go);
						//등원
						goButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The selection is gathered and checked before the question is
								// asked, so both answers send to the same IDs.
								if(gather_and_test() == false)
									return;
								new AlertDialogBuilder(MainTab.this)
								.setTitle(getResources().getString(R.string.info))
								.setMessage(getResources().getString(R.string.askattendancemessage_new))
								.setPositiveButton(getResources().getString(R.string.attendanceconfirm), new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										// Positive answer: push and record; the negative answer
										// below records without the push.
										sendCSmessage(0);
									}
								}).setNegativeButton(getResources().getString(R.string.attendancecancel), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										sendCSmessage(10);
									}
								}).show();
							}});

						Button endButton = (Button)view.findViewById(R.id.child_end);	
						//하원
						endButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if(gather_and_test() == false)
									return;

								new AlertDialogBuilder(MainTab.this)
								.setTitle(getResources().getString(R.string.info))
								.setMessage(getResources().getString(R.string.askdetendencemessage_new))
								.setPositiveButton(getResources().getString(R.string.attendanceconfirm), new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										sendCSmessage(1);
									}
								}).setNegativeButton(getResources().getString(R.string.attendancecancel), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										sendCSmessage(11);
									}
								}).show();
							}});

						// Close resets bSending and drops cslist before the dismiss listener does
						// the same.
						Button closeButton = (Button)view.findViewById(R.id.btnClose);
						closeButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								bSending=false;
								multiDialog.dismiss();
								cslist = null;
							}});
						//달력
						Button calendarButton = (Button)view.findViewById(R.id.child_cal);				
						calendarButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Calendar calendar = Calendar.getInstance();
								int	_year = calendar.get(Calendar.YEAR);
								int	_month = calendar.get(Calendar.MONTH);
								// Monthly attendance page for the current month; Calendar.MONTH
								// counts from 0, so one is added.
								String	url = "m/monthlyview_get.php?showtitle=0"
										+"&k="+(((AndromedaApplication) MainTab.this.getApplication())).myInstituteAccessKey
										+"&iid="+myInstituteID
										+"&ilevel="+(((AndromedaApplication) MainTab.this.getApplication())).iLevel
										+"&mid="+myManagerID
										+"&year="+String.valueOf(_year)
										+"&month="+String.valueOf(_month+1)+"&iname=";
								Intent intent = new Intent(MainTab.this, InfoView.class);
								intent.putExtra("URL", url);
								intent.putExtra("ForceBack", true);
								startActivity(intent);
							}});

						//결석
						Button kyulButton = (Button)view.findViewById(R.id.child_absence);				
						kyulButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if(gather_and_test() == false)
									return;
								new AlertDialogBuilder(MainTab.this)
								.setTitle(getResources().getString(R.string.info))
								.setMessage(getResources().getString(R.string.askabsencemessage_new))
								.setPositiveButton(getResources().getString(R.string.attendanceconfirm), new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										sendCSmessage(2);
									}
								}).setNegativeButton(getResources().getString(R.string.attendancecancel), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										sendCSmessage(12);
									}
								}).show();
							}});

						//지각
						Button lateButton = (Button)view.findViewById(R.id.child_late);				
						lateButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if(gather_and_test() == false)
									return;
								new AlertDialogBuilder(MainTab.this)
								.setTitle(getResources().getString(R.string.info))
								.setMessage(getResources().getString(R.string.asklatemessage_new))
								.setPositiveButton(getResources().getString(R.string.attendanceconfirm), new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										sendCSmessage(3);
									}
								}).setNegativeButton(getResources().getString(R.string.attendancecancel), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										sendCSmessage(13);
									}
								}).show();
							}});

						//조퇴
						Button earlyLeaveButton = (Button)view.findViewById(R.id.child_earlyleave);				
						earlyLeaveButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if(gather_and_test() == false)
									return;

								new AlertDialogBuilder(MainTab.this)
								.setTitle(getResources().getString(R.string.info))
								.setMessage(getResources().getString(R.string.askearlyleavemessage_new))
								.setPositiveButton(getResources().getString(R.string.attendanceconfirm), new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										sendCSmessage(4);
									}
								}).setNegativeButton(getResources().getString(R.string.attendancecancel), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										sendCSmessage(14);
									}
								}).show();
							}});


						//보강
						Button bogangButton = (Button)view.findViewById(R.id.child_bogang);				
						bogangButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if(gather_and_test() == false)
									return;

								new AlertDialogBuilder(MainTab.this)
								.setTitle(getResources().getString(R.string.info))
								.setMessage(getResources().getString(R.string.bogangmessage_new))
								.setPositiveButton(getResources().getString(R.string.attendanceconfirm), new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										sendCSmessage(5);
									}
								}).setNegativeButton(getResources().getString(R.string.attendancecancel), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										sendCSmessage(15);
									}
								}).show();
							}});



						// The spinner stops first so it never stays up when the finishing check
						// returns.
						mSnsProgress.stop();
						if(isFinishing() == true)
							return;
						// A new adapter over the fresh cslist, as in showPayAlarm.
						mlistAdapter = new GeneralExpandableListAdapter(MainTab.this, cslist, mlistAdapter, handler, false); 
						ExpandableListView listView = (ExpandableListView)view.findViewById(R.id.checkList);
						listView.setAdapter(mlistAdapter);
						multiDialog = new Dialog(MainTab.this);
						multiDialog.setContentView(view);        
						WindowManager.LayoutParams wl = new WindowManager.LayoutParams();
						wl.copyFrom(multiDialog.getWindow().getAttributes());
						// Dismiss and cancel both reset bSending and drop cslist, so each opening
						// reloads the attendance data.
						multiDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

							@Override
							public void onDismiss(DialogInterface arg0) {
								bSending=false;
								cslist = null;
								arg0.dismiss();
							}

						}); 
						multiDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

							@Override
							public void onCancel(DialogInterface arg0) {
								bSending=false;
								cslist = null;
								arg0.dismiss();
							}

						});     
						multiDialog.show();	
						Window window = multiDialog.getWindow(); 
						window.setAttributes(wl); 
						window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

					}
				});
			}
		}).start();
	}

	/**
	 * Records an attendance status for every ID in multi_studentID on a worker thread. Codes 0 to
	 * 5 first push a notice, the status text plus Helper.GetTime() for all but absence, then
	 * insert; codes 10 to 15 only insert. Codes 0/10 store status 1 and 1/11 status 0, the others
	 * their own base code; any other value inserts nothing but still reloads the list.
	 */
	void sendCSmessage(final int num) {

		mSnsProgress = new SnsProgress(this);

		mSnsProgress.start();

		new Thread(new Runnable() {
			@Override
			public void run() {

				// Arrival is stored with status 1 while departure below is stored with 0, so the
				// stored value does not follow the code's order for this pair.
				if(num == 0){//등원
					String msg = getResources().getString(R.string.attence) + Helper.GetTime();
					try {
						msg = URLEncoder.encode(msg, "UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
					DBHandler.dopush("http://server.example", 3, "50", msg, multi_studentID);
					// The timestamp is formatted as yyyy-MM-dd HH:mm:ss, so the first 10
					// characters are the date and everything from index 11 is the HH:mm:ss time.
					SimpleDateFormat fm = new SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss" ); 
					Date date = new Date(); 
					String d_time = fm.format(date).toString();
					String d_date1 = d_time.substring(0,10);
					String d_time1 = d_time.substring(11);
					DBHandler.InsertAttendanceWithDate("http://server.example", multi_studentID, myInstituteID, d_date1, 1, d_time1);

				}else if(num == 1){//하원
					String msg = getResources().getString(R.string.dettence) + Helper.GetTime();
					try {
						msg = URLEncoder.encode(msg, "UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
					DBHandler.dopush("http://server.example", 3, "50", msg, multi_studentID);
					SimpleDateFormat fm = new SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss" ); 
					Date date = new Date(); 
					String d_time = fm.format(date).toString();
					String d_date1 = d_time.substring(0,10);
					String d_time1 = d_time.substring(11);
					DBHandler.InsertAttendanceWithDate("http://server.example", multi_studentID, myInstituteID, d_date1, 0, d_time1);
				}
				else if(num == 2){//결석
					String msg = getResources().getString(R.string.absence);
					try {
						msg = URLEncoder.encode(msg, "UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
					DBHandler.dopush("http://server.example", 3, "50", msg, multi_studentID);
					SimpleDateFormat fm = new SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss" ); 
					Date date = new Date(); 
					String d_time = fm.format(date).toString();
					String d_date1 = d_time.substring(0,10);
					// Absence is stored with the date and an empty time.
					String d_time1;
					d_time1 = "";
					DBHandler.InsertAttendanceWithDate("http://server.example", multi_studentID, myInstituteID, d_date1, 2, d_time1);

				}
				else if(num == 3){//지각
					String msg = getResources().getString(R.string.late) + Helper.GetTime();
					try {
						msg = URLEncoder.encode(msg, "UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
					DBHandler.dopush("http://server.example", 3, "50", msg, multi_studentID);
					SimpleDateFormat fm = new SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss" ); 
					Date date = new Date(); 
					String d_time = fm.format(date).toString();
					String d_date1 = d_time.substring(0,10);
					String d_time1 = d_time.substring(11);
					DBHandler.InsertAttendanceWithDate("http://server.example", multi_studentID, myInstituteID, d_date1, 3, d_time1);
				}else if(num == 4){//조퇴
					String msg = getResources().getString(R.string.earlyleave) + Helper.GetTime();
					try {
						msg = URLEncoder.encode(msg, "UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
					DBHandler.dopush("http://server.example", 3, "50", msg, multi_studentID);
					SimpleDateFormat fm = new SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss" ); 
					Date date = new Date(); 
					String d_time = fm.format(date).toString();
					String d_date1 = d_time.substring(0,10);
					String d_time1 = d_time.substring(11);
					DBHandler.InsertAttendanceWithDate("http://server.example", multi_studentID, myInstituteID, d_date1, 4, d_time1);


				}else if(num == 5){//보강
					String msg = getResources().getString(R.string.bogang) + Helper.GetTime();
					try {
						msg = URLEncoder.encode(msg, "UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
					DBHandler.dopush("http://server.example", 3, "50", msg, multi_studentID);
					SimpleDateFormat fm = new SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss" ); 
					Date date = new Date(); 
					String d_time = fm.format(date).toString();
					String d_date1 = d_time.substring(0,10);
					String d_time1 = d_time.substring(11);
					DBHandler.InsertAttendanceWithDate("http://server.example", multi_studentID, myInstituteID, d_date1, 5, d_time1);
				}
				else if(num == 10){//등원--helper
					// Codes 10 to 15 repeat the insert of the matching code 0 to 5 with the same
					// stored status and time handling, but without any push.
					SimpleDateFormat fm = new SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss" ); 
					Date date = new Date(); 
					String d_time = fm.format(date).toString();
					String d_date1 = d_time.substring(0,10);
					String d_time1 = d_time.substring(11);
					DBHandler.InsertAttendanceWithDate("http://server.example", multi_studentID, myInstituteID, d_date1, 1, d_time1);

				}else if(num == 11){//하원--helper
					SimpleDateFormat fm = new SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss" ); 
					Date date = new Date(); 
					String d_time = fm.format(date).toString();
					String d_date1 = d_time.substring(0,10);
					String d_time1 = d_time.substring(11);
					DBHandler.InsertAttendanceWithDate("http://server.example", multi_studentID, myInstituteID, d_date1, 0, d_time1);
				}
				else if(num == 12){//결석--helper
					SimpleDateFormat fm = new SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss" ); 
					Date date = new Date(); 
					String d_time = fm.format(date).toString();
					String d_date1 = d_time.substring(0,10);
					String d_time1;
					d_time1 = "";
					DBHandler.InsertAttendanceWithDate("http://server.example", multi_studentID, myInstituteID, d_date1, 2, d_time1);

				}
				else if(num == 13){//지각--helper

					SimpleDateFormat fm = new SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss" ); 
					Date date = new Date(); 
					String d_time = fm.format(date).toString();
					String d_date1 = d_time.substring(0,10);
					String d_time1 = d_time.substring(11);
					DBHandler.InsertAttendanceWithDate("http://server.example", multi_studentID, myInstituteID, d_date1, 3, d_time1);
				}else if(num == 14){//조퇴--helper

					SimpleDateFormat fm = new SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss" ); 
					Date date = new Date(); 
					String d_time = fm.format(date).toString();
					String d_date1 = d_time.substring(0,10);
					String d_time1 = d_time.substring(11);
					DBHandler.InsertAttendanceWithDate("http://server.example", multi_studentID, myInstituteID, d_date1, 4, d_time1);
				}
				else if(num == 15){//보강--helper
					SimpleDateFormat fm = new SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss" ); 
					Date date = new Date(); 
					String d_time = fm.format(date).toString();
					String d_date1 = d_time.substring(0,10);
					String d_time1 = d_time.substring(11);
					DBHandler.InsertAttendanceWithDate("http://server.example", multi_studentID, myInstituteID, d_date1, 5, d_time1);

				}
				// Reloads the attendance data after the insert, so cslist reflects the statuses
				// just stored.
				String basic_studentlist_xml = DBHandler.SelectInstitutesInfoDataForAttendance("http://server.example", myInstituteID, (((AndromedaApplication) MainTab.this.getApplication())).myInstituteAccessKey, (((AndromedaApplication) MainTab.this.getApplication())).iLevel);

				setShortList(basic_studentlist_xml);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(MainTab.this, getResources().getString(R.string.savesuccess), Toast.LENGTH_SHORT).show();
						// The new data objects start unselected, since the previous selection has
						// already been sent.
						for(int i=0;i<cslist.size();i++) {
							for(int j=0;j<cslist.get(i).mDetail.size();j++) {
								cslist.get(i).mDetail.get(j).bSelected = false;
							}
						}
						// A new adapter is built over the reloaded cslist and set on the list view
						// below.
						mlistAdapter = new GeneralExpandableListAdapter(MainTab.this, cslist, mlistAdapter, handler, false); 


						// Expanded groups are recorded by index before the new adapter is set and
						// expanded again after, so rebinding does not collapse the groups that
						// were open.
						ExpandableListView listView = (ExpandableListView)multiDialog.findViewById(R.id.checkList);

						int[] listState = new int[listView.getCount()];

						for(int i=0;i<listView.getCount();i++) {
							if(listView.isGroupExpanded(i)) {
								listState[i] = 1;
							} else listState[i] = 0;
						}
						listView.setAdapter(mlistAdapter);
						for(int i=0;i<listView.getCount();i++) {
							if(listState[i] == 1) {
								listView.expandGroup(i);
							}
						}
						mSnsProgress.stop();
					}
				});

			}
		}).start();
	}


	/**
	 * Counts the current students and opens MemberAssign only when one more student stays within
	 * myInstituteLimit and at least one division exists; otherwise an information notice is shown.
	 */
	void assignMember() {

		// The division list is built on demand from the stored student XML the first time it is
		// needed.
		if(list == null)
			setList(student_data_xml);

		if(list != null) {
			(new Thread(new Runnable(){

				@Override
				public void run() {
					final int nStudents;
					if((((AndromedaApplication) MainTab.this.getApplication()).iLevel) == 1) { 
						int nStudentCount = 0;
						// Level 1 counts distinct student IDs across all divisions, so a student
						// listed in two divisions counts once.
						Set<Integer> hs = new HashSet<Integer>();
						for(int j=0;j<list.size();j++) {
							for(int k=0;k<list.get(j).mDetail.size();k++) {
								hs.add(list.get(j).mDetail.get(k).studentID);
							}
						}
						nStudentCount = hs.size();
						nStudents =  nStudentCount;	
						hs = null;
					} else {
						String	strCount = "";

						int nCount = 0;
						try {
							// Other levels ask the server for the count; the last character of the
							// reply is dropped before parsing, and any failure leaves the count at
							// 0.
							strCount = DBHandler.GetStudentCaountByManagerKey("http://server.example", myInstituteID, (((AndromedaApplication) MainTab.this.getApplication()).myInstituteAccessKey));
							String _strCount = strCount.substring(0, strCount.length()-1);
							nCount = Integer.parseInt(_strCount);
						} catch(Exception e) {}
						nStudents = nCount;
					} 

					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							// E.g. with a limit of 10, ten current students give 11 > 10 and the
							// limit notice, while nine students pass.
							if(nStudents + 1 > myInstituteLimit) {
								new AlertDialogBuilder(MainTab.this)
								.setTitle(getResources().getString(R.string.info))
								.setMessage(getResources().getString(R.string.exceedlimit))
								.setPositiveButton(getResources().getString(R.string.confirm), null)
								.show();
							}	else {
								// A division list with no entries means no group exists yet, so
								// the user is told to create one first.
								if(list.size() > 0) {
									Intent memberIntent = new Intent(MainTab.this, MemberAssign.class);
									memberIntent.putExtra("InstituteID", myInstituteID);
									memberIntent.putExtra("ManagerID", myManagerID);
									memberIntent.putExtra("Limit", myInstituteLimit);
									memberIntent.putExtra("Count", nStudents);
									memberIntent.putExtra("divisionInfo", divisionInfo);
									startActivityForResult(memberIntent, MODIFY_STUDENT);
								} else {
									new AlertDialogBuilder(MainTab.this)
									.setTitle(getResources().getString(R.string.info))
									.setMessage(getResources().getString(R.string.groupcreatefirst))
									.setPositiveButton(getResources().getString(R.string.confirm), null)
									.show();
								}	
							}
						}});
				}

			})).start();

		} else {
			new AlertDialogBuilder(MainTab.this)
			.setTitle(getResources().getString(R.string.info))
			.setMessage(getResources().getString(R.string.groupcreatefirst))
			.setPositiveButton(getResources().getString(R.string.confirm), null)
			.show();
		}	
	}

	/**
	 * Acts only on RESULT_OK; any other result leaves the current state unchanged.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode != RESULT_OK)
			return;
		switch(requestCode) {
		// Takes the new division XML from the result and the student XML from the application,
		// rebuilds list, and sets every refresh flag on the application so other screens reload;
		// bRefresh is only set on this path.
		case MODIFY_DIVISION:
			divisionInfo = data.getStringExtra("divisionInfo");
			student_data_xml = (((AndromedaApplication) this.getApplication())).t_student_data_xml;
			setList(student_data_xml);
			(((AndromedaApplication) this.getApplication())).t_divisionInfo = divisionInfo;
			(((AndromedaApplication) this.getApplication())).bRefresh = true;
			(((AndromedaApplication) this.getApplication())).b0d_refresh = true;
			(((AndromedaApplication) this.getApplication())).b1d_refresh = true;
			(((AndromedaApplication) this.getApplication())).b3d_refresh = true;
			(((AndromedaApplication) this.getApplication())).b0s_refresh = true;
			(((AndromedaApplication) this.getApplication())).b3s_refresh = true;
			break;
		// Same as above for student changes, and also writes the student XML back to the
		// application; setList runs last, after every flag is set.
		case MODIFY_STUDENT:
			divisionInfo = data.getStringExtra("divisionInfo");
			student_data_xml =  (((AndromedaApplication) this.getApplication())).t_student_data_xml;
			(((AndromedaApplication) this.getApplication())).t_divisionInfo = divisionInfo;
			(((AndromedaApplication) this.getApplication())).t_student_data_xml = student_data_xml;
			(((AndromedaApplication) this.getApplication())).b0d_refresh = true;
			(((AndromedaApplication) this.getApplication())).b1d_refresh = true;
			(((AndromedaApplication) this.getApplication())).b3d_refresh = true;
			(((AndromedaApplication) this.getApplication())).b0s_refresh = true;
			(((AndromedaApplication) this.getApplication())).b3s_refresh = true;
			setList(student_data_xml);
			break;
		// An OK result from the settings screen closes this screen.
		case SETTING:
			finish();
			break;
		}
	}

	/**
	 * Renders survey rows into the shared reply_item layout, showing only the date and title; a
	 * tap opens SurveyContents for that survey.
	 */
	public class surveyListAdapter extends ArrayAdapter {

		public ArrayList<SurveyData> mItem;
		public LayoutInflater mLi = null;

		public surveyListAdapter(Activity a, ArrayList<SurveyData> item) {
			super(a, 0, item);
			mLi = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mItem = item;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row keeps the visibility set on its last bind, so every field this
			// adapter uses is set again each time.
			View v = convertView;

			final SurveyData dt = mItem.get(position);

			if(v==null){
				v = mLi.inflate(R.layout.reply_item, parent, false);
			}

			TextView Feedback3_view = (TextView)v.findViewById(R.id.textReplyDate);
			Feedback3_view.setText(dt.surveyDate);

			Feedback3_view = (TextView)v.findViewById(R.id.textReplyName);
			Feedback3_view.setText(dt.title);
			Feedback3_view = (TextView)v.findViewById(R.id.textReply);
			Feedback3_view.setVisibility(View.GONE);
			Feedback3_view = (TextView)v.findViewById(R.id.textReplyGroup);
			Feedback3_view.setVisibility(View.GONE);
			
			Feedback3_view = (TextView)v.findViewById(R.id.textReply2);
			Feedback3_view.setVisibility(View.GONE);
			Feedback3_view = (TextView)v.findViewById(R.id.textReply3);
			Feedback3_view.setVisibility(View.GONE);
			

			// A new touch listener replaces the old one on each bind, so a recycled row opens the
			// survey it now shows. The listener acts on ACTION_UP and returns true, consuming the
			// whole gesture.
			v.setOnTouchListener(new OnTouchListener(){

				@Override
				public boolean onTouch(View v, MotionEvent me) {
					if(me.getAction() == MotionEvent.ACTION_DOWN) {

					} else if(me.getAction() == MotionEvent.ACTION_MOVE) {

					} else if(me.getAction() == MotionEvent.ACTION_UP) {
						Intent intent = new Intent(MainTab.this, SurveyContents.class);
						intent.putExtra("InstituteID", myInstituteID);
						
						int	surveyID = dt.surveyID;
						// The survey ID travels under the "MorePicCount" extra key, which
						// SurveyContents must read under that name.
						intent.putExtra("MorePicCount", surveyID);
						startActivity(intent);
					}
					return true;
				}
			});
			return v;
		}

	}

	
	
	/**
	 * Renders writing rows into reply_item with title, two feedback lines, date with sender and
	 * student name; a tap loads the content details and opens Contents.
	 */
	public class writingListAdapter extends ArrayAdapter {

		public ArrayList<WritingData> mItem;
		public LayoutInflater mLi = null;

		public writingListAdapter(Activity a, ArrayList<WritingData> item) {
			super(a, 0, item);
			mLi = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mItem = item;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			final WritingData dt = mItem.get(position);

			if(v==null){
				v = mLi.inflate(R.layout.reply_item, parent, false);
			}

			TextView Feedback_view = (TextView)v.findViewById(R.id.textReply);
			// Text from the marker on is cut together with the one character before it: in "Notice
			// !----------!x" the marker is at index 7, so the title shown is "Notice".
			if(dt.title.indexOf("!----------!") >= 0){
				String titleTemp = dt.title.substring(0, dt.title.indexOf("!----------!")-1);
				Feedback_view.setText(titleTemp);
			} else {
				Feedback_view.setText(dt.title);
			}
			
			Feedback_view = (TextView)v.findViewById(R.id.textReply2);
			Feedback_view.setText(dt.feedback);
			Feedback_view = (TextView)v.findViewById(R.id.textReply3);
			Feedback_view.setVisibility(View.VISIBLE);
			Feedback_view.setText(dt.feedback2);

			Feedback_view = (TextView)v.findViewById(R.id.textReplyDate);
			Feedback_view.setText(dt.datetime+" "+dt.sender);
			Feedback_view = (TextView)v.findViewById(R.id.textReplyName);
			// A cnt above 1 appends the number of other entries between two localized strings,
			// e.g. cnt 3 shows the name followed by 2.
			if(dt.cnt > 1)
				Feedback_view.setText(dt.studentname + getResources().getString(R.string.writinglist1) + " " + (dt.cnt-1)+ getResources().getString(R.string.writinglist2));
			else
				Feedback_view.setText(dt.studentname);
			Feedback_view = (TextView)v.findViewById(R.id.textReplyGroup);
			Feedback_view.setVisibility(View.GONE);

			v.setOnTouchListener(new OnTouchListener(){

				@Override
				public boolean onTouch(View v, MotionEvent me) {
					if(me.getAction() == MotionEvent.ACTION_DOWN) {

					} else if(me.getAction() == MotionEvent.ACTION_MOVE) {

					} else if(me.getAction() == MotionEvent.ACTION_UP) {
						// A tap fetches the content details on a worker thread before opening
						// Contents, because the title and counts are not part of the list row.
						mSnsProgress = new SnsProgress(MainTab.this);
						mSnsProgress.start();

						new Thread(new Runnable() {
							@Override
							public void run() {
								String title = "";
								final int morePicCount;
								final int bPar;
								{
									// Attribute 0 is the title, 1 the picture count and 2 the
									// value passed as bPar; any failure leaves an empty title and
									// zero counts, and Contents still opens.
									String contentInfo = DBHandler.SelectContentByContentID("http://server.example", dt.contentID);
									int nPicCount = 0;
									int nParCount = 0;
									try {
										NodeList nodeList = Helper.getXMLNodeList(contentInfo);
										if(nodeList == null || nodeList.getLength() == 0) {
										} else {
											Node currentItem = nodeList.item(0);
											NamedNodeMap listElement = currentItem.getAttributes();
											title = listElement.item(0).getNodeValue();
											nPicCount  = Integer.parseInt(listElement.item(1).getNodeValue());
											nParCount = Integer.parseInt(listElement.item(2).getNodeValue());
										}
									}catch (Exception e) {
									}	

									morePicCount = nPicCount;
									bPar = nParCount;
								}
								final String f_title = title;

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mSnsProgress.stop();
										Intent intent = new Intent(MainTab.this, Contents.class);
										intent.putExtra("ContentID", dt.contentID);
										intent.putExtra("StudentID", dt.studentID);
										intent.putExtra("InstituteID", myInstituteID);
										intent.putExtra("Title", f_title);
										intent.putExtra("Date_Time", dt.datetime);
										intent.putExtra("FileName", dt.filename);
										intent.putExtra("ContentType", dt.contenttype);
										intent.putExtra("Feedback", dt.feedback);
										intent.putExtra("Feedback2", dt.feedback2);

										intent.putExtra("MorePicCount", morePicCount);
										intent.putExtra("bPar", bPar);
										intent.putExtra("ReadOnly", 1000);
										intent.putExtra("Atc", dt.atc);
										startActivity(intent);
									}
								});
							}
						}).start();
					}
					return true;
				}
			});
			return v;
		}

	}

	/**
	 * Renders reply rows into reply_item with both feedback lines, date, student name and
	 * division; a tap opens the content as writingListAdapter does.
	 */
	public class feedbackListAdapter extends ArrayAdapter {

		public ArrayList<FeedbackData> mItem;
		public LayoutInflater mLi = null;

		public feedbackListAdapter(Activity a, ArrayList<FeedbackData> item) {
			super(a, 0, item);
			mLi = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mItem = item;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			final FeedbackData dt = mItem.get(position);

			if(v==null){
				v = mLi.inflate(R.layout.reply_item, parent, false);
			}

			TextView Feedback_view = (TextView)v.findViewById(R.id.textReply);
			Feedback_view.setText(dt.feedback);
			Feedback_view = (TextView)v.findViewById(R.id.textReply2);
			Feedback_view.setText(dt.feedback2);
			
			Feedback_view = (TextView)v.findViewById(R.id.textReply3);
			Feedback_view.setVisibility(View.GONE);

			Feedback_view = (TextView)v.findViewById(R.id.textReplyDate);
			Feedback_view.setText(dt.datetime);
			Feedback_view = (TextView)v.findViewById(R.id.textReplyName);
			Feedback_view.setText(dt.studentname);
			Feedback_view = (TextView)v.findViewById(R.id.textReplyGroup);
			Feedback_view.setText(dt.divisionname);
			// Customization bit 0x10 hides the division name; otherwise it is shown, reset on each
			// bind since rows are recycled.
			if((((AndromedaApplication) MainTab.this.getApplication()).Customization & 0x10) > 0) {
				Feedback_view.setVisibility(View.GONE);
			} else {
				Feedback_view.setVisibility(View.VISIBLE);
			}

			v.setOnTouchListener(new OnTouchListener(){

				@Override
				public boolean onTouch(View v, MotionEvent me) {
					if(me.getAction() == MotionEvent.ACTION_DOWN) {

					} else if(me.getAction() == MotionEvent.ACTION_MOVE) {

					} else if(me.getAction() == MotionEvent.ACTION_UP) {
						mSnsProgress = new SnsProgress(MainTab.this);
						mSnsProgress.start();

						new Thread(new Runnable() {
							@Override
							public void run() {
								String title = "";
								final int morePicCount;
								final int bPar;
								{
									// Same detail lookup as in writingListAdapter, keyed by this
									// row's contentID.
									String contentInfo = DBHandler.SelectContentByContentID("http://server.example", dt.contentID);
									int nPicCount = 0;
									int nParCount = 0;
									try {
										NodeList nodeList = Helper.getXMLNodeList(contentInfo);
										if(nodeList == null || nodeList.getLength() == 0) {
										} else {
											Node currentItem = nodeList.item(0);
											NamedNodeMap listElement = currentItem.getAttributes();
											title = listElement.item(0).getNodeValue();
											nPicCount  = Integer.parseInt(listElement.item(1).getNodeValue());
											nParCount = Integer.parseInt(listElement.item(2).getNodeValue());
										}
									}catch (Exception e) {
									}	

									morePicCount = nPicCount;
									bPar = nParCount;
								}
								final String f_title = title;

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mSnsProgress.stop();
										Intent intent = new Intent(MainTab.this, Contents.class);
										intent.putExtra("ContentID", dt.contentID);
										intent.putExtra("StudentID", dt.studentID);
										intent.putExtra("InstituteID", myInstituteID);
										intent.putExtra("Title", f_title);
										intent.putExtra("Date_Time", dt.datetime);
										intent.putExtra("FileName", dt.filename);
										intent.putExtra("ContentType", dt.contenttype);
										intent.putExtra("Feedback", dt.feedback);
										intent.putExtra("Feedback2", dt.feedback2);

										intent.putExtra("MorePicCount", morePicCount);
										intent.putExtra("bPar", bPar);
										intent.putExtra("ReadOnly", 1000);
										intent.putExtra("Atc", dt.atc);
										startActivity(intent);
									}
								});
							}
						}).start();
					}
					return true;
				}
			});
			return v;
		}

	}


	/**
	 * Renders chat rows from chatting_item. The message is shown in one of two blocks depending on
	 * its direction, each with an optional reply block and read marks; a tap opens the per-student
	 * Q&A screen.
	 */
	public class QnaListAdapter extends ArrayAdapter {

		public ArrayList<QnaData> mItem;
		public LayoutInflater mLi = null;

		public QnaListAdapter(Activity a, ArrayList<QnaData> item) {
			super(a, 0, item);
			mLi = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mItem = item;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			final QnaData dt = mItem.get(position);

			if(v==null){
				v = mLi.inflate(R.layout.chatting_item, parent, false);
			}

			// bToInstitute 0 uses the Chat1 block and any other value Chat2; each branch hides the
			// other block, which matters because rows are recycled.
			if(dt.bToInstitute == 0){
				v.findViewById(R.id.Chat1).setVisibility(View.VISIBLE);
				v.findViewById(R.id.Chat2).setVisibility(View.GONE);

				TextView Chat_view = (TextView)v.findViewById(R.id.textChat1);
				String macroText = dt.message;
				// The same marker rule as for writing titles, but only on this branch: the marker
				// and the character before it are cut.
				if(macroText.indexOf("!----------!") >= 0){
					macroText = macroText.substring(0, macroText.indexOf("!----------!")-1);
				}
				Chat_view.setText(macroText);
				int	chatTime = 0;

				Chat_view = (TextView)v.findViewById(R.id.textChatDate1);
				// messagedatetime is sliced as yyyy-MM-dd HH:mm: characters 0 to 9 give the date
				// and 11 to 15 the hour and minute, since chatTime stays 0.
				Chat_view.setText(dt.messagedatetime.substring(chatTime, 10));
				Chat_view = (TextView)v.findViewById(R.id.textChatTime1);
				Chat_view.setText(dt.messagedatetime.substring(chatTime+11, 16));
				Chat_view = (TextView)v.findViewById(R.id.textChatName1);
				Chat_view.setText(dt.studentname);
				
				Chat_view = (TextView)v.findViewById(R.id.task);
				// An empty sender name shows the institute name with a fixed suffix; otherwise the
				// sender name is followed by the localized teacher title.
				if(dt.sendername.length() == 0) {
					Chat_view.setText((((AndromedaApplication) MainTab.this.getApplication())).myInstituteName+"에서");
				} else Chat_view.setText(dt.sendername+" "+getResources().getString(R.string.teacher));


				// counts above zero show the read mark, zero shows the unread mark.
				if(dt.counts > 0) {
					v.findViewById(R.id.read).setVisibility(View.VISIBLE);
					v.findViewById(R.id.unread).setVisibility(View.GONE);
				} else {
					v.findViewById(R.id.read).setVisibility(View.GONE);
					v.findViewById(R.id.unread).setVisibility(View.VISIBLE);
				}

				// The reply block is hidden when there is no reply text and filled with its date
				// and time slices otherwise.
				if(dt.reply.length() == 0){
					v.findViewById(R.id.Reply1).setVisibility(View.GONE);
				} else {
					v.findViewById(R.id.Reply1).setVisibility(View.VISIBLE);
					Chat_view = (TextView)v.findViewById(R.id.textChatName2);
					Chat_view.setText(dt.studentname);
					Chat_view = (TextView)v.findViewById(R.id.textChat2);
					Chat_view.setText(dt.reply);
					Chat_view = (TextView)v.findViewById(R.id.textChatDate2);
					Chat_view.setText(dt.replydatetime.substring(chatTime, 10));
					Chat_view = (TextView)v.findViewById(R.id.textChatTime2);
					Chat_view.setText(dt.replydatetime.substring(chatTime+11, 16));
				}

			}
			else{
				// In the Chat2 branch the read marks belong to the reply block and only change
				// when a reply exists.
				v.findViewById(R.id.Chat1).setVisibility(View.GONE);
				v.findViewById(R.id.Chat2).setVisibility(View.VISIBLE);

				TextView Chat_view = (TextView)v.findViewById(R.id.textChat3);
				Chat_view.setText(dt.message);
				int	chatTime = 0;

				Chat_view = (TextView)v.findViewById(R.id.textChatDate3);
				Chat_view.setText(dt.messagedatetime.substring(chatTime, 10));
				Chat_view = (TextView)v.findViewById(R.id.textChatTime3);
				Chat_view.setText(dt.messagedatetime.substring(chatTime+11, 16));
				Chat_view = (TextView)v.findViewById(R.id.textChatName3);
				Chat_view.setText(dt.studentname);

				if(dt.reply.length() == 0){
					v.findViewById(R.id.Reply2).setVisibility(View.GONE);
				} else {
					Chat_view = (TextView)v.findViewById(R.id.tanswer);
					if(dt.sendername.length() == 0) {
						Chat_view.setText((((AndromedaApplication) MainTab.this.getApplication())).myInstituteName+"에서");
					} else Chat_view.setText(dt.sendername+" "+getResources().getString(R.string.teacher));

					v.findViewById(R.id.Reply2).setVisibility(View.VISIBLE);
					Chat_view = (TextView)v.findViewById(R.id.textChatName4);
					Chat_view.setText(dt.studentname);
					Chat_view = (TextView)v.findViewById(R.id.textChat4);
					Chat_view.setText(dt.reply);
					Chat_view = (TextView)v.findViewById(R.id.textChatDate4);
					Chat_view.setText(dt.replydatetime.substring(chatTime, 10));
					Chat_view = (TextView)v.findViewById(R.id.textChatTime4);
					Chat_view.setText(dt.replydatetime.substring(chatTime+11, 16));

					if(dt.counts > 0) {
						v.findViewById(R.id.read4).setVisibility(View.VISIBLE);
						v.findViewById(R.id.unread4).setVisibility(View.GONE);
					} else {
						v.findViewById(R.id.read4).setVisibility(View.GONE);
						v.findViewById(R.id.unread4).setVisibility(View.VISIBLE);
					}

				}
			}


			v.setOnTouchListener(new OnTouchListener(){

				@Override
				public boolean onTouch(View v, MotionEvent me) {
					if(me.getAction() == MotionEvent.ACTION_DOWN) {

					} else if(me.getAction() == MotionEvent.ACTION_MOVE) {

					} else if(me.getAction() == MotionEvent.ACTION_UP) {
						// Opens the per-student Q&A screen with an empty student key; a manager ID
						// of 0 or less is sent as -2.
						Intent intent = new Intent(MainTab.this, QnaListActivity.class);
						intent.putExtra("StudentName", dt.studentname);
						intent.putExtra("StudentKey", "");
						intent.putExtra("StudentID", dt.studentID);
						intent.putExtra("InstituteID", myInstituteID);
						if(myManagerID > 0)
							intent.putExtra("ManagerID", myManagerID);
						else
							intent.putExtra("ManagerID", -2);
						startActivity(intent);
					}
					return true;
				}
			});
			return v;
		}
	}

	/**
	 * Each macro row has a display mode (text plus edit and delete buttons) and an edit mode
	 * (input field plus save and cancel), chosen on each bind by the entry's bModifyOn.
	 */
	class macroListAdapter extends ArrayAdapter {

		public ArrayList<MacroData> mItem;
		public LayoutInflater mLi = null;

		public macroListAdapter(Activity a, ArrayList<MacroData> item) {
			super(a, 0, item);
			mLi = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mItem = item;
		}

		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {
			View v = convertView;

			final MacroData dt = mItem.get(pos);

			if(v==null){
				v = mLi.inflate(R.layout.macro_item, parent, false);
			}


			final EditText macroM = (EditText)v.findViewById(R.id.macroModify);
			final Button btnSaveTome = (Button)v.findViewById(R.id.btn_macro_save);  
			final Button btnM = (Button)v.findViewById(R.id.btn_macro_modify);  
			final Button btnD = (Button)v.findViewById(R.id.btn_macro_delete);
			final Button btnCTome = (Button)v.findViewById(R.id.btn_macro_cancel);

			final TextView macro_view = (TextView)v.findViewById(R.id.textTier);
			macro_view.setText(dt.macro);
			macroM.setText(dt.macro);
			// Every view's visibility is set in both branches, because a recycled row may come
			// from the other mode.
			if(dt.bModifyOn){
				macroM.setVisibility(View.VISIBLE);
				btnSaveTome.setVisibility(View.VISIBLE);
				btnCTome.setVisibility(View.VISIBLE);
				macro_view.setVisibility(View.GONE);
				btnM.setVisibility(View.GONE);
				btnD.setVisibility(View.GONE);
			} else {
				macroM.setVisibility(View.GONE);
				btnSaveTome.setVisibility(View.GONE);
				btnCTome.setVisibility(View.GONE);
				macro_view.setVisibility(View.VISIBLE);
				btnM.setVisibility(View.VISIBLE);
				btnD.setVisibility(View.VISIBLE);
			}

			// An entry still waiting for its server ID, macroID -1, cannot be edited, saved or
			// deleted.
			if(dt.macroID == -1){
				btnD.setEnabled(false);
				btnM.setEnabled(false);
				btnSaveTome.setEnabled(false);
			} else {
				btnD.setEnabled(true);
				btnM.setEnabled(true);
				btnSaveTome.setEnabled(true);
			}

			// Tapping a row outside edit mode copies the macro text into the macroInput field of
			// multiDialog and closes the macro list, so it relies on multiDialog being open and
			// holding that field.
			v.setOnTouchListener(new OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent me) {
					if(me.getAction() == MotionEvent.ACTION_DOWN) {

					} else if(me.getAction() == MotionEvent.ACTION_MOVE) {

					} else if(me.getAction() == MotionEvent.ACTION_UP) {
						if(!dt.bModifyOn){
							EditText macro = (EditText)multiDialog.findViewById(R.id.macroInput);
							macro.setText(dt.macro);
							macroDialog.dismiss();
						}
					}
					return true;
				}
			});

			final View tempView = v;

			// The edited text is stored in the entry and the row leaves edit mode at once; the
			// update thread runs separately with the same escaping as the add path.
			btnSaveTome.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dt.macro = ((EditText)tempView.findViewById(R.id.macroModify)).getText().toString();

					(new Thread(new Runnable(){
						@Override
						public void run() {
							String macroEnc = dt.macro.replace("'", "''").replace("\\", "\\\\");
							try {
								macroEnc = URLEncoder.encode(macroEnc, "UTF-8");
							} catch (UnsupportedEncodingException e) {
							}

							DBHandler.UpdateMacro("http://server.example", macroEnc, dt.macroID);
						}

					})).start();

					dt.bModifyOn = false;
					macrolistAdapter.notifyDataSetChanged();
				}});


			// Edit and cancel only flip bModifyOn and redraw; nothing is sent to the server.
			btnM.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dt.bModifyOn = true;
					macrolistAdapter.notifyDataSetChanged();
				}});

			// After confirmation the row is removed by the position captured when it was bound,
			// and m_length drops by one so the 20-macro cap frees a slot; the server delete runs
			// on its own thread.
			btnD.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialogBuilder(MainTab.this)
					.setTitle(getResources().getString(R.string.askdelete))
					.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							(new Thread(new Runnable(){

								@Override
								public void run() {
									DBHandler.DeleteMacro("http://server.example", dt.macroID);
								}

							})).start();
							macrolist.remove(pos);
							m_length--;
							macrolistAdapter.notifyDataSetChanged();
						}
					}).setNegativeButton(getResources().getString(R.string.cancel), null).show();  
				}});

			btnCTome.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dt.bModifyOn = false;
					macrolistAdapter.notifyDataSetChanged();
				}});

			return v;
		}

	}

	/**
	 * Rebuilds cslist for the payment alarm dialog: one DivisionData per division node from
	 * divisionInfo, then each student node attached to the first division with a matching ID.
	 * Students whose division is not listed are left out.
	 */
	public void setDdayList(String xml) {
		cslist = new ArrayList<DivisionData>();
		NodeList nodeList;
		// Divisions come from divisionInfo, not from the xml argument, so they reflect the last
		// division change this screen saw.
		nodeList = Helper.getXMLNodeList(divisionInfo);
		if(nodeList == null || nodeList.getLength() == 0) 
		{
		}
		else {
			for(int i=0; i<nodeList.getLength(); i++ ) {
				Node currentItem = nodeList.item(i);
				NamedNodeMap listElement = currentItem.getAttributes();
				Node id0 = listElement.item(0);
				Node nam1 = listElement.item(1);
				DivisionData divid = new DivisionData();
				divid.divisionID = Integer.parseInt(id0.getNodeValue());
				divid.divisionName = nam1.getNodeValue();
				divid.mDetail = new ArrayList<StudentData>();
				cslist.add(divid);
			}
		}	

		// An empty or unparsable student reply leaves every division with an empty student list.
		nodeList = Helper.getXMLNodeList(xml);
		if(nodeList == null || nodeList.getLength() == 0) 
		{

		}
		else {
			ArrayList<StudentData> slist = new ArrayList<StudentData>();
			for(int i=0; i<nodeList.getLength(); i++ ) {
				Node currentItem = nodeList.item(i);
				NamedNodeMap listElement = currentItem.getAttributes();
				Node name0 = listElement.item(0);
				Node id1 = listElement.item(1);
				Node key2 = listElement.item(2);
				Node id4 = listElement.item(4);
				Node time11 = listElement.item(11);		
				Node time12 = listElement.item(12);				
				Node fee13 = listElement.item(13);				

				StudentData slst = new StudentData();
				// Attribute 11 is the day count and is prefixed to the name, e.g. 3 and a name X
				// give "(D-day-3) X"; the number is also kept in day_diff for the select dialog.
				int	dday = Integer.parseInt(time11.getNodeValue());
				slst.studentName = "(D-day-"+dday+") "+name0.getNodeValue();
				slst.studentID = Integer.parseInt(id1.getNodeValue());
				slst.divisionID = Integer.parseInt(id4.getNodeValue());
				slst.accessKey = key2.getNodeValue();
				slst.day_diff = dday;
				slst.bSelected = false;
				// Attribute 12 above zero stores bRead as -1, otherwise 0.
				int itemp = Integer.parseInt(time12.getNodeValue());
				if(itemp > 0)
					slst.bRead = -1;
				else
					slst.bRead = 0;
				// Attribute 13 is the tuition joined into the alarm's amount string.
				slst.tuition = Integer.parseInt(fee13.getNodeValue());
				slist.add(slst);
			}
			// Each student joins the first division whose ID matches, then the search stops.
			for(int i=0;i<slist.size();i++) {		
				for(int j=0;j<cslist.size();j++) {
					DivisionData divid = cslist.get(j);
					if(divid.divisionID == slist.get(i).divisionID) {
						divid.mDetail.add(slist.get(i));
						break;
					}
				}
			}
		}
	}


	/**
	 * Rebuilds cslist for the attendance dialog from divisionInfo and the attendance XML:
	 * attribute 3 is the division ID, 4 the read state, and 5 and 6 the in and out times. Students
	 * are grouped as in setDdayList.
	 */
	public void setShortList(String xml) {
		cslist = new ArrayList<DivisionData>();
		NodeList nodeList;
		nodeList = Helper.getXMLNodeList(divisionInfo);
		if(nodeList == null || nodeList.getLength() == 0) 
		{
		}
		else {
			for(int i=0; i<nodeList.getLength(); i++ ) {
				Node currentItem = nodeList.item(i);
				NamedNodeMap listElement = currentItem.getAttributes();
				Node id0 = listElement.item(0);
				Node nam1 = listElement.item(1);
				DivisionData divid = new DivisionData();
				divid.divisionID = Integer.parseInt(id0.getNodeValue());
				divid.divisionName = nam1.getNodeValue();
				divid.mDetail = new ArrayList<StudentData>();
				cslist.add(divid);
			}
		}	

		// An empty or unparsable attendance reply leaves every division empty.
		nodeList = Helper.getXMLNodeList(xml);
		if(nodeList == null || nodeList.getLength() == 0) 
		{

		}
		else {
			ArrayList<StudentData> slist = new ArrayList<StudentData>();
			for(int i=0; i<nodeList.getLength(); i++ ) {
				Node currentItem = nodeList.item(i);
				NamedNodeMap listElement = currentItem.getAttributes();
				Node name0 = listElement.item(0);
				Node id1 = listElement.item(1);
				Node key2 = listElement.item(2);
				Node id3 = listElement.item(3);
				Node time4 = listElement.item(4);				
				Node time5 = listElement.item(5);				
				Node time6 = listElement.item(6);				

				StudentData slst = new StudentData();
				slst.studentName = name0.getNodeValue();
				slst.studentID = Integer.parseInt(id1.getNodeValue());
				slst.divisionID = Integer.parseInt(id3.getNodeValue());
				slst.accessKey = key2.getNodeValue();
				// bRead takes attribute 4 as a number, unlike setDdayList, which derives it from
				// attribute 12.
				slst.bRead = Integer.parseInt(time4.getNodeValue());
				slst.bSelected = false;
				slst.in_time = time5.getNodeValue();
				slst.out_time = time6.getNodeValue();
				slist.add(slst);
			}
			for(int i=0;i<slist.size();i++) {		
				for(int j=0;j<cslist.size();j++) {
					DivisionData divid = cslist.get(j);
					if(divid.divisionID == slist.get(i).divisionID) {
						divid.mDetail.add(slist.get(i));
						break;
					}
				}
			}
		}
	}


	/**
	 * Rebuilds list, which only assignMember reads, from divisionInfo and the given student XML;
	 * it is called on the UI thread from onResume, onActivityResult and assignMember.
	 */
	public void setList(String xml) {

		list = new ArrayList<DivisionData>();

		NodeList nodeList;
		// Divisions come from divisionInfo, so after a division change divisionInfo must be
		// updated before this runs, as onResume and onActivityResult do.
		nodeList = Helper.getXMLNodeList(divisionInfo);

		if(nodeList == null || nodeList.getLength() == 0) 
		{

		}
		else {
			for(int i=0; i<nodeList.getLength(); i++ ) {
				Node currentItem = nodeList.item(i);
				NamedNodeMap listElement = currentItem.getAttributes();
				Node id0 = listElement.item(0);
				Node nam1 = listElement.item(1);

				DivisionData divid = new DivisionData();
				divid.divisionID = Integer.parseInt(id0.getNodeValue());
				divid.divisionName = nam1.getNodeValue();
				divid.mDetail = new ArrayList<StudentData>();
				list.add(divid);
			}
		}	



		nodeList = Helper.getXMLNodeList(xml);

		if(nodeList == null || nodeList.getLength() == 0) 
		{

		}
		else {
			// Ten attributes are read by position, 0 to 9; a missing or non-numeric value throws
			// out of this method to the caller.
			ArrayList<StudentData> slist = new ArrayList<StudentData>();
			for(int i=0; i<nodeList.getLength(); i++ ) {
				Node currentItem = nodeList.item(i);
				NamedNodeMap listElement = currentItem.getAttributes();
				Node name0 = listElement.item(0);
				Node id1 = listElement.item(1);
				Node key2 = listElement.item(2);
				Node name3 = listElement.item(3);
				Node id4 = listElement.item(4);
				Node time5 = listElement.item(5);				
				Node time6 = listElement.item(6);
				Node i_cnt = listElement.item(7);
				Node time8 = listElement.item(8);				
				Node i_sav = listElement.item(9);

				StudentData slst = new StudentData();
				slst.studentName = name0.getNodeValue();
				slst.studentID = Integer.parseInt(id1.getNodeValue());
				slst.divisionID = Integer.parseInt(id4.getNodeValue());
				slst.divisionName = name3.getNodeValue();
				slst.accessKey = key2.getNodeValue();
				slst.LastDateTime = time5.getNodeValue();
				slst.bRead = Integer.parseInt(time6.getNodeValue());
				slst.contentsCount = Integer.parseInt(i_cnt.getNodeValue());
				slst.LastFeedbackDateTime = time8.getNodeValue();
				slst.saveCount = Integer.parseInt(i_sav.getNodeValue());
				slst.bSelected = false;
				slist.add(slst);
			}
			// Each student joins the first division whose ID matches; a division with no students
			// keeps an empty mDetail and still counts in assignMember's list.size() check.
			for(int i=0;i<slist.size();i++) {		
				for(int j=0;j<list.size();j++) {
					DivisionData divid = list.get(j);
					if(divid.divisionID == slist.get(i).divisionID) {
						divid.mDetail.add(slist.get(i));
						break;
					}
				}
			}
		}
	}
}
