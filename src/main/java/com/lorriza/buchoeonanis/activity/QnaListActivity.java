/*
 * Shows the question-and-answer thread for one student, where users can post messages, reply to
 * messages and delete them. Rows arrive as XML from DBHandler server calls: setDownloadData
 * fetches pages of up to 16 on a worker thread, and handler passes the text to setContentList on
 * the UI thread. setContentList fills list and appends a "more" row, and that row reaching the
 * bottom of the screen triggers the next page, while setDownloadUpdateData and
 * setContentListUpdate put newer rows at the front. Posting, replying and deleting each run their
 * server call on a new thread, then change list and notify listAdapter through runOnUiThread.
 * bAdmin, set from the application's level, decides the server flags sent, which delete buttons
 * show and whether office hours are checked before posting.
 */
package com.lorriza.buchoeonanis.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorriza.buchoeonanis.AndromedaApplication;
import com.lorriza.buchoeonanis.DBHandler;
import com.lorriza.buchoeonanis.Helper;
import com.lorriza.buchoeonanis.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Rows live in list, which listAdapter wraps; list is changed only on the UI thread, from handler
 * messages, runOnUiThread blocks or onActivityResult.
 */
public class QnaListActivity extends Activity {
	public static QnaListActivity context;
	
	/**
	 * Request code for the payment page started with startActivityForResult; onActivityResult
	 * reloads the list when that page returns RESULT_OK.
	 */
	private static final int PAY = 0;

	/**
	 * Read from the launching intent or the saved state; passed to the select, insert, delete and
	 * office-hour calls.
	 */
	public int myInstituteID;
	
	public QnaListActivityAdapter listAdapter;
	public ListView mListView;

	/**
	 * Rows in display order: new posts and newer rows go to the front, older pages to the back. A
	 * trailing row with messageID -1 stands for the "more" entry.
	 */
	public ArrayList<QnaData> list = null;
	/**
	 * -1 until the intent or saved state supplies a value.
	 */
	public int studentID = -1;
	public String studentName = "";

	/**
	 * True when the last page came back full (16 rows), meaning a "more" row was appended.
	 */
	private boolean bListAdd = false;

	/**
	 * Paging cursor: the messageID of the last row setContentList added, passed to
	 * SelectQnaByStudent for the next page. Starts at 0.
	 */
	private int messageID = 0;
	/**
	 * messageID as it was when startThreadMoreItem last started a load; a load starts only when
	 * the two differ, so repeated scroll callbacks at the bottom start one load per page.
	 */
	private int oldMessageID = 0;
	AndromedaApplication myApp = null;
	Thread mThread = null;
	/**
	 * True when the application level is 1 or 3; selects the server flag values, the delete
	 * buttons shown and whether the office-hour check runs.
	 */
	boolean bAdmin = false;
	/**
	 * Created in onCreate on the UI thread, so runnables that setListUpdate posts run there.
	 */
	private Handler listHandler = null;
	/**
	 * The popup last opened for posting or replying; close, send and error paths dismiss whichever
	 * popup was stored here last.
	 */
	Dialog qnaadddialog = null;
	
	/**
	 * Passed to the select and insert calls; stays -2 unless the intent or saved state gives
	 * ManagerID.
	 */
	public int mid = -2;

