package com.lorriza.buchoeonanis.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.lorriza.buchoeonanis.AppTest;
import com.lorriza.buchoeonanis.DBHandler;
import com.lorriza.buchoeonanis.Helper;
import com.lorriza.buchoeonanis.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

// What the post screens' tests share: a class with two students, the device's pictures and files
// (a content provider standing in for the media store and a document picker), and the extras the
// callers of Writing and Contents pass. Photos need real pixels: the pom runs every test with
// robolectric.graphicsMode=NATIVE (one mode keeps one sandbox, so one backend stand-in).
public abstract class PostTest extends AppTest {
    protected int div, kid, kid2;

    @Before
    public void classAndStudents() {
        DBHandler.InsertDivision(API, "%ED%95%B4%EB%8B%98%EB%B0%98", INSTITUTE);
        div = Integer.parseInt(attr(DBHandler.SelectDivisionInfoByInstitute(API, INSTITUTE, 1), 0, 0));
        DBHandler.InsertStudent(API, "KID001", "%EC%A7%80%EC%9A%B0", div, INSTITUTE);
        DBHandler.InsertStudent(API, "KID002", "%EB%AF%BC%EC%88%98", div, INSTITUTE);
        // The key lookup's answer has whitespace around the id, so it is trimmed before parsing.
        kid = Integer.parseInt(DBHandler.GetStudentIDByKey(API, "KID001").trim());
        kid2 = Integer.parseInt(DBHandler.GetStudentIDByKey(API, "KID002").trim());
        // pictures is static and outlives a test, so each test starts with no photos.
        Device.pictures.clear();
        // One provider class serves both authorities; query tells them apart.
        Robolectric.setupContentProvider(Device.class, "media");
        Robolectric.setupContentProvider(Device.class, "device.test");
    }

