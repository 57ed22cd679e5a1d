// Stand-in for aws-android-sdk-s3's TransferUtility: an upload PUTs the file over http to
// http://<endpoint>/<bucket>/<key> on a worker thread and reports what really happened.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TransferUtility {
    private static int nextId = 1;
    private final AmazonS3 s3;

    /**
     * The context is ignored here, unlike the library, which uses it for its transfer service and
     * stored transfers.
     */
    public TransferUtility(AmazonS3 s3, Context context) {
        this.s3 = s3;
    }

    /**
     * Each upload is one unsigned plain-http PUT from a new thread, without the library's request
     * signing or multipart parts.
     */
    public TransferObserver upload(String bucket, String key, File file) {
        TransferObserver observer = new TransferObserver(nextId++);
        String endpoint = ((AmazonS3Client) s3).endpoint;
        new Thread(() -> {
            try {
                HttpURLConnection con = (HttpURLConnection) new URL("http://" + endpoint + "/" + bucket + "/" + key).openConnection();
                con.setDoOutput(true);
                con.setRequestMethod("PUT");
                long total = file.length(), sent = 0;
                con.setFixedLengthStreamingMode(total);
                try (InputStream in = new FileInputStream(file); OutputStream out = con.getOutputStream()) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        sent += n;
                        observer.progress(sent, total);
                    }
                }
                if (con.getResponseCode() != 200)
                    throw new IOException("HTTP " + con.getResponseCode());
                observer.state(TransferState.COMPLETED);
            } catch (Exception e) {
                observer.error(e);
            }
        }).start();
        return observer;
    }
}
