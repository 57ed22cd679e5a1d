/*
 * Shows one month of attendance for a single student on a grid and lets the user mark days and
 * save those marks. The student and institute IDs and the name come from the launch intent or from
 * the saved state. Each month change posts calendarUpdater, which first sends the previous month's
 * edits through DBHandler, then clears the adapter's 45-slot arrays and refills them from the XML
 * returned for the shown month. Taps cycle a day's value in positionStatus while positionStatus_or
 * keeps the loaded value, and the difference between the two decides what is inserted or deleted.
 * Back press saves pending edits on a worker thread before finishing.
 */
package com.lorriza.buchoeonanis.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorriza.buchoeonanis.DBHandler;
import com.lorriza.buchoeonanis.Helper;
import com.lorriza.buchoeonanis.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class CustomCalendarView extends Activity
{
	public GregorianCalendar	month;
	public CalendarAdapter	adapter;
	public Handler		handler;
	/**
	 * Zero-based month and year of the data held in the adapter arrays. They lag behind month
	 * until calendarUpdater has saved the old edits.
	 */
	int					cur_month;
	int					cur_year;
	SnsProgress			mSnsProgress = null;
	private Handler mMainHandler = null;
	
	public int			myInstituteID = -1;
	public int			myStudentID = -1;
	public String		studentName = "";
	EditText			et = null;
	/**
	 * Set by any tap on the grid and cleared once a save starts. While it is false,
	 * calendarUpdater and onBackPressed skip comparing the status arrays.
	 */
	boolean				bChanged = false;
	/**
	 * The last tapped grid position and its view. They detect a repeated tap on the same day and
	 * let the previous cell's date_icon be hidden; -1 and null mean nothing is selected.
	 */
	int 				cur_position = -1;
	View 				prev_view = null;
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		 // onCreate and onRestoreInstanceState read these same three keys, so a rename must be
		 // made in all three places.
		 super.onSaveInstanceState(outState);    
			outState.putInt("InstituteID", myInstituteID);
			outState.putInt("StudentID", myStudentID);
			outState.putString("StudentName", studentName);
	}
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        myInstituteID = savedInstanceState.getInt("InstituteID", myInstituteID);
        myStudentID = savedInstanceState.getInt("StudentID", myStudentID);
        studentName = savedInstanceState.getString("StudentName");
    }

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar);
		
		if(savedInstanceState == null)
		{
			Intent intent = getIntent();
			if(intent != null)
			{
				myInstituteID = intent.getIntExtra("InstituteID", myInstituteID);
				myStudentID = intent.getIntExtra("StudentID", myStudentID);
				studentName = intent.getStringExtra("StudentName"); 
			}
		}
		else
		{
			myInstituteID = savedInstanceState.getInt("InstituteID", myInstituteID);
			myStudentID = savedInstanceState.getInt("StudentID", myStudentID);
			studentName = savedInstanceState.getString("StudentName");
		}
		
		// Changes the default locale for the whole process, which also decides the month names
		// DateFormat prints in the title.
		Locale.setDefault(Locale.KOREA);
		
		month = (GregorianCalendar) GregorianCalendar.getInstance();
		adapter = new CalendarAdapter(this, month);
		GridView gridview = (GridView) findViewById(R.id.gridview);
		gridview.setAdapter(adapter);
		

		handler = new Handler();
		// The Handler is created on the main thread, so the runnable runs there after onCreate
		// returns. By then mMainHandler, assigned below, is set.
		handler.post(calendarUpdater);
		
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(DateFormat.format("MMMM yyyy", month));

		title = (TextView) findViewById(R.id.name_title);
		title.setText(studentName);
		
		mMainHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Message codes: 0 shows the progress indicator, 1 stops it, 2 closes the screen
				// and 3 redraws the grid. Code 1 expects a prior 0 to have created mSnsProgress.
				switch (msg.what)
				{
				case 0:
					mSnsProgress = new SnsProgress(CustomCalendarView.this);
					mSnsProgress.start();
					break;
				case 1:
					mSnsProgress.stop();
					break;
				case 2:
					CustomCalendarView.this.finish();
					break;
				case 3:
					adapter.notifyDataSetChanged();
					break;
				}
			}
		};
		
		RelativeLayout previous = (RelativeLayout) findViewById(R.id.previous);

		previous.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// refreshCalendar must follow the month change because it rebuilds the adapter and
				// posts the load for the new month.
				setPreviousMonth();
				refreshCalendar();
			}
		});

		RelativeLayout next = (RelativeLayout) findViewById(R.id.next);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setNextMonth();
				refreshCalendar();
			}
		});
		
		et = (EditText) findViewById(R.id.memo);
		et.setVisibility(View.INVISIBLE);
		et.setEnabled(false);
		et.setHint("");

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View v, int position, long id)
			{
				// Set before the out-of-month check, so even an ignored tap makes the next save
				// pass compare the arrays.
				bChanged = true;
				
				String selectedGridDate = CalendarAdapter.dayString
						.get(position);
				// The third part of the dash-separated date string is the day. Leading zeros are
				// stripped before parsing, so "05" gives 5.
				String[] separatedTime = selectedGridDate.split("-");
				String gridvalueString = separatedTime[2].replaceFirst("^0*", "");
				int gridvalue = Integer.parseInt(gridvalueString);
				
				// Ignore cells that belong to the previous or next month
				if (gridvalue > 10 && (position < 8)) {
					// For example, day 30 at position 3, or day 2 at position 33, returns here
					// without changing anything.
					return;
				} else if (gridvalue < 7 && (position > 28)) {
					return;
				} else {
					// Only a second tap on the same cell advances its status through 0, 1, 2 and
					// back to 0. Tapping a different cell just moves the date_icon marker to it.
					if(cur_position == position){
						adapter.positionStatus[position]++;
						adapter.positionStatus[position] = adapter.positionStatus[position]%3;
					}
					else{
						v.findViewById(R.id.date_icon).setVisibility(View.VISIBLE);
						if(prev_view != null){
							prev_view.findViewById(R.id.date_icon).setVisibility(View.GONE);
						}
					}

					cur_position = position;
					prev_view = v;
					
					// Status 0 hides the memo editor and restores the normal background. Statuses
					// 1 and 2 show the editor with different backgrounds, and the memo icon
					// appears only when the cell already has memo text.
					switch(adapter.positionStatus[position])
					{
					case 0:
						et.setVisibility(View.INVISIBLE);
						v.setBackgroundResource(R.drawable.calendar_cell);
						v.findViewById(R.id.memo_icon).setVisibility(View.GONE);
						break;
					case 1:
						et.setVisibility(View.VISIBLE);
						v.setBackgroundResource(R.drawable.calendar_cel_selectl);
						
						if(adapter.positionMemo[position].length() > 0)
							v.findViewById(R.id.memo_icon).setVisibility(View.VISIBLE);
						else
							v.findViewById(R.id.memo_icon).setVisibility(View.GONE);
						break;
					case 2:
						et.setVisibility(View.VISIBLE);
						
						v.setBackgroundResource(R.drawable.calendar_bg_orange);
						if(adapter.positionMemo[position].length() > 0)
							v.findViewById(R.id.memo_icon).setVisibility(View.VISIBLE);
						else
							v.findViewById(R.id.memo_icon).setVisibility(View.GONE);
						break;
					}
					
					et.setText(adapter.positionMemo[position]);
				

				}
			}
		});
	}
	
	public Runnable calendarUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			mMainHandler.sendEmptyMessage(0);
			
			cur_position = -1;
			if(prev_view != null)
				prev_view.findViewById(R.id.date_icon).setVisibility(View.GONE);
			prev_view = null;
			
			if(bChanged) {
				// The outer loop only finds the first changed slot. The inner loop handles that
				// slot and every later change, and the break ends the scan, so each changed slot
				// is sent once.
				for(int i=0;i<45;i++) {
					if(adapter.positionStatus[i] != adapter.positionStatus_or[i]) {
						for(int j=i;j<45;j++) {
							if(adapter.positionStatus[j] != adapter.positionStatus_or[j]) {
								// There are three cases. If nothing was loaded, the new status is
								// inserted. If the status was cleared to 0, the record is deleted.
								// If one nonzero status became another, the old record is deleted
								// and a new one is inserted.
								if(adapter.positionStatus_or[j] == 0) {
									// The day inverts the slot formula used when loading: with
									// prev_firstDay 3, slot 4 gives day 3. cur_year and cur_month
									// still hold the month being saved, because they are updated
									// only after this loop.
									String date = cur_year+"-"+(cur_month+1)+"-"+(j - adapter.prev_firstDay + 2);
									String memo = adapter.positionMemo[j];
									try
									{
										// Java always supports UTF-8, so the catch is not reached
										// and the memo is sent URL-encoded.
										memo = URLEncoder.encode(memo, "UTF-8");
									} catch (UnsupportedEncodingException e)
									{
									}
									
									DBHandler.InsertAttendanceWithDate("http://dbserver.example", ""+myStudentID, myInstituteID, date, adapter.positionStatus[j], memo);
								}
								else if(adapter.positionStatus[j] == 0)
									DBHandler.DeleteAttendance("http://dbserver.example", cur_year+"-"+(cur_month+1)+"-"+(j - adapter.prev_firstDay + 2), myStudentID, myInstituteID);
								else {
									String date = cur_year+"-"+(cur_month+1)+"-"+(j - adapter.prev_firstDay + 2);
									String memo = adapter.positionMemo[j];
									try
									{
										memo = URLEncoder.encode(memo, "UTF-8");
									} catch (UnsupportedEncodingException e)
									{
									}

									DBHandler.DeleteAttendance("http://dbserver.example", date, myStudentID, myInstituteID);
									DBHandler.InsertAttendanceWithDate("http://dbserver.example", ""+myStudentID, myInstituteID, date, adapter.positionStatus[j], memo);
								}
							}
						}
						
						break;
					}
				}
			}
			
			cur_year = month.get(GregorianCalendar.YEAR);
			cur_month = month.get(GregorianCalendar.MONTH);
			bChanged = false;
			
			// All four arrays are reset so that slots with no record for this month end with
			// status 0, id -1 and an empty memo.
			for(int i=0;i<45;i++) {
				adapter.positionStatus[i] = 0;
				adapter.positionStatus_or[i] = 0;
				adapter.positionId[i] = -1;
				adapter.positionMemo[i] = "";
			}
			
			// Calendar months are zero-based, so one is added for the query.
			String xmlStr = DBHandler.SelectAttendanceByStudentIDandYearMonth("http://dbserver.example", myStudentID, myInstituteID, month.get(GregorianCalendar.YEAR), month.get(GregorianCalendar.MONTH)+1);
		    
		    NodeList list = Helper.getXMLNodeList(xmlStr);
		    if(list != null) {
			    int len = list.getLength();
			    
			    for(int i=0;i<len;i++) {
			    	NamedNodeMap map = list.item(i).getAttributes();
			    	// Attributes are read by index, so the first four attributes of each node are
			    	// taken as id, date, type and memo, in that order.
			    	AttendanceData data = new AttendanceData(Integer.parseInt(map.item(0).getNodeValue()), map.item(1).getNodeValue(), Integer.parseInt(map.item(2).getNodeValue()), map.item(3).getNodeValue());
			    	
			    	// Characters 8 and 9 of the date are taken as the day, so the date must begin
			    	// in zero-padded year-month-day form. Day 1 with firstDay 3 lands in slot 2.
			    	int pos = Integer.parseInt(data.date.substring(8, 10))-2+adapter.firstDay;
			    	
			    	// Types 0 and 1 both show as status 1, and their memos are joined with a
			    	// trailing space, so several records on one day accumulate. Type 2 replaces
			    	// the memo instead. Other types leave the slot empty.
			    	if(data.type == 0 || data.type == 1) {
			    		adapter.positionStatus[pos] = 1;
			    		adapter.positionStatus_or[pos] = 1;
			    		adapter.positionMemo[pos] += data.memo+" ";
			    		adapter.positionId[pos] = data.attendanceID;
			    	} else if(data.type == 2) {
			    		adapter.positionStatus[pos] = 2;
			    		adapter.positionStatus_or[pos] = 2;
			    		adapter.positionMemo[pos] = data.memo;
			    		adapter.positionId[pos] = data.attendanceID;
			    	}
			    }
		    }
		    
		    adapter.notifyDataSetChanged();
		    // These messages are queued on the main thread and handled after this run returns.
		    mMainHandler.sendEmptyMessage(1);
		    mMainHandler.sendEmptyMessage(3);
		}
	};

	protected void setNextMonth()
	{
		// In December the year advances and the date moves to January 1st; otherwise only the
		// month field is increased.
		if (month.get(GregorianCalendar.MONTH) == month
				.getActualMaximum(GregorianCalendar.MONTH)) {
			month.set((month.get(GregorianCalendar.YEAR) + 1),
					month.getActualMinimum(GregorianCalendar.MONTH), 1);
		} else {
			month.set(GregorianCalendar.MONTH,
					month.get(GregorianCalendar.MONTH) + 1);
		}
	}

	protected void setPreviousMonth()
	{
		// Mirrors setNextMonth: from January it moves to December 1st of the previous year.
		if (month.get(GregorianCalendar.MONTH) == month
				.getActualMinimum(GregorianCalendar.MONTH)) {
			month.set((month.get(GregorianCalendar.YEAR) - 1),
					month.getActualMaximum(GregorianCalendar.MONTH), 1);
		} else {
			month.set(GregorianCalendar.MONTH,
					month.get(GregorianCalendar.MONTH) - 1);
		}
	}

	public void refreshCalendar()
	{
		TextView title = (TextView) findViewById(R.id.title);

		et.setVisibility(View.INVISIBLE);
		// The days are rebuilt before the load is posted. At that point the arrays still hold the
		// old month's edits, which calendarUpdater saves before clearing them.
		adapter.refreshDays();
		handler.post(calendarUpdater);

		title.setText(DateFormat.format("MMMM yyyy", month));

	}


	
	@Override
	public void onBackPressed()
	{
		// With unsaved edits, the save runs on a worker thread and message 2 finishes the activity
		// afterwards. Returning early skips super.onBackPressed until then. The flag is cleared, so a
		// second back during the save finishes the screen instead of sending the edits again.
		boolean bChangedPrev = bChanged;
		bChanged = false;
		
		if(bChangedPrev) {
			for(int i=0;i<45;i++) {
				if(adapter.positionStatus[i] != adapter.positionStatus_or[i]) {
					// Only the first changed index is captured. The worker thread covers that
					// index and every later change, and the method returns right after starting
					// the one thread.
					final int firstIndex = i;
					new Thread(new Runnable() {
						@Override
						public void run()
						{
							mMainHandler.sendEmptyMessage(0);
							for(int j=firstIndex;j<45;j++) {
								if(adapter.positionStatus[j] != adapter.positionStatus_or[j]) {
									if(adapter.positionStatus_or[j] == 0) {
										// Unlike calendarUpdater, this day calculation uses
										// adapter.firstDay, the layout of the month currently on
										// screen.
										String date = cur_year+"-"+(cur_month+1)+"-"+(j - adapter.firstDay + 2);
										String memo = adapter.positionMemo[j];
										try
										{
											memo = URLEncoder.encode(memo, "UTF-8");
										} catch (UnsupportedEncodingException e)
										{
										}
										DBHandler.InsertAttendanceWithDate("http://dbserver.example", ""+myStudentID, myInstituteID, date, adapter.positionStatus[j], memo);
									}
									else if(adapter.positionStatus[j] == 0)
										DBHandler.DeleteAttendance("http://dbserver.example", cur_year+"-"+(cur_month+1)+"-"+(j - adapter.firstDay + 2), myStudentID, myInstituteID);
									else {
										String date = cur_year+"-"+(cur_month+1)+"-"+(j - adapter.firstDay + 2);
										String memo = adapter.positionMemo[j];
										try
										{
											memo = URLEncoder.encode(memo, "UTF-8");
										} catch (UnsupportedEncodingException e)
										{
										}

										DBHandler.DeleteAttendance("http://dbserver.example", date, myStudentID, myInstituteID);
										DBHandler.InsertAttendanceWithDate("http://dbserver.example", ""+myStudentID, myInstituteID, date, adapter.positionStatus[j], memo);
									}
								}
							}
							
							mMainHandler.sendEmptyMessage(1);
							// Progress stops before the finish request, and the main thread
							// handles the two messages in that order.
							mMainHandler.sendEmptyMessage(2);
						}
					}).start();
					
					return;
				}
			}
		}
		super.onBackPressed();
	}
}
