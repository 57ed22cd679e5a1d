/*
 * onCreate reads every image's file path from the media store into items and shows them in a grid;
 * taps go to toggle, which keeps chosen equal to the number of selected items and their orders
 * numbered 1 to chosen without gaps. done then copies the selected items into three parallel
 * arrays for the caller. The grid redraws from items after every change, so the order marks and
 * the first photo are always drawn from the same state.
 */
package com.lorriza.buchoeonanis.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorriza.buchoeonanis.R;

import java.util.ArrayList;

// Picks photos from the device's images, newest first. Taps number the chosen photos in order;
// the first chosen is the post's main photo. A post holds at most MAX_PICS photos, so with
// MorePicCount (the extras a post already has) fewer may be added. Returns all_path, all_first
// and all_order (1-based).
public class CustomGalleryActivity extends Activity {
    static final int MAX_PICS = 20;
    private final ArrayList<CustomGallery> items = new ArrayList<CustomGallery>();
    private int limit, chosen = 0;
    private BaseAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);
        int more = getIntent().getIntExtra("MorePicCount", -1);
        // With no MorePicCount (-1) up to 20 may be chosen; with MorePicCount 3 the limit is 20 -
        // (3 + 1) = 16.
        limit = more < 0 ? MAX_PICS : MAX_PICS - (more + 1);

        // Only the file path column is read, so c.getString(0) is that path; try-with-resources
        // closes the cursor even if reading fails partway.
        try (Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (c != null && c.moveToNext()) {
                CustomGallery item = new CustomGallery();
                item.sdcardPath = c.getString(0);
                items.add(item);
            }
        } catch (Exception e) {
            // no images to offer
        }

        adapter = new BaseAdapter() {
            public int getCount() { return items.size(); }
            public Object getItem(int position) { return items.get(position); }
            public long getItemId(int position) { return position; }

            public View getView(int position, View v, ViewGroup parent) {
                if (v == null)
                    v = getLayoutInflater().inflate(R.layout.gallery_item, parent, false);
                CustomGallery item = items.get(position);
                BitmapFactory.Options o = new BitmapFactory.Options();
                // Decodes at an eighth of the width and height (a 4000x3000 photo becomes
                // 500x375), on the UI thread, each time a cell is drawn.
                o.inSampleSize = 8;
                Bitmap thumb = BitmapFactory.decodeFile(item.sdcardPath, o);
                ((ImageView) v.findViewById(R.id.imgQueue)).setImageBitmap(thumb);
                TextView mark = v.findViewById(R.id.imgQueueMultiSelected);
                mark.setText(item.isSeleted ? String.valueOf(item.order) : "");
                mark.setVisibility(item.isSeleted ? View.VISIBLE : View.GONE);
                return v;
            }
        };
        GridView grid = findViewById(R.id.gridGallery);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> toggle(items.get(position)));
        findViewById(R.id.btnGalleryOk).setOnClickListener(v -> done());
    }

    /**
     * Unchoosing shifts the later choices down one: with orders 1, 2, 3, removing 2 makes the
     * third one 2 and leaves chosen at 2.
     */
    private void toggle(CustomGallery item) {
        if (item.isSeleted) {
            for (CustomGallery other : items)
                if (other.isSeleted && other.order > item.order)
                    other.order--;
            item.isSeleted = false;
            chosen--;
        } else if (chosen >= limit) {
            // The message names MAX_PICS, while the check above uses limit.
            Toast.makeText(this, String.format(getString(R.string.gallerylimit), MAX_PICS), Toast.LENGTH_SHORT).show();
            return;
        } else {
            item.isSeleted = true;
            item.order = ++chosen;
        }
        // Recomputed over all items, so when the first choice is removed the one that was second
        // becomes the main photo.
        for (CustomGallery other : items)
            other.isFirst = other.isSeleted && other.order == 1;
        adapter.notifyDataSetChanged();
    }

    private void done() {
        String[] paths = new String[chosen];
        boolean[] first = new boolean[chosen];
        int[] order = new int[chosen];
        int i = 0;
        // The arrays come out in grid order, newest first, not in choice order; all_order carries
        // the choice order. Since chosen counts the selected items, the arrays fill exactly.
        for (CustomGallery item : items)
            if (item.isSeleted) {
                paths[i] = item.sdcardPath;
                first[i] = item.isFirst;
                order[i++] = item.order;
            }
        setResult(RESULT_OK, new Intent().putExtra("all_path", paths).putExtra("all_first", first).putExtra("all_order", order));
        finish();
    }
}
