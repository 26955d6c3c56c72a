/*
 * Runs a camera screen that lays an overlay image over the live preview and saves the combined
 * picture as a JPEG on external storage. onStart opens the camera, and surfaceChanged then calls
 * initPreview, which picks the preview and picture sizes and stores the output size in
 * fotoScaleWidth and fotoScaleHeight. Releasing the shutter button calls makeFoto, which captures
 * the root layout as cameraImage and takes a picture; photoCallback passes the JPEG bytes to
 * SavePhotoTask, which draws cameraImage over the scaled photo off the UI thread. Banner and
 * interstitial ads load unless MenuPrincipal.goProState is set. onPause adds the seconds spent on
 * screen to an encrypted counter in private storage.
 */
package com.meltator.tattoocam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.meltator.tattoocam.utils.GesturesView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONObject;

public class TattooCamJapanese extends Activity{
	
	private RelativeLayout root;
	 private Button foto;
	 private ToggleButton led;
	 private Button back;
	 private Button galeria;
	 private Bitmap tattooImage;
	 private Bitmap cameraImage;
	 private String TattooAdUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	 private AdView adView;
	 private InterstitialAd interstitialAd;
	 private SurfaceHolder previewHolder=null;
	 private SurfaceView preview=null;
	 private Camera camera=null;
	 private SoundPool soundPool;
	 private SavePhotoTask saveTask;
	 private SparseIntArray soundPoolMap;
	 private boolean inPreview=false;
	 private boolean cameraConfigured=false;
	 /**
	  * Output size in pixels, starting at 1. getBestPreviewSize sets it to the surface size and
	  * getMinXGAPictureSize then replaces it with the chosen picture size; makeFoto and
	  * SavePhotoTask both use it.
	  */
	 private int fotoScaleWidth = 1;
	 private int fotoScaleHeight = 1;
	 private Handler handler = new Handler();
	 AudioManager audioManager;
	 /**
	  * Only the ACTION_DOWN branch of the shutter listener takes this permit, around its
	  * focus-mode change.
	  */
	 private final Semaphore mutex = new Semaphore(1);
	 /**
	  * Focus mode in effect before the shutter press switched to continuous-picture; ACTION_UP
	  * restores it when focused is true.
	  */
	 private String focusmode = "";
	 private boolean focused = false;
	 /**
	  * Holds the onResume timestamp in milliseconds; storeStatistics turns it into elapsed seconds
	  * and then resets it to the current time.
	  */
	 private long time = 0;
	 /**
	  * GUN and CLICK are the keys that soundPoolMap uses for the loaded sound ids.
	  */
	 int GUN = 0;
	 int CLICK = 1;
	 boolean mExternalStorageAvailable = false;
	 boolean mExternalStorageWriteable = false;
	private	String mScreenshotPath = Environment.getExternalStorageDirectory()+"/"+
	    		"Tattoo Cam";
	 private int pos;

	
	/**
	 * takePicture stops the preview, so the preview is restarted here before the JPEG bytes go to
	 * a background SavePhotoTask.
	 */
	Camera.PictureCallback photoCallback=new Camera.PictureCallback() {
		public void onPictureTaken(final byte[] data, final Camera camera) {

			camera.startPreview();
            inPreview=true;
           saveTask = (SavePhotoTask) new SavePhotoTask().execute(data);
          }
        };
        