    // The device's pictures and the file a picker hands over (and the thread that last read it).
    public static class Device extends ContentProvider {
        static final List<String> pictures = new ArrayList<String>();
        static File document;
        static Thread reader;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The media authority lists the stored paths in the DATA column, in the order photo()
            // added them; the gallery grid keeps that order.
            if (uri.getAuthority().equals("media")) {
                MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
                for (String p : pictures)
                    c.addRow(new Object[]{p});
                return c;
            }
            // Any other authority is the picker: document must be set before a test queries or
            // opens it.
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[]{document.getName()});
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Kept so a test can check which thread read the picked file.
            reader = Thread.currentThread();
            return ParcelFileDescriptor.open(document, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    // A photo of the device's, one colour all over.
    protected static String photo(String name, int color) throws Exception {
        // The file goes under the app's external files dir, and into pictures so the gallery lists
        // it.
        File f = new File(app().getExternalFilesDir(null), name + ".jpg");
        // 300x200 of one colour, saved as a JPEG at quality 90.
        Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Device.pictures.add(f.getPath());
        return f.getPath();
    }

    // Taps a screen's button that opens the gallery, chooses the given photos in order and hands
    // the gallery's answer back.
    protected static void pick(Activity screen, int button, String... paths) {
        click(screen.findViewById(button));
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        CustomGalleryActivity g = Robolectric.buildActivity(CustomGalleryActivity.class, asked.intent).setup().get();
        GridView grid = g.findViewById(R.id.gridGallery);
        // A path's grid position is its index in pictures, so the paths must come from photo().
        // Clicks select them in the given order.
        for (String p : paths)
            grid.performItemClick(grid, Device.pictures.indexOf(p), 0);
        click(g.findViewById(R.id.btnGalleryOk));
        // The gallery's result is handed back by hand, then idle() lets the screen act on it.
        shadowOf(screen).receiveResult(asked.intent, shadowOf(g).getResultCode(), shadowOf(g).getResultIntent());
        idle();
    }

    // What MainList passes to write to one student.
    protected Intent toStudent(int sid, int managerID) {
        return new Intent(app(), Writing.class).putExtra("ContentsCount", 0).putExtra("SaveCount", 0)
                .putExtra("StudentName", "지우").putExtra("StudentID", sid).putExtra("InstituteID", INSTITUTE)
                .putExtra("ManagerID", managerID);
    }

    protected static Writing open(Intent i) {
        return Robolectric.buildActivity(Writing.class, i).setup().get();
    }

    // Types the text and taps send (or save), then waits for the screen to finish.
    protected static Writing send(Writing w, String text, int button) {
        ((android.widget.EditText) w.findViewById(R.id.title)).setText(text);
        click(w.findViewById(button));
        waitFor("the post to go", w::isFinishing);
        return w;
    }

    // What MainList passes to open row `row` of a student's list, read from the list as it reads it.
    protected Intent contents(boolean staff, int sid, int row) {
        String xml = staff ? DBHandler.SelectContentsWithSave(API, 16, sid, true, -1) : DBHandler.SelectContents(API, 16, sid, true, -1);
        // The staff list has IsSent at field 8, so the fields after it sit one further on:
        // Feedback2 at 9 not 8, bPar at 10 not 9, Atc at 11 not 10. Only parents' rows give the
        // hidden flag, at field 12.
        int at = staff ? 9 : 8;
        return new Intent(app(), Contents.class).putExtra("ContentID", Integer.parseInt(attr(xml, row, 0)))
                .putExtra("StudentID", sid).putExtra("InstituteID", INSTITUTE).putExtra("Title", attr(xml, row, 1))
                .putExtra("Date_Time", attr(xml, row, 2)).putExtra("FileName", attr(xml, row, 3))
                .putExtra("ViewCount", Integer.parseInt(attr(xml, row, 4))).putExtra("Index", row)
                .putExtra("ContentsCount", 1).putExtra("SaveCount", 0).putExtra("ContentType", Integer.parseInt(attr(xml, row, 6)))
                .putExtra("Feedback", attr(xml, row, 5)).putExtra("Feedback2", attr(xml, row, at))
                .putExtra("MorePicCount", Integer.parseInt(attr(xml, row, 7))).putExtra("Atc", attr(xml, row, at + 2))
                .putExtra("IsSent", staff ? Integer.parseInt(attr(xml, row, 8)) : 1).putExtra("bPar", Integer.parseInt(attr(xml, row, at + 1)))
                .putExtra("bHidden", !staff && attr(xml, row, 12).equals("1")).putExtra("isFirst", row == 0);
    }

    // A post to a student with photos of the given colours, put up as Writing puts them.
    protected String photoPost(int sid, String encTitle, int... colors) throws Exception {
        // The first photo keeps the name, the others get "_i". With three colours: ..._1.jpg and
        // ..._2.jpg, a more-picture count of 2 and Remake over 3 photos; Remake never takes more
        // than 4.
        String file = "2024_03_02_10_00_00_" + sid + ".jpg", dir = "images/1/" + sid + "/";
        DBHandler.InsertContent(API, sid, INSTITUTE, -1, encTitle, "2024-03-02 10:00:00", file, 0, colors.length - 1, 0, "", -1);
        for (int i = 0; i < colors.length; i++)
            Helper.uploadFile(photo("p" + i, colors[i]), dir + "large/", i == 0 ? file : file.replace(".jpg", "_" + i + ".jpg"), true, false);
        DBHandler.Remake(API, dir, Math.min(4, colors.length), file);
        return file;
    }

    // A field of a student's row in the staff's student list.
    protected static String student(int sid, int pos) {
        String xml = DBHandler.SelectInstitutesInfoData(API, INSTITUTE, false, ADMIN_KEY, 1);
        // Field 1 is the student's id; the result is null when the student is not in the list.
        for (int i = 0; i < rows(xml); i++)
            if (attr(xml, i, 1).equals(String.valueOf(sid)))
                return attr(xml, i, pos);
        return null;
    }

    protected static Contents show(Intent i) {
        Contents c = Robolectric.buildActivity(Contents.class, i).setup().get();
        // Setup returns before the post is loaded; the loading view leaving marks the end.
        waitFor("the post", () -> c.findViewById(R.id.loading).getVisibility() != View.VISIBLE);
        return c;
    }

    protected static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.title)).getText().toString();
    }

    // Whether the backend holds a file under the path the app reads it from ("images/1/2/x.jpg").
    protected boolean stored(String path) {
        // Paths are relative to the backend's file root.
        return new File(backend.files, path).isFile();
    }
}