	/**
	 * Runs on a worker thread: fetches a page and hands the raw response to handler as message 0,
	 * for setContentList.
	 */
	private Runnable initialization = new Runnable() {
		public void run() {
			handler.sendMessage(Message.obtain(handler, 0, 0, 0,
					setDownloadData()));
		}
	};
	/**
	 * Same pattern as initialization, for rows newer than the first row; message 1 goes to
	 * setContentListUpdate.
	 */
	private Runnable initializationUpdate = new Runnable() {
		public void run() {
			handler.sendMessage(Message.obtain(handler, 1, 0, 0,
					setDownloadUpdateData()));
		}
	};

	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs on the UI
	 * thread, where list and the views may be touched.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message message) {
			switch (message.what) {
			case 0:
				setContentList((String) message.obj);
				break;
			case 1:
				setContentListUpdate((String) message.obj);
				break;
			}
		}
	};
	


	@Override
	public void onResume() {
		super.onResume();
		
		NotificationManager mNotiMgr;
		mNotiMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Opening the list clears every notification this app has posted.
		mNotiMgr.cancelAll();
		
		// Another screen can set bRefreshQna to ask for new rows; the flag is cleared once the
		// fetch starts, so the next resume doesn't fetch again.
		if (myApp.bRefreshQna) {
			startThreadUpdateItem();
			myApp.bRefreshQna = false;
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent with Refresh true fetches newer rows at once; the application flag is set
		// and cleared around the call, so it ends false and the following onResume starts no
		// second fetch.
		if (intent.getBooleanExtra("Refresh", false)) {
			myApp.bRefreshQna = true;
			startThreadUpdateItem();
			myApp.bRefreshQna = false;
		}
	}
	 
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Saved under the keys onCreate reads back, so a recreated activity reloads the thread for
		// the same student and institute.
		outState.putInt("InstituteID", myInstituteID);
		outState.putString("StudentName", studentName);
		outState.putInt("StudentID", studentID);
		outState.putInt("ManagerID", mid); 
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (AndromedaApplication) getApplication();
		// Cleared here so a leftover request doesn't start an update fetch in the first onResume,
		// while the initial page load started below is running.
		myApp.bRefreshQna = false;
		
		listHandler = new Handler();
		
		if(myApp.iLevel == 1 || myApp.iLevel == 3){
			bAdmin = true;
		}
		else{
			bAdmin = false;
		}
		
		// On first creation the ids come from the intent, falling back to the field defaults; on
		// recreation they come from onSaveInstanceState's bundle, where a missing InstituteID
		// gives -1.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			if (intent != null) {
				myInstituteID = intent.getIntExtra("InstituteID",
						myInstituteID);
				studentName = intent.getStringExtra("StudentName");
				studentID = intent.getIntExtra("StudentID", studentID); 
				mid = intent.getIntExtra("ManagerID", mid); 
			}
		}
		else {
			myInstituteID = savedInstanceState.getInt("InstituteID", -1);
			studentName = savedInstanceState.getString("StudentName");
			studentID = savedInstanceState.getInt("StudentID", studentID); 
			mid = savedInstanceState.getInt("ManagerID", mid); 
		}

		// The header shows the Q&A title followed by the student name in parentheses.
		setContentView(R.layout.chatting_main);
		((TextView) findViewById(R.id.header)).setText(getResources()
				.getString(R.string.qna)+" ("+studentName+")");
		
		
		// Compose button: builds a fresh popup for a new message, wires its buttons, then opens it
		// from a worker thread once the office-hour check (non-admin only) has answered.
		Button btnCompose = (Button)findViewById(R.id.btnChatReply2);
		btnCompose.setOnClickListener(new OnClickListener() {
		
			public void onClick(View v) {
				
				final LayoutInflater inflaterqna = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		    	final View view = inflaterqna.inflate(R.layout.chatting_popup, null);
		    	
		    	Button btnClose = (Button) view.findViewById(R.id.btnClose);
		    	// Dismisses qnaadddialog, which is assigned only when a popup is actually shown.
		    	btnClose.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						qnaadddialog.dismiss();
					}
				});
		    	
		    	Button btnChatReply = (Button) view.findViewById(R.id.btnChatReply);
		    	btnChatReply.setOnClickListener(new OnClickListener() {
					
					public void onClick(final View v) {
						
						((ProgressBar) findViewById(R.id.loading)).setVisibility(View.VISIBLE);
						// The send button stays disabled for this popup; each compose click builds
						// a new popup with its own enabled button.
						v.setEnabled(false);
						
						String temp = "";
						try {
							// Single quotes and backslashes are doubled, then the text is
							// URL-encoded as UTF-8 for the request. Java always supports UTF-8, so
							// the catch leaves temp empty only in theory.
							temp = URLEncoder.encode(((TextView) view.findViewById(R.id.feedbackField2)).getText().toString().replace("'", "''").replace("\\", "\\\\"), "UTF-8");
						} catch (UnsupportedEncodingException e) {
							
						}
						
						final String message = temp;
						
						new Thread(new Runnable() {
							public void run() {

								String strResult;
								
								// The fifth argument is 0 when an admin posts and 1 otherwise; the
								// row added below gets the same 0 or 1 as its fifth constructor
								// argument.
								if (bAdmin) {
									strResult = DBHandler.InsertQna(
											"http://dbserver.example", message, studentID,
											myInstituteID, 0, mid);
								} else {
									strResult = DBHandler.InsertQna(
											"http://dbserver.example", message, studentID,
											myInstituteID, 1, mid);
								}
								
								// On success the new message's id is fetched with a separate call;
								// the insert response is only checked for its "ok" prefix.
								if (strResult.startsWith("ok")) {
									SimpleDateFormat formatter;
									formatter = new SimpleDateFormat(
											"yyyy-MM-dd HH:mm:ss");
									Date curDate = new Date();
									int m = -2;
									try{
										strResult = DBHandler.SelectMessageIDByStudentID(
												"http://dbserver.example",
												myInstituteID, studentID);
										// The response's final character is cut off before
										// parsing; any failure, including an empty response,
										// leaves m at -2.
										m = Integer.parseInt(strResult.substring(0,strResult.length()-1));
									}catch(Exception e){
										
									}
									final int id_message = m;
									final String datetime = formatter
											.format(curDate);
									
									// Adds the row locally instead of reloading: the typed text
									// before escaping, the id found above and the device's current
									// time as yyyy-MM-dd HH:mm:ss, inserted at position 0 so it
									// heads the list.
									runOnUiThread(new Runnable() {
										public void run() {
											
											if(bAdmin)
												list.add(
														0,
														new QnaData(
																id_message,
																((TextView) view.findViewById(R.id.feedbackField2))
																		.getText()
																		.toString(),
																studentID, datetime,
																0, "", "", "",
																0));
											else
												list.add(
														0,
														new QnaData(
																id_message,
																((TextView) view.findViewById(R.id.feedbackField2))
																		.getText()
																		.toString(),
																studentID, datetime,
																1, "", "", "",
																0));
											// After the notify, the popup closes and the list
											// scrolls smoothly to the new top row.
											listAdapter.notifyDataSetChanged();

											qnaadddialog.dismiss();

											mListView
													.smoothScrollToPosition(0);
											((ProgressBar) findViewById(R.id.loading)).setVisibility(View.GONE);
										}
									});
									// The push runs on this worker thread after the UI update has
									// been queued, and its result is ignored. Admin pushes go to
									// the student id; other users push to the admin side with the
									// URL-encoded student name.
									if(bAdmin)
										DBHandler.dopush(
												"http://dbserver.example", 0,
												"4", "",  studentID+"");
									else{
										String temp = studentName;
										try {
											temp = URLEncoder.encode(temp, "UTF-8");
										} catch (UnsupportedEncodingException e) {
											
										}
										DBHandler.dopush_to_admin(
												"http://dbserver.example", 0,
												"4", temp,  studentID, myInstituteID);
									}
								} else {
									// On failure the popup stays open until the error alert is
									// confirmed, which then dismisses both.
									runOnUiThread(new Runnable() {
										public void run() {
											// Hide the ProgressBar
											((ProgressBar) findViewById(R.id.loading)).setVisibility(View.GONE);
											new AlertDialogBuilder(QnaListActivity.this).setTitle(getResources().getString(R.string.wrong))
											.setMessage(getResources().getString(R.string.sendfail)).setPositiveButton(
											getResources().getString(R.string.confirm),
											new DialogInterface.OnClickListener()
											{
												public void onClick(DialogInterface dialog, int which)
												{
													qnaadddialog.dismiss();
													dialog.dismiss();
												}
											}).show();
										}
									});
								}
							}
						}).start();
		    			
					}
				});
		    	
		    	// Decides when the popup opens. Non-admin users first get OfficeHourTest; a
		    	// response not starting with "ok" is shown as an info alert, and the popup opens
		    	// only after that alert is confirmed. Admin users get the popup straight away.
		    	new Thread(new Runnable() {
					public void run() {
						
						String strResult = "";
						
						if(!bAdmin){
							strResult = DBHandler.OfficeHourTest("http://dbserver.example", myInstituteID);
							if(!strResult.startsWith("ok")){
								
								final String re = strResult;
								
								runOnUiThread(new Runnable() {

									public void run() {
										new AlertDialogBuilder(QnaListActivity.this).setTitle(getResources().getString(R.string.info)).setMessage(re)
										.setPositiveButton(getResources().getString(R.string.confirm),
										new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int which)
											{
												dialog.dismiss();
												
												qnaadddialog = new Dialog(QnaListActivity.this);
									    		
									    		qnaadddialog.setContentView(view);
									    		
									    		// Attributes are copied before show and set back
									    		// after it, then the window background is made
									    		// transparent so only the popup layout draws.
									    		WindowManager.LayoutParams FeedbackParamter = new WindowManager.LayoutParams();
										    	FeedbackParamter.copyFrom(qnaadddialog.getWindow().getAttributes());
										    	qnaadddialog.show();
										    	
										    	Window window = qnaadddialog.getWindow();
										    	window.setAttributes(FeedbackParamter);
										    			    	

										    	//다이얼로그 배경 투명하게 만들기
										    	window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
											}
										}).show();
									}
								});
								
							}
							else{
								runOnUiThread(new Runnable() {
									public void run() {
										qnaadddialog = new Dialog(QnaListActivity.this);
							    		
							    		qnaadddialog.setContentView(view);
							    		
							    		WindowManager.LayoutParams FeedbackParamter = new WindowManager.LayoutParams();
								    	FeedbackParamter.copyFrom(qnaadddialog.getWindow().getAttributes());
								    	qnaadddialog.show();
								    	
								    	Window window = qnaadddialog.getWindow();
								    	window.setAttributes(FeedbackParamter);
								    			    	

								    	//다이얼로그 배경 투명하게 만들기
								    	window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
									}
								});
								
							}
						}
						else{
							runOnUiThread(new Runnable() {

								public void run() {
									qnaadddialog = new Dialog(QnaListActivity.this);
						    		
						    		qnaadddialog.setContentView(view);
						    		
						    		WindowManager.LayoutParams FeedbackParamter = new WindowManager.LayoutParams();
							    	FeedbackParamter.copyFrom(qnaadddialog.getWindow().getAttributes());
							    	qnaadddialog.show();
							    	
							    	Window window = qnaadddialog.getWindow();
							    	window.setAttributes(FeedbackParamter);
							    			    	

							    	//다이얼로그 배경 투명하게 만들기
							    	window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
								}
							});
							
						}
					}
				}).start();
		    	
				
			}
		
		});		
		
		// The adapter wraps list itself, so adding to list and notifying is enough to update the
		// rows.
		mListView = (ListView) findViewById(R.id.ChattingMainList);
		mListView.setDividerHeight(0);
		mListView.setItemsCanFocus(true);
		list = new ArrayList<QnaData>();
		listAdapter = new QnaListActivityAdapter(this, list);
		mListView.setAdapter(listAdapter);

		// First page load; the daemon flag keeps this thread from holding the process alive, and
		// CleanUp interrupts it if it is still running.
		mThread = new Thread(initialization);
		mThread.setDaemon(true);
		mThread.start();
	}

	/**
	 * Called for the "more" row: when the last item becomes visible, the next page is requested.
	 * onScroll fires many times while the list sits at the bottom, and startThreadMoreItem drops
	 * the repeats.
	 */
	public void setListViewScroll(final View viewMore) {
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: 16 rows with 5 visible from index 11 gives 11 + 5 = 16, which equals
				// totalItemCount, so a load starts.
				if (totalItemCount > 0
						&& firstVisibleItem + visibleItemCount == totalItemCount)
					startThreadMoreItem(viewMore);
			}
		});

	}

	/**
	 * Runs on a worker thread. The first row's messageID marks the newest known row, -1 when list
	 * is empty; the last argument is 1 for admin and 0 otherwise.
	 */
	private String setDownloadUpdateData() {
		int latestID = -1;
		if (list.size() > 0)
			latestID = list.get(0).messageID;

		String strResult;
		if(bAdmin)
			strResult = DBHandler.SelectUpdatedQnaByStudent("http://dbserver.example", 
					studentID, myInstituteID, latestID, mid, 1);
		else
			strResult = DBHandler.SelectUpdatedQnaByStudent("http://dbserver.example", 
					studentID, myInstituteID, latestID, mid, 0);
		return strResult;
	}

	/**
	 * Puts rows newer than those shown at the front. A parse error is swallowed, keeping the rows
	 * added before it.
	 */
	public void setContentListUpdate(String result) {
		if (result != "") {
			try {
				NodeList nodeList = null;
				nodeList = Helper.getXMLNodeList(result);

				int nodeCount = nodeList.getLength();

				if (nodeCount != 0) {

					// Walking the nodes from last to first while inserting at 0 keeps the server's
					// order: nodes A, B, C are inserted as C, then B, then A, so the list starts
					// A, B, C.
					for (int index = nodeCount - 1; index >= 0; index--) {
						// Attributes are read by position, 0 to 11, not by name, so the server's
						// attribute order decides each QnaData field; index 11 goes to paylink.
						NamedNodeMap nodeMap = nodeList.item(index).getAttributes();
						QnaData dt = new QnaData(Integer.parseInt(nodeMap
							.item(0).getNodeValue()), nodeMap.item(1)
							.getNodeValue(), Integer.parseInt(nodeMap
							.item(2).getNodeValue()), nodeMap.item(3)
							.getNodeValue(), Integer.parseInt(nodeMap
							.item(4).getNodeValue()), "",
							nodeMap.item(5).getNodeValue(),
							nodeMap.item(6).getNodeValue(),
							Integer.parseInt(nodeMap.item(7)
									.getNodeValue()),
							Integer.parseInt(nodeMap.item(8)
									.getNodeValue()),
							nodeMap.item(9).getNodeValue(),
							Integer.parseInt(nodeMap.item(10)
									.getNodeValue()));
						
						dt.paylink = nodeMap.item(11).getNodeValue();
						
						list.add(0,dt);
						
					}
					
					mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
					setListUpdate();
				}

			} catch (Exception e) {
			}
		} else {
			new AlertDialogBuilder(QnaListActivity.this).setTitle("Warning")
					.setMessage(getResources().getString(R.string.networkfail))
					.setPositiveButton(getResources().getString(R.string.confirm), null).show();
		}
		((ProgressBar) findViewById(R.id.loading)).setVisibility(View.GONE);
	}

	/**
	 * Runs on a worker thread. Asks for 16 rows, passing the messageID cursor; the fourth argument
	 * is true only while list is empty, and the last is 1 for admin and 0 otherwise.
	 */
	private String setDownloadData() {
		boolean bList = true;
		String strResult = "";

		bList = list.size() <= 0;

		if(bAdmin)
			strResult = DBHandler.SelectQnaByStudent(
				"http://dbserver.example", studentID, myInstituteID, bList,
				messageID, 16, mid, 1);
		else
			strResult = DBHandler.SelectQnaByStudent(
					"http://dbserver.example", studentID, myInstituteID, bList,
					messageID, 16, mid, 0);
		return strResult;
	}

	/**
	 * Appends one page from the XML response. A full page of 16 means more rows exist, so 15 are
	 * shown and a "more" row is added after them; that row's view starts the next load when it
	 * scrolls into sight.
	 */
	public void setContentList(String result) {
		if (result != "") {
			try {
				NodeList nodeList = Helper.getXMLNodeList(result);
				int n = nodeList.getLength();
				if (n != 0) {
					// 16개를 받으면 더 있다는 뜻이므로 15개만 보여주고 "더보기" 항목을 붙인다.
					if (n == 16) {
						// Example: 16 nodes give bListAdd true and n 15; 9 nodes give all 9 rows
						// and no "more" row.
						bListAdd = true;
						n = 15;
					}
					else
						bListAdd = false;
					
					// cnt 0 means this is the first page; on later pages the trailing "more" row
					// that started this load is dropped before appending.
					int cnt = list.size();
					boolean bInit = false;

					if (cnt <= 0)
						bInit = true;
					else
						list.remove(cnt - 1);
					
					// lastID ends as the messageID of the last row added, at most the 15th, and
					// becomes the cursor for the next page.
					int lastID = 0;
					for (int index = 0; index < n; index++) {
						NamedNodeMap nodeMap = nodeList.item(index).getAttributes();
						QnaData dt = new QnaData(Integer.parseInt(nodeMap
								.item(0).getNodeValue()), nodeMap.item(1)
								.getNodeValue(), Integer.parseInt(nodeMap.item(2)
								.getNodeValue()), nodeMap.item(3).getNodeValue(),
								Integer.parseInt(nodeMap.item(4).getNodeValue()),
								"", nodeMap.item(5).getNodeValue(), nodeMap.item(6)
										.getNodeValue(),
								Integer.parseInt(nodeMap.item(7).getNodeValue()),
								Integer.parseInt(nodeMap.item(8).getNodeValue()),
										nodeMap.item(9).getNodeValue(),
								Integer.parseInt(nodeMap.item(10).getNodeValue())
								);
						
						dt.paylink = nodeMap.item(11).getNodeValue();
						
						list.add(dt);
						lastID = dt.messageID;

						// On later pages the first row posts a single notify through
						// setListUpdate; that posted notify runs after this method returns, by
						// which time the transcript mode has been set to DISABLED below.
						if (!bInit && index == 0) {
							mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
							setListUpdate();
						}
					}
					if (bListAdd) {
						// The "more" placeholder: messageID -1 makes getView render it through
						// setMoreItem.
						list.add(new QnaData(-1, "", -1, "", -1, "", "", "", 0));

					}

					// The first page notifies here; later pages already posted their notify from
					// inside the loop.
					if (bInit) {
						setListUpdate();
					} else {
						mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
					}
					// Set only when rows came back; an empty page leaves the cursor unchanged, so
					// startThreadMoreItem's guard blocks another load for it.
					messageID = lastID;
				}
			} catch (Exception e) {
				
			}
		} else {
			new AlertDialogBuilder(QnaListActivity.this).setTitle("Warning")
					.setMessage(getResources().getString(R.string.networkfail))
					.setPositiveButton(getResources().getString(R.string.confirm), null).show();
		}
		((ProgressBar) findViewById(R.id.loading)).setVisibility(View.GONE);
	}

	/**
	 * Only a RESULT_OK for request PAY acts here; every other result is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data); 
		switch (resultCode){

		    case RESULT_OK:
		         
		        switch (requestCode){
		            // Request 0 is PAY. The rows are emptied and the paging cursor forgotten, so
		            // setDownloadData loads the first page anew with the rows' paid state.
		            case PAY : 
		            	list.clear();
		            	listAdapter.notifyDataSetChanged();
		            	// Zeroing oldMessageID lets startThreadMoreItem start the next page load
		            	// even if the reloaded page ends on the same messageID as before.
		            	oldMessageID = 0;
		            	mThread = new Thread(initialization);
						mThread.setDaemon(true);
						mThread.start();
		            	break;
		        } 
		        break;
       }
	}
	
	/**
	 * Turns a row view into the "more" entry: hides both message layouts, shows layout_more and
	 * attaches the list scroll listener that loads the next page. The touch listener keeps the
	 * background transparent and returns true, so every touch on this view is consumed.
	 */
	public void setMoreItem(final View view) {
		view.findViewById(R.id.Chat1).setVisibility(View.GONE);
		view.findViewById(R.id.Chat2).setVisibility(View.GONE);

		((LinearLayout) view.findViewById(R.id.layout_more))
				.setVisibility(View.VISIBLE);
		view.setBackgroundColor(Color.TRANSPARENT);
		setListViewScroll(view);

		view.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					view.setBackgroundColor(Color.TRANSPARENT);
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					view.setBackgroundColor(Color.TRANSPARENT);
				} else {
					view.setBackgroundColor(Color.TRANSPARENT);
				}
				return true;
			}
		});
	}

	/**
	 * Starts a page load only if messageID has moved since the last load started here. Example:
	 * after a page ending at id 120, the first bottom scroll sets oldMessageID to 120 and loads;
	 * further scrolls skip until that load sets messageID to a new value.
	 */
	public void startThreadMoreItem(View view) {
		if (oldMessageID != messageID) {
			oldMessageID = messageID;

			mThread = new Thread(initialization);
			mThread.setDaemon(true);
			mThread.start();
		}
	}

	/**
	 * Fetches rows newer than list's first row; there is no guard, so each call starts its own
	 * thread, and mThread then refers only to the newest one.
	 */
	public void startThreadUpdateItem() {
		mThread = new Thread(initializationUpdate);
		mThread.setDaemon(true);
		mThread.start();
	}

	/**
	 * Interrupts only the thread last stored in mThread, then finishes the activity; send and
	 * delete threads are not tracked and still post to the UI when they end.
	 */
	public void CleanUp() {

		if ((mThread != null) && mThread.isAlive())
			mThread.interrupt();

		finish();

	}

	/**
	 * Back runs CleanUp after the default handling; onDestroy runs CleanUp again, calling finish
	 * on an activity that is already finishing.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		CleanUp();

	}

	@Override
	public void onDestroy() {
		CleanUp();

		super.onDestroy();
	}

	/**
	 * Posts the notify to listHandler, so it runs on the UI thread after the current work
	 * completes, even when called while rows are still being added.
	 */
	public void setListUpdate() {
		listHandler.post(new Runnable() {
			public void run() {
				listAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Adapter over list; getView binds a QnaData to a row layout and wires that row's delete,
	 * reply-delete and reply buttons.
	 */
	public class QnaListActivityAdapter extends ArrayAdapter {
		public ArrayList<QnaData> mItem;
		public LayoutInflater mLi = null;

		public QnaListActivityAdapter(Activity context, ArrayList<QnaData> item) {
			super(context, 0, item);
			mLi = (LayoutInflater) context
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			mItem = item;
		}

		/**
		 * Row views are reused, so each bind resets visibilities a previous row may have left, and
		 * btnCard is hidden first and shown again only when a payment case applies.
		 */
		public View getView(final int pos, View convertView, ViewGroup parent) {
			final QnaData dt = mItem.get(pos);
			View v = convertView;
			if (v == null) {
				v = mLi.inflate(R.layout.chatting_main_item, parent, false);
			}

			// Deletes the whole message after confirmation: DeleteQna runs on a worker thread with
			// dt's messageID; on "ok" the row leaves list, otherwise an error alert shows.
			OnClickListener deletetask = new OnClickListener() {

				public void onClick(final View view) {
					

					new AlertDialogBuilder(QnaListActivity.this)
							.setTitle(getResources().getString(R.string.askdelete))
							.setPositiveButton(
									getResources().getString(R.string.confirm),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {

											dialog.dismiss();

											// 버튼을 클릭하면 프로그레스 바가 보이고 삭제 작업을 한다.
											((ProgressBar) findViewById(R.id.loading))
													.setVisibility(View.VISIBLE);

											new Thread(new Runnable() {
												public void run() {
													String strResult = DBHandler.DeleteQna(
															"http://dbserver.example",
															dt.messageID, studentID, myInstituteID);
													if (strResult.startsWith("ok")) {
														runOnUiThread(new Runnable() {
															public void run() {
																// The row bound here is removed, wherever rows
																// added since have moved it.
																list.remove(dt);
																listAdapter.notifyDataSetChanged();
																((ProgressBar) findViewById(R.id.loading))
																		.setVisibility(View.GONE);
															}
														});

													} else {
														runOnUiThread(new Runnable() {
															public void run() {
																// Hide the ProgressBar
																((ProgressBar) findViewById(R.id.loading))
																		.setVisibility(View.GONE);
																new AlertDialogBuilder(
																		QnaListActivity.this)
																		.setTitle(
																				getResources()
																						.getString(
																								R.string.wrong))
																		.setMessage(
																				getResources()
																						.getString(
																								R.string.deletefail))
																		.setPositiveButton(
																				getResources()
																						.getString(
																								R.string.confirm),
																				null)
																		.show();
															}
														});
													}
												}
											}).start();
										}
									}).setNegativeButton(getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();

				}
			};
		
			// Deletes only the reply: DeleteQnaOnlyA runs on a worker thread, then dt.reply is
			// emptied so the row shows its no-reply layout on the next bind.
			OnClickListener deletetaskOnlyA = new OnClickListener() {

				public void onClick(final View view) {
					

					new AlertDialogBuilder(QnaListActivity.this)
							.setTitle(getResources().getString(R.string.askdelete))
							.setPositiveButton(
									getResources().getString(R.string.confirm),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {

											dialog.dismiss();

											// 버튼을 클릭하면 프로그레스 바가 보이고 삭제 작업을 한다.
											((ProgressBar) findViewById(R.id.loading))
													.setVisibility(View.VISIBLE);

											new Thread(new Runnable() {
												public void run() {
													String strResult = DBHandler.DeleteQnaOnlyA(
															"http://dbserver.example",
															dt.messageID, studentID, myInstituteID);
													if (strResult.startsWith("ok")) {
														runOnUiThread(new Runnable() {
															public void run() {
																dt.reply = "";
																listAdapter.notifyDataSetChanged();
																((ProgressBar) findViewById(R.id.loading))
																		.setVisibility(View.GONE);
															}
														});

													} else {
														runOnUiThread(new Runnable() {
															public void run() {
																// Hide the ProgressBar
																((ProgressBar) findViewById(R.id.loading))
																		.setVisibility(View.GONE);
																new AlertDialogBuilder(
																		QnaListActivity.this)
																		.setTitle(
																				getResources()
																						.getString(
																								R.string.wrong))
																		.setMessage(
																				getResources()
																						.getString(
																								R.string.deletefail))
																		.setPositiveButton(
																				getResources()
																						.getString(
																								R.string.confirm),
																				null)
																		.show();
															}
														});
													}
												}
											}).start();
										}
									}).setNegativeButton(getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();

				}
			};

			// Reply popup for this row. It sends with InsertQnaAddAByInstitute for admin and
			// InsertQnaAddA otherwise, passing dt's messageID; on "ok" the row takes the typed
			// reply, the device's current time and a freshly fetched messageID, then the popup
			// closes. Opening follows the same office-hour rule as the compose popup.
			OnClickListener updatetask = new OnClickListener() {

				public void onClick(final View v) {
					
					final LayoutInflater inflaterqna = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

			    	final View view = inflaterqna.inflate(R.layout.chatting_popup, null);
			    	
			    	Button btnClose = (Button) view.findViewById(R.id.btnClose);
			    	btnClose.setOnClickListener(new OnClickListener() {
						
						public void onClick(View v) {
							qnaadddialog.dismiss();
						}
					});
			    	
					Button btnChatReply = (Button) view.findViewById(R.id.btnChatReply);
			    	btnChatReply.setOnClickListener(new OnClickListener() {
						
						public void onClick(final View v) {
							
							((ProgressBar) findViewById(R.id.loading)).setVisibility(View.VISIBLE);
							v.setEnabled(false);
							
							String temp = "";
							try {
								temp = URLEncoder.encode(((TextView) view.findViewById(R.id.feedbackField2)).getText().toString().replace("'", "''").replace("\\", "\\\\"), "UTF-8");
							} catch (UnsupportedEncodingException e1) {
								
							}
							
							final String message = temp;
							
							new Thread(new Runnable() {
								public void run() {

									String strResult;
									
									if(bAdmin)
										strResult = DBHandler.InsertQnaAddAByInstitute(
												"http://dbserver.example",
												dt.messageID, message, studentID,
												myInstituteID, mid);
									else
										strResult = DBHandler.InsertQnaAddA(
											"http://dbserver.example",
											dt.messageID, message, studentID,
											myInstituteID, mid);
									if (strResult.startsWith("ok")) {
										SimpleDateFormat formatter;
										formatter = new SimpleDateFormat(
												"yyyy-MM-dd HH:mm:ss");
										Date curDate = new Date();
										int m = -2;
										try{
											strResult = DBHandler.SelectMessageIDByStudentID(
													"http://dbserver.example",
													myInstituteID, studentID);
											// The last character of the response (its line end) is
											// dropped before parsing. -2 remains on failure.
											strResult = strResult.substring(0,strResult.length()-1);
											m = Integer.parseInt(strResult);
										}catch(Exception e){
											
										}
										final int id_message = m;
										final String datetime = formatter.format(curDate);
										
										runOnUiThread(new Runnable() {
											public void run() {
												dt.reply = ((TextView) view.findViewById(R.id.feedbackField2)).getText().toString();
												// The row's messageID is replaced by the id fetched
												// above, which is -2 if that fetch failed; this
												// row's delete buttons later send the new value.
												dt.messageID = id_message;
												dt.replydatetime = datetime;

												listAdapter.notifyDataSetChanged();

												qnaadddialog.dismiss();
												((ProgressBar) findViewById(R.id.loading)).setVisibility(View.GONE);
											}
										});
										if(bAdmin)
											DBHandler.dopush(
													"http://dbserver.example", 0,
													"4", "",  studentID+"");
										else{
											String temp = studentName;
											try {
												temp = URLEncoder.encode(temp, "UTF-8");
											} catch (UnsupportedEncodingException e) {
												
											}
											// The second argument is 1 here, where the compose
											// path sends 0.
											DBHandler.dopush_to_admin(
												"http://dbserver.example", 1,
												"4", temp,  studentID, myInstituteID);
										}
												
									} else {
										runOnUiThread(new Runnable() {
											public void run() {
												new AlertDialogBuilder(QnaListActivity.this).setTitle(getResources().getString(R.string.wrong))
												.setMessage(getResources().getString(R.string.sendfail)).setPositiveButton(
												getResources().getString(R.string.confirm),
												null).show();
												// Unlike the compose path, the popup is dismissed at
												// once, without waiting for the alert to be
												// confirmed.
												qnaadddialog.dismiss();
												// Hide the ProgressBar
												((ProgressBar) findViewById(R.id.loading)).setVisibility(View.GONE);
											}
										});
									}
								}
							}).start();
			    			
						}
					});
			    	
			    	
			    	new Thread(new Runnable() {
						public void run() {
							
							String strResult = "";
							
							if(!bAdmin){
								strResult = DBHandler.OfficeHourTest("http://dbserver.example", myInstituteID);
								if(!strResult.startsWith("ok")){
									
									final String re = strResult;
									runOnUiThread(new Runnable() {

										public void run() {
											new AlertDialogBuilder(QnaListActivity.this).setTitle(getResources().getString(R.string.info)).setMessage(re)
											.setPositiveButton(getResources().getString(R.string.confirm),
											new DialogInterface.OnClickListener()
											{
												public void onClick(DialogInterface dialog, int which)
												{
													dialog.dismiss();
													
													qnaadddialog = new Dialog(QnaListActivity.this);
										    		
										    		qnaadddialog.setContentView(view);
										    		
										    		WindowManager.LayoutParams FeedbackParamter = new WindowManager.LayoutParams();
											    	FeedbackParamter.copyFrom(qnaadddialog.getWindow().getAttributes());
											    	qnaadddialog.show();
											    	
											    	Window window = qnaadddialog.getWindow();
											    	window.setAttributes(FeedbackParamter);
											    			    	

											    	//다이얼로그 배경 투명하게 만들기
											    	window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
												}
											}).show();
										}
									});
								}
								else{
									runOnUiThread(new Runnable() {

										public void run() {
											qnaadddialog = new Dialog(QnaListActivity.this);
								    		
								    		qnaadddialog.setContentView(view);
								    		
								    		WindowManager.LayoutParams FeedbackParamter = new WindowManager.LayoutParams();
									    	FeedbackParamter.copyFrom(qnaadddialog.getWindow().getAttributes());
									    	qnaadddialog.show();
									    	
									    	Window window = qnaadddialog.getWindow();
									    	window.setAttributes(FeedbackParamter);
									    			    	

									    	//다이얼로그 배경 투명하게 만들기
									    	window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
										}
									});
									
								}
							}
							else{
								runOnUiThread(new Runnable() {

									public void run() {
										qnaadddialog = new Dialog(QnaListActivity.this);
							    		
							    		qnaadddialog.setContentView(view);
							    		
							    		WindowManager.LayoutParams FeedbackParamter = new WindowManager.LayoutParams();
								    	FeedbackParamter.copyFrom(qnaadddialog.getWindow().getAttributes());
								    	qnaadddialog.show();
								    	
								    	Window window = qnaadddialog.getWindow();
								    	window.setAttributes(FeedbackParamter);
								    			    	

								    	//다이얼로그 배경 투명하게 만들기
								    	window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
									}
								});
								
							}
						}
					}).start();
			    	
					
				}
			
			};
			

			
			((Button) v.findViewById(R.id.btnChatDelete)).setOnClickListener(deletetask);
			((Button) v.findViewById(R.id.btnChatDelete3)).setOnClickListener(deletetask);
			
			
			((Button) v.findViewById(R.id.btnChatDelete2)).setOnClickListener(deletetaskOnlyA);
			((Button) v.findViewById(R.id.btnChatDelete4)).setOnClickListener(deletetaskOnlyA);
			
			((Button) v.findViewById(R.id.btnChatSave1)).setOnClickListener(updatetask);
			((Button) v.findViewById(R.id.btnChatSave2)).setOnClickListener(updatetask);
			
			// Hidden on every bind so a reused view doesn't keep another row's payment button.
			v.findViewById(R.id.btnCard).setVisibility(View.GONE);
			
			// messageID -1 marks the "more" placeholder added by setContentList.
			if (dt.messageID == -1) {
				QnaListActivity.this.setMoreItem(v);

			} else {
				((LinearLayout) v.findViewById(R.id.layout_more))
						.setVisibility(View.GONE);

				// Rows with bToInstitute 1 use the Chat1 layout; an empty sendername falls back to
				// a fixed heading, otherwise the name precedes the label.
				if (dt.bToInstitute == 1) {
					
					if(dt.sendername.length() == 0)
					((TextView) v.findViewById(R.id.whoanswer)).setText(getResources()
							.getString(R.string.answerfrominst));
					else{
						((TextView) v.findViewById(R.id.whoanswer)).setText(dt.sendername + " "+ getResources()
								.getString(R.string.answerfromt));
					}
					v.findViewById(R.id.Chat1).setVisibility(View.VISIBLE);
					v.findViewById(R.id.Chat2).setVisibility(View.GONE); 

					TextView textChat = (TextView) v.findViewById(R.id.textChat);
					textChat.setText(dt.message);

					TextView textQuestionDate = (TextView) v
							.findViewById(R.id.textChatDate);
					// Timestamps are read as yyyy-MM-dd HH:mm:ss: characters 0 to 9 give the date
					// and 11 to 15 the hours and minutes, so a value shorter than 16 characters
					// throws here.
					textQuestionDate.setText(dt.messagedatetime.substring(0, 10));
					TextView textQuestionTime = (TextView) v
							.findViewById(R.id.textChatTime);
					textQuestionTime.setText(dt.messagedatetime.substring(11, 16));

					
					// An empty reply shows the ChatTeacher2 area; otherwise ChatTeacher3 shows the
					// reply text, date and time.
					if (dt.reply.length() == 0) {
						v.findViewById(R.id.ChatTeacher2).setVisibility(View.VISIBLE);
						v.findViewById(R.id.ChatTeacher3).setVisibility(View.GONE);
						
					} else {
						v.findViewById(R.id.ChatTeacher2).setVisibility(View.GONE);
						v.findViewById(R.id.ChatTeacher3).setVisibility(View.VISIBLE);
						
						TextView textReply = (TextView) v.findViewById(R.id.textChat2);
						textReply.setText(dt.reply);

						TextView textReplyDate = (TextView) v
								.findViewById(R.id.textChatDate2);
						textReplyDate.setText(dt.replydatetime.substring(0, 10));
						TextView textReplyTime = (TextView) v
								.findViewById(R.id.textChatTime2);
						textReplyTime.setText(dt.replydatetime.substring(11, 16));
						
						// Only admin users see read markers, chosen by counts > 0.
						if(bAdmin){
						if(dt.counts > 0){
							v.findViewById(R.id.read2).setVisibility(View.VISIBLE);
							v.findViewById(R.id.unread2).setVisibility(View.GONE);
						}
						else{
							v.findViewById(R.id.read2).setVisibility(View.GONE);
							v.findViewById(R.id.unread2).setVisibility(View.VISIBLE);
						}
						}
					}
					// Admin users get btnChatDelete2, which removes only the reply; others get
					// btnChatDelete, which deletes the whole message, and the empty-reply area is
					// hidden for them.
					if (bAdmin) {
						v.findViewById(R.id.btnChatDelete).setVisibility(
								View.GONE);
						v.findViewById(R.id.btnChatDelete2).setVisibility(
								View.VISIBLE);
					} else {
						v.findViewById(R.id.ChatTeacher2).setVisibility(View.GONE);
						v.findViewById(R.id.btnChatDelete).setVisibility(
								View.VISIBLE);
						v.findViewById(R.id.btnChatDelete2).setVisibility(
								View.GONE);
					}
				} else {
					// All other rows use Chat2, with the heading chosen by the same sendername
					// rule.
					if(dt.sendername.length() == 0)
						((TextView) v.findViewById(R.id.whoask)).setText(getResources()
							.getString(R.string.askfrominst));
					else{
						((TextView) v.findViewById(R.id.whoask)).setText(dt.sendername + " "+ getResources()
								.getString(R.string.askfromt));
					}
					
					v.findViewById(R.id.Chat1).setVisibility(View.GONE);
					v.findViewById(R.id.Chat2).setVisibility(View.VISIBLE);
					
					
					//결제 확인 관련
					String strMsg = dt.message;
					
					// Text from the marker onward is cut off, together with the one character
					// before it. Example: "Fee\n!----------!x" has the marker at 4, so end is 3
					// and "Fee" is shown.
					if(strMsg.indexOf("!----------!") >= 0){
						int end = strMsg.indexOf("!----------!")-1;
						strMsg = strMsg.substring(0,end);
					}
					
					// Payment button for non-admin users when the row has tuition > 0 and bPay 1.
					// Customization bit 8 wins and opens PayWebViewActivity with the amount and
					// ids; otherwise bit 0x40 with a paylink longer than 5 characters opens
					// PayHSWebViewActivity for a result, and a successful payment reloads the list
					// through onActivityResult.
					if(((myApp.Customization & 8) > 0 && !bAdmin && dt.tuition > 0 && dt.bPay == 1)){
						v.findViewById(R.id.btnCard).setVisibility(View.VISIBLE);
						((Button) v.findViewById(R.id.btnCard)).setOnClickListener(new OnClickListener(){
					    	public void onClick(View v){
					    		Intent myPayWebViewActivity = new Intent(QnaListActivity.this, PayWebViewActivity.class);
					    		// Activity 스택 위에 이미 Activity가 노출되어 있다면, onCreate를 호출하지 않는다. 대신 onNewIntent가 호출된다. 
					    		myPayWebViewActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				
					            myPayWebViewActivity.putExtra("StudentName", studentName);
					            myPayWebViewActivity.putExtra("StudentID", studentID);
					            myPayWebViewActivity.putExtra("InstituteID", myInstituteID);
					            myPayWebViewActivity.putExtra("MessageID", dt.messageID);
					            myPayWebViewActivity.putExtra("Amount", dt.tuition);
				
					    		startActivity(myPayWebViewActivity);
					    		
					    	}
					    });
					}
					else if(((myApp.Customization & 0x40) > 0 && !bAdmin && dt.tuition > 0 && dt.bPay == 1 && dt.paylink.length() > 5)){
						v.findViewById(R.id.btnCard).setVisibility(View.VISIBLE);
						((Button) v.findViewById(R.id.btnCard)).setOnClickListener(new OnClickListener(){
					    	public void onClick(View v){
					    		Intent mainIntent2 = new Intent(QnaListActivity.this, PayHSWebViewActivity.class);
								// Activity 스택 위에 이미 Activity가 노출되어 있다면, onCreate를 호출하지 않는다. 대신 onNewIntent가 호출된다. 
								mainIntent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

								mainIntent2.putExtra("paylink", dt.paylink);
								startActivityForResult(mainIntent2, PAY);
					    	}
					    });
					}
					

					TextView textQuestion = (TextView) v
							.findViewById(R.id.textChat3);
					textQuestion.setText(strMsg);

					TextView textQuestionDate = (TextView) v
							.findViewById(R.id.textChatDate3);
					textQuestionDate.setText(dt.messagedatetime.substring(0, 10));
					TextView textQuestionTime = (TextView) v
							.findViewById(R.id.textChatTime3);
					textQuestionTime.setText(dt.messagedatetime.substring(11, 16));

					
					// Same read-marker rule as the Chat1 rows, using read3 and unread3.
					if(bAdmin){
						if(dt.counts > 0){
							v.findViewById(R.id.read3).setVisibility(View.VISIBLE);
							v.findViewById(R.id.unread3).setVisibility(View.GONE);
						}
						else{
							v.findViewById(R.id.read3).setVisibility(View.GONE);
							v.findViewById(R.id.unread3).setVisibility(View.VISIBLE);
						}
					}
					if (dt.reply.length() == 0) {
						v.findViewById(R.id.ChatMom2).setVisibility(View.VISIBLE);
						v.findViewById(R.id.ChatMom3).setVisibility(View.GONE);
					} else {
						v.findViewById(R.id.ChatMom2).setVisibility(View.GONE);
						v.findViewById(R.id.ChatMom3).setVisibility(View.VISIBLE);

						TextView textReply = (TextView) v
								.findViewById(R.id.textChat4);
						textReply.setText(dt.reply);

						TextView textReplyDate = (TextView) v
								.findViewById(R.id.textChatDate4);
						textReplyDate.setText(dt.replydatetime.substring(0, 10));
						TextView textReplyTime = (TextView) v
								.findViewById(R.id.textChatTime4);
						textReplyTime.setText(dt.replydatetime.substring(11, 16));
					}
					// Mirror of the Chat1 rule: admin users get btnChatDelete3, which deletes the
					// whole message, and lose the empty-reply area; others get btnChatDelete4,
					// which removes only the reply.
					if (bAdmin) {
						v.findViewById(R.id.ChatMom2).setVisibility(View.GONE);
						v.findViewById(R.id.btnChatDelete3).setVisibility(
								View.VISIBLE);
						v.findViewById(R.id.btnChatDelete4).setVisibility(
								View.GONE);
					} else {
						v.findViewById(R.id.btnChatDelete3).setVisibility(
								View.GONE);
						v.findViewById(R.id.btnChatDelete4).setVisibility(
								View.VISIBLE);
					}
				}
			}
			return v;
		}
	}

}
