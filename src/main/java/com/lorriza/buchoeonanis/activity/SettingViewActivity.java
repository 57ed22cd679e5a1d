/*
 * Runs the settings screen. It loads alarm preferences from a private SharedPreferences file into
 * three checkboxes and two time labels, lets the user edit them, and writes them back only when
 * the save button is pressed. All button clicks go through one onClick dispatcher, which also
 * leads to logout, a bulk photo download and an institute info popup. The download and the info
 * lookup run on worker threads. The download reports progress and results to the UI thread through
 * mMainHandler, whose message codes drive the shared SnsProgress dialog. The student and institute
 * ids come from the launching intent and feed both network lookups.
 */
package com.lorriza.buchoeonanis.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorriza.buchoeonanis.AndromedaApplication;
import com.lorriza.buchoeonanis.DBHandler;
import com.lorriza.buchoeonanis.FCMMessagingService;
import com.lorriza.buchoeonanis.Helper;
import com.lorriza.buchoeonanis.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.NodeList;

public class SettingViewActivity extends Activity implements View.OnClickListener {
	/**
	 * Progress dialog shared by logout, saveall and showInstituteInfo, each of which replaces it
	 * with a new instance. mMainHandler dereferences it, so its messages must only arrive after
	 * one of those methods has set it.
	 */
	SnsProgress mSnsProgress = null;
	private static final int PERMISSION_SAVE = 1001;

	/**
	 * Both stay at -2 when the intent lacks the extra. studentID must be positive for the save-all
	 * section to appear.
	 */
	int myInstituteID = -2, studentID = -2;
	/**
	 * noalarm and nopopupalarm hold the inverse of their stored flags: checked means bGetPush or
	 * bPopupAlarm is false. timealarm maps directly to bTimePush.
	 */
	CheckBox noalarm;
	CheckBox timealarm;
	CheckBox nopopupalarm;

	/**
	 * Labels hold times as "H:MM" or "HH:MM". onClick splits them on the colon to seed the
	 * pickers, with index 0 as the hour and index 1 as the minute, so they must keep that shape.
	 */
	TextView alarmstart;
	TextView alarmend;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		Button btnAlarmstart = (Button) findViewById(R.id.btnAlarmstart);
		btnAlarmstart.setOnClickListener(this);

		Button btnAlarmend = (Button) findViewById(R.id.btnAlarmend);
		btnAlarmend.setOnClickListener(this);

		Button btn = (Button) findViewById(R.id.btnAlarmsetting);
		btn.setOnClickListener(this);
		
		btn = (Button) findViewById(R.id.btnLogout);
		btn.setOnClickListener(this);

		btn = (Button) findViewById(R.id.btnPicAlldown);
		btn.setOnClickListener(this);

		btn = (Button) findViewById(R.id.btnInstituteInfo);
		btn.setOnClickListener(this);

		noalarm = (CheckBox) findViewById(R.id.alarmBox);
		timealarm = (CheckBox) findViewById(R.id.alarmBox2);
		nopopupalarm = (CheckBox) findViewById(R.id.alarmBox3);

		alarmstart = (TextView) findViewById(R.id.btnAlarmstartTime);
		alarmend = (TextView) findViewById(R.id.btnAlarmendTime);

		// Mode 0 is MODE_PRIVATE. When nothing is saved yet, the defaults are push on, timed push
		// off, popup on and 9:00 to 19:00. The same file is written by the save button and cleared
		// on logout.
		SharedPreferences prefs = getSharedPreferences("BUCHOEONANIS575", 0);
		boolean bGetPush = prefs.getBoolean("bGetPush", true);
		boolean bTimePush = prefs.getBoolean("bTimePush", false);
		boolean bPopupAlarm = prefs.getBoolean("bPopupAlarm", true);

		noalarm.setChecked(!bGetPush);
		timealarm.setChecked(bTimePush);
		nopopupalarm.setChecked(!bPopupAlarm);
		
		alarmstart.setText(prefs.getString("alarmstart", "9:00"));
		alarmend.setText(prefs.getString("alarmend", "19:00"));
		
		Intent intent = getIntent();
		studentID = intent.getIntExtra("StudentID", -2);
		myInstituteID = intent.getIntExtra("InstituteID", -2);

