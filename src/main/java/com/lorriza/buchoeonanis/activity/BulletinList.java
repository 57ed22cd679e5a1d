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

import com.lorriza.buchoeonanis.AndromedaApplication;
import com.lorriza.buchoeonanis.DBHandler;
import com.lorriza.buchoeonanis.Helper;
import com.lorriza.buchoeonanis.R;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * The bulletins a parent reads: the posts of the child's class (ToALL false), of the whole
 * institute (ToALL true) or of the menu board (bMenuList). Pages of 15 posts; a full page ends in
 * a "more" row, and the next page loads when that row scrolls into view. A post opens in Contents.
 * BulletinListAdmin is the staff's board: the same list in other layouts, with the methods marked
 * "Each board" below made its own.
 */
public class BulletinList extends Activity {
	/**
	 * Request code for Contents; it must differ from BulletinListAdmin's WRITING (0).
	 */
	static final int CONTENT = 2;

	public ArrayList<ContentData> list = new ArrayList<ContentData>();
	public BulletinListAdapter listAdapter;
	public ListView mListView;
	public String studentName = "";
	public String studentKey = "";
	public String divisionName = "";
	public int studentID = -1;
	public int divisionID = -1;
	public int myInstituteID = -1;
	public boolean bToAll = false;
	public boolean bMenu = false;
	/**
	 * contentID is the id of the last post loaded, which is the cursor for the next page.
	 * oldContentID is the cursor a "more" row last started a load for. A row drawn many times
	 * therefore starts one load per page. Both go back to 0 on reload.
	 */
	private int contentID = 0, oldContentID = 0;
	private final int layout, itemLayout, headerID;
	AndromedaApplication myApp = null;
	Thread mThread = null;

	/**
	 * Android builds the activity through this no-argument constructor, so each board needs its
	 * own that passes its layouts on.
	 */
	public BulletinList() {
		this(R.layout.groupnews, R.layout.groupnews_item, R.id.header);
	}

