/*
 * Shows an institute's divisions, parsed from an XML string, and lets the user add, rename, delete
 * and reorder them through DBHandler server calls. Each action checks and sets isWorking, posts
 * message 5 to show progress, and runs its server call on a new thread. After an "ok" reply the
 * thread reloads student_data_xml and divisionInfo, sets bModified and posts message 0, which
 * rebuilds the list on the main thread; other replies post an error code from 1 to 4. Pressing
 * back after any change returns divisionInfo as the result and hands the student XML over through
 * the application object.
 */
package com.lorriza.buchoeonanis.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorriza.buchoeonanis.AndromedaApplication;
import com.lorriza.buchoeonanis.DBHandler;
import com.lorriza.buchoeonanis.Helper;
import com.lorriza.buchoeonanis.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One screen whose state lives in instance fields shared between the main thread and the worker
 * threads started by the buttons.
 */
public class GroupAdd extends Activity
{
	public ListView mListView;
	/**
	 * Rebuilt from scratch by each setList call; it holds only the entries whose drop flag is not
	 * 1, in XML order.
	 */
	public ArrayList<DivisionData> list;
	public groupListAdapter listAdapter;

	/**
	 * XML source for setList; a worker thread replaces it after each successful change, before
	 * message 0 makes the main thread parse it.
	 */
	public String divisionInfo = "";
	/**
	 * Stays -1 when the intent has no "InstituteID" extra; it is sent with every insert, reload,
	 * swap and folder delete.
	 */
	public int myInstituteID = -1;
	/**
	 * Refreshed after each successful change; it reaches the caller only through
	 * myApp.t_student_data_xml in onBackPressed.
	 */
	public String student_data_xml;

