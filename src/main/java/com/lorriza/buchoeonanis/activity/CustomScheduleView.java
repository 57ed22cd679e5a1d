/*
 * Shows a month calendar grid with a memo editor for the selected day, and keeps each day's memo
 * in step with a remote schedule store through DBHandler calls. Every DBHandler call runs on a new
 * thread. These threads report back by sending what-codes to mMainHandler: 0 and 1 start and stop
 * the progress indicator, 2 closes the screen, 3 redraws the grid, and 4 and 5 step to the
 * previous or next month and reload it. calendarUpdater fills the adapter's per-cell
 * positionStatus and positionId arrays for the shown month. The day-tap, back and month-button
 * paths each save any pending edit of the day at cur_position before they act. A save that reads
 * back a different memo from the server shows a conflict dialog, takes the server text into the
 * editor and stops there.
 */
package com.lorriza.buchoeonanis.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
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

/**
 * Grid callbacks, the memo watcher and worker threads all read and write cur_position, memo_org,
 * memo_cur and bChanged.
 */
public class CustomScheduleView extends Activity
{
	/**
	 * Created by the first what-code 0 and reused after that.
	 */
	SnsProgress mSnsProgress = null;
	private Handler mMainHandler = null;			// 메인쓰레드의 작업을 처리할 핸들러

	/**
	 * Identify whose schedule is shown and are passed to the select, insert and delete calls; they
	 * stay -1 when neither the intent nor saved state supplies them.
	 */
	public int myInstituteID = -1;
	public int myDivisionID = -1;
	public String studentName = "";
	/**
	 * Memo editor; hidden until a day is tapped, and hidden again on every month refresh.
	 */
	EditText et = null;
	/**
	 * Set by the TextWatcher on every text change, including programmatic setText, so each path
	 * that fills the editor clears it right afterwards; true means the day at cur_position has an
	 * unsaved edit.
	 */
	boolean bChanged = false;
	/**
	 * Grid index of the selected day, or -1 after a month load; the save paths index the adapter
	 * arrays with it.
	 */
	int cur_position = -1;
	/**
	 * memo_org holds the memo last read from the server for the selected day and is sent as the
	 * prior text with updates and deletes; memo_cur holds the editor's latest text.
	 */
	String memo_org = "";
	String memo_cur = "";

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("InstituteID", myInstituteID);
		outState.putInt("DivisionID", myDivisionID);
		outState.putString("StudentName", studentName);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		myInstituteID = savedInstanceState.getInt("InstituteID", myInstituteID);
		myDivisionID = savedInstanceState.getInt("DivisionID", myDivisionID);
		studentName = savedInstanceState.getString("StudentName");
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        setContentView(R.layout.calendar);
        // ADJUST_PAN pans the window instead of resizing it, so the memo field stays in view when
        // the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // A fresh start takes the identifiers from the launching intent and a recreation takes
        // them from the saved bundle; a missing name extra leaves studentName null.
        if(null == savedInstanceState){
			Intent intent = getIntent();
			if(null != intent){
				myInstituteID = intent.getIntExtra("InstituteID", myInstituteID);
				myDivisionID = intent.getIntExtra("DivisionID", myDivisionID);
				studentName = intent.getStringExtra("StudentName");
			}
		}else{
			myInstituteID = savedInstanceState.getInt("InstituteID", myInstituteID);
			myDivisionID = savedInstanceState.getInt("DivisionID", myDivisionID);
			studentName = savedInstanceState.getString("StudentName");
		}

		// Changes the process-wide default locale before the adapter and the first title are
		// built.
		Locale.setDefault( Locale.KOREA );

        // month starts at the current date and is the single calendar read by the adapter, the
        // title and the queries.
        month = (GregorianCalendar) GregorianCalendar.getInstance();
        adapter = new ScheduleAdapter(this, month);

        GridView gridview = (GridView) findViewById(R.id.gridview);
        gridview.setAdapter(adapter);

        TextView title  = (TextView) findViewById(R.id.title);
        // Full month name followed by a four-digit year.
        title.setText(android.text.format.DateFormat.format("MMMM yyyy", month));

		TextView name = (TextView) findViewById(R.id.name_title);
		name.setText("Schedule");

