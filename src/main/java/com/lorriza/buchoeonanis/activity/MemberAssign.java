/*
 * Lets a user add one member to a chosen division. onCreate reads the institute, manager, limit,
 * count and a division XML string from the launching intent or the saved bundle. It parses that
 * XML into parallel ID and name arrays and wires the group picker, the submit button and the name
 * input filter. Submit runs startSubmit on a worker thread, which inserts the member with a
 * generated access key, retries once with a differently shaped key, then refreshes the institute
 * data and the division XML. The worker reports back only through mMainHandler messages, whose
 * handler stops the progress, clears isWorking and returns the refreshed data as the activity
 * result.
 */
package com.lorriza.buchoeonanis.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorriza.buchoeonanis.AndromedaApplication;
import com.lorriza.buchoeonanis.DBHandler;
import com.lorriza.buchoeonanis.Helper;
import com.lorriza.buchoeonanis.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MemberAssign extends Activity implements View.OnClickListener {
    /**
     * Created in onCreate on the main thread; the worker in startSubmit posts codes 0 (success)
     * and 1 (failure) to it, so dialogs and view updates run on the main thread.
     */
    private Handler mMainHandler = null;

    public int myInstituteID = -1;
    public int myManagerID = -1;
    /**
     * Parallel arrays built in onCreate from divisionInfo: index i of divisionIDs and
     * divisionNames describes the same division, and mSelect indexes both. divisionCount is their
     * length and stays 0 when the XML is missing or unreadable.
     */
    public int[] divisionIDs = null;
    public String[] divisionNames = null;
    public int divisionCount = 0;

    /**
     * Andromeda Application Class
     */
    AndromedaApplication myApp = null;

    // The duplication check flag
    boolean isWorking = false;

    // Progress bar
    SnsProgress mSnsProgress = null;

    /**
     * Division XML string: received from the intent or bundle at start, parsed in onCreate,
     * replaced by the worker after a successful insert, and handed back to the caller as the
     * divisionInfo extra.
     */
    public String divisionInfo = "";

    @Override
    public void onClick(View view) {
        // The two ids are tested separately; a click matching neither does nothing.
        int vId = view.getId();
        if (vId == R.id.btnGroup) {
            // The dialog lists divisionNames in order, so the tapped position is also the index
            // into divisionIDs that startSubmit uses. Cancelling leaves mSelect unchanged.
            final String[] items = divisionNames;
            new AlertDialogBuilder(this).setTitle(getResources().getString(R.string.choosegroup)).setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    mSelect = item;
                    ((Button) findViewById(R.id.btnGroup)).setText(items[mSelect]);
                }
            }).setNegativeButton(getResources().getString(R.string.cancel), null).show();
        }

        if (vId == R.id.btnSubmit) {
            // Names holding a single quote, double quote or backslash are refused with a dialog
            // before any network work. isWorking is not set, so the user can edit the name and
            // submit again.
            if ((tvname.getText().toString().indexOf("'") >= 0) || tvname.getText().toString().indexOf("\"") >= 0 || tvname.getText().toString().indexOf("\\") >= 0) {
                new AlertDialogBuilder(this).setTitle(getResources().getString(R.string.info)).setMessage(getResources().getString(R.string.noquotationmark)).setPositiveButton(getResources().getString(R.string.confirm), null).show();
                return;
            }

            // isWorking stays true from here until mMainHandler handles a result code, so repeated
            // taps during a submission start no second worker.
            if (isWorking) {
                return;
            }
            isWorking = true;

            mSnsProgress = new SnsProgress(this);
            mSnsProgress.start();
            startSubmit();

        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Make sure to call the super method so that the states of our views are saved
        super.onSaveInstanceState(outState);
        // Limit and Count are copied from the launching intent rather than from the screen, so a
        // re-created activity shows the values it was started with.
        outState.putInt("InstituteID",myInstituteID);
        outState.putString("InstituteAccessKey",myApp.myInstituteAccessKey);
        outState.putInt("iLevel",myApp.iLevel);
        outState.putInt("ManagerID",myManagerID);
        outState.putString("divisionInfo", divisionInfo);
        outState.putInt("Limit", getIntent().getIntExtra("Limit", 0));
        outState.putInt("Count", getIntent().getIntExtra("Count", 0));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Make sure to call the super method so that the states of our views are restored
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, which already read these keys from the same bundle and built the
        // division arrays from divisionInfo; reassigning here does not rebuild those arrays. The
        // access key and level are written back into the shared application object.
        myInstituteID = savedInstanceState.getInt("InstituteID", myInstituteID);
        myApp.myInstituteAccessKey = savedInstanceState.getString("InstituteAccessKey");
        myApp.iLevel = savedInstanceState.getInt("iLevel", myApp.iLevel);
        myManagerID = savedInstanceState.getInt("ManagerID", myManagerID);
        divisionInfo = savedInstanceState.getString("divisionInfo");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shared application object: it supplies iLevel, bNameSort and the access key, and it
        // receives the refreshed student data on success.
        myApp = (AndromedaApplication) this.getApplication();

        setContentView(R.layout.memberassign);

        tvname = (TextView) findViewById(R.id.memberName);

        // The picker starts at the first division; the button label set below shows
        // divisionNames[0] when there is one.
        mSelect = 0;
        isWorking = false;

        mMainHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Code 99 shows the limit dialog; confirming or pressing back returns
                    // RESULT_CANCELED and closes the activity.
                    case 99:
                        mSnsProgress.stop();
                    isWorking = false;
                        new AlertDialogBuilder(MemberAssign.this).setTitle(getResources().getString(R.string.info)).setMessage(getResources().getString(R.string.exceedlimit)).setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent respIntent = new Intent();
                                setResult(RESULT_CANCELED, respIntent);
                                dialog.dismiss();
                                finish();
                            }
                        }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    Intent respIntent = new Intent();
                                    setResult(RESULT_CANCELED, respIntent);
                                    dialog.dismiss();
                                    finish();
                                    return true;
                                } else
                                    return false;
                            }
                        }).show();
                        break;

                    // Code 0: student_data_xml was set on the worker before this message was sent,
                    // so it is complete here. It is stored on the application, and the refreshed
                    // divisionInfo goes back in the result.
                    case 0:
                        mSnsProgress.stop();
                    isWorking = false;
                        Intent respIntent = new Intent();
                        myApp.t_student_data_xml = student_data_xml;
                        respIntent.putExtra("divisionInfo", divisionInfo);
                        setResult(RESULT_OK, respIntent);
                        finish();
                        break;

                    // Code 1 shows the failure dialog; confirming returns RESULT_CANCELED and
                    // closes the activity.
                    case 1:
                        mSnsProgress.stop();
                    isWorking = false;
                        new AlertDialogBuilder(MemberAssign.this).setTitle(getResources().getString(R.string.wrong)).setMessage(getResources().getString(R.string.memberaddfail)).setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent respIntent = new Intent();
                                setResult(RESULT_CANCELED, respIntent);
                                finish();
                            }
                        }).show();
                        break;

                    // Code 10 shows mcnt in the count view.
                    case 10:
                        mSnsProgress.stop();
                        isWorking = false;
                        ((TextView) findViewById(R.id.count)).setText(mcnt + "");
                        break;

                }
            }
        };

        if (savedInstanceState == null) // first launch
        {
            int count = 0;

            Intent intent = getIntent();
            if (intent != null) {
                myInstituteID = intent.getIntExtra("InstituteID", myInstituteID);
                myManagerID = intent.getIntExtra("ManagerID", myManagerID);

                int limit=intent.getIntExtra("Limit", 0);
                count=intent.getIntExtra("Count", 0);
                ((TextView) findViewById(R.id.limit)).setText(limit+"");
                // The count is shown only for level 1; any other level hides the whole numRegister
                // block, while the limit is still filled in.
                if (myApp.iLevel==1) ((TextView) findViewById(R.id.count)).setText(count+"");
                else findViewById(R.id.numRegister).setVisibility(View.GONE);

                divisionInfo = intent.getStringExtra("divisionInfo");
            }
        } else // re-created
        {
            myInstituteID = savedInstanceState.getInt("InstituteID", myInstituteID);
            myManagerID = savedInstanceState.getInt("ManagerID", myManagerID);

            // Unlike the first launch, the limit view is filled here only for level 1.
            int limit = savedInstanceState.getInt("Limit", 0);
            int count = savedInstanceState.getInt("Count", 0);
            if (myApp.iLevel==1) {
                ((TextView) findViewById(R.id.limit)).setText(limit + "");
                ((TextView) findViewById(R.id.count)).setText(count + "");
            }
            else
                findViewById(R.id.numRegister).setVisibility(View.GONE);

            divisionInfo = savedInstanceState.getString("divisionInfo");
        }

        List<DivisionData> dlist = new ArrayList<DivisionData>();

        try{
            // Each node's first attribute is read as the integer division ID and its second as the
            // name, by position rather than by attribute name. A node lacking either, a
            // non-numeric ID or null XML throws, and the catch keeps whatever divisions were
            // already added.
            NodeList nl = Helper.getXMLNodeList(divisionInfo);
            if (nl!=null && nl.getLength()!=0) {

                for (int i = 0; i < nl.getLength(); i++) {
                    NamedNodeMap element = nl.item(i).getAttributes();

                    Node nid = element.item(0);
                    Node ndiv = element.item(1);

                    DivisionData temp = new DivisionData();
                    temp.divisionID = Integer.parseInt(nid.getNodeValue());
                    temp.divisionName = ndiv.getNodeValue();
                    dlist.add(temp);

                }
            }
        } catch (Exception e) { }

        divisionCount = dlist.size();
        divisionIDs = new int[divisionCount];
        divisionNames = new String[divisionCount];
        for (int i=0; i < divisionCount; ++i) {
            divisionIDs[i] = dlist.get(i).divisionID;
            divisionNames[i] = dlist.get(i).divisionName;
        }

        // With no divisions, divisionNames is empty and index 0 throws, so the button keeps its
        // layout label and the catch swallows the error.
        try {
        ((Button) findViewById(R.id.btnGroup)).setText(divisionNames[mSelect]);
        } catch (Exception e) { }

        ((Button) findViewById(R.id.btnGroup)).setOnClickListener(this);

        ((Button) findViewById(R.id.btnSubmit)).setOnClickListener(this);

        // Every edit to the name field passes through filterAlphaNum.
        InputFilter[] filters = new InputFilter[]{filterAlphaNum};
        ((EditText) findViewById(R.id.memberName)).setFilters(filters);

    }

    /**
     * Index of the chosen division, read by the worker as divisionIDs[mSelect].
     */
    public int mSelect;
    public TextView tvname;

    /**
     * Expects isWorking to be set and mSnsProgress started, as onClick does, because the handler
     * codes it sends stop that progress and clear the flag.
     */
    public void startSubmit() {
        new Thread(new Runnable() {
            public void run() {

                // member name
                String strFirstname = tvname.getText().toString();
                int division_id = -1;
                int institute_id = -1;
                String strAccessKey;

                // Without divisions there is no ID to send, so it reports failure (code 1) at
                // once.
                if (divisionCount < 1) {
                    mMainHandler.sendEmptyMessage(1);
                    return;
                }

                institute_id = myInstituteID;

                division_id = divisionIDs[mSelect];

                // The key is a random part, the last digit of the division ID, another random
                // part, then the number of 10-second intervals since the epoch modulo 100. For
                // example, division 47 adds 7, and a time part of 90 adds 90.
                strAccessKey = Helper.RandomStringZGenerator(2)   // 2  random
                        + division_id % 10   // 1  fixed
                        + Helper.RandomStringZGenerator(2) //  random
                        + (System.currentTimeMillis()/10000L)%100;    // 2  fixed

                // The digits 0, 1, 2 and 9 anywhere in the key become 6, 4, 5 and 7, so a time
                // part of 90 becomes 76 and a division digit of 1 becomes 4; the key never holds
                // those four characters.
                strAccessKey = strAccessKey.replace('0', '6');
                strAccessKey = strAccessKey.replace('1', '4');
                strAccessKey = strAccessKey.replace('2', '5');
                strAccessKey = strAccessKey.replace('9', '7');

                try {
                    // UTF-8 is always supported, so this catch does not run in practice and the
                    // encoded name is what gets sent.
                    strFirstname = URLEncoder.encode(strFirstname, "UTF-8");
                } catch (UnsupportedEncodingException e) { }

                String ret = DBHandler.InsertStudent("http://backend.example", strAccessKey, strFirstname, division_id, institute_id);

                int student_id = -1;

                String sres = "";

                // Any reply that does not start with ok leads to the retry below with a
                // differently shaped key.
                if (ret.startsWith("ok")) {
                    // The refresh happens before code 0 is posted, so the handler sees the new
                    // data. Levels other than 1 and 3 keep the old divisionInfo.
                    student_data_xml = DBHandler.SelectInstitutesInfoData("http://backend.example", institute_id,myApp.bNameSort, myApp.myInstituteAccessKey,myApp.iLevel);
                    // get division information
                    if (myApp.iLevel == 1) {
                        divisionInfo = DBHandler.SelectDivisionInfoByInstitute("http://backend.example", myInstituteID, myApp.iLevel);
                    } else if(myApp.iLevel == 3) {
                        divisionInfo = DBHandler.SelectDivisionInfoByManager("http://backend.example", myManagerID, myApp.iLevel);
                    }
                    // Code 0 finishes the activity while this thread goes on to look up the new
                    // student's ID and create the folder, so those calls neither delay nor change
                    // the result.
                    mMainHandler.sendEmptyMessage(0);

                    // create the student's file folder
                    sres = DBHandler.GetStudentIDByKey("http://backend.example", strAccessKey);
                    try {    // an empty reply, as when the network drops, leaves the folder out
                        // Drops the reply's last character before parsing; for example, 123
                        // followed by one extra character yields ID 123.
                        student_id = Integer.parseInt(sres.substring(0,sres.length()-1));
                        DBHandler.CreateFolder("http://backend.example", institute_id, student_id, 2);
                    } catch (RuntimeException e) {}

                } else {
                    // Retry key: one random part, the division digit, a longer random part, and
                    // the 10-second count modulo 1000, which repeats every 10000 seconds rather
                    // than every 1000.
                    strAccessKey = Helper.RandomStringZGenerator(1)  // 1 random
                            + division_id % 10      // 1 fixed
                            + Helper.RandomStringZGenerator(3) //  random
                            + (System.currentTimeMillis()/10000L)%1000;    // 3  fixed

                    strAccessKey = strAccessKey.replace('0', '6');
                    strAccessKey = strAccessKey.replace('1', '4');
                    strAccessKey = strAccessKey.replace('2', '5');
                    strAccessKey = strAccessKey.replace('9', '7');

                    // Second and last attempt; if it also fails, code 1 shows the failure dialog.
                    ret = DBHandler.InsertStudent("http://backend.example", strAccessKey, strFirstname, division_id, institute_id);
                    if (ret.startsWith("ok")) {
                        // download a data file
                        student_data_xml = DBHandler.SelectInstitutesInfoData("http://backend.example", institute_id,myApp.bNameSort, myApp.myInstituteAccessKey,myApp.iLevel);

                        // get division information
                        if (myApp.iLevel == 1) {
                            divisionInfo = DBHandler.SelectDivisionInfoByInstitute("http://backend.example", myInstituteID, myApp.iLevel);
                        } else if(myApp.iLevel == 3) {
                            divisionInfo = DBHandler.SelectDivisionInfoByManager("http://backend.example", myManagerID, myApp.iLevel);
                        }

                        mMainHandler.sendEmptyMessage(0);

                        // create the student's file folder
                        sres = DBHandler.GetStudentIDByKey("http://backend.example", strAccessKey);
                        try {    // an empty reply, as when the network drops, leaves the folder out
                            student_id = Integer.parseInt(sres.substring(0,sres.length()-1));
                            DBHandler.CreateFolder("http://backend.example", institute_id, student_id, 2);
                        } catch (RuntimeException e) {}

                    }   // second if end
                    else {
                        mMainHandler.sendEmptyMessage(1);
                    }

                }   // first if end

            }
        }).start();
    }

    /**
     * Written by the worker and read by the handler for code 0.
     */
    public String student_data_xml;
    public int mcnt;

    public InputFilter filterAlphaNum = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // matches() requires the whole inserted text to fit Helper.SPECIAL_CHARACTERS, so a
            // typed character is checked alone, while a pasted string is refused only if all of it
            // matches.
            Pattern ps = Pattern.compile(Helper.SPECIAL_CHARACTERS);
            Matcher ms = ps.matcher(source);

            if(ms.matches()) {
                Toast.makeText(MemberAssign.this, getResources().getString(R.string.nospecialcharacters),Toast.LENGTH_SHORT).show();
                // Returning an empty string drops the insertion; returning null below keeps it
                // unchanged.
                return "";
            }

            return null;

        }
    };
}