        SurfaceHolder.Callback surfaceCallback=new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder holder) {
        	
        }

        public void surfaceChanged(SurfaceHolder holder,
                                   int format, int width,
                                   int height) {
          // initPreview must run before startPreview, because startPreview does nothing until
          // initPreview has set cameraConfigured.
          initPreview(width, height);
          startPreview();
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
          // no-op
        }
      };

      @Override
      public void onCreate(Bundle savedInstanceState) {  	  
    	  
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tattoo_cam);

        root = (RelativeLayout)findViewById(R.id.root); 
        // pos values 0 to 11 select jpns01 to jpns12; any other value leaves tattooImage null, and
        // it reaches GesturesView that way.
        pos = SectionActivityJapanese.posicion;
		
		if (pos == 0)
		{
			tattooImage = BitmapFactory.decodeResource(this.getResources(),
	                R.drawable.jpns01);
		}else if (pos == 1)
		{
			tattooImage = BitmapFactory.decodeResource(this.getResources(), 
					R.drawable.jpns02);
		}else if (pos == 2)
		{
			tattooImage = BitmapFactory.decodeResource(this.getResources(), 
					R.drawable.jpns03);
		}else if (pos == 3)
		{
			tattooImage = BitmapFactory.decodeResource(this.getResources(), 
					R.drawable.jpns04);
		}else if (pos == 4)
		{
			tattooImage = BitmapFactory.decodeResource(this.getResources(), 
					R.drawable.jpns05);
		}else if (pos == 5)
		{
			tattooImage = BitmapFactory.decodeResource(this.getResources(), 
					R.drawable.jpns06);
		}else if (pos == 6)
		{
			tattooImage = BitmapFactory.decodeResource(this.getResources(), 
					R.drawable.jpns07);
		}else if (pos == 7)
		{
			tattooImage = BitmapFactory.decodeResource(this.getResources(), 
					R.drawable.jpns08);
		}else if (pos == 8)
		{
			tattooImage = BitmapFactory.decodeResource(this.getResources(), 
					R.drawable.jpns09);
		}else if (pos == 9)
		{
			tattooImage = BitmapFactory.decodeResource(this.getResources(), 
					R.drawable.jpns10);
		}else if (pos == 10)
		{
			tattooImage = BitmapFactory.decodeResource(this.getResources(), 
					R.drawable.jpns11);
		}else if (pos == 11)
		{
			tattooImage = BitmapFactory.decodeResource(this.getResources(), 
					R.drawable.jpns12);
		}
        
        GesturesView view = new GesturesView(this, tattooImage);
        
        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.WRAP_CONTENT,
		        RelativeLayout.LayoutParams.WRAP_CONTENT);
        lparams.addRule(RelativeLayout.CENTER_IN_PARENT);
        
        root.addView(view, lparams);
        
        led = new ToggleButton(this);
        lparams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
    lparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    lparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    led.setLayoutParams(lparams);
    led.setPadding(5, 5, 5, 5);
    led.setTextOff("");
    led.setTextOn("");
    led.setTextColor(Color.TRANSPARENT);
    led.setBackgroundResource(R.drawable.led_button);
    root.addView(led);
    
    // The toggle's checked state, read after the click, decides between torch and off; the click
    // sound plays either way.
    led.setOnClickListener(new View.OnClickListener() {
    	
    	public void onClick(View view) {
    		if (led.isChecked())
    		{
    			ledon();
    			playSound(CLICK);
    		}
    		else
    		{
    			ledoff();
    			playSound(CLICK);
    		}
    	}
	});
    
    back = new Button(this);
    lparams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
    lparams.addRule(RelativeLayout.CENTER_VERTICAL);
    lparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    back.setLayoutParams(lparams);
    back.setPadding(5, 5, 5, 5);
    back.setBackgroundResource(R.drawable.undo);
    
    root.addView(back);
    
    back.setOnClickListener(new View.OnClickListener() {
    	
    	public void onClick(View view) {
    		finish();
    		System.gc();
    		}
	});
    
    galeria = new Button(this);
    lparams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
    lparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    lparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    galeria.setLayoutParams(lparams);
    galeria.setPadding(5, 5, 5, 5);
    galeria.setBackgroundResource(R.drawable.gallery);
    
    root.addView(galeria);
    
    galeria.setOnClickListener(new View.OnClickListener() {
    	
    	public void onClick(View view) {
    		// Enables the gallery only when the app_name folder holds at least one regular file
    		// ending in ".jpg". A missing folder gives null from listFiles, which counts as empty.
    		File directory = new File(Environment
					.getExternalStorageDirectory() + "/"
					+ TattooCamJapanese.this.getString(R.string.app_name));
			File[] files = directory.listFiles();
			// If there are no pictures
			boolean no_pictures = true;
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isFile()) {
						if (files[i].getName().endsWith(".jpg")) {
							no_pictures = false;
							break;
						}
					}
				}
			}
			// Display a message if its empty or go to the gallery
			if (no_pictures) {
				Toast.makeText(TattooCamJapanese.this, "No photos yet!",
						Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(TattooCamJapanese.this,
						Gallery.class);
				startActivity(intent);
			}
			// The slide transition is applied whether the gallery opened or only the toast was
			// shown.
			TattooCamJapanese.this.overridePendingTransition(R.anim.push_left_in,
					R.anim.push_right_out);
    	
    		System.gc();
    		}
	});
    
      foto = new Button(this);
      lparams = new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.WRAP_CONTENT,
              RelativeLayout.LayoutParams.WRAP_CONTENT);
      lparams.addRule(RelativeLayout.CENTER_VERTICAL);
      lparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      foto.setLayoutParams(lparams);
      foto.setPadding(5, 5, 5, 5);
      foto.setBackgroundResource(R.drawable.foto_button);
      
      root.addView(foto);
      
      foto.setOnTouchListener(new View.OnTouchListener() {
    	
    	@Override
      	
      	public boolean onTouch(View v, MotionEvent event) {
    		 
      		  switch (event.getAction()) {
      		  // On press, if the camera supports continuous-picture focus, the current mode is
      		  // saved and continuous-picture is set. Any failure is ignored so that the shot can
      		  // still be taken on release.
      		  case MotionEvent.ACTION_DOWN: 
      			try {
      				mutex.acquire();
      				try {
    			    List<String> focusModes = camera.getParameters().getSupportedFocusModes();
    		        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
    		        	focusmode = camera.getParameters()
    		                    .getFocusMode();
    		        	Camera.Parameters params = TattooCamJapanese.this.camera.getParameters();
    		        	params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    		        	camera.setParameters(params);
    		        	focusModes.clear();
    		        	focused = true;
    		        }
      				} catch (Throwable t) {
      					// focus could not be switched; take the photo anyway
      				} finally {
      					mutex.release();
      					}
      				} 
      				catch (InterruptedException e) {
      					e.printStackTrace();
      					}
      				break;
      			case MotionEvent.ACTION_UP:	    			  
      				// Restores the focus mode saved on press before any picture is taken.
      				if (focused){
      					Camera.Parameters params = TattooCamJapanese.this.camera.getParameters();
      					params.setFocusMode(focusmode);
      					camera.setParameters(params);
      					focused = false;
      				}
      				// Event coordinates are relative to the button, so adding getLeft and getTop
      				// and comparing against the edges amounts to 0 < x < width and 0 < y < height.
      				// A release outside the button takes no picture.
      				if ((event.getX() + foto.getLeft()) > foto.getLeft() &&
      					(event.getX() + foto.getLeft()) <foto.getRight() && 
        					(event.getY() + foto.getTop()) > foto.getTop() &&
        					(event.getY()+ foto.getTop()) < foto.getBottom()) {
        				if(!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED))
        				{
        					playSound(GUN);
        					// Controls and the banner are hidden before makeFoto reads root's
        					// drawing cache, since that capture becomes the overlay in the saved
        					// photo. makeFoto shows them again after 500 ms, and cameraon
        					// re-enables the button after 3000 ms.
        					foto.setVisibility(View.GONE);
        					led.setVisibility(View.GONE);
        					back.setVisibility(View.GONE);
        					galeria.setVisibility(View.GONE);
        					if (!MenuPrincipal.goProState)
        					{
        					adView.setVisibility(AdView.GONE);
        					}
        					foto.setEnabled(false);
        					makeFoto();
        					handler.postDelayed(new Runnable() {
              					
          						@Override
                				public void run() {
                					cameraon();
                					}
                				}, 3000);
        				}else
        				{
        					Toast.makeText(TattooCamJapanese.this, "Insert sd card, please.",
        							Toast.LENGTH_SHORT).show();
        				}
        				
      				}
      				break;
      			}
      		  // Returning false leaves the touch unconsumed.
      		  return false;
      		  }
      		});
      }
      

	public void onStart() {
		this.preview = (SurfaceView) findViewById(R.id.preview);
		this.previewHolder = preview.getHolder();
		this.previewHolder.addCallback(surfaceCallback);
		this.previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// On the first start cameraConfigured is false, so this startPreview does nothing and the
		// preview begins from surfaceChanged.
		this.camera = Camera.open();
		startPreview();
		// Cargo el volumen actual
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int Volumen = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// A muted music stream is raised to level 5 so that the shutter and toggle sounds can be
		// heard.
		if (Volumen == 0) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// the pool of an earlier start is released first
		if (soundPool != null) soundPool.release();
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		soundPoolMap = new SparseIntArray();
		soundPoolMap.put(GUN, soundPool.load(this, R.raw.ink_gun, 1));
		soundPoolMap.put(CLICK, soundPool.load(this, R.raw.click, 2));
		super.onStart();
	}
     


	public void onResume() {
		if (MenuPrincipal.goProState)
		{
			// In pro state any existing banner is removed and no ads are requested.
			root.removeView(adView);
		}else
		{
		// The previous banner is removed and destroyed before a new one is built, so each resume
		// leaves at most one banner in root.
		if (adView != null) {
			root.removeView(adView);
			adView.destroy();
		}
		adView = new AdView(this);
		this.adView.setAdSize(AdSize.BANNER);
		this.adView.setAdUnitId(TattooAdUnitId);
		RelativeLayout.LayoutParams bannerparams = new RelativeLayout.LayoutParams(
	            RelativeLayout.LayoutParams.WRAP_CONTENT,
	            RelativeLayout.LayoutParams.WRAP_CONTENT);
		bannerparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bannerparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    root.addView(adView, bannerparams);
		AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
		
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY");
		AdRequest adRequest2 = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest2);
		}
		// Starts the on-screen interval that storeStatistics measures at the next pause.
		time = Calendar.getInstance().getTimeInMillis();

		super.onResume();
	}

	public void onPause() {
		// Any exception from the statistics write is dropped so that pausing always continues.
		try {
			storeStatistics();

		} catch (Exception e) {
		}
		
		super.onPause();
	}



      @Override
      public void onStop() {
        if (inPreview) {
          camera.stopPreview();
        }

        // Clearing cameraConfigured makes initPreview apply the sizes again to the camera opened
        // by the next onStart.
        camera.release();
        camera=null;
        inPreview=false;
        cameraConfigured = false;
        
        System.gc();
        
        super.onStop();
      }




	public void onDestroy() {
		soundPool.unload(soundPoolMap.get(GUN));
		soundPool.unload(soundPoolMap.get(CLICK));
		soundPool.release();
		// A save that is still running draws cameraImage, so it is not recycled then.
		if (cameraImage != null && (saveTask == null || saveTask.getStatus() == AsyncTask.Status.FINISHED)) {
			cameraImage.recycle();
			cameraImage = null;
		}

		if (tattooImage != null) {
			tattooImage.recycle();
			tattooImage = null;
		}
		if (adView != null) {
			adView.removeAllViews();
			adView.destroy();
		}
		System.gc();
		
		super.onDestroy();
	}
	
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with a fade transition and the key is still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			System.gc();		
			overridePendingTransition(R.anim.fadeout, R.anim.fadein);
		}
		return super.onKeyDown(keyCode, event);
	}
	
      /**
       * Runs 3000 ms after a shot to re-enable the shutter. The interstitial is shown only when
       * the activity is already finishing and the ad has loaded.
       */
      public void cameraon() {
    	  foto.setEnabled(true);
    	  if (!MenuPrincipal.goProState)
    	  {
    	  if (this.isFinishing() && interstitialAd.isLoaded()) {
    		  interstitialAd.show();
    		}
    	  }
      }

	private boolean ensureSDCardAccess() {
		File file = new File(mScreenshotPath);
		// True when the folder already exists or could be created; false stops SavePhotoTask from
		// writing.
		return (file.exists() || file.mkdirs());
	}
      
	private void makeFoto(){
    	 // The drawing cache holds root's current view tree, with the controls hidden, and is
    	 // scaled to the output size to form cameraImage.
    	 root.setDrawingCacheEnabled(true);
    	 System.gc(); 
    	 cameraImage = Bitmap.createScaledBitmap(root.getDrawingCache(),fotoScaleWidth,fotoScaleHeight,true);
    	 root.setDrawingCacheEnabled(false);
    	 // inPreview is cleared because takePicture stops the preview; photoCallback sets it again
    	 // after restarting.
    	 camera.takePicture(null, null, photoCallback);
         inPreview=false;
         handler.postDelayed(new Runnable() {
				
				@Override
  				public void run() {
					
    				foto.setVisibility(View.VISIBLE);
    				led.setVisibility(View.VISIBLE);
    				back.setVisibility(View.VISIBLE);
					galeria.setVisibility(View.VISIBLE);
					if (!MenuPrincipal.goProState)
					{
					adView.setVisibility(AdView.VISIBLE);
					}
    				}
      				}, 500);

      }

	  class SavePhotoTask extends AsyncTask<byte[], String, String> {
		  
		  /**
		   * Holds the decoded camera photo once doInBackground has read it.
		   */
		  private Bitmap picture;
		  
		@Override
        protected String doInBackground(byte[]... jpeg) {
            if (ensureSDCardAccess()) {
                try {
                	
                	// A bounds-only decode finds the JPEG size, and inSampleSize is the nearest
                	// power of two to the ratio of the largest side to the output width. For
                	// example, a width of 1024 and a 3264x2448 JPEG give log(1024/3264)/log(0.5) =
                	// 1.67, which rounds to 2, so the scale is 4 and the decode is about 816x612.
                	double IMAGE_MAX_SIZE = fotoScaleWidth;
                	BitmapFactory.Options options=new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    
                    ByteArrayInputStream inStream = new ByteArrayInputStream(jpeg[0]);
                    BitmapFactory.decodeStream(inStream, null, options);
                    inStream.close();
                   
                    int scale = 1; 
                    if (options.outHeight > IMAGE_MAX_SIZE || options.outWidth > IMAGE_MAX_SIZE) { 
                        scale = (int) Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / 
                           Math.max(options.outHeight, options.outWidth)) / 
                           Math.log(0.5))); 
                    } 
                    
                    BitmapFactory.Options o2 = new BitmapFactory.Options(); 
                    o2.inSampleSize = scale; 
                    inStream = new ByteArrayInputStream(jpeg[0]);
                     picture = BitmapFactory.decodeStream(inStream, null, o2); 
                    inStream.close();
                   
                	Matrix matrix = new Matrix();
					// resize the bit map
					float scaleWidth = ((float) fotoScaleWidth) / picture.getWidth();
					float scaleHeight = ((float) fotoScaleHeight) / picture.getHeight();
					matrix.postScale(scaleWidth, scaleHeight);
					Bitmap finalImage = Bitmap.createBitmap(fotoScaleWidth, fotoScaleHeight, Bitmap.Config.ARGB_8888);
					  Canvas comboImage = new Canvas(finalImage);
					  comboImage.drawBitmap(picture, matrix, null);
					  comboImage.drawBitmap(cameraImage, 0f, 0f, null);
                    // File names are "Meltator" followed by the current time in milliseconds and
                    // ".jpg".
                    File photo =
                            new File(mScreenshotPath, new StringBuilder("Meltator")
                               .append(Calendar.getInstance()
                                  .getTimeInMillis())
                               .append(".jpg").toString());

                    
                     OutputStream os = new FileOutputStream(photo.getPath());
                     try {
                       finalImage.compress(Bitmap.CompressFormat.JPEG, 100, os);
                     } finally {
                       os.close();
                     }
					  matrix.reset();
					  System.gc();
					  // Returning the path signals success; a null return makes onPostExecute show
					  // the failure toast.
					  return photo.getPath();

                } 
               
                catch (IOException e) {
                }
            } 

            return(null);
        }

		@Override
		protected void onPostExecute(String saved) {
			Toast.makeText(TattooCamJapanese.this, saved != null ? "Tattoo saved" : "Fail to save!", Toast.LENGTH_SHORT).show();
		}
        
	}


	public void playSound(int sound) {
		AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		float streamVolumeCurrent = mgr
				.getStreamVolume(AudioManager.STREAM_MUSIC);

		// The current music-stream volume level is passed as both channel volumes, with priority
		// 1, no loop and normal rate.
		soundPool.play(soundPoolMap.get(sound), streamVolumeCurrent,
				streamVolumeCurrent, 1, 0, 1f);
	}


    protected static final String MODE_TORCH = Camera.Parameters.FLASH_MODE_TORCH;
    protected static final String MODE_OFF = Camera.Parameters.FLASH_MODE_OFF;

