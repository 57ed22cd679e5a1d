// Part of the backend stand-in (see Backend): institutes, classes (divisions), students and memos.
package com.lorriza.buchoeonanis.server;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;

public class CoreApi {
    // The divisions a key sees: all of the institute's for its own key, the mapped ones for a teacher's.
    static final String VISIBLE = "(d.institute_id = ? AND (EXISTS (SELECT 1 FROM institute i WHERE i.id = d.institute_id AND i.access_key = ?)"
            + " OR d.id IN (SELECT p.division_id FROM mapping p JOIN manager m ON m.id = p.manager_id WHERE m.access_key = ?)))";

    // A student never given feedback has an old date for it. a11 is the number of days to the student's pay
    // day (-1 without one), a12 the payment reminders sent this month, a13 the tuition.
    public static String SelectInstitutesInfoData(Req r) {
        String key = r.s(2);
        LocalDate today = LocalDate.now();
        int day = today.getDayOfMonth();
        return Db.rows("SELECT s.name, s.id, s.access_key, d.name AS division_name, d.id AS division_id, s.last_date_time,"
                + " s.b_read, s.contents_count, CASE WHEN s.last_feedback_date_time = '' THEN '2000-01-01 00:00:00'"
                + " ELSE s.last_feedback_date_time END AS last_feedback_date_time, s.save_count, s.student_year,"
                + " CASE WHEN s.pay_day < 1 THEN -1 WHEN s.pay_day >= ? THEN s.pay_day - ? ELSE s.pay_day + ? - ? END AS d_day,"
                + " (SELECT COUNT(*) FROM payalarm p WHERE p.student_id = s.id AND p.sent_date >= ?) AS payalarms, s.tuition"
                + " FROM student s JOIN division d ON d.id = s.division_id WHERE " + VISIBLE
                + " ORDER BY d.sort_order, d.id, " + (r.b(1) ? "s.name" : "s.last_date_time DESC, s.name"),
                day, day, today.lengthOfMonth(), day, today.withDayOfMonth(1), r.i(0), key, key);
    }

    private static final String DIVISIONS = "SELECT d.id, d.name, (SELECT COUNT(*) FROM student s WHERE s.division_id = d.id) AS s_count, d.is_drop FROM division d";

    public static String SelectDivisionInfoByInstitute(Req r) {
        return Db.rows(DIVISIONS + " WHERE d.institute_id = ? ORDER BY d.sort_order, d.id", r.i(0));
    }

    public static String SelectDivisionInfoByManager(Req r) {
        return Db.rows(DIVISIONS + " JOIN mapping p ON p.division_id = d.id WHERE p.manager_id = ? ORDER BY d.sort_order, d.id", r.i(0));
    }

    public static String SelectDivisionIDByName(Req r) {
        Object id = Db.one("SELECT MAX(id) FROM division WHERE institute_id = ? AND name = ?", r.i(0), r.text(1));
        return id == null ? "-1" : id.toString();
    }

    public static String InsertDivision(Req r) {
        String name = r.text(0);
        if (name.trim().isEmpty())
            return "fail";
        int order = Db.count("SELECT COALESCE(MAX(sort_order), 0) + 1 FROM division WHERE institute_id = ?", r.i(1));
        Db.insert("INSERT INTO division (institute_id, name, sort_order) VALUES (?, ?, ?)", r.i(1), name, order);
        return "ok";
    }

    public static String UpdateDivisionInfo(Req r) {
        String name = r.text(0);
        return Db.ok(!name.trim().isEmpty() && Db.update("UPDATE division SET name = ? WHERE id = ?", name, r.i(1)) == 1);
    }

    // 1 while the division still has a student, so that it may not be deleted.
    public static String MinStudentsDivision(Req r) {
        return Db.count("SELECT COUNT(*) FROM student WHERE division_id = ?", r.i(0)) > 0 ? "1" : "0";
    }

    public static String DeleteDivision(Req r) {
        int id = r.i(0);
        if (Db.count("SELECT COUNT(*) FROM student WHERE division_id = ?", id) > 0)
            return "fail: students";
        if (Db.count("SELECT COUNT(*) FROM division d JOIN institute i ON i.id = d.institute_id WHERE d.id = ? AND i.access_key = ?", id, r.s(1)) == 0)
            return "fail: key";
        Db.update("DELETE FROM mapping WHERE division_id = ?", id);
        return Db.ok(Db.update("DELETE FROM division WHERE id = ?", id) == 1);
    }

    // Swaps the places of two of the institute's divisions in its list.
    public static String SwitchDivisions(Req r) {
        int iid = r.i(0), a = r.i(1), b = r.i(2);
        Object oa = Db.one("SELECT sort_order FROM division WHERE id = ? AND institute_id = ?", a, iid);
        Object ob = Db.one("SELECT sort_order FROM division WHERE id = ? AND institute_id = ?", b, iid);
        if (oa == null || ob == null)
            return "fail";
        Db.update("UPDATE division SET sort_order = ? WHERE id = ?", ob, a);
        Db.update("UPDATE division SET sort_order = ? WHERE id = ?", oa, b);
        return "ok";
    }

    // Folders are made on the first upload into them; removing a class's folder drops its files.
    public static String DelFolder(Req r) {
        return "ok";
    }

    public static String CreateFolder(Req r) {
        return "ok";
    }

    public static String InsertStudent(Req r) {
        String key = r.s(0), name = r.text(1);
        int div = r.i(2), iid = r.i(3);
        if (name.trim().isEmpty() || Db.count("SELECT COUNT(*) FROM student WHERE access_key = ?", key) > 0
                || Db.count("SELECT COUNT(*) FROM division WHERE id = ? AND institute_id = ?", div, iid) == 0)
            return "fail";
        if (Db.count("SELECT COUNT(*) FROM student WHERE institute_id = ?", iid)
                >= Db.count("SELECT student_limit FROM institute WHERE id = ?", iid))
            return "fail: limit";
        Db.insert("INSERT INTO student (institute_id, division_id, name, access_key, last_date_time) VALUES (?, ?, ?, ?, ?)",
                iid, div, name, key, now());
        return "ok";
    }

    public static String GetStudentIDByKey(Req r) {
        Object id = Db.one("SELECT id FROM student WHERE access_key = ?", r.s(0));
        return id == null ? "-1" : id.toString();
    }

    public static String SelectCustomization2(Req r) {
        return Db.rows("SELECT privilege FROM institute WHERE id = ?", r.i(0));
    }

    public static String SelectMemo(Req r) {
        return Db.rows("SELECT memo FROM memo WHERE student_id = ? AND institute_id = ?", r.i(0), r.i(1));
    }

    public static String UpdateMemo(Req r) {
        if (Db.count("SELECT COUNT(*) FROM student WHERE id = ? AND institute_id = ?", r.i(1), r.i(2)) == 0)
            return "fail";
        Db.update("MERGE INTO memo (student_id, institute_id, memo) KEY (student_id) VALUES (?, ?, ?)", r.i(1), r.i(2), r.text(0));
        return "ok";
    }

    public static String GetTimeFromServer(Req r) {
        return new SimpleDateFormat("yyyy_M_d_H_m_s").format(new Date());
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
