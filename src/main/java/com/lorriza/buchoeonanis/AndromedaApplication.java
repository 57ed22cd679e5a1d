/*
 * Keeps process-wide public fields that any screen can read or write through the Application
 * object, so their values live as long as the app's process. When the process starts, onCreate
 * registers the Foreground tracker so that later code can ask whether any screen is visible.
 */
package com.lorriza.buchoeonanis;

import android.app.Application;

// The app's shared state: who is logged in, the institute's settings and the flags by which
// one screen tells another to reload.
public class AndromedaApplication extends Application {
    public int iLevel = 0;
    public String myInstituteAccessKey = "";
    public String myInstituteName = "";
    public String ManagerName = "";
    public int Customization = 0;
    public String custKey = "";
    public String custId = "";
    public boolean bNameSort = false;

    /**
     * Both of these fields start empty rather than null, so callers can test them for emptiness
     * without a null check.
     */
    public String t_student_data_xml = "";
    public String t_divisionInfo = "";

    public boolean b0d_refresh = false;
    public boolean b0s_refresh = false;
    public boolean b1d_refresh = false;
    public boolean b3d_refresh = false;
    public boolean b3s_refresh = false;
    public boolean btd_refresh = false;
    public boolean bRefresh = false;
    public boolean bRefreshBulletin = false;
    public boolean bRefreshBulletinToAll = false;
    public boolean bRefreshQna = false;

    public boolean fromShare = false;
    public boolean shareAttach = false;
    /**
     * Unlike the other strings here, shareUri starts as null, so a check against "" alone does not
     * catch the unset state.
     */
    public String shareUri = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before any activity starts, so the tracker's count includes the first screen;
        // init ignores later calls because it keeps a single instance.
        Foreground.init(this);
    }
}
