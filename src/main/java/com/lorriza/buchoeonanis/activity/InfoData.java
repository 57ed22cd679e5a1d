/*
 * Plain holder for one list entry: id, title, registration time text, picture URL, type, and an
 * icon bitmap that starts null.
 */
package com.lorriza.buchoeonanis.activity;

import android.graphics.Bitmap;

class InfoData {
	public int infoID; //정보의 ID
	public String title; //정보의 제목
	public String datetime; //정보등록시간
	public String url; //정보의 그림 URL
	public int infoType; //정보의 종류
	public Bitmap bitmap; //정보의 Icon

	/**
	 * The five-argument constructor sets this to false; the six-argument one takes it from the
	 * caller.
	 */
	public boolean bMore;
	
	public InfoData(int id, String t, String dt, String _url, int type) {
		infoID = id;
		title = t;
		datetime = dt;
		url = _url;
		infoType = type;
		bMore = false;
		bitmap = null;
	}

	public InfoData(int id, String t, String dt, String _url, int type, boolean more) {
		infoID = id;
		title = t;
		datetime = dt;
		url = _url;
		infoType = type;
		bMore = more;
		bitmap = null;
	}
	
}
