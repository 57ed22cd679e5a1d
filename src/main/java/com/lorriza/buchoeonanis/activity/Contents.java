package com.lorriza.buchoeonanis.activity;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorriza.buchoeonanis.AndromedaApplication;
import com.lorriza.buchoeonanis.DBHandler;
import com.lorriza.buchoeonanis.Helper;
import com.lorriza.buchoeonanis.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

public class Contents extends Activity implements View.OnClickListener {

    /**
     * Request codes for startActivityForResult. onActivityResult switches on them: MODIFY
     * refreshes text and image after the editor returns, and IMAGE_MODIFY refreshes only the image
     * after the image page returns.
     */
    private static final int MODIFY = 0;
    private static final int IMAGE_MODIFY = 1;

    /**
     * Separate permission request codes let onRequestPermissionsResult resume the action that
     * asked for the permission. READ reopens the image page and SAVE restarts the attachment
     * download.
     */
    private static final int PERMISSION_READ = 1000;
    private static final int PERMISSION_SAVE = 1001;

    /**
     * -1 marks an id the intent did not supply. ContentID, StudentID, InstituteID and divisionID
     * are also the keys for every server call and for the image folder path.
     */
    public int ContentID = -1, StudentID = -1, InstituteID = -1;
    public String Title = "", Date_Time = "", FileName = "";
    /**
     * index is the post's position in the caller's list. It is never used here except to be echoed
     * back under "Index" in every result intent. ViewCount goes up locally only after the server
     * confirms a view.
     */
    public int ViewCount = 0, index = -1, divisionID = -1;
    /**
     * feedback and feedback2 hold the plain text shown in the views. The encoded_ variants hold
     * the quote-escaped, URL-encoded form that is sent to the server, and they keep their last
     * value if encoding fails.
     */
    public String feedback = "",encoded_feedback="",feedback2 = "",encoded_feedback2="";
    /**
     * bAdmin is recomputed in onCreate from the application level. bModified turns true only in
     * onActivityResult and decides which fields the back-press and publish results carry.
     */
    public boolean bAdmin = true, bModified = false;
    AndromedaApplication myApp = null;

    private Thread mThread = null;
    private Handler mHandler = null;
    private ImageView iv = null;
    /**
     * Read from the intent. The only place it is tested is in the view-count block of
     * initialization.
     */
    private boolean isFirst = false;
    /**
     * ContentsCount is decremented after a successful per-student delete and returned with the
     * deletion result. SaveCount is returned minus one after a successful publish.
     */
    public int ContentsCount = 0, SaveCount = 0;
    /**
     * Written by the initialization thread and read in mHandler's case 2 on the UI thread. Message
     * 2 is sent only after the field has been assigned.
     */
    private Bitmap bit = null;
    /**
     * Built in onCreate without a trailing slash, for example "/images/12/34". The share call and
     * DeleteFiles read it, and DeleteFiles drops the leading slash.
     */
    public String imageDirectory = "";
    /**
     * Selects the image folder and server parameters. 0 uses the per-student folder (or the shared
     * All folder when ContentType is 3), 1 uses the divisionID folder, and any other value uses
     * the shared All folder.
     */
    public int BulletinListType;

    /**
     * ContentType 3 sends per-student posts to the shared All folder and skips image deletion when
     * the post is deleted.
     */
    int ContentType = 0;
    String short_url = "";
    /**
     * Set in onCreate when the title starts with the movieupdate string. When set, the thumbnail
     * load is skipped and the title is stored wrapped around the video link.
     */
    boolean bYoutube = false;
    String youtube_id = "";
    int morePicCount = 0;
    String largeimageurl = "";
    /**
     * Defaults to 1, which hides the publish button (btnTrans). Any other value shows it.
     */
    int isSent = 1;

    /**
     * Attachment file name. It is appended to the storage URL for both viewing and download, and
     * it is the file name used in Downloads. Null leaves the attachment row as laid out, and empty
     * hides it.
     */
    String Atc = "";

    /**
     * bMenu comes from the intent and survives recreation through the saved state. For list types
     * other than 0 and 1 it suppresses the push after a publish. bHidden swaps the popup item
     * between hide and unhide and blanks the screen in onCreate.
     */
    boolean bMenu = false, bHidden = false;

    /**
     * Set by DownloadFilesTask on its background thread and read in onPostExecute to tell the
     * media scanner where the file is.
     */
    File outputFile;
    File path;

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the application-wide level along with bMenu so that a recreated activity can put
        // both back.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("iLevel", myApp.iLevel);
        savedInstanceState.putBoolean("bMenu", this.bMenu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Each restore falls back to the current value when its key is missing from the bundle.
        myApp.iLevel = savedInstanceState.getInt("iLevel", myApp.iLevel);
        this.bMenu = savedInstanceState.getBoolean("bMenu", this.bMenu);
    }

    @Override
    public void onResume() {
        super.onResume();
        NotificationManager notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Opening or returning to a post clears every notification this app has posted.
        notificationManager.cancelAll();
    }

    @Override
    public void onClick(View button) {
        // One listener serves every button registered in onCreate, dispatched by view id. The
        // feedback buttons and the attachment-open button use their own listeners.
        switch (button.getId()) {
            case R.id.btnSave:
                // Writing to public Downloads needs WRITE_EXTERNAL_STORAGE only up to Android 10.
                // Without it the request goes out under PERMISSION_SAVE and the method returns;
                // onRequestPermissionsResult starts the same download if the permission is
                // granted.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                PERMISSION_SAVE);
                        return;
                    }
                }

                String ATC_IMAGE_URL = "http://files.example/storage/" + Atc;

