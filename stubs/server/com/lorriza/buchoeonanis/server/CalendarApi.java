// Part of the backend stand-in (see Backend): attendance marks (one student's month, and the staff home's
// marks for several students) and a class's schedule memos.
package com.lorriza.buchoeonanis.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Date;

public class CalendarApi {
    // Several students' ids joined by "_"; a second mark of the same type on the same day takes the new memo.
    public static String InsertAttendanceWithDate(Req r) {
        int iid = r.i(1), type = r.i(3);
        Date date = date(r.s(2));
        String memo = plain(r.s(4));
        int done = 0;
        for (String s : r.s(0).split("_")) {
            if (s.trim().isEmpty())
                continue;
            int sid = Integer.parseInt(s.trim());
            if (Db.count("SELECT COUNT(*) FROM student WHERE id = ? AND institute_id = ?", sid, iid) == 0)
                continue;
            Db.update("MERGE INTO attendance (student_id, att_date, type, institute_id, memo) KEY (student_id, att_date, type)"
                    + " VALUES (?, ?, ?, ?, ?)", sid, date, type, iid, memo);
            done++;
        }
        return Db.ok(done > 0);
    }

    // Every mark of the student on that day.
    public static String DeleteAttendance(Req r) {
        Db.update("DELETE FROM attendance WHERE att_date = ? AND student_id = ? AND institute_id = ?", date(r.s(0)), r.i(1), r.i(2));
        return "ok";
    }

    public static String SelectAttendanceByStudentIDandYearMonth(Req r) {
        return Db.rows("SELECT id, att_date, type, memo FROM attendance WHERE student_id = ? AND institute_id = ?"
                + " AND YEAR(att_date) = ? AND MONTH(att_date) = ? ORDER BY att_date, id", r.i(0), r.i(1), r.i(2), r.i(3));
    }

    public static String SelectScheduleByDivisionIDandInstituteIDandYearMonth(Req r) {
        return Db.rows("SELECT id, sch_date FROM schedule WHERE division_id = ? AND institute_id = ?"
                + " AND YEAR(sch_date) = ? AND MONTH(sch_date) = ? ORDER BY sch_date", r.i(0), r.i(1), r.i(2), r.i(3));
    }

    public static String SelectScheduleByDivisionIDandInstituteIDandYearMonthDay(Req r) {
        return Db.rows("SELECT memo, id FROM schedule WHERE division_id = ? AND institute_id = ? AND sch_date = ?",
                r.i(0), r.i(1), date(r.s(2) + "-" + r.s(3) + "-" + r.s(4)));
    }

    // A day holds one memo: a day that already has one keeps it, and an empty memo is no memo.
    public static String InsertScheduleWithDate(Req r) {
        int div = r.i(0), iid = r.i(1);
        Date date = date(r.s(2));
        String memo = plain(r.s(3));
        if (memo.isEmpty() || Db.count("SELECT COUNT(*) FROM division WHERE id = ? AND institute_id = ?", div, iid) == 0
                || Db.count("SELECT COUNT(*) FROM schedule WHERE division_id = ? AND sch_date = ?", div, date) > 0)
            return "fail";
        Db.insert("INSERT INTO schedule (division_id, institute_id, sch_date, memo) VALUES (?, ?, ?, ?)", div, iid, date, memo);
        return "ok";
    }

    // Updates and deletes name the memo as the app last read it: one changed meanwhile stays as it is.
    public static String UpdateSchedule(Req r) {
        return Db.ok(Db.update("UPDATE schedule SET memo = ? WHERE id = ? AND memo = ?", plain(r.s(1)), r.i(0), plain(r.s(2))) == 1);
    }

    // Without the class: the latest memo of that day that still reads as the app last read it.
    public static String UpdateScheduleByDate(Req r) {
        Object id = Db.one("SELECT MAX(id) FROM schedule WHERE sch_date = ? AND memo = ?", date(r.s(0)), plain(r.s(2)));
        return Db.ok(id != null && Db.update("UPDATE schedule SET memo = ? WHERE id = ?", plain(r.s(1)), id) == 1);
    }

    public static String DeleteSchedule(Req r) {
        return Db.ok(Db.update("DELETE FROM schedule WHERE id = ? AND division_id = ? AND institute_id = ? AND memo = ?",
                r.i(0), r.i(1), r.i(2), plain(r.s(3))) == 1);
    }

    public static String DeleteScheduleByDate(Req r) {
        return Db.ok(Db.update("DELETE FROM schedule WHERE sch_date = ? AND division_id = ? AND institute_id = ? AND memo = ?",
                date(r.s(0)), r.i(1), r.i(2), plain(r.s(3))) == 1);
    }

    // "yyyy-M-d" or "yyyy-MM-dd".
    static Date date(String s) {
        return Date.valueOf(s.trim());
    }

    // A text the app URL-encoded (quotes and backslashes as typed); a plain one such as a time stays as it is.
    static String plain(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