private void setCameraParameter(String mode) {
        // With no open camera the flash change is skipped.
        if (camera!=null) {
            Camera.Parameters p = camera.getParameters();
            p.setFlashMode(mode);
            camera.setParameters(p);
        } 
    }

private void ledon() {
    setCameraParameter(MODE_TORCH);
}
private void ledoff() {
    setCameraParameter(MODE_OFF);
}


      private void initPreview(int width, int height) {
        if (camera!=null &&
            previewHolder.getSurface()!=null) {
          try {
            // A failure to attach the surface is shown as a long toast, and configuration still
            // goes on.
            camera.setPreviewDisplay(previewHolder);
          }
          catch (Throwable t) {
            Toast
              .makeText(TattooCamJapanese.this,
                        t.getMessage(),
                        Toast.LENGTH_LONG)
              .show();
          }

          // Sizes are applied once per opened camera, and only when both a preview size and a
          // picture size were found. JPEG format is what SavePhotoTask decodes.
          if (!cameraConfigured) {
            Camera.Parameters parameters=camera.getParameters();
            Camera.Size size=getBestPreviewSize(width, height,
                                                parameters);
            Camera.Size pictureSize= getMinXGAPictureSize(parameters);

            if (size!=null && pictureSize!=null) {
              parameters.setPreviewSize(size.width, size.height);
              parameters.setPictureSize(pictureSize.width,
                                        pictureSize.height);
              parameters.setPictureFormat(ImageFormat.JPEG);
              camera.setParameters(parameters);
             
              cameraConfigured=true;
            }
          }
        }
      }


      private void startPreview() {
        if (cameraConfigured && camera!=null) {
          camera.startPreview();
          inPreview=true;
        }
      }

      /**
       * Returns the largest-area supported preview size that fits within the surface, or null if
       * none fits. With a 1280x720 surface and sizes 1920x1080, 1280x720 and 640x480, the result
       * is 1280x720. It also stores the surface size as the output size that getMinXGAPictureSize
       * reads next.
       */
      private Camera.Size getBestPreviewSize(int width, int height,
                                             Camera.Parameters parameters) {
        Camera.Size result=null;

        fotoScaleWidth = width;
        fotoScaleHeight = height;
        
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
          if (size.width<=width && size.height<=height) {
            if (result==null) {
              result=size;
            }
            else {
              int resultArea=result.width*result.height;
              int newArea=size.width*size.height;

              if (newArea>resultArea) {
                result=size;
              }
            }
          }
        }

        return(result);
      }
      /**
       * Orders the supported picture sizes by falling height, reversing the list in place if
       * needed. It starts from the largest and moves down while each size still covers the output
       * size, stopping at the first that does not. With sizes 3264x2448, 2048x1536, 1280x960 and
       * 640x480 and a 1280x720 output, the result is 1280x960, which becomes the new output size.
       */
      private Camera.Size getMinXGAPictureSize(Camera.Parameters parameters) {
          Camera.Size result = null;
          List<Camera.Size> size = parameters.getSupportedPictureSizes();
          if (size.size() > 0 && size.get(0).height < size.get(size.size()-1).height)
        	  Collections.reverse(size);
          for (Camera.Size s : size) {
             if (result == null)
            	 result =  s;
            else if (s.width>=fotoScaleWidth && s.height>=fotoScaleHeight)
            	result =  s;
            else
           	  break;
          }
          fotoScaleWidth = result.width;
          fotoScaleHeight = result.height;
          return result;
       }
