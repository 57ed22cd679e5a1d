/*
 * An EditText that draws a horizontal rule under each text line, filling the whole view height
 * even when there are only a few lines of text.
 */
package com.lorriza.buchoeonanis.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

public class LinedEditText extends EditText {

    private Rect mRect;
    private Paint mPaint;

    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        mRect = new Rect();
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setColor(0xFFE3DFD7);

    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Draws whichever count is larger, the lines that fit in the height or the lines of text.
        // Each rule sits one pixel below a baseline, starting at the first line and stepping by
        // getLineHeight.
        int count = getHeight() / getLineHeight();

        if (getLineCount() > count)
            count = getLineCount();

        Rect r = mRect;
        Paint paint = mPaint;
        int baseline = getLineBounds(0, r);

        for (int i = 0; i < count; i++) {

            canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, paint);
            baseline += getLineHeight();
        }

        super.onDraw(canvas);
    }
}
