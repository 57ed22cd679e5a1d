/*
 * Hosts two tabs that both run InfoListView and pass on the institute ID and start date this
 * activity received. The first tab uses InfoType 2 and the second InfoType 3. Each tab indicator
 * is a custom Button. onTabChanged swaps the button backgrounds so that the selected tab shows its
 * normal drawable and the other tab its _d drawable.
 */
package com.lorriza.buchoeonanis.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.lorriza.buchoeonanis.R;

public class InfoTab extends TabActivity implements TabHost.OnTabChangeListener {

    TabHost mTab;


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.maintab);


        findViewById(R.id.attend_popup).setVisibility(View.GONE);
        findViewById(R.id.btnSetting).setVisibility(View.GONE);

        mTab = getTabHost();
        Intent i = getIntent();

        int myInstituteID = -1;
        String myInstituteStartDate = "";
        Intent temp;
        Button tempBtn;

        // Missing extras leave the ID at -1 and the start date null, and both are forwarded
        // unchanged to each tab.
        myInstituteID = i.getIntExtra("InstituteID", myInstituteID);

        myInstituteStartDate = i.getStringExtra("InstituteStartDate");

        // 1st tab
        temp = new Intent(this, InfoListView.class);
        tempBtn = new Button(this);
        tempBtn.setBackgroundResource(R.drawable.eduinfo);
        tempBtn.setText(R.string.eduinfo);
        // FILL_PARENT with weight 1 on each button splits the tab bar evenly between the two
        // indicators.
        tempBtn.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

        ((LinearLayout.LayoutParams) tempBtn.getLayoutParams()).weight = 1;

        temp.putExtra("InfoType", 2);
        temp.putExtra("InstituteID", myInstituteID);
        temp.putExtra("InstituteStartDate", myInstituteStartDate);
        mTab.addTab(mTab.newTabSpec(getResources().getString(R.string.eduinfo))
                .setIndicator(tempBtn).setContent(temp));

        // 2nd tab
        temp = new Intent(this, InfoListView.class);
        tempBtn = new Button(this);
        tempBtn.setBackgroundResource(R.drawable.b2news);
        tempBtn.setText(R.string.b2news);
        tempBtn.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

        ((LinearLayout.LayoutParams) tempBtn.getLayoutParams()).weight = 1;

        temp.putExtra("InfoType", 3);
        temp.putExtra("InstituteID", myInstituteID);
        temp.putExtra("InstituteStartDate", myInstituteStartDate);
        mTab.addTab(mTab.newTabSpec(getResources().getString(R.string.b2news)).setIndicator(tempBtn)
                .setContent(temp));

        mTab.setOnTabChangedListener(this);

        mTab.setCurrentTab(0);

        // The listener is attached only after the tabs are added, so this direct call applies the
        // starting button styling. The tabId argument is not read.
        onTabChanged("");

    }

    @Override
    public void onTabChanged(String tabId) {

        // Edu Info
        if (mTab.getCurrentTab() == 0) {
            ((Button) mTab.getTabWidget().getChildAt(0)).setBackgroundResource(R.drawable.eduinfo);
            ((Button) mTab.getTabWidget().getChildAt(1))
                    .setBackgroundResource(R.drawable.b2news_d);
        }
        // News
        else if (mTab.getCurrentTab() == 1) {
            ((Button) mTab.getTabWidget().getChildAt(0))
                    .setBackgroundResource(R.drawable.eduinfo_d);
            ((Button) mTab.getTabWidget().getChildAt(1)).setBackgroundResource(R.drawable.b2news);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