void storeStatistics() throws Exception {
		File indexfile = new File(getFilesDir(), "index.dat");
		File statsfile = new File(getFilesDir(), "stats.dat");
		// Both files are discarded when their modification times differ by more than 5000 ms.
		// encrypt writes index.dat just before stats.dat, so a matching pair stays within that
		// window.
		if ((statsfile.lastModified() -5000) > indexfile.lastModified() || indexfile.lastModified() > (statsfile.lastModified() +5000))
		{
			indexfile.delete();
			statsfile.delete();
		}
		JSONObject json = new JSONObject();
		// Elapsed milliseconds are divided as longs, so 90500 ms becomes 90 seconds. That value is
		// added to the stored "time", or starts it when there is no key file.
		time = Math.round((Calendar.getInstance().getTimeInMillis() - time)/1000);
		if (indexfile.exists())
		{
		byte[] jsonbyte = (byte[]) readFromFile("stats.dat");
		// decrypt must run before encrypt, because encrypt overwrites index.dat with a new key.
		json = new JSONObject(decrypt(jsonbyte));
		json.put("time", json.getInt("time") + time);
		jsonbyte = encrypt(json.toString());
		writeToFile("stats.dat", jsonbyte);
		}else
		{
			json.put("time", time);
			byte[] jsonbyte = encrypt(json.toString());
			writeToFile("stats.dat", jsonbyte); 	
		}
		
		// Restarts the interval so that the next pause counts only the time after this write.
		time = Calendar.getInstance().getTimeInMillis();
	}
