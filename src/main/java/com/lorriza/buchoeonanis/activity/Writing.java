/*
 * Lets a user compose a post (a text body plus optional photos, a shared video link or a file
 * attachment) and send it, save it as a draft, or update an existing one. The post can go to one
 * student, a class, the whole institute, a menu, or a list of students. onCreate reads the intent
 * and any pending share held on the application object; onClick and onActivityResult gather
 * pictures through createSrcImage, createTempFiles and createMultiSrcImage, with the extra photo
 * paths kept in dataT. Sending runs initialization or initialization_multi on a daemon thread: it
 * gets server time, inserts or updates the record, uploads photos, asks for a collage rebuild and
 * sends pushes. Workers report back through numbered messages to handler, and the title is also
 * kept as a draft that onResume offers to restore.
 */
package com.lorriza.buchoeonanis.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.lorriza.buchoeonanis.AndromedaApplication;
import com.lorriza.buchoeonanis.DBHandler;
import com.lorriza.buchoeonanis.Helper;
import com.lorriza.buchoeonanis.R;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class Writing extends Activity implements View.OnClickListener {
    /**
     * Request codes given to startActivityForResult and matched in onActivityResult;
     * PICK_FROM_CAMERA also selects the camera-specific alert when createTempFiles fails.
     */
    private final static int PICK_FROM_CAMERA = 100;
    private final static int PICK_FROM_ALBUM = 101;
    private final static int PICK_FROM_ALBUM_MULTI = 102;
    private final static int PICK_FROM_ADD = 103;
    private final static int PICK_FROM_ATTACH = 104;
    /**
     * Permission request codes matched in onRequestPermissionsResult, where each grant resumes the
     * action that asked for it.
     */
    private static final int PERMISSION_READ = 1000;
    private static final int PERMISSION_READ_ADD = 1001;
    private static final int PERMISSION_CAMERA = 1002;
    private static final int PERMISSION_ATTACH = 1003;
    private static final int PERMISSION_SAVE = 1004;
    /**
     * Recipient of a per-student post, -1 until the intent supplies "StudentID"; it also names the
     * per-student upload folder and is the push target when BulletinListType is 0.
     */
    private int studentID = -1;
    /**
     * Degrees added by the rotate button, kept in 0..359 by the modulo: four taps give 90, 180,
     * 270, then 0. The send thread passes it to the main photo's upload.
     */
    private int rotate_angle = 0;
    /**
     * True when an existing record is being edited (intent extra "bModifying"); it routes sending
     * to the update calls, hides save and skips the draft prompt in onResume.
     */
    private boolean bModifying = false;
    private int contentID = -1;
    private int instituteID = -1;
    private String studentName = "";
    /**
     * Set only when a new main photo was prepared in this session; only then do the send threads
     * upload images and request a collage rebuild.
     */
    private boolean bNewWriting = false;
    private Uri mTempUri = null;
    private Uri mTempSmallUri = null;
    private Uri mTempLargeUri = null;
    /**
     * True once a usable main photo exists, or when editing a record whose file name does not
     * start with ".."; it gates rotation and picks a timestamped file name over the no-photo name.
     */
    private boolean bSendReady = false;
    /**
     * Blocks a second send or save while a send worker runs; onClick sets it before starting the
     * worker.
     */
    private boolean bSending = false;
    /**
     * Mark a history or macro fetch in flight so repeated taps start only one; handler message 0
     * clears both.
     */
    private boolean bHistorying = false;
    private boolean bMacroying = false;
    private Handler handler = null;
    /**
     * Entry counts from the last fetches: h_length 0 makes showHistoryDialog show the no-history
     * alert, and m_length caps macros at 20 and follows adds and deletes.
     */
    private int h_length = 0;
    private int m_length = 0;
    Dialog historyDialog = null;
    Dialog macroDialog = null;
    public historyListAdapter hlistAdapter;
    ArrayList<HistoryData> hlist;
    public macroListAdapter listAdapter;
    ArrayList<MacroData> list;
    /**
     * Once true, the history or macro button reopens the cached list through message 2 or 3
     * instead of fetching again.
     */
    boolean bGotHistory = false;
    boolean bGotMacro = false;
    private Thread mThread;
    /**
     * File name of the record being edited; extra photos added later are named from it.
     */
    private String o_fname;
    /**
     * Local path of the photo about to upload: createSrcImage sets it to the main photo, and
     * sendMorePics and the add-photo worker step it through the extras.
     */
    String o_path = "";
    AndromedaApplication myApp = null;
    private ImageView mPhotoImageView;
    private EditText mTitleView;
    private String title;
    /**
     * Audience of the post: 0 is one student, 1 a class given by divisionID, any other value the
     * whole institute. It picks the server call, upload folder, file-name suffix and push target.
     */
    public int BulletinListType = 0;
    public int divisionID = -1;
    CheckBox watermark;
    boolean bSave = false;

    /**
     * Bitmap stages: bmsrc is the decoded source, bm the 512-pixel preview, bmsmall an
     * intermediate scaled copy and bmsmallcropped the 90x90 thumbnail. onActivityResult clears
     * them before each pick and onDestroy recycles what remains.
     */
    Bitmap bmsrc = null;
    Bitmap bmlarge = null;
    Bitmap bm = null;
    Bitmap bmsmall = null;
    Bitmap bmsmallcropped = null;

    /**
     * Counts handed in by the caller and returned in the result intent; a new post returns
     * ContentsCount + 1 and a saved draft returns SaveCount + 1.
     */
    public int ContentsCount = 0;
    public int SaveCount = 0;
    String mCurrentPhotoPath = null;
    boolean bMulti = false;
    /**
     * Set while a draft write runs on a worker, so the text watcher does not start an overlapping
     * one.
     */
    boolean bTempWriting = false;
    /**
     * Title length at the last draft save; the text watcher measures changes against it.
     */
    int prev_count = 0;
    /**
     * Recipient list passed unchanged to the multi-recipient insert, read-flag and push calls;
     * onSaveInstanceState keeps it across recreation.
     */
    String multi_studentID = "";
    /**
     * Content type of the edited record; 3 loads its image from the institute-wide folder and
     * hides bbox.
     */
    int cType = 0;
    /**
     * Video share state: youtube_id is the extracted id, and bYoutube routes sending to
     * sendYouTube or sendYouTubeMulti instead of the photo path.
     */
    String youtube_url = "";
    String youtube_id = "";
    boolean bYoutube = false;

    /**
     * True only until the first onResume, so the draft prompt appears once per fresh start;
     * onRestoreInstanceState clears it so a recreated screen does not ask again.
     */
    boolean bFresh = true;

    /**
     * Server time as "a-b-c d:e:f" and as an underscore-joined file stem, both filled by
     * setDateTimeFname. When editing, t_date_time first holds the record's date for the
     * attachment-expiry check.
     */
    String t_date_time = "";
    String t_fname = "";

    static final String[] IMAGE_PROJECTION = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATA};
    /**
     * Extra photo paths in display order with the main photo taken out; when sending, its size
     * equals morePicCount.
     */
    ArrayList<CustomGallery> dataT = null;
    /**
     * Photos besides the main one. The update paths that keep the old image set it to -1.
     */
    int morePicCount = 0;
    /**
     * 1-based number of the photo uploading now; message 80 shows it as "cur_send/(morePicCount +
     * 1)".
     */
    int cur_send = 1;
    /**
     * Key of the uploaded attachment, sent with the post; it is cleared while an upload runs and
     * set when the upload completes.
     */
    String atc = "";
    /**
     * Manager name placed in result intents; set only when the intent carries a ManagerID.
     */
    String sender = "";
    int myManagerID = -1;
    /**
     * Attachment limit in megabytes: 500 * 1048576 = 524,288,000 bytes, which still fits in an
     * int.
     */
    int max_attach_size = 500;
    /**
     * Last upload percentage written by the transfer listener; message 2002 displays it.
     */
    int attach_progress = 0;
    /**
     * Key chosen for the running attachment upload; it is copied into atc on completion.
     */
    String uploadfilename = "";
    /**
     * Menu posts are inserted with type 20, take their new id from MaxMenuIDByInstituteID and send
     * no push.
     */
    boolean bMenu = false;

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("InstituteAccessKey", myApp.myInstituteAccessKey);
        savedInstanceState.putString("MultiStudentID", multi_studentID);
        savedInstanceState.putInt("iLevel", myApp.iLevel);
        savedInstanceState.putBoolean("bMenu", bMenu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Writes the saved values back into the application object and marks the start as not
        // fresh, which skips the draft prompt.
        super.onRestoreInstanceState(savedInstanceState);
        myApp.myInstituteAccessKey = savedInstanceState.getString("InstituteAccessKey");
        multi_studentID = savedInstanceState.getString("MultiStudentID");
        myApp.iLevel = savedInstanceState.getInt("iLevel", myApp.iLevel);
        bFresh = false;
        bMenu = savedInstanceState.getBoolean("bMenu", bMenu);
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void onResume() {
        super.onResume();
        if (!bModifying && bFresh) {
            SharedPreferences prefs = getSharedPreferences("BUCHOEONANIS575", 0);
            String str = prefs.getString("TEMP", "");
            if (str.length() > 0) {
                AlertDialogBuilder ad = new AlertDialogBuilder(Writing.this);
                ad.setTitle(getResources().getString(R.string.asktousetemp));
                ad.setPositiveButton(getResources().getString(R.string.confirm), (dialog, which) -> {
                    mTitleView.setText(str);
                    dialog.dismiss();
                });
                ad.setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
                ad.show();
            } else {
                // Any read failure, including the file not existing yet, leaves the screen as it
                // is.
                try {
                    FileInputStream fis = openFileInput("tmp_write.sto");
                    DataInputStream dis = new DataInputStream(fis);
                    BufferedReader br = new BufferedReader(new InputStreamReader(dis));
                    // Only the first line is read, so a multi-line draft restored from the file
                    // keeps just its first line.
                    String txt = br.readLine();
                    br.close();
                    if (txt != null && txt.length() > 0) {
                        AlertDialogBuilder ad = new AlertDialogBuilder(Writing.this);
                        ad.setTitle(getResources().getString(R.string.asktousetemp));
                        ad.setPositiveButton(getResources().getString(R.string.confirm), (dialog, which) -> {
                            mTitleView.setText(txt);
                            dialog.dismiss();
                        });
                        ad.setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
                        ad.show();
                    }
                } catch (Exception ignored) {
                }
            }
        }
        // Cleared after the first resume, so coming back from the camera or gallery does not
        // prompt again.
        bFresh = false;
    }

    /**
     * Opens this app's system settings page so a denied permission can be granted by hand.
     */
    public DialogInterface.OnClickListener permission_listner = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_READ:  // 권한 획득
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent i = new Intent(this, CustomGalleryActivity.class);
                    startActivityForResult(i, PICK_FROM_ALBUM_MULTI);
                } else {
                    AlertDialogBuilder builder = new AlertDialogBuilder(this);
                    builder.setTitle(getResources().getString(R.string.info));
                    builder.setMessage(getResources().getString(R.string.allowpermission));
                    builder.setPositiveButton(getResources().getString(R.string.confirm), permission_listner).show();
                }
                break;
            case PERMISSION_READ_ADD:  // 권한 획득
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent i = new Intent(this, CustomGalleryActivity.class);
                    i.putExtra("MorePicCount", morePicCount);
                    startActivityForResult(i, PICK_FROM_ADD);
                } else {
                    AlertDialogBuilder builder = new AlertDialogBuilder(this);
                    builder.setTitle(getResources().getString(R.string.info));
                    builder.setMessage(getResources().getString(R.string.allowpermission));
                    builder.setPositiveButton(getResources().getString(R.string.confirm), permission_listner).show();
                }
                break;
            case PERMISSION_CAMERA:  // 권한 획득
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Same start sequence as the camera button in onClick: feature check, then a
                    // timestamped JPEG path under the external cache directory handed to
                    // CameraViewActivity as "path".
                    if (!this.getApplication().getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                        AlertDialogBuilder builder = new AlertDialogBuilder(this);
                        builder.setTitle(getResources().getString(R.string.info));
                        builder.setMessage(getResources().getString(R.string.cameraunavailable));
                        builder.setPositiveButton(getResources().getString(R.string.confirm), null).show();
                    } else {
                        String photoName = String.valueOf(System.currentTimeMillis()) + ".jpg";
                        String pathname = getExternalCacheDir() + "/android/data/" + this.getResources().getString(R.string.app_name);
                        File dir = new File(pathname);
                        if (!dir.isDirectory())
                            dir.mkdirs();

                        Uri TempPhotoUri = Uri.fromFile(new File(pathname, photoName));
                        mCurrentPhotoPath = TempPhotoUri.getPath();

                        ((LinearLayout) findViewById(R.id.progress)).setVisibility(View.VISIBLE);

                        // Capturing camera activity
                        Intent systemCamera = new Intent(this, com.lorriza.buchoeonanis.activity.CameraViewActivity.class);
                        systemCamera.putExtra("path", mCurrentPhotoPath);
                        startActivityForResult(systemCamera, PICK_FROM_CAMERA);
                    }
                } else {
                    AlertDialogBuilder builder = new AlertDialogBuilder(this);
                    builder.setTitle(getResources().getString(R.string.info));
                    builder.setMessage(getResources().getString(R.string.allowpermission));
                    builder.setPositiveButton(getResources().getString(R.string.confirm), permission_listner).show();
                }
                break;
            case PERMISSION_ATTACH:  // 권한 획득
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The attachment chooser accepts any MIME type; its result is handled in the
                    // PICK_FROM_ATTACH case.
                    startActivityForResult(Intent.createChooser(new Intent().setType("*/*").setAction(Intent.ACTION_GET_CONTENT), getResources().getString(R.string.selectattach)), PICK_FROM_ATTACH);
                } else {
                    AlertDialogBuilder builder = new AlertDialogBuilder(this);
                    builder.setTitle(getResources().getString(R.string.info));
                    builder.setMessage(getResources().getString(R.string.allowpermission));
                    builder.setPositiveButton(getResources().getString(R.string.confirm), permission_listner).show();
                }
                break;
            case PERMISSION_SAVE:  // 권한 획득
                // Storage was granted for the camera flow, so this chains into the
                // camera-permission request; the PERMISSION_CAMERA case above then opens the
                // capture screen.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA);
                        return;
                    }
                } else {
                    AlertDialogBuilder builder = new AlertDialogBuilder(this);
                    builder.setTitle(getResources().getString(R.string.info));
                    builder.setMessage(getResources().getString(R.string.allowpermission));
                    builder.setPositiveButton(getResources().getString(R.string.confirm), permission_listner).show();
                }
                break;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //
    public void onClick(View v) {
        // Handles every button that onCreate registers.
        int id = v.getId();
        if (id == R.id.camera_btn) {

            // On API 29 and lower, storage write permission is requested first, then camera
            // permission. Each request returns here and continues in onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT <= 29) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_SAVE);
                    return;
                }
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA);
                return;
            }
            if (!this.getApplication().getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                AlertDialogBuilder builder = new AlertDialogBuilder(this);
                builder.setTitle(getResources().getString(R.string.info));
                builder.setMessage(getResources().getString(R.string.cameraunavailable));
                builder.setPositiveButton(getResources().getString(R.string.confirm), null).show();
            } else {
                // The photo name is the current millisecond count plus ".jpg", and the directory
                // is created if missing. Message 0, sent first in onActivityResult, hides the
                // progress overlay shown here.
                String photoName = String.valueOf(System.currentTimeMillis()) + ".jpg";
                String pathname = getExternalCacheDir() + "/android/data/" + this.getResources().getString(R.string.app_name);
                File dir = new File(pathname);
                if (!dir.isDirectory())
                    dir.mkdirs();

                Uri TempPhotoUri = Uri.fromFile(new File(pathname, photoName));
                mCurrentPhotoPath = TempPhotoUri.getPath();

                ((LinearLayout) findViewById(R.id.progress)).setVisibility(View.VISIBLE);

                // Capturing camera activity
                Intent systemCamera = new Intent(this, com.lorriza.buchoeonanis.activity.CameraViewActivity.class);
                systemCamera.putExtra("path", mCurrentPhotoPath);
                startActivityForResult(systemCamera, PICK_FROM_CAMERA);
            }
        } else if (id == R.id.send) {
            // Send stores the draft, clears bSave so the workers take the sending branches, and
            // starts the multi-recipient or single-audience worker.
            if (!show_agreement()) return;
            if (bSending) return;
            bSending = true;
            ((LinearLayout) findViewById(R.id.progress)).setVisibility(View.VISIBLE);
            // Keeps the label's first four characters and appends "current/total"; with cur_send 1
            // and morePicCount 2 the suffix is "1/3". The label needs at least four characters or
            // substring throws.
            String tmp = ((TextView) findViewById(R.id.loading_num)).getText().toString().substring(0, 4);
            ((TextView) findViewById(R.id.loading_num)).setText(tmp + cur_send + "/" + (morePicCount + 1));
            ((TextView) findViewById(R.id.loading_num)).setVisibility(View.VISIBLE);
            saveTempFile();
            bSave = false;
            if (bMulti) startThreadMulti();
            else startThread();
        } else if (id == R.id.contents_save) {
            // Save runs the same path as send but sets bSave, which selects the Save server calls
            // and skips pushes.
            if (!show_agreement()) return;
            if (bSending) return;
            bSending = true;
            ((LinearLayout) findViewById(R.id.progress)).setVisibility(View.VISIBLE);
            String tmp = ((TextView) findViewById(R.id.loading_num)).getText().toString().substring(0, 4);
            ((TextView) findViewById(R.id.loading_num)).setText(tmp + cur_send + "/" + (morePicCount + 1));
            ((TextView) findViewById(R.id.loading_num)).setVisibility(View.VISIBLE);
            saveTempFile();
            bSave = true;
            if (bMulti) startThreadMulti();
            else startThread();
        } else if (id == R.id.btnRotate) {
            // Rotation needs a prepared photo; it turns the preview and the thumbnail together by
            // 90 degrees.
            if (bSendReady == false) return;
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            try {
                // If creating either bitmap fails, the catch leaves rotate_angle unchanged.
                bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                bmsmallcropped = Bitmap.createBitmap(bmsmallcropped, 0, 0, bmsmallcropped.getWidth(), bmsmallcropped.getHeight(), matrix, true);
                rotate_angle += 90;
                rotate_angle %= 360;
            } catch (Exception ignored) {
            }
            // SET to ImageView
            BitmapDrawable bd = new BitmapDrawable(bm);
            mPhotoImageView.setImageDrawable(bd);
        } else if (id == R.id.album2_btn) {
            // API 33 and later need the media-images permission; older versions need external
            // storage read permission.
            if (Build.VERSION.SDK_INT >= 33){
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, PERMISSION_READ);
                    return;
                }
            }
            else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_READ);
                    return;
                }
            }
            startActivityForResult(new Intent(this, CustomGalleryActivity.class), PICK_FROM_ALBUM_MULTI);
        } else if (id == R.id.photoadd_btn) {
            if (Build.VERSION.SDK_INT >= 33){
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, PERMISSION_READ_ADD);
                    return;
                }
            }
            else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_READ_ADD);
                    return;
                }
            }
            // The gallery receives the current extra-photo count so it knows how many the post
            // already has.
            Intent i = new Intent(this, CustomGalleryActivity.class);
            i.putExtra("MorePicCount", morePicCount);
            startActivityForResult(i, PICK_FROM_ADD);
        } else if (id == R.id.macro) {
            // If macros were already fetched they open at once; otherwise one fetch starts, and
            // further taps are ignored until message 0.
            if (bGotMacro == true) {
                handler.sendEmptyMessage(3);
                return;
            }
            if (bMacroying) return;
            bMacroying = true;
            ((LinearLayout) findViewById(R.id.progress)).setVisibility(View.VISIBLE);
            startMacroThread();
        } else if (id == R.id.history) {
            // Same caching and single-fetch rule as the macro button, using the history flags.
            if (bGotHistory == true) {
                handler.sendEmptyMessage(2);
                return;
            }
            if (bHistorying) return;
            bHistorying = true;
            ((LinearLayout) findViewById(R.id.progress)).setVisibility(View.VISIBLE);
            startHistoryThread();
        } else if (id == R.id.fileattch) {
            // Starts the file chooser without a permission check; the picked file is copied and
            // uploaded in the PICK_FROM_ATTACH case.
            startActivityForResult(Intent.createChooser(new Intent().setType("*/*").setAction(Intent.ACTION_GET_CONTENT), getResources().getString(R.string.selectattach)), PICK_FROM_ATTACH);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //
    public boolean show_agreement() {
        // Checked before send and save; it returns true, so both always go ahead.
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //
    class AgreementDialog extends Dialog {

        private Context context;

        /**
         * Keeps the context given at construction.
         */
        public AgreementDialog(Context context) {
            super(context);
            this.context = context;
        }

        /**
         * Confirm stores bSawAgreement and closes the dialog only when the checkbox is ticked;
         * otherwise a reminder alert appears and the dialog stays open.
         */
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.agree_pop);

            Button btnConfirm = (Button) findViewById(R.id.btnConfirm2);
            btnConfirm.setOnClickListener((view) -> {
                CheckBox chkbox = (CheckBox) findViewById(R.id.agree_Box);
                if (chkbox.isChecked()) {
                    SharedPreferences prefs = getSharedPreferences("BUCHOEONANIS575", 0);
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putBoolean("bSawAgreement", true);
                    ed.commit();
                    dismiss();
                } else {
                    AlertDialogBuilder builder = new AlertDialogBuilder(Writing.this);
                    builder.setTitle("안내");
                    builder.setMessage("약관 동의하기 체크를 해 주세요.");
                    builder.setPositiveButton(getResources().getString(R.string.confirm), (dialog, id) -> dialog.dismiss()).show();
                }
            });
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //
    public void onAdStarted() {
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //
    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen, resets per-session state and installs the message handler, then reads
        // the intent. A pending share (video link, attachment or images) is handled before edit
        // mode, and button visibility is set last by role and mode.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.writing);

        watermark = findViewById(R.id.watermarkcheckBox);

        // The application object carries the user's level, access key, manager name and any
        // pending share, and they are read throughout.
        myApp = (AndromedaApplication) getApplication();
        mPhotoImageView = (ImageView) findViewById(R.id.photo);

        Drawable photoSample = getResources().getDrawable(R.drawable.list_ico);
        mPhotoImageView.setImageDrawable(photoSample);

        mTitleView = (EditText) findViewById(R.id.title);

        // Intent
        Intent intent = getIntent();
        // Clears photo, bitmap and busy state so each opening starts without a prepared image.
        bSendReady = false;

        mTempUri = null;
        mTempSmallUri = null;
        mTempLargeUri = null;
        bmsrc = null;
        bmlarge = null;
        bm = null;
        bmsmall = null;
        bmsmallcropped = null;
        bSending = false;
        bHistorying = false;
        bMacroying = false;
        bGotHistory = false;
        bGotMacro = false;
        bMulti = false;
        morePicCount = 0;

        // Created on the UI thread, so worker threads post numbered messages here to change views.
        // 0 hides progress and clears fetch flags, 2 and 3 open the lists, 4 re-enables macro Add,
        // 7 hides progress, 80 updates the counter, 1000–1002 show result toasts, and 2000–2003
        // track an attachment upload.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        ((LinearLayout) findViewById(R.id.progress)).setVisibility(View.INVISIBLE);
                        ((TextView) findViewById(R.id.loading_num)).setVisibility(View.INVISIBLE);
                        bHistorying = false;
                        bMacroying = false;
                        break;
                    case 1:
                        AlertDialogBuilder ad = new AlertDialogBuilder(Writing.this);
                        ad.setTitle("Warning");
                        ad.setMessage(getResources().getString(R.string.nohistory));
                        ad.setPositiveButton(getResources().getString(R.string.confirm), null).show();
                        break;
                    case 2:
                        bGotHistory = true;
                        showHistoryDialog();
                        break;
                    case 3:
                        bGotMacro = true;
                        showMacroDialog();
                        break;
                    case 4:
                        // Code 4 expects macroDialog to exist already; showMacroDialog creates it
                        // before Add can post this code.
                        Button btnAdd = (Button) macroDialog.findViewById(R.id.btnAdd);
                        btnAdd.setEnabled(true);
                        listAdapter.notifyDataSetChanged();
                        break;
                    case 5:
                        ad = new AlertDialogBuilder(Writing.this);
                        ad.setTitle("Warning");
                        ad.setMessage(getResources().getString(R.string.networkfail));
                        ad.setPositiveButton(getResources().getString(R.string.confirm), null).show();
                        break;
                    case 7:
                        ((LinearLayout) findViewById(R.id.progress)).setVisibility(View.INVISIBLE);
                        ((TextView) findViewById(R.id.loading_num)).setVisibility(View.INVISIBLE);
                        break;
                    case 10:
                        Toast.makeText(Writing.this, "message " + getResources().getString(R.string.save), Toast.LENGTH_SHORT).show();
                        break;
                    case 80:
                        String tmp = ((TextView) findViewById(R.id.loading_num)).getText().toString().substring(0, 4);
                        ((TextView) findViewById(R.id.loading_num)).setText(tmp + cur_send + "/" + (morePicCount + 1));
                        break;
                    case 1000:
                        Toast.makeText(Writing.this, getResources().getString(R.string.savesuccess), Toast.LENGTH_SHORT).show();
                        break;
                    case 1001:
                        Toast.makeText(Writing.this, getResources().getString(R.string.sendsuccess), Toast.LENGTH_SHORT).show();
                        break;
                    case 1002:
                        Toast.makeText(Writing.this, getResources().getString(R.string.successtomodify), Toast.LENGTH_SHORT).show();
                        break;
                    case 2000:
                        ((LinearLayout) findViewById(R.id.progress)).setVisibility(View.INVISIBLE);
                        ((TextView) findViewById(R.id.loading_num)).setVisibility(View.INVISIBLE);
                        AlertDialogBuilder ad2 = new AlertDialogBuilder(Writing.this);
                        ad2.setTitle("Warning");
                        ad2.setMessage(getResources().getString(R.string.attachfail));
                        ad2.setPositiveButton(getResources().getString(R.string.confirm), null).show();
                        break;
                    case 2001:
                        ((LinearLayout) findViewById(R.id.progress)).setVisibility(View.INVISIBLE);
                        ((TextView) findViewById(R.id.loading_num)).setVisibility(View.INVISIBLE);
                        Toast.makeText(Writing.this, getResources().getString(R.string.attachsuccess), Toast.LENGTH_SHORT).show();
                        // The completed upload's key becomes the attachment that is sent with the
                        // post.
                        atc = uploadfilename;
                        ((TextView) findViewById(R.id.filetext_upload)).setText(getResources().getString(R.string.attach) + ": " + atc);
                        ((TextView) findViewById(R.id.filetext_upload)).setVisibility(View.VISIBLE);
                        break;
                    case 2002:
                        // Shows the percentage in the same four-character-prefix label and clears
                        // atc, so a send made during the upload carries no attachment.
                        String tmp2 = ((TextView) findViewById(R.id.loading_num)).getText().toString().substring(0, 4);
                        ((TextView) findViewById(R.id.loading_num)).setText(tmp2 + attach_progress + "%");
                        atc = "";
                        ((TextView) findViewById(R.id.filetext_upload)).setText(atc);
                        break;
                    // Upload start: shows the overlay and clears any previous attachment name.
                    case 2003:
                        ((LinearLayout) findViewById(R.id.progress)).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.loading_num)).setVisibility(View.VISIBLE);
                        atc = "";
                        ((TextView) findViewById(R.id.filetext_upload)).setText(atc);
                        break;
                }
            }
        };
        // Without an intent, every field keeps its default from the declarations and the reset
        // above.
        if (intent == null) {
            // do nothing.
        } else {

            String atctmp = intent.getStringExtra("Attachment");
            // An attachment key passed in, usually when editing, is kept so that it is sent again
            // and shown with its expiry state below.
            if (atctmp != null) atc = atctmp;

            bMulti = intent.getBooleanExtra("Multi", false);
            multi_studentID = intent.getStringExtra("MultiStudentID");
            studentID = intent.getIntExtra("StudentID", studentID);
            instituteID = intent.getIntExtra("InstituteID", instituteID);

            bModifying = intent.getBooleanExtra("bModifying", false);
            ContentsCount = intent.getIntExtra("ContentsCount", 0);
            SaveCount = intent.getIntExtra("SaveCount", 0);

            BulletinListType = intent.getIntExtra("BulletinListType", 0);
            // DivisionID is read only for class and institute lists; per-student posts keep -1.
            if (BulletinListType > 0)
                divisionID = intent.getIntExtra("DivisionID", -1);

            myManagerID = intent.getIntExtra("ManagerID", -1);
            if (myManagerID != -1)
                sender = myApp.ManagerName;

            studentName = intent.getStringExtra("StudentName");

            t_date_time = intent.getStringExtra("Date_Time");

            bMenu = intent.getBooleanExtra("bMenu", false);

            // A shared video link needs a known host after index 0 and fromShare set. The id is
            // cut out according to the link form, then shown in the WebView, and the photo and
            // button boxes are hidden.
            if (myApp.shareUri != null && (myApp.shareUri.indexOf("youtube.com") > 0 || myApp.shareUri.indexOf("youtu.be") > 0 || myApp.shareUri.indexOf("youtube.googleapis.com") > 0) && myApp.fromShare) {
                youtube_url = myApp.shareUri;
                if (myApp.shareUri.contains("youtu.be")) {
                    // Skipping "youtu.be/" (9 characters) leaves the id and anything after it.
                    myApp.shareUri = myApp.shareUri.substring(myApp.shareUri.indexOf("youtu.be") + 9);
                } else if (myApp.shareUri.contains("youtube.googleapis.com")) {
                    // Skips the 22-character host plus three more characters to reach the id.
                    myApp.shareUri = myApp.shareUri.substring(myApp.shareUri.indexOf("youtube.googleapis.com") + 25);
                } else if (myApp.shareUri.contains("youtube.com/shorts/")) {
                    // "youtube.com/shorts/" is 19 characters, so the rest begins at the id.
                    myApp.shareUri = myApp.shareUri.substring(myApp.shareUri.indexOf("youtube.com/shorts/") + 19);
                } else {
                    // Otherwise the id is the text after the first "=" up to the first "&", so
                    // "watch?v=abc&t=5" gives "abc".
                    myApp.shareUri = myApp.shareUri.substring(myApp.shareUri.indexOf("=") + 1);
                    if (myApp.shareUri.indexOf("&") > 0)
                        myApp.shareUri = myApp.shareUri.substring(0, myApp.shareUri.indexOf("&"));
                }
                youtube_id = myApp.shareUri;

                // Cuts a trailing query, so "abc?si=x" becomes "abc".
                if (youtube_id.indexOf("?") > 0) {
                    youtube_id = youtube_id.substring(0, youtube_id.indexOf("?"));
                }

                (findViewById(R.id.youtube_webview)).setVisibility(View.VISIBLE);
                WebView mWebView = (WebView) findViewById(R.id.youtube_webview);
                mWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returning false lets the WebView itself load every navigation.
                        return false;
                    }
                });
                mWebView.setWebChromeClient(new FullscreenableChromeClient(this));

                WebSettings webSettings = mWebView.getSettings();
                // The viewer page needs JavaScript; initial scale 1 with overview mode and a wide
                // viewport fits the page to the screen.
                webSettings.setJavaScriptEnabled(true);
                mWebView.setInitialScale(1);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setUseWideViewPort(true);

                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int width = dm.widthPixels;

                // Loads the viewer page with the id and the screen width in pixels as query
                // parameters.
                mWebView.loadUrl("http://api.example/youtubeview.php?youtubeid=" + youtube_id + "&width=" + width);
                (findViewById(R.id.pbox)).setVisibility(View.GONE);
                (findViewById(R.id.bbox)).setVisibility(View.GONE);
                bYoutube = true;
                // Clearing the share fields on the application object keeps a later opening of
                // this screen from handling the same share again.
                myApp.fromShare = false;
                myApp.shareAttach = false;
                myApp.shareUri = null;

            } else if (myApp.fromShare && myApp.shareAttach) {
                // A shared file becomes an attachment. Its size is checked against
                // max_attach_size, then TransferUtility uploads it under a generated key, and the
                // listener reports through codes 2000–2002.
                boolean bAvailable = true;
                CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                        getApplicationContext(), "YOUR_COGNITO_IDENTITY_POOL_ID", Regions.AP_NORTHEAST_2);
                AmazonS3 s3 = new AmazonS3Client(credentialsProvider);
                s3.setRegion(Region.getRegion(Regions.AP_NORTHEAST_2));
                s3.setEndpoint("s3-ap-northeast-2.amazonaws.com");
                try {
                    String strPath = myApp.shareUri;
                    File f = new File(strPath);
                    // File.length() is 0 for a missing path, so only the size check reacts to an
                    // oversized file here.
                    if (f.length() > max_attach_size * 1048576)
                        bAvailable = false;
                    if (bAvailable == true) {
                        handler.sendEmptyMessage(2003);
                        String ext = extension(strPath);
                        // The key is "1_", the institute id, the time in tenths of a second and
                        // the file's extension. Math.floor returns a double, so that number is
                        // printed in Java's double format.
                        uploadfilename = "1_" + instituteID + "_" + Math.floor(System.currentTimeMillis() / 100) + ext;
                        TransferUtility transferUtility = new TransferUtility(s3, getApplicationContext());
                        TransferObserver observer = transferUtility.upload("b2datastorage", uploadfilename, f);
                        observer.setTransferListener(new TransferListener() {
                            @Override
                            public void onStateChanged(int id, TransferState state) {
                                if (TransferState.COMPLETED.equals(state)) {
                                    handler.sendEmptyMessage(2001);
                                }
                            }

                            @Override
                            public void onProgressChanged(int id, long current, long total) {
                                // For example, 5 MB sent of 20 MB gives 25.
                                attach_progress = (int) (current * 100.0 / total);
                                handler.sendEmptyMessage(2002);
                            }

                            @Override
                            public void onError(int id, Exception ex) {
                                handler.sendEmptyMessage(2000);
                            }
                        });
                    } else {
                        AlertDialogBuilder ad = new AlertDialogBuilder(this);
                        ad.setTitle(getResources().getString(R.string.info));
                        ad.setMessage(getResources().getString(R.string.attachexceedlimit) + " (" + max_attach_size + "MB)");
                        ad.setPositiveButton(getResources().getString(R.string.confirm), null).show();
                    }
                } catch (Exception e) {
                    // Any failure while setting up the upload is shown as an attachment failure.
                    handler.sendEmptyMessage(2000);
                }
                myApp.fromShare = false;
                myApp.shareAttach = false;
                myApp.shareUri = null;
            } else if (myApp.fromShare) {
                // Shared images arrive as one string joined by "_And_Ro_". The first path becomes
                // the main photo and the rest stay in dataT as extras, so three paths give
                // morePicCount 2.
                deleteFiles();
                dataT = new ArrayList<CustomGallery>();
                String[] temp = myApp.shareUri.split("_And_Ro_");
                for (String string : temp) {
                    CustomGallery item = new CustomGallery();
                    item.sdcardPath = string;
                    dataT.add(item);
                }
                if (dataT.size() > 0) {
                    morePicCount = dataT.size() - 1;
                    int ind = 0;
                    String sdcardPath = dataT.get(ind).sdcardPath;
                    dataT.remove(ind);
                    boolean result = createMultiSrcImage(sdcardPath);
                    if (result) {
                        bNewWriting = true;
                        bSendReady = true;
                        // Rotation is offered only for a single photo; with extras, the preview is
                        // a collage.
                        if (morePicCount == 0)
                            ((Button) findViewById(R.id.btnRotate)).setVisibility(View.VISIBLE);
                        else
                            ((Button) findViewById(R.id.btnRotate)).setVisibility(View.INVISIBLE);
                    }
                }
                myApp.fromShare = false;
                myApp.shareAttach = false;
                myApp.shareUri = null;
            } else if (bModifying) {
                (findViewById(R.id.contents_save)).setVisibility(View.GONE);
                (findViewById(R.id.send)).setBackgroundResource(R.drawable.con_modi);
                contentID = intent.getIntExtra("ContentID", -1);
                title = intent.getStringExtra("Title");
                o_fname = intent.getStringExtra("FileName");
                cType = intent.getIntExtra("ContentType", 0);
                mTitleView.setText(title);
                morePicCount = intent.getIntExtra("MorePicCount", 0);
                bNewWriting = false;
                bSendReady = true;
                prev_count = title.length();

                // A video record shows its viewer page again, and no photo controls appear.
                bYoutube = intent.getBooleanExtra("bYoutube", false);
                if (bYoutube) {
                    youtube_id = intent.getStringExtra("youtube_id");

                    (findViewById(R.id.youtube_webview)).setVisibility(View.VISIBLE);
                    WebView mWebView = (WebView) findViewById(R.id.youtube_webview);
                    mWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            return false;
                        }
                    });
                    mWebView.setWebChromeClient(new FullscreenableChromeClient(this));

                    WebSettings webSettings = mWebView.getSettings();
                    webSettings.setJavaScriptEnabled(true);
                    mWebView.setInitialScale(1);
                    webSettings.setLoadWithOverviewMode(true);
                    webSettings.setUseWideViewPort(true);

                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    int width = dm.widthPixels;

                    mWebView.loadUrl("http://api.example/youtubeview.php?youtubeid=" + youtube_id + "&width=" + width);
                    (findViewById(R.id.pbox)).setVisibility(View.GONE);
                    (findViewById(R.id.bbox)).setVisibility(View.GONE);
                } else {
                    // The send paths use names starting with ".." when there is no uploaded photo,
                    // so such a record has no image to show and bSendReady stays false.
                    if (!o_fname.startsWith("..")) {
                        // Adding photos to an existing record is offered only outside
                        // multi-recipient mode.
                        if (!bMulti)
                            (findViewById(R.id.photoadd_btn)).setVisibility(View.VISIBLE);
                        String strPath;
                        // Picks the same folder the photo was uploaded to: the student's folder,
                        // unless cType is 3; otherwise the class or institute-wide Bulletin
                        // folder.
                        if (BulletinListType == 0) {    // Contents
                            if (cType == 3) // all
                                strPath = "http://images.example/imagebackup/images/" + instituteID + "/Bulletin/All/" + o_fname;
                            else
                                strPath = "http://images.example/imagebackup/images/" + instituteID + "/" + studentID + "/" + o_fname;
                        } else if (BulletinListType == 1) {  // Class
                            strPath = "http://images.example/imagebackup/images/" + instituteID + "/Bulletin/" + divisionID + "/" + o_fname;
                        } else {   // All
                            strPath = "http://images.example/imagebackup/images/" + instituteID + "/Bulletin/All/" + o_fname;
                        }
                        try {
                            // The image comes through Helper.searchImageCache; any failure keeps
                            // the default icon.
                            Bitmap bm = Helper.searchImageCache(strPath, this);
                            mPhotoImageView.setImageBitmap(bm);
                        } catch (Exception ignored) {
                        }

                        // The collage shows four photos, so more than three extras shows "+N" for
                        // the rest; morePicCount 5 gives "+2".
                        if (morePicCount > 3) {

                            (findViewById(R.id.PicCount)).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.PicCount)).setText("+" + (morePicCount - 3));

                        } else (findViewById(R.id.PicCount)).setVisibility(View.GONE);
                    } else {
                        bSendReady = false;
                    }
                }
            }
        }

        // For an edited post with an attachment, counts whole days since t_date_time (milliseconds
        // divided by 86,400,000). 19 days or fewer shows the name and more shows the expired text.
        // If parsing fails, d2 stays at now and the difference is 0.
        if (bModifying && atc.length() > 0) {
            (findViewById(R.id.filetext_upload)).setVisibility(View.VISIBLE);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            Date d1 = Calendar.getInstance().getTime();
            Date d2 = Calendar.getInstance().getTime();

            try {
                d2 = sdf.parse(t_date_time);
            } catch (Exception ignored) {
            }

            long time_diff = d1.getTime() - d2.getTime();
            time_diff = time_diff / 86400000L;

            // For example, 20 days and 5 hours gives 20, which is over 19, so the expired label is
            // shown.
            if (time_diff <= 19) ((TextView) findViewById(R.id.filetext_upload)).setText(getResources().getString(R.string.attach) + ": " + atc);
            else ((TextView) findViewById(R.id.filetext_upload)).setText(getResources().getString(R.string.attach) + " " + getResources().getString(R.string.attachexpire));
        }

        // Attachments can be added only to new posts.
        if (!bModifying)
            ((Button) findViewById(R.id.fileattch)).setVisibility(View.VISIBLE);

        // Student Name
        if (BulletinListType == 0 && !bModifying && !bMulti) {
            ((TextView) findViewById(R.id.header)).append(" (" + studentName + ")");
        }

        // Draft autosave: a length change of more than 20 characters since the last save writes
        // the whole title to the preference on a worker. Typing from 0 to 21 characters saves and
        // sets prev_count to 21; deleting 21 at once also saves.
        TextWatcher t = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void afterTextChanged(Editable s) { }
            public void onTextChanged(CharSequence s, int start,
                                      int before, final int count) {
                // Skips starting a write while another is still running.
                if (bTempWriting) return;
                if (prev_count - s.length() > 20 || s.length() - prev_count > 20) {
                    prev_count = s.length();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            bTempWriting = true;
                            String tmp = mTitleView.getText().toString();
                            SharedPreferences prefs = getSharedPreferences("BUCHOEONANIS575", 0);
                            SharedPreferences.Editor ed = prefs.edit();
                            ed.putString("TEMP", tmp);
                            ed.commit();
                            bTempWriting = false;
                        }
                    }).start();
                }
            }
        };
        // Registered after the initial setText, so loading an edited record's title does not count
        // as a change.
        mTitleView.addTextChangedListener(t);

        // Multi-recipient posts cannot be saved as drafts.
        if (bMulti)
            (findViewById(R.id.contents_save)).setVisibility(View.INVISIBLE);

        ((Button) findViewById(R.id.camera_btn)).setOnClickListener(this);
        ((Button) findViewById(R.id.send)).setOnClickListener(this);
        ((Button) findViewById(R.id.contents_save)).setOnClickListener(this);
        ((Button) findViewById(R.id.album2_btn)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnRotate)).setOnClickListener(this);
        ((Button) findViewById(R.id.history)).setOnClickListener(this);
        ((Button) findViewById(R.id.macro)).setOnClickListener(this);
        ((Button) findViewById(R.id.photoadd_btn)).setOnClickListener(this);
        ((Button) findViewById(R.id.fileattch)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnRotate)).setVisibility(View.INVISIBLE);

        // cType 3 hides bbox regardless of mode.
        if (cType == 3)
            (findViewById(R.id.bbox)).setVisibility(View.GONE);

        // Only levels 1 and 3 get save, history and macros; the send workers also give those
        // levels use_alarm 0.
        if (myApp.iLevel != 1 && myApp.iLevel != 3) {
            (findViewById(R.id.contents_save)).setVisibility(View.GONE);
            (findViewById(R.id.history)).setVisibility(View.GONE);
            (findViewById(R.id.macro)).setVisibility(View.GONE);
        }
    }

    ///////////////////////////
    // saveTempFile()
    private void saveTempFile() {
        // Writes the title to both the preference and the private file tmp_write.sto on a worker.
        // onResume reads the file when the preference is empty, and the send workers delete both
        // after success.
        new Thread(new Runnable() {
            @Override
            public void run() {
                bTempWriting = true;
                String tmp = mTitleView.getText().toString();
                SharedPreferences prefs = getSharedPreferences("BUCHOEONANIS575", 0);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("TEMP", tmp);
                ed.commit();

                try {
                    File f = new File(Writing.this.getFilesDir().getAbsolutePath(), "tmp_write.sto");
                    if (!f.exists())
                        f.createNewFile();
                    FileOutputStream fos = Writing.this.openFileOutput("tmp_write.sto", Context.MODE_PRIVATE);
                    // Written in the platform default charset with no line ending; onResume reads
                    // back the first line.
                    fos.write(tmp.getBytes());
                    fos.close();

                } catch (Exception ignored) {
                }

                bTempWriting = false;
            }
        }).start();
    }

    ///////////////////////////////////
    // showHistoryDialog()
    void showHistoryDialog() {
        // Runs on the UI thread through message 2 after getHistory filled hlist; with no entries
        // it shows the alert instead. Tapping a row appends its text to the title through
        // historyListAdapter.
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = mInflater.inflate(R.layout.history, null);

        if (h_length == 0) {
            AlertDialogBuilder ad = new AlertDialogBuilder(Writing.this);
            ad.setTitle("Warning");
            ad.setMessage(getResources().getString(R.string.nohistory));
            ad.setPositiveButton(getResources().getString(R.string.confirm), null).show();
            return;
        }

        ((Button) v.findViewById(R.id.btnClose)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                historyDialog.dismiss();
            }
        });

        // Does not build the dialog while the activity is finishing.
        if (isFinishing() == true) return;

        hlistAdapter = new historyListAdapter(this, hlist);
        ((ListView) v.findViewById(R.id.historyList)).setAdapter(hlistAdapter);

        // 다이얼로그 생성
        historyDialog = new Dialog(Writing.this) ;
        historyDialog.setContentView(v) ;

        // Copies the window attributes before show and applies them again after, then makes the
        // window background transparent so only the layout's own background shows.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams() ;
        params.copyFrom(historyDialog.getWindow().getAttributes()) ;
        historyDialog.show() ;

        Window window = historyDialog.getWindow() ;
        window.setAttributes(params) ;
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT)) ;
    }

    ///////////////////////////////////
    // macroListAdapter class
    public class macroListAdapter extends ArrayAdapter {
        public LayoutInflater mLi = null;
        public ArrayList<MacroData> mItem;

        /**
         * The adapter shares the caller's list, so changes to list appear after
         * notifyDataSetChanged.
         */
        public macroListAdapter(Activity a, ArrayList<MacroData> item) {
            super(a, 0, item);
            mLi = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItem = item;
        }

        /**
         * Each row shows either its text with modify and delete buttons or, when bModifyOn, an
         * edit box with save and cancel. A row whose macroID is still -1 (added but not yet given
         * an id by the server) has its buttons disabled.
         */
        public View getView(final int pos, View v, ViewGroup parent) {
            View view = v;
            final MacroData dt = mItem.get(pos);
            if(view==null) view = mLi.inflate(R.layout.macro_item, parent, false);

            final EditText textModify = ((EditText) view.findViewById(R.id.macroModify));
            final Button btnSave = ((Button) view.findViewById(R.id.btn_macro_save));
            final Button btnModify = ((Button) view.findViewById(R.id.btn_macro_modify));
            final Button btnDelete = ((Button) view.findViewById(R.id.btn_macro_delete));
            final Button btnCancel = ((Button) view.findViewById(R.id.btn_macro_cancel));
            final TextView textTier = ((TextView) view.findViewById(R.id.textTier));

            textTier.setText(dt.macro);
            textModify.setText(dt.macro);

            if (dt.bModifyOn) {
                textModify.setVisibility(View.VISIBLE);
                btnSave.setVisibility(View.VISIBLE);
                btnCancel.setVisibility(View.VISIBLE);
                textTier.setVisibility(View.GONE);
                btnModify.setVisibility(View.GONE);
                btnDelete.setVisibility(View.GONE);
            }
            else {
                textModify.setVisibility(View.GONE);
                btnSave.setVisibility(View.GONE);
                btnCancel.setVisibility(View.GONE);
                textTier.setVisibility(View.VISIBLE);
                btnModify.setVisibility(View.VISIBLE);
                btnDelete.setVisibility(View.VISIBLE);
            }

            if (dt.macroID == -1) {
                btnDelete.setEnabled(false);
                btnModify.setEnabled(false);
                btnSave.setEnabled(false);
            } else {
                btnDelete.setEnabled(true);
                btnModify.setEnabled(true);
                btnSave.setEnabled(true);
            }

            // A touch-up on a row not being edited appends the macro to the title and closes the
            // dialog; every touch event is consumed.
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) { }
                    else if (event.getAction() == MotionEvent.ACTION_MOVE) { }
                    else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (dt.bModifyOn) return true;
                        mTitleView.append(dt.macro);
                        macroDialog.dismiss();
                    }
                    return true;
                }
            });

            final View tempView = view;
            // Save updates the text locally at once and sends the URL-encoded text with the macro
            // id from a worker, without waiting for a reply.
            btnSave.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dt.macro = ((EditText) tempView.findViewById(R.id.macroModify)).getText().toString();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String t_content = dt.macro;
                            try {
                                t_content = URLEncoder.encode(t_content,"UTF-8");
                            } catch (UnsupportedEncodingException ignored) {}
                            DBHandler.UpdateMacro("http://api.example", t_content, dt.macroID);
                        }
                    }).start();
                    dt.bModifyOn = false;
                    listAdapter.notifyDataSetChanged();
                }
            });

            btnModify.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dt.bModifyOn = true;
                    listAdapter.notifyDataSetChanged();
                }
            });

            // Delete asks first, then removes the macro on the server in the background and from
            // the list at this row's position at once, lowering m_length.
            btnDelete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialogBuilder ad = new AlertDialogBuilder(Writing.this);
                    ad.setTitle(getResources().getString(R.string.askdelete));
                    ad.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    DBHandler.DeleteMacro("http://api.example", dt.macroID);
                                }}).start();
                            m_length--;
                            list.remove(pos);
                            listAdapter.notifyDataSetChanged();
                        }
                    }).setNegativeButton(getResources().getString(R.string.cancel), null).show();
                }
            });

            // Cancel leaves edit mode and discards the edited text, since the row is redrawn from
            // dt.macro.
            btnCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dt.bModifyOn = false;
                    listAdapter.notifyDataSetChanged();
                }
            });

            return view ;
        }
    }

    ///////////////////////////////////
    // historyListAdapter class
    public class historyListAdapter extends ArrayAdapter {
        public LayoutInflater mLi = null;
        public ArrayList<HistoryData> mItem;

        /**
         * Like the macro adapter, this shares the caller's list.
         */
        public historyListAdapter(Activity a, ArrayList<HistoryData> item) {
            super(a, 0, item);
            mLi = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItem = item;
        }

        /**
         * Rows are reused by the list view; each call rebinds the text and the touch handler to
         * the entry at pos.
         */
        public View getView(final int pos, View v, ViewGroup parent) {
            View view = v;

            final HistoryData dt = mItem.get(pos);

            if(view == null) view = mLi.inflate(R.layout.history_item, parent, false);

            ((TextView) view.findViewById(R.id.textTier)).setText(dt.history);

            // A touch-up appends the history text to the title and closes the dialog; all events
            // are consumed.
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) { }
                    else if (event.getAction() == MotionEvent.ACTION_MOVE) { }
                    else if (event.getAction() == MotionEvent.ACTION_UP) {
                        mTitleView.append(dt.history);
                        historyDialog.dismiss();
                    }
                    return true;
                }
            });

            return view ;
        }
    }

    ///////////////////////////////////
    // showMacroDialog()
    EditText macroInput;

    /**
     * Built on message 3 after getMacro. Add refuses at 20 entries; otherwise it puts the new
     * macro first with id -1 and disables Add. A worker then inserts it, reads the institute's
     * newest macro id into entry 0 and posts message 4, which re-enables Add and refreshes the
     * list.
     */
    void showMacroDialog() {
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = mInflater.inflate(R.layout.macro, null);

        macroInput = (EditText) v.findViewById(R.id.macroInput);

        Button btnAdd = (Button) v.findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (m_length >= 20) {
                    AlertDialogBuilder ad = new AlertDialogBuilder(Writing.this);
                    ad.setTitle("Warning");
                    ad.setMessage(getResources().getString(R.string.nomoreregistration));
                    ad.setPositiveButton(getResources().getString(R.string.confirm), null).show();
                    return;
                }
                final String _macro = macroInput.getText().toString();
                final MacroData dt = new MacroData(_macro, -1);
                macroInput.setText("");
                list.add(0, dt);
                listAdapter.notifyDataSetChanged();
                btnAdd.setEnabled(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String t_content = _macro;
                        // Quotes and backslashes are doubled before URL encoding; "it's" becomes
                        // "it''s" and then is encoded.
                        t_content = t_content.replace("'", "''");
                        t_content = t_content.replace("\\", "\\\\");
                        try {
                            t_content = URLEncoder.encode(t_content,"UTF-8");
                        } catch (UnsupportedEncodingException ignored) {}
                        DBHandler.InsertMacro("http://api.example", t_content, instituteID);
                        m_length++;
                        String result = DBHandler.GetMacroIDByInstituteID("http://api.example", instituteID);
                        // The last character of the reply is dropped before the rest is parsed as
                        // the id.
                        String strID = result.substring(0, result.length() - 1);
                        int index = Integer.parseInt(strID);
                        list.get(0).macroID = index;
                        handler.sendEmptyMessage(4);
                    }
                }).start();
            }
        });

        ((Button) v.findViewById(R.id.btnClose)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                macroDialog.dismiss();
            }
        });

        if (isFinishing() == true) return;

        // Entries left in edit mode from an earlier dialog open in view mode.
        for (int k = 0; k < list.size(); k++)
            list.get(k).bModifyOn = false;

        listAdapter = new macroListAdapter(this, list);
        ((ListView) v.findViewById(R.id.macroList)).setAdapter(listAdapter);

        // 다이얼로그 생성
        macroDialog = new Dialog(Writing.this);
        macroDialog.setContentView(v);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(macroDialog.getWindow().getAttributes());
        macroDialog.show();

        Window window = macroDialog.getWindow();
        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // startHistoryThread()
    public void startHistoryThread() {
        // A daemon thread does not keep the process alive when the app exits during a fetch.
        Thread t = new Thread(getHistory);
        t.setDaemon(true);
        t.start();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // getHistory
    public Runnable getHistory = new Runnable() {
        @SuppressLint("DefaultLocale")
        public void run() {
            String result;
            // Level 1 queries by institute and level 3 by the manager access key, each for 20
            // entries. Other levels get an empty result, which is reported like a network failure.
            if (myApp.iLevel == 1)
                result = DBHandler.SelectWritingHistory("http://api.example", 20, instituteID);
            else if (myApp.iLevel == 3)
                result = DBHandler.SelectWritingHistoryByManagerKey("http://api.example", 20, myApp.myInstituteAccessKey);
            else result = "";
            // An empty reply hides progress (0) and shows the network-failure alert (5).
            if (result.length() == 0) {
                handler.sendEmptyMessage(0);
                handler.sendEmptyMessage(5);
                return;
            }
            try {
                NodeList nodes = Helper.getXMLNodeList(result);
                NamedNodeMap attrsMap;
                int length, i;

                // A reply with no nodes, or one that fails to parse, shows the no-history alert.
                // Every path except the early return ends with message 0.
                if (nodes == null || nodes.getLength() == 0) {
                    handler.sendEmptyMessage(1);
                } else {
                    length = nodes.getLength();
                    h_length = length;
                    hlist = new ArrayList<HistoryData>();
                    for (i = 0; i < length; i++) {
                        attrsMap = nodes.item(i).getAttributes();
                        // Each history entry's text is the node's first attribute.
                        String t_txt = attrsMap.item(0).getNodeValue();
                        // Video posts start with the movieupdate text, a link line and a line of
                        // ten dashes followed by "\r\n". Skipping 12 characters from the dashes
                        // leaves only the typed text.
                        if (t_txt.startsWith(getResources().getString(R.string.movieupdate))) {
                            t_txt = t_txt.substring(t_txt.indexOf("----------") + 12);
                        }

                        HistoryData dt = new HistoryData(t_txt);
                        hlist.add(dt);
                    }
                    handler.sendEmptyMessage(2);
                }
            } catch (Exception e) {
                handler.sendEmptyMessage(1);
            }
            handler.sendEmptyMessage(0);
        }
    };

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // startMacroThread()
    public void startMacroThread() {
        Thread t = new Thread(getMacro);
        t.setDaemon(true);
        t.start();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // getMacro
    public Runnable getMacro = new Runnable() {
        @SuppressLint("DefaultLocale")
        public void run() {
            // Macros are fetched per institute and the list is rebuilt from scratch.
            String result = DBHandler.SelectMacroByInstituteID("http://api.example", instituteID);
            if (result.length() == 0) {
                handler.sendEmptyMessage(0);
                handler.sendEmptyMessage(5);
                return;
            }
            list = new ArrayList<MacroData>();

            try {
                NodeList nodes = Helper.getXMLNodeList(result);
                // With no nodes the dialog still opens, empty, so the first macro can be added.
                if (nodes == null || nodes.getLength() == 0) {
                    m_length = 0;
                    handler.sendEmptyMessage(3);
                } else {
                    int length = nodes.getLength();
                    m_length = length;
                    for (int i = 0; i < length; i++) {
                        NamedNodeMap attrsMap = nodes.item(i).getAttributes();
                        // Attribute 0 holds the macro id and attribute 1 its text.
                        int index = Integer.parseInt(attrsMap.item(0).getNodeValue());
                        String macro_contents = attrsMap.item(1).getNodeValue();
                        MacroData dt = new MacroData(macro_contents, index);
                        list.add(dt);
                    }
                    handler.sendEmptyMessage(3);
                }
            } catch (Exception e) {
                // On a parse error m_length becomes 0, and the dialog opens with the entries added
                // before the error.
                m_length = 0;
                handler.sendEmptyMessage(3);
            }
            handler.sendEmptyMessage(0);
        }
    };

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // startThread()
    public void startThread() {
        // Daemon worker for a single-audience send; mThread keeps the last started worker.
        mThread = new Thread(initialization);
        mThread.setDaemon(true);
        mThread.start();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // startThreadMulti()
    public void startThreadMulti() {
        // Daemon worker for a multi-recipient send.
        mThread = new Thread(initialization_multi);
        mThread.setDaemon(true);
        mThread.start();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //
    public void sendPushAdmin() {
        // Notifies administrators about this student, using the URL-encoded student name; it runs
        // on the send worker that calls it.
        String strTemp = studentName;
        try {
            strTemp = URLEncoder.encode(strTemp,"UTF-8");
        } catch (UnsupportedEncodingException ignored) {}
        DBHandler.dopush_to_admin("http://api.example", 3, "6", strTemp, studentID, instituteID);
        return;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // sendPush()
    public void sendPush() {
        // Saved drafts send no push, and menu posts are skipped inside the worker. The target id
        // follows BulletinListType: student, class or institute.
        if (bSave) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (bMenu) return;
                if (BulletinListType == 0)
                    DBHandler.dopush("http://api.example", BulletinListType, BulletinListType + "", "", studentID + "");
                else if (BulletinListType == 1) {
                    DBHandler.dopush("http://api.example", BulletinListType, BulletinListType + "", "", divisionID + "");
                } else {
                    DBHandler.dopush("http://api.example", BulletinListType, BulletinListType + "", "", instituteID + "");
                }
            }}).start();


        return;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // sendPushMulti()
    public void sendPushMulti() {
        // Saved drafts send no push; otherwise the whole recipient list is notified from a worker.
        if (bSave) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                DBHandler.dopush("http://api.example", 3, "0", "", multi_studentID);
            }}).start();
        return;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // sendYouTube()
    @SuppressLint("DefaultLocale")
    public void sendYouTube(String c_date) {
        // Posts a video record. The stored title is the movieupdate prefix with a link carrying
        // the video id, a dashed separator line and then the typed text. t_title keeps the plain
        // form for the result intent and e_title is escaped and encoded for the server. The image
        // name is the relative movie name, one level deeper for class and institute lists.
        String TmpFileName = "";

        if (BulletinListType == 0) TmpFileName = "../../../movie.jpg";
        else TmpFileName = "../../../../movie.jpg";

        String t_title = getResources().getString(R.string.movieupdate) + " -> http://play.google.com/store/apps/details?id=" + getPackageName() + "&ytid=" + youtube_id + "& "+"\r\n\r\n----------\r\n";
        t_title += mTitleView.getText().toString();
        String e_title = t_title.replace("'", "''");
        e_title = e_title.replace("\\", "\\\\");

        // The encoded title goes to the server, the plain one back to the caller
        try {
            e_title = URLEncoder.encode(e_title,"UTF-8");
        } catch (UnsupportedEncodingException ignored) {}

        String result;
        // use_alarm is 0 for levels 1 and 3 and 1 otherwise. When it is 1, a new post resets the
        // student's read flag, looks up the new id by student, deletes the draft and notifies
        // administrators.
        int use_alarm = 0;
        if (myApp.iLevel == 1 || myApp.iLevel == 3) use_alarm = 0;
        else use_alarm = 1;

        if (bModifying == true) {
            // An edit changes only the text; morePicCount -1 matches the photo path's update
            // without a new image.
            morePicCount = -1;
            result = DBHandler.UpdateContentWithoutPic("http://api.example", e_title, contentID, instituteID);
        } else if (bSave) {
            if (bMenu)
                result = DBHandler.InsertContentSave("http://api.example", -1, instituteID, divisionID, e_title, c_date, TmpFileName, 20, 0, atc, myManagerID);
            else if (BulletinListType == 0)
                result = DBHandler.InsertContentSave("http://api.example", studentID, instituteID, -1, e_title, c_date, TmpFileName, 0, 0, atc, myManagerID);
            else if (BulletinListType == 1) {
                result = DBHandler.InsertContentSave("http://api.example", -1, instituteID, divisionID, e_title, c_date, TmpFileName, 1, 0, atc, myManagerID);
            } else {
                result = DBHandler.InsertContentSave("http://api.example", -1, instituteID, divisionID, e_title, c_date, TmpFileName, 2, 0, atc, myManagerID);
            }
        } else {
            if (bMenu)
                result = DBHandler.InsertContent("http://api.example", -1, instituteID, divisionID, e_title, c_date, TmpFileName, 20, 0, 0, atc, myManagerID);
            else if (BulletinListType == 0)
                result = DBHandler.InsertContent("http://api.example", studentID, instituteID, -1, e_title, c_date, TmpFileName, 0, 0, use_alarm, atc, myManagerID);
            else if (BulletinListType == 1) {
                result = DBHandler.InsertContent("http://api.example", -1, instituteID, divisionID, e_title, c_date, TmpFileName, 1, 0, 0, atc, myManagerID);
            } else {
                result = DBHandler.InsertContent("http://api.example", -1, instituteID, divisionID, e_title, c_date, TmpFileName, 2, 0, 0, atc, myManagerID);
            }
        }

        // Success is a reply starting with "ok".
        if (result.startsWith("ok")) {
            if (bModifying == true) {
                Intent intent = new Intent();
                intent.putExtra("ContentID", contentID);
                intent.putExtra("Title", t_title);
                intent.putExtra("Date_Time", c_date);
                intent.putExtra("FileName", TmpFileName);
                intent.putExtra("ContentsCount", 0);
                intent.putExtra("MorePicCount", 0);
                setResult(RESULT_OK, intent);
            } else if (use_alarm == 1) {
                // Read flags are reset for this student using the caller's ContentsCount.
                DBHandler.ResetStudentReadflag("http://api.example", c_date, ContentsCount, studentID);

                String result2 = DBHandler.MaxContentIDByStudentID("http://api.example", studentID);
                // The reply's last character is dropped before parsing the new record id.
                String strID = result2.substring(0, result2.length() - 1);
                contentID = Integer.parseInt(strID);

                Intent intent = new Intent();
                intent.putExtra("ContentID", contentID);
                intent.putExtra("Title", t_title);
                intent.putExtra("Date_Time", c_date);
                intent.putExtra("FileName", TmpFileName);
                intent.putExtra("ContentsCount", ContentsCount + 1);
                intent.putExtra("MorePicCount", morePicCount);
                intent.putExtra("SaveCount", SaveCount);
                intent.putExtra("Atc", atc);

                setResult(RESULT_OK, intent);
                // Temp file 삭제
                SharedPreferences prefs = getSharedPreferences("BUCHOEONANIS575", 0);
                SharedPreferences.Editor ed = prefs.edit();
                ed.remove("TEMP");
                ed.commit();
                // The draft in both stores is removed once the post exists on the server.
                File ft = new File(Writing.this.getFilesDir().getAbsolutePath(), "tmp_write.sto");
                if (ft.exists())
                    ft.delete();

                sendPushAdmin();
            } else if (bModifying == false) {
                // New per-student posts reset the read flag; then the newest id is fetched by
                // menu, student, class or institute.
                if (BulletinListType == 0 && bModifying == false)
                    DBHandler.ResetStudentReadflag("http://api.example", c_date, ContentsCount, studentID);

                if (bMenu) {
                    result = DBHandler.MaxMenuIDByInstituteID("http://api.example", instituteID);
                } else if (BulletinListType == 0) {
                    result = DBHandler.MaxContentIDByStudentID("http://api.example", studentID);
                } else if (BulletinListType == 1) {
                    result = DBHandler.MaxContentIDByDivisionID("http://api.example", divisionID);
                } else {
                    result = DBHandler.MaxContentIDByInstituteID("http://api.example", instituteID);
                }
                String strID = result.substring(0, result.length() - 1);
                contentID = Integer.parseInt(strID);

                Intent intent = new Intent();
                intent.putExtra("ContentID", contentID);
                intent.putExtra("Title", t_title);
                intent.putExtra("Date_Time", c_date);
                intent.putExtra("FileName", TmpFileName);
                intent.putExtra("ContentsCount", ContentsCount + 1);
                intent.putExtra("MorePicCount", morePicCount);
                intent.putExtra("Atc", atc);
                intent.putExtra("Sender", sender);

                // Saved drafts return IsSent 0 and SaveCount + 1; sent posts return SaveCount
                // unchanged.
                if (bSave) {
                    intent.putExtra("IsSent", 0);
                    intent.putExtra("SaveCount", SaveCount + 1);
                } else {
                    intent.putExtra("SaveCount", SaveCount);
                }
                setResult(RESULT_OK, intent);
                // Temp file 삭제
                SharedPreferences prefs = getSharedPreferences("BUCHOEONANIS575", 0);
                SharedPreferences.Editor ed = prefs.edit();
                ed.remove("TEMP");
                ed.commit();
                File ft = new File(Writing.this.getFilesDir().getAbsolutePath(), "tmp_write.sto");
                if (ft.exists())
                    ft.delete();
                sendPush();

                // Chooses the edit, save or send toast, shown on the UI thread through handler.
                if (bModifying)
                    handler.sendEmptyMessage(1002);
                else if (bSave)
                    handler.sendEmptyMessage(1000);
                else handler.sendEmptyMessage(1001);
            }
        } else {
            // When the reply does not start with "ok", a failure toast appears and the screen
            // closes.
            Toast t = Toast.makeText(Writing.this, getResources().getString(R.string.registerfail), Toast.LENGTH_SHORT);
            t.show();
            handler.sendEmptyMessage(7);
            finish();
        }
        handler.sendEmptyMessage(7);
        finish();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // createLogoImage
    public void createLogoImage() {
        // Writes bmlarge as a quality-60 JPEG into the large temp file; any failure, including a
        // missing bitmap, is swallowed.
        try {
            File file = new File(mTempLargeUri.getPath());
            file.createNewFile();
            OutputStream outStream = new FileOutputStream(file);
            bmlarge.compress(Bitmap.CompressFormat.JPEG, 60, outStream);
            outStream.flush();
            outStream.close();
        } catch (Exception ignored) {
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // createSmallImage
    public void createSmallImage() {
        // Writes the preview as a quality-40 JPEG and the 90x90 thumbnail as a quality-70 JPEG
        // into the two temp files from createTempFiles; any failure ends silently.
        try {
            File file = new File(mTempUri.getPath());
            file.createNewFile();
            OutputStream outStream = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.JPEG, 40, outStream);

            outStream.flush();
            outStream.close();

            file = new File(mTempSmallUri.getPath());
            file.createNewFile();
            outStream = new FileOutputStream(file);
            bmsmallcropped.compress(Bitmap.CompressFormat.JPEG, 70, outStream);

            outStream.flush();
            outStream.close();
        } catch (Exception ignored) {
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // setDateTimeFname
    public void setDateTimeFname() {
        // Asks the server for its time, up to three requests, and keeps the first reply with at
        // least six "_"-separated fields. Fields 1 to 5 are zero-padded (a "7" becomes "07") and
        // joined as "f0-f1-f2 f3:f4:f5" for the record date and "f0_f1_f2_f3_f4_f5" for the
        // file-name stem.
        t_date_time = "";
        t_date_time = DBHandler.GetTimeFromServer("http://api.example");
        // Newlines are removed so the last field parses cleanly.
        t_date_time = t_date_time.replaceAll("\\n", "");

        String[] items = t_date_time.split("_");
        if (items.length < 6) {
            t_date_time = "";
            t_date_time = DBHandler.GetTimeFromServer("http://api.example");
            t_date_time = t_date_time.replaceAll("\\n", "");
            items = t_date_time.split("_");
            if (items.length < 6) {
                t_date_time = "";
                t_date_time = DBHandler.GetTimeFromServer("http://api.example");
                t_date_time = t_date_time.replaceAll("\\n", "");
                items = t_date_time.split("_");
            }
        }

        // Field 0 is not padded; only fields 1 to 5 get a leading zero when they have one digit.
        for (int i = 1; i <= 5; i++)
            if (items[i].length() == 1)
                items[i] = "0" + items[i];

        t_date_time = "";
        t_date_time = items[0] + "-" + items[1] + "-" + items[2] + " " + items[3] + ":" + items[4] + ":" + items[5];

        t_fname = "";
        t_fname = items[0] + "_" + items[1] + "_" + items[2] + "_" + items[3] + "_" + items[4] + "_" + items[5];
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // sendMorePics
    public boolean sendMorePics(String destinationPath, String filename) {
        // Uploads each extra photo in dataT to the main photo's folder, naming it by replacing the
        // main name's last four characters with "_k.jpg"; "S_12.jpg" gives "S_12_1.jpg",
        // "S_12_2.jpg". cur_send starts at 2 because the main photo is number 1. Each upload is
        // retried once, and a second failure shows a toast and returns false without trying the
        // rest.
        String npath;
        for (int i = 0; i < morePicCount; i++) {
            cur_send = i + 2;
            handler.sendEmptyMessage(80);
            npath = filename.substring(0, filename.length() - 4) + "_" + (i + 1) + ".jpg";
            o_path = dataT.get(i).sdcardPath;
            boolean r2 = Helper.uploadFile(o_path, destinationPath, npath, true, watermark.isChecked());
            if (!r2) {
                r2 = Helper.uploadFile(o_path, destinationPath, npath, true, watermark.isChecked());
                if (!r2) {
                    Toast t = Toast.makeText(this, getResources().getString(R.string.imagesendfail), Toast.LENGTH_LONG);
                    t.show();
                    return false;
                }
            }
            try {
                // A 200 ms pause separates consecutive uploads.
                Thread.sleep(200);
            } catch (Exception ignored) {
            }
        }
        return true;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // sendYouTubeMulti(String c_date)
    @SuppressLint("DefaultLocale")
    public void sendYouTubeMulti(String c_date) {
        // Multi-recipient version of sendYouTube: always the institute-level movie name and
        // content type 3, with the title escaped and encoded in place. On success it refetches the
        // institute's student data into myApp.t_student_data_xml before returning the result and
        // sending the push.
        String TmpFileName = "../../../../movie.jpg";

        String t_title = getResources().getString(R.string.movieupdate) + " -> http://play.google.com/store/apps/details?id=" + getPackageName() + "&ytid=" + youtube_id + "& " + "\r\n\r\n----------\r\n";
        t_title += mTitleView.getText().toString();
        t_title = t_title.replace("'", "''");
        t_title = t_title.replace("\\", "\\\\");
        try {
            t_title = URLEncoder.encode(t_title,"UTF-8");
        } catch (UnsupportedEncodingException ignored) {}

        String result;

        if (bSave)
            result = DBHandler.InsertMultipleContentSave("http://api.example", multi_studentID, instituteID, -1, t_title, c_date, TmpFileName, 3, 0, atc, myManagerID);
        else result = DBHandler.InsertMultipleContent("http://api.example", multi_studentID, instituteID, -1, t_title, c_date, TmpFileName, 3, 0, atc, myManagerID);

        if (result.startsWith("ok")) {
            // Workjob flag reset.
            DBHandler.ResetMultiStudentReadflag("http://api.example", c_date, ContentsCount, multi_studentID);

            // Student data refresh
            String result2 = DBHandler.SelectInstitutesInfoData("http://api.example", instituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);

            Intent intent = new Intent();
            myApp.t_student_data_xml = result2;

            intent.putExtra("Atc", atc);
            intent.putExtra("Sender", sender);

            if (bSave)
                intent.putExtra("IsSent", 0);

            setResult(RESULT_OK, intent);
            // Temp file 삭제
            SharedPreferences prefs = getSharedPreferences("BUCHOEONANIS575", 0);
            SharedPreferences.Editor ed = prefs.edit();
            ed.remove("TEMP");
            ed.commit();
            File ft = new File(Writing.this.getFilesDir().getAbsolutePath(), "tmp_write.sto");
            if (ft.exists())
                ft.delete();

            sendPushMulti();

            if (bModifying)
                handler.sendEmptyMessage(1002);
            else if (bSave)
                handler.sendEmptyMessage(1000);
            else handler.sendEmptyMessage(1001);
        } else {
            Toast t = Toast.makeText(Writing.this, getResources().getString(R.string.registerfail), Toast.LENGTH_SHORT);
            t.show();
            handler.sendEmptyMessage(7);
            finish();
        }
        handler.sendEmptyMessage(7);
        finish();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // initialization
    public Runnable initialization = new Runnable() {
        // Single-audience send on the worker. Looper.prepare lets Toast.makeText run on this
        // thread. The order is server time and file name, then the database insert or update, then
        // the result intent and draft cleanup, and last the photo uploads, collage rebuild and
        // push.
        public void run() {
            Looper.prepare();
            setDateTimeFname();
            String c_date = t_date_time;

            // Video posts leave here through sendYouTube, which sets the result and finishes.
            if (bYoutube) {                 // If sending youtube
                sendYouTube(c_date);
                return;
            }

            String TmpFileName = "";

            // Timestamped names: stem "T" with studentID 12 gives "T_12.jpg", divisionID 3 gives
            // "T_3d.jpg", institute 5 gives "T_5i.jpg". Without a photo a relative no-photo name
            // is used and bNewWriting is cleared, so nothing is uploaded.
            if (bSendReady) {
                if (BulletinListType == 0)
                    TmpFileName = t_fname + "_" + studentID + ".jpg";
                else if (BulletinListType == 1)
                    TmpFileName = t_fname + "_" + divisionID + "d.jpg";
                else
                    TmpFileName = t_fname + "_" + instituteID + "i.jpg";
            } else {
                if (BulletinListType == 0)
                    TmpFileName = "../../../nophoto.jpg";
                else
                    TmpFileName = "../../../../nophoto.jpg";
                bNewWriting = false;
            }

            try {
                boolean r = true;
                boolean r2 = true;
                String t_title = mTitleView.getText().toString();
                // Quotes and backslashes are doubled before URL encoding, as in the other server
                // calls.
                t_title = t_title.replace("'", "''");
                t_title = t_title.replace("\\", "\\\\");
                try {
                    t_title = URLEncoder.encode(t_title,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
                String result = "";

                int use_alarm = 0;
                if (myApp.iLevel == 1 || myApp.iLevel == 3) use_alarm = 0;
                else use_alarm = 1;

                // An edit with a new image updates the name and extra count; without one, it keeps
                // o_fname and reports morePicCount -1.
                if (bModifying == true) // Updating
                {
                    if (bNewWriting == true) { // Modifying with new image
                        result = DBHandler.UpdateContentWithPic("http://api.example", t_title, TmpFileName, contentID, instituteID, morePicCount);
                    } else {
                        morePicCount = -1;
                        result = DBHandler.UpdateContentWithoutPic("http://api.example", t_title, contentID, instituteID);
                        TmpFileName = o_fname;
                    }
                } else {
                    // Saved and sent posts use separate calls. Menu posts use type 20, the list
                    // type is passed as the content type, and only per-student sends pass
                    // use_alarm.
                    if (bSave) { // If Saving
                        if (bMenu)
                            result = DBHandler.InsertContentSave("http://api.example", -1, instituteID, divisionID, t_title, c_date, TmpFileName, 20, morePicCount, atc, myManagerID);
                        else if (BulletinListType == 0)
                            result = DBHandler.InsertContentSave("http://api.example", studentID, instituteID, -1, t_title, c_date, TmpFileName, 0, morePicCount, atc, myManagerID);
                        else if (BulletinListType == 1) {
                            result = DBHandler.InsertContentSave("http://api.example", -1, instituteID, divisionID, t_title, c_date, TmpFileName, 1, morePicCount, atc, myManagerID);
                        } else {
                            result = DBHandler.InsertContentSave("http://api.example", -1, instituteID, divisionID, t_title, c_date, TmpFileName, 2, morePicCount, atc, myManagerID);
                        }
                    } else {
                        if (bMenu)
                            result = DBHandler.InsertContent("http://api.example", -1, instituteID, divisionID, t_title, c_date, TmpFileName, 20, morePicCount, 0, atc, myManagerID);
                        else if (BulletinListType == 0)
                            result = DBHandler.InsertContent("http://api.example", studentID, instituteID, -1, t_title, c_date, TmpFileName, 0, morePicCount, use_alarm, atc, myManagerID);
                        else if (BulletinListType == 1) {
                            result = DBHandler.InsertContent("http://api.example", -1, instituteID, divisionID, t_title, c_date, TmpFileName, 1, morePicCount, 0, atc, myManagerID);
                        } else {
                            result = DBHandler.InsertContent("http://api.example", -1, instituteID, divisionID, t_title, c_date, TmpFileName, 2, morePicCount, 0, atc, myManagerID);
                        }
                    }
                }
                // The use_alarm branch: a per-student notice with read-flag reset, id lookup by
                // student and an administrator push.
                if (result.startsWith("ok") && use_alarm == 1)    // If Contents
                {
                    DBHandler.ResetStudentReadflag("http://api.example", c_date, ContentsCount, studentID);

                    String result2 = DBHandler.MaxContentIDByStudentID("http://api.example", studentID);
                    // The reply's last character is dropped before parsing.
                    String strID = result2.substring(0, result2.length() - 1);
                    contentID = Integer.parseInt(strID);

                    Intent intent = new Intent();
                    intent.putExtra("ContentID", contentID);
                    intent.putExtra("Title", mTitleView.getText().toString());
                    intent.putExtra("Date_Time", c_date);
                    intent.putExtra("FileName", TmpFileName);
                    intent.putExtra("ContentsCount", ContentsCount + 1);
                    intent.putExtra("MorePicCount", morePicCount);
                    intent.putExtra("SaveCount", SaveCount);
                    intent.putExtra("Atc", atc);

                    setResult(RESULT_OK, intent);
                    // Temp file 삭제
                    SharedPreferences prefs = getSharedPreferences("BUCHOEONANIS575", 0);
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.remove("TEMP");
                    ed.commit();
                    File ft = new File(Writing.this.getFilesDir().getAbsolutePath(), "tmp_write.sto");
                    if (ft.exists())
                        ft.delete();

                    if (bNewWriting == true) {
                        // This branch always uploads under the student's folder, whatever
                        // BulletinListType is.
                        String destinationPath = "images/" + instituteID + "/" + studentID + "/large/";

                        // A failed upload is tried once more; a second failure only shows a toast,
                        // and the collage rebuild still runs.
                        r2 = Helper.uploadFile(o_path, destinationPath, TmpFileName, true, rotate_angle, watermark.isChecked());
                        if (r2 == false) {
                            r2 = Helper.uploadFile(o_path, destinationPath, TmpFileName, true, rotate_angle, watermark.isChecked());
                            if (!r2)
                                runOnUiThread(new Thread(new Runnable() {
                                    public void run() {
                                        Toast t = Toast.makeText(Writing.this, getResources().getString(R.string.imagesendfail), Toast.LENGTH_LONG);
                                        t.show();
                                    }
                                }));
                        }
                        // If more Photos
                        if (morePicCount > 0)
                            sendMorePics(destinationPath, TmpFileName);
                        String strPath = "";
                        if (BulletinListType == 0) strPath = "images/" + instituteID + "/" + studentID + "/";
                        else if (BulletinListType == 1) {
                            strPath = "images/" + instituteID + "/Bulletin/" + divisionID + "/";
                        } else {
                            strPath = "images/" + instituteID + "/Bulletin/All/";
                        }
                        // The collage holds at most four photos, so main plus extras is capped; 1
                        // + 5 gives 4.
                        int photoTotal = morePicCount + 1;
                        if (photoTotal > 4) photoTotal = 4;
                        DBHandler.Remake("http://api.example", strPath, photoTotal, TmpFileName);
                        deleteFiles();
                    }

                    sendPushAdmin();
                } else if (result.startsWith("ok")) // If result ok
                {
                    // The other success branch: new per-student posts reset read flags, and new
                    // posts fetch their id by menu, student, class or institute.
                    if (BulletinListType == 0 && bModifying == false)
                        DBHandler.ResetStudentReadflag("http://api.example", c_date, ContentsCount, studentID);
                    if (bModifying == false) {
                        if (bMenu) {
                            result = DBHandler.MaxMenuIDByInstituteID("http://api.example", instituteID);
                        } else if (BulletinListType == 0) {
                            result = DBHandler.MaxContentIDByStudentID("http://api.example", studentID);
                        } else if (BulletinListType == 1) {
                            result = DBHandler.MaxContentIDByDivisionID("http://api.example", divisionID);
                        } else {
                            result = DBHandler.MaxContentIDByInstituteID("http://api.example", instituteID);
                        }
                        String strID = result.substring(0, result.length() - 1);
                        contentID = Integer.parseInt(strID);
                    }
                    Intent intent = new Intent();
                    intent.putExtra("ContentID", contentID);
                    intent.putExtra("Title", mTitleView.getText().toString());
                    intent.putExtra("Date_Time", c_date);
                    intent.putExtra("FileName", TmpFileName);
                    intent.putExtra("ContentsCount", ContentsCount + 1);
                    intent.putExtra("MorePicCount", morePicCount);
                    intent.putExtra("Atc", atc);
                    intent.putExtra("Sender", sender);
                    if (bSave) {
                        intent.putExtra("IsSent", 0);
                        intent.putExtra("SaveCount", SaveCount + 1);
                    } else
                        intent.putExtra("SaveCount", SaveCount);


                    setResult(RESULT_OK, intent);
                    // Temp file 삭제
                    SharedPreferences prefs = getSharedPreferences("BUCHOEONANIS575", 0);
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.remove("TEMP");
                    ed.commit();
                    File ft = new File(Writing.this.getFilesDir().getAbsolutePath(), "tmp_write.sto");
                    if (ft.exists())
                        ft.delete();

                    if (bNewWriting == true) {
                        // Destination path
                        String destinationPath = "";
                        // The upload folder follows the audience, with a "large/" subfolder under
                        // each.
                        if (BulletinListType == 0)
                            destinationPath = "images/" + instituteID + "/" + studentID + "/large/";
                        else if (BulletinListType == 1) {
                            destinationPath = "images/" + instituteID + "/Bulletin/" + divisionID + "/large/";
                        } else {
                            destinationPath = "images/" + instituteID + "/Bulletin/All/large/";
                        }

                        r2 = Helper.uploadFile(o_path, destinationPath, TmpFileName, true, rotate_angle, watermark.isChecked());
                        if (r2 == false) {
                            r2 = Helper.uploadFile(o_path, destinationPath, TmpFileName, true, rotate_angle, watermark.isChecked());
                            if (!r2)
                                runOnUiThread(new Thread(new Runnable() {
                                    public void run() {
                                        Toast t = Toast.makeText(Writing.this, getResources().getString(R.string.imagesendfail), Toast.LENGTH_LONG);
                                        t.show();
                                    }
                                }));
                        }
                        // r stays true only if the main upload and every extra upload succeeded;
                        // it decides whether the success toast appears.
                        r = r && r2;
                        // If more Photos
                        if (morePicCount > 0) {
                            boolean result_ok = sendMorePics(destinationPath, TmpFileName);
                            r = r && result_ok;
                        }
                        String strPath = "";
                        if (BulletinListType == 0) strPath = "images/" + instituteID + "/" + studentID + "/";
                        else if (BulletinListType == 1) {
                            strPath = "images/" + instituteID + "/Bulletin/" + divisionID + "/";
                        } else {
                            strPath = "images/" + instituteID + "/Bulletin/All/";
                        }
                        int photoTotal = morePicCount + 1;
                        if (photoTotal > 4) photoTotal = 4;
                        // The server is asked to rebuild the collage from photoTotal images named
                        // from TmpFileName, and local temp files are removed afterwards.
                        DBHandler.Remake("http://api.example", strPath, photoTotal, TmpFileName);
                        deleteFiles();
                        if (bModifying == false)
                            sendPush();
                    } else if (bSendReady == false && bModifying == false) {
                        sendPush();
                    }
                    if (r == true) // If all ok
                    {
                        if (bModifying)
                            Toast.makeText(Writing.this, getResources().getString(R.string.successtomodify), Toast.LENGTH_SHORT).show();
                        else if (bSave)
                            Toast.makeText(Writing.this, getResources().getString(R.string.savesuccess), Toast.LENGTH_SHORT).show();
                        else Toast.makeText(Writing.this, getResources().getString(R.string.sendsuccess), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // A reply not starting with "ok" shows a failure toast on the UI thread and
                    // closes the screen.
                    runOnUiThread(new Thread(new Runnable() {
                        public void run() {
                            Toast t = Toast.makeText(Writing.this, getResources().getString(R.string.registerfail), Toast.LENGTH_SHORT);
                            t.show();
                        }
                    }));
                    handler.sendEmptyMessage(7);
                    finish();
                }
            } catch (Exception e2) {
                // Any exception during the send is shown as an image-send failure and closes the
                // screen.
                runOnUiThread(new Thread(new Runnable() {
                    public void run() {
                        Toast t = Toast.makeText(Writing.this, getResources().getString(R.string.imagesendfail), Toast.LENGTH_SHORT);
                        t.show();
                    }
                }));
                handler.sendEmptyMessage(7);
                finish();
            }
            // Progress is hidden and the screen closes once the send path ends.
            handler.sendEmptyMessage(7);
            finish();
            Looper.loop();
            bSending = false;

        }
    };

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // initialization_multi
    public Runnable initialization_multi = new Runnable() {
        // Multi-recipient send on the worker, with Looper.prepare for the toasts. Images always
        // use the institute-wide folder and "i" suffix, content type 3 is used, and after success
        // the student data is refetched before uploads and the push.
        public void run() {
            Looper.prepare();
            setDateTimeFname();
            String c_date = t_date_time;

            if (bYoutube) {                 // If sending youtube in multiple
                sendYouTubeMulti(c_date);
                return;
            }

            String TmpFileName = "";

            // Photo posts get "stem_instituteID i.jpg"; others get the deepest relative no-photo
            // name.
            if (bSendReady)
                TmpFileName = t_fname + "_" + instituteID + "i.jpg";
            else
                TmpFileName = "../../../../nophoto.jpg";

            try {
                boolean r = true;
                String t_title = mTitleView.getText().toString();
                t_title = t_title.replace("'", "''");
                t_title = t_title.replace("\\", "\\\\");
                try {
                    t_title = URLEncoder.encode(t_title,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
                String result = "";

                if (bSave)
                    result = DBHandler.InsertMultipleContentSave("http://api.example", multi_studentID, instituteID, -1, t_title, c_date, TmpFileName, 3, morePicCount, atc, myManagerID);
                else result = DBHandler.InsertMultipleContent("http://api.example", multi_studentID, instituteID, -1, t_title, c_date, TmpFileName, 3, morePicCount, atc, myManagerID);

                // On success, all recipients' read flags are reset and the institute's student
                // data XML is refreshed on the application object.
                if (result.startsWith("ok")) // If result ok
                {
                    // Workjob flag reset.
                    DBHandler.ResetMultiStudentReadflag("http://api.example", c_date, ContentsCount, multi_studentID);

                    // Student data refresh
                    String result2 = DBHandler.SelectInstitutesInfoData("http://api.example", instituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);

                    Intent intent = new Intent();
                    myApp.t_student_data_xml = result2;

                    intent.putExtra("Atc", atc);
                    intent.putExtra("Sender", sender);

                    if (bSave)
                        intent.putExtra("IsSent", 0);

                    setResult(RESULT_OK, intent);
                    // Temp file 삭제
                    SharedPreferences prefs = getSharedPreferences("BUCHOEONANIS575", 0);
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.remove("TEMP");
                    ed.commit();
                    File ft = new File(Writing.this.getFilesDir().getAbsolutePath(), "tmp_write.sto");
                    if (ft.exists())
                        ft.delete();

                    // With a photo, the main image and extras are uploaded to the institute-wide
                    // "large/" folder, the collage is rebuilt and temp files are removed.
                    if (bSendReady == true)    // If new Image
                    {
                        // Destination path
                        String destinationPath = "images/" + instituteID + "/Bulletin/All/large/";

                        createLogoImage();

                        // Each upload is retried once; r records whether the main photo and all
                        // extras went through.
                        boolean r2 = Helper.uploadFile(o_path, destinationPath, TmpFileName, true, watermark.isChecked());
                        if (r2 == false) {
                            r2 = Helper.uploadFile(o_path, destinationPath, TmpFileName, true, watermark.isChecked());
                            if (!r2) {
                                Toast t = Toast.makeText(Writing.this, getResources().getString(R.string.imagesendfail), Toast.LENGTH_LONG);
                                t.show();
                            }
                        }
                        r = r && r2;
                        // If more Photos
                        if (morePicCount > 0) {
                            boolean result_ok = sendMorePics(destinationPath, TmpFileName);
                            r = r && result_ok;
                        }
                        String strPath = "images/" + instituteID + "/Bulletin/All/";
                        int photoTotal = morePicCount + 1;
                        if (photoTotal > 4) photoTotal = 4;
                        DBHandler.Remake("http://api.example", strPath, photoTotal, TmpFileName);
                        deleteFiles();
                    }
                    sendPushMulti();

                    if (r == true) { // If all ok
                        if (bModifying)
                            Toast.makeText(Writing.this, getResources().getString(R.string.successtomodify), Toast.LENGTH_SHORT).show();
                        else if (bSave)
                            Toast.makeText(Writing.this, getResources().getString(R.string.savesuccess), Toast.LENGTH_SHORT).show();
                        else Toast.makeText(Writing.this, getResources().getString(R.string.sendsuccess), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast t = Toast.makeText(Writing.this, getResources().getString(R.string.registerfail), Toast.LENGTH_SHORT);
                    t.show();
                }
            } catch (Exception ignored) {
                Toast t = Toast.makeText(Writing.this, getResources().getString(R.string.imagesendfail), Toast.LENGTH_SHORT);
                t.show();
            }
            handler.sendEmptyMessage(7);
            finish();
            Looper.loop();
            bSending = false;
        }

    };

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // getMiddleBitmap
    public Bitmap getMiddleBitmap(String path) {

        // Auto Orientation
        int croptoo = 256;
        // Builds a 256x256 centre-cropped tile for the collage. The sample size uses pixels
        // divided by 512*512: 4000x3000 gives 45, so sample 8 and a 500x375 decode. A landscape
        // image scales to height 256 (341x256 for ratio 0.75) and crops 42 pixels from the left; a
        // portrait one scales to width 256 and crops vertically. EXIF rotation is applied last,
        // and three out-of-memory decodes return null.
        int oritoo = getExifRotation(path);

        Bitmap bmtoo;
        BitmapFactory.Options optionstoo = new BitmapFactory.Options();
        optionstoo.inJustDecodeBounds = true;
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeFile(path, optionstoo);

        int byteSizetoo = optionstoo.outWidth * optionstoo.outHeight / (512 * 512);
        int scalettoo = getSampleSize(byteSizetoo);


        BitmapFactory.Options optionstoo2 = new BitmapFactory.Options();
        optionstoo2.inSampleSize = scalettoo;

        try {
            bmtoo = BitmapFactory.decodeFile(path, optionstoo2);
        } catch (OutOfMemoryError e) {
            // Each out-of-memory error retries with a larger sample size, up to two more times.
            optionstoo2.inSampleSize = scalettoo + 1;
            try {
                bmtoo = BitmapFactory.decodeFile(path, optionstoo2);
            } catch (OutOfMemoryError e1) {
                optionstoo2.inSampleSize = scalettoo + 2;
                try {
                    bmtoo = BitmapFactory.decodeFile(path, optionstoo2);
                } catch (OutOfMemoryError e2) {
                    return null;
                }
            }
        }

        Bitmap bmtmptoo;
        Bitmap bmsmalltoo;
        Bitmap bmcroptoo;
        int bmwidthtoo = bmtoo.getWidth();
        float ratiotoo = (float) bmtoo.getHeight() / (float) bmwidthtoo;
        if (1.0f > ratiotoo) // 가로 기준 scaling
        {
            bmtmptoo = Bitmap.createScaledBitmap(bmtoo, (int) ((float) croptoo / ratiotoo), croptoo, true);
            bmsmalltoo = bmtmptoo;
            bmcroptoo = Bitmap.createBitmap(bmsmalltoo, (bmsmalltoo.getWidth() - croptoo) / 2, 0, croptoo, croptoo);
        } else            // 세로 기준 scaling
        {
            bmtmptoo = Bitmap.createScaledBitmap(bmtoo, croptoo, (int) ((float) croptoo * ratiotoo), true);
            bmsmalltoo = bmtmptoo;
            bmcroptoo = Bitmap.createBitmap(bmsmalltoo, 0, (bmsmalltoo.getHeight() - croptoo) / 2, croptoo, croptoo);
        }
        // createBitmap can return its source unchanged, so the scaled copy is recycled only when
        // it differs from the crop.
        if (bmsmalltoo != bmcroptoo)
            brecycle(bmsmalltoo);

        Bitmap bmrot = bmcroptoo;

        if (oritoo != 0 && bmrot != null) // Auto Rotate if required
        {
            Matrix matrix;
            matrix = new Matrix();
            // Rotating about the centre, with filtering, turns the tile upright according to the
            // EXIF orientation.
            matrix.setRotate(oritoo, (float) bmrot.getWidth() / 2, (float) bmrot.getHeight() / 2);
            try {
                // If rotation runs out of memory, the unrotated tile is returned.
                bmrot = Bitmap.createBitmap(bmrot, 0, 0, bmrot.getWidth(), bmrot.getHeight(), matrix, true);
            } catch (OutOfMemoryError e) {
            }
        }
        return bmrot;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // createMultiSrcImage
    public boolean createMultiSrcImage(String path) {
        // Decodes the main photo and builds its preview and thumbnail through createTempFiles.
        // When dataT holds extras, the preview becomes a collage of 256-pixel tiles at offsets 5
        // and 266 on a white canvas. Extras beyond the third are uploaded but not drawn here, and
        // the result is createTempFiles's.
        createSrcImage(path);
        boolean r = createTempFiles(PICK_FROM_ALBUM);
        // dataT no longer contains the main photo, so size 1 means two photos, 2 means three and
        // anything larger means four tiles.
        switch (dataT.size()) {
            case 0: // Error
                break;
            case 1:
                // Two photos sit side by side on 512x256. The thumbnail becomes this strip scaled
                // to 90x45 and drawn at y 22 (90 / 4) inside a white 90x90.
                bm = Bitmap.createBitmap(512, 256, Bitmap.Config.ARGB_8888);
                Canvas cv2 = new Canvas(bm);
                cv2.drawColor(Color.WHITE); //배경색 되는거!! 흰색됨!!

                Bitmap tmpm1 = getMiddleBitmap(path);
                try {
                    cv2.drawBitmap(tmpm1, 5.0f, 5.0f, null);
                    brecycle(tmpm1);

                } catch (Exception ignored) {
                }

                Bitmap tmpm2 = getMiddleBitmap(dataT.get(0).sdcardPath);

                try {
                    cv2.drawBitmap(tmpm2, 266.0f, 5.0f, null);
                    brecycle(tmpm2);

                } catch (Exception ignored) {
                }

                Bitmap bmtemp2 = Bitmap.createScaledBitmap(bm, bmsmallcropped.getWidth(), bmsmallcropped.getHeight() / 2, true);
                Canvas cv2_2 = new Canvas(bmsmallcropped);
                cv2_2.drawColor(Color.WHITE);
                cv2_2.drawBitmap(bmtemp2, 0.0f, bmsmallcropped.getHeight() / 4, null);

                BitmapDrawable bd2 = new BitmapDrawable(bm);
                mPhotoImageView.setImageDrawable(bd2);
                break;
            case 2:
                // Three photos: two tiles on top and one bottom left of a 512x512 canvas, and the
                // thumbnail is the whole collage scaled to 90x90.
                bm = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
                Canvas cv = new Canvas(bm);
                cv.drawColor(Color.WHITE); //배경색 되는거!! 흰색됨!!

                Bitmap tmpb = getMiddleBitmap(path);
                try {
                    cv.drawBitmap(tmpb, 5.0f, 5.0f, null);
                    brecycle(tmpb);
                } catch (Exception ignored) {
                }

                tmpb = getMiddleBitmap(dataT.get(0).sdcardPath);
                try {
                    cv.drawBitmap(tmpb, 266.0f, 5.0f, null);
                    brecycle(tmpb);
                } catch (Exception ignored) {
                }

                tmpb = getMiddleBitmap(dataT.get(1).sdcardPath);
                try {
                    cv.drawBitmap(tmpb, 5.0f, 266.0f, null);
                    brecycle(tmpb);
                } catch (Exception ignored) {
                }

                bmsmallcropped = Bitmap.createScaledBitmap(bm, bmsmallcropped.getWidth(), bmsmallcropped.getHeight(), true);
                BitmapDrawable bd = new BitmapDrawable(bm);
                mPhotoImageView.setImageDrawable(bd);

                break;
            default:
                // Four or more photos fill the 2x2 grid with the main photo and the first three
                // extras.
                bm = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
                Canvas cv3 = new Canvas(bm);
                cv3.drawColor(Color.WHITE); //배경색 되는거!! 흰색됨!!

                Bitmap tmpb3 = getMiddleBitmap(path);
                try {
                    cv3.drawBitmap(tmpb3, 5.0f, 5.0f, null);
                    brecycle(tmpb3);

                } catch (Exception ignored) {
                }

                tmpb3 = getMiddleBitmap(dataT.get(0).sdcardPath);
                try {
                    cv3.drawBitmap(tmpb3, 266.0f, 5.0f, null);
                    brecycle(tmpb3);

                } catch (Exception ignored) {
                }

                tmpb3 = getMiddleBitmap(dataT.get(1).sdcardPath);
                try {
                    cv3.drawBitmap(tmpb3, 5.0f, 266.0f, null);
                    brecycle(tmpb3);

                } catch (Exception ignored) {
                }

                tmpb3 = getMiddleBitmap(dataT.get(2).sdcardPath);
                try {
                    cv3.drawBitmap(tmpb3, 266.0f, 266.0f, null);
                    brecycle(tmpb3);

                } catch (Exception ignored) {
                }

                bmsmallcropped = Bitmap.createScaledBitmap(bm, bmsmallcropped.getWidth(), bmsmallcropped.getHeight(), true);
                BitmapDrawable bd3 = new BitmapDrawable(bm);
                mPhotoImageView.setImageDrawable(bd3);
                break;
        }
        return r;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // createSrcImage
    @SuppressLint("Recycle")
    public void createSrcImage(String path) {
        // Auto Orientation
        o_path = path;
        // Sample size from megapixels: 4000x3000 is 12,000,000 / 1,048,576 = 11, so scale 4 and a
        // 1000x750 decode.
        int ori = getExifRotation(path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds the decode returns null and only fills the size fields.
        bmsrc = BitmapFactory.decodeFile(path, options);

        int byteSize = options.outWidth * options.outHeight / (1024 * 1024);
        int scale = getSampleSize(byteSize);

        BitmapFactory.Options options2 = new BitmapFactory.Options();
        options2.inSampleSize = scale;

        try {
            bmsrc = BitmapFactory.decodeFile(path, options2);
        } catch (OutOfMemoryError e) {
            // Out-of-memory retries with a larger sample size; after the third failure bmsrc keeps
            // its last value and the method returns.
            options2.inSampleSize = scale + 1;
            try {
                bmsrc = BitmapFactory.decodeFile(path, options2);
            } catch (OutOfMemoryError e1) {
                options2.inSampleSize = scale + 2;
                try {
                    bmsrc = BitmapFactory.decodeFile(path, options2);
                } catch (OutOfMemoryError e2) {
                    return;
                }
            }
        }
        // A path that cannot be decoded shows a warning with the path; createTempFiles then fails
        // on the null bitmap and returns false.
        if (bmsrc == null)
        {
            AlertDialogBuilder builder = new AlertDialogBuilder(this);
            builder.setTitle("Warning");
            builder.setMessage("bmsrc is null with path " + path);
            builder.setPositiveButton(getResources().getString(R.string.confirm), null).show();
        }
        // EXIF rotation is applied to the source so the preview, thumbnail and collage come out
        // upright.
        if (ori != 0 && bmsrc != null) // Auto Rotate if required
        {
            Matrix matrix = new Matrix();
            matrix.setRotate(ori, (float) bmsrc.getWidth() / 2, (float) bmsrc.getHeight() / 2);
            try {
                bmsrc = Bitmap.createBitmap(bmsrc, 0, 0, bmsrc.getWidth(), bmsrc.getHeight(), matrix, true);
            } catch (OutOfMemoryError e) {
            }
        }
        return;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //
    @SuppressLint("Recycle")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Progress from the camera flow is hidden first, even when the pick was cancelled.
        handler.sendEmptyMessage(0);

        if (resultCode != RESULT_OK)
            return;
        // Only successful results get here; previous bitmaps are dropped before the new pick is
        // processed.
        super.onActivityResult(requestCode, resultCode, data);

        bmsrc = null;
        bmlarge = null;
        bm = null;
        bmsmall = null;
        bmsmallcropped = null;

        int index = 0;
        switch (requestCode) {
            case PICK_FROM_CAMERA: // case Camera
                // A new camera photo replaces any extras and earlier temp files. From API 29 the
                // capture screen returns the real path as "return_path".
                morePicCount = 0;
                deleteFiles();
                if (Build.VERSION.SDK_INT >= 29){
                    mCurrentPhotoPath = data.getStringExtra("return_path");
                }
                createSrcImage(mCurrentPhotoPath);
                boolean result = createTempFiles(requestCode);
                if (result) {
                    bNewWriting = true;
                    bSendReady = true;
                    ((Button) findViewById(R.id.btnRotate)).setVisibility(View.VISIBLE);
                }
                break;
            case PICK_FROM_ADD:
                // Builds dataT from three parallel arrays. Placeholder entries are added first so
                // that set() can put each path at its 1-based order; paths [a,b,c] with order
                // [2,3,1] give [c,a,b].
                String[] all_path = data.getStringArrayExtra("all_path");
                boolean[] all_first = data.getBooleanArrayExtra("all_first");
                int[] all_order = data.getIntArrayExtra("all_order");
                dataT = new ArrayList<CustomGallery>();

                for (String ignored : all_path) {
                    CustomGallery item = new CustomGallery();
                    dataT.add(item);
                }

                index = 0;
                for (String string : all_path) {
                    CustomGallery item = new CustomGallery();
                    item.sdcardPath = string;
                    item.isFirst = all_first[index];

                    dataT.set(all_order[index] - 1, item);
                    index++;
                }
                // After confirmation, a worker uploads every picked photo as extra photos of the
                // existing record and updates its count.
                if (dataT.size() > 0) {
                    AlertDialogBuilder ad = new AlertDialogBuilder(this);
                    ad.setTitle(getResources().getString(R.string.askaddphoto));
                    ad.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.dismiss();
                            ((LinearLayout) findViewById(R.id.progress)).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.loading_num)).setVisibility(View.VISIBLE);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // New names continue after the existing extras: with two
                                    // already (_1, _2) the first new photo is "_3". morePicCount
                                    // becomes new count minus 1 here.
                                    int o_morePicCount = morePicCount;
                                    morePicCount = dataT.size() - 1;
                                    String strPath = "";
                                    String npath = "";
                                    if (BulletinListType == 0)
                                        strPath = "images/" + instituteID + "/" + studentID + "/large/";
                                    else if (BulletinListType == 1) {
                                        strPath = "images/" + instituteID + "/Bulletin/" + divisionID + "/large/";
                                    } else {
                                        strPath = "images/" + instituteID + "/Bulletin/All/large/";
                                    }

                                    for (int i = 0; i < dataT.size(); i++) {
                                        cur_send = i + 1;
                                        handler.sendEmptyMessage(80);
                                        // o_fname minus its last four characters is the stem, as
                                        // in sendMorePics.
                                        npath = o_fname.substring(0, o_fname.length() - 4) + "_" + (i + o_morePicCount + 1) + ".jpg";
                                        o_path = dataT.get(i).sdcardPath;

                                        boolean r2 = Helper.uploadFile(o_path, strPath, npath, true, watermark.isChecked());
                                        if (!r2) {
                                            r2 = Helper.uploadFile(o_path, strPath, npath, true, watermark.isChecked());
                                            if (!r2) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast t = Toast.makeText(Writing.this, getResources().getString(R.string.imagesendfail), Toast.LENGTH_LONG);
                                                        t.show();
                                                        finish();
                                                    }
                                                });
                                                // A second upload failure shows a toast and closes
                                                // the screen; the record is not updated.
                                                return;
                                            }
                                        }
                                        try {
                                            Thread.sleep(200);
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    String strPath2 = "";
                                    if (BulletinListType == 0) strPath2 = "images/" + instituteID + "/" + studentID + "/";
                                    else if (BulletinListType == 1) {
                                        strPath2 = "images/" + instituteID + "/Bulletin/" + divisionID + "/";
                                    } else {
                                        strPath2 = "images/" + instituteID + "/Bulletin/All/";
                                    }
                                    // New total is old extras + 1 + new photos, capped at 4 for
                                    // the collage; 1 old extra and 2 new give 1 + 1 + 2 = 4.
                                    int photoTotal = morePicCount + o_morePicCount + 2;
                                    if (photoTotal > 4) photoTotal = 4;

                                    // The collage is rebuilt only if it had fewer than four
                                    // photos, and the local cached main and small images are
                                    // removed so the new versions load.
                                    if (o_morePicCount < 3) {
                                        DBHandler.Remake("http://api.example", strPath2, photoTotal, o_fname);
                                        Helper.deleteCacheFile(getApplicationContext(), strPath2 + "small/" + o_fname);
                                        Helper.deleteCacheFile(getApplicationContext(), strPath2 + o_fname);
                                    }
                                    //
                                    String t_title = mTitleView.getText().toString();
                                    t_title = t_title.replace("'", "''");
                                    t_title = t_title.replace("\\", "\\\\");
                                    try {
                                        t_title = URLEncoder.encode(t_title,"UTF-8");
                                    } catch (UnsupportedEncodingException ignored) {}
                                    // The stored extra count becomes old + new; 1 old extra and 2
                                    // new give 1 + 1 + 1 = 3.
                                    DBHandler.UpdateContentWithPic("http://api.example", t_title, o_fname, contentID, instituteID, morePicCount + o_morePicCount + 1);


                                    // Results go back on the UI thread with the unchanged date and
                                    // file name and the new extra count, then the screen closes.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((LinearLayout) findViewById(R.id.progress)).setVisibility(View.INVISIBLE);
                                            Intent intent = new Intent();
                                            intent.putExtra("ContentID", contentID);
                                            intent.putExtra("Title", mTitleView.getText().toString());
                                            intent.putExtra("Date_Time", t_date_time);
                                            intent.putExtra("FileName", o_fname);
                                            intent.putExtra("ContentsCount", ContentsCount);
                                            intent.putExtra("MorePicCount", morePicCount + o_morePicCount + 1);
                                            intent.putExtra("SaveCount", SaveCount);
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        }
                                    });
                                }
                            }).start();
                        }}).setNegativeButton(getResources().getString(R.string.cancel), null).show();
                } else {
                    AlertDialogBuilder ad = new AlertDialogBuilder(this);
                    ad.setTitle(getResources().getString(R.string.choosemorethanoneimage));
                    ad.setPositiveButton(getResources().getString(R.string.confirm), null).show();
                }
                break;
            case PICK_FROM_ALBUM: // case Album
                morePicCount = 0;
                deleteFiles();
                try {
                    // Reads the file path from the picked item's DATA column, taking the cursor's
                    // last row.
                    String columns[] = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(data.getData(), columns, null, null, null);
                    cursor.moveToLast();
                    Uri selectedImage = Uri.parse(cursor.getString(0));
                    File file1 = new File(cursor.getString(0));
                    // Bytes are divided by 1024 as integers first; 2,621,440 bytes gives 2560 /
                    // 1024.0 = 2.5, shown as "2.50M".
                    float n_sizeMB = file1.length() / 1024 / 1024.0f;
                    Toast t = Toast.makeText(Writing.this, getResources().getString(R.string.filesize) + String.format("%.02f", n_sizeMB) + "M", Toast.LENGTH_SHORT);
                    t.show();

                    createSrcImage(selectedImage.getPath());

                    boolean result2 = createTempFiles(requestCode);
                    if (result2) {
                        bNewWriting = true;
                        bSendReady = true;
                        ((Button) findViewById(R.id.btnRotate)).setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    // Any failure here leaves the screen without a photo.
                    break;
                }
                break;
            case PICK_FROM_ALBUM_MULTI:
                // Same ordering of paths as the add-photo case.
                all_path = data.getStringArrayExtra("all_path");
                all_first = data.getBooleanArrayExtra("all_first");
                all_order = data.getIntArrayExtra("all_order");
                dataT = new ArrayList<CustomGallery>();

                for (String ignored : all_path) {
                    CustomGallery item = new CustomGallery();
                    dataT.add(item);
                }

                index = 0;
                for (String string : all_path) {
                    CustomGallery item = new CustomGallery();
                    item.sdcardPath = string;
                    item.isFirst = all_first[index];

                    dataT.set(all_order[index] - 1, item);
                    index++;
                }
                if (dataT.size() > 0) {
                    morePicCount = dataT.size() - 1;
                    String sdcardPath = "";
                    index = 0;
                    // The main photo is the first entry flagged isFirst; without a flag it is
                    // index 0.
                    for (int i = 0; i < dataT.size(); i++) {
                        if (dataT.get(i).isFirst == true) {
                            index = i;
                            break;
                        }
                    }

                    float n_sizeMB;
                    long n_totalfilesize = 0;
                    for (int k = 0; k < dataT.size(); k++) {
                        File file1 = new File(dataT.get(k).sdcardPath);
                        n_totalfilesize += file1.length();
                    }
                    // The total size of all picked files is shown, using the same MB arithmetic as
                    // the single pick.
                    n_sizeMB = n_totalfilesize / 1024 / 1024.0f;
                    Toast t = Toast.makeText(Writing.this, getResources().getString(R.string.filesize) + String.format("%.02f", n_sizeMB) + "M", Toast.LENGTH_SHORT);
                    t.show();

                    // The main photo is taken out of dataT so only extras remain for sendMorePics.
                    sdcardPath = dataT.get(index).sdcardPath;
                    dataT.remove(index);
                    result = createMultiSrcImage(sdcardPath);
                    if (result) {
                        bNewWriting = true;
                        bSendReady = true;
                        if (morePicCount == 0)
                            ((Button) findViewById(R.id.btnRotate)).setVisibility(View.VISIBLE);
                        else
                            ((Button) findViewById(R.id.btnRotate)).setVisibility(View.INVISIBLE);

                    }
                } else {
                    AlertDialogBuilder ad = new AlertDialogBuilder(this);
                    ad.setTitle(getResources().getString(R.string.choosemorethanoneimage));
                    ad.setPositiveButton(getResources().getString(R.string.confirm), null).show();
                }
                break;
            case PICK_FROM_ATTACH:
                new PathUtil();
                // The S3 client is set up on the UI thread; the worker below only copies the file.
                CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                        getApplicationContext(), "YOUR_COGNITO_IDENTITY_POOL_ID", Regions.AP_NORTHEAST_2);
                AmazonS3 s3 = new AmazonS3Client(credentialsProvider);
                s3.setRegion(Region.getRegion(Regions.AP_NORTHEAST_2));
                s3.setEndpoint("s3-ap-northeast-2.amazonaws.com");

                // The file is copied on a worker; what follows goes back to the UI thread.
                new Thread(() -> {
                    try {
                        File f = getFile(this, data.getData());
                        runOnUiThread(() -> {
                            // No upload starts if the screen closed during the copy.
                            if (isFinishing())  // left while the file was copied
                                return;
                            String selectedFilePath = f.getName();

                            // Files over max_attach_size megabytes show the limit alert and are
                            // not uploaded.
                            if (f.length() > (max_attach_size * 1048576)) {
                                AlertDialogBuilder ad = new AlertDialogBuilder(this);
                                ad.setTitle(getResources().getString(R.string.info));
                                ad.setMessage(getResources().getString(R.string.attachexceedlimit) + " (" + max_attach_size + "MB)");
                                ad.setPositiveButton(getResources().getString(R.string.confirm), null).show();
                            }
                            else {
                                handler.sendEmptyMessage(2003);
                                String ext = extension(selectedFilePath);
                                // Same key scheme as the shared-file upload: "1_", institute id,
                                // time in tenths of a second as a double, then the extension.
                                uploadfilename = "1_" + instituteID + "_" + Math.floor(System.currentTimeMillis()/100) + ext;

                                TransferUtility transferUtility = new TransferUtility(s3, getApplicationContext());
                                TransferObserver observer = transferUtility.upload("b2datastorage", uploadfilename, f);
                                observer.setTransferListener(new TransferListener() {
                                    @Override
                                    public void onStateChanged(int id, TransferState state) {
                                        if (TransferState.COMPLETED.equals(state)) {
                                            handler.sendEmptyMessage(2001);
                                        }
                                    }
                                    @Override
                                    public void onProgressChanged(int id, long current, long total) {
                                        // For example, 10 MB sent of 40 MB gives 25.
                                        attach_progress = (int) (current * 100.0 / total);
                                        handler.sendEmptyMessage(2002);
                                    }
                                    @Override
                                    public void onError(int id, Exception ex) {
                                        handler.sendEmptyMessage(2000);
                                    }
                                });
                            }
                        });
                    } catch (IOException e) {
                        // A failed or rejected copy is reported as an attachment failure.
                        handler.sendEmptyMessage(2000);
                    }
                }).start();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //
    public static int getExifRotation(String imgPath) {

        // Maps the EXIF orientation tag to 90, 180 or 270 degrees. Every other value (normal,
        // flipped or missing) and any read error gives 0.
        try {
            ExifInterface exif = new ExifInterface(imgPath);
            String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            if (!TextUtils.isEmpty(orientation)) {
                switch (Integer.parseInt(orientation)) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                }
            }
        } catch (Exception ignored) {}
        return 0;
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    //
    public static File getFile(Context context, Uri uri) throws IOException {
        // Copies the content behind uri into the app's files directory under the provider's
        // display name, overwriting a file of the same name, and returns it. getName keeps only
        // the last path segment, and the canonical-parent check throws if the name would still
        // resolve outside the files directory. A null name becomes the file name "null" through
        // String.valueOf.
        File baseDir = context.getFilesDir();
        String displayName = new File(String.valueOf(queryName(context, uri))).getName();
        File destinationFilename = new File(baseDir.getPath() + File.separatorChar + displayName);
        File parentDir = destinationFilename.getCanonicalFile().getParentFile();
        if (parentDir == null || !parentDir.equals(baseDir.getCanonicalFile())) {
            throw new IOException("Invalid file name: " + displayName);
        }
        try(InputStream ins = context.getContentResolver().openInputStream(uri)) {
            createFileFromStream(ins, destinationFilename);
        } catch (Exception e) {
            // Copy errors are logged and rethrown as IOException so the caller's catch sees them.
            Log.e("Save File",e.getMessage());
            e.printStackTrace();
            throw new IOException(e);
        }
        return destinationFilename;
    }

    // The name's extension from its last dot on, or "" for a name without a dot.
    private static String extension(String name) {
        // Takes the text from the last dot: "report.pdf" gives ".pdf", "a.tar.gz" gives ".gz",
        // "README" gives "".
        int dot = name.lastIndexOf(".");
        return dot < 0 ? "" : name.substring(dot);
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    //
    public static void createFileFromStream(InputStream ins, File destination) throws IOException {
        // Copies in 4096-byte chunks until read returns -1; the output stream is closed by
        // try-with-resources, while the input is left to the caller.
        try(OutputStream os = new FileOutputStream(destination)) {
            byte[] buffer = new byte[4096];
            int length;
            while ((length = ins.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
            os.flush();
        } catch (Exception e) {
            Log.e("Save File", e.getMessage());
            e.printStackTrace();
            throw new IOException(e);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    //
    private static String queryName(Context context, Uri uri) {
        // Reads the DISPLAY_NAME column from the first row of the provider's query.
        Cursor returnCursor = context.getContentResolver().query(uri, null, null, null, null);
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        returnCursor.moveToFirst();
        String name = returnCursor.getString(nameIndex);
        returnCursor.close();
        return name;
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    //
    public void deleteFiles() {
        // Deletes whichever of the three temp images exist; a Uri that is still null is skipped.
        if (mTempUri != null) {
            File file = new File(mTempUri.getPath());
            if (file.exists()) {
                file.delete();
            }
        }

        if (mTempSmallUri != null) {
            File file = new File(mTempSmallUri.getPath());
            if (file.exists()) {
                file.delete();
            }
        }

        if (mTempLargeUri != null) {
            File file = new File(mTempLargeUri.getPath());
            if (file.exists()) {
                file.delete();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    //
    public void brecycle(Bitmap b) {
        // Any exception from recycle, including a null bitmap, is ignored.
        try {
            b.recycle();
        } catch (Exception ignored) {
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    //
    protected void onDestroy() {
        // Frees the bitmaps still held before the activity goes away.
        if (bmsrc != null)
            bmsrc.recycle();
        if (bmlarge != null)
            bmlarge.recycle();
        if (bm != null)
            bm.recycle();
        if (bmsmall != null)
            bmsmall.recycle();
        if (bmsmallcropped != null)
            bmsmallcropped.recycle();
        if (bm != null) bm.recycle();
        System.gc();
        super.onDestroy();
    }

    public void onBackPressed() {
        // Temp images are deleted when the user leaves with back.
        deleteFiles();
        super.onBackPressed();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // createTempFiles(int type)
    protected boolean createTempFiles(int type) {
        // Scales bmsrc to the preview and the 90x90 thumbnail, sets up three temp-file Uris and
        // shows the preview. Landscape 4000x3000 (ratio 0.75) gives a 512x384 preview and a 120x90
        // image cropped 15 pixels in from the left. Portrait 3000x4000 gives 384x512 and 90x120,
        // cropped 15 pixels from the top.
        try {

            int croppedWidth = 512;
            int croppedHeight = 512;
            int t_threshold = 90;
            int iwidth = t_threshold;
            int iheight = t_threshold;

            Bitmap bmtmp;
            int bmwidth = bmsrc.getWidth();
            float ratio = (float) bmsrc.getHeight() / (float) bmwidth;
            if (1.0f > ratio) // 가로 기준 scaling
            {
                bmtmp = Bitmap.createScaledBitmap(bmsrc, croppedWidth, (int) ((float) croppedWidth * ratio), true);
                bm = bmtmp;
                // The source is recycled after scaling unless scaling returned the same object.
                if (bmtmp != bmsrc) brecycle(bmsrc);

                bmtmp = Bitmap.createScaledBitmap(bm, (int) ((float) iwidth / ratio), iheight, true);
                bmsmall = bmtmp;
                bmsmallcropped = Bitmap.createBitmap(bmsmall, (bmsmall.getWidth() - iwidth) / 2, 0, iwidth, iheight);
                if (bmsmall != bmsmallcropped) brecycle(bmsmall);
            } else            // 세로 기준 scaling
            {
                bmtmp = Bitmap.createScaledBitmap(bmsrc, (int) ((float) croppedHeight / ratio), croppedHeight, true);
                bm = bmtmp;
                if (bmtmp != bmsrc) brecycle(bmsrc);

                bmtmp = Bitmap.createScaledBitmap(bm, iwidth, (int) ((float) iwidth * ratio), true);
                bmsmall = bmtmp;
                bmsmallcropped = Bitmap.createBitmap(bmsmall, 0, (bmsmall.getHeight() - iheight) / 2, iwidth, iheight);
                if (bmsmall != bmsmallcropped) brecycle(bmsmall);
            }

            File file;

            // The temp files live in the cache directory as "tmp_<millis>.abc" with "small" and
            // "large" prefixed variants; only their Uris are made here.
            String tmpPath = this.getCacheDir() + "";

            file = new File(tmpPath);
            if (!file.isDirectory()) file.mkdirs();

            String filename = "tmp_" + String.valueOf(System.currentTimeMillis()) + ".abc";

            mTempUri = Uri.fromFile(new File(tmpPath, filename));
            mTempSmallUri = Uri.fromFile(new File(tmpPath, "small" + filename));
            mTempLargeUri = Uri.fromFile(new File(tmpPath, "large" + filename));

            BitmapDrawable bd = new BitmapDrawable(bm);
            mPhotoImageView.setImageDrawable(bd);

            return true;
        } catch (Exception e1) {
            e1.printStackTrace();
            if (type == PICK_FROM_CAMERA) {
                AlertDialogBuilder ad = new AlertDialogBuilder(this);
                ad.setTitle("Warning");
                ad.setMessage(getResources().getString(R.string.cameraunavailabletryalbum));
                ad.setPositiveButton(getResources().getString(R.string.confirm), null).show();
            }
        }
        return false;
    }

    // Maps the pixel count (in megapixels) to a decode sample size
    public int getSampleSize(int byteSize) {
        // Megapixel count to power-of-two sample size: 0–3 gives 1, 4–7 gives 2, 8–15 gives 4 and
        // everything else 8, so 12 MP decodes at a quarter of each side.
        int scale = 1;
        switch (byteSize) {
            case 0:
            case 1:
            case 2:
            case 3:
                scale = 1;
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                scale = 2;
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                scale = 4;
                break;
            default:
                scale = 8;
                break;
        }
        return scale;
    }
}
