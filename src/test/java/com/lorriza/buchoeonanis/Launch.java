/*
 * Starts the backend, then finds which activity the app declares as its launcher by asking the
 * package manager for the MAIN/LAUNCHER intent limited to this package. It builds that activity
 * through its full start-up with the resolved intent. It then reads the laid-out decor view twice:
 * once depth-first through visibleText to collect on-screen strings, and once drawn onto a bitmap
 * of the view's own size. Both outputs depend on setup() having measured and laid out the window
 * first.
 */
package com.lorriza.buchoeonanis;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorriza.buchoeonanis.server.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

// The start of a run (mvn -q test -Dtest=Launch): the backend stand-in with its seed behind the
// proxy setting, then the manifest's launcher activity, whose visible text is printed and whose
// screen is drawn to target/screen.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        Backend.start();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match; if the manifest declares no launcher for this package the
        // list is empty and this throws instead of going on.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        // Makes the intent explicit, so the activity receives the same component name it was
        // resolved from.
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // asSubclass fails fast if the resolved name is not an Activity; setup() drives create,
        // start, resume and visibility so the views below are laid out.
        Activity screen = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main)
                .setup().get();
        View root = screen.getWindow().getDecorView();

        StringBuilder text = new StringBuilder();
        visibleText(root, text);
        System.out.println("== " + launcher.activityInfo.name + "\n" + text);

        // The size comes from the layout done by setup(); a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        // Creates target/ if the build has not made it yet, since FileOutputStream does not create
        // directories.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + png.getAbsolutePath());
    }

    private static void visibleText(View v, StringBuilder out) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!v.isShown())
            return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty field contributes its hint instead, so blank inputs still show what they
            // ask for; a null or empty hint adds nothing.
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0)
                out.append(s).append('\n');
        }
        // Children are visited in index order, so the printed lines follow the view tree
        // depth-first.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                visibleText(((ViewGroup) v).getChildAt(i), out);
    }
}
