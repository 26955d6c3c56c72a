/*
 * Shows the photos stored in the app's folder on external storage as a grid of thumbnails and as a
 * full-screen zoomable pager, and lets the user delete one photo, delete them all, or share the
 * photo being viewed. On resume, if the grid is empty, LoadImages lists the folder, sorts it in
 * reverse name order, decodes each .jpg on a worker thread and publishes the thumbnails to
 * GalleryAdapter on the UI thread. ImagePagerAdapter lists and sorts the same folder itself, so a
 * grid position is used directly as a pager position. The contents array is shared by the loader,
 * the menu handlers and delete-all. Banner and interstitial ads and a countdown timer run unless
 * MenuPrincipal.goProState is set.
 */
package com.meltator.tattoocam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.meltator.tattoocam.utils.ImageViewTouchViewPager;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class Gallery extends Activity {
    private GridView gridview;
    /**
     * Counts down 30 seconds in one-second ticks; its onFinish shows the interstitial if it has
     * loaded. It is started in onResume and cancelled in onStop.
     */
    timer timer = new timer(30000, 1000);
    private int heightOfScreen;
    private int widthOfScreen;
    /**
     * Folder listing in reverse name order, indexed by the pager's current item when deleting or
     * sharing. It is null before loading and after delete-all.
     */
    private File[] contents;
    private ImageView deleteall;
	private GalleryAdapter gad;
	private LoadImages li;
    private ProgressBar pb;
    private LinearLayout llprogress;
    private TextView gloadinginfo;
	/**
	 * Number of files decoded in thumbnail mode so far; it is the primary progress and the base of
	 * the secondary progress steps in decodeFile.
	 */
	private int progress=0;
	private InterstitialAd interstitialAd;
	private AdView adView;
	private ImagePagerAdapter adapter;
	private ImageViewTouchViewPager viewPager;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.gallery_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Pager visibility selects the menu mode: a visible pager shows the single-photo actions,
		// an invisible one shows only delete-all. Any other visibility leaves the items as they
		// were.
		if (viewPager.getVisibility()==ImageViewTouchViewPager.VISIBLE){
			menu.findItem(R.id.deleteAllPhotos).setVisible(false);
			menu.findItem(R.id.deletePhoto).setVisible(true);
			menu.findItem(R.id.sharePhoto).setVisible(true);
			menu.findItem(R.id.goBack).setVisible(true);
		}
		else if (viewPager.getVisibility()==ImageViewTouchViewPager.INVISIBLE){
			menu.findItem(R.id.deleteAllPhotos).setVisible(true);
			menu.findItem(R.id.deletePhoto).setVisible(false);
			menu.findItem(R.id.sharePhoto).setVisible(false);
			menu.findItem(R.id.goBack).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.deletePhoto:
			new AlertDialog.Builder(Gallery.this)
					.setTitle(getString(R.string.deleteThis))
					.setMessage(getString(R.string.clickDelete))
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									// The pager index is used as an index into contents, so both
									// must share the same order.
									File f = new File(contents[viewPager.getCurrentItem()].toString());
									if(f.delete())
									{
										// Re-lists the folder after the delete. Arrays.asList is
										// backed by the array, so sort and reverse reorder
										// contents in place.
										File file = new File(Environment.getExternalStorageDirectory() + "/Tattoo Cam");
										contents = file.listFiles();
										Collections.sort(Arrays.asList(contents));
										Collections.reverse(Arrays.asList(contents));
										if(contents.length == 0){
											deleteall.setVisibility(View.INVISIBLE);
										}
										// Drops the grid entry at the same index, then installs a
										// new pager adapter so the pager lists the folder again in
										// startUpdate.
										gad.photos.remove(viewPager.getCurrentItem());
										gad.notifyDataSetChanged();
										adapter = new ImagePagerAdapter();
										viewPager.setAdapter(adapter);
										Toast.makeText(Gallery.this, "Done!", Toast.LENGTH_SHORT).show();
										
									}else{
										Toast.makeText(Gallery.this, "Fail to delete!", Toast.LENGTH_SHORT).show();
									}
									// Runs whether or not the delete succeeded, returning the user
									// to the grid.
									viewPager.setVisibility(ImageViewTouchViewPager.INVISIBLE);
								}
							})
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
			return true;
		
		case R.id.sharePhoto:
			Intent sharingIntent = new Intent();
			sharingIntent.setAction(Intent.ACTION_SEND);
			sharingIntent.putExtra(Intent.EXTRA_STREAM,
					Uri.fromFile(contents[viewPager.getCurrentItem()]));
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
					getString(R.string.app_name));
			sharingIntent.putExtra(Intent.EXTRA_TEXT,
					"I made this tattoo with "
							+ getString(R.string.app_name) + "\nYou can download it for free here: \n"
							+ "https://play.google.com/store/apps/details?id="
							+ getApplication().getPackageName());
			sharingIntent.setType("image/*");
			startActivity(Intent.createChooser(sharingIntent, "Send photo to a friend!"));
			return true;
			
		case R.id.goBack:
			viewPager.setVisibility(ImageViewTouchViewPager.INVISIBLE);
			return true;
			
		case R.id.deleteAllPhotos:
			// Reuses the button's click handler so both paths show the same confirmation dialog.
			deleteall.performClick();
			return true;
			
		default:
			return false;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		heightOfScreen = metrics.heightPixels;
		widthOfScreen = metrics.widthPixels;
		adapter = new ImagePagerAdapter();
		viewPager = (ImageViewTouchViewPager)findViewById(R.id.pager);
		viewPager.setAdapter(adapter);
		pb = (ProgressBar)findViewById(R.id.progressbar);
		gloadinginfo = (TextView)findViewById(R.id.gLoadingInfo);
		gloadinginfo.setText(R.string.loadingPhotos);
		llprogress = (LinearLayout)findViewById(R.id.llprogress);
		gridview = (GridView) findViewById(R.id.gridview);
		deleteall=(ImageView) findViewById(R.id.gallery_deleteall_button);
		deleteall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				new AlertDialog.Builder(Gallery.this)
						.setTitle(getString(R.string.allDeleted))
						.setMessage(getString(R.string.clickDelete))
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// A null contents means the folder was never loaded or was
										// already cleared, and then OK does nothing.
										if(contents != null){
											adapter=null;
											viewPager.setVisibility(ImageViewTouchViewPager.INVISIBLE);

											gloadinginfo.setText(getString(R.string.deleting));
											// The maximum counts every entry in the listing, but
											// only .jpg files are deleted. After each successful
											// delete the bar is set to that file's index. A failed
											// delete shows a toast and the loop moves on.
											pb.setMax(contents.length);
											pb.setProgress(0);
											llprogress.setVisibility(View.VISIBLE);
											
											for(int i=0; i < contents.length; i++) {
												if (contents[i].isFile()
														&& contents[i].getName().endsWith(".jpg")) {
													if(contents[i].delete())
													{
														pb.setProgress(i);
													}else{
														Toast.makeText(Gallery.this, "Fail to delete:\n"+contents[i].toString(), Toast.LENGTH_SHORT).show();
													}
												}
											}
											// With photos cleared, gad.isEmpty() is true, so the
											// next onResume runs the loader again.
											contents=null;
											gad.photos.clear();
											gad.notifyDataSetChanged();
											llprogress.setVisibility(View.GONE);
											deleteall.setVisibility(View.INVISIBLE);
											Toast.makeText(Gallery.this, getString(R.string.cleaned), Toast.LENGTH_SHORT)
											.show();
										}
									}
								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
				
			}
		});
		// Four and a bit columns fit the screen width, e.g. 1080 px / 4.2 = 257.14, rounded to 257
		// px.
		gridview.setColumnWidth((int)Math.round(widthOfScreen/4.2));
		gad = new GalleryAdapter(getApplicationContext());
		gridview.setAdapter(gad);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				viewPager.setVisibility(ImageViewTouchViewPager.VISIBLE);
				// The grid position becomes the pager index with no smooth scroll; this relies on
				// both lists having the same order.
				viewPager.setCurrentItem(position, false);
			}
		});
	}

	/**
	 * Holds the thumbnails in the order the loader publishes them. Gallery reads photos directly
	 * to remove one entry or clear them all.
	 */
	private class GalleryAdapter extends BaseAdapter {
		private ArrayList<LoadedImage> photos=new ArrayList<LoadedImage>();
	    private Context mContext;

	    public GalleryAdapter(Context c) {
	        mContext = c;
	    }
	    
	    public void addPhoto(LoadedImage photo){
	    	photos.add(photo);
	    }

	    public int getCount() {
	        return photos.size();
	    }

	    public Object getItem(int position) {
	        return photos.get(position);
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    /**
	     * Recycles convertView when given one. A LoadedImage with a null bitmap leaves its cell
	     * blank.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ImageView img;
	        
	        
	        if (convertView == null) {
	        	img = new ImageView(mContext);
	        	img.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, GridView.LayoutParams.MATCH_PARENT));
	            img.setScaleType(ImageView.ScaleType.FIT_XY);
	            img.setPadding(2, 2, 2, 2);
	        } else {
	            img = (ImageView) convertView;
	        }
	        img.setImageBitmap(photos.get(position).getBitmap());
	        
	        return img;
	    }

	}

	/**
	 * Mode 0 makes a 123x92 grid thumbnail and moves the progress bar; mode 1 makes a screen-sized
	 * image for the pager. The file is read twice: once for its bounds only, then decoded with a
	 * power-of-two sample size, and finally stretched by a matrix. An IOException is swallowed,
	 * and if it happens before decoding the method returns null.
	 */
	private Bitmap decodeFile(File f, int mode){
		Bitmap b = null;
		double IMAGE_MAX_SIZE=0;
		int scale = 1;
		int steps=0;
		
		try {
			if(mode==0){
				// Splits a fifth of the remaining count into secondary-progress steps using
				// integer division, e.g. max 20 and progress 5 give 15/5 = 3, so the secondary bar
				// goes to 8, 11, 14 and 17.
				steps = Math.round((pb.getMax()-progress)/5);
			}
			

			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;

			FileInputStream fis = new FileInputStream(f);

			if(mode==0){
				pb.setSecondaryProgress(progress+steps);
			}

			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			IMAGE_MAX_SIZE = 150.0;
			if(mode==1){
				IMAGE_MAX_SIZE=widthOfScreen;
			}
			scale = 1;

			if(mode==0){
				pb.setSecondaryProgress(progress+2*steps);
			}
			
			if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
				// Computes 2 to the power of round(log2(longest side / limit)). For example, 4000
				// px with a limit of 150 gives a ratio of 26.7, log2 of about 4.74, rounded to 5,
				// so the scale is 32 and the longest side decodes to 125 px.
				scale = (int) Math
						.pow(2,
								(int) Math.round(Math.log(IMAGE_MAX_SIZE
										/ Math.max(o.outHeight,
												o.outWidth))
										/ Math.log(0.5)));
			}

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;

			fis = new FileInputStream(f);

			b = BitmapFactory.decodeStream(fis, null, o2);

			// If the file can't be decoded, the app icon is used instead, decoded with the same
			// sample size.
			if (b == null) {
				InputStream is = getResources().openRawResource(R.drawable.icon);
				b = BitmapFactory.decodeStream(is, null, o2);
				is.close();
			}
			if(mode==0){
				pb.setSecondaryProgress(progress+3*steps);
			}
			Matrix matrix = new Matrix();
			
			float newWidth = 123.0f;
			float newHeight = 92.0f;
			if(mode==1){
				newWidth = widthOfScreen;
				newHeight = heightOfScreen;
			}

			// Width and height are scaled separately to exactly the target size, so the aspect
			// ratio is not kept.
			matrix.postScale(newWidth / b.getWidth(), newHeight / b.getHeight());
			
			b = Bitmap.createBitmap(b,0,0,b.getWidth(),b.getHeight(),matrix,true);
			fis.close();
		} catch (IOException e) {
		}
		if(mode==0){
		pb.setSecondaryProgress(progress+4*steps);
		// In mode 0 this runs even after a swallowed IOException, so each call advances the bar by
		// one.
		progress+=1;
		pb.setProgress(progress);
		}
		return b;
	}
	
    /**
     * Pairs one decoded bitmap with one grid cell; the bitmap may be null when decoding threw.
     */
    private static class LoadedImage {
		
		Bitmap mBitmap;
		
		LoadedImage(Bitmap bitmap){
			super();
			mBitmap=bitmap;
		}
		
		public Bitmap getBitmap() {
			return mBitmap;
		}

	}
	
	class LoadImages extends AsyncTask<Object, LoadedImage, Object> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
	        // Runs on the UI thread before loading. The delete-all button and progress panel are
	        // shown only when the folder has entries, and the bar's maximum counts all of those
	        // entries.
	        File photosdir = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name));
			File[] initcontents = photosdir.listFiles();
			if (initcontents != null && initcontents.length > 0) {
				deleteall.setVisibility(View.VISIBLE);
				llprogress.setVisibility(View.VISIBLE);
				// Carga de imagenes
				pb.setMax(initcontents.length);
				pb.setProgress(0);
				progress=0;
				}	
		}

		@Override
		protected Void doInBackground(Object... params) {
		
	        File file = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name));
			// contents is replaced on the worker thread while the UI thread may also read it from
			// the menu handlers, and delete-all clears it, so the loop keeps its own reference.
			File[] contents = file.listFiles();
			// Publishes the listing to the field that the menu handlers and delete-all use.
			Gallery.this.contents = contents;
			if (contents != null) {
				Collections.sort(Arrays.asList(contents));
				Collections.reverse(Arrays.asList(contents));
				// Each .jpg produces exactly one published entry, in the sorted order; other
				// entries are skipped.
				for(int i=0; i < contents.length; i++) {
					if (contents[i].isFile()
							&& contents[i].getName().endsWith(".jpg")) {
						
						try
						{
							Bitmap b = decodeFile(contents[i], 0);
						    publishProgress(new LoadedImage(b));
						}
						catch (Throwable e)
						{
							// The photo stays; its place in the grid stays empty, so the grid keeps
							// the pager's order.
							publishProgress(new LoadedImage(null));
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(LoadedImage... value) {
			addImage(value);
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			llprogress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Appends each published image and notifies the grid after each one so cells appear as they
	 * load.
	 */
	private void addImage(LoadedImage... value) {
		for (LoadedImage image : value) {
			gad.addPhoto(image);
			gad.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		timer.cancel();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// In pro mode the banner view is removed and the timer cancelled. Otherwise the banner and
		// an interstitial are requested and the 30-second timer starts.
		if (MenuPrincipal.goProState) {
			
			RelativeLayout layout = (RelativeLayout)findViewById(R.id.galleryRoot);
			layout.removeView(findViewById(R.id.adView));
			
			timer.cancel();
		} else {
			adView = (AdView) findViewById(R.id.adView);
			adView.loadAd(new AdRequest.Builder().build());
            //Cargar el interstitial
            interstitialAd =  new InterstitialAd(this);
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            interstitialAd.loadAd(new AdRequest.Builder().build());
            //INICIA TIMER
			timer.start();
		}

		// The loader runs only when the grid is empty, so resuming does not add the thumbnails a
		// second time. The task is queued on the UI thread rather than started inline.
		if (gad.isEmpty()) {
			gridview.post(new Runnable() {
				public void run() {
					li = new LoadImages();
					li.execute();
				}
			});
		} 
	}
	
	@Override
	protected void onDestroy() {
		if (adView != null) {
		    adView.removeAllViews();
		    adView.destroy();
		}
		System.gc();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {

		// Back first closes the pager. Otherwise the activity finishes. When photos are shown and
		// pro mode is off, it also plays a fade transition and shows the interstitial if it has
		// loaded.
		if (viewPager.getVisibility()==ImageViewTouchViewPager.VISIBLE){
			viewPager.setVisibility(ImageViewTouchViewPager.INVISIBLE);
		}else if(gad.photos.size()==0){
			finish();
		}else
		{
	    	finish();
	    	overridePendingTransition(R.anim.fadeout, R.anim.fadein);
	    	if(!MenuPrincipal.goProState && isFinishing()) {
	    		
	    		if(interstitialAd.isLoaded())
	    			interstitialAd.show();
             }
	   	}

	}

    
	//TIMER
	class timer extends CountDownTimer
	{
	    public timer(long millisInFuture, long countDownInterval)
	    {
	        super(millisInFuture, countDownInterval);
	    }
	    
	    @Override
	    public void onFinish() 
	    {
	    	//MUESTRA EL INTERSTITIAL
	    	
	    	if(interstitialAd.isLoaded())
			interstitialAd.show();
	        
	    }
	    
	    @Override
	    public void onTick(long millisUntilFinished){}
	}
	
    /**
     * Gets its page list from the folder on every startUpdate rather than from Gallery.contents,
     * so a newly created adapter reflects deletions.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        private File[] mImages = new File[0];

        @Override
        public int getCount() {
            return mImages.length;
        }

        @Override
        public void startUpdate(ViewGroup container) {
            super.startUpdate(container);
            final File file = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name));
            // listFiles gives null for a missing folder; an empty array keeps getCount at 0.
            mImages = file.listFiles();
            if (mImages == null) {
                mImages = new File[0];
            }
            Collections.sort(Arrays.asList(mImages));
            Collections.reverse(Arrays.asList(mImages));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final ImageView imageView;
        	
        	 // Below API level 8 a plain ImageView is used. Otherwise an ImageViewTouch is used,
        	 // and a single tap on it opens the options menu. Either view is added at index 0 of
        	 // the container.
        	 if (Build.VERSION.SDK_INT < 8) {
        		 	imageView = new ImageView(Gallery.this);
		            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		            imageView.setImageBitmap(decodeFile(mImages[position], 1));
		            container.addView(imageView, 0);
			            
	        } else {
	        	imageView = new ImageViewTouch(Gallery.this, null);
	
	    		((ImageViewTouch) imageView).setSingleTapListener( 
                        new ImageViewTouch.OnImageViewTouchSingleTapListener() { 
                            @Override 
                            public void onSingleTapConfirmed() { 
                            	
                            	openOptionsMenu();
                            } 
                        });
	        	
        		((ImageViewTouch) imageView).setImageBitmap(decodeFile(mImages[position], 1));
	            container.addView(imageView, 0);
	        }
            
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView) object);
        }

    }

}
