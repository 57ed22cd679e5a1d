// Part of the backend stand-in (see Backend): posts (the content table) with their lists, pictures,
// feedback, view counts, reports and hiding, the staff's saved phrases (macro) and the pushes.
package com.lorriza.buchoeonanis.server;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Backend's constructor picks up every public static method here that takes a Req and returns a
 * String, and serves it under its own name. Renaming one of these methods changes the API the app
 * calls. The private helpers are not picked up, because getMethods lists only public members.
 */
public class ContentApi {
    /**
     * The access-key checked lists answer a wrong key with this empty row list rather than an
     * error.
     */
    private static final String EMPTY = "<rows></rows>";

    // ---- writing ----

    // InsertContent and InsertContentSave: one post to a student, a class, the institute or the menu.
    public static String InsertContent(Req r) {
        // Positions a0 to a7 are the same for both. Here a8 is 1 for a parent's post, a9 is the
        // attachment and a10 is the manager, and the post is sent at once.
        return insert(r, r.i(8) == 1, r.s(9), r.i(10), 1);
    }

    /**
     * Without the parent flag the tail shifts by one: a8 is the attachment and a9 is the manager.
     * The row is stored as an unsent draft (is_sent 0) and is never a parent's.
     */
    public static String InsertContentSave(Req r) {
        return insert(r, false, r.s(8), r.i(9), 0);
    }

    /**
     * Positions: a0 student, a1 institute, a2 class, a3 text, a4 date and time, a5 picture name,
     * a6 list type, a7 number of extra pictures.
     */
    private static String insert(Req r, boolean byParent, String atc, int managerID, int sent) {
        int sid = r.i(0), iid = r.i(1), div = r.i(2), listType = r.i(6);
        String title = r.text(3), fileName = r.s(5);
        if (empty(title, fileName, atc))
            return "fail: empty";
        // Type 0 needs a student of the institute and type 1 needs a class of it. Any other type,
        // such as 2 or 20, passes with no check.
        if (listType == 0 ? !student(sid, iid) : listType == 1 && Db.count("SELECT COUNT(*) FROM division WHERE id = ? AND institute_id = ?", div, iid) == 0)
            return "fail";
        // The student id is kept only for type 0 and the class id only for type 1; the other one
        // is stored as -1. The content type copies the list type. A parent's post gets an empty
        // sender, and otherwise the manager's name.
        int id = Db.insert("INSERT INTO content (institute_id, student_id, division_id, list_type, content_type, title, date_time,"
                        + " file_name, more_pic_count, is_sent, b_par, atc, manager_id, sender) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                iid, listType == 0 ? sid : -1, listType == 1 ? div : -1, listType, listType, title, r.s(4), fileName, r.i(7), sent,
                byParent ? 1 : 0, atc, managerID, byParent ? "" : sender(managerID));
        // A single post is its own batch, so SelectWritingList, which lists only rows whose id
        // equals batch_id, shows it.
        Db.update("UPDATE content SET batch_id = id WHERE id = ?", id);
        return "ok";
    }

    // InsertMultipleContent(Save): the same post to each of several students ("_"-joined ids).
    public static String InsertMultipleContent(Req r) {
        return insertMultiple(r, 1);
    }

    public static String InsertMultipleContentSave(Req r) {
        return insertMultiple(r, 0);
    }

