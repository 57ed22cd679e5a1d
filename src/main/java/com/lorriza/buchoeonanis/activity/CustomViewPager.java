package com.lorriza.buchoeonanis.activity;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.viewpager.widget.ViewPager;

// The picture pager: paging can be switched off while a picture is zoomed, and a tap on a page
// that shows no picture sends its handler 0, as a tap on a picture does.
public class CustomViewPager extends ViewPager {
    private boolean pagingEnabled = true;
    private Handler handler;
    private float downX, downY;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With paging off, touches are never taken from the page, so a zoomed picture keeps its
        // own pan and pinch gestures.
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_UP && handler != null) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            // A tap is an up within the touch slop of its down on both axes; a swipe moves further
            // and sends nothing.
            if (Math.abs(ev.getX() - downX) < slop && Math.abs(ev.getY() - downY) < slop)
                handler.sendEmptyMessage(0);
        }
        // With paging off the event is still consumed, so the down and up keep arriving here and
        // taps are still seen.
        return !pagingEnabled || super.onTouchEvent(ev);
    }
}
