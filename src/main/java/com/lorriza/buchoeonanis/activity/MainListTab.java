/*
 * Hosts the five content tabs for one student (personal photos, division bulletin, all-school
 * bulletin, Q&A and a web agenda) and keeps their tab backgrounds and the launcher badge in step
 * with the unread counters stored in shared preferences. The student identity fields are filled
 * from the launching intent or saved state in onCreate and copied into every tab's intent, so they
 * must be set before the tabs are built. The attendance button queries the latest attendance
 * records on a worker thread, shows a summary dialog on the UI thread and can go on to fetch that
 * day's photos through showPhoto. onTabChanged ties tab index to counter key (0, 1, 2, 4 and 5 for
 * tabs 0 to 4), clears the counter of the selected tab and rebroadcasts the badge total.
 * onNewIntent and the initial selection both rely on the fixed tab order created in onCreate.
 */
package com.lorriza.buchoeonanis.activity;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.lorriza.buchoeonanis.AndromedaApplication;
import com.lorriza.buchoeonanis.DBHandler;
import com.lorriza.buchoeonanis.Helper;
import com.lorriza.buchoeonanis.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class MainListTab extends TabActivity implements OnTabChangeListener {
	
	/**
	 * Request code for the settings screen; onActivityResult finishes this activity when that
	 * request returns RESULT_OK.
	 */
	public static final int SETTING = 0;

	TabHost mTab;
	/**
	 * Created anew on every showPhoto call and dismissed by the close button inside its own
	 * layout.
	 */
	Dialog photoDialog = null;
	
	/**
	 * The -1 and empty-string defaults stay in place only if neither the intent nor the saved
	 * state supplies a value.
	 */
	public int		myInstituteID = -1;
	public String	studentName = "";
	public int		studentID = -1;
	public int		divisionID = -1;
	public String	divisionName = "";
	public String 	studentKey = "";
	
	private Handler	mMainHandler			= null;
	
	/**
	 * Lets onResume skip the first resume, because onCreate has already refreshed the tab
	 * backgrounds by then.
	 */
	public boolean bFirstResume = true;
	
	/**
	 * Replaced each time a background fetch starts; the UI-thread code that finishes that fetch
	 * stops it, so it must be assigned before the worker thread is started.
	 */
	SnsProgress mSnsProgress = null;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("InstituteID", myInstituteID);
		outState.putString("StudentName", studentName);
		outState.putInt("StudentID", studentID);
		outState.putInt("DivisionID", divisionID);
		outState.putString("DivisionName", divisionName);
		outState.putString("StudentKey", studentKey);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle in) {
		// Runs after onCreate and writes the same values again; a missing string key yields null
		// here, not the empty string the fields start with.
		super.onRestoreInstanceState(in);
		myInstituteID = in.getInt("InstituteID", -1);
		studentName = in.getString("StudentName");
		studentID = in.getInt("StudentID", -1);
		divisionID = in.getInt("DivisionID", -1);
		divisionName = in.getString("DivisionName");
		studentKey = in.getString("StudentKey");
	}

	/**
	 * Blocking download and decode of one image, so it must run off the UI thread. It returns null
	 * on any exception, and also when BitmapFactory cannot decode the bytes. The connection is
	 * only disconnected on the success path.
	 */
	public static Bitmap getBitmapFromURL(String src) {
	    try {
	        URL url = new URL(src);
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        connection.setDoInput(true);
	        connection.connect();
	        InputStream input = connection.getInputStream();
	        Bitmap myBitmap = BitmapFactory.decodeStream(input);
	        input.close();
	        connection.disconnect();
	        return myBitmap;
	    } catch (Exception e) {
	        return null;
	    }
	}	
	
	/**
	 * Runs on a worker thread. It downloads the images on the calling thread and then posts the
	 * view updates and the dialog creation to the UI thread in that order, so the images are in
	 * place before the dialog is shown. bPhoto 1 loads the entry image, 2 loads the exit image and
	 * 3 loads both. Any other value loads nothing, but the dialog still opens.
	 */
	public void showPhoto(final int bPhoto)
	{
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		final View photoView = inflater.inflate(R.layout.photodialog, null);

		Calendar cal = Calendar.getInstance();

		String dateString = "";

		// Builds the YYMMDD part of the image name: the year modulo 100, then a month and day
		// padded to two digits, so month 3 becomes "03". Calendar.MONTH is zero-based, which is
		// why 1 is added.
		dateString = "" + (cal.get(Calendar.YEAR) %100);
		if ((cal.get(Calendar.MONTH)+1) < 10)
			dateString += "0" + (cal.get(Calendar.MONTH)+1);
		else
			dateString += (cal.get(Calendar.MONTH)+1);
		if (cal.get(Calendar.DAY_OF_MONTH) < 10)
			dateString += "0" + cal.get(Calendar.DAY_OF_MONTH);
		else
			dateString += cal.get(Calendar.DAY_OF_MONTH);

		if (bPhoto == 1)
		{
			// Image path segments are institute ID, student ID, then student ID followed by "in"
			// and the date string.
			final Bitmap inBitmap= getBitmapFromURL("http://server.example/images/" + myInstituteID + "/" + studentID + "/" + studentID + "in" + dateString + ".jpg");

			runOnUiThread(new Runnable() {
				public void run() 
				{
					ImageView attPhoto = (ImageView)photoView.findViewById(R.id.att_photo);
					ImageView detPhoto = (ImageView)photoView.findViewById(R.id.det_photo);
					
					TextView attPhotoTxt = (TextView)photoView.findViewById(R.id.att_photo_txt);
					TextView detPhotoTxt = (TextView)photoView.findViewById(R.id.det_photo_txt);
					
					// Both views are given the placeholder first. A missing image hides its view
					// and caption, and the other photo slot is always hidden in this mode.
					attPhoto.setImageDrawable(getResources().getDrawable(R.drawable.loading_pic));
					detPhoto.setImageDrawable(getResources().getDrawable(R.drawable.loading_pic));
					if (inBitmap != null)
					{
						attPhoto.setVisibility(View.VISIBLE);
						attPhoto.setImageBitmap(inBitmap);
						attPhotoTxt.setVisibility(View.VISIBLE);
					}
					else
					{
						attPhoto.setVisibility(View.GONE);
						attPhotoTxt.setVisibility(View.GONE);
					}
					
					detPhoto.setVisibility(View.GONE);
					detPhotoTxt.setVisibility(View.GONE);
				}
			});
		}
		else if (bPhoto == 2)
		{
			final Bitmap outBitmap= getBitmapFromURL("http://server.example/images/" + myInstituteID + "/" + studentID + "/" + studentID + "out" + dateString + ".jpg");

			runOnUiThread(new Runnable() {
				public void run() 
				{
					ImageView attPhoto = (ImageView)photoView.findViewById(R.id.att_photo);
					ImageView detPhoto = (ImageView)photoView.findViewById(R.id.det_photo);
					
					TextView attPhotoTxt = (TextView)photoView.findViewById(R.id.att_photo_txt);
					TextView detPhotoTxt = (TextView)photoView.findViewById(R.id.det_photo_txt);

					attPhoto.setImageDrawable(getResources().getDrawable(R.drawable.loading_pic));
					detPhoto.setImageDrawable(getResources().getDrawable(R.drawable.loading_pic));
					if (outBitmap != null)
					{
						detPhoto.setVisibility(View.VISIBLE);
						detPhoto.setImageBitmap(outBitmap);
						detPhotoTxt.setVisibility(View.VISIBLE);
					}
					else
					{
						detPhoto.setVisibility(View.GONE);
						detPhotoTxt.setVisibility(View.GONE);
					}
					
					attPhoto.setVisibility(View.GONE);
					attPhotoTxt.setVisibility(View.GONE);
				}
			});
		}
		else if (bPhoto == 3)
		{
			// Both URLs follow the same pattern and differ only in the "in" or "out" marker.
			final String inUrl = "http://server.example/images/" + myInstituteID + "/" + studentID + "/" + studentID + "in" + dateString + ".jpg";
			final String outUrl = "http://server.example/images/" + myInstituteID + "/" + studentID + "/" + studentID + "out" + dateString + ".jpg";

			final Bitmap inBitmap= getBitmapFromURL(inUrl);
			final Bitmap outBitmap= getBitmapFromURL(outUrl);

			runOnUiThread(new Runnable() {
				public void run() 
				{
					ImageView attPhoto = (ImageView)photoView.findViewById(R.id.att_photo);
					ImageView detPhoto = (ImageView)photoView.findViewById(R.id.det_photo);
					
					TextView attPhotoTxt = (TextView)photoView.findViewById(R.id.att_photo_txt);
					TextView detPhotoTxt = (TextView)photoView.findViewById(R.id.det_photo_txt);

					attPhoto.setImageDrawable(getResources().getDrawable(R.drawable.loading_pic));
					detPhoto.setImageDrawable(getResources().getDrawable(R.drawable.loading_pic));
					if (inBitmap != null)
					{
						attPhoto.setVisibility(View.VISIBLE);
						attPhoto.setImageBitmap(inBitmap);
						attPhotoTxt.setVisibility(View.VISIBLE);
					}
					else
					{
						attPhoto.setVisibility(View.GONE);	
						attPhotoTxt.setVisibility(View.GONE);
					}					
					if (outBitmap != null)
					{
						detPhoto.setVisibility(View.VISIBLE);
						detPhoto.setImageBitmap(outBitmap);
						detPhotoTxt.setVisibility(View.VISIBLE);
					}
					else
					{
						detPhoto.setVisibility(View.GONE);
						detPhotoTxt.setVisibility(View.GONE);
					}
				}
			});
		}
		
		// Posted after the image runnable, so it runs after it on the UI thread. Stopping
		// mSnsProgress here assumes the caller started it before launching this thread.
		runOnUiThread(new Runnable() {
			public void run() { 
				Button btnClose = (Button)photoView.findViewById(R.id.btnClose);
				btnClose.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {  
						photoDialog.dismiss();
					}
				});
				
				photoDialog = new Dialog(MainListTab.this);
				photoDialog.setContentView(photoView);
				
				WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
				// The window attributes are copied before show and applied after it. The
				// background is made transparent so only the inflated layout is visible.
				lpWindow.copyFrom(photoDialog.getWindow().getAttributes());
				
				photoDialog.show();

				Window window = photoDialog.getWindow();
				window.setAttributes(lpWindow);
				window.setBackgroundDrawable(new ColorDrawable(0));	
				
				mSnsProgress.stop();
			}
		});
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Later resumes repaint the tab backgrounds, because the counters in preferences may have
		// changed while this activity was in the background.
		if (!bFirstResume)
			onTabChanged("");
		
		bFirstResume = false;
	}
	
	/**
	 * Returns the name of the first ACTION_MAIN/CATEGORY_LAUNCHER activity whose package matches
	 * this app's package, compared case-insensitively. It returns null when none matches.
	 */
	public static String getLauncherClassName(final Context context)
    {
        //get the package manager
        final PackageManager pm = context.getPackageManager();

        //create the intent with default action and category
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        //query the intent
        final List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);

        //get the class name and return it
        for( ResolveInfo rinfo: list ) 
            if( rinfo.activityInfo.applicationInfo.packageName.equalsIgnoreCase( context.getPackageName() ) )
                return rinfo.activityInfo.name;

        return null;
    }
	
	/**
	 * Sends the launcher badge broadcast with the sum of counters 0, 1, 2 and 4. Counter 5 is not
	 * included. It does nothing when no launcher activity is found.
	 */
	public void setParBadge(SharedPreferences pref)
	{
		String launcherClassName = getLauncherClassName(this);
        if( launcherClassName == null ) return;

        int nType0 = pref.getInt("NEW_TYPE_0", 0);
        int nType1 = pref.getInt("NEW_TYPE_1", 0);
        int nType2 = pref.getInt("NEW_TYPE_2", 0);
        int nType4 = pref.getInt("NEW_TYPE_4", 0);
        
        // For example, counters of 2, 0, 3 and 1 give a badge of 6. The counts are read from the
        // preferences as they stand now, so a counter that was just cleared and committed counts
        // as zero.
        int count =  nType0 + nType1 + nType2 + nType4;

        final Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count_package_name", getPackageName() ); 
        intent.putExtra("badge_count_class_name", launcherClassName);
        intent.putExtra("badge_count", count);
        // Also delivers the broadcast to stopped packages.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);//also deliver to stopped packages

        sendBroadcast(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maintab);
		
		mTab = getTabHost();
		
		// Message protocol: what 0 hides the percentage text and stops the progress, what 1 shows
		// arg1 as a percentage of arg2, and what 2 toasts the "data" string from the message
		// bundle.
		mMainHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) 
			{
				int bar_pos;			
			
				switch(msg.what)
				{
					case 0:
						mSnsProgress.tv.setVisibility(View.GONE);
						mSnsProgress.stop();
						break;
					case 1:
						// Integer percentage. For example, arg1 30 and arg2 120 give 3000 / 120 =
						// 25, shown as "25%". arg2 must be nonzero.
						bar_pos = msg.arg1 * 100 / msg.arg2;					
						mSnsProgress.tv.setText(bar_pos + "%");
						break;
					case 2:
						Toast.makeText(getApplicationContext(), msg.getData().getString("data"),Toast.LENGTH_LONG).show();
						break;					
				}
			}
		};

		((Button)findViewById(R.id.btnSetting)).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {				
				Intent intent = new Intent(MainListTab.this, SettingViewActivity.class);				
				intent.putExtra("InstituteID", myInstituteID);
				intent.putExtra("StudentID", studentID);
				startActivityForResult(intent, SETTING);
			}
		});
		
		// Bit 2 of the application's Customization flags controls whether the attendance button is
		// shown, and bit 32 controls the menu button below.
		if ((((AndromedaApplication)MainListTab.this.getApplication()).Customization & 2) == 2)
			((Button)findViewById(R.id.attend_popup)).setVisibility(View.VISIBLE);
	
		else
			((Button)findViewById(R.id.attend_popup)).setVisibility(View.GONE);
		
		if ((((AndromedaApplication)MainListTab.this.getApplication()).Customization & 32) == 32)
		{
			
			((Button)findViewById(R.id.btnMenu)).setVisibility(View.VISIBLE);
			
			((Button)findViewById(R.id.btnMenu)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {				
	
					// Opens the all-school bulletin list in menu mode as a separate activity,
					// outside the tab host.
					Intent intent = new Intent(MainListTab.this, BulletinList.class);
	
					intent.putExtra("StudentName", studentName);
					intent.putExtra("StudentKey", studentKey);
					intent.putExtra("StudentID", studentID);
					intent.putExtra("DivisionID", divisionID);
					intent.putExtra("DivisionName", divisionName);
					intent.putExtra("InstituteID", myInstituteID);
					intent.putExtra("ToALL", true);
					intent.putExtra("bMenuList", true);
					
					startActivity(intent);
				}
			});
		}
		else
			((Button)findViewById(R.id.btnMenu)).setVisibility(View.GONE);
			
		((Button)findViewById(R.id.attend_popup)).setOnClickListener(new View.OnClickListener() {				
			public void onClick(View v) {
				
				// Starts the progress indicator on the UI thread before the network work begins.
				// The dialog callback below stops it.
				mSnsProgress = new SnsProgress(MainListTab.this);
				mSnsProgress.start();

				Thread thr = new Thread(new Runnable() {
					public void run()
					{								
						int bPhoto = 0;
						String attendMsg = "";
						String detMsg = "";
						
						// The last argument selects the record kind. Kind 1 fills the entry
						// message and adds filmID to bPhoto, and kind 0 below fills the exit
						// message and adds filmID * 2.
						String sXML = DBHandler.SelectLatestAttendanceByStudentID("http://server.example", myInstituteID, studentID, 1);
						NodeList res = Helper.getXMLNodeList(sXML);
						
						if ( res != null && res.getLength() != 0 )
						{
							// Attributes are read by position: 0 is the timestamp, 2 the
							// description and 3 the film ID. A non-numeric value at 1 or 3 makes
							// parseInt throw on this worker thread.
							NamedNodeMap nodes = res.item(0).getAttributes();
													
							String attDate = nodes.item(0).getNodeValue();
							Integer.parseInt(nodes.item(1).getNodeValue());
							String attDesc = nodes.item(2).getNodeValue();
							int filmID = Integer.parseInt(nodes.item(3).getNodeValue());
														
							SimpleDateFormat simpleDate =  new SimpleDateFormat("yyyy-MM-dd");
							String dateString = simpleDate.format(new Date());
													
						
							// A record counts only if its timestamp starts with today's date in
							// yyyy-MM-dd form, so older records add nothing to bPhoto or the
							// message.
							if (attDate.startsWith(dateString))
							{
								bPhoto += filmID;
								attendMsg = getResources().getString(R.string.attend_short) + attDesc;
							}
						}
						
						sXML = DBHandler.SelectLatestAttendanceByStudentID("http://server.example", myInstituteID, studentID, 0);
						res = Helper.getXMLNodeList(sXML);
						

						if ( res != null && res.getLength() != 0 )
						{
							String attDate; 
							NamedNodeMap nodes = res.item(0).getAttributes();
													
							attDate = nodes.item(0).getNodeValue();
							Integer.parseInt(nodes.item(1).getNodeValue());
							String attDesc = nodes.item(2).getNodeValue();
							int filmID = Integer.parseInt(nodes.item(3).getNodeValue());
							
							SimpleDateFormat simpleDate =  new SimpleDateFormat("yyyy-MM-dd");
							String dateString = simpleDate.format(new Date());							
														
						
							if (attDate.startsWith(dateString))
							{
								// With a film ID of 1 on both records, bPhoto is 1 + 2 = 3, so
								// showPhoto loads both images. Entry only gives 1 and exit only
								// gives 2. A film ID of 0 adds nothing, and no picture button is
								// offered.
								bPhoto += (filmID * 2);
								detMsg = getResources().getString(R.string.dettend_short) + attDesc;
							}
						}
						
						// Combines the two lines. With neither, it shows the no-record text. With
						// only the exit line, that line alone is shown. With both, they are joined
						// by a newline.
						if (attendMsg.length() == 0 && detMsg.length() == 0)
							attendMsg = getResources().getString(R.string.norecord);
						else if (attendMsg.length() == 0)
							attendMsg = detMsg;
						else if (detMsg.length() != 0)
							attendMsg += "\n" + detMsg;
						
						// Final copies are needed so the UI-thread runnable can capture the
						// values.
						final int bPhoto_ = bPhoto;
						final String message = attendMsg;
						
						runOnUiThread(new Runnable() {
							public void run() {
								mSnsProgress.stop();
						
								
								// The picture button is offered only when at least one of today's
								// records contributed a nonzero film ID.
								if (bPhoto_ == 0)
								{
									AlertDialogBuilder alertDialog = new AlertDialogBuilder(MainListTab.this);
                                    
									alertDialog.setTitle(getResources().getString(R.string.attendance));
									alertDialog.setMessage(message);											
									alertDialog.setPositiveButton(getResources().getString(R.string.confirm), null);
	
									alertDialog.show();
								}
								else
								{
									AlertDialogBuilder alertDialog = new AlertDialogBuilder(MainListTab.this);
                                    
									alertDialog.setTitle(getResources().getString(R.string.attendance));
									alertDialog.setMessage(message);											
									alertDialog.setPositiveButton(getResources().getString(R.string.confirm), null);
									alertDialog.setNegativeButton(getResources().getString(R.string.picture), 
											new DialogInterface.OnClickListener() {									
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
													// Starts a fresh progress indicator for the photo
													// fetch. showPhoto stops it from its last UI
													// runnable, and the download itself runs on the new
													// worker thread.
													mSnsProgress = new SnsProgress(MainListTab.this);
													mSnsProgress.start();

													Thread thr = new Thread(new Runnable() {
														public void run()
														{
															showPhoto(bPhoto_);
														};
													});	
													thr.start();
												}
											});
																																			
									alertDialog.show();
								}
							}
						});
						
					}
				});	
				thr.start();
			}
		});
		
		
		
		// setup tabs
		Intent intent = getIntent();
		
		// The identity must be resolved here, before the tab intents below are built, because each
		// tab receives a copy of these values as extras.
		if (savedInstanceState == null)
		{
			studentName = intent.getStringExtra("StudentName");
			studentID = intent.getIntExtra("StudentID", -1);
			divisionID = intent.getIntExtra("DivisionID", -1);
			divisionName = intent.getStringExtra("DivisionName");
			myInstituteID = intent.getIntExtra("InstituteID", -1);
			studentKey = intent.getStringExtra("StudentKey");
		}
		else
		{
			studentName = savedInstanceState.getString("StudentName");
			studentID = savedInstanceState.getInt("StudentID", -1);
			divisionID = savedInstanceState.getInt("DivisionID", -1);
			divisionName = savedInstanceState.getString("DivisionName");
			myInstituteID = savedInstanceState.getInt("InstituteID", -1);
			studentKey = savedInstanceState.getString("StudentKey");
		}
		
		{
			// Tabs are added in a fixed order (index 0 to 4). onTabChanged, onNewIntent and the
			// initial selection all address them by those indices.
			Intent i = new Intent(MainListTab.this, MainList.class);
			
			i.putExtra("StudentName", studentName);
			i.putExtra("StudentKey", studentKey);
			i.putExtra("StudentID", studentID);
			i.putExtra("DivisionID", divisionID);
			i.putExtra("DivisionName", divisionName);
			i.putExtra("InstituteID", myInstituteID);
			
			Button tabWidget = new Button(this);
			tabWidget.setText(R.string.myphoto);
			// Each indicator button fills the tab strip with weight 1, so the visible tabs share
			// the width equally.
			tabWidget.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) tabWidget.getLayoutParams();
			lParams.weight=1.0f;
			
			{
		        mTab.addTab(mTab.newTabSpec(getResources().getString(R.string.myphoto))
		                .setIndicator(tabWidget)
		                .setContent(i));
			}
		}

		{
			Intent i = new Intent(MainListTab.this, BulletinList.class);
			
			i.putExtra("StudentName", studentName);
			i.putExtra("StudentKey", studentKey);
			i.putExtra("StudentID", studentID);
			i.putExtra("DivisionID", divisionID);
			i.putExtra("DivisionName", divisionName);
			i.putExtra("InstituteID", myInstituteID);
			// ToALL false makes this the division bulletin tab (index 1), while the next tab
			// passes true for the all-school bulletin (index 2).
			i.putExtra("ToALL", false);
			
			Button tabWidget = new Button(this);
			tabWidget.setText(R.string.divisionphoto);
			tabWidget.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) tabWidget.getLayoutParams();
			lParams.weight=1.0f;
			
			{
		        mTab.addTab(mTab.newTabSpec(getResources().getString(R.string.divisionphoto))
		                .setIndicator(tabWidget)
		                .setContent(i));
			}
		}
		
		{
			Intent i = new Intent(MainListTab.this, BulletinList.class);
			
			i.putExtra("StudentName", studentName);
			i.putExtra("StudentKey", studentKey);
			i.putExtra("StudentID", studentID);
			i.putExtra("DivisionID", divisionID);
			i.putExtra("DivisionName", divisionName);
			i.putExtra("InstituteID", myInstituteID);
			i.putExtra("ToALL", true);
			
			Button tabWidget = new Button(this);
			tabWidget.setText(R.string.bulletinphoto);
			tabWidget.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) tabWidget.getLayoutParams();
			lParams.weight=1.0f;
			
			{
		        mTab.addTab(mTab.newTabSpec(getResources().getString(R.string.bulletinphoto))
		                .setIndicator(tabWidget)
		                .setContent(i));
			}
		}
		
		{
			Intent i = new Intent(MainListTab.this, QnaListActivity.class);
			
			i.putExtra("StudentName", studentName);
			i.putExtra("StudentKey", studentKey);
			i.putExtra("StudentID", studentID);
			i.putExtra("InstituteID", myInstituteID);
			
			Button tabWidget = new Button(this);
			tabWidget.setText(R.string.qna);
			tabWidget.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) tabWidget.getLayoutParams();
			lParams.weight=1.0f;
			
			// Bit 1 of Customization hides the Q&A indicator. The tab is still added, so the later
			// tab indices do not shift.
			if ((((AndromedaApplication)MainListTab.this.getApplication()).Customization & 1) == 0)
				tabWidget.setVisibility(Button.VISIBLE);
			
			else
				tabWidget.setVisibility(Button.GONE);
			
			{
		        mTab.addTab(mTab.newTabSpec("Q&A")
		                .setIndicator(tabWidget)
		                .setContent(i));
			}
		}
		
		{
			Intent i = new Intent(MainListTab.this, com.lorriza.buchoeonanis.activity.InfoView.class);
			
			String searchURL = "";

			try
			{
				searchURL = URLEncoder.encode(studentName, "UTF-8");
			}
			catch (Exception ex)
			{
				searchURL = "";
			}			

			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, so 1 is added to get the calendar month for the agenda
			// query.
			int month = c.get(Calendar.MONTH) + 1;
			
			// Relative page address with the student, institute, current year and month as query
			// parameters. InfoView receives it as the URL extra.
			searchURL = "calendarview.php?ilevel=5&name=&returnUrl=&sid=" + studentID + "&iid=" + myInstituteID + "&isReturnable=0&isEditable=0&isMobile=1" + "&year=" + year + "&month=" + month;
			
			i.putExtra("InfoType", 0);
			i.putExtra("ForceBack", true);
			i.putExtra("URL", searchURL);
			
			Button tabWidget = new Button(this);
			tabWidget.setText(R.string.agenda);
			tabWidget.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) tabWidget.getLayoutParams();
			lParams.weight=1.0f;
			
			{
		        mTab.addTab(mTab.newTabSpec("agenda")
		                .setIndicator(tabWidget)
		                .setContent(i));
			}
		}
		
        mTab.setOnTabChangedListener(this); 
        
        // Initial tab: bQna selects 3, bTabBulletin selects 2 when ToALL is set and 1 otherwise,
        // and anything else selects 0.
        if (intent != null)
        {
			if (intent.getBooleanExtra("bQna", false))
			{
				mTab.setCurrentTab(3);
			}
        	else if (intent.getBooleanExtra("bTabBulletin", false))
        	{
        		if (intent.getBooleanExtra("ToALL", false))
        			mTab.setCurrentTab(2);
        		else
        			mTab.setCurrentTab(1);
        	}
        	else
        		mTab.setCurrentTab(0);        	
        }
        // Called directly because no tab change may be reported when the selected tab is already
        // the current one, and the backgrounds and counters still need their first update.
        onTabChanged("");
	}

	@Override
	public void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);

		// Only intents with Refresh set do anything here. Other new intents are ignored.
		boolean bRefresh = intent.getBooleanExtra("Refresh", false);
		boolean bTabBulletin = intent.getBooleanExtra("bTabBulletin", false);
		boolean bToALL = intent.getBooleanExtra("ToALL", false);
		boolean bQna = intent.getBooleanExtra("bQna", false);

		if (bRefresh == true)
		{
			// The toast text is the app name followed by the new-content string.
			Toast.makeText(getApplicationContext(),getResources().getString(R.string.app_name) + getResources().getString(R.string.newcontent), Toast.LENGTH_LONG).show();
			
			if (bQna)
			{
				// Sets the application-wide Q&A refresh flag and then selects tab 3, whichever tab
				// was current. The bulletin and default branches do the same for their own flag
				// and tab.
				if (mTab.getCurrentTab() == 3)
				{
					((AndromedaApplication)MainListTab.this.getApplication()).bRefreshQna = true;
					mTab.setCurrentTab(3);
				}
				else
				{
					((AndromedaApplication)MainListTab.this.getApplication()).bRefreshQna = true;
					mTab.setCurrentTab(3);
				}
			}
			else if (bTabBulletin)				
			{			
				if (bToALL)
				{
					if (mTab.getCurrentTab() == 2)
					{
						((AndromedaApplication)MainListTab.this.getApplication()).bRefreshBulletinToAll = true;
						mTab.setCurrentTab(2);
					}
					else
					{
						((AndromedaApplication)MainListTab.this.getApplication()).bRefreshBulletinToAll = true;
						mTab.setCurrentTab(2);
					}				
				}
				else
				{
					if (mTab.getCurrentTab() == 1)
					{
						((AndromedaApplication)MainListTab.this.getApplication()).bRefreshBulletin = true;
						mTab.setCurrentTab(1);
					}
					else
					{
						((AndromedaApplication)MainListTab.this.getApplication()).bRefreshBulletin = true;
						mTab.setCurrentTab(1);
					}
				}
			}
			else
			{
				if (mTab.getCurrentTab() == 0)
				{
					((AndromedaApplication)MainListTab.this.getApplication()).bRefresh = true;
					mTab.setCurrentTab(0);
				}
				else
				{
					((AndromedaApplication)MainListTab.this.getApplication()).bRefresh = true;
					mTab.setCurrentTab(0);
				}
			}
		}		
	}

	@Override
	public void onTabChanged(String tabId) 
	{
		// Counter mapping: tab 0 uses NEW_TYPE_0, tab 1 NEW_TYPE_1, tab 2 NEW_TYPE_2, tab 3
		// NEW_TYPE_4 and tab 4 NEW_TYPE_5. Each tab shows an "_n" drawable while its counter is
		// positive, and the selected tab uses the variant without "_d".
		SharedPreferences pref = MainListTab.this.getSharedPreferences("BUCHOEONANIS575", 0);
		SharedPreferences.Editor editor = pref.edit();
		
		int	nType0 = pref.getInt("NEW_TYPE_0", 0);
		int	nType1 = pref.getInt("NEW_TYPE_1", 0);
		int	nType2 = pref.getInt("NEW_TYPE_2", 0);
		int	nType4 = pref.getInt("NEW_TYPE_4", 0);
		int nType5 = pref.getInt("NEW_TYPE_5", 0);
		
		// The tabId argument is ignored. The branch is chosen by the current index, so the calls
		// from onCreate and onResume with "" work the same way.
		if (mTab.getCurrentTab() == 0)
		{
			if (nType0 > 0)
				((Button)mTab.getTabWidget().getChildAt(0)).setBackgroundResource(R.drawable.inews_n);
			else
				((Button)mTab.getTabWidget().getChildAt(0)).setBackgroundResource(R.drawable.inews);
			
			if (nType1 > 0)
				((Button)mTab.getTabWidget().getChildAt(1)).setBackgroundResource(R.drawable.bbs2_d_n);
			else
				((Button)mTab.getTabWidget().getChildAt(1)).setBackgroundResource(R.drawable.bbs2_d);

			if (nType2 > 0)
				((Button)mTab.getTabWidget().getChildAt(2)).setBackgroundResource(R.drawable.notice_d_n);
			else
				((Button)mTab.getTabWidget().getChildAt(2)).setBackgroundResource(R.drawable.notice_d);
			
			if (nType4 > 0)
				((Button)mTab.getTabWidget().getChildAt(3)).setBackgroundResource(R.drawable.chat_m_d_n);
			else
				((Button)mTab.getTabWidget().getChildAt(3)).setBackgroundResource(R.drawable.chat_m_d);
			
			if (nType5 > 0)
				((Button)mTab.getTabWidget().getChildAt(4)).setBackgroundResource(R.drawable.scheduletap_d_n);
			else
				((Button)mTab.getTabWidget().getChildAt(4)).setBackgroundResource(R.drawable.scheduletap_d);
			
			// Clears only the selected tab's counter. Its background was just chosen from the
			// value read before this reset.
			editor.putInt("NEW_TYPE_0", 0);
			editor.commit();
		}
		else if (mTab.getCurrentTab() == 1)
		{
			if (nType0 > 0)
				((Button)mTab.getTabWidget().getChildAt(0)).setBackgroundResource(R.drawable.inews_d_n);
			else
				((Button)mTab.getTabWidget().getChildAt(0)).setBackgroundResource(R.drawable.inews_d);

			if (nType1 > 0)
				((Button)mTab.getTabWidget().getChildAt(1)).setBackgroundResource(R.drawable.bbs2_n);
			else
				((Button)mTab.getTabWidget().getChildAt(1)).setBackgroundResource(R.drawable.bbs2);

			
			if (nType2 > 0)
				((Button)mTab.getTabWidget().getChildAt(2)).setBackgroundResource(R.drawable.notice_d_n);
			else
				((Button)mTab.getTabWidget().getChildAt(2)).setBackgroundResource(R.drawable.notice_d);
			
			if (nType4 > 0)
				((Button)mTab.getTabWidget().getChildAt(3)).setBackgroundResource(R.drawable.chat_m_d_n);			
			else
				((Button)mTab.getTabWidget().getChildAt(3)).setBackgroundResource(R.drawable.chat_m_d);
			
			if (nType5 > 0)	
				((Button)mTab.getTabWidget().getChildAt(4)).setBackgroundResource(R.drawable.scheduletap_d_n);
			else
				((Button)mTab.getTabWidget().getChildAt(4)).setBackgroundResource(R.drawable.scheduletap_d);
			
			editor.putInt("NEW_TYPE_1", 0);
			editor.commit();
		}
		else if (mTab.getCurrentTab() == 2)
		{
			if (nType0 > 0)
				((Button)mTab.getTabWidget().getChildAt(0)).setBackgroundResource(R.drawable.inews_d_n);
			else
				((Button)mTab.getTabWidget().getChildAt(0)).setBackgroundResource(R.drawable.inews_d);
			
			if (nType1 > 0)
				((Button)mTab.getTabWidget().getChildAt(1)).setBackgroundResource(R.drawable.bbs2_d_n);
			else
				((Button)mTab.getTabWidget().getChildAt(1)).setBackgroundResource(R.drawable.bbs2_d);

			if (nType2 > 0)
				((Button)mTab.getTabWidget().getChildAt(2)).setBackgroundResource(R.drawable.notice_n);
			else
				((Button)mTab.getTabWidget().getChildAt(2)).setBackgroundResource(R.drawable.notice);
			
			if (nType4 > 0)
				((Button)mTab.getTabWidget().getChildAt(3)).setBackgroundResource(R.drawable.chat_m_d_n);
			else
				((Button)mTab.getTabWidget().getChildAt(3)).setBackgroundResource(R.drawable.chat_m_d);
			
			if (nType5 > 0)	
				((Button)mTab.getTabWidget().getChildAt(4)).setBackgroundResource(R.drawable.scheduletap_d_n);
			else
				((Button)mTab.getTabWidget().getChildAt(4)).setBackgroundResource(R.drawable.scheduletap_d);
			editor.putInt("NEW_TYPE_2", 0);
			editor.commit();
		}
		else if (mTab.getCurrentTab() == 3)
		{
			if (nType0 > 0)
				((Button)mTab.getTabWidget().getChildAt(0)).setBackgroundResource(R.drawable.inews_d_n);
			else
				((Button)mTab.getTabWidget().getChildAt(0)).setBackgroundResource(R.drawable.inews_d);
			
			if (nType1 > 0)
				((Button)mTab.getTabWidget().getChildAt(1)).setBackgroundResource(R.drawable.bbs2_d_n);
			else
				((Button)mTab.getTabWidget().getChildAt(1)).setBackgroundResource(R.drawable.bbs2_d);
	
			if (nType2 > 0)
				((Button)mTab.getTabWidget().getChildAt(2)).setBackgroundResource(R.drawable.notice_d_n);
			else
				((Button)mTab.getTabWidget().getChildAt(2)).setBackgroundResource(R.drawable.notice_d);
	
			if (nType4 > 0)
				((Button)mTab.getTabWidget().getChildAt(3)).setBackgroundResource(R.drawable.chat_m_n);
			else
				((Button)mTab.getTabWidget().getChildAt(3)).setBackgroundResource(R.drawable.chat_m);
			
			if (nType5 > 0)	
				((Button)mTab.getTabWidget().getChildAt(4)).setBackgroundResource(R.drawable.scheduletap_d_n);
			else
				((Button)mTab.getTabWidget().getChildAt(4)).setBackgroundResource(R.drawable.scheduletap_d);
			
			editor.putInt("NEW_TYPE_4", 0);
			editor.commit();
		}
		else 
		{
			if (nType0 > 0)
				((Button)mTab.getTabWidget().getChildAt(0)).setBackgroundResource(R.drawable.inews_d_n);
			else
				((Button)mTab.getTabWidget().getChildAt(0)).setBackgroundResource(R.drawable.inews_d);
			
			if (nType1 > 0)
				((Button)mTab.getTabWidget().getChildAt(1)).setBackgroundResource(R.drawable.bbs2_d_n);
			else
				((Button)mTab.getTabWidget().getChildAt(1)).setBackgroundResource(R.drawable.bbs2_d);
	
			if (nType2 > 0)
				((Button)mTab.getTabWidget().getChildAt(2)).setBackgroundResource(R.drawable.notice_d_n);
			else
				((Button)mTab.getTabWidget().getChildAt(2)).setBackgroundResource(R.drawable.notice_d);
	
			if (nType4 > 0)
				((Button)mTab.getTabWidget().getChildAt(3)).setBackgroundResource(R.drawable.chat_m_d_n);
			else
				((Button)mTab.getTabWidget().getChildAt(3)).setBackgroundResource(R.drawable.chat_m_d);
			
			if (nType5 > 0)	
				((Button)mTab.getTabWidget().getChildAt(4)).setBackgroundResource(R.drawable.scheduletap_n);
			else
				((Button)mTab.getTabWidget().getChildAt(4)).setBackgroundResource(R.drawable.scheduletap);
			
			editor.putInt("NEW_TYPE_5", 0);
			editor.commit();
		}
		
		// Uses the totals read before the reset, so the badge is only rebroadcast if some counter
		// was positive. For example, on tab 0 with NEW_TYPE_0 at 2 and NEW_TYPE_1 at 3, the total
		// 5 triggers setParBadge, which rereads the committed values and sends 3.
		if (nType0 + nType1 + nType2 + nType4 + nType5 > 0)
			setParBadge(pref);
	}
	
	/**
	 * Runs cache maintenance with this activity as the context. onDestroy starts it on its own
	 * thread.
	 */
	public Runnable clean = new Runnable()
	{
		public void run()
		{
			Helper.manageCache(MainListTab.this);
		}
	};
	
	@Override
	public void onDestroy()
	{		
		// Started before super.onDestroy, so cache maintenance runs in parallel with the teardown
		// instead of delaying it.
		Thread thr = new Thread(clean);
		thr.start();
		
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results from any request are ignored.
		if( resultCode != RESULT_OK ) return;

		switch( requestCode )
		{
			case SETTING:
					// An OK result from settings closes this activity. Control then continues into
					// the default case, which only returns.
					finish();

			default:
				return;
		}
	}
}