	BulletinList(int layout, int itemLayout, int headerID) {
		this.layout = layout;
		this.itemLayout = itemLayout;
		this.headerID = headerID;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (AndromedaApplication) getApplication();
		// Must run before the header below, whose text depends on bMenu, bToAll and divisionName.
		readExtras(getIntent());
		setContentView(layout);

		TextView header = (TextView) findViewById(headerID);
		if (bMenu)
			header.setText(getResources().getString(R.string.menuboard));
		else if (bToAll)
			header.setText(getResources().getString(R.string.bulletinphoto));
		else
			header.setText(divisionName + " " + getResources().getString(R.string.divisionphoto));

		mListView = (ListView) findViewById(R.id.iv_member);
		listAdapter = new BulletinListAdapter(this, list);
		mListView.setAdapter(listAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				ContentData dt = list.get(pos);
				// The "more" row is not a post. Its page loads when it is drawn, not when it is
				// tapped.
				if (dt.bMore)
					return;

				Intent intent = new Intent(BulletinList.this, Contents.class);
				// Contents reads the folder and the delete target from these three.
				intent.putExtra("BulletinListType", bToAll ? 2 : 1);
				intent.putExtra("DivisionID", divisionID);
				intent.putExtra("bMenu", bMenu);
				intent.putExtra("ContentID", dt.contentID);
				intent.putExtra("StudentID", studentID);
				intent.putExtra("InstituteID", myInstituteID);
				intent.putExtra("Title", dt.title);
				intent.putExtra("Date_Time", dt.datetime);
				intent.putExtra("FileName", dt.fileName);
				intent.putExtra("ViewCount", dt.review);
				// Returned with the result so onResultOK can find this row again.
				intent.putExtra("Index", pos);
				intent.putExtra("ContentType", dt.ContentType);
				intent.putExtra("MorePicCount", dt.morePicCount);
				intent.putExtra("Atc", dt.atc);
				putFlagExtra(intent, dt);
				startActivityForResult(intent, CONTENT);
			}
		});

		// This first page already holds what a push for this board flagged.
		takePush();
		startThread();
	}

	// Each board: the extras its caller hands it.
	void readExtras(Intent intent) {
		studentName = intent.getStringExtra("StudentName");
		studentKey = intent.getStringExtra("StudentKey");
		studentID = intent.getIntExtra("StudentID", -1);
		divisionID = intent.getIntExtra("DivisionID", -1);
		divisionName = intent.getStringExtra("DivisionName");
		myInstituteID = intent.getIntExtra("InstituteID", -1);
		bToAll = intent.getBooleanExtra("ToALL", false);
		bMenu = intent.getBooleanExtra("bMenuList", false);
	}

	// Each board: the row's flag (see readFlag) as Contents reads it.
	void putFlagExtra(Intent intent, ContentData dt) {
		intent.putExtra("bHidden", dt.bHidden);
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume also runs right after onCreate. The flag was already taken there, so the first
		// page is not loaded twice.
		if (takePush())
			reload();
	}

	// Each board: takes the flag a push for this board set (the menu board gets no push).
	boolean takePush() {
		boolean pushed = false;
		// The menu board reads neither flag. Each flag is cleared as it is read, so one push
		// reloads once.
		if (!bMenu && bToAll) {
			pushed = myApp.bRefreshBulletinToAll;
			myApp.bRefreshBulletinToAll = false;
		} else if (!bMenu) {
			pushed = myApp.bRefreshBulletin;
			myApp.bRefreshBulletin = false;
		}
		return pushed;
	}

	public void reload() {
		// The list is emptied before the thread starts because the thread asks for the newest page
		// exactly when the list is empty.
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
			// The first page is requested when nothing is listed; otherwise the page after the
			// last loaded post.
			String result = selectPage(list.size() <= 0, contentID);
			// The reply goes through the handler so the list and its views change only on the main
			// thread.
			handler.sendMessage(Message.obtain(handler, 0, result));
		}
	};

	// Each board: its server call for up to 16 rows after lastID (from the newest if bFirst).
	String selectPage(boolean bFirst, int lastID) {
		// Types are 20 menu, 2 institute and 1 class. Only a class board is queried by divisionID.
		// 16 rows are asked for so that a 16th row tells whether more remain.
		int listType = bMenu ? 20 : bToAll ? 2 : 1;
		return DBHandler.SelectBulletinContents("http://api.example", 16, listType,
				listType == 1 ? divisionID : myInstituteID, studentID, bFirst, lastID);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			setContentList((String) msg.obj);
		}
	};

	// Rows: a0 contentID, a1 title, a2 date and time, a3 file name, a4 ContentType, a5 views,
	// a6 more pictures, a7 attachment, a8 sender, a9 the board's flag (readFlag).
	public void setContentList(String aData) {
		// The spinner hides whatever the reply was.
		findViewById(R.id.loading).setVisibility(View.GONE);
		if (aData == "") {
			new AlertDialogBuilder(this).setTitle("Warning")
					.setMessage(getResources().getString(R.string.networkfail))
					.setPositiveButton(getResources().getString(R.string.confirm), null).show();
			return;
		}

		NodeList items = Helper.getXMLNodeList(aData);
		// A reply that cannot be parsed changes nothing and shows no warning.
		if (items == null)
			return;

		int len = items.getLength();
		// A full page of 16 rows means more remain: show 15 and a "more" row.
		boolean bListAdd = len == 16;
		if (bListAdd)
			len = 15;

		// The old "more" row is dropped so it stays last. first is then the index of the first new
		// row, used for thumbnails below.
		if (list.size() > 0 && list.get(list.size() - 1).bMore)
			list.remove(list.size() - 1);
		int first = list.size();

		for (int i = 0; i < len; ++i) {
			NamedNodeMap oAttr = items.item(i).getAttributes();
			// Attributes are read by position, not name, so the server's order must match the list
			// above. Note that a5 is passed before a4.
			ContentData mData = new ContentData(Integer.parseInt(oAttr.item(0).getNodeValue()),
					oAttr.item(1).getNodeValue(), oAttr.item(2).getNodeValue(), oAttr.item(3).getNodeValue(),
					Integer.parseInt(oAttr.item(5).getNodeValue()), Integer.parseInt(oAttr.item(4).getNodeValue()), "",
					Integer.parseInt(oAttr.item(6).getNodeValue()));
			mData.atc = oAttr.item(7).getNodeValue();
			mData.sender = oAttr.item(8).getNodeValue();
			readFlag(mData, Integer.parseInt(oAttr.item(9).getNodeValue()));
			mData.divisionID = divisionID;
			list.add(mData);
			// Ends as the last row's id, the cursor for the next page.
			contentID = mData.contentID;
		}

		if (bListAdd)
			list.add(new ContentData(0, "", "", "", 0, 0, "", true, 0));

		listAdapter.notifyDataSetChanged();

		ImageDownloader imageDownloader = ImageDownloader.getInstance();
		// Only the rows just added are queued. The list index goes with each image and comes back
		// as msg.what. A class board's folder is its divisionID; the institute and menu boards use
		// "All". For example, institute 7 and class 3 give ".../images/7/Bulletin/3/small/" plus
		// the file name.
		for (int i = first; i < first + len; ++i) {
			String url = "http://images.example/imagebackup/images/" + myInstituteID + "/Bulletin/"
					+ (bToAll ? "All" : "" + divisionID) + "/small/" + list.get(i).fileName;
			imageDownloader.addQueue(new ImageDownloader.ImageVO(url, this, i, imageHandler));
		}
	}

	// Each board: a9, here whether the post is hidden for this child.
	void readFlag(ContentData dt, int flag) {
		// Any positive a9 hides the post.
		dt.bHidden = flag > 0;
	}

	public Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A null bitmap, or an index past the list's end, is ignored.
			if (msg.obj == null || msg.what >= list.size())
				return;
			ContentData data = list.get(msg.what);
			// Kept on the row so getView draws it when the row is shown again.
			data.bitmap = (Bitmap) msg.obj;
			// Recycled row views show other rows, so only a visible view still holding this index
			// is updated.
			for (int j = 0; j < mListView.getChildCount(); j++) {
				ThumbnailView iv = (ThumbnailView) mListView.getChildAt(j).findViewById(R.id.iv_img);
				if (iv != null && iv.getDataIndex() == msg.what)
					iv.setThumbnailImage(msg.what, new BitmapDrawable(getResources(), data.bitmap));
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK)
			onResultOK(requestCode, data);
	}

	// Each board: Contents hands back the post's views, or that it was hidden or shown (a fresh list).
	void onResultOK(int requestCode, Intent data) {
		if (requestCode != CONTENT || data == null)
			return;

		// Hiding or showing a post reloads the whole list. Otherwise only the view count of the
		// row at Index changes, and the old count stays if none is returned.
		if (data.getBooleanExtra("bHideStatusChanged", false)) {
			reload();
		} else {
			int index = data.getIntExtra("Index", -1);
			if (index >= 0 && index < list.size()) {
				list.get(index).review = data.getIntExtra("ViewCount", list.get(index).review);
				listAdapter.notifyDataSetChanged();
			}
		}
	}

	public class BulletinListAdapter extends ArrayAdapter<ContentData> {
		LayoutInflater mLi;

		public BulletinListAdapter(Activity context, ArrayList<ContentData> aArrayList) {
			super(context, 0, aArrayList);
			mLi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			ContentData dt = getItem(pos);
			// A reused view may have been a "more" row or a post, so both branches set both
			// layouts' visibility.
			if (v == null)
				v = mLi.inflate(itemLayout, parent, false);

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
			if (dt.bHidden)
				text.setText("숨기기 처리되었습니다.");
			else if (dt.title.startsWith(getResources().getString(R.string.movieupdate)))
				text.setText(dt.title.substring(dt.title.indexOf("----------") + 12));
			else if (dt.title.indexOf("\n\n") >= 0)
				text.setText(dt.title.substring(0, dt.title.indexOf("\n\n")));
			else
				text.setText(dt.title);

			((TextView) v.findViewById(R.id.cal_text)).setText(dt.datetime.substring(0, 10));
			((TextView) v.findViewById(R.id.hit_text)).setText(getResources().getString(R.string.views) + dt.review);
			((TextView) v.findViewById(R.id.writing)).setText(dt.sender.length() > 0
					? dt.sender + " " + getResources().getString(R.string.teacher) : "");

			ThumbnailView iv = (ThumbnailView) v.findViewById(R.id.iv_img);
			// pos ties the view to imageHandler's index. A null image clears a recycled view's old
			// picture.
			iv.setThumbnailImage(pos, dt.bitmap == null ? null : new BitmapDrawable(getResources(), dt.bitmap));
			iv.setVisibility(dt.bHidden ? View.GONE : View.VISIBLE);
			bindRow(v, dt);
			return v;
		}
	}

	// Each board: what its rows show besides the above (nothing here).
	void bindRow(View v, ContentData dt) {
	}
}