	/**
	 * Saves the values that onCreate reads back when the activity is recreated, including iLevel,
	 * which is kept on the application object.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putInt("InstituteID", myInstituteID);
		outState.putString("divisionInfo", divisionInfo);
		outState.putInt("iLevel", myApp.iLevel);
        outState.putInt("ManagerID", myManagerID);
		outState.putString("student_data", student_data_xml);
		outState.putBoolean("bModified", bModified);
	}

	/**
	 * Runs after onCreate and reapplies four of the saved values; student_data and bModified are
	 * read back only in onCreate.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		myInstituteID = savedInstanceState.getInt("InstituteID", -1);
		divisionInfo = savedInstanceState.getString("divisionInfo");
        myManagerID = savedInstanceState.getInt("ManagerID", myManagerID);
		myApp.iLevel = savedInstanceState.getInt("iLevel", myApp.iLevel);
	}

	/**
	 * Set in onCreate; it supplies iLevel, bNameSort and the institute access key for server calls
	 * and receives the student XML on back.
	 */
	AndromedaApplication myApp = null;
	/**
	 * Used only when iLevel is 3, to reload divisions by manager instead of by institute.
	 */
	int myManagerID = -1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groupadd);

		myApp = (AndromedaApplication)getApplication();
		
		mListView = (ListView)findViewById(R.id.iv_member);
		mListView.setDividerHeight(0);

		// A null bundle means a fresh start, so values come from the intent, and the student XML
		// from the application object rather than from an extra.
		if(savedInstanceState == null)
		{
			Intent intent = getIntent();
			
			if(intent != null)
			{
				myInstituteID = intent.getIntExtra("InstituteID", myInstituteID);
				divisionInfo = intent.getStringExtra("divisionInfo");
				student_data_xml = myApp.t_student_data_xml;
				myManagerID = intent.getIntExtra("ManagerID", myManagerID);
			}
		}
		else
		{
			// On recreation every value, including bModified, comes from the bundle written by
			// onSaveInstanceState.
			myInstituteID = savedInstanceState.getInt("InstituteID", myInstituteID);
			student_data_xml = savedInstanceState.getString("student_data");
			divisionInfo = savedInstanceState.getString("divisionInfo");
			myApp.iLevel = savedInstanceState.getInt("iLevel", myApp.iLevel);
            myManagerID = savedInstanceState.getInt("ManagerID", myManagerID);
			bModified = savedInstanceState.getBoolean("bModified", bModified);
		}

		// setList needs mListView, which is found above, and divisionInfo, which is set just
		// before.
		setList();
		setBtn();
		
		// The handler is created after the buttons are wired, but clicks are delivered only after
		// onCreate returns, so it exists before any button can send to it.
		isWorking = false;
		// 0: refresh the list, 1-4: show an error dialog, 5: start the progress indicator
		mMainHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
				// Message 5 is queued before the worker thread starts, so it is handled first, and
				// mSnsProgress exists by the time any of cases 0 to 4 stops it. setList makes a
				// new adapter, so the notify call acts on that new adapter.
				case 0:
					setList();
					listAdapter.notifyDataSetChanged();
					mSnsProgress.stop();
					isWorking = false;
					break;
				// Reply from an add that did not start with "ok".
				case 1:
					mSnsProgress.stop();
					isWorking = false;
					new AlertDialogBuilder(GroupAdd.this)
						.setTitle(getResources().getString(R.string.wrong))
						.setMessage(getResources().getString(R.string.groupaddfail))
						.setPositiveButton(getResources().getString(R.string.confirm), null).show();
					break;
				// Reply from a rename or a move up or down that did not start with "ok".
				case 2:
					mSnsProgress.stop();
					isWorking = false;
					new AlertDialogBuilder(GroupAdd.this)
						.setTitle(getResources().getString(R.string.wrong))
						.setMessage(getResources().getString(R.string.groupmodifyfail))
						.setPositiveButton(getResources().getString(R.string.confirm), null).show();
					break;
				// Delete failed: the server refused it, or its minimum-students reply could not be
				// parsed.
				case 3:
					mSnsProgress.stop();
					isWorking = false;
					new AlertDialogBuilder(GroupAdd.this)
						.setTitle(getResources().getString(R.string.wrong))
						.setMessage(getResources().getString(R.string.groupdeletefail))
						.setPositiveButton(getResources().getString(R.string.confirm), null).show();
					break;
				// The minimum-students check returned 1, so no delete was sent.
				case 4:
					mSnsProgress.stop();
					isWorking = false;
					new AlertDialogBuilder(GroupAdd.this)
						.setTitle(getResources().getString(R.string.wrong))
						.setMessage(getResources().getString(R.string.groupcannotbedeleted))
						.setPositiveButton(getResources().getString(R.string.confirm), null).show();
					break;
				// isWorking is already true from the sender; a new progress indicator is made for
				// each operation.
				case 5:
					isWorking = true;
					mSnsProgress = new SnsProgress(GroupAdd.this);
					mSnsProgress.start();

					break;
				}
				
				
			}
		};

	}

        
	/**
	 * Set by every successful operation; onBackPressed uses it to choose between returning a
	 * result and the default back.
	 */
	boolean bModified = false;
	
	/**
	 * Worker threads post to it; it is made without a Looper argument in onCreate, so it handles
	 * messages on the main thread.
	 */
	private Handler mMainHandler = null;
	/**
	 * True from the tap that starts a server operation until its result message is handled; while
	 * it is true, the other buttons return at once.
	 */
	boolean isWorking = false;
	SnsProgress mSnsProgress = null;
	
	public void setList()
	{
		// A fresh list each call, which is why a new adapter is built below instead of the old one
		// being reused.
		list = new ArrayList<DivisionData>();
		
		// Each node must carry at least four attributes, read by position: index 0 is the id, 1
		// the name, 2 the member count and 3 the drop flag.
		NodeList nodeList = Helper.getXMLNodeList(divisionInfo);

		// An empty or unparsable divisionInfo shows an empty list.
		if(nodeList == null || nodeList.getLength() == 0)
		{
			listAdapter = new groupListAdapter(this, list);
			mListView.setAdapter(listAdapter);
			return;
		}
		
		for(int i = 0; i < nodeList.getLength(); i++)
		{
			NamedNodeMap attrMap = nodeList.item(i).getAttributes();
			Node divisionID = attrMap.item(0);
			Node divisionName = attrMap.item(1);
			Node s_count = attrMap.item(2);
			Node isDrop = attrMap.item(3);
			
			// The id, count and flag are parsed as integers; a non-numeric value throws
			// NumberFormatException out of setList.
			int isDropInt = Integer.parseInt(isDrop.getNodeValue());
			
			// For example, a node whose flag is "1" is left out, so list positions need not match
			// node indices.
			if( isDropInt == 1)
				continue;
				
			DivisionData info = new DivisionData();
			
			info.divisionID = Integer.parseInt(divisionID.getNodeValue());
			info.divisionName = divisionName.getNodeValue();
			// setList gives each entry an empty detail list; the delete handler branches on its
			// size.
			info.mDetail = new ArrayList<>();
			info.s_count = Integer.parseInt(s_count.getNodeValue());
			list.add(info);
		}

		
		listAdapter = new groupListAdapter(this, list);
		mListView.setAdapter(listAdapter);

	}

	/**
	 * Shared by the add dialog and the rename dialog; each dialog installs it as the only filter
	 * on its text box.
	 */
	public InputFilter filterAlphaNum = new InputFilter()
	{
		public CharSequence filter(CharSequence source,  int start, int end, Spanned dest, int dstart, int dend)
		{
		    // The whole inserted text is matched against Helper.SPECIAL_CHARACTERS; on a match the insertion is
		    // dropped (empty result) and a toast is shown, while null keeps the input as typed. A
		    // paste is checked as one piece, so it is accepted or rejected as a whole.
		    Pattern pattern = Pattern.compile(Helper.SPECIAL_CHARACTERS);
		    Matcher matcher = pattern.matcher(source);
		    if(matcher.matches())
		    {
		    	Toast.makeText(GroupAdd.this, getResources().getString(R.string.nospecialcharacters), Toast.LENGTH_SHORT).show();			        
		    	return "";
		    }
		    
			return null;
		}
	};

	
	/**
	 * Wires the add button. Each tap inflates a fresh dialog, so nothing typed in an earlier
	 * dialog carries over.
	 */
	public void setBtn()
	{
		Button btnAdd = (Button)findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final LinearLayout linear = (LinearLayout)View.inflate(GroupAdd.this, R.layout.groupadd_dialog, null);
				EditText et_content = (EditText)linear.findViewById(R.id.et_content);
				InputFilter[] filters = {filterAlphaNum};
				et_content.setFilters(filters);
				
				new AlertDialogBuilder(GroupAdd.this)
					.setTitle(getResources().getString(R.string.groupadd))
					.setView(linear)
					.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// On confirm, text containing a single quote, double quote or
							// backslash is rejected with a notice and no server call is made.
							int pos1 = ((EditText)linear.findViewById(R.id.et_content)).getText().toString().indexOf("\'");
							int pos2 = ((EditText)linear.findViewById(R.id.et_content)).getText().toString().indexOf("\"");
							int pos3 = ((EditText)linear.findViewById(R.id.et_content)).getText().toString().indexOf("\\");
							if(pos1 < 0 && pos2 < 0 && pos3 < 0)
							{
								
								// Only one server operation runs at a time. isWorking becomes true
								// when message 5 is sent, so a second tap before it is handled
								// returns too.
								if(isWorking)
									return ;
								isWorking = true;
								mMainHandler.sendEmptyMessage(5);
								
								new Thread(new Runnable()
								{
									@Override
									public void run()
									{
										// The text is read again on the worker thread and
										// URL-encoded as UTF-8, so for example "A B" is sent as
										// "A+B".
										String t = ((EditText)linear.findViewById(R.id.et_content)).getText().toString();
										try { t = URLEncoder.encode(t, "utf-8"); }catch(UnsupportedEncodingException e){};
										
										// A reply starting with "ok" counts as success; any other
										// reply posts message 1.
										String result = DBHandler.InsertDivision("http://db.example", t,myInstituteID);
															
										if(result.startsWith("ok"))
										{
											// The lookup uses the same encoded name that was
											// inserted.
											String divID = DBHandler.SelectDivisionIDByName("http://db.example", myInstituteID, t);
											// The last character of the server reply is dropped
											// before parsing. For example, a reply of "42" plus
											// one trailing character gives 42. An empty reply,
											// as when the network drops, is passed over: the class
											// is added and the lists still reload.
											try {
												divID = divID.substring(0, divID.length()-1);
												int d_iD = Integer.parseInt(divID);
											} catch(RuntimeException e) {}
											
											// The student data is reloaded before the division
											// list so both are current when message 0 arrives.
											student_data_xml = DBHandler.SelectInstitutesInfoData("http://db.example", myInstituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);
											
											// Only levels 1 and 3 reload divisions; at any other
											// level divisionInfo keeps its old text, and the list
											// rebuilds unchanged.
											if(myApp.iLevel == 1)
											{
												divisionInfo = DBHandler.SelectDivisionInfoByInstitute("http://db.example", myInstituteID, myApp.iLevel);										
											}
											else if(myApp.iLevel == 3)
											{
												divisionInfo = DBHandler.SelectDivisionInfoByManager("http://db.example", myManagerID, myApp.iLevel);
											}

											// Set before message 0 is posted, so pressing back
											// after the refresh returns a result.
											bModified = true;
											
											mMainHandler.sendEmptyMessage(0);
										}
										else
										{
											mMainHandler.sendEmptyMessage(1);
										}
									}
								}).start();
							}
							else
							{
								new AlertDialogBuilder(GroupAdd.this).setTitle(getResources().getString(R.string.info))
									.setMessage(getResources().getString(R.string.noquotationmark))
									.setPositiveButton(getResources().getString(R.string.confirm), null).show();
							}
						}
					})
					.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					}).show();
			}
		});
	}
	
	/**
	 * Adapter over list. It passes 0 as the row resource because getView inflates group_item
	 * itself.
	 */
	public class groupListAdapter extends ArrayAdapter
	{
		public LayoutInflater mLi = null;
		public ArrayList<DivisionData> mItem;
		
		@SuppressWarnings("unchecked")
		public groupListAdapter(Activity context, ArrayList<DivisionData> item)
		{
			super(context, 0 , item);
			mLi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mItem = item;
		}
		
		/**
		 * Recycled rows keep their old listeners and visibility, so every call sets both again,
		 * each listener holding this call's tempPos and data.
		 */
		public View getView(final int tempPos, View v, ViewGroup parent)
		{
			final DivisionData data = mItem.get(tempPos);
			
			if(v == null)
			{
				v = mLi.inflate(R.layout.group_item, parent,false);
			}
			
			TextView textTier = (TextView)v.findViewById(R.id.textTier);
			// For example, a division "Math" with 12 members shows as "Math (12" followed by the
			// R.string.person text and ")".
			textTier.setText(data.divisionName + " (" + data.s_count + getResources().getString(R.string.person) + ")");
		
			Button btn_group_name_modify = (Button)v.findViewById(R.id.btn_group_name_modify);
			btn_group_name_modify.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Rename uses the same dialog layout as add, filled with the current name.
					final LinearLayout linear = (LinearLayout)View.inflate(GroupAdd.this, R.layout.groupadd_dialog, null);

					EditText et_content = (EditText)linear.findViewById(R.id.et_content);
					InputFilter[] filters = {filterAlphaNum};

					et_content.setText(data.divisionName);

					et_content.setFilters(filters);
					new AlertDialogBuilder(GroupAdd.this)
						.setTitle(getResources().getString(R.string.groupnamemodify))
						.setView(linear)
						.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								int pos1 = ((EditText)linear.findViewById(R.id.et_content)).getText().toString().indexOf("\'");
								int pos2 = ((EditText)linear.findViewById(R.id.et_content)).getText().toString().indexOf("\"");
								int pos3 = ((EditText)linear.findViewById(R.id.et_content)).getText().toString().indexOf("\\");

								// Same quote and backslash check as in the add dialog.
								if(pos1 < 0 && pos2 < 0 && pos3 < 0)
								{

									if(isWorking)
										return ;
									isWorking = true;
									mMainHandler.sendEmptyMessage(5);
									
									new Thread(new Runnable()
									{
										@Override
										public void run()
										{
											String s = ((EditText)linear.findViewById(R.id.et_content)).getText().toString();
											try { s = URLEncoder.encode(s, "utf-8"); }catch(UnsupportedEncodingException e){};

											// The new name is encoded as UTF-8 and sent with the
											// division id; a reply that does not start with "ok"
											// posts message 2.
											String result = DBHandler.UpdateDivisionInfo("http://db.example", s, data.divisionID);

											if(result.startsWith("ok"))
											{
												student_data_xml = DBHandler.SelectInstitutesInfoData("http://db.example", myInstituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);
												
												if(myApp.iLevel == 1)
												{
													divisionInfo = DBHandler.SelectDivisionInfoByInstitute("http://db.example", myInstituteID, myApp.iLevel);
												}
												else if(myApp.iLevel == 3)
												{
													divisionInfo = DBHandler.SelectDivisionInfoByManager("http://db.example", myManagerID, myApp.iLevel);
												}
												
												bModified = true;
												
												mMainHandler.sendEmptyMessage(0);
											}
											else
											{
												mMainHandler.sendEmptyMessage(2);
											}
										}
									}).start();
								}
								else
								{
									new AlertDialogBuilder(GroupAdd.this).setTitle(getResources().getString(R.string.info))
										.setMessage(getResources().getString(R.string.noquotationmark))
										.setPositiveButton(getResources().getString(R.string.confirm), null).show();
								}
							}
						})
						.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						}).show();
				}
			});
			
			// Delete asks for confirmation first; the server work starts only on confirm.
			Button btn_group_name_delete = (Button)v.findViewById(R.id.btn_group_name_delete);
			btn_group_name_delete.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					new AlertDialogBuilder(GroupAdd.this).setTitle("Warning").setMessage(getResources().getString(R.string.askgroupdelete) + getResources().getString(R.string.askdelete))
						.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								if(isWorking)
									return ;
								isWorking = true;
								mMainHandler.sendEmptyMessage(5);
								
								new Thread(new Runnable()
								{
									@Override
									public void run()
									{
										// With details present, the server's minimum-students
										// answer decides. Without them, a member count of 0
										// deletes at once, and any other count asks the server
										// first.
										if(mItem.get(tempPos).mDetail.size() >= 1)
										{
											String result = DBHandler.MinStudentsDivision("http://db.example", data.divisionID);
																		
											// The last character of the response is dropped before
											// parsing. For example, "1" plus one trailing
											// character parses to 1, which means message 4 and no
											// delete. An empty or non-numeric reply means message 3.
											int count;
											try { count = Integer.parseInt(result.substring(0, result.length()-1)); }catch(RuntimeException e){ mMainHandler.sendEmptyMessage(3); return; }
											
											if(count == 1)
											{
												mMainHandler.sendEmptyMessage(4);
											}
											else
											{
												String res = DBHandler.DeleteDivision("http://db.example", data.divisionID, myApp.myInstituteAccessKey);
												
												if(res.startsWith("ok"))
												{
													// After the delete succeeds, the division's folder
													// is removed as well; its reply is not examined
													// before the reload.
													DBHandler.DelFolder("http://db.example", myInstituteID, data.divisionID, 1);
													
													student_data_xml = DBHandler.SelectInstitutesInfoData("http://db.example", myInstituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);
													
													if(myApp.iLevel == 1)
													{
														divisionInfo = DBHandler.SelectDivisionInfoByInstitute("http://db.example", myInstituteID, myApp.iLevel);
													}
													else if(myApp.iLevel == 3)
													{
														divisionInfo = DBHandler.SelectDivisionInfoByManager("http://db.example", myManagerID, myApp.iLevel);
													}
													
													bModified = true;
													
													mMainHandler.sendEmptyMessage(0);
												}
												else
												{
													mMainHandler.sendEmptyMessage(3);
												}
											}
										}
										else
										{
											// The member count is the one parsed by setList when
											// the list was last built.
											if(mItem.get(tempPos).s_count == 0)
											{
												String result = DBHandler.DeleteDivision("http://db.example", data.divisionID, myApp.myInstituteAccessKey);
												
												if(result.startsWith("ok"))
												{
													DBHandler.DelFolder("http://db.example", myInstituteID, data.divisionID, 1);
													
													student_data_xml = DBHandler.SelectInstitutesInfoData("http://db.example", myInstituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);
													
													if(myApp.iLevel == 1)
													{
														divisionInfo = DBHandler.SelectDivisionInfoByInstitute("http://db.example", myInstituteID, myApp.iLevel);
													}
													else if(myApp.iLevel == 3)
													{
														divisionInfo = DBHandler.SelectDivisionInfoByManager("http://db.example", myManagerID, myApp.iLevel);
													}
													
													bModified = true;
													
													mMainHandler.sendEmptyMessage(0);
												}
												else
												{
													mMainHandler.sendEmptyMessage(3);
												}
											}
											else
											{
												String result = DBHandler.MinStudentsDivision("http://db.example", data.divisionID);
																			
												// Same rule as above: the trailing character is
												// dropped, a count of 1 blocks the delete with
												// message 4, and an empty or non-numeric reply means
												// message 3.
												int count;
												try { count = Integer.parseInt(result.substring(0, result.length()-1)); }catch(RuntimeException e){ mMainHandler.sendEmptyMessage(3); return; }
												
												if(count == 1)
												{
													mMainHandler.sendEmptyMessage(4);
												}
												else
												{
													String res = DBHandler.DeleteDivision("http://db.example", data.divisionID, myApp.myInstituteAccessKey);
													
													if(res.startsWith("ok"))
													{
														DBHandler.DelFolder("http://db.example", myInstituteID, data.divisionID, 1);
														
														student_data_xml = DBHandler.SelectInstitutesInfoData("http://db.example", myInstituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);
														
														if(myApp.iLevel == 1)
														{
															divisionInfo = DBHandler.SelectDivisionInfoByInstitute("http://db.example", myInstituteID, myApp.iLevel);
														}
														else if(myApp.iLevel == 3)
														{
															divisionInfo = DBHandler.SelectDivisionInfoByManager("http://db.example", myManagerID, myApp.iLevel);
														}
														
														bModified = true;
														
														mMainHandler.sendEmptyMessage(0);
													}
													else
													{
														mMainHandler.sendEmptyMessage(3);
													}
												}
											}
										}
									}
								}).start();
							}
						})
						.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								// Cancelling only redraws the list; nothing is sent to the server.
								listAdapter.notifyDataSetChanged();
							}
						}).show();
				}
			});

			// Swaps this division with the one above it; the button is hidden at position 0 (see
			// below), so tempPos-1 is a valid index.
			Button btn_group_up = (Button)v.findViewById(R.id.btn_group_up);
			btn_group_up.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(isWorking)
						return ;
					isWorking = true;
					mMainHandler.sendEmptyMessage(5);
					
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							// Ids and names are read from mItem on the worker thread, at the
							// position this row had when getView bound it.
							int divisionId_one = mItem.get(tempPos).divisionID;
							int divisionId_two = mItem.get(tempPos-1).divisionID;
							
							String f_name = mItem.get(tempPos).divisionName;
							String b_name = mItem.get(tempPos-1).divisionName;
							
							try
							{
								f_name = URLEncoder.encode(f_name, "utf-8");
								b_name = URLEncoder.encode(b_name, "utf-8");
							}
							catch(UnsupportedEncodingException e){}
							
							// The names are sent URL-encoded together with both ids; any reply
							// other than "ok" posts message 2, the same as a failed rename.
							String result = DBHandler.SwitchDivisions("http://db.example", myInstituteID, divisionId_one, divisionId_two, f_name, b_name);
							
							if(result.startsWith("ok"))
							{
				
								student_data_xml = DBHandler.SelectInstitutesInfoData("http://db.example", myInstituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);

								if(myApp.iLevel == 1)
								{
									divisionInfo = DBHandler.SelectDivisionInfoByInstitute("http://db.example", myInstituteID, myApp.iLevel);
								}
								else if(myApp.iLevel == 3)
								{
									divisionInfo = DBHandler.SelectDivisionInfoByManager("http://db.example", myManagerID, myApp.iLevel);
								}

								bModified = true;
								
								mMainHandler.sendEmptyMessage(0);
							}
							else
							{
								mMainHandler.sendEmptyMessage(2);
							}
						}
					}).start();
				}
			});
			
			// Swaps this division with the one below it; the button is hidden on the last row, so
			// tempPos+1 is a valid index.
			Button btn_group_down = (Button)v.findViewById(R.id.btn_group_down);
			btn_group_down.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(isWorking)
						return ;
					isWorking = true;
					mMainHandler.sendEmptyMessage(5);
					
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							int divisionId_one = mItem.get(tempPos).divisionID;
							int divisionId_two = mItem.get(tempPos+1).divisionID;
							
							String f_name = mItem.get(tempPos).divisionName;
							String b_name = mItem.get(tempPos+1).divisionName;
							
							try
							{
								f_name = URLEncoder.encode(f_name, "utf-8");
								b_name = URLEncoder.encode(b_name, "utf-8");
							}
							catch(UnsupportedEncodingException e){}
							
							String result = DBHandler.SwitchDivisions("http://db.example", myInstituteID, divisionId_one, divisionId_two, f_name, b_name);
							
							if(result.startsWith("ok"))
							{
								student_data_xml = DBHandler.SelectInstitutesInfoData("http://db.example", myInstituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);
								
								if(myApp.iLevel == 1)
								{
									divisionInfo = DBHandler.SelectDivisionInfoByInstitute("http://db.example", myInstituteID, myApp.iLevel);
								}
								else if(myApp.iLevel == 3)
								{
									divisionInfo = DBHandler.SelectDivisionInfoByManager("http://db.example", myManagerID, myApp.iLevel);
								}

								bModified = true;
								
								mMainHandler.sendEmptyMessage(0);
							}
							else
							{
								mMainHandler.sendEmptyMessage(2);
							}
						}
					}).start();
				}
			});

			// For three rows, row 0 shows only down, row 1 shows both buttons and row 2 shows only
			// up; a single row shows neither.
			if(tempPos == 0 || mItem.size() < 2)
			{
				btn_group_up.setVisibility(View.INVISIBLE);
			}
			else
			{
				btn_group_up.setVisibility(View.VISIBLE);
			}

			if(tempPos == mItem.size()-1 || mItem.size() < 2)
			{
				btn_group_down.setVisibility(View.INVISIBLE);
			}
			else
			{
				btn_group_down.setVisibility(View.VISIBLE);
			}
	
			return v;
		}
	}
	
	/**
	 * When changed, the student XML goes back through the application object and divisionInfo as
	 * an extra, with RESULT_OK. Otherwise the default back finishes without setting a result, so
	 * the caller gets RESULT_CANCELED.
	 */
	@Override
	public void onBackPressed()
	{
		if(bModified)
		{
			Intent intent = new Intent();
			myApp.t_student_data_xml = student_data_xml;
			intent.putExtra("divisionInfo", divisionInfo);

			setResult(RESULT_OK, intent);
			finish();
		}
		else
		{
			super.onBackPressed();
		}
	}
}
