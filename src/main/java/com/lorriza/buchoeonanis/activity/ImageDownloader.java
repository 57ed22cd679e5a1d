package com.lorriza.buchoeonanis.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.lorriza.buchoeonanis.Helper;

import java.util.concurrent.LinkedBlockingQueue;

// The lists' picture loader: one worker fetches the queued pictures in turn through the image
// cache and answers each one's handler with what = its position and obj = the Bitmap (null when
// it could not be had). stopDownload drops what is queued and the answer of the one under way.
public class ImageDownloader {
    private static ImageDownloader instance;
    private final LinkedBlockingQueue<ImageVO> queue = new LinkedBlockingQueue<ImageVO>();
    /**
     * stopDownload bumps this. An item answers only if its stamp still matches, so the picture
     * already taken off the queue is dropped too.
     */
    private volatile int generation = 0;

    public static class ImageVO {
        final String url;
        final Context owner;
        final int position;
        final Handler handler;
        int generation;

        public ImageVO(String url, Context owner, int position, Handler handler) {
            this.url = url;
            this.owner = owner;
            this.position = position;
            this.handler = handler;
        }
    }

    /**
     * Made once, on first use. The constructor starts the single worker, so all callers share one
     * queue and one thread.
     */
    public static synchronized ImageDownloader getInstance() {
        if (instance == null)
            instance = new ImageDownloader();
        return instance;
    }

    private ImageDownloader() {
        Thread worker = new Thread(this::work, "ImageDownloader");
        // As a daemon the worker never keeps the process alive.
        worker.setDaemon(true);
        worker.start();
    }

    public void addQueue(ImageVO vo) {
        // Stamped with the generation current when it is queued.
        vo.generation = generation;
        queue.add(vo);
    }

    public void stopDownload() {
        generation++;
        queue.clear();
    }

    private void work() {
        while (true) {
            ImageVO vo;
            try {
                // take blocks until something is queued. An interrupt ends the worker for good.
                vo = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            Bitmap bitmap = null;
            try {
                // Any failure leaves bitmap null, and the handler is still answered.
                bitmap = Helper.searchImageCache(vo.url, vo.owner.getApplicationContext());
            } catch (Exception e) {
                // answered with null
            }
            if (vo.generation == generation)
                vo.handler.sendMessage(vo.handler.obtainMessage(vo.position, bitmap));
        }
    }
}
