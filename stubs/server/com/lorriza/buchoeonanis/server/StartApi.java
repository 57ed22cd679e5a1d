// Part of the backend stand-in (see Backend): signing in with a key, the push tokens, the institute's
// info, the list of a student's photos and the info articles.
package com.lorriza.buchoeonanis.server;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class StartApi {
    // The institute of a staff key, with the level it gives (1 the institute's own key, 3 a teacher's)
    // and the teacher (-1 and "" for the institute's key).
    public static String SelectInstituteInfoByKey(Req r) {
        String key = r.s(0);
        return Db.rows("SELECT i.id, i.name, i.student_limit, i.start_date, i.customization, 1 AS ilevel, -1 AS manager_id,"
                + " '' AS manager_name, i.cust_id, i.cust_key FROM institute i WHERE i.access_key = ?"
                + " UNION ALL SELECT i.id, i.name, i.student_limit, i.start_date, i.customization, 3, m.id, m.name, i.cust_id, i.cust_key"
                + " FROM manager m JOIN institute i ON i.id = m.institute_id WHERE m.access_key = ?", key, key);
    }

    public static String SelectInstituteInfoOnlyByID(Req r) {
        return Db.rows("SELECT name, customization, info FROM institute WHERE id = ?", r.i(0));
    }

    public static String InsertPushItem(Req r) {
        String token = r.text(0);
        Db.update("DELETE FROM push_item WHERE token = ? AND student_id = ?", token, r.i(1));
        Db.insert("INSERT INTO push_item (token, student_id, division_id, institute_id) VALUES (?, ?, ?, ?)",
                token, r.i(1), r.i(2), r.i(3));
        return "ok";
    }

    public static String DeletePushItem(Req r) {
        Db.update("DELETE FROM push_item WHERE token = ?", r.text(0));
        return "ok";
    }

    // The screen-sized copies of a student's photos, each followed by <br>.
    public static String ReadFileList(Req r) throws IOException {
        String dir = "images/" + r.i(0) + "/" + r.i(1) + "/";
        String[] names = Store.file(Backend.start().files, dir).list();
        StringBuilder out = new StringBuilder();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names)
                if (new File(Store.file(Backend.start().files, dir), name).isFile())
                    out.append(dir).append(name).append("<br>");
        }
        return out.toString();
    }

    // A page of one type of article, newest first: all of them on the first page, then those older
    // than the last one shown. The education material (type 1) is kept to the months the institute
    // has run (period). The url is the page's, relative to the info server; its picture is url.jpg.
    public static String SelectInfoListByType(Req r) {
        return Db.rows("SELECT id, title, reg_date, url FROM info WHERE info_type = ? AND month_no <= ? AND (? OR id < ?)"
                + " ORDER BY id DESC", r.i(1), r.i(0), r.b(2), r.i(3));
    }
}
