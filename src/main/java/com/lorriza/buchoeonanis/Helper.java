/*
 * Groups static helpers that share no state apart from one random generator. Server replies are
 * parsed into their row elements, keys are random capital letters, and images live in a disk cache
 * under the app's cache directory. The cache path is derived from the image URL, each lookup
 * refreshes a file's modification time, and manageCache uses that time to drop the oldest-used
 * files once the total passes 50 MiB. searchImageCache checks the cache first and downloads only
 * on a miss, while uploadFile sends photos to the image server with HTTP PUT.
 */
package com.lorriza.buchoeonanis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;

// Shared helpers: the input filter's pattern, the server's XML replies, access keys, the image
// cache and the photo upload.
public class Helper {
    // A typed chunk that holds a quote or a backslash is refused by the input filters.
    public static final String SPECIAL_CHARACTERS = "(?s).*['\"\\\\].*";

    /**
     * An upload's URL is this base + destDir + fileName with no separator added, so destDir needs
     * its own trailing "/".
     */
    private static final String UPLOAD_URL = "http://images.example/imagebackup/";
    /**
     * 50 MiB, which is 52,428,800 bytes.
     */
    private static final long CACHE_LIMIT = 50L * 1024 * 1024;
    private static final int MAX_SIDE = 1600;
    private static final Random random = new Random();

