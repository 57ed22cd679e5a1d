/*
 * Exercises the picture viewer ImagePage as it is opened from a post, using PostTest's helpers to
 * seed a post with pictures and show it in Contents. The long test taps the post's picture, then
 * pages through the pictures, saves one to the public Pictures album and shares one through the
 * file provider. It then deletes one picture and hands the viewer's result back to the post
 * screen, checking the DB and the stored files. The shorter tests open the viewer on a post with
 * no stored record to check recreation and a failed delete.
 */
package com.lorriza.buchoeonanis.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorriza.buchoeonanis.DBHandler;
import com.lorriza.buchoeonanis.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class ImagePageTest extends PostTest {
    // Whether the pager's page for picture i shows its picture.
    private static boolean shown(ViewGroup pager, int i) {
        // Scans the pager's children because the pager only keeps some pages as child views. Page
        // i is found by its counter text, so picture 0 is "1/3". The method only fits
        // three-picture posts and returns false while the page is not yet built.
        for (int k = 0; k < pager.getChildCount(); k++) {
            View page = pager.getChildAt(k);
            if (((TextView) page.findViewById(R.id.ImgCount)).getText().toString().equals((i + 1) + "/3"))
                return ((ImageView) ((ViewGroup) page.findViewById(R.id.iv_detail_img)).getChildAt(0)).getDrawable() != null;
        }
        return false;
    }

    @Test
    public void aPostsPicturesArePagedSavedSharedAndOneDeleted() throws Exception {
        staff(1, ADMIN_KEY);
        // Saving a copy needs external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Seeds a post with three pictures, each one solid ARGB colour: red, blue, then green. The
        // post's main file name is returned.
        String file = photoPost(kid, "%EC%86%8C%ED%92%8D", 0xFFFF0000, 0xFF0000FF, 0xFF00FF00);
        Contents c = show(contents(true, kid, 0));
        View picture = c.findViewById(R.id.imgView);
        // A down and an up at the same point make a tap on the post's picture.
        picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // The viewer is started for a result with the large-size image URL, built from institute
        // 1, the child and the post's file name.
        Intent asked = shadowOf(c).getNextStartedActivityForResult().intent;
        assertEquals("http://images.example/imagebackup/images/1/" + kid + "/large/" + file, asked.getStringExtra("detail_image"));

        ImagePage p = Robolectric.buildActivity(ImagePage.class, asked).setup().get();
        CustomViewPager pager = p.findViewById(R.id.pager);
        waitFor("the first picture", () -> shown(pager, 0));
        // The second picture loads only once its page is selected, so it is waited for separately.
        pager.setCurrentItem(1);
        waitFor("the second picture", () -> shown(pager, 1));

        click(p.findViewById(R.id.btnSave));
        waitFor("the saved copy", () -> text(R.string.saved).equals(ShadowToast.getTextOfLatestToast()));
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), text(R.string.app_name));
        // Exactly one saved file ends up in the album folder named after the app.
        assertEquals(1, album.list().length);

        click(p.findViewById(R.id.btnShare));
        // Sharing goes through a chooser, so the real send intent is in EXTRA_INTENT. Its stream
        // is a file-provider URI for a temporary copy.
        Intent share = shadowOf(p).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.lorriza.buchoeonanis.fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().contains("temp_sns_image_1_"));

        // Deletes the picture on the current page, which is the second one.
        confirm(p.findViewById(R.id.btnDelete));
        waitFor("the delete", p::isFinishing);
        Intent result = shadowOf(p).getResultIntent();
        // After a delete, the main file name gains a "1" before ".jpg", so "x.jpg" becomes
        // "x1.jpg", and the count of extra pictures drops from 2 to 1.
        String renamed = file.replace(".jpg", "1.jpg"), dir = "images/1/" + kid + "/large/";
        assertEquals(renamed, result.getStringExtra("FileName"));
        assertEquals(1, result.getIntExtra("MorePicCount", 0));
        // Hands the viewer's result back to the post screen, as the system would when the viewer
        // finishes.
        shadowOf(c).receiveResult(asked, Activity.RESULT_OK, result);
        // In the saved contents, column 3 holds the main file name and column 7 the count of extra
        // pictures.
        String list = DBHandler.SelectContentsWithSave(API, 16, kid, true, -1);
        assertEquals(renamed, attr(list, 0, 3));
        assertEquals("1", attr(list, 0, 7));
        // Neither the old main file nor the old second picture, with the "_1" suffix, is left in
        // storage.
        assertFalse(stored(dir + file) || stored(dir + file.replace(".jpg", "_1.jpg")));
        Bitmap second = BitmapFactory.decodeFile(new File(backend.files, dir + renamed.replace(".jpg", "_1.jpg")).getPath());
        int px = second.getPixel(10, 10);
        // The new second picture, stored under the new name with "_1", is green: the green byte is
        // above 200 and the blue byte below 60. This shows the former third picture moved down and
        // the blue one was deleted.
        assertTrue((px >> 8 & 0xFF) > 200 && (px & 0xFF) < 60);

        // Back from the post screen passes the new file name on to its own caller.
        c.onBackPressed();
        assertEquals(renamed, shadowOf(c).getResultIntent().getStringExtra("FileName"));
    }

    // A viewer of a post's three pictures that the stand-in does not hold.
    private static Intent unknownPost() {
        // Two extra pictures plus the main one give a three-page viewer. etc_params carries the
        // ids and type that the delete request uses.
        return new Intent(app(), ImagePage.class).putExtra("detail_image", "http://images.example/imagebackup/a.jpg")
                .putExtra("MorePicCount", 2).putExtra("filename", "a.jpg").putExtra("etc_params", "&iid=1&aid=2&cid=3&ty=2");
    }

    @Test
    public void aRecreatedViewerKeepsItsPicturesAndDelete() {
        // setup() and then recreate(); after idle() the rebuilt viewer must still show the delete
        // button and all three pages.
        ImagePage p = Robolectric.buildActivity(ImagePage.class, unknownPost()).setup().recreate().get();
        idle();
        assertEquals(View.VISIBLE, p.findViewById(R.id.btnDelete).getVisibility());
        assertEquals(3, ((CustomViewPager) p.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void aFailedDeleteKeepsTheViewerOpen() {
        ImagePage p = Robolectric.buildActivity(ImagePage.class, unknownPost()).setup().get();
        // With no stored record the delete fails, so an alert is shown and the viewer does not
        // finish.
        confirm(p.findViewById(R.id.btnDelete));
        waitForAlert(text(R.string.deletefail));
        assertFalse(p.isFinishing());
    }
}
