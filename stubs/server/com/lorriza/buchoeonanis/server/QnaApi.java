// Part of the backend stand-in (see Backend): the 1:1 questions and answers between the institute and a
// student's parents, the institute's office hours, and the pushes that tell the other side.
package com.lorriza.buchoeonanis.server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class QnaApi {
    // The teacher who wrote or answered the message for the institute, or "" for the institute itself.
    private static final String SENDER = "COALESCE((SELECT m.name FROM manager m WHERE m.id = q.manager_id), '')";
    private static final String THREAD = "SELECT q.id, q.message, q.student_id, q.message_datetime, q.sender, q.reply,"
            + " q.reply_datetime, q.read_count, q.tuition, " + SENDER + " AS sendername, q.b_pay, q.paylink"
            + " FROM qna q WHERE q.student_id = ? AND q.institute_id = ?";
    // The institute's text in a message: its own message or its answer to the parents'.
    private static final String INSTITUTE_TEXT = " AND (sender = 0 OR reply <> '')";

    // All the institute's messages (level 1), or those of a teacher's classes and their own (level 3), newest first.
    public static String SelectQnaList(Req r) {
        String select = "SELECT q.id, q.message, q.student_id, s.name, q.sender, " + SENDER + " AS sendername, q.reply,"
                + " q.message_datetime, q.reply_datetime, q.read_count FROM qna q JOIN student s ON s.id = q.student_id WHERE ";
        String page = " AND (? OR q.id < ?) ORDER BY q.id DESC LIMIT ?";
        int id = r.i(0);
        if (r.i(4) == 1)
            return Db.rows(select + "q.institute_id = ?" + page, id, r.b(1), r.i(2), r.i(3));
        return Db.rows(select + "(q.manager_id = ? OR s.division_id IN (SELECT p.division_id FROM mapping p WHERE p.manager_id = ?))" + page,
                id, id, r.b(1), r.i(2), r.i(3));
    }

    // One student's thread, newest first, a page of the given size after the given message. The parents'
    // side (last argument 0) sees the institute's texts in it.
    public static String SelectQnaByStudent(Req r) {
        int sid = r.i(0), iid = r.i(1);
        String page = " AND (? OR q.id < ?) ORDER BY q.id DESC LIMIT ?";
        if (r.i(6) == 0)
            Db.update("UPDATE qna SET read_count = read_count + 1 WHERE id IN (SELECT q.id FROM qna q WHERE q.student_id = ?"
                    + " AND q.institute_id = ?" + page + ")" + INSTITUTE_TEXT, sid, iid, r.b(2), r.i(3), r.i(4));
        return Db.rows(THREAD + page, sid, iid, r.b(2), r.i(3), r.i(4));
    }

    // The messages newer than the given one, newest first.
    public static String SelectUpdatedQnaByStudent(Req r) {
        int sid = r.i(0), iid = r.i(1), newest = r.i(2);
        if (r.i(4) == 0)
            Db.update("UPDATE qna SET read_count = read_count + 1 WHERE student_id = ? AND institute_id = ? AND id > ?" + INSTITUTE_TEXT,
                    sid, iid, newest);
        return Db.rows(THREAD + " AND q.id > ? ORDER BY q.id DESC", sid, iid, newest);
    }

    // A new message: writer 1 from the parents, 0 from the institute (by the given teacher).
    public static String InsertQna(Req r) {
        String text = r.text(0);
        int sid = r.i(1), iid = r.i(2);
        if (text.trim().isEmpty() || Db.count("SELECT COUNT(*) FROM student WHERE id = ? AND institute_id = ?", sid, iid) == 0)
            return "fail";
        Db.insert("INSERT INTO qna (institute_id, student_id, message, sender, manager_id, message_datetime) VALUES (?, ?, ?, ?, ?, ?)",
                iid, sid, text, r.i(3), r.i(4), CoreApi.now());
        return "ok";
    }

    // The parents answer the institute's message.
    public static String InsertQnaAddA(Req r) {
        String text = r.text(1);
        return Db.ok(!text.trim().isEmpty() && Db.update("UPDATE qna SET reply = ?, reply_datetime = ?, touched = NEXT VALUE FOR qna_touch"
                + " WHERE id = ? AND student_id = ? AND institute_id = ? AND sender = 0", text, CoreApi.now(), r.i(0), r.i(2), r.i(3)) == 1);
    }

    // The institute (or the given teacher) answers the parents' message; the parents have not read it yet.
    public static String InsertQnaAddAByInstitute(Req r) {
        String text = r.text(1);
        return Db.ok(!text.trim().isEmpty() && Db.update("UPDATE qna SET reply = ?, reply_datetime = ?, touched = NEXT VALUE FOR qna_touch,"
                + " manager_id = ?, read_count = 0 WHERE id = ? AND student_id = ? AND institute_id = ? AND sender = 1",
                text, CoreApi.now(), r.i(4), r.i(0), r.i(2), r.i(3)) == 1);
    }

    // The student's message written to last (asked or answered).
    public static String SelectMessageIDByStudentID(Req r) {
        Object id = Db.one("SELECT id FROM qna WHERE institute_id = ? AND student_id = ? ORDER BY touched DESC LIMIT 1", r.i(0), r.i(1));
        return id == null ? "fail" : id.toString();
    }

    public static String DeleteQna(Req r) {
        return Db.ok(Db.update("DELETE FROM qna WHERE id = ? AND student_id = ? AND institute_id = ?", r.i(0), r.i(1), r.i(2)) == 1);
    }

    // Takes back only the answer.
    public static String DeleteQnaOnlyA(Req r) {
        return Db.ok(Db.update("UPDATE qna SET reply = '', reply_datetime = '' WHERE id = ? AND student_id = ? AND institute_id = ?"
                + " AND reply <> ''", r.i(0), r.i(1), r.i(2)) == 1);
    }

    // "ok" inside the institute's office hours (or when it keeps none), else its notice.
    public static String OfficeHourTest(Req r) {
        List<Object[]> rows = Db.query("SELECT start_time, end_time, notice FROM office_hour WHERE institute_id = ?", r.i(0));
        if (rows.isEmpty())
            return "ok";
        String now = new SimpleDateFormat("HH:mm").format(new Date());
        Object[] h = rows.get(0);
        return now.compareTo((String) h[0]) >= 0 && now.compareTo((String) h[1]) < 0 ? "ok" : (String) h[2];
    }
}