		// Created on the UI thread with no Looper argument, so it binds to the main looper and
		// every worker's messages are handled on the UI thread.
		mMainHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what){
					case 0:
						// Workers that overlap share one indicator, so the first stop closes it.
						if(mSnsProgress == null)
							mSnsProgress = new SnsProgress(CustomScheduleView.this);
						mSnsProgress.start();
						break;
					case 1:
						mSnsProgress.stop();
						break;
					case 2:
						finish();
						break;
					case 3:
						adapter.notifyDataSetChanged();
						break;
					case 4:
						// The month step runs here, on the UI thread, only after changeUpdate's
						// worker has finished saving the old month's edit.
						setPreviousMonth();
						refreshCalendar();
						break;
					case 5:
						setNextMonth();
						refreshCalendar();
						break;
				}
			}
		};


		// Loads on a worker thread which days of the shown month have stored memos.
		new Thread(calendarUpdater).start();

		RelativeLayout button = (RelativeLayout) findViewById(R.id.previous);
		button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// changeUpdate(0) goes back a month and changeUpdate(1) forward, after saving any
				// pending edit.
				changeUpdate(0);
			}
		});

		button = (RelativeLayout) findViewById(R.id.next);
		button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				changeUpdate(1);
			}
		});

        et = (EditText) findViewById(R.id.memo);

        InputFilter[] FilterArray = new InputFilter[1];
        // Caps the memo at 1024 characters as it is typed.
        FilterArray[0] = new InputFilter.LengthFilter(1024);
        et.setFilters(FilterArray);

        TextWatcher tw = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                bChanged = true;
                memo_cur = s.toString();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {}
        };
        et.addTextChangedListener(tw);
        // Stays hidden until a day cell is tapped.
        et.setVisibility(View.INVISIBLE);

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, final View v, final int position, long id)
	        {
		        // The day number is the third dash-separated part of the cell's date string with
		        // its leading zeros removed, so a part of 07 gives 7.
		        int day = Integer.parseInt((ScheduleAdapter.dayString.get(position)).split("-")[2].replaceFirst("^0*", ""));
		        // Early cells that show a day above 10 belong to the previous month, and cells
		        // past index 28 that show a day below 7 belong to the next month, so taps on them
		        // are ignored; for example, index 2 showing 30 returns here.
		        if((day > 10)&&(position < 8)){
			        return;
		        }
		        if((day < 7)&&(position > 28)){
			        return;
		        }

		        // Tapping the already selected day does nothing, so its unsaved edit stays in the
		        // editor.
		        if(cur_position == position) {
			        return;
		        }

		        Thread th = new Thread(new Runnable() {
			        @Override
			        public void run() {
				        // Everything below runs on this worker because each DBHandler call goes to
				        // the server.
				        mMainHandler.sendEmptyMessage(0);

				        // Save the previous day's edit before switching. Status 0 means the day
				        // had no stored memo, so a memo with text is inserted.
				        if(bChanged){
					        if(adapter.positionStatus[cur_position] == 0){
						        // Dates are written as year-month-day without zero padding.
						        // cur_month is zero-based, so adding 1 gives the calendar month.
						        // The day is position - firstDay + 2, the inverse of
						        // calendarUpdater's index; for example, firstDay 3 and position 4
						        // give day 3.
						        String date = cur_year + "-" + (cur_month + 1) + "-" + (cur_position - adapter.firstDay + 2);
						        String encoded = memo_cur;
						        try {
							        // The text is URL-encoded as UTF-8 before it goes into the
							        // request; if encoding failed, the raw text would be sent.
							        encoded = URLEncoder.encode(encoded, "UTF-8");
						        } catch (UnsupportedEncodingException e) {
						        }
						        // An empty memo on a day with nothing stored needs no insert.
						        if(memo_cur.length() > 0){
							        DBHandler.InsertScheduleWithDate("http://dbserver.example", myDivisionID, myInstituteID, date, encoded);
						        }

						        // Reads the day back: attribute 0 is the stored memo and attribute
						        // 1 is its schedule id.
						        NodeList nodeList = Helper.getXMLNodeList(DBHandler.SelectScheduleByDivisionIDandInstituteIDandYearMonthDay("http://dbserver.example", myDivisionID, myInstituteID, month.get(GregorianCalendar.YEAR), month.get(GregorianCalendar.MONTH)+1, cur_position - adapter.firstDay + 2));
						        if((nodeList != null)&&(nodeList.getLength() != 0)){
									NamedNodeMap nodeMap = nodeList.item(0).getAttributes();
									// A stored memo that differs from memo_cur counts as a
									// conflict: the server text replaces the edit, the user is
									// told, and the worker returns without switching days.
									if(nodeMap.item(0).getNodeValue().compareTo(memo_cur) != 0){
										memo_cur = nodeMap.item(0).getNodeValue();
										memo_org = memo_cur;
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												AlertDialogBuilder builder = new AlertDialogBuilder(CustomScheduleView.this);
		        								builder.setTitle(getResources().getString(R.string.info));
		        								builder.setMessage(getResources().getString(R.string.scheduleconflict));
		        								builder.setPositiveButton(getResources().getString(R.string.confirm), null);
		        								builder.show();
												// setText fires the TextWatcher, so bChanged is
												// cleared after it.
												et.setText(memo_cur);
												bChanged = false;
											}
										});

										// The cell now records the server's id and is marked as a
										// stored day.
										adapter.positionId[cur_position] = Integer.parseInt(nodeMap.item(1).getNodeValue());
								        adapter.positionStatus[cur_position] = 1;

								        mMainHandler.sendEmptyMessage(1);

										return;
									}
						        }

						        // With no conflict, the cell counts as stored only if a non-empty
						        // memo was inserted; positionId is left as it was.
						        adapter.positionStatus[cur_position] = memo_cur.length() > 0 ? 1 : 0;
					        }else{
						        // The day had a stored memo and the editor is now empty: delete it
						        // by id when the id is known, otherwise by date, sending the
						        // previous text.
						        if(memo_cur.length() == 0){
							        String encoded = memo_org;
							        try {
								        encoded = URLEncoder.encode(encoded, "UTF-8");
							        } catch (UnsupportedEncodingException e) {
							        }
							        if(adapter.positionId[cur_position] >= 0){
								        DBHandler.DeleteSchedule("http://dbserver.example", adapter.positionId[cur_position], myDivisionID, myInstituteID, encoded);
							        }else{
								        String date = cur_year + "-" + (cur_month + 1) + "-" + (cur_position - adapter.firstDay + 2);
								        DBHandler.DeleteScheduleByDate("http://dbserver.example", date, myDivisionID, myInstituteID, encoded);
							        }

							        // The cell returns to the no-memo state.
							        adapter.positionStatus[cur_position] = 0;
							        adapter.positionId[cur_position] = -1;
						        }else{
							        // The day had a stored memo and now has new text: update it by
							        // id or by date, sending both the new and the previous text.
							        String encodedMemo = memo_cur;
							        String encodedOrg = memo_org;

							        try {
								        encodedMemo = URLEncoder.encode(encodedMemo, "UTF-8");
								        encodedOrg = URLEncoder.encode(encodedOrg, "UTF-8");
							        } catch (UnsupportedEncodingException e) {
							        }
							        if(adapter.positionId[cur_position] >= 0){
								        DBHandler.UpdateSchedule("http://dbserver.example", adapter.positionId[cur_position], encodedMemo, encodedOrg);
							        }else{
								        String date = cur_year + "-" + (cur_month + 1) + "-" + (cur_position - adapter.firstDay + 2);
								        DBHandler.UpdateScheduleByDate("http://dbserver.example", date, encodedMemo, encodedOrg);
							        }

							        // Reads the day back after the update: a differing memo is a
							        // conflict as above, and no row at all falls through to an
							        // insert of the new text.
							        NodeList nodeList = Helper.getXMLNodeList(DBHandler.SelectScheduleByDivisionIDandInstituteIDandYearMonthDay("http://dbserver.example", myDivisionID, myInstituteID, month.get(GregorianCalendar.YEAR), month.get(GregorianCalendar.MONTH)+1, cur_position - adapter.firstDay + 2));
							        if((nodeList != null)&&(nodeList.getLength() != 0)){
										NamedNodeMap nodeMap = nodeList.item(0).getAttributes();
										if(nodeMap.item(0).getNodeValue().compareTo(memo_cur) != 0){
											memo_cur = nodeMap.item(0).getNodeValue();
											memo_org = memo_cur;
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													AlertDialogBuilder builder = new AlertDialogBuilder(CustomScheduleView.this);
			        								builder.setTitle(getResources().getString(R.string.info));
			        								builder.setMessage(getResources().getString(R.string.scheduleconflict));
			        								builder.setPositiveButton(getResources().getString(R.string.confirm), null);
			        								builder.show();
													et.setText(memo_cur);
													bChanged = false;
												}
											});

									        mMainHandler.sendEmptyMessage(1);

											return;
										}
							        }else{
								        String date = cur_year + "-" + (cur_month + 1) + "-" + (cur_position - adapter.firstDay + 2);
								        DBHandler.InsertScheduleWithDate("http://dbserver.example", myDivisionID, myInstituteID, date, encodedMemo);
							        }
						        }
					        }
				        }

				        // Marks the tapped cell and shows the editor; this is reached only when
				        // the save above did not return on a conflict.
				        runOnUiThread(new Runnable() {
					        @Override
					        public void run() {
								v.findViewById(R.id.date_icon).setVisibility(View.VISIBLE);
						        et.setVisibility(View.VISIBLE);
					        }
				        });

				        // Cleared on the worker before the new day loads; the UI runnables below
				        // clear it again after their setText.
				        bChanged = false;

				        // From here on, the save paths refer to the newly tapped day.
				        cur_position = position;

				        // Only days marked as stored are fetched; other days start with an empty
				        // editor and an empty memo_org.
				        if(adapter.positionStatus[position] > 0) {
					        NodeList nodeList = Helper.getXMLNodeList(DBHandler.SelectScheduleByDivisionIDandInstituteIDandYearMonthDay("http://dbserver.example", myDivisionID, myInstituteID, month.get(GregorianCalendar.YEAR), month.get(GregorianCalendar.MONTH)+1, position - adapter.firstDay + 2));
					        if((nodeList != null)&&(nodeList.getLength() != 0)){
								NamedNodeMap nodeMap = nodeList.item(0).getAttributes();

								final String memo = nodeMap.item(0).getNodeValue();
								memo_org = memo;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										et.setText(memo);
										bChanged = false;
									}
								});
							}
				        }else{
					        memo_org = "";
					        runOnUiThread(new Runnable() {
						        @Override
						        public void run() {
							        et.setText("");
							        bChanged = false;
						        }
					        });
				        }

				        // Stops the progress indicator, then redraws the grid.
				        mMainHandler.sendEmptyMessage(1);
				        mMainHandler.sendEmptyMessage(3);
			        }
		        });

		        th.start();
	        }
        });
    }


	/**
	 * Advances month by one. From the last month of the year it moves to the first month of the
	 * next year, day 1; for example, MONTH 11 becomes MONTH 0 of year + 1. Other months change
	 * only the MONTH field.
	 */
	protected void setNextMonth() {
		if (month.get(GregorianCalendar.MONTH)== month.getActualMaximum(GregorianCalendar.MONTH)) {
			month.set((month.get(GregorianCalendar.YEAR) + 1), month.getActualMinimum(GregorianCalendar.MONTH), 1);
		} else {
			month.set(GregorianCalendar.MONTH, month.get(GregorianCalendar.MONTH) + 1);
		}
	}
	
	/**
	 * Mirror of setNextMonth: from the first month it moves to the last month of the previous
	 * year, day 1.
	 */
	protected void setPreviousMonth() {
		if (month.get(GregorianCalendar.MONTH)== month.getActualMinimum(GregorianCalendar.MONTH)) {
			month.set((month.get(GregorianCalendar.YEAR) - 1), month.getActualMaximum(GregorianCalendar.MONTH), 1);
		} else {
			month.set(GregorianCalendar.MONTH, month.get(GregorianCalendar.MONTH) - 1);
		}
	}

	/**
	 * Hides the editor because no day is selected after a reload, asks the adapter to rebuild its
	 * days, starts calendarUpdater on a worker and updates the title; the handler calls this after
	 * each month step.
	 */
	public void refreshCalendar()
	{
		TextView title  = (TextView) findViewById(R.id.title);

		et.setVisibility(View.INVISIBLE);
		adapter.refreshDays();
		new Thread(calendarUpdater).start();
		title.setText(android.text.format.DateFormat.format("MMMM yyyy", month));
	}

	/**
	 * Background loader for the shown month. It resets the selection, copies the year and month
	 * into cur_year and cur_month for later saves, clears both cell arrays and marks each day the
	 * server returns.
	 */
	public Runnable calendarUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			mMainHandler.sendEmptyMessage(0);

			cur_position = -1;
			cur_year = month.get(GregorianCalendar.YEAR);
			cur_month = month.get(GregorianCalendar.MONTH);

			bChanged = false;

			// Clears slots 0 to 44 of both arrays, so each array must hold at least 45 entries.
			for(int i=0;i<45;i++){
				adapter.positionStatus[i] = 0;
				adapter.positionId[i] = -1;
			}

			NodeList nodeList = Helper.getXMLNodeList(DBHandler.SelectScheduleByDivisionIDandInstituteIDandYearMonth("http://dbserver.example", myDivisionID, myInstituteID, month.get(GregorianCalendar.YEAR), month.get(GregorianCalendar.MONTH)+1));
			if(nodeList != null){
				int cnt = nodeList.getLength();

				for(int i = 0; i < cnt; i++){
					NamedNodeMap nodeMap = nodeList.item(i).getAttributes();
					// Builds a ScheduleData from the row's first two attributes, parsing the first
					// as an integer.
					ScheduleData sd = new ScheduleData(Integer.parseInt(nodeMap.item(0).getNodeValue()), nodeMap.item(1).getNodeValue());

					// Characters 8 and 9 of the date are the day of the month when it is laid out
					// as a four-digit year, dash, two-digit month, dash, two-digit day. The index
					// is day - 2 + firstDay; for example, day 7 with firstDay 3 gives index 8.
					int idx = Integer.parseInt(sd.date.substring(8, 10)) - 2 + adapter.firstDay;
					adapter.positionId[idx] = sd.scheduleID;
					adapter.positionStatus[idx] = 1;
				}
			}

			// Redraws the grid on the UI thread here, and again through what-code 3.
			runOnUiThread(new Thread(new Runnable() {
				public void run()
				{
					adapter.notifyDataSetChanged();
				}
			}));

			mMainHandler.sendEmptyMessage(1);
			mMainHandler.sendEmptyMessage(3);
		}
	};

	@Override
	public void onBackPressed() {
		if(bChanged) {
			Thread th = new Thread(new Runnable() {
				@Override
				public void run() {
					mMainHandler.sendEmptyMessage(0);

					// Follows the same save rules as the day-tap path.
					if(adapter.positionStatus[cur_position] == 0){
						String date = cur_year + "-" + (cur_month + 1) + "-" + (cur_position - adapter.firstDay + 2);
						String encoded = memo_cur;
						try {
							encoded = URLEncoder.encode(encoded, "UTF-8");
						} catch (UnsupportedEncodingException e) {
						}
						if(memo_cur.length() > 0){
							DBHandler.InsertScheduleWithDate("http://dbserver.example", myDivisionID, myInstituteID, date, encoded);
						}

						NodeList nodeList = Helper.getXMLNodeList(DBHandler.SelectScheduleByDivisionIDandInstituteIDandYearMonthDay("http://dbserver.example", myDivisionID, myInstituteID, month.get(GregorianCalendar.YEAR), month.get(GregorianCalendar.MONTH)+1, cur_position - adapter.firstDay + 2));
						if((nodeList != null)&&(nodeList.getLength() != 0)){
							NamedNodeMap nodeMap = nodeList.item(0).getAttributes();
							if(nodeMap.item(0).getNodeValue().compareTo(memo_cur) != 0){
								memo_cur = nodeMap.item(0).getNodeValue();
								memo_org = memo_cur;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										AlertDialogBuilder builder = new AlertDialogBuilder(CustomScheduleView.this);
										builder.setTitle(getResources().getString(R.string.info));
										builder.setMessage(getResources().getString(R.string.scheduleconflict));
										builder.setPositiveButton(getResources().getString(R.string.confirm), null);
										builder.show();
										et.setText(memo_cur);
										bChanged = false;
									}
								});

								adapter.positionId[cur_position] = Integer.parseInt(nodeMap.item(1).getNodeValue());
								adapter.positionStatus[cur_position] = 1;

								mMainHandler.sendEmptyMessage(1);

								// On a conflict the screen stays open, so the user sees the server
								// memo.
								return;
							}
						}
					}else{
						if(memo_cur.length() == 0){
							String encoded = memo_org;
							try {
								encoded = URLEncoder.encode(encoded, "UTF-8");
							} catch (UnsupportedEncodingException e) {
							}
							if(adapter.positionId[cur_position] >= 0){
								DBHandler.DeleteSchedule("http://dbserver.example", adapter.positionId[cur_position], myDivisionID, myInstituteID, encoded);
							}else{
								String date = cur_year + "-" + (cur_month + 1) + "-" + (cur_position - adapter.firstDay + 2);
								DBHandler.DeleteScheduleByDate("http://dbserver.example", date, myDivisionID, myInstituteID, encoded);
							}
						}else{
							String encodedMemo = memo_cur;
							String encodedOrg = memo_org;

							try {
								encodedMemo = URLEncoder.encode(encodedMemo, "UTF-8");
								encodedOrg = URLEncoder.encode(encodedOrg, "UTF-8");
							} catch (UnsupportedEncodingException e) {
							}
							if(adapter.positionId[cur_position] >= 0){
								DBHandler.UpdateSchedule("http://dbserver.example", adapter.positionId[cur_position], encodedMemo, encodedOrg);
							}else{
								String date = cur_year + "-" + (cur_month + 1) + "-" + (cur_position - adapter.firstDay + 2);
								DBHandler.UpdateScheduleByDate("http://dbserver.example", date, encodedMemo, encodedOrg);
							}

							NodeList nodeList = Helper.getXMLNodeList(DBHandler.SelectScheduleByDivisionIDandInstituteIDandYearMonthDay("http://dbserver.example", myDivisionID, myInstituteID, month.get(GregorianCalendar.YEAR), month.get(GregorianCalendar.MONTH)+1, cur_position - adapter.firstDay + 2));
							if((nodeList != null)&&(nodeList.getLength() != 0)){
								NamedNodeMap nodeMap = nodeList.item(0).getAttributes();
								if(nodeMap.item(0).getNodeValue().compareTo(memo_cur) != 0){
									memo_cur = nodeMap.item(0).getNodeValue();
									memo_org = memo_cur;
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											AlertDialogBuilder builder = new AlertDialogBuilder(CustomScheduleView.this);
											builder.setTitle(getResources().getString(R.string.info));
											builder.setMessage(getResources().getString(R.string.scheduleconflict));
											builder.setPositiveButton(getResources().getString(R.string.confirm), null);
											builder.show();
											et.setText(memo_cur);
											bChanged = false;
										}
									});

									mMainHandler.sendEmptyMessage(1);

									return;
								}
							}else{
								String date = cur_year + "-" + (cur_month + 1) + "-" + (cur_position - adapter.firstDay + 2);
								DBHandler.InsertScheduleWithDate("http://dbserver.example", myDivisionID, myInstituteID, date, encodedMemo);
							}
						}
					}

					// Stops the indicator before finishing.
					mMainHandler.sendEmptyMessage(1);

					mMainHandler.sendEmptyMessage(2);
				}
			});

			th.start();
		}else{
			super.onBackPressed();
		}
	}

	/**
	 * Saves any pending edit on a worker, then sends 4 + type so the month step and reload run on
	 * the UI thread: type 0 maps to what-code 4, previous month, and type 1 to 5, next month. A
	 * conflict returns before the step, leaving the month unchanged. Cell arrays are not updated
	 * after a delete because the reload that follows clears them.
	 */
	public void changeUpdate(final int type){
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				if(bChanged) {
					mMainHandler.sendEmptyMessage(0);

					if(adapter.positionStatus[cur_position] == 0){
						String date = cur_year + "-" + (cur_month + 1) + "-" + (cur_position - adapter.firstDay + 2);
						String encoded = memo_cur;
						try {
							encoded = URLEncoder.encode(encoded, "UTF-8");
						} catch (UnsupportedEncodingException e) {
						}
						if(memo_cur.length() > 0){
							DBHandler.InsertScheduleWithDate("http://dbserver.example", myDivisionID, myInstituteID, date, encoded);
						}

						NodeList nodeList = Helper.getXMLNodeList(DBHandler.SelectScheduleByDivisionIDandInstituteIDandYearMonthDay("http://dbserver.example", myDivisionID, myInstituteID, month.get(GregorianCalendar.YEAR), month.get(GregorianCalendar.MONTH)+1, cur_position - adapter.firstDay + 2));
						if((nodeList != null)&&(nodeList.getLength() != 0)){
							NamedNodeMap nodeMap = nodeList.item(0).getAttributes();
							if(nodeMap.item(0).getNodeValue().compareTo(memo_cur) != 0){
								memo_cur = nodeMap.item(0).getNodeValue();
								memo_org = memo_cur;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										AlertDialogBuilder builder = new AlertDialogBuilder(CustomScheduleView.this);
										builder.setTitle(getResources().getString(R.string.info));
										builder.setMessage(getResources().getString(R.string.scheduleconflict));
										builder.setPositiveButton(getResources().getString(R.string.confirm), null);
										builder.show();
										et.setText(memo_cur);
										bChanged = false;
									}
								});

								adapter.positionId[cur_position] = Integer.parseInt(nodeMap.item(1).getNodeValue());
								adapter.positionStatus[cur_position] = 1;

								mMainHandler.sendEmptyMessage(1);

								return;
							}
						}
					}else{
						if(memo_cur.length() == 0){
							String encoded = memo_org;
							try {
								encoded = URLEncoder.encode(encoded, "UTF-8");
							} catch (UnsupportedEncodingException e) {
							}
							if(adapter.positionId[cur_position] >= 0){
								DBHandler.DeleteSchedule("http://dbserver.example", adapter.positionId[cur_position], myDivisionID, myInstituteID, encoded);
							}else{
								String date = cur_year + "-" + (cur_month + 1) + "-" + (cur_position - adapter.firstDay + 2);
								DBHandler.DeleteScheduleByDate("http://dbserver.example", date, myDivisionID, myInstituteID, encoded);
							}
						}else{
							String encodedMemo = memo_cur;
							String encodedOrg = memo_org;

							try {
								encodedMemo = URLEncoder.encode(encodedMemo, "UTF-8");
								encodedOrg = URLEncoder.encode(encodedOrg, "UTF-8");
							} catch (UnsupportedEncodingException e) {
							}
							if(adapter.positionId[cur_position] >= 0){
								DBHandler.UpdateSchedule("http://dbserver.example", adapter.positionId[cur_position], encodedMemo, encodedOrg);
							}else{
								String date = cur_year + "-" + (cur_month + 1) + "-" + (cur_position - adapter.firstDay + 2);
								DBHandler.UpdateScheduleByDate("http://dbserver.example", date, encodedMemo, encodedOrg);
							}

							NodeList nodeList = Helper.getXMLNodeList(DBHandler.SelectScheduleByDivisionIDandInstituteIDandYearMonthDay("http://dbserver.example", myDivisionID, myInstituteID, month.get(GregorianCalendar.YEAR), month.get(GregorianCalendar.MONTH)+1, cur_position - adapter.firstDay + 2));
							if((nodeList != null)&&(nodeList.getLength() != 0)){
								NamedNodeMap nodeMap = nodeList.item(0).getAttributes();
								if(nodeMap.item(0).getNodeValue().compareTo(memo_cur) != 0){
									memo_cur = nodeMap.item(0).getNodeValue();
									memo_org = memo_cur;
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											AlertDialogBuilder builder = new AlertDialogBuilder(CustomScheduleView.this);
											builder.setTitle(getResources().getString(R.string.info));
											builder.setMessage(getResources().getString(R.string.scheduleconflict));
											builder.setPositiveButton(getResources().getString(R.string.confirm), null);
											builder.show();
											et.setText(memo_cur);
											bChanged = false;
										}
									});

									mMainHandler.sendEmptyMessage(1);

									return;
								}
							}else{
								String date = cur_year + "-" + (cur_month + 1) + "-" + (cur_position - adapter.firstDay + 2);
								DBHandler.InsertScheduleWithDate("http://dbserver.example", myDivisionID, myInstituteID, date, encodedMemo);
							}
						}
					}

					mMainHandler.sendEmptyMessage(1);
				}

				// Sent whether or not there was an edit to save.
				mMainHandler.sendEmptyMessage(4+type);
			}
		});

		th.start();
	}

	/**
	 * The shown month; after onCreate, only setNextMonth and setPreviousMonth change it, on the UI
	 * thread.
	 */
	public GregorianCalendar month;
	/**
	 * Its positionStatus array (1 = stored memo) and positionId array (server id or -1) are
	 * indexed by grid position.
	 */
	public ScheduleAdapter adapter;
	public Handler handler;
	/**
	 * Year and zero-based month copied by calendarUpdater; the save paths build their dates from
	 * these rather than from month.
	 */
	int cur_year;
	int cur_month;
}
