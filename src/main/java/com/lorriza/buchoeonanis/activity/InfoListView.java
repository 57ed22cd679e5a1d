/*
 * Shows a scrollable list of information items of one type, loaded page by page from a server.
 * onCreate styles the screen from the InfoType extra and starts a daemon thread running
 * initialization. That thread fetches a page with setDownloadData and hands the XML text to
 * handler on the main thread. setContentList parses the rows into list, which InfoListAdapter
 * renders, and queues each new row's thumbnail with ImageDownloader, whose results come back
 * through imageHandler. infoID carries the last row ID as the paging cursor, and
 * startThreadMoreItem fetches the next page only when that cursor has moved.
 */
package com.lorriza.buchoeonanis.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorriza.buchoeonanis.AndromedaApplication;
import com.lorriza.buchoeonanis.DBHandler;
import com.lorriza.buchoeonanis.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class InfoListView extends Activity {
    public static MainList context;
    /**
     * Both stay -1 when the launching intent lacks the extra. infoType chooses the header styling
     * in onCreate, the period computation in setDownloadData and the type sent to the server.
     */
    public int myInstituteID = -1, infoType = -1;
    public ListView mListView;
    public InfoListAdapter listAdapter;
    public ArrayList<InfoData> list = null;
    private boolean bListAdd = false;
    /**
     * infoID holds the ID of the last row received and is sent with each request. oldInfoID is the
     * cursor value at the last startThreadMoreItem call, so repeated calls before a new page
     * arrives start no new request.
     */
    private int infoID = 0, oldInfoID = 0;
    AndromedaApplication myApp = null;
    Thread mThread = null;
    /**
     * Bound to the main thread's looper because it is created in onCreate; setListUpdate uses it
     * to run adapter refreshes there.
     */
    private Handler listHandler = null;

    /**
     * setDownloadData reads this as six digits, four for the year and two for the month. The
     * intent extra replaces it whenever an intent is present.
     */
    public String myInstituteStartDate = "201312";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myApp = (AndromedaApplication) this.getApplication();
        listHandler = new Handler();

        Intent i = getIntent();

        if (i != null) {
            myInstituteID = i.getIntExtra("InstituteID", myInstituteID);

            infoType = i.getIntExtra("InfoType", -1);

            // Without the extra this becomes null; setDownloadData reads it only when infoType is
            // 1.
            myInstituteStartDate = i.getStringExtra("InstituteStartDate");
        }

        setContentView(R.layout.mainlist);

        // In the shared mainlist layout only the centre image stays visible; the other header,
        // button and footer parts are hidden for this screen.
        findViewById(R.id.center_image).setVisibility(View.VISIBLE);
        findViewById(R.id.top_image).setVisibility(View.GONE);
        findViewById(R.id.bottom_layout).setVisibility(View.GONE);
        findViewById(R.id.btnLayout).setVisibility(View.GONE);
        findViewById(R.id.llayout).setVisibility(View.GONE);

        // Types 1 to 3 each set their own title string, background and centre picture; any other
        // type keeps the layout's defaults.
        if (infoType == 1) {
            TextView name = (TextView) findViewById(R.id.name);
            name.setText(getResources().getString(R.string.edumaterial));

            RelativeLayout backRel = (RelativeLayout) findViewById(R.id.r_back);
            backRel.setBackgroundResource(R.drawable.eduinfo_bg);

            ImageView center = (ImageView) findViewById(R.id.center_image);
            center.setBackgroundResource(R.drawable.eduinfo_pic);

        }
        else if (infoType == 2) {
            TextView name = (TextView) findViewById(R.id.name);
            name.setText(getResources().getString(R.string.eduinfo));

            RelativeLayout backRel = (RelativeLayout) findViewById(R.id.r_back);
            backRel.setBackgroundResource(R.drawable.apptip_bg);

            ImageView center = (ImageView) findViewById(R.id.center_image);
            center.setBackgroundResource(R.drawable.apptip_pic);
        }
        else if (infoType == 3) {
            TextView name = (TextView) findViewById(R.id.name);
            name.setText(getResources().getString(R.string.b2news));

            RelativeLayout backRel = (RelativeLayout) findViewById(R.id.r_back);
            backRel.setBackgroundResource(R.drawable.news_bg);

            ImageView center = (ImageView) findViewById(R.id.center_image);
            center.setBackgroundResource(R.drawable.news_pic);
        }

        mListView = (ListView) findViewById(R.id.iv_member);
        mListView.setDividerHeight(0);

        // The adapter holds this same list object, so rows added to list appear after
        // notifyDataSetChanged without building a new adapter.
        list = new ArrayList<InfoData>();
        listAdapter = new InfoListAdapter(this, list);

        mListView.setAdapter(listAdapter);

        // The download runs off the main thread, and as a daemon thread it does not keep the
        // process alive.
        mThread = new Thread(initialization);
        mThread.setDaemon(true);
        mThread.start();

    }

    private Runnable initialization = new Runnable() {

        @Override
        public void run() {

            // The downloaded text travels as msg.obj of message 0, so parsing and view changes in
            // setContentList run on the main thread.
            handler.sendMessage(Message.obtain(handler, 0, 0, 0, setDownloadData()));

        }
    };

    /**
     * Created while the activity object is constructed on the main thread, so its messages are
     * handled there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                // A page that arrives after the user left is dropped, so no dialog opens on a
                // finished activity.
                if (!isFinishing())
                    setContentList((String) msg.obj);

                break;
            }
        }
    };

    /**
     * Requests one page from the server and returns its raw XML text. isFull is true only while
     * list is empty, which marks a first request, and infoID is the cursor of the last row already
     * shown. period stays 1000 for every type except 1.
     */
    private String setDownloadData() {

        int period = 1000;
        boolean isFull = list.size() <= 0;

        if (infoType == 1) {
            // period is the number of months from the institute start date up to the server date
            int iInstitureStartDate, iServerDate;

            String sInstitureStartDate = myInstituteStartDate;
            String sServerDate;

            // Both dates become month counts, computed as year times 12 plus month, so subtracting
            // the counts gives a number of months.
            iInstitureStartDate =
                    Integer.parseInt(sInstitureStartDate.substring(0, 4)) * 12
                            + Integer.parseInt(sInstitureStartDate.substring(4, 6));

            sServerDate = DBHandler.GetTimeFromServer("http://dbserver1.schoolinfo.example");
            // Line breaks are stripped before splitting so that the second field parses as an
            // integer.
            sServerDate = sServerDate.replaceAll("\\n", "");

            String[] dateSplit = sServerDate.split("_");

            iServerDate =
                    Integer.parseInt(dateSplit[0]) * 12 + Integer.parseInt(dateSplit[1]);

            // Inclusive month count: a start two months before the server month gives period 3,
            // and the same month gives 1. A start after the server month would give zero or less,
            // so it is raised to 1.
            period = iServerDate - iInstitureStartDate + 1;
            if (period <= 0) {
                period = 1;
            }
        }

        return DBHandler.SelectInfoListByType("http://dbserver1.schoolinfo.example", period, infoType, isFull,
                        infoID);
    }

    /**
     * Turns one page of XML into InfoData rows appended to list, refreshes the list and queues
     * thumbnail downloads. An empty string means a failed request and shows a warning dialog
     * instead. Parse or format errors are only logged. In every case the loading spinner is hidden
     * at the end.
     */
    public void setContentList(String pageData) {

        if (!"".equals(pageData)) {
            try {
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                // Entity references in the server text are left unexpanded while parsing.
                dbFactory.setExpandEntityReferences(false);
                DocumentBuilder builder = dbFactory.newDocumentBuilder();
                Document xmlDoc =
                        builder.parse(new ByteArrayInputStream(pageData.getBytes("utf-8")));
                Element rootElement = xmlDoc.getDocumentElement();

                NodeList nodelist_row = rootElement.getElementsByTagName("row");
                int nodeSize = nodelist_row.getLength();

                // A page with no row elements leaves the list and the cursor unchanged.
                if (nodeSize != 0) {
                    bListAdd = false;
                    int size = list.size();
                    boolean isFirst = false;

                    // isFirst marks the first page, which is refreshed once after all its rows are
                    // added. Later pages request a refresh as soon as their first row is added.
                    if (size <= 0) {
                        isFirst = true;
                    }
                    else if (list.get(size - 1).bMore) {
                        // On a follow-up page, a trailing more row is removed before new rows are
                        // appended. A real row in that spot stays.
                        list.remove(--size);
                    }

                    int IFT_ID = 0;

                    for (int i = 0 ; i < nodeSize ; i++) {

                        NamedNodeMap namedNodeMap_row = nodelist_row.item(i).getAttributes();
                        // Attributes are read by position, not by name: first the numeric ID, then
                        // the title, the page URL and the image URL. A non-numeric ID throws, and
                        // rows already added from this page stay in the list.
                        IFT_ID = Integer.parseInt(namedNodeMap_row.item(0).getNodeValue());
                        String IFT_TITLE = namedNodeMap_row.item(1).getNodeValue();
                        String IFT_URL = namedNodeMap_row.item(2).getNodeValue();
                        String IFT_IMAGE_URL = namedNodeMap_row.item(3).getNodeValue();

                        list.add(new InfoData(
                                IFT_ID, IFT_TITLE, IFT_URL, IFT_IMAGE_URL, infoType));

                        if (!isFirst && i == 0) {
                            // Normal transcript mode lets the list scroll to the new rows at the
                            // bottom if the user was already at the end.
                            mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                            setListUpdate();

                        }

                    }

                    // bListAdd is reset to false at the start of each page, so a more row is
                    // appended only if it becomes true while this page is processed.
                    if (bListAdd) {
                        list.add(
                                new InfoData(0, "", "", "", 0, true));
                    }

                    int startPos = 0;

                    if (isFirst) {
                        setListUpdate();

                    }
                    else {
                        // This is the index where the first new row landed. For example, 10
                        // rows shown before this page (a more row not counted) put the new rows
                        // from index 10.
                        startPos = size;
                        mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    }
                    
                    // The last row's ID becomes the cursor sent with the next request.
                    infoID = IFT_ID;

                    ImageDownloader downloader = ImageDownloader.getInstance();

                    if (!isFirst) {
                        // Turns the page size into an end index. With 10 earlier rows and 5 new
                        // ones, thumbnails are queued for indices 10 to 14; on a first page the
                        // range is 0 to nodeSize - 1.
                        nodeSize += startPos;
                    }
                    
                    for (int i = startPos ; i < nodeSize ; i++) {

                        String imageUrl = "http://dbserver1.schoolinfo.example/" + list.get(i).url + ".jpg";

                        // Each request carries the row index, which comes back as msg.what in
                        // imageHandler.
                        downloader.addQueue(new ImageDownloader.ImageVO(imageUrl, this, i, imageHandler));

                    }
                }

            }
            catch (Exception e) {
                Log.d("setContentList", "~~~~~~~~~~setContentList : " + e);
            }
        }
        else {
            AlertDialogBuilder alert = new AlertDialogBuilder(this);
            alert.setTitle("Warning");
            alert.setMessage(getResources().getString(R.string.networkfail));
            alert.setPositiveButton(getResources().getString(R.string.confirm), null);
            alert.show();
        }

        ProgressBar loading;
        loading = (ProgressBar) findViewById(R.id.loading);
        loading.setVisibility(View.GONE);
    }

    /**
     * Receives downloaded thumbnails, with msg.obj as the Bitmap and msg.what as the list index it
     * was queued with. The bitmap is stored on the row so that getView can show it later. If a
     * visible row shows that index without an image yet, the image is set at once. A null bitmap
     * is ignored.
     */
    public Handler imageHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            Bitmap bitmap = (Bitmap) msg.obj;
            if (bitmap != null) {
                int position = msg.what;
                InfoData data = list.get(position);
                data.bitmap = bitmap;

                int count = mListView.getChildCount();
                // Only the visible child views are searched; a row that has scrolled away picks up
                // its image from data.bitmap on its next getView.
                for (int i = 0 ; i < count ; i++) {
                    View v = mListView.getChildAt(i);
                    if (v != null) {
                        ThumbnailView img = (ThumbnailView) v.findViewById(R.id.iv_img);
                        if (img.getDataIndex() == position && !img.getSetImage()) {
                            img.setThumbnailImage(position, new BitmapDrawable(data.bitmap));
                            break;
                        }
                    }
                }
            }

        };
    };

    /**
     * Renders InfoData rows into recycled mainlist_item views. Because views are reused, each call
     * sets every part it uses, including clearing the second text line and passing a null
     * thumbnail when there is no bitmap.
     */
    public class InfoListAdapter extends ArrayAdapter {

        public LayoutInflater mLi = null;
        public ArrayList<InfoData> mItem;

        public InfoListAdapter(Activity activity, ArrayList<InfoData> item) {
            super(activity, 0, item);

            mLi = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            mItem = item;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final InfoData item = mItem.get(position);

            View vi = convertView;
            if (convertView == null)
                vi = mLi.inflate(R.layout.mainlist_item, parent, false);

            ImageView iv;

            RelativeLayout layout_item = (RelativeLayout) vi.findViewById(R.id.layout_item);

            View saveIndicator = vi.findViewById(R.id.save_indicator);
            saveIndicator.setVisibility(View.GONE);

            if (!item.bMore) {
                layout_item.setVisibility(View.VISIBLE);
                LinearLayout layout_more = (LinearLayout) vi.findViewById(R.id.layout_more);
                layout_more.setVisibility(View.GONE);

                // A title can hold two lines separated by !!!. The first part goes to tv_text and
                // the second to tv_text2; any further parts are not shown.
                String[] nameList = item.title.split("!!!");

                TextView text_view = (TextView) vi.findViewById(R.id.tv_text);
                text_view.setText(nameList[0]);

                if(nameList.length >= 2) {
                    text_view = (TextView) vi.findViewById(R.id.tv_text2);
                    text_view.setText(nameList[1]);
                }
                else {
                    ((TextView) vi.findViewById(R.id.tv_text2)).setText("");
                }

                vi.findViewById(R.id.tv_text2).setVisibility(View.VISIBLE);
                vi.findViewById(R.id.info_layout).setVisibility(View.GONE);

                iv = (ImageView) vi.findViewById(R.id.re_feedback);
                iv.setVisibility(View.GONE);

                iv = (ImageView) vi.findViewById(R.id.list_1);
                iv.setBackgroundResource(R.drawable.infolist_1);

                iv = (ImageView) vi.findViewById(R.id.main_list_bg);
                iv.setBackgroundResource(R.drawable.list1_1);

                iv = (ImageView) vi.findViewById(R.id.list_2);
                iv.setBackgroundResource(R.drawable.infolist_3);

                ThumbnailView img = (ThumbnailView) vi.findViewById(R.id.iv_img);
                if (item.bitmap != null) {
                    img.setThumbnailImage(position, new BitmapDrawable(item.bitmap));
                }
                else {
                    img.setThumbnailImage(position, null);
                }

                // Returning true consumes the whole gesture. The item opens only on ACTION_UP, so
                // a touch that ends in ACTION_CANCEL, for example when the list takes over to
                // scroll, opens nothing.
                vi.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            v.setBackgroundColor(0);
                        }
                        else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                        }
                        else if (event.getAction() == MotionEvent.ACTION_UP) {
                            v.setBackgroundColor(0);

                            Intent intent = new Intent(InfoListView.this, InfoView.class);
                            intent.putExtra("InfoType", item.infoType);
                            intent.putExtra("URL", item.url);

                            // Only the top row passes isFirst to the detail screen.
                            if (position == 0) {
                                intent.putExtra("isFirst", true);
                            }

                            InfoListView.this.startActivity(intent);

                        }
                        else {
                            v.setBackgroundColor(0);
                        }

                        return true;
                    }
                });
            }
            else {
                // Rows with bMore set are drawn as the load-more row instead.
                setMoreItem(vi);

            }

            return vi;
        }

    }

    /**
     * Switches a row view to its load-more form by hiding the item layout and showing layout_more.
     * Its touch listener consumes every event and only clears the background, so touching the row
     * starts no load.
     */
    public void setMoreItem(View vi) {

        RelativeLayout layout_item = (RelativeLayout) vi.findViewById(R.id.layout_item);
        layout_item.setVisibility(View.GONE);
        LinearLayout layout_more = (LinearLayout) vi.findViewById(R.id.layout_more);
        layout_more.setVisibility(View.VISIBLE);
        vi.setBackgroundColor(0);

        vi.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundColor(0);
                }
                else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundColor(0);
                }
                else {
                    v.setBackgroundColor(0);
                }

                return true;
            }
        });
    }

    /**
     * Starts another page download only when infoID differs from its value at the last call. With
     * an unchanged cursor no thread is started. The new thread runs the same initialization as
     * onCreate.
     */
    public void startThreadMoreItem(View v) {

        if (oldInfoID != infoID) {
            oldInfoID = infoID;

            mThread = new Thread(initialization);
            mThread.setDaemon(true);
            mThread.start();
        }

    }

    /**
     * Stops this screen's work: it interrupts the download thread if it is still running, stops
     * the shared ImageDownloader queue and finishes the activity. onBackPressed and onDestroy both
     * call it, so it can run twice.
     */
    public void CleanUp() {

        if (mThread != null) {
            if (mThread.isAlive()) {
                mThread.interrupt();
            }
        }

        ImageDownloader downloader = ImageDownloader.getInstance();
        if (downloader != null) {
            downloader.stopDownload();
        }

        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        CleanUp();

    }

    @Override
    public void onDestroy() {
        CleanUp();

        super.onDestroy();
    }

    /**
     * Posts notifyDataSetChanged to the main thread through listHandler, so a refresh can be
     * requested from any thread. The refresh runs later, not during this call.
     */
    public void setListUpdate() {

        final InfoListAdapter inner_adapter = listAdapter;
        listHandler.post(new Runnable() {

            @Override
            public void run() {
                inner_adapter.notifyDataSetChanged();

            }
        });
    }
}
