/*
 * Shows divisions and their students in an expandable list built from two XML strings:
 * divisionInfo supplies the groups and student_data_xml supplies the rows. setList parses both,
 * attaches each student to the division with the same ID, and keeps a parallel original_list that
 * the search box filters from. onCreate takes its data from intent extras or saved state. onResume
 * and onActivityResult pick up refreshed XML through flags and fields on the shared application
 * object, fetching missing data on a background thread and then rebuilding on the UI thread. The
 * sort button stores the chosen order and refetches the students.
 */
package com.lorriza.buchoeonanis.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.lorriza.buchoeonanis.AndromedaApplication;
import com.lorriza.buchoeonanis.DBHandler;
import com.lorriza.buchoeonanis.Helper;
import com.lorriza.buchoeonanis.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class Main extends Activity implements View.OnClickListener
{	
	SearchView search;
	
    /**
     * list is what the adapter shows, and the search filter rebuilds it from original_list, so
     * after setList both must hold the same divisions in the same order.
     */
    public ArrayList<DivisionData> list = null;
    public ArrayList<DivisionData> original_list = null;
    public int myInstituteID = -1;
	int myManagerID = -1;
	public int myInstituteLimit = 10;
	
	/**
	 * mSorting true means write order is active; it is always the inverse of myApp.bNameSort.
	 */
	public boolean mSorting = false;
	public String myInstituteStartDate = "201312"; //YYYYMM
	
	/**
	 * bSorting is set while a sort fetch runs, so a second tap on the sort button is ignored until
	 * it ends.
	 */
	public boolean bSorting = false;

	String student_data_xml = "";
	String divisionInfo = "";
	
	AndromedaApplication myApp = null;	
	SnsProgress mSnsProgress = null;
	BaseExpandableListAdapter mlistAdapter = null;	
	/**
	 * Holds the expanded state of each group by index, captured just before the list is rebuilt.
	 */
	Boolean [] bCollapse = null;
	String multi_studentID = "";
	
	boolean bSending = false;

	boolean bFromRestore = false;
    boolean bFromCreate = false;
	
	/**
	 * Request codes matched in onActivityResult.
	 */
	public static final int MODIFY_STUDENT = 1;
	public static final int MEMBER_MODIFY = 2;
	
	@Override
	public void onBackPressed() 
	{	
		// Asks for confirmation first; on confirm it clears every notification posted by the app
		// and finishes the activity.
		AlertDialogBuilder adb = new AlertDialogBuilder(this);
		adb.setTitle(getResources().getString(R.string.quit))
		.setMessage(getResources().getString(R.string.askexit))
		.setPositiveButton(getResources().getString(R.string.confirm), 
		new DialogInterface.OnClickListener() 
		{			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				Main.super.onBackPressed(); //기본뒤로가기
				
				NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);				
		   	     nm.cancelAll();
		   	     
				Main.this.finish();
			}
		})
		.setNegativeButton(getResources().getString(R.string.cancel), null)
		.show();
	}
   
	/**
	 * Saves the IDs, the limit, the start date and the division XML, plus the access key and level
	 * kept on myApp. Student XML is not stored; onCreate reads it back from
	 * myApp.t_student_data_xml instead.
	 */
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		outState.putInt("InstituteID", myInstituteID);
		
		outState.putString("divisionInfo", divisionInfo);
		
		outState.putInt("InstituteLimit", myInstituteLimit);
		
		outState.putString("InstituteStartDate", myInstituteStartDate);
		
		outState.putString("InstituteAccessKey", myApp.myInstituteAccessKey);
		
		outState.putInt("iLevel", myApp.iLevel);
		
		outState.putInt("ManagerID", myManagerID);		
		
	}
	
	/**
	 * Repeats the reads onCreate does from saved state, and marks that this instance came from a
	 * restore.
	 */
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{	
		super.onRestoreInstanceState(savedInstanceState);
		
		myInstituteID = savedInstanceState.getInt("InstituteID", -1);
		
		divisionInfo = savedInstanceState.getString("divisionInfo");
		
		myInstituteLimit = savedInstanceState.getInt("InstituteLimit", myInstituteLimit);
		
		// getString without a default yields null when the key is absent.
		myInstituteStartDate = savedInstanceState.getString("InstituteStartDate");
		
		myApp.myInstituteAccessKey = savedInstanceState.getString("InstituteAccessKey");
		
		myManagerID = savedInstanceState.getInt("ManagerID", myManagerID);		
		
		myApp.iLevel = savedInstanceState.getInt("iLevel", myApp.iLevel);
		
		bFromRestore = true;
	}	
	
	/**
	 * Rebuilds only when another screen has flagged new data: b0d_refresh for division XML and
	 * b0s_refresh for student XML. Each flag is cleared once consumed so the same update is not
	 * applied twice.
	 */
	protected void onResume() 
	{	
		super.onResume();
		
		boolean bChanged = false;
	
		if(myApp.b0d_refresh)
		{
			divisionInfo = myApp.t_divisionInfo;
			
			myApp.b0d_refresh = false;
			
			bChanged = true;
		}
	
		if(myApp.b0s_refresh)
		{				
			student_data_xml = myApp.t_student_data_xml;
			
			myApp.b0s_refresh = false;
		
			bChanged = true;
		}
	
		// With neither flag set, the list stays as already built.
		if(bChanged == false)
			return;
	
		// A string shorter than two characters counts as no data. Division info is then fetched by
		// institute for level 1 or by manager for level 3; any other level leaves divisionInfo
		// unchanged.
		if(divisionInfo == null || divisionInfo.length() < 2)
		{
			new Thread(new Runnable()
			{
				public void run()
				{					
					if(myApp.iLevel == 1)
						divisionInfo = DBHandler.SelectDivisionInfoByInstitute("http://data.example", myInstituteID, myApp.iLevel);
					else if(myApp.iLevel == 3)
						divisionInfo = DBHandler.SelectDivisionInfoByManager("http://data.example", myManagerID, myApp.iLevel);					

					// Student XML is fetched only if it is also missing. setList is then posted to
					// the UI thread because it touches views.
					if(student_data_xml == null || student_data_xml.length() < 2)
						student_data_xml =  DBHandler.SelectInstitutesInfoData("http://data.example", myInstituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);

					runOnUiThread(new Runnable()
					{
						public void run()
						{
							setList(student_data_xml, true);
						}
					});
				}
			}).start();
		}
		else if(student_data_xml == null || student_data_xml.length() < 2)
		{
			new Thread(new Runnable()
			{
				public void run()
				{						
					student_data_xml =  DBHandler.SelectInstitutesInfoData("http://data.example", myInstituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);
					
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							setList(student_data_xml, true);
						}
					});
				}
			}).start();
		}
		else
		{
			// Both strings are present, so the list is rebuilt directly while keeping the expanded
			// groups.
			setList(student_data_xml, true);
		}		
	}

	// InputMethodManager, regularexpression, inputfilter
	public InputFilter filterAlphaNum = new InputFilter() 
	{ 
		@Override
		public CharSequence filter(CharSequence source, int start, int end,     Spanned dest, int dstart, int dend)
        {
          // Rejects the whole inserted text when it matches Helper.SPECIAL_CHARACTERS in full. Returning "" drops
          // the insertion and returning null keeps it as typed.
          Pattern ps = Pattern.compile(Helper.SPECIAL_CHARACTERS);

          Matcher matcher = ps.matcher(source);

          if(matcher.matches())
          {
              // The toast appears on every rejected insertion, not once per field.
              Toast.makeText(Main.this, getResources().getString(R.string.nospecialcharacters), Toast.LENGTH_SHORT).show();
      		 return "";
          }
          else
          {
  		     return null;
          }   		 
        } 
    };
	
	public void onClick(View v) 
	{
		// Only the sort button is handled.
		switch(v.getId())
		{			
			case R.id.btn_sorting:
			{
				if(bSorting == true)
					return;
				
				bSorting = true;			
										
				// Toggles the order: when write order was active it switches to name order and
				// updates the button image to match, and the reverse when it was not.
				if(mSorting == true) 
				{
					// 가나다순.
					mSorting = false;
					v.setBackgroundResource(R.drawable.sel_sorting_name);

					myApp.bNameSort = true;
				}
				else 
				{
					// 작성순.
					mSorting = true;
					v.setBackgroundResource(R.drawable.sel_sorting_writing);

					myApp.bNameSort = false;
				}
				
				// Records which groups are expanded so the rebuilt list can reopen them.
				if(list != null)
				{
					if(list.size() > 0)
					{
						bCollapse = new Boolean [list.size()];				
					}
	
					ExpandableListView expList = (ExpandableListView)findViewById(R.id.iv_member);
					
					for(int i = 0; i < list.size(); i++)
						bCollapse[i] = expList.isGroupExpanded(i);
				}
				
	        	mSnsProgress = new SnsProgress(Main.this);
	        	mSnsProgress.start();
				
				new Thread(new Runnable()
				{
					public void run()
					{
						// Stores the choice under "bNameSort" before fetching. commit is
						// synchronous, which is acceptable here because this runs on the worker
						// thread.
						SharedPreferences Sorting = getSharedPreferences("BUCHOEONANIS575", Activity.MODE_PRIVATE);
						SharedPreferences.Editor edit = Sorting.edit();		            		            		           
						edit.putBoolean("bNameSort", myApp.bNameSort);
						edit.commit();	
					
						// Students are appended to their division in XML order, so the order the
						// server returns becomes the order shown.
						student_data_xml =  DBHandler.SelectInstitutesInfoData("http://data.example", myInstituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);
						
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								setList(student_data_xml, true);
								
								// The progress indicator is stopped on the UI thread only after
								// the rebuild.
								mSnsProgress.stop();
							}
						});
						
						// Cleared on the worker after the rebuild is posted, so a new tap is
						// accepted once the fetch has returned.
						bSorting = false;
					}
				}).start();
			}
		}
	}
		
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// 리스트 검색		
	    final TextWatcher mSearchWatcher = new TextWatcher() 
		{
			@Override
			public void afterTextChanged(Editable s) 
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				// Lowercases the keyword so a contains test on the lowercased name matches
				// regardless of case.
				String keyword = s.toString().toLowerCase();

				// list is refilled from original_list on each keystroke, so deleting text brings
				// back rows that were filtered out.
				list.clear();
				if(keyword.length() == 0) 
				{
					for(int i = 0; i < original_list.size(); i++) 
					{					
						// Each copied division gets its own shallow copy of the student list, so
						// removing rows from it leaves original_list's list intact.
						list.add((DivisionData) original_list.get(i).clone());							
						list.get(i).mDetail = (ArrayList<StudentData>) original_list.get(i).mDetail.clone();							
					}
				}
				else 
				{					
					for(int i = 0; i < original_list.size(); i++) 
					{					
						list.add((DivisionData) original_list.get(i).clone());							
						list.get(i).mDetail = (ArrayList<StudentData>) original_list.get(i).mDetail.clone();							
											
						// Walks backwards so a removal does not shift indices not yet visited. For
						// example, removing index 3 of 5 leaves indices 0 to 2 where they were.
						for(int j = original_list.get(i).mDetail.size() - 1; j >= 0; j--) 
						{
							if(!original_list.get(i).mDetail.get(j).studentName.toLowerCase().contains(keyword))
							{
								list.get(i).mDetail.remove(j);
							}
						}
					}					
			
					// Divisions left with no matching student are then dropped, again walking
					// backwards. With divisions A (2 matches) and B (0 matches), only A remains.
					for(int i = original_list.size() - 1; i >= 0; i--) 
					{                             
						if(list.get(i).mDetail.size() == 0)
						{                               
							list.remove(i);
						}                                                                                           
					}
				}
				// The adapter holds a reference to list, so notifying it is enough to show the
				// filtered rows.
				mlistAdapter.notifyDataSetChanged();
			}
		};
	
		final EditText etSearch = (EditText) findViewById(R.id.search_text);		
		etSearch.addTextChangedListener(mSearchWatcher);																	
		// 여기까지 리스트 검색	
		
		etSearch.clearFocus();
		
		// Keeps the soft keyboard hidden when the screen opens, even though the search field
		// exists.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		View view = this.getCurrentFocus();
		
		if (view != null)
		{
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}		
		
		// 가나다순 or 작성순		
		myApp = (AndromedaApplication)getApplication();
		
		mSorting = !myApp.bNameSort;
		
		// On a fresh start values come from intent extras, but the student XML always comes from
		// myApp.t_student_data_xml rather than from the intent.
		if(savedInstanceState == null)
		{
			Intent intent = getIntent();

			if (intent != null)
			{
				student_data_xml = myApp.t_student_data_xml;
				
				myInstituteID = intent.getIntExtra("InstituteID", myInstituteID);
		
				divisionInfo = intent.getStringExtra("divisionInfo");
				
				myInstituteLimit = intent.getIntExtra("InstituteLimit", myInstituteLimit);
			
				myInstituteStartDate = intent.getStringExtra("InstituteStartDate");
				
				myManagerID = intent.getIntExtra("ManagerID", myManagerID);
			}				
		}
		else
		{
			student_data_xml = myApp.t_student_data_xml;
			
			myInstituteID = savedInstanceState.getInt("InstituteID", -1);
			
			divisionInfo = savedInstanceState.getString("divisionInfo");
			
			myInstituteLimit = savedInstanceState.getInt("InstituteLimit", myInstituteLimit);
			
			myInstituteStartDate = savedInstanceState.getString("InstituteStartDate");
			
			myApp.myInstituteAccessKey = savedInstanceState.getString("InstituteAccessKey");
			
			myApp.iLevel = savedInstanceState.getInt("iLevel", myApp.iLevel);
			
			myManagerID = savedInstanceState.getInt("ManagerID", myManagerID);
		}
		
		bFromCreate = true;
		
		// false because there is no earlier expanded state to restore on the first build.
		setList(student_data_xml, false);
		
		if(mSorting == true)
			((Button)findViewById(R.id.btn_sorting)).setBackgroundResource(R.drawable.sel_sorting_writing);
		else
			((Button)findViewById(R.id.btn_sorting)).setBackgroundResource(R.drawable.sel_sorting_name);
		
		((Button)findViewById(R.id.btn_sorting)).setOnClickListener(this);
		
		// Passed to the adapter in setList; handleMessage has no cases, so any message sent to it
		// is ignored.
		handler = new Handler()
		{
		    public void handleMessage(Message msg)
		    {
		        switch(msg.what)
		        {
		          
		        }
		    }
		};
		
		
	}
	
	private Handler handler = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
				
		// Cancelled results are ignored; for an OK result, data is read without a null check.
		if (resultCode != Activity.RESULT_OK)
			return;

		switch (requestCode) 
		{			
		case MODIFY_STUDENT:
		{			
			// New division XML comes from the result and is stored on myApp. The refresh flags are
			// raised so screens watching b1d, b3d, btd and b3s reload. Because b0d and b0s are
			// raised too, the onResume that follows consumes them and rebuilds from the same
			// strings.
			divisionInfo = data.getStringExtra("divisionInfo");
			
			myApp.t_divisionInfo = divisionInfo;
			
			myApp.b0d_refresh = true;
			myApp.b1d_refresh = true; myApp.b3d_refresh = true;
			myApp.btd_refresh = true;
			
			student_data_xml = myApp.t_student_data_xml;
		
			myApp.b0s_refresh = true;
			myApp.b3s_refresh = true;
			
			setList(student_data_xml, true);
		}
		break;
		
		case MEMBER_MODIFY:
		{			
			// Rebuilds only when the child screen reports a change or a deletion; otherwise the
			// list is left alone.
			boolean bModified = data.getBooleanExtra("bModified", false);
			boolean bDelete = data.getBooleanExtra("bDelete", false);
			
			if(bModified == true || bDelete == true)
			{
			
				divisionInfo = data.getStringExtra("divisionInfo");
				
				myApp.t_divisionInfo = divisionInfo;
				
				myApp.b0d_refresh = true;
				myApp.b1d_refresh = true; myApp.b3d_refresh = true;
				myApp.btd_refresh = true;
				
				student_data_xml = myApp.t_student_data_xml;
				
				myApp.b0s_refresh = true;
				myApp.b3s_refresh = true;
				
				setList(student_data_xml, true);
			}
		}
		break;
		}
	}
	
	/**
	 * Rebuilds both lists from divisionInfo and xmlData, then creates a new adapter. When
	 * bSaveCollapse is true, it re-expands the groups that were open before, provided the group
	 * count is unchanged.
	 */
	public void setList(String xmlData, boolean bSaveCollapse)
	{			
		// Expanded state must be read from the current view before list is replaced, because it is
		// stored by group index.
		if(list != null)
		{
			if(list.size() > 0)
			{
				bCollapse = new Boolean[list.size()];				

				ExpandableListView expList = (ExpandableListView)findViewById(R.id.iv_member);
				
				if(expList != null)
				{
					for(int i = 0; i < list.size(); i++)
					{
						bCollapse[i] = expList.isGroupExpanded(i);
					}				
				}
			}
		}
		
		list = new ArrayList<DivisionData>();
		original_list = new ArrayList<DivisionData>();

		// A null node list leaves both lists empty, so no groups are shown.
		NodeList node = Helper.getXMLNodeList(divisionInfo);

		if (node != null) 
		{
			if (node.getLength() != 0) 
			{
				for (int i = 0; i < node.getLength(); i++) 
				{
					NamedNodeMap map = node.item(i).getAttributes();

					DivisionData data = new DivisionData();
					// Attributes are read by position: 0 is the ID and 1 is the name.
					data.divisionID = Integer.parseInt(map.item(0).getNodeValue());
					data.divisionName = map.item(1).getNodeValue();
					data.mDetail = new ArrayList<StudentData>();					
					
					list.add(data);

					// original_list gets its own DivisionData objects, so filtering list never
					// touches the master copy.
					data = new DivisionData();
					data.divisionID = Integer.parseInt(map.item(0).getNodeValue());
					data.divisionName = map.item(1).getNodeValue();
					data.mDetail = new ArrayList<StudentData>();
					
					original_list.add(data);
				}
			}
		}
		
		// The current time is taken once so every row is measured against the same instant.
		Calendar cal = Calendar.getInstance();
		Date nowdate = cal.getTime();

		node = Helper.getXMLNodeList(xmlData);
		
		if(node != null) 
		{						
			StudentData data = null;
			
			ArrayList<StudentData> studentdata = new ArrayList<StudentData>();
															
			for (int i = 0; i < node.getLength(); i++) 
			{
				NamedNodeMap map = node.item(i).getAttributes();

				data = new StudentData();
				
				// Student attributes are also read by fixed position (0 to 10), so the XML must
				// list them in that order.
				data.studentName = map.item(0).getNodeValue();
				data.studentID = Integer.parseInt(map.item(1).getNodeValue());
				data.divisionID = Integer.parseInt(map.item(4).getNodeValue());
				data.divisionName = map.item(3).getNodeValue();
				data.accessKey = map.item(2).getNodeValue();		
				data.LastDateTime = map.item(5).getNodeValue();
				data.bRead = Integer.parseInt(map.item(6).getNodeValue());
				data.contentsCount = Integer.parseInt(map.item(7).getNodeValue());
				data.LastFeedbackDateTime = map.item(8).getNodeValue();
				data.saveCount = Integer.parseInt(map.item(9).getNodeValue());
				data.studentYear = map.item(10).getNodeValue();
				
				data.bSelected = false;	
			
				// Takes the year, month and day from characters 0-4, 5-7 and 8-10. The month is
				// reduced by 1 because Calendar months start at 0, and the time is set to
				// midnight.
				cal.set(Integer.parseInt(data.LastDateTime.substring(0, 4)), Integer.parseInt(data.LastDateTime.substring(5, 7)) - 1,
						Integer.parseInt(data.LastDateTime.substring(8, 10)), 0, 0, 0);

				Date beforedate = cal.getTime();
				
				long diffSec = (nowdate.getTime() - beforedate.getTime()) / 1000; // 객체가 가지고 있는 TIme 을 가져와서 빼준다.
				// Integer division truncates partial days: a difference of 200000 seconds gives
				// 200000 / 86400 = 2 days.
				long diffDays = diffSec / (24 * 60 * 60); // 일자수 차이
				int dday = (int)diffDays;
				
				data.day_diff = dday;

				// The same day count is computed from the last feedback date.
				cal.set(Integer.parseInt(data.LastFeedbackDateTime.substring(0, 4)), Integer.parseInt(data.LastFeedbackDateTime.substring(5, 7)) - 1,
						Integer.parseInt(data.LastFeedbackDateTime.substring(8, 10)), 0, 0, 0);

				Date beforedate2 = cal.getTime();
				
				long diffSec2 = (nowdate.getTime() - beforedate2.getTime()) / 1000; // 객체가 가지고 있는 TIme 을 가져와서 빼준다.
				long diffDays2 = diffSec2 / (24 * 60 * 60); // 일자수 차이
				int dday2 = (int)diffDays2;
				
				data.feedback_day_diff = dday2;

				studentdata.add(data);
			}
			
			// Each student joins the first division with the same ID; students whose division is
			// not listed are dropped. list receives the parsed object and original_list receives a
			// clone.
			for(int i = 0; i < studentdata.size(); i++)
			{
				for(int j = 0; j < list.size(); j++) 
				{
					DivisionData parent = list.get(j);

					if (parent.divisionID == studentdata.get(i).divisionID) 
					{
						parent.mDetail.add(studentdata.get(i));
						
						StudentData data2 = (StudentData)studentdata.get(i).clone();						
						original_list.get(j).mDetail.add(data2);
						
						break;
					}
				}				
			}		
		}
		
		// A new adapter is built on every call, and the previous one is passed in.
		mlistAdapter = new MainExpandableListAdapter(this, list, mlistAdapter, handler, true, myApp.iLevel);
		ExpandableListView expList = (ExpandableListView)findViewById(R.id.iv_member);	
		expList.setAdapter(mlistAdapter);
		
		if(bSaveCollapse == true)
		{
			// Restores only when the group count matches the snapshot; a different count would map
			// saved states onto the wrong groups.
			if(bCollapse != null && list.size() == bCollapse.length)
			{
				for(int i = 0; i < list.size(); i++)
				{
					if(bCollapse[i] == true)
						expList.expandGroup(i);
				}
			}
		}
		
		// A single division is always shown expanded.
		if(list.size() == 1)
			expList.expandGroup(0);
		
		mlistAdapter.notifyDataSetChanged();
	}	
}
