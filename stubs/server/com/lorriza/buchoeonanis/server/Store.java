// Part of the backend stand-in (see Backend): the uploaded files, kept under the paths the app
// reads them from. A photo put into a ".../large/" folder also gets the screen-sized copy beside
// that folder and the thumbnail in ".../small/" that the lists show.
package com.lorriza.buchoeonanis.server;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

public class Store {
    private static final String BUCKET = "/b2datastorage/";

    // "/imagebackup/images/1/x.jpg" and "/images/1/x.jpg" both name images/1/x.jpg; the S3
    // bucket is served at /storage/.
    static String key(String path) {
        if (path.startsWith("/imagebackup/"))
            path = path.substring("/imagebackup".length());
        else if (path.startsWith(BUCKET))
            path = "/storage/" + path.substring(BUCKET.length());
        return path.replaceAll("^/+", "");
    }

    static File file(File root, String path) throws IOException {
        File f = new File(root, key(path)).getCanonicalFile();
        if (!f.getPath().startsWith(root.getCanonicalPath() + File.separator))
            throw new IOException("outside the store: " + path);
        return f;
    }

    static byte[] read(File root, String path) throws IOException {
        File f = file(root, path);
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    static void write(File root, String path, byte[] body) throws IOException {
        File f = file(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), body);
        if (f.getParentFile().getName().equals("large"))
            remake(f);
    }

    // Writes the screen-sized copy and the thumbnail of a photo kept in a "large" folder.
    public static void remake(File large) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(Files.readAllBytes(large.toPath())));
        if (img == null)
            return;
        File dir = large.getParentFile().getParentFile();
        scale(img, 800, new File(dir, large.getName()));
        scale(img, 200, new File(new File(dir, "small"), large.getName()));
    }

    private static void scale(BufferedImage img, int side, File to) throws IOException {
        double k = Math.min(1.0, side / (double) Math.max(img.getWidth(), img.getHeight()));
        int w = Math.max(1, (int) (img.getWidth() * k)), h = Math.max(1, (int) (img.getHeight() * k));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        to.getParentFile().mkdirs();
        ImageIO.write(out, "jpg", to);
    }

    static void clear(File root) {
        File[] list = root.listFiles();
        if (list == null)
            return;
        for (File f : list) {
            if (f.isDirectory())
                clear(f);
            f.delete();
        }
    }
}
