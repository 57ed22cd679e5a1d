/*
 * Exercises Writing and the Contents screen for the posts it makes, using PostTest's helpers and
 * the backend tables read through Db and DBHandler. Each test signs in as staff or a parent and
 * sends text, photos, a file or a kept draft to one student, a class, the whole institute, the
 * menu board or several students. It then checks the stored rows, the uploaded image copies, the
 * push lines gathered in Push.sent and the result intent. Student posts keep their photos under
 * images/1/<student>/, class posts under Bulletin/<division>/, and institute, menu and
 * multi-student posts under Bulletin/All/.
 */
package com.lorriza.buchoeonanis.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorriza.buchoeonanis.DBHandler;
import com.lorriza.buchoeonanis.Helper;
import com.lorriza.buchoeonanis.R;
import com.lorriza.buchoeonanis.server.Db;
import com.lorriza.buchoeonanis.server.Push;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class WritingTest extends PostTest {
    @Before
    public void mayReadPictures() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    // Writes text with two photos from the given screen and returns the folder they went to.
    private Writing twoPhotos(Intent i, String text) throws Exception {
        // Returns the Writing screen after sending, for its result intent; the two photos are
        // solid red and solid blue.
        Writing w = open(i);
        pick(w, R.id.album2_btn, photo("red", 0xFFFF0000), photo("blue", 0xFF0000FF));
        return send(w, text, R.id.send);
    }

    private static Object[] post(String where) {
        // Takes the first matching row; columns come in the order named, so p[0] is the title,
        // p[1] the file name, p[3] the division, p[5] b_par and p[6] the id.
        return Db.query("SELECT title, file_name, more_pic_count, division_id, is_sent, b_par, id FROM content WHERE " + where).get(0);
    }

    private void assertPhotos(String dir, String file) {
        // For a two-photo post named f.jpg, large/f.jpg and large/f_1.jpg hold the two photos, and
        // small/f.jpg and f.jpg at the folder root must exist too.
        assertTrue(stored(dir + "large/" + file) && stored(dir + "large/" + file.replace(".jpg", "_1.jpg")));
        assertTrue(stored(dir + "small/" + file) && stored(dir + file));
    }

    @Test
    public void staffWriteTextAndTwoPhotosToOneStudent() throws Exception {
        staff(1, ADMIN_KEY);
        Writing w = twoPhotos(toStudent(kid, -1), "오늘 소풍을 다녀왔어요");

        Intent result = shadowOf(w).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
        // The student's listing holds just this post: column 0 is its id, echoed as ContentID,
        // column 1 the text, column 3 the file name echoed as FileName, and column 7 reads 1.
        String list = DBHandler.SelectContentsWithSave(API, 16, kid, true, -1);
        assertEquals(1, rows(list));
        assertEquals(attr(list, 0, 0), String.valueOf(result.getIntExtra("ContentID", 0)));
        assertEquals("오늘 소풍을 다녀왔어요", attr(list, 0, 1));
        assertEquals("1", attr(list, 0, 7));
        assertEquals(attr(list, 0, 3), result.getStringExtra("FileName"));
        assertPhotos("images/1/" + kid + "/", attr(list, 0, 3));
        // The push line has an empty field between two spaces; waitFor is used because the push
        // may be recorded after the result is set.
        waitFor("the push", () -> Push.sent.contains("dopush 0 0  " + kid));
        assertEquals("1", student(kid, 7));
    }

    @Test
    public void aParentWritesToTheirChildAndTheStaffIsTold() throws Exception {
        app().iLevel = 5;
        Writing w = open(toStudent(kid, -1));
        assertEquals(View.GONE, w.findViewById(R.id.contents_save).getVisibility());
        pick(w, R.id.album2_btn, photo("red", 0xFFFF0000), photo("blue", 0xFF0000FF));
        send(w, "선생님 감사합니다", R.id.send);

        Object[] p = post("student_id = " + kid);
        assertEquals("선생님 감사합니다", p[0]);
        // b_par is 1 for a parent's post, and the staff get dopush_to_admin with the child's name
        // and id instead of a dopush.
        assertEquals(1, p[5]);
        assertPhotos("images/1/" + kid + "/", (String) p[1]);
        assertTrue(Push.sent.contains("dopush_to_admin 3 6 지우 " + kid + " 1"));
        assertEquals(1, shadowOf(w).getResultIntent().getIntExtra("ContentsCount", 0));
    }

    @Test
    public void staffWriteToAClass() throws Exception {
        staff(1, ADMIN_KEY);
        // Type 1 with a DivisionID targets one class: its photos go under Bulletin/<division>/ and
        // the push ends with the division id.
        twoPhotos(new Intent(app(), Writing.class).putExtra("InstituteID", INSTITUTE).putExtra("BulletinListType", 1)
                .putExtra("DivisionID", div).putExtra("ManagerID", -1), "반 소식");
        Object[] p = post("list_type = 1");
        assertEquals(div, p[3]);
        assertPhotos("images/1/Bulletin/" + div + "/", (String) p[1]);
        waitFor("the push", () -> Push.sent.contains("dopush 1 1  " + div));
    }

    @Test
    public void staffWriteToEveryone() throws Exception {
        staff(1, ADMIN_KEY);
        twoPhotos(new Intent(app(), Writing.class).putExtra("InstituteID", INSTITUTE).putExtra("BulletinListType", 2)
                .putExtra("ManagerID", -1), "전체 공지");
        assertPhotos("images/1/Bulletin/All/", (String) post("list_type = 2")[1]);
        waitFor("the push", () -> Push.sent.contains("dopush 2 2  1"));
    }

    @Test
    public void staffWriteToTheMenuBoardWithoutAPush() throws Exception {
        staff(1, ADMIN_KEY);
        // Type 20 with bMenu is the menu board: same Bulletin/All folder as type 2, but no push.
        twoPhotos(new Intent(app(), Writing.class).putExtra("InstituteID", INSTITUTE).putExtra("BulletinListType", 20)
                .putExtra("bMenu", true).putExtra("ManagerID", -1), "이번 주 식단");
        assertPhotos("images/1/Bulletin/All/", (String) post("list_type = 20")[1]);
        assertEquals(post("list_type = 20")[0] + "", "이번 주 식단");
        // The fixed 300 ms pause gives a push time to be recorded before the list is checked
        // empty.
        SystemClock.sleep(300);
        assertTrue(Push.sent.isEmpty());
    }

    @Test
    public void aTeacherWritesToSeveralStudents() throws Exception {
        // A level-3 teacher writing with Multi: each id in MultiStudentID gets its own copy of the
        // post, with column 6 reading 3 and column 11 the sender's ManagerName.
        staff(3, TEACHER_KEY);
        app().ManagerName = "김선생";
        Writing w = twoPhotos(new Intent(app(), Writing.class).putExtra("Multi", true).putExtra("MultiStudentID", kid + "_" + kid2)
                .putExtra("InstituteID", INSTITUTE).putExtra("ManagerID", TEACHER), "두 아이에게");
        for (int sid : new int[]{kid, kid2}) {
            String list = DBHandler.SelectContents(API, 16, sid, true, -1);
            assertEquals("두 아이에게", attr(list, 0, 1));
            assertEquals("3", attr(list, 0, 6));
            assertEquals("김선생", attr(list, 0, 11));
        }
        assertPhotos("images/1/Bulletin/All/", attr(DBHandler.SelectContents(API, 16, kid, true, -1), 0, 3));
        assertEquals("김선생", shadowOf(w).getResultIntent().getStringExtra("Sender"));
        waitFor("the push", () -> Push.sent.contains("dopush 3 0  " + kid + "_" + kid2));
        // The teacher's history and the admin's writing list each hold one entry for the whole
        // two-student post, not one per student; column 7 of the admin's entry reads 2.
        assertEquals(1, rows(DBHandler.SelectWritingHistoryByManagerKey(API, 20, TEACHER_KEY)));
        String writings = DBHandler.SelectWritingList(API, INSTITUTE, true, 16, -1, ADMIN_KEY);
        assertEquals(1, rows(writings));
        assertEquals("2", attr(writings, 0, 7));
    }

    @Test
    public void aSavedDraftIsSentLater() throws Exception {
        staff(1, ADMIN_KEY);
        // contents_save keeps the post as a draft: IsSent comes back 0, the post is in neither
        // listing, no push goes out, and the student's column 9 reads 1.
        Writing w = send(open(toStudent(kid, -1)), "저장해 둔 글", R.id.contents_save);
        assertEquals(0, shadowOf(w).getResultIntent().getIntExtra("IsSent", 1));
        assertEquals(0, rows(DBHandler.SelectContents(API, 16, kid, true, -1)));
        assertEquals(0, rows(DBHandler.SelectUpdatedContents(API, kid, -1)));
        assertEquals("1", student(kid, 9));
        assertTrue(Push.sent.isEmpty());

        // Opened in Contents with SaveCount 1, the draft offers btnTrans; sending it finishes with
        // bSaved true and SaveCount 0, lists it as updated, sets column 9 back to 0 and pushes.
        Contents c = org.robolectric.Robolectric.buildActivity(Contents.class, contents(true, kid, 0).putExtra("SaveCount", 1)).setup().get();
        assertEquals(View.VISIBLE, c.findViewById(R.id.btnTrans).getVisibility());
        click(c.findViewById(R.id.btnTrans));
        waitFor("the send", c::isFinishing);
        assertTrue(shadowOf(c).getResultIntent().getBooleanExtra("bSaved", false));
        assertEquals(0, shadowOf(c).getResultIntent().getIntExtra("SaveCount", -1));
        assertEquals("저장해 둔 글", attr(DBHandler.SelectUpdatedContents(API, kid, -1), 0, 1));
        assertEquals("0", student(kid, 9));
        assertTrue(Push.sent.contains("dopush 0 0  " + kid));
    }

    @Test
    public void anEmptyPostIsRefused() {
        staff(1, ADMIN_KEY);
        send(open(toStudent(kid, -1)), "", R.id.send);
        waitFor("the refusal", () -> text(R.string.registerfail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, Db.count("SELECT COUNT(*) FROM content"));
    }

    private static void tap(View row) {
        // The dialog rows are tapped with a raw ACTION_UP event rather than performClick, and
        // idle() is called before the text is checked.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    private static View row(Dialog d, int list, int i) {
        ListView lv = d.findViewById(list);
        return lv.getAdapter().getView(i, null, lv);
    }

    @Test
    public void aSavedPhraseAndAnEarlierTextGoIntoTheText() {
        staff(1, ADMIN_KEY);
        // An earlier post to the student, its title URL-encoded as DBHandler takes it, gives the
        // history dialog one row to pick.
        DBHandler.InsertContent(API, kid, INSTITUTE, -1, "%EC%A7%80%EB%82%9C+%EA%B8%80", "2024-03-01 10:00:00",
                "../../../nophoto.jpg", 0, 0, 0, "", -1);
        Writing w = open(toStudent(kid, -1));
        EditText title = w.findViewById(R.id.title);

        Dialog macros = open(w.findViewById(R.id.macro));
        ((EditText) macros.findViewById(R.id.macroInput)).setText("감기 조심하세요");
        // The wait on btnAdd being enabled again marks the phrase as stored before the list is
        // read.
        click(macros.findViewById(R.id.btnAdd));
        waitFor("the phrase", () -> macros.findViewById(R.id.btnAdd).isEnabled());
        assertEquals("감기 조심하세요", attr(DBHandler.SelectMacroByInstituteID(API, INSTITUTE), 0, 1));
        // Picking the phrase fills the text; picking the earlier post afterwards appends its title
        // with no space between.
        tap(row(macros, R.id.macroList, 0));
        assertEquals("감기 조심하세요", title.getText().toString());

        Dialog history = open(w.findViewById(R.id.history));
        tap(row(history, R.id.historyList, 0));
        assertEquals("감기 조심하세요지난 글", title.getText().toString());
    }

    // An admin's new post to the student, handed the picker's file under the given name.
    private Writing attach(String name) throws Exception {
        staff(1, ADMIN_KEY);
        // The bytes written here are what the download is later compared against.
        Device.document = new File(app().getExternalFilesDir(null), name);
        Files.write(Device.document.toPath(), "attached file".getBytes("UTF-8"));
        Writing w = open(toStudent(kid, -1));
        click(w.findViewById(R.id.fileattch));
        Intent chooser = shadowOf(w).getNextStartedActivityForResult().intent;
        shadowOf(w).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://device.test/1")));
        return w;
    }

    @Test
    public void aFileAttachedIsDownloadedFromThePost() throws Exception {
        Writing w = attach("안내문.pdf");
        TextView shown = w.findViewById(R.id.filetext_upload);
        waitFor("the upload", () -> shown.getText().toString().endsWith(".pdf"));
        send(w, "안내문을 보내드립니다", R.id.send);
        String atc = attr(DBHandler.SelectContentsWithSave(API, 16, kid, true, -1), 0, 11);
        // The stored attachment name, column 11, starts with 1_1_ and is what the upload label
        // ends with.
        assertTrue(atc.startsWith("1_1_") && shown.getText().toString().endsWith(atc));

        Contents c = org.robolectric.Robolectric.buildActivity(Contents.class, contents(false, kid, 0)).setup().get();
        click(c.findViewById(R.id.btnSave));
        // btnSave in Contents saves the attachment under its stored name in the public Downloads
        // folder; a toast starting with 다운로드 marks the end, and the bytes must match the picked
        // file.
        File got = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), atc);
        waitFor("the download", () -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("다운로드"));
        assertArrayEquals(Files.readAllBytes(Device.document.toPath()), Files.readAllBytes(got.toPath()));
    }

    // The picked file is copied off the main thread; a name without a dot goes up without an extension.
    @Test
    public void aFileNamedWithoutADotIsCopiedOffTheMainThreadAndAttached() throws Exception {
        Writing w = attach("안내문");
        TextView shown = w.findViewById(R.id.filetext_upload);
        // The label is the attach string, a colon, a space and the stored name starting 1_1_;
        // done.length() - 4 steps back over the four characters of 1_1_, so the substring is the
        // stored name, which must exist under storage/.
        String done = text(R.string.attach) + ": 1_1_";
        waitFor("the upload", () -> shown.getText().toString().startsWith(done));
        // Device.reader is the thread that read the picked file; it must not be the main looper's.
        assertNotSame(Looper.getMainLooper().getThread(), Device.reader);
        assertTrue(stored("storage/" + shown.getText().toString().substring(done.length() - 4)));
    }

    // The preview of an "all" bulletin's picture while editing comes from the folder its photos go to.
    @Test
    public void editingAnAllBulletinShowsItsPicture() throws Exception {
        staff(1, ADMIN_KEY);
        DBHandler.InsertContent(API, -1, INSTITUTE, -1, "%EA%B3%B5%EC%A7%80", "2024-03-02 10:00:00", "notice.jpg", 2, 0, 0, "", -1);
        Helper.uploadFile(photo("red", 0xFFFF0000), "images/1/Bulletin/All/large/", "notice.jpg", true, false);
        Writing w = open(new Intent(app(), Writing.class).putExtra("Attachment", "").putExtra("bModifying", true)
                .putExtra("ContentID", (int) post("list_type = 2 AND id > 0")[6]).putExtra("InstituteID", INSTITUTE)
                .putExtra("Title", "공지").putExtra("FileName", "notice.jpg").putExtra("ContentType", 2)
                .putExtra("MorePicCount", 0).putExtra("BulletinListType", 2));
        // The preview is fetched from the imagebackup path at the Bulletin/All folder root, not
        // large/, and must decode to a bitmap.
        assertTrue(backend.requests.contains("images.example/imagebackup/images/1/Bulletin/All/notice.jpg"));
        assertTrue(((BitmapDrawable) ((ImageView) w.findViewById(R.id.photo)).getDrawable()).getBitmap() != null);
    }

    @Test
    public void anUnsentTextIsOfferedWhenWritingAgain() {
        staff(1, ADMIN_KEY);
        Writing first = open(toStudent(kid, -1));
        String text = "아직 보내지 못한 글입니다. 스무 자가 넘는 글은 따로 남겨 둡니다.";
        ((EditText) first.findViewById(R.id.title)).setText(text);
        // Typed text is kept under TEMP in the BUCHOEONANIS575 preferences; waiting for it ensures
        // it is saved before back is pressed.
        waitFor("the kept text", () -> app().getSharedPreferences("BUCHOEONANIS575", 0).getString("TEMP", "").equals(text));
        first.onBackPressed();

        // The dialog showing before the second open is remembered so waitForDialog can tell the
        // new offer apart from it.
        Dialog before = ShadowDialog.getLatestDialog();
        Writing w = open(toStudent(kid, -1));
        // Accepting the offer restores the kept text, so send works without typing; after sending,
        // TEMP is empty again.
        click(waitForDialog(before), AlertDialog.BUTTON_POSITIVE);
        click(w.findViewById(R.id.send));
        waitFor("the post to go", w::isFinishing);
        assertEquals(text, attr(DBHandler.SelectContents(API, 16, kid, true, -1), 0, 1));
        assertEquals("", app().getSharedPreferences("BUCHOEONANIS575", 0).getString("TEMP", ""));
    }
}
