/*
 * Receives Firebase push data messages, filters them by the user's saved settings, and turns each
 * one into a notification, an activity launch, a toast, a popup or a token removal.
 * onMessageReceived reads the numeric "type", the "ct" and "aid" identifiers and the "message"
 * text. It drops the push when pushes are off or the clock is outside the saved window, bumps an
 * unread counter in the BUCHOEONANIS575 preferences, and refreshes the launcher badge. It then
 * scans the running tasks to see whether the app is absent, backgrounded or in front, and passes a
 * matching code to handleMessage. handleMessage builds the intent or notification and may raise
 * refresh flags on the shared application object; Unregister removes the device token from the
 * server.
 */
package com.lorriza.buchoeonanis;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.lorriza.buchoeonanis.activity.Intro;
import com.lorriza.buchoeonanis.activity.MainListTab;
import com.lorriza.buchoeonanis.activity.MainTab;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class FCMMessagingService extends FirebaseMessagingService {
	/**
	 * The only notification id used by every notify call here, so each new push replaces the
	 * previous one in the tray instead of stacking beside it.
	 */
	public static final int NEW_MESSAGE = 10575;
	/**
	 * Shared by all instances of the service. Firebase delivers onMessageReceived off the main
	 * thread, and a Toast needs a thread with a Looper, so showMessage hands the text and context
	 * to this handler instead of creating the toast itself.
	 */
	private static Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The cast relies on showMessage being the only sender in this class; a message whose
			// obj is not this Hashtable would throw ClassCastException here.
			Hashtable<String, Object> data = (Hashtable<String, Object>) msg.obj;
			String message = (String)data.get("message");
			Context context = (Context)data.get("context");
			Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
			toast.show();
		}
	};

	private String title;
	private String msg;

	@Override
	public void onMessageReceived(RemoteMessage message) {
		// noti에 필요한 자료 생성..
		int type = 3000;
		// type stays 3000 when the data has no "type" key or it is not a number, because parseInt
		// of null or of bad text throws and is swallowed. No case below matches 3000, so such a
		// push passes the preference checks and then ends silently.
		try{
			type = Integer.parseInt( message.getData().get("type") );
		}catch(Exception e){};

		Context context = getApplication().getApplicationContext();
		// ct and aid are forwarded untouched as intent extras so the opened screen can find the
		// item; either may be null when the push omits it.
		String ct = message.getData().get("ct");
		String aid = message.getData().get("aid");
		ActivityManager am = (ActivityManager)context.getSystemService(ACTIVITY_SERVICE);
		// Fetched once and reused by every case below to learn whether any task belongs to this
		// package and which activity sits on top of it.
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(Integer.MAX_VALUE);

		// Mode 0 is MODE_PRIVATE. The same file name also serves as the notification channel id
		// further down.
		SharedPreferences pref = getSharedPreferences("BUCHOEONANIS575", 0);
		// Only levels 2 and 5 receive the board, bulletin, QnA and type-99 pushes; types 50, 60
		// and 10000 ignore the level, and a missing level reads as 0.
		int iLevel = pref.getInt("iLevel", 0);
		// bGetPush defaults to true, so pushes are handled until the setting is explicitly saved
		// as false.
		if(!pref.getBoolean("bGetPush", true))
			return;
		// Quiet-hours filter, active only when bTimePush was saved as true.
		if(pref.getBoolean("bTimePush", false)){
			Calendar calendar = Calendar.getInstance();
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int min = calendar.get(Calendar.MINUTE);
			String alarmstart = pref.getString("alarmstart", "9:00");
			String[] sptStart = alarmstart.split(":");
			String alarmend = pref.getString("alarmend", "19:00");
			String[] sptEnd = alarmend.split(":");
			// Times are packed as hour*100+minute, so 14:35 becomes 1435 and the default window
			// runs from 900 to 1900. Both ends are inclusive, so a push at exactly 9:00 or 19:00
			// still passes. The comparison is linear within one day: with a start later than the
			// end, no time of day passes. A stored value without a colon or with non-digits makes
			// the [1] index or parseInt throw here.
			int now = hour*100+min;
			if(now < Integer.parseInt(sptStart[0])*100+Integer.parseInt(sptStart[1]))
				return;
			if(now > Integer.parseInt(sptEnd[0])*100+Integer.parseInt(sptEnd[1]))
				return;
		}
		// One editor is shared by all cases. Each case commits before calling a badge method,
		// because the badge reads the counters back from pref and must already see this push's
		// increment.
		SharedPreferences.Editor editor = pref.edit();
		String strMsg = message.getData().get("message");
		// Cases 0, 1, 2, 4 and 6 follow one pattern: bump a counter, refresh the badge, then call
		// handleMessage with type*10+n. n is 1 when no app task exists, 2 when the app has a task
		// but is backgrounded, 3 when it is in front with MainListTab on top, and 5 when it is in
		// front on another screen. Case 6 reuses the codes of case 0. Types 3 and 5 have no case
		// and are ignored.
		switch (type) {//게시판안뜸.(공지사항안뜸), 게시글안뜸, 게시판팝업, 공지사항팝업, msg업데이트안뜸, 기능안뜸, 기능팝업, 푸시
			case 0:// 게시판업데이트
				if(iLevel ==2||iLevel==5){

					// For example, a stored 4 becomes 5, and the badge sum computed by setParBadge
					// grows by one.
					editor.putInt("NEW_TYPE_0", pref.getInt("NEW_TYPE_0", 0)+1);
					editor.commit();
					setParBadge(context, pref);

					boolean bMyFront = false;
					// Only the first task whose base activity lies in this package is examined;
					// the loop breaks right after it, wherever it sits in the list.
					Iterator<ActivityManager.RunningTaskInfo> iter = list.iterator();
					while( iter.hasNext() ){
						ActivityManager.RunningTaskInfo rti = iter.next();
						if(rti.baseActivity.getClassName().startsWith(context.getPackageName())){
							// Once an app task exists, Foreground decides between background and
							// front; the task's top activity is consulted only in the front case.
							if(Foreground.get().isBackground()){
								bMyFront = true;
								handleMessage(2, ct, aid, strMsg);
							}else{
								bMyFront = true;
								// This is a prefix match, so any class whose name starts with the
								// MainListTab path counts as the list screen.
								if(rti.topActivity.getClassName().startsWith(context.getPackageName()+".activity.MainListTab")){
									handleMessage(3, ct, aid, strMsg);
								}else{
									handleMessage(5, ct, aid, strMsg);
								}
							}
							break;
						}
					}
					// No task of this package was found, which leads to the code-1 notification
					// that opens Intro.
					if(!bMyFront)
						handleMessage(1, ct, aid, strMsg);
				}
			break;
			// Same flow as case 0, but counted under NEW_TYPE_1 and dispatched to codes 11, 12, 13
			// and 15.
			case 1:
				if(iLevel ==2||iLevel==5){
					editor.putInt("NEW_TYPE_1", pref.getInt("NEW_TYPE_1", 0)+1);
					editor.commit();
					setParBadge(context, pref);

					boolean bMyFront = false;
					Iterator<ActivityManager.RunningTaskInfo> iter = list.iterator();
					while( iter.hasNext() ){
						ActivityManager.RunningTaskInfo rti = iter.next();
						if(rti.baseActivity.getClassName().startsWith(context.getPackageName())){
							if(Foreground.get().isBackground()){
								bMyFront = true;
								handleMessage(12, ct, aid, strMsg);
							}else{
								bMyFront = true;
								if(rti.topActivity.getClassName().startsWith(context.getPackageName()+".activity.MainListTab")){
									handleMessage(13, ct, aid, strMsg);
								}else{
									handleMessage(15, ct, aid, strMsg);
								}
							}
							break;
						}
					}
					if(!bMyFront)
						handleMessage(11, ct, aid, strMsg);
				}
			break;
			// Same flow, counted under NEW_TYPE_2 and dispatched to codes 21, 22, 23 and 25.
			case 2:
				if(iLevel ==2||iLevel==5){
					editor.putInt("NEW_TYPE_2", pref.getInt("NEW_TYPE_2", 0)+1);
					editor.commit();
					setParBadge(context, pref);

					boolean bMyFront = false;
					Iterator<ActivityManager.RunningTaskInfo> iter = list.iterator();
					while( iter.hasNext() ){
						ActivityManager.RunningTaskInfo rti = iter.next();
						if(rti.baseActivity.getClassName().startsWith(context.getPackageName())){
							if(Foreground.get().isBackground()){
								bMyFront = true;
								handleMessage(22, ct, aid, strMsg);
							}else{
								bMyFront = true;
								if(rti.topActivity.getClassName().startsWith(context.getPackageName()+".activity.MainListTab")){
									handleMessage(23, ct, aid, strMsg);
								}else{
									handleMessage(25, ct, aid, strMsg);
								}
							}
							break;
						}
					}
					if(!bMyFront)
						handleMessage(21, ct, aid, strMsg);
				}
			break;
			// Same flow, counted under NEW_TYPE_4 and dispatched to codes 41, 42, 43 and 45.
			case 4:
				if(iLevel ==2||iLevel==5){
					editor.putInt("NEW_TYPE_4", pref.getInt("NEW_TYPE_4", 0)+1);
					editor.commit();
					setParBadge(context, pref);

					boolean bMyFront = false;
					Iterator<ActivityManager.RunningTaskInfo> iter = list.iterator();
					while( iter.hasNext() ){
						ActivityManager.RunningTaskInfo rti = iter.next();
						if(rti.baseActivity.getClassName().startsWith(context.getPackageName())){
							if(Foreground.get().isBackground()){
								bMyFront = true;
								handleMessage(42, ct, aid, strMsg);
							}else{
								bMyFront = true;
								if(rti.topActivity.getClassName().startsWith(context.getPackageName()+".activity.MainListTab")){
									handleMessage(43, ct, aid, strMsg);
								}else{
									handleMessage(45, ct, aid, strMsg);
								}
							}
							break;
						}
					}
					if(!bMyFront)
						handleMessage(41, ct, aid, strMsg);
				}
			break;
			case 6:// 게시판업데이트(의견 달때)
				// Marks this service instance so that ShowPopup passes bFeedbackRe=true.
				// Everything after this is identical to case 0, including the NEW_TYPE_0 counter
				// and codes 1 to 5.
				bFeedbackRe = true;
				if(iLevel ==2||iLevel==5){
					editor.putInt("NEW_TYPE_0", pref.getInt("NEW_TYPE_0", 0)+1);
					editor.commit();
					setParBadge(context, pref);

					boolean bMyFront = false;
					Iterator<ActivityManager.RunningTaskInfo> iter = list.iterator();
					while( iter.hasNext() ){
						ActivityManager.RunningTaskInfo rti = iter.next();
						if(rti.baseActivity.getClassName().startsWith(context.getPackageName())){
							if(Foreground.get().isBackground()){
								bMyFront = true;
								handleMessage(2, ct, aid, strMsg);
							}else{
								bMyFront = true;
								if(rti.topActivity.getClassName().startsWith(context.getPackageName()+".activity.MainListTab")){
									handleMessage(3, ct, aid, strMsg);
								}else{
									handleMessage(5, ct, aid, strMsg);
								}
							}
							break;
						}
					}
					if(!bMyFront)
						handleMessage(1, ct, aid, strMsg);
				}
			break;
			// No level check, no counter and no badge update here: the message text is always
			// posted as a notification that opens Intro with no extras.
			case 50:// 공지사항에서 왔을경우(msg만 뛰우고 다른거 새로하지 않음)
				pref.getBoolean("bPopupAlarm", true);
				{
					// NEW_TASK is needed because the activity is started from outside any activity
					// context.
					Intent i = new Intent(getApplicationContext(), Intro.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
					NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
					Notification notification;
					// Below Android O the builder takes no channel. From O on, every notification
					// must name a channel, so the high-importance channel is registered before
					// building, under the same id each time.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
						notification = new NotificationCompat.Builder(getApplicationContext())
								.setContentTitle(getResources().getString(R.string.app_name))
								.setContentText(strMsg)
								.setSmallIcon(R.drawable.icon)
								.setContentIntent(pending).build();
					} else {
						int importance = NotificationManager.IMPORTANCE_HIGH;
						NotificationChannel mChannel = new NotificationChannel("BUCHOEONANIS575", getResources().getString(R.string.app_name), importance);
						manager.createNotificationChannel(mChannel);
						notification = new NotificationCompat.Builder(getApplicationContext(), mChannel.getId())
								.setContentTitle(getResources().getString(R.string.app_name))
								.setContentText(strMsg)
								.setSmallIcon(R.drawable.icon)
								.setContentIntent(pending).setPriority(Notification.PRIORITY_HIGH).setAutoCancel(true)
								.build();
					}
					// These fields are set after build so that auto-cancel, the default sound and
					// vibration also apply on the pre-O path, whose builder set none of them. The
					// pattern means wait 200 ms, vibrate 200 ms, pause 600 ms, then vibrate 600
					// ms.
					notification.flags|= Notification.FLAG_AUTO_CANCEL;
					notification.defaults |= Notification.DEFAULT_SOUND;
					notification.vibrate = new long[]{200, 200, 600, 600};
					manager.notify(NEW_MESSAGE, notification);
				}
			break;
			case 60://1:1팝업(인테런트로 가지않음.)
				// ct is parsed again as an int to pick the counter. 0 or 1 adds to NEW_QNA, and 2
				// or 3 adds to NEW_REPLY. A missing or non-numeric ct counts as 0. Any other
				// number changes neither counter, but the commit and the badge broadcast still
				// run.
				int ct0 = 0;
				try{
					ct0 = Integer.parseInt( message.getData().get("ct") );
				}catch(Exception e){};
				if(ct0==0||ct0==1){
					editor.putInt("NEW_QNA", pref.getInt("NEW_QNA", 0)+1);
				}else if(ct0==2||ct0==3){
					editor.putInt("NEW_REPLY", pref.getInt("NEW_REPLY", 0)+1);
				}
				editor.commit();
				String smsg = message.getData().get("message");
				// Here the badge is NEW_QNA+NEW_REPLY; for example, 2 questions and 1 reply give
				// 3. It replaces whatever count setParBadge last broadcast.
				setInstBadge(context, pref);
				boolean bMyFront = false;
				// only counts as in front when the app's task is the topmost one
				int taskIndex = 0;
				// taskIndex counts the tasks of other packages that come before this app's first
				// task. The loop still stops at that first match, so a match at index 1 ends the
				// scan with bMyFront still false.
				Iterator<ActivityManager.RunningTaskInfo> iter = list.iterator();
				while( iter.hasNext() ){
					ActivityManager.RunningTaskInfo rti = iter.next();
					if(!rti.baseActivity.getClassName().startsWith(context.getPackageName())){
						taskIndex++;
						continue;
					}
					if(taskIndex == 0){
						bMyFront = true;
						// When MainTab is on top, the toast shows and MainTab is brought forward
						// again. CLEAR_TOP together with SINGLE_TOP reuses the existing instance
						// and removes the activities above it, instead of stacking a new one.
						if(rti.topActivity.getClassName().startsWith(context.getPackageName()+".activity.MainTab")){
							showMessage(context, smsg);
							Intent i = new Intent(this, MainTab.class);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(i);
						}else{
							showMessage(context, smsg);
						}
					}
					break;
				}
				if(!bMyFront){
					// The app is not in front: vibrate once with the shared pattern (-1 means no
					// repeat), play the default notification sound if the device has one,
					// optionally open PopupNoti, and post the notification as well.
					Vibrator v = (Vibrator)getSystemService(VIBRATOR_SERVICE);
					v.vibrate(new long[]{200, 200, 600, 600}, -1);
					
					Uri notify = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					Ringtone ring = RingtoneManager.getRingtone(getApplicationContext(), notify);
					if (ring != null) {
						ring.play();
					}
					// 팝업 뛰울지 체크.

					if (pref.getBoolean("bPopupAlarm", true)){
						// 기본 팝업 모달화면 출력
						Intent popupIntent = new Intent(getApplicationContext(), PopupNoti.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// what=60 tells PopupNoti which kind of push this is; only the text is
						// passed, with no ct or aid.
						popupIntent.putExtra("what", 60);
						popupIntent.putExtra("message", smsg);
						getApplicationContext().startActivity(popupIntent);
					}

					// Unlike the board codes, this notification opens Intro with no extras.
					Intent i = new Intent(getApplicationContext(), Intro.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
					NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
					Notification notification;
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
						notification = new NotificationCompat.Builder(getApplicationContext())
								.setContentTitle(getResources().getString(R.string.app_name))
								.setContentText(smsg)
								.setSmallIcon(R.drawable.icon)
								.setContentIntent(pending).build();
					} else {
						int importance = NotificationManager.IMPORTANCE_HIGH;
						NotificationChannel mChannel = new NotificationChannel("BUCHOEONANIS575", getResources().getString(R.string.app_name), importance);
						manager.createNotificationChannel(mChannel);
						notification = new NotificationCompat.Builder(getApplicationContext(), mChannel.getId())
								.setContentTitle(getResources().getString(R.string.app_name))
								.setContentText(smsg)
								.setSmallIcon(R.drawable.icon)
								.setContentIntent(pending).setPriority(Notification.PRIORITY_HIGH).setAutoCancel(true)
								.build();
					}
					notification.flags|= Notification.FLAG_AUTO_CANCEL;
					notification.defaults |= Notification.DEFAULT_SOUND;
					notification.vibrate = new long[]{200, 200, 600, 600};
					manager.notify(NEW_MESSAGE, notification);
				}
			break;
			// Level-gated. handleMessage(99) wipes the whole preferences file and then removes the
			// token from the server.
			case 99:
				if(iLevel ==2||iLevel==5){
					handleMessage(99, ct, aid, strMsg);
				}
			break;
			// Removes the token from the server with no level check; only the earlier push-enabled
			// and time-window filters apply.
			case 10000:
				Unregister();
			break;
		}
	}
	
	/**
	 * The Runnable runs immediately on the calling thread, so nothing here is asynchronous except
	 * the toast itself. The toast is deferred by packing the text and context into a message for
	 * the static handler.
	 */
	public void showMessage(final Context context, final String message){
		new Runnable(){
			@Override
			public void run() {
				Hashtable<String, Object> data = new Hashtable<String, Object>();
				Message msg = new Message();
				msg.what = 0;
				data.put("message", message);
				data.put("context", context);
				msg.obj = data;
				handler.sendMessage(msg);
			}
		}.run();
	}
	
	
	/**
	 * Asks the package manager for every MAIN/LAUNCHER activity and returns the first whose
	 * package equals this one, ignoring case. It returns null if none matches, and both badge
	 * methods then skip the broadcast.
	 */
	public static String getLauncherClassName(Context context) {
	    
	    PackageManager pm = context.getPackageManager();
	    
	    Intent intent = new Intent(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_LAUNCHER);
	    
	    List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
	    for(ResolveInfo resolveInfo : resolveInfos) {
	        if(resolveInfo.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
	            return resolveInfo.activityInfo.name;
	        }
	    }
	    return null;
	}
	/**
	 * Badge for the board pushes: the sum of NEW_TYPE_0, 1, 2 and 4 (for example 3+0+1+2 = 6),
	 * sent as a BADGE_COUNT_UPDATE broadcast naming the package and its launcher class. Any
	 * exception from sendBroadcast is swallowed, so the push flow continues without a badge.
	 */
	public void setParBadge(Context context, SharedPreferences pref){

		String launcherClassName = getLauncherClassName(context);
		if(launcherClassName==null){
			return;
		}
		int NEW_MSG_COUNT = pref.getInt("NEW_TYPE_0", 0)+pref.getInt("NEW_TYPE_1", 0)+pref.getInt("NEW_TYPE_2", 0)+pref.getInt("NEW_TYPE_4", 0);
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", launcherClassName);
		intent.putExtra("badge_count", NEW_MSG_COUNT);
		try{
			sendBroadcast(intent);
		}catch (Exception e) {
		}
	}
	/**
	 * Same broadcast as setParBadge, but it counts only NEW_QNA and NEW_REPLY. The badge shows
	 * whichever of the two methods ran last.
	 */
	public void setInstBadge(Context context, SharedPreferences pref){

		String launcherClassName = getLauncherClassName(context);
		if (launcherClassName == null) {
			return;
		}
		int NEW_MSG_COUNT = pref.getInt("NEW_QNA", 0) + pref.getInt("NEW_REPLY", 0);
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", launcherClassName);
		intent.putExtra("badge_count", NEW_MSG_COUNT);
		try{
			sendBroadcast(intent);
		}catch (Exception e) {
		}
	}


	// 푸쉬 적용.---------------------------------------------------------------------------------------------------------
	boolean bFeedbackRe = false;
	/**
	 * Returns at once when bPopupAlarm is false. Otherwise it fills a PopupNoti intent with the
	 * dispatch code, ct, aid and this instance's bFeedbackRe flag.
	 */
	public void ShowPopup(int what, String ct, String aid){
		SharedPreferences pref = getSharedPreferences("BUCHOEONANIS575", 0);
		if(!pref.getBoolean("bPopupAlarm", true))
			return;
		Intent popupIntent = new Intent(getApplicationContext(), PopupNoti.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		popupIntent.putExtra("what", what);
		popupIntent.putExtra("ct", ct);
		popupIntent.putExtra("aid", aid);
		popupIntent.putExtra("bFeedbackRe", bFeedbackRe);
	}

	/**
	 * Turns a dispatch code into an action. Codes ending in 1 post a notification that opens Intro
	 * and refresh nothing. Codes ending in 2 raise an application refresh flag and post one that
	 * reopens MainListTab. Codes ending in 3 start MainListTab at once. Codes ending in 5 post a
	 * notification and raise the flag afterwards; only code 5 has no tap target, while 15, 25 and
	 * 45 open Intro. The tens digit chooses the extras (none, bTabBulletin, bTabBulletin plus
	 * ToALL, or bQna) and the popup1 to popup4 suffix. Unknown codes do nothing.
	 */
	private void handleMessage(int type, String ct, String aid, String msg) {
		NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		Notification notification;
		Intent i;
		PendingIntent pending;
		switch (type) {
			// The flag is raised on the shared application object right away, whether or not the
			// notification is ever tapped.
			case 2:// (갱신함), 아래 팝업
				((AndromedaApplication)getApplication()).bRefresh = true;
				i = new Intent(getApplicationContext(), MainListTab.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.putExtra("Refresh", true);
				i.putExtra("bFromPush", true);
				i.putExtra("ct", ct);
				i.putExtra("aid", aid);
				// All PendingIntents here use request code 0. Intents that differ only in extras
				// match an existing PendingIntent; FLAG_UPDATE_CURRENT gives it this push's extras.
				pending = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					// The text is msg followed by the popup1 string; a null msg would appear as
					// the word null in front of it.
					notification = new NotificationCompat.Builder(getApplicationContext())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(msg+getResources().getString(R.string.popup1))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pending).build();
				} else {
					int importance = NotificationManager.IMPORTANCE_HIGH;
					NotificationChannel mChannel = new NotificationChannel("BUCHOEONANIS575", getResources().getString(R.string.app_name), importance);
					manager.createNotificationChannel(mChannel);
					notification = new NotificationCompat.Builder(getApplicationContext(), mChannel.getId())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(msg+getResources().getString(R.string.popup1))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pending).setPriority(Notification.PRIORITY_HIGH).setAutoCancel(true)
							.build();
				}
				notification.flags|= Notification.FLAG_AUTO_CANCEL;
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.vibrate = new long[]{200, 200, 600, 600};
				manager.notify(NEW_MESSAGE, notification);
				break;
			case 1:// (갱신안함), 아래 팝업
				Intent i2 = new Intent(getApplicationContext(), Intro.class);
				i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i2.putExtra("bFromPush", true);
				i2.putExtra("ct", ct);
				i2.putExtra("aid", aid);
				PendingIntent pending2 = PendingIntent.getActivity(getApplicationContext(), 0, i2, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					notification = new NotificationCompat.Builder(getApplicationContext())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(msg+getResources().getString(R.string.popup1))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pending2).build();
				} else {
					int importance = NotificationManager.IMPORTANCE_HIGH;
					NotificationChannel mChannel = new NotificationChannel("BUCHOEONANIS575", getResources().getString(R.string.app_name), importance);
					manager.createNotificationChannel(mChannel);
					notification = new NotificationCompat.Builder(getApplicationContext(), mChannel.getId())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(msg+getResources().getString(R.string.popup1))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pending2).setPriority(Notification.PRIORITY_HIGH).setAutoCancel(true)
							.build();
				}
				notification.flags|= Notification.FLAG_AUTO_CANCEL;
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.vibrate = new long[]{200, 200, 600, 600};
				manager.notify(NEW_MESSAGE, notification);
				break;
			case 3:
				// Started directly because the user is already in the app. NEW_TASK is required
				// since a service is not an activity context, and CLEAR_TOP with SINGLE_TOP hands
				// the intent to the existing MainListTab instead of stacking a new one.
				i = new Intent(this, MainListTab.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.putExtra("Refresh", true);
				i.putExtra("bFromPush", true);
				i.putExtra("ct", ct);
				i.putExtra("aid", aid);
				startActivity(i);
				break;
			case 5:// (갱신함), 아래 팝업
				// The app is in front on another screen, so the notification carries no content
				// intent and only informs; bRefresh is raised after posting.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					notification = new NotificationCompat.Builder(getApplicationContext())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(msg+getResources().getString(R.string.popup1))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(null).build();
				} else {
					int importance = NotificationManager.IMPORTANCE_HIGH;
					NotificationChannel mChannel = new NotificationChannel("BUCHOEONANIS575", getResources().getString(R.string.app_name), importance);
					manager.createNotificationChannel(mChannel);
					notification = new NotificationCompat.Builder(getApplicationContext(), mChannel.getId())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(msg+getResources().getString(R.string.popup1))
							.setSmallIcon(R.drawable.icon)
							.setPriority(Notification.PRIORITY_HIGH).setAutoCancel(true)
							.build();
				}
				notification.flags|= Notification.FLAG_AUTO_CANCEL;
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.vibrate = new long[]{200, 200, 600, 600};
				manager.notify(NEW_MESSAGE, notification);
				((AndromedaApplication)getApplication()).bRefresh = true;
				break;
			case 12:// (갱신함), 아래 팝업
				((AndromedaApplication)getApplication()).bRefreshBulletin = true;
				i = new Intent(getApplicationContext(), MainListTab.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.putExtra("bTabBulletin", true);
				i.putExtra("Refresh", true);
				i.putExtra("bFromPush", true);
				i.putExtra("ct", ct);
				i.putExtra("aid", aid);
				pending = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					notification = new NotificationCompat.Builder(getApplicationContext())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(msg+getResources().getString(R.string.popup2))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pending).build();
				} else {
					int importance = NotificationManager.IMPORTANCE_HIGH;
					NotificationChannel mChannel = new NotificationChannel("BUCHOEONANIS575", getResources().getString(R.string.app_name), importance);
					manager.createNotificationChannel(mChannel);
					notification = new NotificationCompat.Builder(getApplicationContext(), mChannel.getId())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(msg+getResources().getString(R.string.popup2))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pending).setPriority(Notification.PRIORITY_HIGH).setAutoCancel(true)
							.build();
				}
				notification.flags|= Notification.FLAG_AUTO_CANCEL;
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.vibrate = new long[]{200, 200, 600, 600};
				manager.notify(NEW_MESSAGE, notification);
				break;
			case 13:
				i = new Intent(this, MainListTab.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.putExtra("Refresh", true);
				i.putExtra("bTabBulletin", true);
				i.putExtra("bFromPush", true);
				i.putExtra("ct", ct);
				i.putExtra("aid", aid);
				startActivity(i);
				break;
			case 15:// (갱신함), 아래 팝업
				// Bulletin variant of code 5, but it opens through Intro with bTabBulletin and
				// raises bRefreshBulletin once the notification is posted.
				i = new Intent(getApplicationContext(), Intro.class);
				i.putExtra("bTabBulletin", true);
				i.putExtra("bFromPush", true);
				i.putExtra("ct", ct);
				i.putExtra("aid", aid);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				pending = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					notification = new NotificationCompat.Builder(getApplicationContext())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(msg+getResources().getString(R.string.popup2))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pending).build();
				} else {
					int importance = NotificationManager.IMPORTANCE_HIGH;
					NotificationChannel mChannel = new NotificationChannel("BUCHOEONANIS575", getResources().getString(R.string.app_name), importance);
					manager.createNotificationChannel(mChannel);
					notification = new NotificationCompat.Builder(getApplicationContext(), mChannel.getId())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(msg+getResources().getString(R.string.popup2))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pending).setPriority(Notification.PRIORITY_HIGH).setAutoCancel(true)
							.build();
				}
				notification.flags|= Notification.FLAG_AUTO_CANCEL;
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.vibrate = new long[]{200, 200, 600, 600};
				manager.notify(NEW_MESSAGE, notification);
				((AndromedaApplication)getApplication()).bRefreshBulletin = true;
				break;
			case 21:// (갱신안함), 아래 팝업
				// Opens Intro with both bTabBulletin and ToALL and the popup3 suffix; nothing is
				// refreshed.
				Intent i3 = new Intent(getApplicationContext(), Intro.class);
				i3.putExtra("bTabBulletin", true);
				i3.putExtra("ToALL", true);
				i3.putExtra("bFromPush", true);
				i3.putExtra("ct", ct);
				i3.putExtra("aid", aid);
				i3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent pending3 = PendingIntent.getActivity(getApplicationContext(), 0, i3, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					notification = new NotificationCompat.Builder(getApplicationContext())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(msg+getResources().getString(R.string.popup3))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pending3).build();
				} else {
					int importance = NotificationManager.IMPORTANCE_HIGH;
					NotificationChannel mChannel = new NotificationChannel("BUCHOEONANIS575", getResources().getString(R.string.app_name), importance);
					manager.createNotificationChannel(mChannel);
					notification = new NotificationCompat.Builder(getApplicationContext(), mChannel.getId())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(msg+getResources().getString(R.string.popup3))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pending3).setPriority(Notification.PRIORITY_HIGH).setAutoCancel(true)
							.build();
				}
				notification.flags|= Notification.FLAG_AUTO_CANCEL;
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.vibrate = new long[]{200, 200, 600, 600};
				manager.notify(NEW_MESSAGE, notification);
				break;
			// Raises bRefreshBulletinToAll rather than bRefreshBulletin, and adds ToALL to the
			// MainListTab extras.
			case 22:// (갱신함), 아래 팝업
				((AndromedaApplication)getApplication()).bRefreshBulletinToAll = true;
				i = new Intent(getApplicationContext(), MainListTab.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.putExtra("bTabBulletin", true);
				i.putExtra("ToALL", true);
				i.putExtra("Refresh", true);
				i.putExtra("bFromPush", true);
				i.putExtra("ct", ct);
				i.putExtra("aid", aid);
				pending = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					notification = new NotificationCompat.Builder(getApplicationContext())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(msg+getResources().getString(R.string.popup3))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pending).build();
				} else {
					int importance = NotificationManager.IMPORTANCE_HIGH;
					NotificationChannel mChannel = new NotificationChannel("BUCHOEONANIS575", getResources().getString(R.string.app_name), importance);
					manager.createNotificationChannel(mChannel);
					notification = new NotificationCompat.Builder(getApplicationContext(), mChannel.getId())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(msg+getResources().getString(R.string.popup3))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pending).setPriority(Notification.PRIORITY_HIGH).setAutoCancel(true)
							.build();
				}
				notification.flags|= Notification.FLAG_AUTO_CANCEL;
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.vibrate = new long[]{200, 200, 600, 600};
				manager.notify(NEW_MESSAGE, notification);
				break;
			case 23:
				i = new Intent(this, MainListTab.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.putExtra("Refresh", true);
				i.putExtra("bTabBulletin", true);
				i.putExtra("ToALL", true);
				i.putExtra("bFromPush", true);
				i.putExtra("ct", ct);
				i.putExtra("aid", aid);
				startActivity(i);
				break;
			case 25:// (갱신함), 아래 팝업
				i = new Intent(getApplicationContext(), Intro.class);
				i.putExtra("bTabBulletin", true);
				i.putExtra("ToALL", true);
				i.putExtra("bFromPush", true);
				i.putExtra("ct", ct);
				i.putExtra("aid", aid);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				pending = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					notification = new NotificationCompat.Builder(getApplicationContext())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(msg+getResources().getString(R.string.popup3))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pending).build();
				} else {
					int importance = NotificationManager.IMPORTANCE_HIGH;
					NotificationChannel mChannel = new NotificationChannel("BUCHOEONANIS575", getResources().getString(R.string.app_name), importance);
					manager.createNotificationChannel(mChannel);
					notification = new NotificationCompat.Builder(getApplicationContext(), mChannel.getId())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(msg+getResources().getString(R.string.popup3))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pending).setPriority(Notification.PRIORITY_HIGH).setAutoCancel(true)
							.build();
				}
				notification.flags|= Notification.FLAG_AUTO_CANCEL;
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.vibrate = new long[]{200, 200, 600, 600};
				manager.notify(NEW_MESSAGE, notification);
				((AndromedaApplication)getApplication()).bRefreshBulletinToAll = true;
				break;
			case 41:// (갱신안함), 아래 팝업
				// QnA variant of code 1: it opens Intro with bQna and uses the popup4 suffix,
				// without refreshing anything.
				Intent i4 = new Intent(getApplicationContext(), Intro.class);
				i4.putExtra("bQna", true);
				i4.putExtra("bFromPush", true);
				i4.putExtra("ct", ct);
				i4.putExtra("aid", aid);
				i4.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent pending4 = PendingIntent.getActivity(getApplicationContext(), 0, i4, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					notification = new NotificationCompat.Builder(getApplicationContext())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(msg+getResources().getString(R.string.popup4))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pending4).setPriority(Notification.PRIORITY_HIGH).setAutoCancel(true)
							.build();
				} else {
					int importance = NotificationManager.IMPORTANCE_HIGH;
					NotificationChannel mChannel = new NotificationChannel("BUCHOEONANIS575", getResources().getString(R.string.app_name), importance);
					manager.createNotificationChannel(mChannel);
					notification = new NotificationCompat.Builder(getApplicationContext(), mChannel.getId())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(msg+getResources().getString(R.string.popup4))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pending4).build();
				}
				notification.flags|= Notification.FLAG_AUTO_CANCEL;
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.vibrate = new long[]{200, 200, 600, 600};
				manager.notify(NEW_MESSAGE, notification);
				break;
			// Raises bRefreshQna and reopens MainListTab with bQna.
			case 42:// (갱신함), 아래 팝업
				((AndromedaApplication)getApplication()).bRefreshQna = true;
				i = new Intent(getApplicationContext(), MainListTab.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.putExtra("bQna", true);
				i.putExtra("Refresh", true);
				i.putExtra("bFromPush", true);
				i.putExtra("ct", ct);
				i.putExtra("aid", aid);
				pending = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					notification = new NotificationCompat.Builder(getApplicationContext())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(msg+getResources().getString(R.string.popup4))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pending).build();
				} else {
					int importance = NotificationManager.IMPORTANCE_HIGH;
					NotificationChannel mChannel = new NotificationChannel("BUCHOEONANIS575", getResources().getString(R.string.app_name), importance);
					manager.createNotificationChannel(mChannel);
					notification = new NotificationCompat.Builder(getApplicationContext(), mChannel.getId())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(msg+getResources().getString(R.string.popup4))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pending).setPriority(Notification.PRIORITY_HIGH).setAutoCancel(true)
							.build();
				}
				notification.flags|= Notification.FLAG_AUTO_CANCEL;
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.vibrate = new long[]{200, 200, 600, 600};
				manager.notify(NEW_MESSAGE, notification);
				break;
			case 43:
				i = new Intent(this, MainListTab.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.putExtra("Refresh", true);
				i.putExtra("bQna", true);
				i.putExtra("bFromPush", true);
				i.putExtra("ct", ct);
				i.putExtra("aid", aid);
				startActivity(i);
				break;
			case 45:// (갱신함), 아래 팝업
				i = new Intent(getApplicationContext(), Intro.class);
				i.putExtra("bQna", true);
				i.putExtra("bFromPush", true);
				i.putExtra("ct", ct);
				i.putExtra("aid", aid);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				pending = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					notification = new NotificationCompat.Builder(getApplicationContext())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(msg+getResources().getString(R.string.popup4))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pending).build();
				} else {
					int importance = NotificationManager.IMPORTANCE_HIGH;
					NotificationChannel mChannel = new NotificationChannel("BUCHOEONANIS575", getResources().getString(R.string.app_name), importance);
					manager.createNotificationChannel(mChannel);
					notification = new NotificationCompat.Builder(getApplicationContext(), mChannel.getId())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(msg+getResources().getString(R.string.popup4))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pending).setPriority(Notification.PRIORITY_HIGH).setAutoCancel(true)
							.build();
				}
				notification.flags|= Notification.FLAG_AUTO_CANCEL;
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.vibrate = new long[]{200, 200, 600, 600};
				manager.notify(NEW_MESSAGE, notification);
				((AndromedaApplication)getApplication()).bRefreshQna = true;
				break;
			// Same as code 21 without ToALL, and it uses the popup2 suffix instead of popup3.
			case 11:// (갱신안함), 아래 팝업
				i = new Intent(getApplicationContext(), Intro.class);
				i.putExtra("bTabBulletin", true);
				i.putExtra("bFromPush", true);
				i.putExtra("ct", ct);
				i.putExtra("aid", aid);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				pending = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					notification = new NotificationCompat.Builder(getApplicationContext())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(msg+getResources().getString(R.string.popup2))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pending).build();
				} else {
					int importance = NotificationManager.IMPORTANCE_HIGH;
					NotificationChannel mChannel = new NotificationChannel("BUCHOEONANIS575", getResources().getString(R.string.app_name), importance);
					manager.createNotificationChannel(mChannel);
					notification = new NotificationCompat.Builder(getApplicationContext(), mChannel.getId())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(msg+getResources().getString(R.string.popup2))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pending).setPriority(Notification.PRIORITY_HIGH).setAutoCancel(true)
							.build();
				}
				notification.flags|= Notification.FLAG_AUTO_CANCEL;
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.vibrate = new long[]{200, 200, 600, 600};
				manager.notify(NEW_MESSAGE, notification);
				break;
			// Clears every key in the file. Afterwards bGetPush and bPopupAlarm fall back to their
			// true defaults, and iLevel and every counter read as 0. With iLevel 0, later
			// level-gated pushes are ignored. commit writes synchronously before the token is
			// removed.
			case 99:// 알람 데이터 삭제
				SharedPreferences.Editor editor = getSharedPreferences("BUCHOEONANIS575", 0).edit();
				editor.clear();
				editor.commit();
				Unregister();
				break;
			default:
				break;
		}
	}
	/**
	 * Static and fire-and-forget: it asks Firebase for the current instance token and acts only on
	 * success, so a failed lookup is never observed here.
	 */
	public static void Unregister(){
		FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
			@Override
			public void onSuccess(InstanceIdResult instanceIdResult) {
				String regId = instanceIdResult.getToken();
				// An empty token is skipped. The success listener runs on the main thread, so the
				// server call is moved to a new thread.
				if (!"".equals(regId)) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							String temp = regId;
							try {
								// Encoding keeps reserved characters in the token from changing
								// the request; if UTF-8 were unsupported, the raw token would be
								// sent instead.
								temp = URLEncoder.encode(regId, "UTF-8");
							} catch (UnsupportedEncodingException e) {
							}
							DBHandler.DeletePushItem("http://dbserver.example", temp);
						}
					}).start();
				}
			}
		});
	}
}
