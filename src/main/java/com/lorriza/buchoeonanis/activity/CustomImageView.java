/*
 * matrix holds the picture's current transform and zoom its scale relative to the fitted picture,
 * 1 meaning fit. Every touch goes to the pinch detector first and to the tap, double tap and
 * scroll detector only while no pinch is in progress. zoomTo is the one place zoom changes: it
 * clamps the target to between 1 and MAX_ZOOM, refits or scales the matrix, and sends 5 or 6 only
 * when the zoom crosses 1. A new drawable or a new view size puts the picture back to fit.
 */
package com.lorriza.buchoeonanis.activity;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

// A zoomable picture. It sends its handler 0 for a tap, 5 when it is zoomed in (the pager then
// stops paging) and 6 when it is back to fitting the view. A double tap zooms in or back; two
// fingers pinch; one finger moves a zoomed picture.
public class CustomImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;
    private Handler handler;
    private float zoom = 1f;
    private final Matrix matrix = new Matrix();
    private final GestureDetector gestures;
    private final ScaleGestureDetector pinch;

    public CustomImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                send(0);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom above fit goes back to fit; at fit the picture doubles around the
                // tapped point.
                zoomTo(zoom > 1f ? 1f : 2f, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (zoom > 1f) {
                    // The scroll distances are the finger's movement since the last event, so the
                    // picture follows the finger; at fit size scrolling moves nothing.
                    matrix.postTranslate(-dx, -dy);
                    apply();
                }
                return true;
            }
        });
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // The scale factor is relative to the last pinch event, so it multiplies: zoom 2
                // and factor 1.1 give 2.2.
                zoomTo(zoom * d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                return true;
            }
        });
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    private void send(int what) {
        if (handler != null)
            handler.sendEmptyMessage(what);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The new picture starts at fit without sending 6, even if the old one was zoomed.
        zoom = 1f;
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Going through zoomTo refits the picture to the new size and sends 6 if it was zoomed.
        zoomTo(1f, 0, 0);
    }

    // Centres the whole picture in the view.
    private void fit() {
        Drawable d = getDrawable();
        // Before layout the view's width is 0, and some drawables have no intrinsic size;
        // onSizeChanged fits the picture once the view is laid out.
        if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0)
            return;
        matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
    }

    private void zoomTo(float to, float x, float y) {
        // Zoom 3.5 and a factor of 1.5 gives 5.25, clamped to 4.
        to = Math.max(1f, Math.min(MAX_ZOOM, to));
        boolean wasZoomed = zoom > 1f;
        if (to == 1f) {
            zoom = 1f;
            fit();
        } else {
            // The matrix already holds the old zoom, so it is scaled by the ratio: from 2 to 3 it
            // scales by 1.5 around (x, y).
            matrix.postScale(to / zoom, to / zoom, x, y);
            zoom = to;
            apply();
        }
        if (!wasZoomed && zoom > 1f)
            send(5);
        else if (wasZoomed && zoom == 1f)
            send(6);
    }

    private void apply() {
        setImageMatrix(matrix);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no picture the touch is not consumed and passes on to the parent.
        if (getDrawable() == null)
            return false;
        pinch.onTouchEvent(event);
        // Fingers of a pinch are kept from the other detector, so a pinch does not also pan or
        // tap.
        if (!pinch.isInProgress())
            gestures.onTouchEvent(event);
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }
}