    /**
     * Each student's row gets list type 3. The first row inserted becomes the batch: it is stored
     * with batch_id -1 and then set to its own id, and every later row carries that id. For
     * "5_x_7" with both students found, 5 gets id 40 and batch 40, 7 gets batch 40, and "x" is
     * skipped.
     */
    private static String insertMultiple(Req r, int sent) {
        int iid = r.i(1), managerID = r.i(9);
        String title = r.text(3), fileName = r.s(5), atc = r.s(8);
        if (empty(title, fileName, atc))
            return "fail: empty";
        int batch = -1;
        for (String s : r.s(0).split("_")) {
            // Empty pieces, such as those from a trailing "_", fail the digit test and are
            // skipped. A digit run too long for an int throws, which Backend answers with a 500.
            if (!s.matches("\\d+") || !student(Integer.parseInt(s), iid))
                continue;
            int id = Db.insert("INSERT INTO content (institute_id, student_id, list_type, content_type, batch_id, title, date_time,"
                            + " file_name, more_pic_count, is_sent, atc, manager_id, sender) VALUES (?, ?, 3, 3, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    iid, Integer.parseInt(s), batch, title, r.s(4), fileName, r.i(7), sent, atc, managerID, sender(managerID));
            if (batch < 0)
                Db.update("UPDATE content SET batch_id = ? WHERE id = ?", batch = id, id);
        }
        // The answer is fail when no listed id was a student of the institute, since batch then
        // stays -1.
        return Db.ok(batch > 0);
    }

    // A post needs some text, a picture or an attachment.
    private static boolean empty(String title, String fileName, String atc) {
        // A picture name starting with ".." means no picture, as with the name DeletePicture
        // stores. The post counts as empty only when all three are missing.
        return title.trim().isEmpty() && fileName.startsWith("..") && atc.trim().isEmpty();
    }

    private static boolean student(int sid, int iid) {
        return Db.count("SELECT COUNT(*) FROM student WHERE id = ? AND institute_id = ?", sid, iid) > 0;
    }

    private static String sender(int managerID) {
        Object name = Db.one("SELECT name FROM manager WHERE id = ?", managerID);
        // A manager id with no row gives an empty sender.
        return name == null ? "" : name.toString();
    }

    public static String UpdateContentWithPic(Req r) throws IOException {
        // Positions: a0 text, a1 new picture name, a2 post id, a3 institute, a4 number of extra
        // pictures.
        int id = r.i(2);
        Object[] row = row(id, r.i(3));
        if (row == null || empty(r.text(0), r.s(1), ""))
            return "fail";
        // A new picture replaces the old ones, which are then removed.
        if (!r.s(1).equals(row[1]) && !row[1].toString().startsWith("..") && (int) row[3] != 3)
            deleteImages(dir(id), row[1].toString(), (int) row[2]);
        Db.update("UPDATE content SET title = ?, file_name = ?, more_pic_count = ? WHERE id = ?", r.text(0), r.s(1), r.i(4), id);
        return "ok";
    }

    public static String UpdateContentWithoutPic(Req r) {
        // a0 text, a1 post id, a2 institute. Emptiness is judged with the stored picture name and
        // no attachment, so a post whose only content is its attachment cannot have its text
        // cleared here.
        Object[] row = row(r.i(1), r.i(2));
        if (row == null || empty(r.text(0), row[1].toString(), ""))
            return "fail";
        return Db.ok(Db.update("UPDATE content SET title = ? WHERE id = ?", r.text(0), r.i(1)) == 1);
    }

    // id, file_name, more_pic_count, list_type of an institute's post, or null.
    private static Object[] row(int id, int iid) {
        List<Object[]> rows = Db.query("SELECT id, file_name, more_pic_count, list_type FROM content WHERE id = ? AND institute_id = ?", id, iid);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static String MaxContentIDByStudentID(Req r) {
        // The student's own posts and multiple posts, drafts included. MAX over no rows is NULL,
        // which gives "-1".
        return max("student_id = ? AND list_type IN (0, 3)", r.i(0));
    }

    public static String MaxContentIDByDivisionID(Req r) {
        return max("division_id = ? AND list_type = 1", r.i(0));
    }

    public static String MaxContentIDByInstituteID(Req r) {
        return max("institute_id = ? AND list_type = 2", r.i(0));
    }

    public static String MaxMenuIDByInstituteID(Req r) {
        return max("institute_id = ? AND list_type = 20", r.i(0));
    }

    private static String max(String where, int id) {
        // where is always one of the constant fragments above, and only the id is bound.
        Object max = Db.one("SELECT MAX(id) FROM content WHERE " + where, id);
        return max == null ? "-1" : max.toString();
    }

    // ---- the student's counts and flags ----

    // A new post: the student's list changed at dateTime and is unread; its counts are recounted.
    public static String ResetStudentReadflag(Req r) {
        // a0 is the date and time and a2 the student.
        resetRead(r.s(0), r.i(2));
        return "ok";
    }

    public static String ResetMultiStudentReadflag(Req r) {
        // a2 holds the "_"-joined student ids. Pieces that are not digits are skipped.
        for (String s : r.s(2).split("_"))
            if (s.matches("\\d+"))
                resetRead(r.s(0), Integer.parseInt(s));
        return "ok";
    }

    private static void resetRead(String dateTime, int sid) {
        Db.update("UPDATE student SET last_date_time = ?, b_read = 0 WHERE id = ?", dateTime, sid);
        recount(sid);
    }

    /**
     * Correlated subquery fragment; it relies on the outer query naming the student table s.
     */
    private static final String OWN = "FROM content c WHERE c.student_id = s.id AND c.list_type IN (0, 3)";

    /**
     * contents_count counts drafts too, and save_count counts drafts only. With 3 sent posts and 2
     * drafts, they become 5 and 2.
     */
    private static void recount(int sid) {
        Db.update("UPDATE student s SET contents_count = (SELECT COUNT(*) " + OWN + "), save_count = (SELECT COUNT(*) " + OWN
                + " AND c.is_sent = 0) WHERE s.id = ?", sid);
    }

    public static String DecreaseStudentContentsCount(Req r) {
        // The count is taken from the app (a1) and floored at 0, so -1 stores 0. Only save_count
        // is recounted.
        Db.update("UPDATE student s SET contents_count = ?, save_count = (SELECT COUNT(*) " + OWN + " AND c.is_sent = 0) WHERE s.id = ?",
                Math.max(0, r.i(1)), r.i(0));
        return "ok";
    }

    public static String ResetStudentSaveCount(Req r) {
        Db.update("UPDATE student s SET save_count = (SELECT COUNT(*) " + OWN + " AND c.is_sent = 0) WHERE s.id = ?", r.i(0));
        return "ok";
    }

    // ---- one post ----

    // Sends a saved draft.
    public static String UpdateContentSave(Req r) {
        // The is_sent = 0 test makes a second send of the same draft answer fail.
        return Db.ok(Db.update("UPDATE content SET is_sent = 1 WHERE id = ? AND institute_id = ? AND is_sent = 0", r.i(0), r.i(1)) == 1);
    }

    // The institute's lists are read straight from the table: there is no cache to refresh.
    public static String UpdateCache(Req r) {
        return "ok";
    }

    // A parent opened a post of their child's list: one more view, and the child's list is read.
    public static String UpdateContentViewCount(Req r) {
        // a1 is the post id. An unknown post changes nothing and answers fail.
        if (Db.update("UPDATE content SET view_count = view_count + 1 WHERE id = ?", r.i(1)) != 1)
            return "fail";
        // Marks the post's student as read.
        Db.update("UPDATE student SET b_read = 1 WHERE id = (SELECT student_id FROM content WHERE id = ?)", r.i(1));
        return "ok";
    }

    public static String UpdateContentViewCountOnly(Req r) {
        // The same count, leaving the student's read flag alone.
        return Db.ok(Db.update("UPDATE content SET view_count = view_count + 1 WHERE id = ?", r.i(1)) == 1);
    }

    // The parent's feedback ("" takes it back) and the staff's reply.
    public static String UpdateFeedback(Req r) {
        String text = r.text(0);
        String now = CoreApi.now();
        // The text is bound twice. An empty text clears the feedback but keeps its old time, and
        // any other text stamps now. The feedback lists keep only non-empty feedback, so
        // taken-back feedback leaves them.
        if (Db.update("UPDATE content SET feedback = ?, feedback_date_time = CASE WHEN ? = '' THEN feedback_date_time ELSE ? END WHERE id = ?",
                text, text, now, r.i(1)) != 1)
            return "fail";
        // The student's latest feedback time moves only on new feedback, not on a take-back.
        if (!text.isEmpty())
            Db.update("UPDATE student SET last_feedback_date_time = ? WHERE id = (SELECT student_id FROM content WHERE id = ?)", now, r.i(1));
        return "ok";
    }

    public static String UpdateFeedback2(Req r) {
        // A non-empty reply turns the feedback lists' mask from 1 to 3.
        return Db.ok(Db.update("UPDATE content SET feedback2 = ? WHERE id = ?", r.text(0), r.i(1)) == 1);
    }

    public static String Report(Req r) {
        // Every call adds one, however often the same post is reported.
        return Db.ok(Db.update("UPDATE content SET reported = reported + 1 WHERE id = ?", r.i(0)) == 1);
    }

    public static String hideContent(Req r) {
        if (Db.count("SELECT COUNT(*) FROM content WHERE id = ? AND institute_id = ?", r.i(0), r.i(2)) == 0)
            return "fail";
        // a0 post, a1 student, a2 institute. Keying the MERGE on the pair makes a repeated hide
        // leave one row, so the single delete in UnhideContent still answers ok.
        Db.update("MERGE INTO content_hide (content_id, student_id) KEY (content_id, student_id) VALUES (?, ?)", r.i(0), r.i(1));
        return "ok";
    }

    public static String UnhideContent(Req r) {
        // Unhiding a post that is not hidden removes no row and answers fail.
        return Db.ok(Db.update("DELETE FROM content_hide WHERE content_id = ? AND student_id = ?", r.i(0), r.i(1)) == 1);
    }

    // Deletes a post if it is the given owner's: a student's (type 0 or 3), a class's (1) or the
    // institute's (2, also the menu board).
    public static String DeleteContentWithSecurity(Req r) {
        // a0 post, a1 type, a2 owner. Any type other than 1 and 2 takes the student branch. For
        // example, type 2 with owner 7 deletes the post only if it belongs to institute 7 with
        // list type 2 or 20.
        int id = r.i(0), type = r.i(1), owner = r.i(2);
        String where = type == 1 ? "division_id = ? AND list_type = 1" : type == 2 ? "institute_id = ? AND list_type IN (2, 20)"
                : "student_id = ? AND list_type IN (0, 3)";
        if (Db.update("DELETE FROM content WHERE id = ? AND " + where, id, owner) != 1)
            return "fail";
        // Hides of the deleted post go with it; its pictures stay until DelImages.
        Db.update("DELETE FROM content_hide WHERE content_id = ?", id);
        return "ok";
    }

    // The share text's address: a page of the real backend, named by a new short code.
    public static String makeHTMLgetShortURL(Req r) {
        // a3 is the post and a4 the institute. A post outside the institute gets an empty address.
        if (Db.count("SELECT COUNT(*) FROM content WHERE id = ? AND institute_id = ?", r.i(3), r.i(4)) == 0)
            return "";
        String code;
        // 2176782336 is 36^6, so the code is up to six base-36 characters; small values give
        // shorter codes, for example 35 gives "z". The loop draws again until the code is unused.
        do
            code = Long.toString((long) (Math.random() * 2176782336L), 36);
        while (Db.count("SELECT COUNT(*) FROM short_url WHERE code = ?", code) > 0);
        // Stores the code, a3, a0, a1, a2, a4 and a5 in the table's column order.
        Db.update("INSERT INTO short_url VALUES (?, ?, ?, ?, ?, ?, ?)", code, r.i(3), r.i(0), r.s(1), r.s(2), r.i(4), r.i(5));
        return "http://s.example/" + code;
    }

    public static String SelectContentByContentID(Req r) {
        // Looks the post up by id alone. An unknown id gives an empty row list.
        return Db.rows("SELECT title, more_pic_count, b_par FROM content WHERE id = ?", r.i(0));
    }

    // ---- lists ----

    // A student's list, newest first, 16 rows a page. Positions follow where the app puts them
    // (MainList hands them to ContentData): a4 the view count, a5 the feedback, a6 the content type.
    private static final String LIST = "SELECT c.id, c.title, c.date_time, c.file_name, c.view_count, c.feedback, c.content_type,"
            + " c.more_pic_count, ";

    public static String SelectContentsWithSave(Req r) {
        // The staff's view: drafts included, with is_sent in each row.
        return Db.rows(LIST + "c.is_sent, c.feedback2, c.b_par, c.atc, c.sender FROM content c WHERE c.student_id = ?"
                + page(r.b(2)) + " ORDER BY c.id DESC LIMIT ?", args(r));
    }

    public static String SelectContents(Req r) {
        // The parent's view: sent posts only. Hidden posts are still returned, with b_hidden 1,
        // since the MERGE keeps at most one hide row per student.
        return Db.rows(LIST + "c.feedback2, c.b_par, c.atc, c.sender, (SELECT COUNT(*) FROM content_hide h WHERE h.content_id = c.id"
                + " AND h.student_id = c.student_id) AS b_hidden FROM content c WHERE c.student_id = ? AND c.is_sent = 1"
                + page(r.b(2)) + " ORDER BY c.id DESC LIMIT ?", args(r));
    }

    private static String page(boolean first) {
        // The extra placeholder must line up with the extra value args adds.
        return first ? "" : " AND c.id < ?";
    }

    private static Object[] args(Req r) {
        // a0 is the page size, a1 the student, a2 the first-page flag and a3 the lowest id already
        // shown. For example, a2 false, a3 120 and a0 16 give the newest 16 posts below id 120.
        return r.b(2) ? new Object[]{r.i(1), r.i(0)} : new Object[]{r.i(1), r.i(3), r.i(0)};
    }

    // The sent posts newer than the newest one a list holds, in the staff's layout.
    public static String SelectUpdatedContents(Req r) {
        // a0 student, a1 the newest id the list holds. There is no limit. is_sent is kept only for
        // the layout and is always 1 here.
        return Db.rows(LIST + "c.is_sent, c.feedback2, c.b_par, c.atc, c.sender FROM content c WHERE c.student_id = ? AND c.is_sent = 1"
                + " AND c.id > ? ORDER BY c.id DESC", r.i(0), r.i(1));
    }

    // The staff's posts to students, a multiple post once with its number of students (cnt).
    // Positions follow WritingData's constructor.
    public static String SelectWritingList(Req r) {
        // a0 institute, a1 first page, a2 page size, a3 lowest id shown, a4 the institute's access
        // key.
        if (Db.count("SELECT COUNT(*) FROM institute WHERE id = ? AND access_key = ?", r.i(0), r.s(4)) == 0)
            return EMPTY;
        List<Object> args = new ArrayList<Object>(List.of(r.i(0)));
        if (!r.b(1))
            args.add(r.i(3));
        args.add(r.i(2));
        // Only a batch's first row is listed, and cnt counts every row sharing its batch: 1 for a
        // single post, 3 for a post to three students. Parents' posts (b_par 1) are left out, and
        // the name and class are those of the first row's student.
        return Db.rows("SELECT c.title, c.content_type, c.more_pic_count, c.feedback, c.file_name, c.b_par, c.student_id,"
                + " (SELECT COUNT(*) FROM content b WHERE b.batch_id = c.id) AS cnt, c.date_time, c.sender, c.is_sent, c.id, c.feedback2,"
                + " s.name, d.name AS division_name, c.atc FROM content c JOIN student s ON s.id = c.student_id"
                + " LEFT JOIN division d ON d.id = s.division_id WHERE c.institute_id = ? AND c.list_type IN (0, 3) AND c.b_par = 0"
                + " AND c.id = c.batch_id" + (r.b(1) ? "" : " AND c.id < ?") + " ORDER BY c.id DESC LIMIT ?", args.toArray());
    }

    // The parents' feedback, latest first, 16 rows a page after (lastDate, lastContentID). a5 is
    // 1 for feedback, 3 once it has a reply; a13 the reply, a14 the post's text.
    private static String feedback(String who, Req r, Object owner) {
        // Values are bound in placeholder order: the owner inside who, then the page bounds, then
        // the limit (a2).
        List<Object> args = new ArrayList<Object>(List.of(owner));
        String page = "";
        if (!r.b(1)) {
            // Later pages use a3, the last time shown, and a4, the last id shown. Equal times are
            // split by id, so a page that ends inside one timestamp neither repeats nor skips a
            // row.
            page = " AND (c.feedback_date_time < ? OR (c.feedback_date_time = ? AND c.id < ?))";
            args.addAll(List.of(r.s(3), r.s(3), r.i(4)));
        }
        args.add(r.i(2));
        return Db.rows("SELECT c.feedback_date_time, c.id, c.feedback, c.student_id, c.manager_id,"
                + " CASE WHEN c.feedback2 = '' THEN 1 ELSE 3 END AS mask, s.name, d.name AS division_name, s.contents_count,"
                + " c.view_count, c.file_name, c.content_type, c.sender, c.feedback2, c.title, c.atc FROM content c"
                + " JOIN student s ON s.id = c.student_id LEFT JOIN division d ON d.id = s.division_id WHERE c.feedback <> '' AND "
                + who + page + " ORDER BY c.feedback_date_time DESC, c.id DESC LIMIT ?", args.toArray());
    }

    public static String SelectFeedbackWithSecurity(Req r) {
        // a0 institute, a5 its access key; the paging positions are as in feedback.
        if (Db.count("SELECT COUNT(*) FROM institute WHERE id = ? AND access_key = ?", r.i(0), r.s(5)) == 0)
            return EMPTY;
        return feedback("c.institute_id = ?", r, r.i(0));
    }

    public static String SelectFeedbackByManagerWithSecurity(Req r) {
        // a0 manager, a5 the manager's key. Covers the feedback of students in the classes mapped
        // to that manager.
        if (Db.count("SELECT COUNT(*) FROM manager WHERE id = ? AND access_key = ?", r.i(0), r.s(5)) == 0)
            return EMPTY;
        return feedback("s.division_id IN (SELECT division_id FROM mapping WHERE manager_id = ?)", r, r.i(0));
    }

    // The staff's last texts, for the writing screen's history.
    public static String SelectWritingHistory(Req r) {
        // a1 institute, a0 count. Shows one row per batch, the staff's non-empty texts only,
        // newest first.
        return Db.rows("SELECT title FROM content WHERE institute_id = ? AND b_par = 0 AND id = batch_id AND title <> ''"
                + " ORDER BY id DESC LIMIT ?", r.i(1), r.i(0));
    }

    public static String SelectWritingHistoryByManagerKey(Req r) {
        // a1 manager key, a0 count. Shows the posts whose manager_id belongs to that key.
        return Db.rows("SELECT c.title FROM content c JOIN manager m ON m.id = c.manager_id WHERE m.access_key = ? AND c.b_par = 0"
                + " AND c.id = c.batch_id AND c.title <> '' ORDER BY c.id DESC LIMIT ?", r.s(1), r.i(0));
    }

    // ---- saved phrases ----

    public static String SelectMacroByInstituteID(Req r) {
        return Db.rows("SELECT id, macro FROM macro WHERE institute_id = ? ORDER BY id DESC", r.i(0));
    }

    public static String InsertMacro(Req r) {
        // a0 phrase, a1 institute.
        Db.insert("INSERT INTO macro (institute_id, macro) VALUES (?, ?)", r.i(1), r.text(0));
        return "ok";
    }

    public static String GetMacroIDByInstituteID(Req r) {
        // The institute's highest phrase id, or -1 when it has none.
        Object id = Db.one("SELECT MAX(id) FROM macro WHERE institute_id = ?", r.i(0));
        return id == null ? "-1" : id.toString();
    }

    public static String UpdateMacro(Req r) {
        // Looked up by id alone; ok only when exactly one row changed.
        return Db.ok(Db.update("UPDATE macro SET macro = ? WHERE id = ?", r.text(0), r.i(1)) == 1);
    }

    public static String DeleteMacro(Req r) {
        return Db.ok(Db.update("DELETE FROM macro WHERE id = ?", r.i(0)) == 1);
    }

    // ---- pushes ----

    public static String dopush(Req r) {
        // Records the push in Push.sent instead of sending it. Backend.reset empties that list.
        Push.sent.add("dopush " + r.i(0) + " " + r.s(1) + " " + r.text(2) + " " + r.s(3));
        return "ok";
    }

    public static String dopush_to_admin(Req r) {
        Push.sent.add("dopush_to_admin " + r.i(0) + " " + r.s(1) + " " + r.text(2) + " " + r.i(3) + " " + r.i(4));
        return "ok";
    }

    // ---- pictures ----
    // A post's pictures are <dir>large/<name>.jpg, then <name>_1.jpg … <name>_N.jpg; the screen copy
    // beside large/ and the list's small/ copy of the first show up to four of them together.

    // The folder of a post's pictures, as the app names it ("images/1/2/").
    private static String dir(int id) {
        // Throws when no post has the id, so callers check the post first. Type 0 gives
        // images/<iid>/<sid>/, and type 1 gives images/<iid>/Bulletin/<div>/, for example
        // "images/4/Bulletin/9/". Every other type gives images/<iid>/Bulletin/All/.
        Object[] c = Db.query("SELECT institute_id, student_id, division_id, list_type FROM content WHERE id = ?", id).get(0);
        int type = (int) c[3];
        return "images/" + c[0] + "/" + (type == 0 ? c[1] : type == 1 ? "Bulletin/" + c[2] : "Bulletin/All") + "/";
    }

    private static File root() throws IOException {
        // The one running Backend, started if need be, so files written here are the ones its GET
        // serves.
        return Backend.start().files;
    }

    private static String nth(String fileName, int i) {
        // Drops the last four characters, a ".jpg", so "a.jpg" with i = 2 gives "a_2.jpg".
        return i == 0 ? fileName : fileName.substring(0, fileName.length() - 4) + "_" + i + ".jpg";
    }

    public static String Remake(Req r) throws IOException {
        // a0 folder, a1 number of pictures, a2 picture name.
        return Db.ok(remake(r.s(0), r.i(1), r.s(2)));
    }

    private static boolean remake(String dir, int photos, String fileName) throws IOException {
        List<BufferedImage> imgs = new ArrayList<BufferedImage>();
        // Reads at most the first four large copies, skipping missing or unreadable ones.
        for (int i = 0; i < Math.min(4, photos); i++) {
            File f = Store.file(root(), dir + "large/" + nth(fileName, i));
            BufferedImage img = f.isFile() ? ImageIO.read(f) : null;
            if (img != null)
                imgs.add(img);
        }
        // With one readable picture or none, only the large main copy is remade; no screen or
        // small copy is written. The answer then says whether that copy exists.
        if (imgs.size() <= 1) {
            File f = Store.file(root(), dir + "large/" + fileName);
            if (f.isFile())
                Store.remake(f);
            return f.isFile();
        }
        // Two side by side; three or four in a square of four.
        int cell = 400, cols = 2, rows = imgs.size() == 2 ? 1 : 2;
        BufferedImage out = new BufferedImage(cols * cell, rows * cell, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, out.getWidth(), out.getHeight());
        for (int i = 0; i < imgs.size(); i++) {
            BufferedImage img = imgs.get(i);
            int side = Math.min(img.getWidth(), img.getHeight());
            // Each picture is cropped to its centred square. A 600x400 picture has side 400 and is
            // read from x 100 to 500.
            g.drawImage(img, (i % cols) * cell, (i / cols) * cell, (i % cols + 1) * cell, (i / cols + 1) * cell,
                    (img.getWidth() - side) / 2, (img.getHeight() - side) / 2, (img.getWidth() + side) / 2, (img.getHeight() + side) / 2, null);
        }
        g.dispose();
        ImageIO.write(out, "jpg", Store.file(root(), dir + fileName));
        // 200 wide; the height is 100 for two pictures and 200 for three or four.
        BufferedImage small = new BufferedImage(200, 200 * rows / cols, BufferedImage.TYPE_INT_RGB);
        g = small.createGraphics();
        g.drawImage(out, 0, 0, small.getWidth(), small.getHeight(), null);
        g.dispose();
        File f = Store.file(root(), dir + "small/" + fileName);
        f.getParentFile().mkdirs();
        ImageIO.write(small, "jpg", f);
        return true;
    }

    // DelImages(dir without its leading "/", fileName): a deleted post's pictures.
    public static String DelImages(Req r) throws IOException {
        // a0 is the folder and a1 the picture name. A trailing "/" is added when missing.
        String dir = r.s(0).endsWith("/") ? r.s(0) : r.s(0) + "/";
        if (!dir.startsWith("images/") || r.s(1).startsWith(".."))
            return "fail";
        // 1000 is only an upper bound; deleteImages stops at the first missing extra.
        deleteImages(dir, r.s(1), 1000);
        return "ok";
    }

    /**
     * Index 0 is always tried. The loop stops at the first extra with none of its three copies, so
     * with more = 2 but only a.jpg and a_1.jpg on disk it ends at i = 2.
     */
    private static void deleteImages(String dir, String fileName, int more) throws IOException {
        for (int i = 0; i <= more; i++) {
            boolean any = false;
            for (String sub : new String[]{"large/", "", "small/"})
                any |= Store.file(root(), dir + sub + nth(fileName, i)).delete();
            if (!any && i > 0)
                break;
        }
    }

    // DeletePicture(page, fileName, morePicCount, "&iid=&aid=&cid=&ty="): takes one picture out of a
    // post. The rest move to the new name "<name>1.jpg", … so that no cached copy of the old
    // picture is shown under it; with none left the post has no picture.
    public static String DeletePicture(Req r) throws IOException {
        java.util.Map<String, String> p = new java.util.HashMap<String, String>();
        // a3 is split like a query string; cid names the post and iid the institute, and either
        // one missing becomes -1.
        for (String kv : r.s(3).split("&"))
            if (kv.contains("="))
                p.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        int id = Integer.parseInt(p.getOrDefault("cid", "-1")), page = r.i(0);
        String name = r.s(1);
        List<Object[]> rows = Db.query("SELECT more_pic_count FROM content WHERE id = ? AND institute_id = ? AND file_name = ?",
                id, Integer.parseInt(p.getOrDefault("iid", "-1")), name);
        // a1 must be the stored name, and page, the picture to take out (0 for the main one), must
        // lie in [0, more].
        if (rows.isEmpty() || page < 0 || page > (int) rows.get(0)[0])
            return "fail";
        int more = (int) rows.get(0)[0];
        String dir = dir(id);
        // The only picture is removed, and the no-picture name that empty recognises replaces it.
        if (more == 0) {
            deleteImages(dir, name, 0);
            Db.update("UPDATE content SET file_name = '../../../nophoto.jpg', more_pic_count = 0 WHERE id = ?", id);
            return "ok";
        }
        // "a.jpg" becomes "a1.jpg".
        String renamed = name.substring(0, name.length() - 4) + "1.jpg";
        // Copies happen before any deletion because deleteImages removes the sources. j grows only
        // on a copy, so the survivors stay numbered without gaps: with more = 2 and page 1, a.jpg
        // becomes a1.jpg and a_2.jpg becomes a1_1.jpg.
        for (int i = 0, j = 0; i <= more; i++) {
            File from = Store.file(root(), dir + "large/" + nth(name, i));
            if (i != page && from.isFile())
                Files.copy(from.toPath(), Store.file(root(), dir + "large/" + nth(renamed, j++)).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        deleteImages(dir, name, more);
        for (int j = 1; j < more; j++)
            Store.remake(Store.file(root(), dir + "large/" + nth(renamed, j)));
        // more is now the number of pictures left, the old count minus the one taken out.
        remake(dir, more, renamed);
        Db.update("UPDATE content SET file_name = ?, more_pic_count = ? WHERE id = ?", renamed, more - 1, id);
        return "ok";
    }
}