    // The <row> elements of a server reply; null for no reply or one that is not XML.
    public static NodeList getXMLNodeList(String xml) {
        // Trimming also drops the "\n" that DBHandler appends and any whitespace before an XML
        // declaration, which the parser would reject.
        if (xml == null || xml.trim().length() == 0)
            return null;
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.trim().getBytes("UTF-8")));
            // Matches row elements at any depth; valid XML with no rows gives an empty list, not
            // null.
            return doc.getElementsByTagName("row");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Draws only the letters A to Z, so len 0 gives "".
     */
    public static String RandomStringZGenerator(int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++)
            sb.append((char) ('A' + random.nextInt(26)));
        return sb.toString();
    }

    public static String GetTime() {
        // Returns the time with a leading space and parentheses, ready to append; for example, at
        // 14:05 it gives " (14:05)".
        return new SimpleDateFormat(" (HH:mm)", Locale.KOREA).format(new Date());
    }

    public static void imageCopy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
    }

    // The cache keeps a file under the path it has on the server below "imagebackup/".
    private static File cacheFile(Context ctx, String url) {
        int i = url.indexOf("imagebackup/");
        String rel = i >= 0 ? url.substring(i + "imagebackup/".length()) : url.replaceFirst("^\\w+://", "");
        return new File(new File(ctx.getCacheDir(), "images"), rel);
    }

    public static boolean getCacheImageFileName(String url, Context ctx, String[] outPath) {
        File f = cacheFile(ctx, url);
        // A zero-length file counts as a miss.
        if (!f.isFile() || f.length() == 0)
            return false;
        // Touching the file marks it as recently used, which moves it to the safe end of
        // manageCache's ordering.
        f.setLastModified(System.currentTimeMillis());
        outPath[0] = f.getPath();
        return true;
    }

    public static boolean downloadToCache(String url, Context ctx, String[] outPath) {
        File f = cacheFile(ctx, url);
        // The download goes to a ".part" file and is renamed only when complete, so a half-written
        // image never appears under the name the cache looks up.
        File tmp = new File(f.getPath() + ".part");
        f.getParentFile().mkdirs();
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            if (con.getResponseCode() != 200)
                return false;
            try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                imageCopy(in, out);
            }
            if (!tmp.renameTo(f))
                return false;
            outPath[0] = f.getPath();
            return true;
        } catch (IOException e) {
            tmp.delete();
            return false;
        }
    }

    public static Bitmap searchImageCache(String url, Context ctx) {
        String[] path = new String[1];
        // The || short-circuits, so a download happens only on a cache miss; decodeFile can still
        // return null if the file is not an image.
        if (getCacheImageFileName(url, ctx, path) || downloadToCache(url, ctx, path))
            return BitmapFactory.decodeFile(path[0]);
        return null;
    }

    public static void deleteCacheFile(Context ctx, String relPath) {
        // relPath is relative to the images directory, in the same layout that cacheFile builds.
        new File(new File(ctx.getCacheDir(), "images"), relPath).delete();
    }

    // Keeps the image cache under its limit, dropping the files used longest ago.
    public static void manageCache(Context ctx) {
        java.util.List<File> files = new java.util.ArrayList<File>();
        collect(new File(ctx.getCacheDir(), "images"), files);
        File[] sorted = files.toArray(new File[0]);
        // Sorted newest first, so the running total covers the most recent files first. Once the
        // total passes the limit, that file and every older one are deleted, because total keeps
        // counting them. For example, files of 30, 15, 10 and 5 MiB reach totals of 30, 45, 55 and
        // 60, so the 10 and 5 MiB files are deleted.
        Arrays.sort(sorted, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        long total = 0;
        for (File f : sorted) {
            total += f.length();
            if (total > CACHE_LIMIT)
                f.delete();
        }
    }

    private static void collect(File dir, java.util.List<File> out) {
        File[] list = dir.listFiles();
        // listFiles returns null when the directory does not exist yet, for instance before the
        // first download.
        if (list == null)
            return;
        for (File f : list) {
            if (f.isDirectory())
                collect(f, out);
            else
                out.add(f);
        }
    }

    public static boolean uploadFile(String srcPath, String destDir, String fileName, boolean resize, boolean watermark) {
        return uploadFile(srcPath, destDir, fileName, resize, 0, watermark);
    }

    // Sends a photo as JPEG to destDir/fileName on the image server, scaled down when resize is
    // set, turned by rotateAngle degrees and marked in its corner when watermark is set.
    public static boolean uploadFile(String srcPath, String destDir, String fileName, boolean resize, int rotateAngle, boolean watermark) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating any pixels.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(srcPath, opts);
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = 1;
            // For example, with a 4000×3000 photo, 4000 and then 2000 are above 1600, so the
            // sample size ends at 4 and the image decodes at 1000×750.
            while (resize && Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > MAX_SIDE)
                opts.inSampleSize *= 2;
            Bitmap bm = BitmapFactory.decodeFile(srcPath, opts);
            // An unreadable file fails here, before any network traffic.
            if (bm == null)
                return false;
            // Multiples of 360, including 0, skip the matrix; the true filter argument smooths the
            // rotated pixels.
            if (rotateAngle % 360 != 0) {
                Matrix m = new Matrix();
                m.postRotate(rotateAngle);
                bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
            }
            if (watermark) {
                // A mutable copy is needed because Canvas can draw only on a mutable bitmap.
                bm = bm.copy(Bitmap.Config.ARGB_8888, true);
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(Color.argb(128, 255, 255, 255));
                // The mark is a tenth of the shorter side, at least 8 px. At 1000×750 the side is
                // 75, so a half-transparent white 150×75 box fills the bottom-right corner from
                // (850, 675).
                int side = Math.max(8, Math.min(bm.getWidth(), bm.getHeight()) / 10);
                new Canvas(bm).drawRect(bm.getWidth() - side * 2, bm.getHeight() - side, bm.getWidth(), bm.getHeight(), p);
            }
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

            HttpURLConnection con = (HttpURLConnection) new URL(UPLOAD_URL + destDir + fileName).openConnection();
            con.setDoOutput(true);
            con.setRequestMethod("PUT");
            con.setRequestProperty("Content-Type", "image/jpeg");
            try (OutputStream out = con.getOutputStream()) {
                out.write(jpeg.toByteArray());
            }
            // Only 200 counts as success; any other status, like any exception below, returns
            // false.
            return con.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }
}
