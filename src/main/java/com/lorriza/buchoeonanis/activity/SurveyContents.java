/*
 * Shows one survey and either lets a student submit a single choice or shows an administrator the
 * share of answers for each option. onCreate reads ids from the launching intent, builds mHandler
 * as the UI-thread target for progress, toast, result and error messages, and then starts the
 * initialization runnable on a daemon thread. That runnable calls DBHandler one request at a time,
 * parses each XML reply with Helper, and posts view building back with runOnUiThread, filling
 * shared fields such as answerid, secret, num_options and cbs. onClick later reads cbs and those
 * answer fields to send the chosen option. Both the send path and onBackPressed hand ViewCount and
 * index back to the caller as the activity result.
 */
package com.lorriza.buchoeonanis.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorriza.buchoeonanis.AndromedaApplication;
import com.lorriza.buchoeonanis.DBHandler;
import com.lorriza.buchoeonanis.Helper;
import com.lorriza.buchoeonanis.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * The activity is the click listener only for btnTrans; every other button built here gets its own
 * anonymous listener.
 */
public class SurveyContents extends Activity implements View.OnClickListener {

    /**
     * Filled from the launching intent in onCreate; -1 means the intent did not carry that id, and
     * index keeps -1 the same way.
     */
    public int ContentID = -1;
    public int StudentID = -1;
    public int InstituteID = -1;
    public String Title = "";
    /**
     * Starts from the intent value and goes up by one after the server accepts the view update;
     * the final value goes back to the caller in the result intent.
     */
    public int ViewCount = 0;
    public int index = -1;

    /**
     * Both are set on the UI thread when the option list is built. Until then num_options is 0, so
     * a press on btnTrans finds nothing checked and shows the must-choose dialog. In the admin
     * path and the already-answered path the array is allocated, but its slots stay null.
     */
    public int num_options = 0;
    public CheckBox[] cbs = null;

    /**
     * Filled by the worker thread from the first answer row. answeroptionid stays -1 when no
     * option was chosen yet, and that decides whether options appear as live checkboxes or as the
     * fixed earlier choice. answerid and secret are sent back with the update.
     */
    int answerid = -1;
    int answeroptionid = -1;
    String answerdate = "";
    String secret = "";

    /**
     * Recomputed in onCreate from myApp.iLevel: levels 1 and 3 get the result view, and every
     * other level gets the answer view.
     */
    public boolean bAdmin = true;

    private static final int MODIFY = 0;

    AndromedaApplication myApp = null;

    private Thread mThread = null;

    private Handler mHandler = null;