/**
 * A new DES key is generated for every write and stored serialized in index.dat. The ciphertext is
 * returned for the caller to store in stats.dat.
 */
private byte[] encrypt(String message) throws Exception {
	KeyGenerator keygen = KeyGenerator.getInstance("DES");
	SecretKey key = keygen.generateKey();
	
	writeToFile("index.dat", key);
    Cipher cipher = Cipher.getInstance("DES"); //Tranformacion de tipo(Tranformacion/ModoOperativo/Rellenado)
	cipher.init(Cipher.ENCRYPT_MODE, key);
	byte[] ciphertext = cipher.doFinal(message.getBytes());
	return ciphertext;
		}
private String decrypt(byte[] message) throws Exception {
	// Uses the key that the last encrypt wrote to index.dat; the matching ciphertext is the one
	// read from stats.dat.
	SecretKey key = (SecretKey)readFromFile("index.dat");
	Cipher cipher = Cipher.getInstance("DES");
	cipher.init(Cipher.DECRYPT_MODE, key);
	String cleartext = new String(cipher.doFinal(message));
	return cleartext;
	}
private Object readFromFile(String filename) throws Exception {
	FileInputStream fis = null;
	ObjectInputStream ois = null;
	Object object = null;
	// Read errors are printed and null is returned. The streams are closed in the finally block,
	// and a failure while closing is thrown to the caller.
	try {
		fis = openFileInput(filename);
		ois = new ObjectInputStream(fis);
		object = ois.readObject();
	} catch (Exception e) {
		e.printStackTrace();
	} finally {
		if (ois != null) ois.close();
		if (fis != null) fis.close();
	}
	return object;
	}
private void writeToFile(String filename, Object object) throws Exception {
	FileOutputStream fos = null;
	ObjectOutputStream oos = null;
	try {
		// Writes one Java-serialized object into an app-private file, replacing what was there.
		// Errors are printed and not rethrown, and a failure while closing is thrown to the
		// caller.
		fos = openFileOutput(filename, MODE_PRIVATE);
		oos = new ObjectOutputStream(fos);
		oos.writeObject(object);
		oos.flush();
	} catch (Exception e) {
	e.printStackTrace();
	} finally {
	if (oos != null) oos.close();
	if (fos != null) fos.close();
	}
	}
}