		// Any non-positive id, including the -2 default, hides the save-all section.
		if(studentID > 0)
		{
			findViewById(R.id.boxSaveall).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.boxSaveall).setVisibility(View.GONE);
		}

		int uiCustomization = ((AndromedaApplication)getApplication()).Customization;

		// Bit 8 of the customization flags enables the institute info box
		if((uiCustomization & 8)>0)
		{
			findViewById(R.id.boxInfo).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.boxInfo).setVisibility(View.GONE);
		}
		
		// Created in onCreate on the main thread, so handleMessage runs there and may touch views;
		// the save thread posts here instead of touching views itself. Code 0 hides the percent
		// label and closes the dialog, code 1 shows arg1 of arg2 as a percentage, and code 2 shows
		// the bundle's "data" string as a long toast.
		mMainHandler = new Handler(){
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case 0:
					mSnsProgress.tv.setVisibility(View.GONE);
					mSnsProgress.stop();
					break;
				case 1:
					// Integer math with the multiply first: item 3 of 12 gives 3*100/12 = 25. arg2
					// is never zero, because code 1 is only sent inside the download loop, and
					// that loop only runs when files.length - 1 is at least 1.
					int per = msg.arg1 * 100 / msg.arg2;
					mSnsProgress.tv.setText(per + "%");
					break;
				case 2:
					String ret = msg.getData().getString("data");
					Toast.makeText(getApplicationContext(), ret, Toast.LENGTH_LONG).show();
					break;
				}
			}
		};

		// Toggling "no alarm" enables or disables the timed-alarm, popup and time controls
		// together. Their checked values are kept and still saved. This is a click listener, so
		// programmatic setChecked calls do not trigger it.
		noalarm.setOnClickListener(v -> {
			if (noalarm.isChecked())
			{
				timealarm.setEnabled(false);
				nopopupalarm.setEnabled(false);
				alarmstart.setEnabled(false);
				alarmend.setEnabled(false);

				Button b = (Button) findViewById(R.id.btnAlarmstart);
				b.setEnabled(false);
				b = (Button) findViewById(R.id.btnAlarmend);
				b.setEnabled(false);
			}
			else
			{
				timealarm.setEnabled(true);
				nopopupalarm.setEnabled(true);
				alarmstart.setEnabled(true);
				alarmend.setEnabled(true);

				Button b = (Button) findViewById(R.id.btnAlarmstart);
				b.setEnabled(true);
				b = (Button) findViewById(R.id.btnAlarmend);
				b.setEnabled(true);
			}
		});

		// Applies the same disabled state on entry when push is off, because the listener above
		// only reacts to later user clicks.
		if(!bGetPush)
		{
			timealarm.setEnabled(false);
			nopopupalarm.setEnabled(false);
			alarmstart.setEnabled(false);
			alarmend.setEnabled(false);

			Button b = (Button) findViewById(R.id.btnAlarmstart);
			b.setEnabled(false);
			b = (Button) findViewById(R.id.btnAlarmend);
			b.setEnabled(false);
		}
	}

	/**
	 * Although declared after onCreate, the field initializer sets it to null at construction,
	 * before onCreate assigns the real handler.
	 */
	private Handler mMainHandler = null;

	/**
	 * Deletes children depth-first and then the directory itself, because File.delete fails on a
	 * non-empty directory. Returns false at the first child that cannot be deleted and leaves the
	 * rest in place. Also returns false for null or for a path that is neither directory nor file,
	 * such as one that does not exist.
	 */
	static public boolean deleteDir(File dir) {
		if (dir!=null && dir.isDirectory())
		{
				String[] children = dir.list();
				for (String aChildren : children)
				{
					boolean success = deleteDir(new File(dir, aChildren));
					if (!success) {
						return false;
					}
				}
				return dir.delete();
		}
		else if(dir!= null && dir.isFile())
		{
			return dir.delete();
		}
		else
		{
			return false;
		}
	}

	/**
	 * Empties the app cache directory. The deleteDir result and any exception are ignored, so a
	 * partial delete goes unreported.
	 */
	public static void deleteCache(Context context) {
		try {
			File dir = context.getCacheDir();
			deleteDir(dir);
		} catch (Exception e) { e.printStackTrace();}
	}
	
	/**
	 * Writes the picked start time into the label on every change, zero-padded: 7 h 5 min becomes
	 * "07:05". The label is the only store until the save button is pressed.
	 */
	private TimePicker.OnTimeChangedListener startlistener = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker view, int hour, int minute) {
            String strHour = hour + "";
            String strMinute = minute + "";
            if (hour < 10) {
                strHour = "0" + strHour;
            }
            if (minute < 10) {
                strMinute = "0" + strMinute;
            }
    		alarmstart.setText(strHour + ":" + strMinute);
        }
    };

	/**
	 * Same as startlistener, but for the end label.
	 */
	private TimePicker.OnTimeChangedListener endlistener = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker view, int hour, int minute) {
            String strHour = hour + "";
            String strMinute = minute + "";
            if (hour < 10) {
                strHour = "0" + strHour;
            }
            if (minute < 10) {
                strMinute = "0" + strMinute;
            }
    		alarmend.setText(strHour + ":" + strMinute);
        }
    };

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnAlarmstart)
		{
			String[] alarmtime = alarmstart.getText().toString().split(":");

			// Reuses the group-add dialog layout as a container and hides its text field, so only
			// the picker added below is shown.
			LinearLayout linear = (LinearLayout)View.inflate(SettingViewActivity.this,
	                R.layout.groupadd_dialog, null);
	        linear.findViewById(R.id.et_content).setVisibility(View.GONE);

	        TimePicker timerpick = new TimePicker(this);
	        // setHour and setMinute exist from API 23; older releases only have setCurrentHour and
	        // setCurrentMinute.
	        if (android.os.Build.VERSION.SDK_INT >= 23)
			{
	            timerpick.setHour(Integer.parseInt(alarmtime[0]));
	            timerpick.setMinute(Integer.parseInt(alarmtime[1]));
			}
	        else
			{
	            timerpick.setCurrentHour(Integer.parseInt(alarmtime[0]));
	            timerpick.setCurrentMinute(Integer.parseInt(alarmtime[1]));
			}
	        linear.addView(timerpick);
	        timerpick.setOnTimeChangedListener(startlistener);
	        // The positive button needs no action, because the listener has already updated the
	        // label on each change.
	        new AlertDialogBuilder(SettingViewActivity.this).setView(linear).setPositiveButton(
	                getResources().getString(R.string.confirm),
	                (dialog, whichButton) -> {
	                })
	                .show();

			// show() does not block, so these run as soon as the dialog opens. Opening a picker
			// turns timed alarms on and clears "no alarm" on screen only, not in storage.
			noalarm.setChecked(false);
			timealarm.setChecked(true);
		}
		else if(v.getId() == R.id.btnAlarmend)
		{
			// Same flow as the start-time branch, writing to the end label through endlistener.
			String[] alarmtime = alarmend.getText().toString().split(":");

			LinearLayout linear = (LinearLayout)View.inflate(SettingViewActivity.this,
	                R.layout.groupadd_dialog, null);
	        linear.findViewById(R.id.et_content).setVisibility(View.GONE);

	        TimePicker timerpick = new TimePicker(this);
	        if (android.os.Build.VERSION.SDK_INT >= 23)
			{
	            timerpick.setHour(Integer.parseInt(alarmtime[0]));
	            timerpick.setMinute(Integer.parseInt(alarmtime[1]));
			}
	        else
			{
	            timerpick.setCurrentHour(Integer.parseInt(alarmtime[0]));
	            timerpick.setCurrentMinute(Integer.parseInt(alarmtime[1]));
			}
	        linear.addView(timerpick);
	        timerpick.setOnTimeChangedListener(endlistener);
	        new AlertDialogBuilder(SettingViewActivity.this).setView(linear).setPositiveButton(
	                getResources().getString(R.string.confirm),
	                (dialog, whichButton) -> {
	                })
	                .show();

			noalarm.setChecked(false);
			timealarm.setChecked(true);
		}
		else if(v.getId() == R.id.btnAlarmsetting)
		{
			// Stores the inverse of the two "no" checkboxes so the flags keep their positive
			// meaning. commit writes synchronously before the toast and finish.
			SharedPreferences prefs = getSharedPreferences("BUCHOEONANIS575", 0);
			SharedPreferences.Editor prefsPrivateEditor = prefs.edit();

			prefsPrivateEditor.putBoolean("bGetPush", !noalarm.isChecked());
			prefsPrivateEditor.putBoolean("bTimePush", timealarm.isChecked());
			prefsPrivateEditor.putBoolean("bPopupAlarm", !nopopupalarm.isChecked());

			prefsPrivateEditor.putString("alarmstart", this.alarmstart.getText().toString());
			prefsPrivateEditor.putString("alarmend", this.alarmend.getText().toString());
			prefsPrivateEditor.commit();

			Toast.makeText(SettingViewActivity.this, getResources().getString(R.string.saved),
					Toast.LENGTH_SHORT).show();
			finish();
		}
		else if(v.getId() == R.id.btnLogout)
		{
			this.logout();
		}
		else if(v.getId() == R.id.btnPicAlldown)
		{
			this.saveall();
		}
		else if(v.getId() == R.id.btnInstituteInfo)
		{
			this.showInstituteInfo();
		}
	}
	/**
	 * Asks for confirmation first. On confirm, it wipes the cache, the app user data and the
	 * preference file on the UI thread, unregisters push messaging, and finishes with RESULT_OK so
	 * the caller can react. Cancel only dismisses the dialog.
	 */
	public void logout()
	{
		new AlertDialogBuilder(SettingViewActivity.this)
				.setTitle("Warning")
				.setMessage(getResources().getString(R.string.reallydelete))
				.setPositiveButton(getResources().getString(R.string.confirm),
						(dialog, whichButton) -> {

							mSnsProgress = new SnsProgress(SettingViewActivity.this);
							mSnsProgress.start();
							deleteCache(getApplicationContext());
							((ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData();
							SharedPreferences prefs= getSharedPreferences("BUCHOEONANIS575", 0);
							SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
							prefsPrivateEditor.clear();
							prefsPrivateEditor.commit();
							FCMMessagingService.Unregister();
							mSnsProgress.stop();

							setResult(Activity.RESULT_OK, new Intent());
							finish();

							dialog.dismiss();
						})
				.setNegativeButton(getResources().getString(R.string.cancel),
						(dialog, whichButton) -> {
							dialog.dismiss();
						}).show();
	}
	/**
	 * Up to API 29, writing to shared Pictures needs WRITE_EXTERNAL_STORAGE. When that permission
	 * is missing, this call only requests it and returns, so the save runs on a later tap once it
	 * is granted. Above 29 the same dialog and worker run without a permission check.
	 */
	public void saveall()
	{
		if (android.os.Build.VERSION.SDK_INT <= 29)
		{
			if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
			{
				ActivityCompat.requestPermissions( this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_SAVE);
			}
			else
			{
				new AlertDialogBuilder(SettingViewActivity.this)
						.setTitle("Warning")
						.setMessage(getResources().getString(R.string.asksaveall))
						.setPositiveButton(getResources().getString(
								R.string.confirm), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								// The dialog must exist and its percent label must be visible
								// before the thread starts, because mMainHandler messages
								// dereference mSnsProgress.tv.
								mSnsProgress = new SnsProgress(SettingViewActivity.this);
								mSnsProgress.start();
								mSnsProgress.tv.setVisibility(View.VISIBLE);

								Thread saveThread = new Thread(new Runnable(){
									public void run()
									{
										// Fetches this institute and student's server file names
										// as one string separated by "<br>".
										String filelist = DBHandler.ReadFileList("http://dbserver.example", myInstituteID, studentID);

										String[] files = filelist.split("<br>");

										int failed = 0;
										// Covers every element except the last. The same count,
										// files.length - 1, is the progress total, so a
										// single-element list downloads nothing and sends no
										// progress message.
										for(int i = 0; i < files.length - 1; i++)
										{
											// Progress is posted before each download, so it
											// reflects the item being started: with 4 items, the
											// first message shows 25%.
											Message msg = mMainHandler.obtainMessage();
											msg.arg1 = i + 1;
											msg.arg2 = files.length - 1;
											msg.what = 1;
											mMainHandler.sendMessage(msg);

											String filename = files[i];
											String url = "http://images.example/imagebackup/" + filename;

											// The local name is the current time in milliseconds.
											// The 300 ms pause at the end of each successful
											// iteration keeps consecutive names apart.
											String m_fileName = String.valueOf(System.currentTimeMillis()) + ".jpg";

											// Builds a folder under public Pictures named after
											// the app with today's date in yyyyMMdd appended. Only
											// the pre-29 path writes there; the MediaStore path
											// uses Pictures/app name with no date.
											SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
											String strDate = format.format(new Date());
											String strtopPath = Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES) + "/" + getResources().getString(R.string.app_name) + strDate;

											File tmpdir = new File(strtopPath);
											if (!tmpdir.isDirectory())
											{
												tmpdir.mkdirs();
											}

											FileOutputStream fos = null;
											File file;
											InputStream in = null;

											Uri tmpUri = Uri.fromFile(new File(strtopPath, m_fileName));
											file = new File(tmpUri.getPath());

											try {
												// Within this outer branch, only API 29 takes the
												// MediaStore route: insert a row, stream the bytes
												// into its URI, then update it with empty values.
												// Exceptions inside the inner try are printed and
												// not counted as failures; only exceptions outside
												// it reach the outer catch and count.
												if (android.os.Build.VERSION.SDK_INT >= 29)
												{
													in = new URL(url).openStream();
													ContentValues values = new ContentValues();
													values.put(MediaStore.Images.Media.DISPLAY_NAME, m_fileName);
													values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
													values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + getResources().getString(R.string.app_name));

													ContentResolver resolver = getContentResolver();
													Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

													try {
														OutputStream stream = resolver.openOutputStream(uri);

														Helper.imageCopy(in, stream);
														stream.close();

														values.clear();
														resolver.update(uri, values, null, null);

													} catch (Exception e1) {
														e1.printStackTrace();
													}

													in.close();
												}
												else
												{
													in = new URL(url).openStream();
													// Before API 29 the image is written straight into
													// the dated folder, registered in MediaStore by
													// absolute path, and announced with a media-scan
													// broadcast so galleries list it.
													fos = new FileOutputStream(file);

													Helper.imageCopy(in, fos);

													ContentValues v = new ContentValues();
													v.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
													v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
													v.put(MediaStore.Images.Media.TITLE, getResources().getString(R.string.app_name));
													getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);

													sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, tmpUri));

													fos.flush();
													in.close();
													fos.close();
												}
											} catch (Exception e) {
												// A failed item is counted and skips the pause. The
												// finally block still runs first and closes
												// whichever streams were opened, ignoring close
												// errors.
												failed++;
												continue;
											}
											finally {
												if(in != null) {
													try {
														in.close();
													} catch (IOException e) {
													}
												}

												if(fos != null)
												{
													try {
														fos.close();
													} catch (IOException e) {
													}
												}
											}

											try {
												// Spaces successful downloads at least 300 ms apart.
												Thread.sleep(300);
											} catch (InterruptedException e) {
											}
 										}

										// The failure toast is posted before code 0, and the
										// handler processes messages in order, so the toast
										// appears as the dialog closes. Code 0 is sent even when
										// every item failed.
										if (failed > 0)
										{
											Message fail = mMainHandler.obtainMessage(2);
											fail.getData().putString("data", getResources().getString(R.string.savefail));
											mMainHandler.sendMessage(fail);
										}
										mMainHandler.sendEmptyMessage(0);
									}
								});
								saveThread.start();

								dialog.dismiss();
							}
						}).setNegativeButton(getResources().getString(
								R.string.cancel), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
			}
		}
		else
		{
			// Above API 29 this runs the same confirmation and worker as the branch above, minus
			// the permission check. Changes to one copy need matching changes in the other.
			new AlertDialogBuilder(SettingViewActivity.this)
					.setTitle("Warning")
					.setMessage(getResources().getString(R.string.asksaveall))
					.setPositiveButton(getResources().getString(
							R.string.confirm), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							mSnsProgress = new SnsProgress(SettingViewActivity.this);
							mSnsProgress.start();
							mSnsProgress.tv.setVisibility(View.VISIBLE);

							// Same worker as the first copy: it fetches the list, posts progress
							// before each item, counts failures, pauses 300 ms between successes,
							// then posts the optional failure toast and code 0.
							Thread saveThread = new Thread(new Runnable(){
								public void run()
								{
									String filelist = DBHandler.ReadFileList("http://dbserver.example", myInstituteID, studentID);

									String[] files = filelist.split("<br>");

									int failed = 0;
									for(int i = 0; i < files.length - 1; i++)
									{
										Message msg = mMainHandler.obtainMessage();
										msg.arg1 = i + 1;
										msg.arg2 = files.length - 1;
										msg.what = 1;
										mMainHandler.sendMessage(msg);

										String filename = files[i];
										String url = "http://images.example/imagebackup/" + filename;

										String m_fileName = String.valueOf(System.currentTimeMillis()) + ".jpg";

										SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
										String strDate = format.format(new Date());
										String strtopPath = Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES) + "/" + getResources().getString(R.string.app_name) + strDate;

										File tmpdir = new File(strtopPath);
										if (!tmpdir.isDirectory())
										{
											tmpdir.mkdirs();
										}

										FileOutputStream fos = null;
										File file;
										InputStream in = null;

										Uri tmpUri = Uri.fromFile(new File(strtopPath, m_fileName));
										file = new File(tmpUri.getPath());

										try {
											if (android.os.Build.VERSION.SDK_INT >= 29)
											{
												in = new URL(url).openStream();
												ContentValues values = new ContentValues();
												values.put(MediaStore.Images.Media.DISPLAY_NAME, m_fileName);
												values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
												values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + getResources().getString(R.string.app_name));

												ContentResolver resolver = getContentResolver();
												Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

												try {
													OutputStream stream = resolver.openOutputStream(uri);

													Helper.imageCopy(in, stream);
													stream.close();

													values.clear();
													resolver.update(uri, values, null, null);

												} catch (Exception e1) {
													e1.printStackTrace();
												}

												in.close();
											}
											else
											{
												in = new URL(url).openStream();
												fos = new FileOutputStream(file);

												Helper.imageCopy(in, fos);

												ContentValues v = new ContentValues();
												v.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
												v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
												v.put(MediaStore.Images.Media.TITLE, getResources().getString(R.string.app_name));
												getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);

												sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, tmpUri));

												fos.flush();
												in.close();
												fos.close();
											}
										} catch (Exception e) {
											failed++;
											continue;
										}
										finally {
											if(in != null) {
												try {
													in.close();
												} catch (IOException e) {
												}
											}

											if(fos != null)
											{
												try {
													fos.close();
												} catch (IOException e) {
												}
											}
										}

										try {
											Thread.sleep(300);
										} catch (InterruptedException e) {
										}
									}

									if (failed > 0)
									{
										Message fail = mMainHandler.obtainMessage(2);
										fail.getData().putString("data", getResources().getString(R.string.savefail));
										mMainHandler.sendMessage(fail);
									}
									mMainHandler.sendEmptyMessage(0);
								}
							});
							saveThread.start();

							dialog.dismiss();
						}
					}).setNegativeButton(getResources().getString(
							R.string.cancel), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		}
	}
	/**
	 * Loads the institute info text on a worker thread and shows it in a dialog on the UI thread,
	 * with the progress dialog covering the wait.
	 */
	public void showInstituteInfo()
	{
		mSnsProgress = new SnsProgress(SettingViewActivity.this);
		mSnsProgress.start();

		Thread t = new Thread(() -> {
			// The network call stays off the UI thread. Its result is XML text, which is parsed
			// into row nodes below.
			String result = DBHandler.SelectInstituteInfoOnlyByID("http://dbserver.example", myInstituteID, 5);

			NodeList rowlist = Helper.getXMLNodeList(result);

			// Takes the value of the first row's attribute at index 2 as the message. A null or
			// empty row list gives an empty dialog message.
			final String f_instinfomessage = (rowlist != null && rowlist.getLength() != 0 ?
					rowlist.item(0).getAttributes().item(2).getNodeValue() :
					"");

			// Dialogs must be built on the UI thread, so the result is handed back through
			// runOnUiThread, which also stops the progress dialog.
			runOnUiThread(new Runnable() {
				public void run() {
					mSnsProgress.stop();

					new AlertDialogBuilder(SettingViewActivity.this)
							.setTitle(getResources().getString(R.string.instinfo))
							.setMessage(f_instinfomessage)
							.setPositiveButton(getResources().getString(R.string.confirm), null)
							.show();
				}
			});
		});
		t.start();
	}
}
