package com.lorriza.buchoeonanis.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorriza.buchoeonanis.DBHandler;
import com.lorriza.buchoeonanis.Helper;
import com.lorriza.buchoeonanis.R;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * A bulletin board as the staff keep it: the institute's (BulletinListType 2, tab 2 of MainTab),
 * its menu board (20) or one class's (1, with DivisionID). Posts come 15 a page, kept (unsent)
 * ones marked; a full page ends in a "more" row that loads the next when it comes into view.
 * The write button opens Writing and a post opens Contents, both for this board; the menu board
 * is the institute's folder with bMenu. Whatever they return, the list is loaded anew.
 */
public class BulletinListAdmin extends Activity {
	private static final int WRITING = 0;
	private static final int CONTENT = 2;

	public ArrayList<ContentData> list = new ArrayList<ContentData>();
	public BulletinListAdapter listAdapter;
	public ListView mListView;
	public int myInstituteID = -1;
	public int listType = 2;
	public int divisionID = -1;
	int myManagerID = -1;
	boolean bMenu = false;
	private int contentID = 0, oldContentID = 0;
	Thread mThread = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainlist);

		Intent intent = getIntent();
		myInstituteID = intent.getIntExtra("InstituteID", -1);
		listType = intent.getIntExtra("BulletinListType", 2);
		divisionID = intent.getIntExtra("DivisionID", -1);
		myManagerID = intent.getIntExtra("ManagerID", -1);
		bMenu = listType == 20;

		TextView header = (TextView) findViewById(R.id.name);
		if (bMenu)
			header.setText(getResources().getString(R.string.menuboard));
		else if (listType == 2)
			header.setText(getResources().getString(R.string.bulletinphoto));
		else
			header.setText(intent.getStringExtra("DivisionName") + " " + getResources().getString(R.string.divisionphoto));

		findViewById(R.id.btnWriting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(BulletinListAdmin.this, Writing.class);
				i.putExtra("InstituteID", myInstituteID);
				i.putExtra("BulletinListType", bMenu ? 2 : listType);
				i.putExtra("DivisionID", divisionID);
				i.putExtra("bMenu", bMenu);
				i.putExtra("ManagerID", myManagerID);
				startActivityForResult(i, WRITING);
			}
		});

		mListView = (ListView) findViewById(R.id.iv_member);
		listAdapter = new BulletinListAdapter(this, list);
		mListView.setAdapter(listAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				ContentData dt = list.get(pos);
				if (dt.bMore)
					return;
				Intent intent = new Intent(BulletinListAdmin.this, Contents.class);
				intent.putExtra("BulletinListType", bMenu ? 2 : listType);
				intent.putExtra("DivisionID", divisionID);
				intent.putExtra("bMenu", bMenu);
				intent.putExtra("ContentID", dt.contentID);
				intent.putExtra("StudentID", -1);
				intent.putExtra("InstituteID", myInstituteID);
				intent.putExtra("Title", dt.title);
				intent.putExtra("Date_Time", dt.datetime);
				intent.putExtra("FileName", dt.fileName);
				intent.putExtra("ViewCount", dt.review);
				intent.putExtra("Index", pos);
				intent.putExtra("ContentType", dt.ContentType);
				intent.putExtra("MorePicCount", dt.morePicCount);
				intent.putExtra("Atc", dt.atc);
				intent.putExtra("IsSent", dt.isSent);
				startActivityForResult(intent, CONTENT);
			}
		});

		startThread();
	}

	public void reload() {
		list.clear();
		listAdapter.notifyDataSetChanged();
		contentID = 0;
		oldContentID = 0;
		findViewById(R.id.loading).setVisibility(View.VISIBLE);
		startThread();
	}

	public void startThread() {
		mThread = new Thread(initialization);
		mThread.setDaemon(true);
		mThread.start();
	}

	@Override
	public void onDestroy() {
		if (mThread != null && mThread.isAlive())
			mThread.interrupt();
		ImageDownloader imageDownloader = ImageDownloader.getInstance();
		if (imageDownloader != null)
			imageDownloader.stopDownload();
		super.onDestroy();
	}

	private Runnable initialization = new Runnable() {
		@Override
		public void run() {
			boolean bFirst = list.size() <= 0;
			String result = DBHandler.SelectBulletinContentsWithSave("http://api.example", 16, listType,
					listType == 1 ? divisionID : myInstituteID, bFirst, contentID);
			handler.sendMessage(Message.obtain(handler, 0, result));
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			setContentList((String) msg.obj);
		}
	};

	// Rows: a0 contentID, a1 title, a2 date and time, a3 file name, a4 ContentType, a5 views,
	// a6 more pictures, a7 attachment, a8 sender, a9 isSent.
	public void setContentList(String aData) {
		findViewById(R.id.loading).setVisibility(View.GONE);
		if (aData == "") {
			new AlertDialogBuilder(BulletinListAdmin.this).setTitle("Warning")
					.setMessage(getResources().getString(R.string.networkfail))
					.setPositiveButton(getResources().getString(R.string.confirm), null).show();
			return;
		}
		NodeList items = Helper.getXMLNodeList(aData);
		if (items == null)
			return;

		int len = items.getLength();
		// A full page of 16 rows means more remain: show 15 and a "more" row.
		boolean bListAdd = len == 16;
		if (bListAdd)
			len = 15;
		if (list.size() > 0 && list.get(list.size() - 1).bMore)
			list.remove(list.size() - 1);
		int first = list.size();

		for (int i = 0; i < len; ++i) {
			NamedNodeMap oAttr = items.item(i).getAttributes();
			ContentData mData = new ContentData(Integer.parseInt(oAttr.item(0).getNodeValue()),
					oAttr.item(1).getNodeValue(), oAttr.item(2).getNodeValue(), oAttr.item(3).getNodeValue(),
					Integer.parseInt(oAttr.item(5).getNodeValue()), Integer.parseInt(oAttr.item(4).getNodeValue()), "",
					Integer.parseInt(oAttr.item(6).getNodeValue()), Integer.parseInt(oAttr.item(9).getNodeValue()));
			mData.atc = oAttr.item(7).getNodeValue();
			mData.sender = oAttr.item(8).getNodeValue();
			list.add(mData);
			contentID = mData.contentID;
		}
		if (bListAdd)
			list.add(new ContentData(0, "", "", "", 0, 0, "", true, 0));
		listAdapter.notifyDataSetChanged();

		ImageDownloader imageDownloader = ImageDownloader.getInstance();
		for (int i = first; i < first + len; ++i) {
			String url = "http://images.example/imagebackup/images/" + myInstituteID + "/Bulletin/"
					+ (listType == 1 ? "" + divisionID : "All") + "/small/" + list.get(i).fileName;
			imageDownloader.addQueue(new ImageDownloader.ImageVO(url, this, i, imageHandler));
		}
	}

	public Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj == null || msg.what >= list.size())
				return;
			list.get(msg.what).bitmap = (Bitmap) msg.obj;
			listAdapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK)
			reload();
	}

	public class BulletinListAdapter extends ArrayAdapter<ContentData> {
		LayoutInflater mLi;

		public BulletinListAdapter(Activity context, ArrayList<ContentData> items) {
			super(context, 0, items);
			mLi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			ContentData dt = getItem(pos);
			if (v == null)
				v = mLi.inflate(R.layout.mainlist_item, parent, false);

			if (dt.bMore) {
				v.findViewById(R.id.layout_item).setVisibility(View.GONE);
				v.findViewById(R.id.layout_more).setVisibility(View.VISIBLE);
				// The "more" row has come into view: load the next page once.
				if (oldContentID != contentID) {
					oldContentID = contentID;
					startThread();
				}
				return v;
			}
			v.findViewById(R.id.layout_item).setVisibility(View.VISIBLE);
			v.findViewById(R.id.layout_more).setVisibility(View.GONE);

			TextView text = (TextView) v.findViewById(R.id.tv_text);
			if (dt.title.startsWith(getResources().getString(R.string.movieupdate)))
				text.setText(dt.title.substring(dt.title.indexOf("----------") + 12));
			else if (dt.title.indexOf("\n\n") >= 0)
				text.setText(dt.title.substring(0, dt.title.indexOf("\n\n")));
			else
				text.setText(dt.title);

			((TextView) v.findViewById(R.id.cal_text)).setText(dt.datetime.substring(0, 10));
			((TextView) v.findViewById(R.id.hit_text)).setText(getResources().getString(R.string.views) + dt.review);
			((TextView) v.findViewById(R.id.writing)).setText(dt.sender.length() > 0
					? dt.sender + " " + getResources().getString(R.string.teacher) : "");
			v.findViewById(R.id.save_indicator).setVisibility(dt.isSent == 1 ? View.GONE : View.VISIBLE);
			((ThumbnailView) v.findViewById(R.id.iv_img)).setThumbnailImage(pos,
					dt.bitmap == null ? null : new BitmapDrawable(getResources(), dt.bitmap));
			return v;
		}
	}
}
