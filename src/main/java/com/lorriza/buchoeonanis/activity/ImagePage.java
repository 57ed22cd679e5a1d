/*
 * Shows a swipeable full-screen viewer for one main JPEG URL plus morePicCount extra pictures
 * whose URLs are derived from it. onCreate reads its inputs, allocates four parallel per-page
 * arrays, and posts messages to handler, which hides the loading view and installs the pager
 * adapter. Each page the adapter creates starts a thread running setDownloadImage, which fills a
 * per-page temp file and a downsampled bitmap, then hands the bitmap to that page's view on the UI
 * thread. Save and share work only once the current page's bitmap exists. Delete reports the new
 * file name and count back to the caller, and onDestroy recycles bitmaps and removes temp files.
 */
package com.lorriza.buchoeonanis.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorriza.buchoeonanis.DBHandler;
import com.lorriza.buchoeonanis.Helper;
import com.lorriza.buchoeonanis.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ImagePage extends Activity implements View.OnClickListener {

	private CustomViewPager mPager;
	
	/**
	 * Filled from intent extras on a fresh start or from the bundle on recreation; getStringExtra
	 * can leave any of these null.
	 */
	String mUrl = "";
	String title = "";
	int morePicCount = 0;
	String etc_params = "";
	String filename = "";
	/**
	 * Set on the UI thread just before the save thread starts and cleared by that thread on every
	 * exit path, so Save taps during a copy are ignored.
	 */
	boolean bSaving = false;
	/**
	 * These four arrays are parallel and sized morePicCount+1 in onCreate: index 0 is the main
	 * picture and index i the i-th extra one.
	 */
	private Uri[] turi = null;
	private Bitmap[] bit = null;
	private String[] mUrls = null;
	private File[] files = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_page_adapter);
		
		// A null intent leaves every field at its default, so morePicCount stays 0 and the viewer
		// has one page.
		if ( savedInstanceState == null )
		{
			Intent intent = getIntent();
			if (intent != null) {
				mUrl = intent.getStringExtra("detail_image");
				title = intent.getStringExtra("title");
				morePicCount = intent.getIntExtra("MorePicCount", 0);
				etc_params = intent.getStringExtra("etc_params");
				filename = intent.getStringExtra("filename");
			}
		}
		else
		{
			mUrl = savedInstanceState.getString("detail_image");
			title = savedInstanceState.getString("title");
			morePicCount = savedInstanceState.getInt("MorePicCount", 0);
			etc_params = savedInstanceState.getString("etc_params");
			filename = savedInstanceState.getString("filename");
		}


		// morePicCount must be known before this point; a count of 0 still gives one slot.
		turi= new Uri[morePicCount+1];
		bit = new Bitmap[morePicCount+1];
		mUrls = new String[morePicCount+1];
		files = new File[morePicCount+1];
		File storageDir = new File(getFilesDir(), "images");
		if ( !storageDir.isDirectory() )
		{
			storageDir.mkdirs();
		}

		for ( int i = 0; i < morePicCount+1; i++ )
		{
			bit[i] = null;
			turi[i] = null;
			// The name carries the index and the current time in milliseconds, so index 2 at time
			// 12345 becomes temp_sns_image_2_12345.jpg inside the images folder.
			String tempImagePath = "/temp_sns_image_" + i + "_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
			files[i] = new File(storageDir, tempImagePath);
			// Later code reads the temp path back through turi[i].getPath(), so turi and files
			// always name the same file.
			turi[i] = Uri.fromFile(files[i]);
			if ( i == 0 )
			{
				mUrls[i] = mUrl;
			}
			else
			{
				// Drops the last four characters of mUrl and appends _i.jpg, so .../a.jpg with i =
				// 1 becomes .../a_1.jpg; mUrl needs at least four characters whenever extra
				// pictures exist.
				mUrls[i] = mUrl.substring(0, mUrl.length()-4) + "_" + i + ".jpg";
			}
		}

		findViewById(R.id.btnSave).setOnClickListener(this);
		findViewById(R.id.btnShare).setOnClickListener(this);
		// Delete is shown and wired only when etc_params exists and is longer than five
		// characters.
		if ( etc_params == null )
		{
			findViewById(R.id.btnDelete).setVisibility(View.GONE);
		}
		else
		{
			if ( etc_params.length() > 5 )
			{
				findViewById(R.id.btnDelete).setOnClickListener(this);
				findViewById(R.id.btnDelete).setVisibility(View.VISIBLE);
			}
			else
			{
				findViewById(R.id.btnDelete).setVisibility(View.GONE);
			}
		}

		// Handler cases 0, 5 and 6 test the same storage state, so these bars stay hidden while
		// storage is not mounted.
		if ( !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) )
		{
			findViewById(R.id.layoutSaveBtn).setVisibility(View.GONE);
			findViewById(R.id.layoutBtn).setVisibility(View.GONE);
		}

		if (morePicCount < 1)
			findViewById(R.id.slidingTxt).setVisibility(View.GONE);

		mPager = (CustomViewPager)findViewById(R.id.pager);
		mPager.setPagingEnabled(true);
		// The pager and every page's image view share this one handler.
		mPager.setHandler(handler);

		// Both messages are handled on the main looper after onCreate returns: 2 hides the loading
		// view, 10 sets the adapter.
		handler.sendEmptyMessage(2);
		handler.sendEmptyMessage(10);
	}

	@Override
	public void onClick(View v) {
		// Indexes the per-page arrays; the delete thread captures this value, so it refers to the
		// page shown when the button was tapped.
		int currentItem = mPager.getCurrentItem();
		
		switch (v.getId()) {
		case R.id.btnSave:

			if(bSaving) return;
			
			// bit is null until setDownloadImage has decoded this page, and again after
			// destroyItem recycles it.
			if ( bit[currentItem] == null )
			{
				waitMore();
				return;
			}
			else
			{
				bSaving = true;
				// The save runnable reads this field rather than taking a parameter, so it must be
				// set before the thread starts.
				temp_image_path = turi[currentItem].getPath();
				new Thread(save).start();
			}
			
			break;
		case R.id.btnShare:
			if ( bit[currentItem] == null )
			{
				waitMore();
				return;
			}
			else
			{
				Intent it = new Intent();
				it.setAction(Intent.ACTION_SEND);
				it.setType("image/jpeg");

				Uri contentUri = null;
				try
				{
					// If this throws, contentUri stays null and is still put into the share
					// intent.
					contentUri = FileProvider.getUriForFile(
							ImagePage.this,
							"com.lorriza.buchoeonanis.fileprovider",
							files[currentItem]);
				}
				catch (IllegalArgumentException e)
				{

				}

				it.putExtra(android.content.Intent.EXTRA_STREAM, contentUri);
				startActivity(Intent.createChooser(it, getResources().getString(R.string.chooseshare)));
			}
			
			break;
		case R.id.btnDelete:

			new AlertDialogBuilder(this)
					.setTitle("해당 이미지를 삭제하시겠습니까?")
					.setPositiveButton(getResources().getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();

									new Thread(new Runnable() {
										@Override
										public void run() {
											// The result text decides the outcome on the UI thread
											// below; only a reply starting with ok counts as
											// success.
											final String result = DBHandler.DeletePicture("http://db.example", currentItem, filename, morePicCount, etc_params);

											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													// A failed delete keeps the viewer open and the caller's picture as it was.
													if (!result.startsWith("ok")) {
														new AlertDialogBuilder(ImagePage.this)
																.setTitle(getResources().getString(R.string.wrong))
																.setMessage(getResources().getString(R.string.deletefail))
																.setPositiveButton(getResources().getString(R.string.confirm), null).show();
														return;
													}
													Intent intent = new Intent();

													// 사진이 한장도 없는거
													if (morePicCount == 0) {
														filename = "../../../nophoto.jpg";
													} else {
														// 사진 삭제하고 첫장이 없어지니 이전 사진으로 바꾼다.
														filename = filename.substring(0, filename.length() - 4) + "1.jpg";
													}
													// With filename photo.jpg and morePicCount 2 the
													// caller receives FileName photo1.jpg and
													// MorePicCount 1; with morePicCount 0 it receives
													// MorePicCount -1.
													intent.putExtra("FileName", filename);
													intent.putExtra("MorePicCount", morePicCount - 1);

													setResult(RESULT_OK, intent);
													finish();
												}});

										}
									}).start();

								}
							})
					.setNegativeButton(getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).show();
			break;
		}
	}

	/**
	 * Runs on a worker thread. It shows loading, copies the image into Pictures/<app name> under a
	 * millisecond-based name, asks the media scanner to index it, then hides loading and shows the
	 * saved toast. Each failure hides loading and clears bSaving without a toast.
	 */
	private Runnable save = new Runnable() {
		@Override
		public void run() {
		  	handler.sendEmptyMessage(1);
			String mCurrentPhotoPath = String.valueOf(System.currentTimeMillis()) + ".jpg";
			String savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
					+ "/" + getResources().getString(R.string.app_name);
			File file = new File(savePath );
			if(!file.isDirectory())
				file.mkdirs();
			Uri destUri = Uri.fromFile(new File(savePath , mCurrentPhotoPath));
			
			File destFile = new File(destUri.getPath());
			File srcFile = new File(temp_image_path);
			// When the page's temp copy is missing, the file is fetched again from mUrl and
			// written straight to the destination.
			if(!srcFile.exists())
			{
				InputStream is_temp = null;
				FileOutputStream os_temp = null;
				try {
					is_temp = new URL(mUrl).openStream();
					os_temp = new FileOutputStream(destFile);
					Helper.imageCopy(is_temp, os_temp);
					os_temp.flush();
					is_temp.close();
					os_temp.close();
				} catch (MalformedURLException e) {
					handler.sendEmptyMessage(2);
					bSaving = false;
					return;
				} catch (IOException e) {
					handler.sendEmptyMessage(2);
					bSaving = false;
					return;
				} finally {
					try {
						if ( is_temp != null )
							is_temp.close();
					} catch(IOException i) {}
					try {
						if ( os_temp != null )
							os_temp.close();
					} catch(IOException i) {}
				}
				
			}
			else
			{
				try (FileInputStream is = new FileInputStream(srcFile);
					FileOutputStream os = new FileOutputStream(destFile)) {
					
					Helper.imageCopy(is, os);
					os.flush();
					
					is.close();
					os.close();
				} catch (Exception e) {
					handler.sendEmptyMessage(2);
					bSaving = false;
					return;
				}

			}
			//갤러리에 추가회시키다.
            MediaScannerConnection.scanFile(getApplicationContext(),
                     new String[] {destFile.getAbsolutePath()}, new String[] {"image/jpeg"}, null);
        	bSaving = false;

            handler.sendEmptyMessage(2);
            handler.sendEmptyMessage(8);
		}
	};

	/**
	 * Shown when Save or Share is pressed before the current page's bitmap is decoded.
	 */
	public void waitMore()
	{
		new AlertDialogBuilder(ImagePage.this).setTitle("Warning")
		.setMessage(getResources().getString(R.string.notyetdownloaded))
		.setPositiveButton(getResources().getString(R.string.confirm), null)
		.show();
	}
	private String temp_image_path;
	/**
	 * Message codes: 0 toggles both button bars, 1 and 2 show and hide loading, 5 locks paging and
	 * hides controls, 6 undoes 5, 8 shows the saved toast, 10 installs the adapter.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch ( msg.what )
			{
			case 0:
				// Each bar is toggled on its own, so if only one was visible the two swap states.
				if ( !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) )
				{
					break;
				}
				
				if ( findViewById(R.id.layoutSaveBtn).getVisibility() == View.VISIBLE )
				{
					findViewById(R.id.layoutSaveBtn).setVisibility(View.GONE);
				}
				else
				{
					findViewById(R.id.layoutSaveBtn).setVisibility(View.VISIBLE);
				}
				if ( findViewById(R.id.layoutBtn).getVisibility() == View.VISIBLE )
				{
					findViewById(R.id.layoutBtn).setVisibility(View.GONE);
				}
				else
				{
					findViewById(R.id.layoutBtn).setVisibility(View.VISIBLE);
				}
				break;
			case 1:
				findViewById(R.id.loading).setVisibility(View.VISIBLE);
				break;
			case 2:
				findViewById(R.id.loading).setVisibility(View.GONE);
				break;
			case 5:
				// Re-selecting the current item keeps the pager on its page while paging is
				// switched off.
				mPager.setCurrentItem(mPager.getCurrentItem());
				mPager.setPagingEnabled(false);
				
				findViewById(R.id.slidingTxt).setVisibility(View.GONE);
				if ( !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) )
				{
					break;
				}
				findViewById(R.id.layoutSaveBtn).setVisibility(View.GONE);
				findViewById(R.id.layoutBtn).setVisibility(View.GONE);
				break;
			case 6:
				mPager.setPagingEnabled(true);
				// The slide hint returns only when more than one page exists, matching onCreate.
				if ( morePicCount > 0 )
				{
					findViewById(R.id.slidingTxt).setVisibility(View.VISIBLE);
				}
				if ( !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) )
				{
					break;
				}
				findViewById(R.id.layoutSaveBtn).setVisibility(View.VISIBLE);
				findViewById(R.id.layoutBtn).setVisibility(View.VISIBLE);
				break;
			case 8:
				Toast.makeText(ImagePage.this, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
				break;
			case 10:
				// The adapter is installed only by this message, after onCreate finishes.
				mPager.setAdapter(new PagerAdapterClass(getApplicationContext()));
				mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrollStateChanged(int state) {
					}
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}
					@Override
					public void onPageSelected(int position) {
					}
				});
				break;
			}
		}
	};
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The keys onCreate reads back when the activity is recreated.
		outState.putString("detail_image", mUrl);
		outState.putString("title", title);
		outState.putInt("MorePicCount", morePicCount);
		outState.putString("etc_params", etc_params);
		outState.putString("filename", filename);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// cancelAll removes every notification this app has posted, each time the viewer comes to
		// the foreground.
		NotificationManager noti = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		noti.cancelAll();
	}
		
	@Override
	public void onDestroy()
	{
		// Runs over every page slot; download threads still running are handled by the isDestroyed
		// check in setDownloadImage.
		for ( int i = 0; i < morePicCount+1; i++ )
		{
			if ( bit[i] != null )
			{
				bit[i].recycle();
				bit[i] = null;
			}
			
			File file = new File(turi[i].getPath());
			if ( file.exists() )
			{
				file.delete();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * One page per picture; it reads and writes the activity's per-page arrays directly.
	 */
	private class PagerAdapterClass extends PagerAdapter {

		private LayoutInflater mInflater;

		public PagerAdapterClass(Context c) {
			super();
			mInflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			return morePicCount+1;
		}

		@Override
		public Object instantiateItem(View pager, final int position) {
			// The counter shows position+1 over the total, so the second of three pages reads 2/3.
			View v = mInflater.inflate(R.layout.detailimage, null);

			((TextView)v.findViewById(R.id.ImgCount)).setText(position+1+"/"+(morePicCount+1));
			
			final CustomImageView imageView = new CustomImageView(ImagePage.this);
			imageView.setHandler(handler);
			
			RelativeLayout layout = (RelativeLayout)v.findViewById(R.id.iv_detail_img);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params.alignWithParent=true;
			
			layout.addView(imageView, params);

			((ViewPager) pager).addView(v, 0);
			
			// A new thread starts each time a page is instantiated; if bit already holds the
			// bitmap, setDownloadImage only posts it to the new view.
			new Thread(new Runnable() {
				@Override
				public void run() {
					setDownloadImage(position, imageView);
				}
			}).start();

			return v;
		}

		@Override
		public void destroyItem(View pager, int position, Object view) {
			// Recycling here frees memory for off-screen pages; the page is decoded again from the
			// temp path's source when it returns, and Save and Share wait until then.
			if ( bit[position] != null )
			{
				bit[position].recycle();
				bit[position] = null;
			}
			((ViewPager) pager).removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// instantiateItem returns the page view itself, so identity is the match rule.
			return view == obj;
		}

		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// Nothing is kept for the pager across recreation; onCreate rebuilds all pages.
			return null;
		}
	}
	boolean bMoved = false;
	/**
	 * Called on a worker thread. When the bitmap is missing it takes the file from the cache, or
	 * downloads it into the cache, copies it to the page's temp file, reads the dimensions, and
	 * decodes a downsampled bitmap. Any exception is swallowed and leaves bit null, which the view
	 * then receives.
	 */
	public void setDownloadImage(final int position, final CustomImageView imageView)
	{
		if ( bit[position] == null )
		{
			//원본 크기로 비트맵을 다루면 메모리 부족 위험이 있으므로 화면 크기 대비 비율로 sampleSize를 정해 축소해서 디코딩한다.
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			
			int screen_w = dm.widthPixels;
			int screen_h = dm.heightPixels;
			
			String[] outfilename = new String[1];
			// A true result means outfilename[0] holds the cached file's path.
			if(Helper.getCacheImageFileName(mUrls[position], this, outfilename ))
			{
				FileInputStream in = null;
				FileOutputStream out = null;	
				try{
					in = new FileInputStream(outfilename[0]);
					out = new FileOutputStream(turi[position].getPath());
					
					Helper.imageCopy(in, out);
					out.flush();
					out.close();
					
					in.close();
					
					BitmapFactory.Options factory = new BitmapFactory.Options();
					// The first decode reads only the image size; the stream is opened again
					// because that pass consumed it.
					factory.inJustDecodeBounds=true;
					
					in = new FileInputStream(turi[position].getPath());
					BitmapFactory.decodeStream(in, null, factory);
					in.close();
					
					in = new FileInputStream(turi[position].getPath());
					int w = factory.outWidth;
					int h = factory.outHeight;
					
					// Pixel area over screen area, truncated: a 4000×3000 image on a 1080×1920
					// screen gives 12000000/2073600 ≈ 5.79, so ratio 5 and a sample size of 2,
					// decoding at 2000×1500.
					float fratio = ((float)w*h)/((float)screen_w*screen_h);
					int ratio = (int)fratio;
					
					factory.inJustDecodeBounds=false;
					int samplesize = getSampleSize(ratio);
					factory.inSampleSize = samplesize;
					
					bit[position] = BitmapFactory.decodeStream(in, null, factory);
					in.close();
				}
				catch(Exception e )
				{

				}
				finally
				{
					try
					{
						if(in != null)	in.close();
					}
					catch(IOException e)
					{}
					try
					{
						if(out != null)	out.close();
					}
					catch(IOException e)
					{}
				}
			}
			
			else
			{
				String[] downloadedFilename = new String[1];
				// If no name comes back, FileInputStream gets null and throws; the catch absorbs
				// it and bit stays null.
				Helper.downloadToCache(mUrls[position],this,downloadedFilename);
				FileInputStream in = null;
				FileOutputStream out = null;	
				try{
					in = new FileInputStream(downloadedFilename[0]);
					out = new FileOutputStream(turi[position].getPath());
					
					Helper.imageCopy(in, out);
					out.flush();
					out.close();
					
					in.close();
					
					BitmapFactory.Options factory = new BitmapFactory.Options();
					factory.inJustDecodeBounds=true;
					
					in = new FileInputStream(turi[position].getPath());
					BitmapFactory.decodeStream(in, null, factory);
					in.close();
					
					in = new FileInputStream(turi[position].getPath());
					int w = factory.outWidth;
					int h = factory.outHeight;
					
					float fratio = ((float)w*h)/((float)screen_w*screen_h);
					int ratio = (int)fratio;
					
					factory.inJustDecodeBounds=false;
					int samplesize = getSampleSize(ratio);
					factory.inSampleSize = samplesize;
					
					bit[position] = BitmapFactory.decodeStream(in, null, factory);
					in.close();
				}
				catch(Exception e )
				{

				}
				finally
				{
					try
					{
						if(in != null)	in.close();
					}
					catch(IOException e)
					{}
					try
					{
						if(out != null)	out.close();
					}
					catch(IOException e)
					{}
				}
			}

		}
		// A copy written after onDestroy's cleanup is deleted here, so no temp file stays behind.
		if ( isDestroyed() )
			files[position].delete();
		// The view update must run on the UI thread; it may set a null bitmap when decoding
		// failed.
		runOnUiThread(new Runnable(){
			@Override
			public void run()
			{
				if ( imageView != null )
					imageView.setImageBitmap(bit[position]);
			}
		});
	}
	
	/**
	 * Maps the area ratio to a power-of-two inSampleSize: below 4 gives 1, 4 to 7 gives 2, 8 to 15
	 * gives 4, and 16 or more, or a negative ratio, gives 8. Each step halves both dimensions, so
	 * a sample size of 2 decodes a quarter of the pixels.
	 */
	public int getSampleSize(int ratio)
	{
		int samplesize = 1;
		if(ratio < 0)	samplesize = 8;
		else if(ratio < 4)	samplesize = 1;
		else if(ratio < 8)	samplesize = 2;
		else if(ratio < 16)	samplesize = 4;
		else samplesize = 8;
		return samplesize;
	}
}
