// Part of the backend stand-in (see Backend): the staff home's calls: today's attendance of the students
// a key sees, the institute's number of students, payment reminders, reports to the operator, a bulletin
// page for staff and the institute's teachers.
package com.lorriza.buchoeonanis.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

public class StaffApi {
    // Today's latest mark of a student (of one type, or any).
    private static final String TODAY = "(SELECT a.%s FROM attendance a WHERE a.student_id = s.id AND a.att_date = ?%s"
            + " ORDER BY a.id DESC LIMIT 1)";

    // Per student: name, id, key, divisionID, the type of today's latest mark (-1 for none), and the
    // times of today's arrival and departure ("" for none).
    public static String SelectInstitutesInfoDataForAttendance(Req r) {
        String key = r.s(1);
        LocalDate today = LocalDate.now();
        return Db.rows("SELECT s.name, s.id, s.access_key, s.division_id,"
                + " COALESCE(" + String.format(TODAY, "type", "") + ", -1) AS state,"
                + " COALESCE(" + String.format(TODAY, "memo", " AND a.type = 1") + ", '') AS in_time,"
                + " COALESCE(" + String.format(TODAY, "memo", " AND a.type = 0") + ", '') AS out_time"
                + " FROM student s JOIN division d ON d.id = s.division_id WHERE " + CoreApi.VISIBLE
                + " ORDER BY d.sort_order, d.id, s.name", today, today, today, r.i(0), key, key);
    }

    // The institute's students, for a key of that institute (its own or a teacher's).
    public static String GetStudentCaountByManagerKey(Req r) {
        int iid = r.i(0);
        String key = r.s(1);
        if (Db.count("SELECT COUNT(*) FROM institute WHERE id = ? AND access_key = ?", iid, key)
                + Db.count("SELECT COUNT(*) FROM manager WHERE institute_id = ? AND access_key = ?", iid, key) == 0)
            return "fail";
        return String.valueOf(Db.count("SELECT COUNT(*) FROM student WHERE institute_id = ?", iid));
    }

    // A payment reminder to each of the students ("_"-joined), each with its amount ("_"-joined alike).
    public static String InsertPayalarms(Req r) {
        return payalarms(r, null, null);
    }

    // The same, with the payment service's customer id and key.
    public static String InsertPayalarms2(Req r) {
        return payalarms(r, r.s(4), r.s(5));
    }

    private static String payalarms(Req r, String custId, String custKey) {
        String[] ids = r.s(0).split("_"), amounts = r.s(1).split("_");
        int iid = r.i(2);
        String message = r.text(3);
        if (ids.length != amounts.length)
            return "fail";
        int done = 0;
        for (int i = 0; i < ids.length; i++) {
            int sid = Integer.parseInt(ids[i].trim());
            if (Db.count("SELECT COUNT(*) FROM student WHERE id = ? AND institute_id = ?", sid, iid) == 0)
                continue;
            Db.insert("INSERT INTO payalarm (institute_id, student_id, amount, message, cust_id, cust_key, sent_date)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?)", iid, sid, Integer.parseInt(amounts[i].trim()), message, custId, custKey, LocalDate.now());
            done++;
        }
        return Db.ok(done > 0);
    }

    // A report to the operator: who sends it ("android level institute manager") and the text.
    public static String SendAskb2(Req r) {
        Db.insert("INSERT INTO askb2 (phone_info, report, sent_at) VALUES (?, ?, ?)",
                URLDecoder.decode(r.s(0), StandardCharsets.UTF_8), URLDecoder.decode(r.s(1), StandardCharsets.UTF_8), CoreApi.now());
        return "ok";
    }

    // A bulletin board's posts for staff, kept ones too, newest first, 16 a page after lastContentID:
    // listType 1 (a class, targetID its divisionID), 2 (the institute) or 20 (its menu board). Rows:
    // id, title, date and time, file name, content type, views, more pictures, attachment, sender, isSent.
    public static String SelectBulletinContentsWithSave(Req r) {
        int listType = r.i(1);
        String sql = "SELECT c.id, c.title, c.date_time, c.file_name, c.content_type, c.view_count, c.more_pic_count,"
                + " c.atc, c.sender, c.is_sent FROM content c WHERE c.list_type = ? AND c."
                + (listType == 1 ? "division_id" : "institute_id") + " = ?";
        if (r.b(3))
            return Db.rows(sql + " ORDER BY c.id DESC LIMIT ?", listType, r.i(2), r.i(0));
        return Db.rows(sql + " AND c.id < ? ORDER BY c.id DESC LIMIT ?", listType, r.i(2), r.i(4), r.i(0));
    }

    // The institute's teachers, for the institute's own key: id, name, access key, worker key.
    public static String SelectManagerListByInstitute(Req r) {
        return Db.rows("SELECT m.id, m.name, m.access_key, m.worker_key FROM manager m JOIN institute i ON i.id = m.institute_id"
                + " WHERE m.institute_id = ? AND i.access_key = ? ORDER BY m.id", r.i(0), r.s(1));
    }
}