    /**
     * Read from the intent extra "MorePicCount" and used as the survey key in every DBHandler call
     * and in the answer-list links.
     */
    int surveyID = 0;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the application-wide level across activity recreation.
        outState.putInt("iLevel", myApp.iLevel);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Android calls this after onCreate, so this instance has already set bAdmin from the
        // iLevel the application object held at that point. Only later reads of myApp.iLevel, such
        // as the check in the detail buttons, see the restored value.
        super.onRestoreInstanceState(savedInstanceState);
        myApp.iLevel = savedInstanceState.getInt("iLevel", myApp.iLevel);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Clears every notification this app has posted, each time the screen comes to the front.
        notificationManager.cancelAll();
    }

    @Override
    public void onClick(View v) {
        int myid = v.getId();

        if(myid == R.id.btnTrans)
        {
            // Takes the first checked box. The checked-change listener keeps at most one box
            // checked, so this is the user's single choice.
            for(int i=0;i<num_options;i++)
            {
                if(cbs[i].isChecked())
                {
                    // Copied into a final local so the dialog and worker-thread callbacks can
                    // still read it after the loop has moved on.
                    final int checkedIndex = i;

                    AlertDialogBuilder alert = new AlertDialogBuilder(SurveyContents.this);
                    alert.setTitle(getResources().getString(R.string.info)).setMessage(getResources().getString(R.string.cannotmodify)).setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();

                            // The network call runs off the UI thread and mHandler carries each
                            // step back. Messages are handled in the order sent, so the progress
                            // bar hides before either the toast-and-finish pair or the failure
                            // dialog.
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    mHandler.sendEmptyMessage(0);

                                    // cbs[checkedIndex].getId() is the option id, because option
                                    // building replaced each checkbox's view id with its optionid.
                                    // answerid and secret come from the earlier answer lookup and
                                    // keep their initial values if that lookup found no row.
                                    String response = DBHandler.UpdateAnswer("http://surveyhost.example", InstituteID, StudentID, answerid, cbs[checkedIndex].getId(), secret);

                                    mHandler.sendEmptyMessage(1);

                                    // Any reply starting with "ok" counts as success. Message 2
                                    // shows the toast, then 3 sets the result and closes the
                                    // screen.
                                    if(response.startsWith("ok"))
                                    {
                                        mHandler.sendEmptyMessage(2);

                                        mHandler.sendEmptyMessage(3);
                                    }
                                    else
                                        mHandler.sendEmptyMessage(4);
                                }
                            });

                            t.start();
                        }
                    }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    alert.show();

                    // Returning after the first checked box opens only one dialog and skips the
                    // must-choose dialog below.
                    return;
                }
            }

            // Reached when no box is checked, including a press made before the options have
            // loaded.
            AlertDialogBuilder alert = new AlertDialogBuilder(SurveyContents.this);
            alert.setTitle(getResources().getString(R.string.wrong)).setMessage(getResources().getString(R.string.mustchoose)).setPositiveButton(getResources().getString(R.string.confirm), null);
            alert.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vote_contents);

        myApp = (AndromedaApplication)getApplication();
        // Decided once here; both the initialization runnable and onBackPressed branch on it.
        if(myApp.iLevel == 1 || myApp.iLevel == 3)
            bAdmin = true;
        else
            bAdmin = false;

        // 0/1: show/hide progress, 2: success toast, 3: return result, 4: failure dialog
        mHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch(msg.what)
                {
                    case 0:
                        ((ProgressBar)findViewById(R.id.loading)).setVisibility(View.VISIBLE);

                        break;
                    case 1:
                        ((ProgressBar)findViewById(R.id.loading)).setVisibility(View.INVISIBLE);

                        break;
                    case 2:
                        Toast.makeText(SurveyContents.this, getResources().getString(R.string.sendsuccess), Toast.LENGTH_LONG).show();

                        break;
                    case 3:
                        // Same extras as onBackPressed sends for a student: nothing deleted or
                        // modified, plus the possibly raised ViewCount and the list index so the
                        // caller can update that one row.
                        Intent result = new Intent();
                        result.putExtra("bDeleted", false);
                        result.putExtra("bModified", false);
                        result.putExtra("ViewCount", ViewCount);
                        result.putExtra("Index", index);
                        result.putExtra("Feedback", "");
                        result.putExtra("Feedback2", "");
                        setResult(RESULT_OK, result);
                        finish();

                        break;
                    case 4:
                        AlertDialogBuilder alert = new AlertDialogBuilder(SurveyContents.this);
                        alert.setTitle(getResources().getString(R.string.wrong)).setMessage(getResources().getString(R.string.sendfail)).setPositiveButton(getResources().getString(R.string.confirm), null);
                        alert.show();

                        break;
                }
            }
        };

        Button btnTrans = (Button)findViewById(R.id.btnTrans);
        btnTrans.setOnClickListener(this);

        Intent intent = getIntent();

        // Without an intent nothing is loaded and the screen stays as the layout defines it.
        if (intent != null) {
            ContentID = intent.getIntExtra("ContentID", -1);
            StudentID = intent.getIntExtra("StudentID", -1);
            InstituteID = intent.getIntExtra("InstituteID", -1);
            Title = intent.getStringExtra("Title");
            ViewCount = intent.getIntExtra("ViewCount", 0);
            index = intent.getIntExtra("Index", -1);
            surveyID = intent.getIntExtra("MorePicCount", 0);

            // Started last, after mHandler exists, because the worker sends message 0 at once.
            startThread();
        }
    }

    /**
     * Each call creates a new thread that runs the same initialization runnable. The thread is
     * marked daemon, so it does not hold the JVM open.
     */
    public void startThread(){
        mThread = new Thread(initialization);
        mThread.setDaemon(true);
        mThread.start();
    }

    /**
     * Runs on the worker thread. It fetches the survey header, then either the student's answer
     * and the options, or the answer counts and the options, one network call at a time. Views are
     * touched only inside runOnUiThread blocks; the Thread objects passed there serve only as
     * Runnables and are never started.
     */
    public Runnable initialization = new Runnable(){

        public void run(){
            // Message 0 shows progress here, and message 1 at the end hides it once both branches
            // are done.
            mHandler.sendEmptyMessage(0);

            if(!bAdmin)
            {
                // Only non-admin viewers count as a view, and ViewCount is raised locally only
                // when the server answers "ok".
                String response = DBHandler.UpdateContentViewCount("http://surveyhost.example", ViewCount, ContentID);

                if(response.startsWith("ok"))
                    ViewCount++;
            }

            String surveyList = DBHandler.SelectSurveyData("http://surveyhost.example", InstituteID, surveyID);
            try {
                final NodeList Items = Helper.getXMLNodeList(surveyList);

                if(Items != null && Items.getLength() != 0)
                {
                    // Only the first item is read. Its attributes are taken by position, so each
                    // field depends on the order in which the parsed map lists them.
                    final NamedNodeMap attr = Items.item(0).getAttributes();
                    final String title = attr.item(0).getNodeValue();
                    final String detail = attr.item(1).getNodeValue();
                    final String time = attr.item(2).getNodeValue();
                    final String attachname = attr.item(3).getNodeValue();
                    // A non-numeric count throws NumberFormatException here. The catch below
                    // absorbs it, and then no header is posted to the screen.
                    final int attachcount = Integer.parseInt(attr.item(4).getNodeValue());
                    final String attachoriginal = attr.item(5).getNodeValue();
                    final String attachext = attr.item(6).getNodeValue();

                    runOnUiThread(new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView)findViewById(R.id.title)).setText(title);
                            ((TextView)findViewById(R.id.detail)).setText(detail);

                            if(attachcount>0)
                            {
                                final LinearLayout fl = (LinearLayout)findViewById(R.id.l_attach);
                                fl.setVisibility(View.VISIBLE);

                                // Original names and extensions each arrive as one string joined
                                // by the _AND_RO_ marker. attachcount must not exceed the number
                                // of pieces in either list.
                                String[] attach_original = attachoriginal.split("_AND_RO_");
                                String[] attach_ext = attachext.split("_AND_RO_");

                                for (int j = 0; j < attachcount; j++) {
                                    // The stored name is attachname, then the 1-based position,
                                    // then the extension. For example, attachname "a" with
                                    // extension "pdf" at j = 0 gives "a_1.pdf".
                                    final String fileName = attachname + "_" + (j + 1) + "." + attach_ext[j];
                                    LinearLayout tempLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.vote_contents_item, null);
                                    ((TextView) tempLayout.findViewById(R.id.filetext)).setText(attach_original[j]);
                                    ((Button) tempLayout.findViewById(R.id.filedown)).setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            // Opens the file in whatever app handles ACTION_VIEW
                                            // for that URL. fileName is a new final per loop pass,
                                            // so each button keeps its own file.
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://s3-ap-northeast-2.amazonaws.com/example-attachments/" + fileName));
                                            startActivity(intent);
                                        }
                                    });

                                    fl.addView(tempLayout);
                                }
                            }
                        }
                    }));
                }
            } catch (Exception e) {}

            if(!bAdmin)
            {
                String answerlist = DBHandler.SelectSurveyAnswer("http://surveyhost.example", InstituteID, surveyID, StudentID);
                try {
                    final NodeList Items = Helper.getXMLNodeList(answerlist);

                    if(Items != null && Items.getLength() != 0)
                    {
                        NamedNodeMap attr = Items.item(0).getAttributes();
                        // Assigned on the worker thread before the options request starts, so the
                        // options block posted later reads the final answeroptionid.
                        answerid = Integer.parseInt(attr.item(0).getNodeValue());
                        answeroptionid = Integer.parseInt(attr.item(1).getNodeValue());
                        answerdate = attr.item(2).getNodeValue();
                        secret = attr.item(3).getNodeValue();

                        runOnUiThread(new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // A recorded choice hides the send button and shows the finished
                                // marker; otherwise the send button is shown and the marker
                                // hidden.
                                if(answeroptionid!=-1)
                                {
                                    findViewById(R.id.finished).setVisibility(View.VISIBLE);
                                    findViewById(R.id.btnTrans).setVisibility(View.GONE);
                                }
                                else
                                {
                                    findViewById(R.id.finished).setVisibility(View.GONE);
                                    findViewById(R.id.btnTrans).setVisibility(View.VISIBLE);
                                }
                            }
                        }));
                    }
                } catch (Exception e) {}

                final String optionlist = DBHandler.SelectSurveyOptions("http://surveyhost.example", InstituteID, surveyID);
                try {
                    final NodeList Items = Helper.getXMLNodeList(optionlist);

                    if(Items != null && Items.getLength() != 0)
                    {
                        runOnUiThread(new Thread(new Runnable() {
                            @Override
                            public void run() {
                                LinearLayout ll = (LinearLayout) findViewById(R.id.l_options);
                                // Sized to the option count so onClick and the checked-change
                                // listeners can walk every box.
                                num_options = Items.getLength();
                                cbs = new CheckBox[num_options];

                                for(int j=0;j<Items.getLength();j++)
                                {
                                    NamedNodeMap attr = Items.item(j).getAttributes();
                                    int optionid = Integer.parseInt(attr.item(0).getNodeValue());
                                    String option = attr.item(1).getNodeValue();

                                    // No earlier choice, so each option gets a live checkbox.
                                    if(answeroptionid==-1)
                                    {
                                        LinearLayout tempLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.vote_contents_detail, null);
                                        ((TextView) tempLayout.findViewById(R.id.optiontext)).setText(option);

                                        cbs[j] = (CheckBox) tempLayout.findViewById(R.id.alarmBox3);
                                        // Overwrites the view id with the option id. onClick sends
                                        // this id to the server, so it must stay the option id.
                                        cbs[j].setId(optionid);
                                        final int optionIndex = j;

                                        // Keeps the group single-choice: checking box 2 of 3
                                        // unchecks boxes 0 and 1. Those setChecked(false) calls
                                        // fire this listener again with isChecked false, which
                                        // does nothing, so there is no loop.
                                        cbs[j].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                Log.w("check", "changed " + optionIndex + " " + isChecked);

                                                if (isChecked) {
                                                    for (int k = 0; k < num_options; k++) {
                                                        if (optionIndex != k)
                                                            cbs[k].setChecked(false);
                                                    }
                                                }
                                            }
                                        });

                                        ll.addView(tempLayout);
                                    }
                                    else
                                    {
                                        ((TextView)findViewById(R.id.l_text)).setText(" ");

                                        // Already answered: every option is listed, but only the
                                        // chosen one keeps its checkbox, checked and not
                                        // clickable, while the others hide theirs.
                                        LinearLayout tempLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.vote_contents_detail, null);
                                        ((TextView) tempLayout.findViewById(R.id.optiontext)).setText(option);

                                        if(answeroptionid != optionid)
                                            ((CheckBox)tempLayout.findViewById(R.id.alarmBox3)).setVisibility(View.GONE);
                                        else
                                        {
                                            ((CheckBox)tempLayout.findViewById(R.id.alarmBox3)).setChecked(true);
                                            ((CheckBox)tempLayout.findViewById(R.id.alarmBox3)).setClickable(false);
                                        }

                                        ll.addView(tempLayout);
                                    }
                                }
                            }
                        }));
                    }
                } catch (Exception e) {}
            }
            else
            {
                // Admin view: hides the send button and intro text and shows the result header
                // before the counts arrive.
                runOnUiThread(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.btnTrans).setVisibility(View.GONE);
                        ((TextView)findViewById(R.id.l_text)).setVisibility(View.GONE);
                        ((TextView)findViewById(R.id.v_result)).setVisibility(View.VISIBLE);
                    }
                }));

                int total = 0;
                // Each count row pairs an option id with how many answered it, and key -1 holds
                // the not-answered group read further down. Every row, -1 included, adds to total,
                // so percentages are shares of everyone counted.
                final String answerlist = DBHandler.SelectSurveyAnswerCount("http://surveyhost.example", InstituteID, surveyID);
                final Hashtable<Integer, Integer> answercounts = new Hashtable<>();

                try {
                    final NodeList Items = Helper.getXMLNodeList(answerlist);

                    if(Items != null && Items.getLength() != 0)
                    {
                        for(int j=0;j<Items.getLength();j++)
                        {
                            NamedNodeMap attr = Items.item(j).getAttributes();
                            int optionid = Integer.parseInt(attr.item(0).getNodeValue());
                            int optioncount = Integer.parseInt(attr.item(1).getNodeValue());

                            total += optioncount;

                            // A repeated optionid replaces the earlier count in the table, but
                            // both counts stay in total.
                            answercounts.put(optionid, optioncount);
                        }
                    }
                } catch (Exception e) {}

                final String optionlist = DBHandler.SelectSurveyOptions("http://surveyhost.example", InstituteID, surveyID);
                try {
                    final NodeList Items = Helper.getXMLNodeList(optionlist);

                    if(Items != null && Items.getLength() != 0)
                    {
                        // total is reassigned in the loop above, so the inner class needs this
                        // final copy. It is at least 1, so counts that are all zero show 0%.
                        final int finalTotal = Math.max(total, 1);

                        runOnUiThread(new Thread(new Runnable() {
                            @Override
                            public void run() {
                                LinearLayout ll = (LinearLayout) findViewById(R.id.l_options);
                                // The array is allocated only to keep num_options and cbs in step;
                                // in this view no checkbox is stored in it.
                                num_options = Items.getLength();
                                cbs = new CheckBox[num_options];

                                ((TextView)findViewById(R.id.l_text)).setText(" ");

                                for(int j=0;j<Items.getLength();j++)
                                {
                                    NamedNodeMap attr = Items.item(j).getAttributes();
                                    final int optionid = Integer.parseInt(attr.item(0).getNodeValue());
                                    final String option = attr.item(1).getNodeValue();

                                    LinearLayout tempLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.vote_contents_detail, null);
                                    ((TextView)tempLayout.findViewById(R.id.optiontext)).setText(option);
                                    ((CheckBox)tempLayout.findViewById(R.id.alarmBox3)).setVisibility(View.GONE);
                                    tempLayout.findViewById(R.id.listdetail).setVisibility(View.VISIBLE);
                                    // Percentages use integer division and round down: counts 3
                                    // and 1 with total 4 give 75% and 25%, but counts 1, 1 and 1
                                    // give 33% each, so the rows can sum to less than 100.
                                    tempLayout.findViewById(R.id.optionpercent).setVisibility(View.VISIBLE);
                                    tempLayout.findViewById(R.id.optionpercentbar).setVisibility(View.VISIBLE);
                                    // An option missing from the counts shows 0% with layout
                                    // weight 1. A present option, even with count 0, uses its
                                    // integer percent both as the text and as the weight.
                                    if(answercounts.get(optionid)==null)
                                    {
                                        ((TextView) tempLayout.findViewById(R.id.optionpercent)).setText(" 0%");
                                        ((TextView) tempLayout.findViewById(R.id.optionpercent)).setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                                    }
                                    else
                                    {
                                        ((TextView) tempLayout.findViewById(R.id.optionpercent)).setText(" " + answercounts.get(optionid) * 100 / finalTotal + "%");
                                        ((TextView) tempLayout.findViewById(R.id.optionpercent)).setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, answercounts.get(optionid) * 100 / finalTotal));
                                    }
                                    ((Button)tempLayout.findViewById(R.id.listdetail)).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Only level 1 may open the answer list for an option;
                                            // level 3 also sees this result view but gets the
                                            // no-privilege dialog.
                                            if(myApp.iLevel == 1)
                                            {
                                                if(answercounts.get(optionid)==null)
                                                {
                                                    AlertDialogBuilder alert = new AlertDialogBuilder(SurveyContents.this);
                                                    alert.setTitle(getResources().getString(R.string.info)).setMessage(getResources().getString(R.string.noansweredlist)).setPositiveButton(getResources().getString(R.string.confirm), null);
                                                    alert.show();
                                                }
                                                else
                                                {
                                                    // Option text is URL-encoded as UTF-8. Every Java
                                                    // platform supports UTF-8, so the catch does not
                                                    // fire in practice and the encoded text is used.
                                                    String optionstring = option;
                                                    try {
                                                        optionstring = URLEncoder.encode(optionstring, "UTF-8");
                                                    } catch (UnsupportedEncodingException e) {
                                                    }

                                                    // A relative link is handed to InfoView through the
                                                    // "URL" extra. The query carries the institute,
                                                    // level, option id, encoded option text and survey
                                                    // id.
                                                    String link = "m/surveyanswerlist.php?showtitle=0&iid=" + InstituteID + "&ilevel=" + myApp.iLevel + "&optionid=" + optionid + "&option=" + optionstring + "&surveyid=" + surveyID;

                                                    Intent intent = new Intent(SurveyContents.this, InfoView.class);
                                                    intent.putExtra("URL", link);
                                                    startActivity(intent);
                                                }
                                            }
                                            else
                                            {
                                                AlertDialogBuilder alert = new AlertDialogBuilder(SurveyContents.this);
                                                alert.setTitle(getResources().getString(R.string.info)).setMessage(getResources().getString(R.string.nopriv)).setPositiveButton(getResources().getString(R.string.confirm), null);
                                                alert.show();
                                            }
                                        }
                                    });

                                    ll.addView(tempLayout);
                                }

                                // Extra row after all options for people who have not answered. It
                                // is built the same way, from the count stored under key -1.
                                LinearLayout tempLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.vote_contents_detail, null);
                                ((TextView)tempLayout.findViewById(R.id.optiontext)).setText(getResources().getString(R.string.notanswered));
                                ((CheckBox)tempLayout.findViewById(R.id.alarmBox3)).setVisibility(View.GONE);
                                tempLayout.findViewById(R.id.listdetail).setVisibility(View.VISIBLE);
                                tempLayout.findViewById(R.id.optionpercent).setVisibility(View.VISIBLE);
                                tempLayout.findViewById(R.id.optionpercentbar).setVisibility(View.VISIBLE);
                                if(answercounts.get(-1)==null)
                                {
                                    ((TextView) tempLayout.findViewById(R.id.optionpercent)).setText(" 0%");
                                    ((TextView) tempLayout.findViewById(R.id.optionpercent)).setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                                }
                                else
                                {
                                    ((TextView) tempLayout.findViewById(R.id.optionpercent)).setText(" " + answercounts.get(-1) * 100 / finalTotal + "%");
                                    ((TextView) tempLayout.findViewById(R.id.optionpercent)).setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, answercounts.get(-1) * 100 / finalTotal));
                                }
                                ((Button)tempLayout.findViewById(R.id.listdetail)).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(myApp.iLevel == 1)
                                        {
                                            if(answercounts.get(-1)==null)
                                            {
                                                AlertDialogBuilder alert = new AlertDialogBuilder(SurveyContents.this);
                                                alert.setTitle(getResources().getString(R.string.info)).setMessage(getResources().getString(R.string.noansweredlist)).setPositiveButton(getResources().getString(R.string.confirm), null);
                                                alert.show();
                                            }
                                            else
                                            {
                                                // Uses the same localized label as the row text,
                                                // encoded, so the list page gets the name shown on
                                                // this row.
                                                String optionstring = getResources().getString(R.string.notanswered);
                                                try {
                                                    optionstring = URLEncoder.encode(optionstring, "UTF-8");
                                                } catch (UnsupportedEncodingException e) {
                                                }

                                                // optionid is fixed at -1 here so the answer list
                                                // selects the not-answered group.
                                                String link = "m/surveyanswerlist.php?showtitle=0&iid=" + InstituteID + "&ilevel=" + myApp.iLevel + "&optionid=-1" + "&option=" + optionstring + "&surveyid=" + surveyID;

                                                Intent intent = new Intent(SurveyContents.this, InfoView.class);
                                                intent.putExtra("URL", link);
                                                startActivity(intent);
                                            }
                                        }
                                        else
                                        {
                                            AlertDialogBuilder alert = new AlertDialogBuilder(SurveyContents.this);
                                            alert.setTitle(getResources().getString(R.string.info)).setMessage(getResources().getString(R.string.nopriv)).setPositiveButton(getResources().getString(R.string.confirm), null);
                                            alert.show();
                                        }
                                    }
                                });

                                ll.addView(tempLayout);
                            }
                        }));
                    }
                } catch (Exception e) {}
            }

            // Reached after both branches, also when a parse step threw and was caught, so the
            // progress bar hides in those cases too.
            mHandler.sendEmptyMessage(1);
        }

    };

    @Override
    public void onBackPressed() {
        // Students get a result carrying the possibly raised ViewCount and the index. Admins
        // finish without setResult, so the caller gets Android's default RESULT_CANCELED.
        if(!bAdmin) {
            Intent result = new Intent();
            result.putExtra("bDeleted", false);
            result.putExtra("bModified", false);
            result.putExtra("ViewCount", ViewCount);
            result.putExtra("Index", index);
            result.putExtra("Feedback", "");
            result.putExtra("Feedback2", "");
            setResult(RESULT_OK, result);
        }

        finish();
    }

}
