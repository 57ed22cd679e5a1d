/*
 * An ImageView that remembers which data item it shows and whether a background image is currently
 * applied. The only way to change either is setThumbnailImage, so the two getters always reflect
 * its most recent call.
 */
package com.lorriza.buchoeonanis.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ThumbnailView extends ImageView {

	private int dataIndex = 0;
	/**
	 * True only when the last setThumbnailImage call received a non-null drawable; it starts
	 * false.
	 */
	private boolean bSetImage = false;
	
	public ThumbnailView(Context context) {
		super(context);
	}

	public ThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ThumbnailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Stores the index even when drawable is null. A null drawable clears the background (resource
	 * 0) and marks the view as having no image.
	 */
	public void setThumbnailImage(int dataIndex, Drawable drawable) {
		
		this.dataIndex = dataIndex;
    	
        if(drawable == null) {
    		setBackgroundResource(0);
    		bSetImage = false;
    	} else {
    		setBackgroundDrawable(drawable);
    		bSetImage = true;
    	}
	}
	
	public boolean getSetImage() {
		return bSetImage;
	}
	
	public int getDataIndex() {
		return dataIndex;
	}
	
}