                // The dialog must exist before execute(), because the task's onPreExecute shows
                // it. It stays indeterminate until onProgressUpdate reports a percentage, which
                // happens only when the length is known.
                progressBar = new ProgressDialog(this);
                progressBar.setMessage("Downloading...");
                progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressBar.setIndeterminate(true);
                progressBar.setCancelable(true);
                final DownloadFilesTask downloadTask = new DownloadFilesTask(Contents.this);
                downloadTask.execute(ATC_IMAGE_URL);
                // The dialog is cancelable, so back dismisses it. The listener then asks whether
                // to stop: stop calls cancel(true) on the task, and continue shows the same dialog
                // again while the download goes on.
                progressBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        new AlertDialogBuilder(Contents.this)
                                .setTitle(getResources().getString(R.string.askstopdownload))
                                .setPositiveButton(getResources().getString(R.string.stopdownload), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        downloadTask.cancel(true);
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(getResources().getString(R.string.continuedownload), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        progressBar.show();
                                    }
                                }).show();
                    }
                });
                break;
            // No action; onCreate sets this button to GONE.
            case R.id.btnBlog:
                break;
            // Hands the editor every field it needs to rewrite the post, and waits for a MODIFY
            // result. List type 0 adds no BulletinListType extra, list type 1 also passes
            // DivisionID, and video posts pass their parsed id.
            case R.id.btnModify: {
                Intent intent = new Intent(this, Writing.class);
                intent.putExtra("Attachment", Atc);
                intent.putExtra("bModifying", true);
                intent.putExtra("ContentID", ContentID);
                intent.putExtra("StudentID", StudentID);
                intent.putExtra("InstituteID", InstituteID);
                intent.putExtra("Title", Title);
                intent.putExtra("FileName", FileName);
                intent.putExtra("ContentType", ContentType);
                intent.putExtra("Date_Time", Date_Time);
                intent.putExtra("MorePicCount", morePicCount);
                if (BulletinListType == 1) {
                    intent.putExtra("BulletinListType", 1);
                    intent.putExtra("DivisionID", divisionID);
                } else if (BulletinListType == 2) {
                    intent.putExtra("BulletinListType", 2);
                }
                if (bYoutube) {
                    intent.putExtra("bYoutube", true);
                    intent.putExtra("youtube_id", youtube_id);
                }
                startActivityForResult(intent, MODIFY);
            }
            break;
            case R.id.btnDelete:
                // Confirmation first. On confirm, message 0 shows the spinner and a worker thread
                // makes the delete call. The result arrives as message 3, which finishes with
                // bDeleted, or message 4, which shows the failure dialog.
                new AlertDialogBuilder(this)
                        .setTitle(getResources().getString(R.string.askdelete))
                        .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mHandler.sendEmptyMessage(0);
                                Thread thread = new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // The last two arguments depend on the list type. Type 0
                                        // sends (ContentType, StudentID), type 1 sends (1,
                                        // divisionID), and any other type sends (2, InstituteID).
                                        // For example, list type 1 with divisionID 7 calls
                                        // DeleteContentWithSecurity(url, ContentID, 1, 7).
                                        String result = BulletinListType == 0 ? DBHandler.DeleteContentWithSecurity("http://api.example", ContentID, ContentType, StudentID) : BulletinListType == 1 ? DBHandler.DeleteContentWithSecurity("http://api.example", ContentID, 1, divisionID) : DBHandler.DeleteContentWithSecurity("http://api.example", ContentID, 2, InstituteID);
                                        // Only a reply starting with "ok" counts as success. The
                                        // image files are removed only then, and never for
                                        // ContentType 3, whose images sit in the shared folder.
                                        if (result.startsWith("ok")) {
                                            if (ContentType != 3) {
                                                DeleteFiles();
                                            }
                                            if (BulletinListType == 0) {
                                                // The lowered count is both sent to the server and
                                                // returned to the caller by message 3, so the list
                                                // header and the server stay in step.
                                                ContentsCount--;
                                                DBHandler.DecreaseStudentContentsCount("http://api.example", StudentID, ContentsCount);
                                            }
                                            mHandler.sendEmptyMessage(3);
                                        } else {
                                            mHandler.sendEmptyMessage(4);
                                        }
                                    }
                                });
                                thread.start();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                                dialog.dismiss();
                            }
                        }).show();
                break;
            case R.id.btnSMS:
                // The short link is fetched off the UI thread. Message 20 opens the share dialog
                // only after short_url has been assigned, so the dialog always reads the finished
                // value.
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        mHandler.sendEmptyMessage(0);
                        if (BulletinListType == 0) {
                            // List type 0 passes ContentType in the type slot, and other lists
                            // pass BulletinListType there. Every other argument is the same in
                            // both calls.
                            short_url = DBHandler.makeHTMLgetShortURL("http://api.example", ContentType, imageDirectory, FileName, ContentID, InstituteID, StudentID);
                        } else {
                            short_url = DBHandler.makeHTMLgetShortURL("http://api.example", BulletinListType, imageDirectory, FileName, ContentID, InstituteID, StudentID);
                        }
                        mHandler.sendEmptyMessage(20);
                    }
                });
                thread.start();

                break;

            case R.id.btnCopy:
                // Copies the text shown in the title view, which holds the post body. For video
                // posts that is the text left after the link header was stripped in onCreate.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("게시글", ((TextView) findViewById(R.id.title)).getText().toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(Contents.this, "글 내용이 복사되었습니다.", Toast.LENGTH_SHORT).show();
                break;

            case R.id.report:
                // The report popup's delete item doubles as a toggle, labelled hide or unhide
                // according to bHidden when the popup opens.
                PopupMenu popup = new PopupMenu(Contents.this, button);
                MenuInflater inflaterp = popup.getMenuInflater();
                inflaterp.inflate(R.layout.report_pop, popup.getMenu());

                if(bHidden == false) {
                    popup.getMenu().findItem(R.id.action_delete1).setTitle("삭제");
                }
                else{
                    popup.getMenu().findItem(R.id.action_delete1).setTitle("삭제 해제");
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.action_report1) {

                            // The report is sent without waiting for the server, and the toast
                            // appears at once whatever the reply.
                            Thread thread = new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    DBHandler.Report("http://api.example", ContentID);
                                }
                            });
                            thread.start();
                            Toast.makeText(Contents.this, "신고하였습니다.", Toast.LENGTH_SHORT).show();

                        }

                        if (item.getItemId() == R.id.action_delete1) {
                            // Hidden for the child the post was opened for. The preference
                            // "myStudentID" joins every added child's id with "_", so it is not read.
                            final int sid = StudentID;
                            // The spinner is shown before the thread starts. The worker hides it
                            // with message 1 before finishing the screen.
                            mHandler.sendEmptyMessage(0);
                            if(bHidden == false) {
                                // Hides the post, then finishes on the UI thread with
                                // bHideStatusChanged and Index, so the caller can re-mark that
                                // row. setResult and finish must run on the UI thread, which is
                                // why they go through runOnUiThread.
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DBHandler.hideContent("http://api.example", ContentID, sid, InstituteID);
                                        mHandler.sendEmptyMessage(1);
                                        Contents.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(Contents.this,"삭제 처리하였습니다.",Toast.LENGTH_SHORT).show();

                                                Intent data = new Intent();
                                                data.putExtra("bHideStatusChanged", true);
                                                data.putExtra("Index", index);
                                                setResult(RESULT_OK, data);
                                                finish();
                                            }
                                        });
                                    }
                                });
                                thread.start();
                            }
                            else{
                                // Mirror of the hide branch: it calls UnhideContent and returns
                                // the same result keys, so the caller treats both directions
                                // alike.
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DBHandler.UnhideContent("http://api.example", ContentID, sid, InstituteID);
                                        mHandler.sendEmptyMessage(1);
                                        Contents.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(Contents.this,"삭제 해제하였습니다.",Toast.LENGTH_SHORT).show();

                                                Intent data = new Intent();
                                                data.putExtra("bHideStatusChanged", true);
                                                data.putExtra("Index", index);
                                                setResult(RESULT_OK, data);
                                                finish();
                                            }
                                        });
                                    }
                                });
                                thread.start();
                            }
                        }
                        // Both actions have already run. The return value only tells the popup
                        // that the click was not consumed.
                        return false;
                    }
                });
                popup.show();
                break;

            case R.id.btnTrans:
                // Publishes the post through UpdateContentSave. On an "ok" reply it notifies the
                // audience that matches the list type, then finishes through message 30; any other
                // reply shows the failure dialog through message 40.
                Thread thread1 = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        mHandler.sendEmptyMessage(0);
                        String result = DBHandler.UpdateContentSave("http://api.example", ContentID, InstituteID);
                        if (result.startsWith("ok")) {
                            if (BulletinListType == 0) {
                                // List type 0 resets the student's pending-save counter and pushes
                                // to StudentID. List type 1 pushes to divisionID. Other types
                                // refresh the institute cache and push to InstituteID unless bMenu
                                // is set.
                                DBHandler.ResetStudentSaveCount("http://api.example", StudentID);
                                DBHandler.dopush("http://api.example", BulletinListType, BulletinListType + "", "", StudentID + "");
                            } else if (BulletinListType == 1) {
                                DBHandler.dopush("http://api.example", BulletinListType, BulletinListType + "", "", divisionID + "");
                            } else {
                                DBHandler.UpdateCache("http://api.example", InstituteID);
                                if (!bMenu) {
                                    DBHandler.dopush("http://api.example", BulletinListType, BulletinListType + "", "", InstituteID + "");
                                }
                            }
                            mHandler.sendEmptyMessage(30);
                        } else {
                            mHandler.sendEmptyMessage(40);
                        }
                    }
                });
                thread1.start();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contents);

        myApp = (AndromedaApplication) getApplication();
        // Levels 1 and 3 count as admin. Every visibility decision below branches on this flag, so
        // it must be set before the layout work.
        if (myApp.iLevel == 1 || myApp.iLevel == 3) {
            bAdmin = true;
        } else {
            bAdmin = false;
        }

        // Created on the UI thread, so messages sent from the worker threads in this class run on
        // that thread. That is the only place they may touch views or call finish.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    case 0:
                        findViewById(R.id.loading).setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        findViewById(R.id.loading).setVisibility(View.INVISIBLE);
                        break;
                    case 2: {
                        // Scales the thumbnail so its longer side is 250 dp times divi. divi is
                        // the screen diagonal in inches divided by 5, snapped to 1 below 1.2, so
                        // screens under 6 inches use the base size. Example: density 2 on a
                        // 5.25-inch phone gives divi 1 and a 500 px box. A 600x900 image (ratio
                        // 1.5) becomes 333x500, and a 900x600 image becomes 500x333.
                        if (bit != null) {
                            float resizeValue = (float) bit.getHeight() / (float) bit.getWidth();
                            DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
                            float dp = 250.0F * displaymetrics.density;
                            // widthPixels divided by xdpi is a float division that gives the
                            // physical width in inches. The diagonal follows from Pythagoras over
                            // width and height.
                            double x = Math.pow(displaymetrics.widthPixels / displaymetrics.xdpi, 2);
                            double y = Math.pow(displaymetrics.heightPixels / displaymetrics.ydpi, 2);
                            double screenInches = Math.sqrt(x + y);
                            double divi = screenInches / 5;
                            if (divi < 1.2) {
                                divi = 1;
                            }
                            int pixelsHeight;
                            int pixelsWidth;
                            if (resizeValue >= 1) {
                                pixelsHeight = (int) (dp * divi);
                                pixelsWidth = (int) (250.0F / resizeValue * displaymetrics.density * divi);
                            } else {
                                pixelsWidth = (int) (dp * divi);
                                pixelsHeight = (int) ((resizeValue) * dp * divi);
                            }
                            bit = Bitmap.createScaledBitmap(bit, pixelsWidth, pixelsHeight, true);
                            iv.setImageBitmap(bit);
                        } else {
                            Drawable img = getResources().getDrawable(R.drawable.loading_pic);
                            iv.setImageDrawable(img);
                        }
                        (findViewById(R.id.logoStamp)).setVisibility(View.VISIBLE);
                    }
                    break;
                    // Ends a successful delete. ContentsCount has already been decremented for
                    // list type 0, so the caller can take it as the new total.
                    case 3:
                        findViewById(R.id.loading).setVisibility(View.INVISIBLE);
                        Intent data = new Intent();
                        data.putExtra("bDeleted", true);
                        data.putExtra("Index", index); // position in the arraylist of the deletion
                        data.putExtra("ContentsCount", ContentsCount);
                        setResult(RESULT_OK, data);
                        finish();
                        break;
                    case 4:
                        findViewById(R.id.loading).setVisibility(View.INVISIBLE);
                        new AlertDialogBuilder(Contents.this)
                                .setTitle(getResources().getString(R.string.wrong))
                                .setMessage(getResources().getString(R.string.deletefail))
                                .setPositiveButton(getResources().getString(R.string.confirm), null).show();
                        break;

                    case 10:
                        Toast.makeText(Contents.this, getResources().getString(R.string.feedbackleft), Toast.LENGTH_SHORT).show();
                        break;
                    case 20:
                        // Offers two share texts built around short_url: a longer one with
                        // greeting and registration text, and a short one with the app name. Both
                        // go to a system chooser as plain-text ACTION_SEND.
                        new AlertDialogBuilder(Contents.this)
                                .setTitle(getResources().getString(R.string.howtosms))
                                .setPositiveButton(getResources().getString(R.string.longmessage), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String smsBody = "";

                                        smsBody = getResources().getString(R.string.hello) + getString(R.string.app_name) + getResources().getString(R.string.registrationinfo) + short_url;

                                        Intent sendIntent = new Intent();
                                        sendIntent.setAction(Intent.ACTION_SEND);
                                        sendIntent.setType("text/plain");
                                        sendIntent.putExtra(Intent.EXTRA_TEXT, smsBody);
                                        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.choosereceiver)));
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton(getResources().getString(R.string.shortmessage), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String smsBody = "";
                                smsBody = getString(R.string.app_name) + getResources().getString(R.string.news) + short_url;

                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, smsBody);
                                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.choosereceiver)));
                                dialog.dismiss();
                            }
                        }).show();

                        findViewById(R.id.loading).setVisibility(View.INVISIBLE);
                        break;

                    // Ends a successful publish. SaveCount is returned one lower, and Feedback is
                    // returned empty. If the post was edited, the edited fields are added as in
                    // onBackPressed.
                    case 30:
                        findViewById(R.id.loading).setVisibility(View.INVISIBLE);
                        Intent data2 = new Intent();
                        data2.putExtra("bSaved", true);
                        data2.putExtra("Index", index);
                        data2.putExtra("SaveCount", SaveCount - 1);
                        data2.putExtra("Feedback", "");
                        if (bModified) {
                            data2.putExtra("bDeleted", false);
                            data2.putExtra("bModified", true);
                            if (bYoutube) {
                                // Video posts are stored as a header line, ten dashes and the
                                // body. Rewrapping the stripped Title here gives the caller the
                                // same form that onCreate parses. The text after the ten dashes is
                                // "\r\n", which is why the parser skips 12 characters.
                                Title = getResources().getString(R.string.movieupdate) + " -> http://play.google.com/store/apps/details?id=" + getPackageName() + "&ytid=" + youtube_id + "& \r\n\r\n----------\r\n" + Title;
                            }
                            data2.putExtra("Title", Title);
                            data2.putExtra("Date_Time", Date_Time);
                            data2.putExtra("FileName", FileName);
                            data2.putExtra("ViewCount", ViewCount);
                            data2.putExtra("MorePicCount", morePicCount);
                        }
                        setResult(RESULT_OK, data2);
                        finish();
                        break;

                    case 40:
                        findViewById(R.id.loading).setVisibility(View.INVISIBLE);
                        new AlertDialogBuilder(Contents.this)
                                .setTitle(getResources().getString(R.string.wrong))
                                .setMessage(getResources().getString(R.string.savefail))
                                .setPositiveButton(getResources().getString(R.string.confirm), null).show();
                        break;
                }
            }
        };

        TextView title = (TextView) findViewById(R.id.title);

        Button bModify = ((Button) findViewById(R.id.btnModify));
        bModify.setOnClickListener(this);
        Button bDelete = ((Button) findViewById(R.id.btnDelete));
        bDelete.setOnClickListener(this);
        Button bSms = ((Button) findViewById(R.id.btnSMS));
        bSms.setOnClickListener(this);
        Button bTrans = ((Button) findViewById(R.id.btnTrans));
        bTrans.setOnClickListener(this);
        Button bSave = ((Button) findViewById(R.id.btnSave));
        bSave.setOnClickListener(this);

        Button bCopy = ((Button) findViewById(R.id.btnCopy));
        bCopy.setOnClickListener(this);
        Button breport = ((Button) findViewById(R.id.report));
        breport.setOnClickListener(this);
        iv = (ImageView) findViewById(R.id.imgView);

        // Its onClick case does nothing, so the button is never shown.
        Button bBlog = ((Button) findViewById(R.id.btnBlog));
        bBlog.setVisibility(View.GONE);

        Drawable img = getResources().getDrawable(R.drawable.loading_pic);
        iv.setImageDrawable(img);

        boolean bRead = false;
        int bPar = 0;

        Intent intent = getIntent();
        if (intent != null) {
            // Only the exact value 1000 makes the screen read-only, and that flag is used only in
            // the non-admin feedback branch to hide modify, delete and share.
            int readOnly = intent.getIntExtra("ReadOnly", 0);
            if (readOnly == 1000) {
                bRead = true;
            }
            bHidden = intent.getBooleanExtra("bHidden", false);
            bMenu = intent.getBooleanExtra("bMenu", false);
            ContentID = intent.getIntExtra("ContentID", -1);
            StudentID = intent.getIntExtra("StudentID", -1);
            InstituteID = intent.getIntExtra("InstituteID", -1);
            // Title and FileName are read without defaults and dereferenced further down, so the
            // caller must always supply them. Feedback must also be supplied for list type 0.
            Title = intent.getStringExtra("Title");
            Date_Time = intent.getStringExtra("Date_Time");
            FileName = intent.getStringExtra("FileName");
            ViewCount = intent.getIntExtra("ViewCount", 0);
            index = intent.getIntExtra("Index", -1);
            feedback = intent.getStringExtra("Feedback");
            feedback2 = intent.getStringExtra("Feedback2");
            if(feedback2 == null) feedback2 = "";

            ContentsCount = intent.getIntExtra("ContentsCount", 0);
            SaveCount = intent.getIntExtra("SaveCount", 0);
            ContentType = intent.getIntExtra("ContentType", 0);
            BulletinListType = intent.getIntExtra("BulletinListType", 0);
            morePicCount = intent.getIntExtra("MorePicCount", 0);
            // The layout shows three pictures, and the badge counts the rest. For example, 5
            // pictures give "+2", and 3 or fewer hide the badge.
            if (morePicCount > 3) {
                findViewById(R.id.PicCount).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.PicCount)).setText("+" + (morePicCount - 3));
            } else {
                findViewById(R.id.PicCount).setVisibility(View.GONE);
            }
            isSent = intent.getIntExtra("IsSent", 1);
            bPar = intent.getIntExtra("bPar", 0);
            // divisionID is read only for list types above 0. For type 0 it stays -1 and is never
            // sent.
            if (BulletinListType > 0) {
                divisionID = intent.getIntExtra("DivisionID", -1);
            }

            isFirst = intent.getBooleanExtra("isFirst", false);

            Atc = intent.getStringExtra("Atc");
            // A null Atc leaves the attachment row as the layout defines it. An empty string hides
            // the row and the save button, and any other value goes through the 20-day expiry
            // check.
            if (Atc != null) {
                if (Atc.length() > 0) {

                    ((LinearLayout) findViewById(R.id.filedown).getParent()).setVisibility(View.VISIBLE);

                    // Uses the 12-hour "hh" field. If Date_Time fails to parse, date keeps the
                    // current time, so days is 0 and the attachment shows 20 days left.
                    SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                    Date dateNow = Calendar.getInstance().getTime();
                    Date date = Calendar.getInstance().getTime();
                    try {
                        date = sdfNow.parse(Date_Time);
                    } catch (Exception e) {
                    }
                    long diff = dateNow.getTime() - date.getTime();
                    // Integer division truncates to whole days. Posted 5.5 days ago gives 5 days
                    // and "15 left". Day 19 shows 1 left, and day 20 or later counts as expired,
                    // which hides both download buttons.
                    long days = diff / (24 * 60 * 60 * 1000);

                    // attachments stay downloadable for 20 days after posting
                    if (days <= 19) {
                        ((TextView) findViewById(R.id.filetext)).setText(getResources().getString(R.string.attach) + " (" + getResources().getString(R.string.attachexpire) + " " + (20 - days) + getResources().getString(R.string.expireleft) + "): " + Atc);
                        ((Button) findViewById(R.id.filedown)).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                // Opens the attachment URL in whatever app handles ACTION_VIEW,
                                // usually a browser. The save button instead downloads through
                                // DownloadFilesTask.
                                Intent browse_Intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://files.example/storage/" + Atc));
                                startActivity(browse_Intent);

                            }
                        });
                        ((Button) findViewById(R.id.btnSave)).setVisibility(View.VISIBLE);
                    } else {
                        ((TextView) findViewById(R.id.filetext)).setText(getResources().getString(R.string.attach) + " " + getResources().getString(R.string.attachexpire));
                        ((Button) findViewById(R.id.filedown)).setVisibility(View.GONE);
                        ((Button) findViewById(R.id.btnSave)).setVisibility(View.GONE);
                    }
                }
                else {
                    ((LinearLayout) findViewById(R.id.filedown).getParent()).setVisibility(View.GONE);
                    ((Button) findViewById(R.id.btnSave)).setVisibility(View.GONE);
                }
            }

            // Non-admins lose the whole action bar here. The bPar block further down can make it
            // visible again with only modify and delete.
            if (!bAdmin) {
                ((LinearLayout) findViewById(R.id.llbtns)).setVisibility(View.GONE);
            }

            // A file name starting with ".." marks a post without a picture of its own, so the
            // picture area is hidden. DeleteFiles likewise skips names containing "../../".
            if (FileName.startsWith("..")) {
                findViewById(R.id.layout_pic).setVisibility(View.GONE);
            }
            // The assignment inside the test sets bYoutube. Example: "<prefix> -> ...&ytid=abc123&
            // \r\n\r\n----------\r\nHello" is cut at "ytid=", then after its "=", then before the
            // next "&", giving "abc123". A "?" after the first position cuts the id there as well.
            if (bYoutube = Title.startsWith(getResources().getString(R.string.movieupdate))) {
                ((Button) findViewById(R.id.btnSMS)).setVisibility(View.GONE);
                youtube_id = Title.substring(Title.indexOf("ytid="));
                youtube_id = youtube_id.substring(youtube_id.indexOf("=") + 1);
                youtube_id = youtube_id.substring(0, youtube_id.indexOf("&"));
                if (youtube_id.indexOf("?") > 0) {
                    youtube_id = youtube_id.substring(0, youtube_id.indexOf("?"));
                }
                // Skips the ten dashes and the CRLF after them, so only the body text remains in
                // Title. For the example above that leaves "Hello".
                Title = Title.substring(Title.indexOf("----------") + 12);
                findViewById(R.id.layout_pic).setVisibility(View.GONE);
                findViewById(R.id.youtube_webview).setVisibility(View.VISIBLE);
                WebView wv = (WebView) findViewById(R.id.youtube_webview);
                // Returning false lets the WebView load every navigation itself rather than
                // handing links to another app.
                wv.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return false;
                    }
                });

                WebSettings wvSettings = wv.getSettings();
                wvSettings.setPluginState(WebSettings.PluginState.ON);
                wv.setWebChromeClient(new FullscreenableChromeClient(this));
                wv.getSettings().setJavaScriptEnabled(true);
                // Initial scale 1 together with overview mode and a wide viewport lets the page
                // zoom out to fit. The server page also receives the screen width in pixels for
                // sizing the player.
                wv.setInitialScale(1);
                wv.getSettings().setLoadWithOverviewMode(true);
                wv.getSettings().setUseWideViewPort(true);

                // Use DisplayMetrics for retrieving current width, height and density info
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int width = metrics.widthPixels;
                wv.loadUrl("http://api.example/youtubeview.php?youtubeid=" + youtube_id + "&width=" + width);
            }
            title.setText(Title);
            // Nothing to copy when the body is empty, so the copy button is hidden.
            if (Title.length() == 0) {
                ((Button) findViewById(R.id.btnCopy)).setVisibility(View.GONE);
            }
            // Started only after every field the initialization thread reads (list type, ids,
            // FileName, bYoutube, ViewCount) has been set above.
            startThread();
        }


        // Admins never see the report button. Non-admins lose it when bPar is 1 but keep it for
        // other non-zero bPar values.
        if(bAdmin){
            ((Button) findViewById(R.id.report)).setVisibility(View.GONE);
        } else{
            if (bPar == 1) {
                ((Button) findViewById(R.id.report)).setVisibility(View.GONE);
            }
        }
        if (isSent == 1) {
            ((Button) findViewById(R.id.btnTrans)).setVisibility(View.GONE);
        } else {
            ((Button) findViewById(R.id.btnTrans)).setVisibility(View.VISIBLE);
        }
        // Same folder rules as the initialization thread and onActivityResult, here without a
        // trailing slash. Example: institute 12 and student 34 give "/images/12/34", and list type
        // 1 with division 5 gives "/images/12/Bulletin/5".
        if (BulletinListType == 0) {
            if (ContentType == 3) {
                imageDirectory = "/images/" + InstituteID + "/Bulletin/All";
            } else {
                imageDirectory = "/images/" + InstituteID + "/" + StudentID;
            }
        } else if (BulletinListType == 1) {
            imageDirectory = "/images/" + InstituteID + "/Bulletin/" + divisionID;
        } else {
            imageDirectory = "/images/" + InstituteID + "/Bulletin/All";
        }
        largeimageurl = "http://images.example/imagebackup" + imageDirectory + "/large/" + FileName;

        // Returning true for every action, ACTION_DOWN included, is what makes the view receive
        // the ACTION_UP that opens the image page.
        iv.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;

                    case MotionEvent.ACTION_MOVE:
                        break;

                    case MotionEvent.ACTION_UP:

                        // Same permission gate as saving, but under PERMISSION_READ. The result
                        // handler builds the same intent if the permission is granted.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                            if (ContextCompat.checkSelfPermission(Contents.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(Contents.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        PERMISSION_READ);
                                break;
                            }
                        }

                        Intent intent = new Intent(Contents.this, ImagePage.class);

                        intent.putExtra("detail_image", largeimageurl);
                        intent.putExtra("title", Title);
                        intent.putExtra("MorePicCount", morePicCount);
                        if (bAdmin && ContentType != 3) {
                            int pStudentId;
                            if (BulletinListType == 1) {
                                pStudentId = divisionID;
                            } else {
                                pStudentId = StudentID;
                            }
                            // Only admins get edit parameters for the image page. ty is 2 minus
                            // the list type, so type 0 sends 2, type 1 sends 1 and type 2 sends 0.
                            // aid is divisionID for list type 1 and StudentID otherwise.
                            intent.putExtra("etc_params", "&iid=" + InstituteID + "&aid=" + pStudentId + "&cid=" + ContentID + "&ty=" + (2 - BulletinListType));
                        } else {
                            intent.putExtra("etc_params", "");
                        }
                        intent.putExtra("filename", FileName);
                        startActivityForResult(intent, IMAGE_MODIFY);
                        break;
                }

                return true;
            }
        });

        // For non-zero bPar, admins lose modify, delete and share. Non-admins get the action bar
        // back with only modify and delete, and every first-feedback edit button is hidden.
        if (bPar != 0) {
            if (bAdmin) {
                ((Button) findViewById(R.id.btnModify)).setVisibility(View.GONE);
                ((Button) findViewById(R.id.btnDelete)).setVisibility(View.GONE);
                ((Button) findViewById(R.id.btnSMS)).setVisibility(View.GONE);
            } else {
                ((LinearLayout) findViewById(R.id.llbtns)).setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.btnModify)).setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.btnDelete)).setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.btnSMS)).setVisibility(View.GONE);
                ((Button) findViewById(R.id.btnBlog)).setVisibility(View.GONE);
                ((Button) findViewById(R.id.btnFeedbackModify)).setVisibility(View.GONE);
                ((Button) findViewById(R.id.btnFeedbackDelete)).setVisibility(View.GONE);
                ((Button) findViewById(R.id.btnFeedbackWrite)).setVisibility(View.GONE);
            }
        }

        // Feedback threads exist only for list type 0; the other lists hide all four feedback
        // blocks.
        if (BulletinListType != 0) {
            ((LinearLayout) findViewById(R.id.llWrite)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.llFeedback)).setVisibility(View.GONE);

            ((LinearLayout) findViewById(R.id.llWrite4)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.llFeedback4)).setVisibility(View.GONE);
        } else if (bAdmin) {
            ((TextView) findViewById(R.id.feedbackText)).setText(feedback);
            ((TextView) findViewById(R.id.feedbackText2)).setText(feedback2);
            // Admins see the first feedback read-only. The second thread opens only once a first
            // feedback exists: it shows an empty write box, or the saved text when there is one.
            if (feedback.length() == 0) {
                ((LinearLayout) findViewById(R.id.llWrite)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llFeedback)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llWrite4)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llFeedback4)).setVisibility(View.GONE);
            } else {
                ((LinearLayout) findViewById(R.id.llWrite)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llFeedback)).setVisibility(View.VISIBLE);
                ((LinearLayout) findViewById(R.id.llFeedback2)).setVisibility(View.GONE);

                if (feedback2.length() == 0) {
                    ((LinearLayout) findViewById(R.id.llWrite4)).setVisibility(View.VISIBLE);
                    ((LinearLayout) findViewById(R.id.llFeedback4)).setVisibility(View.GONE);
                } else {
                    ((LinearLayout) findViewById(R.id.llWrite4)).setVisibility(View.GONE);
                    ((LinearLayout) findViewById(R.id.llFeedback4)).setVisibility(View.VISIBLE);
                }
            }

            Button btnFeedmod2 = ((Button) findViewById(R.id.btnFeedbackModify2));
            Button btnFeeddel2 = ((Button) findViewById(R.id.btnFeedbackDelete2));
            Button btnFeedwrite2 = ((Button) findViewById(R.id.btnFeedbackWrite2));
            // Edit swaps the shown second feedback for the write box, prefilled with the current
            // text.
            btnFeedmod2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((EditText) findViewById(R.id.feedbackField2)).setText(feedback2);
                    ((LinearLayout) findViewById(R.id.llWrite4)).setVisibility(View.VISIBLE);
                    ((LinearLayout) findViewById(R.id.llFeedback4)).setVisibility(View.GONE);
                }
            });

            // For bPar posts the first feedback is hidden for admins too.
            if (bPar != 0) {
                ((LinearLayout) findViewById(R.id.llWrite)).setVisibility(View.GONE);

                ((LinearLayout) findViewById(R.id.llFeedback)).setVisibility(View.GONE);
            }

            btnFeeddel2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialogBuilder(Contents.this).setTitle(getResources().getString(R.string.askdelete))
                            .setPositiveButton(getResources().getString(R.string.confirm),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // Cleared before the thread starts, so the thread
                                            // sends the empty string. No encoding is needed for an
                                            // empty value.
                                            feedback2 = "";
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    DBHandler.UpdateFeedback2("http://api.example",
                                                            feedback2, ContentID);

                                                }
                                            }).start();
                                            ((EditText) findViewById(R.id.feedbackField2)).setText(feedback2);
                                            ((LinearLayout) findViewById(R.id.llWrite4)).setVisibility(View.VISIBLE);
                                            ((LinearLayout) findViewById(R.id.llFeedback4)).setVisibility(View.GONE);
                                            dialog.dismiss();
                                        }
                                    })
                            .setNegativeButton(getResources().getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // User cancelled the dialog
                                            dialog.dismiss();
                                        }
                                    }).show();

                }
            });


            btnFeedwrite2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read from the field on each tap. The checks below work on the escaped copy,
                    // not on this text.
                    feedback2 = ((EditText) findViewById(R.id.feedbackField2)).getText().toString();
                    // Only the text sent is escaped, quotes before backslashes: it's\ goes as
                    // it''s\\. The view and the field keep the text as typed.
                    String escaped2 = feedback2.replace("'", "''");
                    escaped2 = escaped2.replace("\\", "\\\\");

                    // The length is measured after escaping, so "a" (1 character) is rejected
                    // while a single quote, escaped to two quotes, passes.
                    if(escaped2.length() < 2){
                        new AlertDialogBuilder(Contents.this)
                                .setTitle("Warning")
                                .setMessage(getResources().getString(R.string.morethanone))
                                .setPositiveButton(getResources().getString(R.string.confirm), null).show();
                        return;
                    }
                    try {
                        // The server receives the escaped text URL-encoded, while the view and
                        // field keep the plain text. If UTF-8 encoding fails, the previous encoded
                        // value is sent.
                        encoded_feedback2 = URLEncoder.encode(escaped2, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }

                    // The thread reads encoded_feedback2 when it runs. It saves the reply, pushes
                    // notification type "6" to the student, then shows the confirmation toast
                    // through message 10. The views switch to display mode at once, without
                    // waiting for the server.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            DBHandler.UpdateFeedback2("http://api.example",
                                    encoded_feedback2, ContentID);
                            DBHandler.dopush("http://api.example", 0, "6", "", StudentID + "");
                            mHandler.sendEmptyMessage(10);
                        }
                    }).start();

                    ((TextView) findViewById(R.id.feedbackText2)).setText(feedback2);
                    ((LinearLayout) findViewById(R.id.llWrite4)).setVisibility(View.GONE);
                    ((LinearLayout) findViewById(R.id.llFeedback4)).setVisibility(View.VISIBLE);


                }
            });
        } else {
            ((TextView) findViewById(R.id.feedbackText)).setText(feedback);
            ((TextView) findViewById(R.id.feedbackText2)).setText(feedback2);
            // Non-admins write the first feedback when none exists, otherwise they see it. The
            // second feedback is only displayed here, never written; llFeedback3 is hidden when
            // both feedbacks exist.
            if (feedback.length() > 0) {
                ((LinearLayout) findViewById(R.id.llWrite)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llFeedback)).setVisibility(View.VISIBLE);
                if(feedback2.length()>0) {
                    ((LinearLayout) findViewById(R.id.llWrite4)).setVisibility(View.GONE);
                    ((LinearLayout) findViewById(R.id.llFeedback4)).setVisibility(View.VISIBLE);
                    ((LinearLayout) findViewById(R.id.llFeedback3)).setVisibility(View.GONE);
                }
                else{
                    ((LinearLayout) findViewById(R.id.llWrite4)).setVisibility(View.GONE);
                    ((LinearLayout) findViewById(R.id.llFeedback4)).setVisibility(View.GONE);
                }

            } else {
                ((LinearLayout) findViewById(R.id.llWrite)).setVisibility(View.VISIBLE);
                ((LinearLayout) findViewById(R.id.llFeedback)).setVisibility(View.GONE);
                if(feedback2.length()>0) {
                    ((LinearLayout) findViewById(R.id.llWrite4)).setVisibility(View.GONE);
                    ((LinearLayout) findViewById(R.id.llFeedback4)).setVisibility(View.VISIBLE);
                }
                else{
                    ((LinearLayout) findViewById(R.id.llWrite4)).setVisibility(View.GONE);
                    ((LinearLayout) findViewById(R.id.llFeedback4)).setVisibility(View.GONE);
                }
            }

            // A read-only open removes modify, delete and share, but only in this non-admin
            // branch.
            if (bRead) {
                ((Button) findViewById(R.id.btnModify)).setVisibility(View.GONE);
                ((Button) findViewById(R.id.btnDelete)).setVisibility(View.GONE);
                ((Button) findViewById(R.id.btnSMS)).setVisibility(View.GONE);
            }

            Button btnFeedmod = ((Button) findViewById(R.id.btnFeedbackModify));
            Button btnFeeddel = ((Button) findViewById(R.id.btnFeedbackDelete));
            Button btnFeedwrite = ((Button) findViewById(R.id.btnFeedbackWrite));

            if (bPar != 0) {
                ((LinearLayout) findViewById(R.id.llWrite)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llFeedback)).setVisibility(View.GONE);
            }
            // Edit swaps the shown first feedback for the write box, prefilled with the current
            // text.
            btnFeedmod.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((EditText) findViewById(R.id.feedbackField)).setText(feedback);
                    ((LinearLayout) findViewById(R.id.llWrite)).setVisibility(View.VISIBLE);
                    ((LinearLayout) findViewById(R.id.llFeedback)).setVisibility(View.GONE);
                }
            });
            btnFeeddel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialogBuilder(Contents.this)
                            .setTitle(getResources().getString(R.string.askdelete))
                            .setPositiveButton(getResources().getString(R.string.confirm),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // As with the second feedback, the empty string is
                                            // sent as it is and the write box comes back.
                                            feedback = "";
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    DBHandler.UpdateFeedback("http://api.example",
                                                            feedback, ContentID);
                                                }
                                            }).start();
                                            ((EditText) findViewById(R.id.feedbackField)).setText(feedback);
                                            ((LinearLayout) findViewById(R.id.llWrite)).setVisibility(View.VISIBLE);
                                            ((LinearLayout) findViewById(R.id.llFeedback)).setVisibility(View.GONE);
                                            dialog.dismiss();
                                        }
                                    })
                            .setNegativeButton(getResources().getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // User cancelled the dialog
                                            dialog.dismiss();
                                        }
                                    }).show();

                }
            });
            btnFeedwrite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    feedback = ((EditText) findViewById(R.id.feedbackField)).getText().toString();
                    // Same escaping order as the second feedback, for the text sent only:
                    // quotes first, then backslashes.
                    String escaped = feedback.replace("'", "''");
                    escaped = escaped.replace("\\", "\\\\");

                        // Same minimum as the second feedback: at least two characters after
                        // escaping.
                        if(escaped.length() < 2){
                            new AlertDialogBuilder(Contents.this)
                                    .setTitle("Warning")
                                    .setMessage(getResources().getString(R.string.morethanone))
                                    .setPositiveButton(getResources().getString(R.string.confirm), null).show();
                            return;
                        }
                    try {
                        encoded_feedback = URLEncoder.encode(escaped, "UTF-8");
                    }catch(UnsupportedEncodingException e) { }

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            DBHandler.UpdateFeedback("http://api.example",
                                    encoded_feedback, ContentID);
                            // Unlike the second feedback, this one is pushed to the admins of the
                            // student and institute rather than to the student.
                            DBHandler.dopush_to_admin("http://api.example", 2, "6", "", StudentID, InstituteID);
                            mHandler.sendEmptyMessage(10);
                        }
                    }).start();
                    ((TextView) findViewById(R.id.feedbackText)).setText(feedback);
                    ((LinearLayout) findViewById(R.id.llWrite)).setVisibility(View.GONE);
                    ((LinearLayout) findViewById(R.id.llFeedback)).setVisibility(View.VISIBLE);


                }
            });
        }


        // A hidden post shows only a notice in place of its text. Picture, video, feedback,
        // actions, copy and attachment are all hidden, overriding what the branches above set.
        if(bHidden){
            ((TextView)findViewById(R.id.title)).setText("삭제 처리되었습니다.");
            findViewById(R.id.layout_pic).setVisibility(View.GONE);
            findViewById(R.id.youtube_webview).setVisibility(View.GONE);
            findViewById(R.id.llFeedback).setVisibility(View.GONE);
            findViewById(R.id.llWrite).setVisibility(View.GONE);
            findViewById(R.id.llFeedback4).setVisibility(View.GONE);
            findViewById(R.id.llWrite4).setVisibility(View.GONE);
            findViewById(R.id.llbtns).setVisibility(View.GONE);
            findViewById(R.id.btnCopy).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.filedown).getParent()).setVisibility(View.GONE);
        }
    }

    /**
     * Rejects a whole input chunk that matches Helper.SPECIAL_CHARACTERS. Returning "" drops the typed text, and
     * null keeps it unchanged.
     */
    public InputFilter filterAlphaNum = new InputFilter() {
        // The pattern is compiled on every call, and matches() tests the entire inserted chunk,
        // not each character separately.
        public CharSequence filter(CharSequence source, final int start, final int end, final Spanned dest,
                                   int dstart, int dend) {
            Pattern ps = Pattern.compile(Helper.SPECIAL_CHARACTERS);
            if (ps.matcher(source).matches()) {
                Toast.makeText(Contents.this, getResources().getString(R.string.nospecialcharacters),
                        Toast.LENGTH_SHORT).show();
                return "";
            } else {
                return null;
            }
        }
    };
    /**
     * Opens this app's system settings page so that a permission denied earlier can be granted by
     * hand. NEW_TASK starts settings in its own task.
     */
    public DialogInterface.OnClickListener permission_listner = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    };

    /**
     * Shared by onClick, onRequestPermissionsResult and DownloadFilesTask. It must be assigned
     * before the task runs, because onPreExecute shows it.
     */
    ProgressDialog progressBar;
    PowerManager.WakeLock mWakeLock;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each grant resumes the action that asked for it. A denial, or an empty result array when
        // the request is interrupted, shows a dialog whose button opens the app settings.
        switch (requestCode) {
            case PERMISSION_READ:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Contents.this, ImagePage.class);

                    intent.putExtra("detail_image", largeimageurl);
                    intent.putExtra("title", Title);
                    intent.putExtra("MorePicCount", morePicCount);
                    if (bAdmin && ContentType != 3) {
                        int pStudentId;
                        if (BulletinListType == 1) {
                            pStudentId = divisionID;
                        } else {
                            pStudentId = StudentID;
                        }

                        intent.putExtra("etc_params", "&iid=" + InstituteID + "&aid=" + pStudentId + "&cid=" + ContentID + "&ty=" + (2 - BulletinListType));
                    } else {
                        intent.putExtra("etc_params", "");
                    }
                    intent.putExtra("filename", FileName);
                    startActivityForResult(intent, IMAGE_MODIFY);
                } else {
                    new AlertDialogBuilder(this)
                            .setTitle(getResources().getString(R.string.info))
                            .setMessage(getResources().getString(R.string.allowpermission))
                            .setPositiveButton(getResources().getString(R.string.confirm), permission_listner).show();
                }
                break;
            case PERMISSION_SAVE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    String ATC_IMAGE_URL = "http://files.example/storage/" + Atc;

                    progressBar = new ProgressDialog(this);
                    progressBar.setMessage("Downloading...");
                    progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressBar.setIndeterminate(true);
                    progressBar.setCancelable(true);
                    final DownloadFilesTask downloadTask = new DownloadFilesTask(Contents.this);
                    downloadTask.execute(ATC_IMAGE_URL);
                    // Unlike the dialog built in onClick, cancelling here stops the download at
                    // once, without asking first.
                    progressBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            downloadTask.cancel(true);
                        }
                    });
                } else {
                    new AlertDialogBuilder(this)
                            .setTitle(getResources().getString(R.string.info))
                            .setMessage(getResources().getString(R.string.allowpermission))
                            .setPositiveButton(getResources().getString(R.string.confirm), permission_listner).show();
                }
                break;
        }
    }

    /**
     * Removes the post's image files on the server. The request runs on its own thread and nothing
     * waits for it. The folder argument drops the leading slash, so "/images/12/34" is sent as
     * "images/12/34".
     */
    public void DeleteFiles() {
        // Names containing "../../" point at files outside this post's folder, so nothing is
        // deleted for them.
        if (FileName.contains("../../")) {
            return;
        }

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                DBHandler.DelImages("http://api.example", imageDirectory.substring(1), FileName);
            }
        });
        thread.start();
    }


    /**
     * Runs once per onCreate on a daemon thread. It loads the thumbnail unless the post is a
     * video, then records a view for non-admins, and finally hides the spinner with message 1.
     */
    public Runnable initialization = new Runnable() {
        @Override
        public void run() {
            // Rebuilds the thumbnail URL with the same folder rules as imageDirectory, because
            // imageDirectory is assigned later in onCreate than this thread starts.
            String url = "";
            url = "http://images.example/imagebackup";
            if (BulletinListType == 0) {
                if (ContentType == 3) {
                    url += "/images/" + InstituteID + "/Bulletin/All/" + FileName;
                } else {
                    url += "/images/" + InstituteID + "/" + StudentID + "/" + FileName;
                }
            } else if (BulletinListType == 1) {
                url += "/images/" + InstituteID + "/Bulletin/" + divisionID + "/" + FileName;
            } else {
                url += "/images/" + InstituteID + "/Bulletin/All/" + FileName;
            }
            // Any failure in the cache lookup is swallowed, so the view-count step below still
            // runs.
            try {
                if (!bYoutube) {
                    bit = Helper.searchImageCache(url, Contents.this);
                    mHandler.sendEmptyMessage(2);
                }
            } catch (Exception e) {
            }

            SharedPreferences pref = getSharedPreferences("BUCHOEONANIS575", Activity.MODE_PRIVATE);
            int level = pref.getInt("iLevel", 0);

            // A view is counted only when both the in-memory level and the level stored in
            // preferences are non-admin. ViewCount goes up locally only on an "ok" reply, so the
            // back result reports what the server accepted.
            if (!bAdmin && level != 1 && level != 3) {
                if (BulletinListType == 0) {
                    String result = DBHandler.UpdateContentViewCount("http://api.example", ViewCount, ContentID);
                    if (result.startsWith("ok"))
                        ViewCount++;
                } else {
                    String result = DBHandler.UpdateContentViewCountOnly("http://api.example", ViewCount, ContentID);
                    if (result.startsWith("ok"))
                        ViewCount++;
                }
                if (isFirst && BulletinListType == 0) {
                    ViewCount = ViewCount;
                }
            }
            // Hides the spinner even when the image or count calls failed.
            mHandler.sendEmptyMessage(1);
        }
    };

    /**
     * As a daemon, the thread never keeps the process alive by itself.
     */
    public void startThread() {
        mThread = new Thread(initialization);
        mThread.setDaemon(true);
        mThread.start();
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode,
                intent);
        // Canceled returns change nothing. For both request codes, a MorePicCount of -1 means
        // unchanged, and the image is reloaded through ImageDownloader into imageHandler.
        if (resultCode == RESULT_OK) {
            int picCount;
            String imagePath;
            switch (requestCode) {

                case MODIFY:
                    // The editor can return a new ContentID as well as new text, date and file
                    // name, and all of them replace the current values.
                    ContentID = intent.getIntExtra("ContentID", -1);
                    Title = intent.getStringExtra("Title");
                    Date_Time = intent.getStringExtra("Date_Time");
                    FileName = intent.getStringExtra("FileName");

                    picCount = intent.getIntExtra("MorePicCount", -1);
                    if (picCount > -1) {
                        morePicCount = picCount;
                    }
                    if (morePicCount > 3) {
                        findViewById(R.id.PicCount).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.PicCount)).setText("+" + (morePicCount - 3));
                    } else {
                        findViewById(R.id.PicCount).setVisibility(View.GONE);
                    }

                    TextView title = (TextView) findViewById(R.id.title);

                    // The editor returns the stored, wrapped title, so video posts strip the
                    // header again, just as onCreate does.
                    if (bYoutube) {
                        Title = Title.substring(Title.indexOf("----------") + 12);
                    }
                    title.setText(Title);

                    if (BulletinListType == 0) {
                        if (ContentType == 3) {
                            imagePath = "/images/" + InstituteID + "/Bulletin/All/";
                        } else {
                            imagePath = "/images/" + InstituteID + "/" + StudentID + "/";
                        }
                    } else if (BulletinListType == 1) {
                        imagePath = "/images/" + InstituteID + "/Bulletin/" + divisionID + "/";
                    } else {
                        imagePath = "/images/" + InstituteID + "/Bulletin/All/";
                    }
                    // These paths end with a slash, unlike imageDirectory, so "large/" and
                    // FileName are appended directly.
                    largeimageurl = "http://images.example/imagebackup" + imagePath + "large/" + FileName;
                    String url = "http://images.example/imagebackup" + imagePath + FileName;
                    // This branch only shows the picture area and never hides it. The IMAGE_MODIFY
                    // branch below hides it for ".." names.
                    if (!FileName.startsWith("..")) {
                        findViewById(R.id.layout_pic).setVisibility(View.VISIBLE);
                    }
                    ImageDownloader.getInstance().addQueue(new ImageDownloader.ImageVO(url, this, 0, imageHandler));
                    // Makes onBackPressed and the publish result return the edited fields instead
                    // of the feedback texts.
                    bModified = true;
                    break;
                case IMAGE_MODIFY:
                    FileName = intent.getStringExtra("FileName");

                    picCount = intent.getIntExtra("MorePicCount", -1);
                    if (picCount > -1) {
                        morePicCount = picCount;
                    }
                    if (morePicCount > 3) {
                        findViewById(R.id.PicCount).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.PicCount)).setText("+" + (morePicCount - 3));
                    } else {
                        findViewById(R.id.PicCount).setVisibility(View.GONE);
                    }

                    if (BulletinListType == 0) {
                        if (ContentType == 3) {
                            imagePath = "/images/" + InstituteID + "/Bulletin/All/";
                        } else {
                            imagePath = "/images/" + InstituteID + "/" + StudentID + "/";
                        }
                    } else if (BulletinListType == 1) {
                        imagePath = "/images/" + InstituteID + "/Bulletin/" + divisionID + "/";
                    } else {
                        imagePath = "/images/" + InstituteID + "/Bulletin/All/";
                    }
                    largeimageurl = "http://images.example/imagebackup" + imagePath + "large/" + FileName;
                    String imageUrl = "http://images.example/imagebackup" + imagePath + FileName;
                    if (!FileName.startsWith("..")) {
                        findViewById(R.id.layout_pic).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.layout_pic).setVisibility(View.GONE);
                    }
                    ImageDownloader.getInstance().addQueue(new ImageDownloader.ImageVO(imageUrl, this, 0, imageHandler));
                    bModified = true;
                    break;
            }
        }
    }

    /**
     * Receives the reloaded thumbnail from ImageDownloader and scales it with the same rule as
     * mHandler's case 2. Unlike that case, a null bitmap leaves the current image in place and the
     * logo stamp is not touched.
     */
    public Handler imageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bitmap bit = (Bitmap) msg.obj;
            ImageView iv = ((ImageView) findViewById(R.id.imgView));
            if (bit != null) {
                float resizeValue = (float) bit.getHeight() / (float) bit.getWidth();
                DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
                float dp = 250.0F * displaymetrics.density;
                double x = Math.pow(displaymetrics.widthPixels / displaymetrics.xdpi, 2);
                double y = Math.pow(displaymetrics.heightPixels / displaymetrics.ydpi, 2);
                double screenInches = Math.sqrt(x + y);
                double divi = screenInches / 5;
                if (divi < 1.2) {
                    divi = 1;
                }
                int pixelsHeight;
                int pixelsWidth;
                if (resizeValue >= 1) {
                    pixelsHeight = (int) (dp * divi);
                    pixelsWidth = (int) (250.0F / resizeValue * displaymetrics.density * divi);
                } else {
                    pixelsWidth = (int) (dp * divi);
                    pixelsHeight = (int) ((resizeValue) * dp * divi);
                }
                bit = Bitmap.createScaledBitmap(bit, pixelsWidth, pixelsHeight, true);
                iv.setImageBitmap(bit);
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Always returns RESULT_OK with bDeleted false and Index. An edited post returns its new
        // fields, with video titles rewrapped in the stored form. An unedited post returns the
        // view count and both feedback texts, so the caller's row can show feedback written here.
        Intent data = new Intent();
        if (bModified) {
            data.putExtra("bDeleted", false);
            data.putExtra("bModified", true);
            if (bYoutube) {
                Title = getResources().getString(R.string.movieupdate) + " -> http://play.google.com/store/apps/details?id=" + getPackageName() + "&ytid=" + youtube_id + "& \r\n\r\n----------\r\n" + Title;
            }
            data.putExtra("Title", Title);
            data.putExtra("Date_Time", Date_Time);
            data.putExtra("FileName", FileName);
            data.putExtra("ViewCount", ViewCount);
            data.putExtra("Index", index);
            data.putExtra("MorePicCount", morePicCount);
        } else {
            data.putExtra("bDeleted", false);
            data.putExtra("bModified", false);
            data.putExtra("ViewCount", ViewCount);
            data.putExtra("Index", index);
            data.putExtra("Feedback", feedback);
            data.putExtra("Feedback2", feedback2);
        }
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the comparison. The base
     * gets a trailing separator so that a sibling such as "Download2" does not pass as inside
     * "Download". For example, Atc "../x" resolves outside the folder and gives false.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Downloads one URL into public Downloads under the name Atc. Progress travels as a percentage
     * string plus a message, and the result is the number of bytes written, or -1 on failure,
     * cancellation or a name that escapes the folder.
     */
    private class DownloadFilesTask extends AsyncTask<String, String, Long> {
        private Context context;
        private PowerManager.WakeLock mWakeLock;

        public DownloadFilesTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running if the screen turns off during the
            // download. The finally block in doInBackground releases it on every path, including
            // the early returns.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();
            // Shows the dialog the caller prepared. This runs on the UI thread before
            // doInBackground starts.
            progressBar.show();
        }

        @Override
        protected Long doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            long total = -1;
            try {
                // The length and the bytes both come from this one connection; closing the
                // input stream closes it.
                URL url = new URL(sUrl[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a typical 0-100% progress bar
                int lenghtOfFile = connection.getContentLength();

                // input stream to read file - with 8k buffer
                input = new BufferedInputStream(connection.getInputStream(), 8192);

                // Output stream to write file
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                outputFile = new File(path, Atc);
                // The name comes from Atc, so the target is checked before any file is opened. A
                // name that escapes Downloads returns -1 without writing anything.
                if (!isInsideFolder(path, outputFile)) {
                    return -1L;
                }
                output = new FileOutputStream(outputFile);

                byte data[] = new byte[1024];

                long cTotal = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling from the progress dialog
                    if (isCancelled()) {
                        input.close();
                        return -1L;
                    }
                    cTotal += count;
                    // publishing the progress....
                    if (lenghtOfFile > 0) {
                        // only if total length is known
                        publishProgress("" + (int) ((cTotal * 100) / lenghtOfFile), "Downloading....");
                    }
                    // writing buffer to file
                    output.write(data, 0, count);
                }
                // The result is the byte count written, so a response without a Content-Length
                // header still succeeds. A zero-length body ends as 0 and takes the failure branch
                // in onPostExecute.
                total = cTotal;
                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();
            } catch (Exception e) {
                total = -1;
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }
                // Released on every exit, including the early returns, because return statements
                // inside try still run the finally block.
                mWakeLock.release();
            }
            return total;
        }

        @Override
        protected void onProgressUpdate(String... progress) {

            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            progressBar.setIndeterminate(false);
            progressBar.setMax(100);
            progressBar.setProgress(Integer.parseInt(progress[0]));
            progressBar.setMessage(progress[1]);
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);

            // After cancel(true), AsyncTask calls onCancelled instead of this method, so neither
            // toast appears for a stopped download.
            progressBar.dismiss();
            // Only a positive byte count counts as success.
            if (result > 0) {
                Toast.makeText(Contents.this.getApplicationContext(),
                        "다운로드 폴더에 " + getResources().getString(R.string.saved), Toast.LENGTH_LONG).show();

                // Tells the media scanner about the new file so that gallery and file apps list it
                // without waiting for a rescan.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri fileUri = Uri.fromFile(outputFile);
                mediaScanIntent.setData(fileUri);

                sendBroadcast(mediaScanIntent);
            } else
                Toast.makeText(Contents.this.getApplicationContext(),
                        getResources().getString(R.string.registerfail), Toast.LENGTH_LONG).show();
        }
    }
}
