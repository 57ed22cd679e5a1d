// Part of the backend stand-in (see Backend): the parent home's calls: a child looked up by its key,
// today's latest arrival or departure, and the bulletin lists.
package com.lorriza.buchoeonanis.server;

import java.io.IOException;

public class ParentApi {
    // A child by its access key: studentID, name, divisionID, division name, instituteID.
    public static String SelectStudentInfoByKey(Req r) {
        return Db.rows("SELECT s.id, s.name, s.division_id, d.name AS division_name, s.institute_id"
                + " FROM student s JOIN division d ON d.id = s.division_id WHERE s.access_key = ?", r.text(0));
    }

    // The same lookup, asked first.
    public static String SelectStudentInfoByKeyQ(Req r) {
        return SelectStudentInfoByKey(r);
    }

    // The child's latest record of one type (1 arrival, 0 departure): date, type, the time or memo
    // written with it, and 1 when that day's photo ({sid}in{yyMMdd}.jpg or ...out...) is stored.
    public static String SelectLatestAttendanceByStudentID(Req r) throws IOException {
        int iid = r.i(0), sid = r.i(1), type = r.i(2);
        Object[] row = Db.query("SELECT att_date, type, memo FROM attendance WHERE institute_id = ? AND student_id = ? AND type = ?"
                + " ORDER BY att_date DESC, id DESC LIMIT 1", iid, sid, type).stream().findFirst().orElse(null);
        if (row == null)
            return "<rows></rows>";
        String date = row[0].toString();
        String photo = "/images/" + iid + "/" + sid + "/" + sid + (type == 1 ? "in" : "out")
                + date.substring(2, 4) + date.substring(5, 7) + date.substring(8, 10) + ".jpg";
        int film = Store.read(Backend.start().files, photo) != null ? 1 : 0;
        return Db.rows("SELECT CAST(? AS VARCHAR) AS att_date, CAST(? AS INT) AS type, CAST(? AS VARCHAR) AS memo, CAST(? AS INT) AS film",
                date, row[1], row[2] == null ? "" : row[2], film);
    }

    // A page of a bulletin board's sent posts, newest first: the 16 newest on the first page, then
    // those older than the last one shown. listType 1 is a class's board (target its division), 2
    // the institute's and 20 its menu board (target the institute). Per post: id, title, date,
    // file, content type, views, extra pictures, attachment, sender, and 1 when the reading
    // student has hidden it.
    public static String SelectBulletinContents(Req r) {
        int type = r.i(1), target = r.i(2);
        return Db.rows("SELECT c.id, c.title, c.date_time, c.file_name, c.content_type, c.view_count, c.more_pic_count, c.atc,"
                + " c.sender, (SELECT COUNT(*) FROM content_hide h WHERE h.content_id = c.id AND h.student_id = ?) AS hidden"
                + " FROM content c WHERE c.list_type = ? AND c.is_sent = 1 AND " + (type == 1 ? "c.division_id" : "c.institute_id")
                + " = ? AND (? OR c.id < ?) ORDER BY c.id DESC LIMIT ?", r.i(3), type, target, r.b(4), r.i(5), r.i(0));
    }
}
