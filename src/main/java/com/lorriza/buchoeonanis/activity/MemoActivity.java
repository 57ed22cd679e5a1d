/*
 * Shows and saves one student's memo. onCreate takes the institute, student, name and level from
 * the intent or the saved bundle. A worker thread then checks a privilege bit for non-level-1
 * users, loads the memo and posts codes to mMainHandler, which runs the progress, toasts and view
 * updates on the main thread. The save button URL-encodes the edited text on the main thread and
 * sends it from another worker, reporting saved or failed the same way.
 */
package com.lorriza.buchoeonanis.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorriza.buchoeonanis.DBHandler;
import com.lorriza.buchoeonanis.Helper;
import com.lorriza.buchoeonanis.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.w3c.dom.NodeList;

public class MemoActivity extends Activity {
    public int myInstituteID = -1;
    public int myStudentID = -1;
    /**
     * Level 1 skips the privilege check in the loading thread; 3 is used when neither the intent
     * nor the bundle carries a level.
     */
    public int mLevel=3;

    SnsProgress mSnsProgress = null;
    public Handler mMainHandler = null;
    /**
     * Memo text fetched by the loader thread and put into the title field by code 3.
     */
    public String estr = null;
    public String studentName="";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Make sure to call the super method so that the states of our views are saved
        super.onSaveInstanceState(outState);
        outState.putInt("InstituteID",myInstituteID);
        outState.putInt("StudentID",myStudentID);
        outState.putString("StudentName",studentName);
        outState.putInt("mLevel",mLevel);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Make sure to call the super method so that the states of our views are restored
        super.onRestoreInstanceState(savedInstanceState);
        myInstituteID = savedInstanceState.getInt("InstituteID", myInstituteID);
        myStudentID = savedInstanceState.getInt("StudentID", myStudentID);
        // getString yields null when the key is missing, unlike the int reads, which fall back to
        // the current values.
        studentName = savedInstanceState.getString("StudentName");
        mLevel = savedInstanceState.getInt("mLevel",mLevel);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.memo);

        if (savedInstanceState == null) // first launch
        {
            Intent intent = getIntent();
            if (intent != null) {
                myInstituteID = intent.getIntExtra("InstituteID", myInstituteID);
                myStudentID = intent.getIntExtra("StudentID", myStudentID);
                studentName=intent.getStringExtra("StudentName");
                mLevel=intent.getIntExtra("mLevel",mLevel);
            }

        } else // re-created
        {
            myInstituteID = savedInstanceState.getInt("InstituteID", myInstituteID);
            myStudentID = savedInstanceState.getInt("StudentID", myStudentID);
            studentName = savedInstanceState.getString("StudentName");
            mLevel = savedInstanceState.getInt("mLevel",mLevel);
        }

        mMainHandler = new Handler() {
            public void handleMessage(Message msg) {
                int what = msg.what;
                switch (what) {
                    // Code 0 creates a new progress for each load or save, and codes 1 to 4 stop
                    // it. Because messages from one thread arrive in the order they were sent,
                    // code 0 is handled first.
                    case 0:
                        mSnsProgress = new SnsProgress(MemoActivity.this);
                        mSnsProgress.start();
                        break;
                    case 1:
                        Toast.makeText(MemoActivity.this, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                        mSnsProgress.stop();
                        break;
                    case 2:
                        Toast.makeText(MemoActivity.this, getResources().getString(R.string.failtoupdate), Toast.LENGTH_SHORT).show();
                        mSnsProgress.stop();
                        break;
                    case 3:
                        mSnsProgress.stop();
                        ((EditText) findViewById(R.id.title)).setText(estr);
                        break;

                    // Code 4 makes the dialog non-cancellable, so the only way out is confirming,
                    // which closes the activity.
                    case 4:
                        mSnsProgress.stop();
                        new AlertDialogBuilder(MemoActivity.this).setTitle(getResources().getString(R.string.info)).setMessage(getResources().getString(R.string.nopriv)).setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        }).setCancelable(false).show();
                        break;

                } // switch end
            } // handleMessage end
        };

        new Thread() {
            public void run() {
                mMainHandler.sendEmptyMessage(0);

                // The privilege is the first attribute of the first node, and a clear bit 0 means
                // no memo access. For example, 6 gives 6 & 1 = 0 and posts code 4, while 5 passes.
                // A missing node or an unparseable value skips the check, and the memo loads.
                if(mLevel!=1)
                {
                    // check a privilege
                    NodeList nl = Helper.getXMLNodeList(DBHandler.SelectCustomization2("http://backend.example", myInstituteID));
                    if (nl != null && nl.getLength() != 0) {
                        try {
                            int priv = Integer.parseInt(nl.item(0).getAttributes().item(0).getNodeValue());
                            if ((priv & 0x0001) == 0) {
                                mMainHandler.sendEmptyMessage(4);
                                return;
                            }
                        } catch (Exception e) {}
                    }
                }

                NodeList nl = Helper.getXMLNodeList(DBHandler.SelectMemo("http://backend.example",myStudentID,myInstituteID));
                if (nl != null && nl.getLength() != 0) {
                    try {
                        // The memo is the first attribute of the first node.
                        estr = nl.item(0).getAttributes().item(0).getNodeValue();
                        mMainHandler.sendEmptyMessage(3);
                    } catch (Exception e) {
                        // an unreadable memo row: close the progress on an empty page too
                        mMainHandler.sendEmptyMessage(3);
                    }
                } else {
                    // no memo yet: close the progress on an empty page
                    mMainHandler.sendEmptyMessage(3);
                }
            }
        }.start();


         ((TextView)findViewById(R.id.header)).setText(getResources().getString(R.string.memo)+" ("+studentName+")");


        ((Button) findViewById(R.id.btnSave)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Single quotes and backslashes are doubled before URL encoding, so it's becomes
                // it''s and then it%27%27s.
                String str = ((EditText) findViewById(R.id.title)).getText().toString().replace("'","''").replace("\\","\\\\");
                try {
                    str = URLEncoder.encode(str, "UTF-8");
                } catch (UnsupportedEncodingException e) { }

                // This final copy lets the anonymous thread below capture the encoded text.
                final String encodedTitle = str;

                new Thread() {
                    public void run() {
                        mMainHandler.sendEmptyMessage(0);

                        // A reply starting with ok means saved (code 1); anything else shows the
                        // failure toast (code 2).
                        String res = DBHandler.UpdateMemo("http://backend.example", encodedTitle, myStudentID, myInstituteID);
                        if (res.startsWith("ok"))
                            mMainHandler.sendEmptyMessage(1);
                        else
                            mMainHandler.sendEmptyMessage(2);

                    }
                }.start();

            }
        });

    } // onCreate end
} // MemoActivity end
