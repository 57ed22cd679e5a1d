/*
 * Drives the post detail screen, Contents, once as staff (contents(true, …)) and once as a parent
 * (iLevel 5, contents(false, …)). Each test seeds a post, either straight through
 * DBHandler.InsertContent or through photoPost, and opens the screen. It then presses its buttons
 * and, where the screen works in the background, polls with waitFor. The outcome is checked three
 * ways: in the result intent handed back to the caller, in fields re-read through DBHandler or Db,
 * and in the backend's record of stored files and pushes. The attr(reply, row, column) reads pick
 * single columns, such as 5 for the feedback, 8 for the reply and 12 for the hidden flag.
 */
package com.lorriza.buchoeonanis.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lorriza.buchoeonanis.DBHandler;
import com.lorriza.buchoeonanis.R;
import com.lorriza.buchoeonanis.server.Db;
import com.lorriza.buchoeonanis.server.Push;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class ContentsTest extends PostTest {
    /**
     * Posts are stored with this percent-encoded title, while the screen and the clipboard show
     * the decoded text, as the title and copy checks expect.
     */
    private static final String HELLO = "%EC%95%88%EB%85%95%ED%95%98%EC%84%B8%EC%9A%94"; // 안녕하세요

    @Test
    public void staffEditAPostsTextAndPhotos() throws Exception {
        // The photo paths checked below all start with images/1/, the same 1 passed here.
        staff(1, ADMIN_KEY);
        // Granted up front so the photo picks in Writing are not stopped by a permission request.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // old is the stored name of the post's first photo; after the edit replaces that photo,
        // its large copy must be gone.
        String old = photoPost(kid, HELLO, 0xFFFF0000, 0xFF0000FF);
        Contents c = show(contents(true, kid, 0));

        click(c.findViewById(R.id.btnModify));
        // The Writing intent is kept so its result can be handed back to this same request through
        // receiveResult.
        Intent edit = shadowOf(c).getNextStartedActivityForResult().intent;
        Writing w = open(edit);
        assertEquals("안녕하세요", ((EditText) w.findViewById(R.id.title)).getText().toString());
        pick(w, R.id.album2_btn, photo("green", 0xFF00FF00));
        send(w, "고친 글", R.id.send);
        // Delivers Writing's result to Contents as returning from it would; without this, title(c)
        // would still show the old text.
        shadowOf(c).receiveResult(edit, Activity.RESULT_OK, shadowOf(w).getResultIntent());
        assertEquals("고친 글", title(c));
        String list = DBHandler.SelectContentsWithSave(API, 16, kid, true, -1), file = attr(list, 0, 3);
        // Column 7 stays "0" after replacing a photo; adding two photos later raises it to "2",
        // matching MorePicCount.
        assertEquals("0", attr(list, 0, 7));
        assertTrue(stored("images/1/" + kid + "/large/" + file) && !stored("images/1/" + kid + "/large/" + old));

        click(c.findViewById(R.id.btnModify));
        edit = shadowOf(c).getNextStartedActivityForResult().intent;
        w = open(edit);
        assertEquals(View.VISIBLE, w.findViewById(R.id.photoadd_btn).getVisibility());
        Dialog before = ShadowDialog.getLatestDialog();
        pick(w, R.id.photoadd_btn, photo("red", 0xFFFF0000), photo("blue", 0xFF0000FF));
        // waitForDialog(before) waits for a dialog newer than the one seen before the pick, so a
        // stale dialog is not confirmed.
        click(waitForDialog(before), AlertDialog.BUTTON_POSITIVE);
        waitFor("the photos", w::isFinishing);
        assertEquals(2, shadowOf(w).getResultIntent().getIntExtra("MorePicCount", 0));
        shadowOf(c).receiveResult(edit, Activity.RESULT_OK, shadowOf(w).getResultIntent());
        assertEquals("2", attr(DBHandler.SelectContentsWithSave(API, 16, kid, true, -1), 0, 7));
        // The second added photo is stored under the post's file name with _2 before .jpg, e.g.
        // a.jpg becomes a_2.jpg.
        assertTrue(stored("images/1/" + kid + "/large/" + file.replace(".jpg", "_2.jpg")));

        // Leaving hands the list both the modified flag and the new title, so it can update its
        // row without reloading.
        c.onBackPressed();
        assertTrue(shadowOf(c).getResultIntent().getBooleanExtra("bModified", false));
        assertEquals("고친 글", shadowOf(c).getResultIntent().getStringExtra("Title"));
    }

    @Test
    public void aParentsViewIsCounted() throws Exception {
        // Level 5 makes this a parent's view; the view is counted three times over: ViewCount 1 in
        // the result, column 4 of the post, and column 6 of the student.
        app().iLevel = 5;
        DBHandler.InsertContent(API, kid, INSTITUTE, -1, HELLO, "2024-03-02 10:00:00", "../../../nophoto.jpg", 0, 0, 0, "", -1);
        // Resets the student's read state for this post's time, so the student's column 6 starts
        // from a known value before the view.
        DBHandler.ResetStudentReadflag(API, "2024-03-02 10:00:00", 0, kid);
        Contents c = show(contents(false, kid, 0));
        c.onBackPressed();
        assertEquals(1, shadowOf(c).getResultIntent().getIntExtra("ViewCount", 0));
        assertEquals("1", attr(DBHandler.SelectContents(API, 16, kid, true, -1), 0, 4));
        assertEquals("1", student(kid, 6));
    }

    @Test
    public void aParentsFeedbackAndTheStaffsReplyAreWrittenEditedAndDeleted() throws Exception {
        DBHandler.InsertContent(API, kid, INSTITUTE, -1, HELLO, "2024-03-02 10:00:00", "../../../nophoto.jpg", 0, 0, 0, "", -1);
        app().iLevel = 5;
        Contents p = show(contents(false, kid, 0));
        ((EditText) p.findViewById(R.id.feedbackField)).setText("네");
        click(p.findViewById(R.id.btnFeedbackWrite));
        // A one-character feedback is refused with the morethanone alert before anything is
        // stored.
        waitForAlert(text(R.string.morethanone));
        ((EditText) p.findViewById(R.id.feedbackField)).setText("잘 봤어요");
        click(p.findViewById(R.id.btnFeedbackWrite));
        waitFor("the feedback", () -> text(R.string.feedbackleft).equals(ShadowToast.getTextOfLatestToast()));
        // The exact line the push record must hold for a parent's feedback sent to staff, ending
        // with the student id and 1.
        assertTrue(Push.sent.contains("dopush_to_admin 2 6  " + kid + " 1"));
        // Modify puts the saved feedback back in the field, and the same Write button then saves
        // it as an edit, polled until column 5 holds the new text.
        click(p.findViewById(R.id.btnFeedbackModify));
        ((EditText) p.findViewById(R.id.feedbackField)).setText("정말 잘 봤어요");
        click(p.findViewById(R.id.btnFeedbackWrite));
        waitFor("the edit", () -> attr(DBHandler.SelectContents(API, 16, kid, true, -1), 0, 5).equals("정말 잘 봤어요"));
        assertFalse(student(kid, 8).isEmpty());

        // The same student's post is now opened by staff, who sees the parent's edited feedback
        // read-only; the reply panel is gone before any reply exists.
        staff(1, ADMIN_KEY);
        Contents s = show(contents(true, kid, 0));
        assertEquals("정말 잘 봤어요", ((TextView) s.findViewById(R.id.feedbackText)).getText().toString());
        assertEquals(View.GONE, s.findViewById(R.id.llFeedback2).getVisibility());
        ((EditText) s.findViewById(R.id.feedbackField2)).setText("고맙습니다");
        click(s.findViewById(R.id.btnFeedbackWrite2));
        waitFor("the reply", () -> Push.sent.contains("dopush 0 6  " + kid));
        click(s.findViewById(R.id.btnFeedbackModify2));
        assertEquals("고맙습니다", ((EditText) s.findViewById(R.id.feedbackField2)).getText().toString());
        ((EditText) s.findViewById(R.id.feedbackField2)).setText("늘 고맙습니다");
        click(s.findViewById(R.id.btnFeedbackWrite2));
        waitFor("the edited reply", () -> attr(DBHandler.SelectContents(API, 16, kid, true, -1), 0, 8).equals("늘 고맙습니다"));
        // Columns 2 and 13 of the feedback list hold the parent's text and the staff reply.
        String feedback = DBHandler.SelectFeedbackWithSecurity(API, INSTITUTE, true, 16, "", -1, ADMIN_KEY);
        assertEquals("정말 잘 봤어요", attr(feedback, 0, 2));
        assertEquals("늘 고맙습니다", attr(feedback, 0, 13));

        confirm(s.findViewById(R.id.btnFeedbackDelete2));
        waitFor("the reply gone", () -> attr(DBHandler.SelectContents(API, 16, kid, true, -1), 0, 8).isEmpty());
        // Sets the parent level again before acting on the parent's screen p, which is still open.
        app().iLevel = 5;
        confirm(p.findViewById(R.id.btnFeedbackDelete));
        waitFor("the feedback gone", () -> attr(DBHandler.SelectContents(API, 16, kid, true, -1), 0, 5).isEmpty());
        // Once its feedback is deleted, the parent's write area is visible again.
        assertEquals(View.VISIBLE, p.findViewById(R.id.llWrite).getVisibility());
    }

    @Test
    public void feedbackAndAReplyWithQuotesAreShownAndEditedAsTyped() throws Exception {
        DBHandler.InsertContent(API, kid, INSTITUTE, -1, HELLO, "2024-03-02 10:00:00", "../../../nophoto.jpg", 0, 0, 0, "", -1);
        app().iLevel = 5;
        Contents p = show(contents(false, kid, 0));
        ((EditText) p.findViewById(R.id.feedbackField)).setText("it's C:\\");
        click(p.findViewById(R.id.btnFeedbackWrite));
        // The toast count marks each finished save: 1 after the write, 2 after the resave, 3 after
        // the staff reply, so the text checks run only once the save is done.
        waitFor("the feedback", () -> ShadowToast.shownToastCount() == 1);
        assertEquals("it's C:\\", ((TextView) p.findViewById(R.id.feedbackText)).getText().toString());
        click(p.findViewById(R.id.btnFeedbackModify));
        assertEquals("it's C:\\", ((EditText) p.findViewById(R.id.feedbackField)).getText().toString());
        click(p.findViewById(R.id.btnFeedbackWrite));
        waitFor("the resaved feedback", () -> ShadowToast.shownToastCount() == 2);
        // The apostrophe and backslash reach the store unchanged, even after the feedback is
        // loaded back into the field and resaved.
        assertEquals("it's C:\\", attr(DBHandler.SelectContents(API, 16, kid, true, -1), 0, 5));

        staff(1, ADMIN_KEY);
        Contents s = show(contents(true, kid, 0));
        ((EditText) s.findViewById(R.id.feedbackField2)).setText("that's it");
        click(s.findViewById(R.id.btnFeedbackWrite2));
        waitFor("the reply", () -> ShadowToast.shownToastCount() == 3);
        assertEquals("that's it", ((TextView) s.findViewById(R.id.feedbackText2)).getText().toString());
        click(s.findViewById(R.id.btnFeedbackModify2));
        assertEquals("that's it", ((EditText) s.findViewById(R.id.feedbackField2)).getText().toString());
    }

    /**
     * Opens the report popup and fires the chosen item through the listener the shadow recorded,
     * then idles so the work it posts runs.
     */
    private static void menu(Contents c, int item) {
        click(c.findViewById(R.id.report));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    @Test
    public void aParentReportsHidesAndUnhidesAPost() {
        app().iLevel = 5;
        // The parent's student id is put in the app's preferences before the screen opens.
        app().getSharedPreferences("BUCHOEONANIS575", Context.MODE_PRIVATE).edit().putString("myStudentID", "" + kid).commit();
        DBHandler.InsertContent(API, kid, INSTITUTE, -1, HELLO, "2024-03-02 10:00:00", "../../../nophoto.jpg", 0, 0, 0, "", -1);
        Contents c = show(contents(false, kid, 0));
        menu(c, R.id.action_report1);
        assertEquals("신고하였습니다.", ShadowToast.getTextOfLatestToast());
        waitFor("the report", () -> Db.count("SELECT reported FROM content") == 1);

        // For a parent this item hides the post rather than deleting it: column 12 goes to "1",
        // and the same item on the reopened hidden post sets it back to "0".
        menu(c, R.id.action_delete1);
        waitFor("the hiding", c::isFinishing);
        assertTrue(shadowOf(c).getResultIntent().getBooleanExtra("bHideStatusChanged", false));
        assertEquals("1", attr(DBHandler.SelectContents(API, 16, kid, true, -1), 0, 12));

        Contents h = show(contents(false, kid, 0));
        // A hidden post opens with the deletion notice in place of its title.
        assertEquals("삭제 처리되었습니다.", title(h));
        menu(h, R.id.action_delete1);
        waitFor("the unhiding", h::isFinishing);
        assertEquals("0", attr(DBHandler.SelectContents(API, 16, kid, true, -1), 0, 12));
    }

    @Test
    public void thePostsTextIsCopied() {
        DBHandler.InsertContent(API, kid, INSTITUTE, -1, HELLO, "2024-03-02 10:00:00", "../../../nophoto.jpg", 0, 0, 0, "", -1);
        Contents c = show(contents(false, kid, 0));
        click(c.findViewById(R.id.btnCopy));
        ClipboardManager cb = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("안녕하세요", cb.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void theSmsShareTextCarriesAShortAddress() throws Exception {
        staff(1, ADMIN_KEY);
        String file = photoPost(kid, HELLO, 0xFFFF0000);
        Contents c = show(contents(true, kid, 0));
        confirm(c.findViewById(R.id.btnSMS));
        // The SMS text is inside the intent carried in EXTRA_INTENT, the target a chooser wraps,
        // rather than in the started intent itself.
        Intent send = shadowOf(c).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The single short_url row links the code in the message to the post's image directory and
        // first photo.
        Object[] url = Db.query("SELECT code, content_id, image_dir, file_name FROM short_url").get(0);
        assertEquals(text(R.string.hello) + text(R.string.app_name) + text(R.string.registrationinfo) + "http://s.example/" + url[0] + "\n",
                send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("/images/1/" + kid + " " + file, url[2] + " " + url[3]);
    }

    @Test
    public void staffDeleteAPostWithItsPhotos() throws Exception {
        staff(1, ADMIN_KEY);
        String file = photoPost(kid, HELLO, 0xFFFF0000, 0xFF0000FF);
        // Sets the student's read state so the check at the end shows it back at "0" once the post
        // is deleted.
        DBHandler.ResetStudentReadflag(API, "2024-03-02 10:00:00", 0, kid);
        Contents c = show(contents(true, kid, 0));
        confirm(c.findViewById(R.id.btnDelete));
        waitFor("the delete", c::isFinishing);
        assertTrue(shadowOf(c).getResultIntent().getBooleanExtra("bDeleted", false));
        // ContentsCount is 0 because this was the student's only post.
        assertEquals(0, shadowOf(c).getResultIntent().getIntExtra("ContentsCount", -1));
        assertEquals(0, rows(DBHandler.SelectContentsWithSave(API, 16, kid, true, -1)));
        // File removal finishes after the screen closes, so this polls until the first photo's
        // large and small copies and the second photo's large copy, stored with _1, are all gone.
        waitFor("the photos gone", () -> !stored("images/1/" + kid + "/large/" + file) && !stored("images/1/" + kid + "/small/" + file)
                && !stored("images/1/" + kid + "/large/" + file.replace(".jpg", "_1.jpg")));
        assertEquals("0", student(kid, 7));
    }

    @Test
    public void aPostAlreadyGoneIsNotDeleted() {
        staff(1, ADMIN_KEY);
        DBHandler.InsertContent(API, kid, INSTITUTE, -1, HELLO, "2024-03-02 10:00:00", "../../../nophoto.jpg", 0, 0, 0, "", -1);
        Contents c = show(contents(true, kid, 0));
        // The post is removed behind the open screen, so the delete that follows finds nothing:
        // the deletefail alert appears and the screen stays open.
        Db.update("DELETE FROM content");
        confirm(c.findViewById(R.id.btnDelete));
        waitForAlert(text(R.string.deletefail));
        assertFalse(c.isFinishing());
    }
}
