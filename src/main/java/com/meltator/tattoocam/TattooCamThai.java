/*
 * Shows a live camera preview with a tattoo overlay view on top and saves photos that combine the
 * camera picture with a snapshot of the on-screen layout. onStart opens the camera and registers
 * surfaceCallback; surfaceChanged runs initPreview, which picks preview and picture sizes and
 * stores the output size in fotoScaleWidth/fotoScaleHeight, then starts the preview. Releasing a
 * finger on the shutter button snapshots the root layout in makeFoto and calls takePicture;
 * photoCallback restarts the preview and hands the JPEG to SavePhotoTask, which draws the snapshot
 * over the scaled photo and writes a file. onResume and onPause bracket a timer whose seconds
 * storeStatistics adds to an encrypted private file.
 */
package com.meltator.tattoocam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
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

public class TattooCamThai extends Activity {

	protected static final String MODE_OFF = Camera.Parameters.FLASH_MODE_OFF;
	protected static final String MODE_TORCH = Camera.Parameters.FLASH_MODE_TORCH;

	//Ads
	private String TattooAdUnitId = "ca-app-pub-0000000000000000/0000000000";
	private AdView adView;
	private InterstitialAd interstitialAd;

	private  SurfaceView preview;
	private  SurfaceHolder previewHolder=null;
	private  Camera camera=null;
	private  boolean inPreview=false;
	private  boolean cameraConfigured=false;
	/**
	 * Hold the surface size after getBestPreviewSize, then the picture size chosen by
	 * getMinXGAPictureSize; makeFoto and SavePhotoTask use them as the size of the saved image, so
	 * they are 1x1 until the surface has been configured.
	 */
	private  int fotoScaleWidth = 1;
	private  int fotoScaleHeight = 1;
	private  Handler handler = new Handler();
	private  Bitmap tattooImage, cameraImage;
	/**
	 * Only taken around the focus-mode change on shutter touch-down.
	 */
	private final Semaphore mutex = new Semaphore(1);
	private  RelativeLayout root;
	private Button foto, galeria, back;
	private ToggleButton led;
	/**
	 * Focus mode in effect before touch-down, restored on touch-up while focused is true.
	 */
	private String focusmode="";
	private boolean focused=false;
	/**
	 * Timestamp in milliseconds set in onResume; storeStatistics turns it into elapsed seconds and
	 * then resets it.
	 */
	private long time=0;
	private  int pos;
	private SoundPool soundPool;
	private SavePhotoTask saveTask;
	private SparseIntArray soundPoolMap;
	AudioManager audioManager;
	int GUN = 0;
	int CLICK = 1;
	boolean mExternalStorageAvailable = false;
	boolean mExternalStorageWriteable = false;
	private String mScreenshotPath = Environment.getExternalStorageDirectory() + "/"+ "Tattoo Cam";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tattoo_cam);
		root = (RelativeLayout) findViewById(R.id.root);
		
		// Index 0 to 9 selects thai01 to thai10; any other value leaves tattooImage null.
		pos = SectionActivityThai.posicion;
		if (pos == 0) {
			tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.thai01);			
		} else if (pos == 1) {
			tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.thai02);			
		} else if (pos == 2) {
			tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.thai03);				
		} else if (pos == 3) {
			tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.thai04);				
		} else if (pos == 4) {
			tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.thai05);
		} else if (pos == 5) {
			tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.thai06);
		} else if (pos == 6) {
			tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.thai07);
		} else if (pos == 7) {
			tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.thai08);
		} else if (pos == 8) {
			tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.thai09);
		} else if (pos == 9) {
			tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.thai10);
		}
		
		//tattooImage is the image that is placed over the camera preview.
		View view = new GesturesView(this, tattooImage); 
		RelativeLayout.LayoutParams childParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);		
		childParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		root.addView(view, childParams);

		RelativeLayout.LayoutParams params;
		led = new ToggleButton(this);
		params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		led.setLayoutParams(params);
		led.setPadding(5, 5, 5, 5);
		led.setTextOff("");		
		led.setTextOn("");
		led.setTextColor(Color.TRANSPARENT);		
		led.setBackgroundResource(R.drawable.led_button);
		root.addView(led);			 
		led.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if (led.isChecked()){
					ledon();
					playSound(CLICK);
				}else{
					ledoff(); 
					playSound(CLICK);
				}	
			}

		});


		back = new Button(this);
		params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		back.setLayoutParams(params);
		back.setPadding(5, 5, 5, 5);
		back.setBackgroundResource(R.drawable.undo);
		root.addView(back);
		back.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{			
				TattooCamThai.this.finish();
				System.gc();
			}
		});

		galeria = new Button(this);
		params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		galeria.setLayoutParams(params);
		galeria.setPadding(5, 5, 5, 5);		
		galeria.setBackgroundResource(R.drawable.gallery);
		root.addView(galeria);
		galeria.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{					
				// Looks in the directory named after the app and opens the gallery only if it
				// holds at least one regular file ending in ".jpg"; a missing directory gives a
				// null list and counts as empty.
				File directory = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name));
				File[] fList = directory.listFiles();
				boolean empty = true;
				if (fList != null){
					for (int i=0; i<fList.length; i++){
						if(fList[i].isFile() && fList[i].getName().endsWith(".jpg") )
						{
							empty=false;
							break;
						}
					}
				}
				if(empty){
					Toast.makeText(TattooCamThai.this, "No photos yet!", Toast.LENGTH_SHORT).show();		
				}else{
					startActivity(new Intent(TattooCamThai.this, Gallery.class));
				}				
				overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
				System.gc();
			}
		});

		foto = new Button(this);
		params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		foto.setLayoutParams(params);
		foto.setPadding(5, 5, 5, 5);
		foto.setBackgroundResource(R.drawable.foto_button);
		root.addView(foto);
		foto.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					try{
						// The mutex is held only while reading and changing the focus mode; an
						// interrupted wait skips the focus change entirely.
						mutex.acquire();
						try{				  
							Camera.Parameters mParameters = camera.getParameters();
							List<String> FocusModes = mParameters.getSupportedFocusModes(); 
							// The previous mode is saved first so ACTION_UP can put it back;
							// cameras without continuous-picture focus keep their mode and focused
							// stays false.
							if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) { 
								focusmode=camera.getParameters().getFocusMode();
								Camera.Parameters parameters = camera.getParameters();
								parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
								camera.setParameters(parameters); 
								FocusModes.clear();
								focused=true; 
							}
						}catch(Throwable t){
							// camera errors are ignored, the photo is taken without focus change
						}finally{
							mutex.release();
						}
					}catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
				case MotionEvent.ACTION_UP:					
					if(focused){
						Camera.Parameters parameters = camera.getParameters();
						parameters.setFocusMode(focusmode);
						camera.setParameters(parameters);
						focused=false;
					}
					// The picture is taken only if the finger is released within the button's
					// width and height. The coordinates are relative to the view.
					if((event.getX()+foto.getLeft()>foto.getLeft())&&(event.getX()+foto.getLeft()<foto.getRight())&&(event.getY()+foto.getTop()>foto.getTop())&&(event.getY()+foto.getTop()<foto.getBottom())){	
						String state = Environment.getExternalStorageState();
						// Only a removed card is refused here; ensureSDCardAccess decides later
						// whether the folder can be used.
						if (state.equals(Environment.MEDIA_REMOVED)){
							Toast.makeText(TattooCamThai.this, "Insert sd card, please.", Toast.LENGTH_SHORT).show(); 
						}else{
							playSound(GUN); //GUN SOUND
							//Inhabilitar botones
							foto.setVisibility(View.GONE);
							led.setVisibility(View.GONE);
							back.setVisibility(View.GONE);
							galeria.setVisibility(View.GONE);
							if(!MenuPrincipal.goProState){
								adView.setVisibility(View.GONE);
							}
							// The shutter stays disabled until cameraon runs 3 seconds later,
							// which blocks a second capture while the first is being taken.
							foto.setEnabled(false);
							makeFoto();					

							handler.postDelayed(new Runnable()
							{
								public void run(){
									cameraon();
								}								
							},3000L);							
						}
					}
					break;
				}				
				// Returning false leaves the event to the Button's own handling, so its pressed
				// state still changes.
				return false;
			}
		});
	}
	
	@Override
	public void onStart() {	
		preview = (SurfaceView)findViewById(R.id.preview);
		previewHolder = preview.getHolder();
		// The callback drives initPreview; startPreview below starts nothing until
		// cameraConfigured is true, which is false after construction and after onStop.
		previewHolder.addCallback(surfaceCallback);
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		camera = Camera.open();
		startPreview();

		// Volumen original
		audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		int Volumen = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// A muted music stream is raised to index 5 so the shutter and click sounds are audible; a
		// non-zero volume is left alone.
		if(Volumen == 0){
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Preparando sonidos mediante SoundPool; the pool of an earlier start is released first
		if (soundPool!=null) soundPool.release();
		// At most 4 simultaneous streams; soundPoolMap maps the GUN and CLICK keys to the sample
		// ids returned by load.
		soundPool= new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		soundPoolMap = new SparseIntArray();
		soundPoolMap.put(GUN, soundPool.load(this, R.raw.ink_gun, 1));
		soundPoolMap.put(CLICK, soundPool.load(this, R.raw.click, 2));
		super.onStart();
	}

	@Override
	public void onResume(){
		// In pro state any banner is removed; otherwise the banner is rebuilt on every resume, and
		// the previous one is destroyed first so only one stays in the layout.
		if(MenuPrincipal.goProState){
			root.removeView(adView);
		}else{
			if (adView!=null){
				root.removeView(adView);
				adView.destroy();
			}
			adView = new AdView(this);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(TattooAdUnitId);
			RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			adViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			adViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);				
			root.addView(adView, adViewParams);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
			interstitialAd.loadAd(new AdRequest.Builder().build());
		}
		// Start of the visible period that storeStatistics measures on pause.
		time = Calendar.getInstance().getTimeInMillis();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		// Any failure while storing statistics is swallowed so pausing always completes.
		try{storeStatistics();}catch(Exception e){};
		super.onPause();
	}

	@Override
	public void onStop() {
		if (inPreview) {
			camera.stopPreview();
		}
		// Releasing the camera and clearing both flags forces the next onStart and surfaceChanged
		// pair to reopen and reconfigure it.
		camera.release();
		camera=null;
		inPreview=false;
		cameraConfigured=false;
		System.gc();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		soundPool.unload(soundPoolMap.get(GUN));
		soundPool.unload(soundPoolMap.get(CLICK));
		soundPool.release();
		// A save that is still running draws cameraImage, so it is not recycled then.
		if (cameraImage!=null && (saveTask==null || saveTask.getStatus()==AsyncTask.Status.FINISHED)){
			cameraImage.recycle();
			cameraImage=null;
		}
		if (tattooImage!=null){
			tattooImage.recycle();
			tattooImage=null;
		}
		if (adView != null) {
			adView.removeAllViews();
			adView.destroy();
		}	
		System.gc();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {			
			finish();
			System.gc();
			this.overridePendingTransition(R.anim.fadeout, R.anim.fadein);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Called 3 seconds after a capture to re-enable the shutter; the interstitial is shown only
	 * when not in pro state, the activity is finishing and the ad has loaded.
	 */
	public void cameraon(){
		foto.setEnabled(true);
		if(!MenuPrincipal.goProState) {
			if (this.isFinishing()) {
				if(interstitialAd.isLoaded()){
					interstitialAd.show();
				}
			}
		}
	}

	/**
	 * Returns true if the photo folder already exists or is created now, including missing parent
	 * directories; false makes SavePhotoTask skip saving.
	 */
	private boolean ensureSDCardAccess() {
		boolean rc = false;

		File file = new File (mScreenshotPath);
		if (file.exists()) {
			rc = true;
		}
		else if (file.mkdirs()) {
			rc = true;
		}

		return rc;
	}

	private void makeFoto(){
		root.setDrawingCacheEnabled(true);
		System.gc();
		// The drawing cache is the rendered layout, overlay included; it is copied at the output
		// size so the cache can be disabled right after.
		cameraImage = root.getDrawingCache();		
		cameraImage = Bitmap.createScaledBitmap(cameraImage, fotoScaleWidth, fotoScaleHeight, true); 		
		root.setDrawingCacheEnabled(false);
		camera.takePicture(null, null, photoCallback);
		// takePicture stops the preview, so the flag is cleared here and set again when
		// photoCallback restarts it.
		inPreview=false;
		handler.postDelayed(new Runnable()
		{
			public void run(){
				//Habilitar botones
				foto.setVisibility(View.VISIBLE);
				led.setVisibility(View.VISIBLE);
				back.setVisibility(View.VISIBLE);
				galeria.setVisibility(View.VISIBLE);
				if(!MenuPrincipal.goProState){
					adView.setVisibility(View.VISIBLE);
				}
			}
		},500L);

	}

	// Sonido
	public void playSound (int sound) {
		AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		// The integer volume index of the music stream is passed straight through as the left and
		// right volume of the sound.
		float streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		soundPool.play(soundPoolMap.get(sound), streamVolume, streamVolume, 1, 0, 1f);
	}

	Camera.PictureCallback photoCallback=new Camera.PictureCallback() {
		public void onPictureTaken(final byte[] data, final Camera camera) {
			// The preview is restarted before saving so the user sees the camera again while the
			// file is written in the background.
			camera.startPreview();
			inPreview=true;
			// The task is kept so onDestroy can tell whether cameraImage is still in use.
			saveTask = (SavePhotoTask) new SavePhotoTask().execute(data);
		}
	};

	/**
	 * Does nothing while the camera is closed, so toggling the LED between onStop and onStart has
	 * no effect.
	 */
	private void setCameraParameter(String value) {
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters(); 
			parameters.setFlashMode(value);
			camera.setParameters(parameters); 
		}
	}
	private void ledon(){
		setCameraParameter(MODE_TORCH);
	}

	private void ledoff(){
		setCameraParameter(MODE_OFF);
	}

	SurfaceHolder.Callback surfaceCallback=new SurfaceHolder.Callback() {
		public void surfaceCreated(SurfaceHolder holder) {
			// no-op -- wait until surfaceChanged()
		}

		public void surfaceChanged(SurfaceHolder holder,
				int format, int width,
				int height) {
			initPreview(width, height);
			startPreview();
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			// no-op
		}
	};

	private void initPreview(int width, int height) {
		// Waits for both an open camera and a surface; a failed setPreviewDisplay is only shown as
		// a toast.
		if (camera!=null && previewHolder.getSurface()!=null) {
			try {
				camera.setPreviewDisplay(previewHolder);
			}
			catch (Throwable t) {
				Toast.makeText(TattooCamThai.this, t.getMessage(), Toast.LENGTH_LONG).show();
			}

			// Sizes are chosen once per camera open; if no preview size fits the surface,
			// cameraConfigured stays false and the preview never starts.
			if (!cameraConfigured) {
				Camera.Parameters parameters=camera.getParameters();
				Camera.Size size=getBestPreviewSize(width, height, parameters);
				Camera.Size pictureSize=getMinXGAPictureSize(parameters);

				if (size!=null && pictureSize!=null) {

					parameters.setPreviewSize(size.width, size.height);
					parameters.setPictureSize(pictureSize.width, pictureSize.height);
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
	 * Records the surface size, then returns the largest-area preview size that fits inside it, or
	 * null if none does. For a 1280x720 surface with 1920x1080, 1280x720 and 800x480 offered,
	 * 1920x1080 is skipped and 1280x720 wins over 800x480.
	 */
	private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) {
		Camera.Size result=null;
		fotoScaleWidth = width;
		fotoScaleHeight=height;

		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			if (size.width<=width && size.height<=height) {
				if (result==null) {
					result = size;
				}
				else {
					int resultArea=result.width*result.height;
					int newArea=size.width*size.height;

					if (newArea>resultArea) result=size;
				}
			}
		}

		return(result);
	}

	private Camera.Size getMinXGAPictureSize(Camera.Parameters parameters) {
		Camera.Size result=null;
		List<Camera.Size> size = parameters.getSupportedPictureSizes();

		// The loop below assumes largest-first order, so an ascending list, judged by comparing
		// first and last heights, is reversed.
		if(size.size()>0 && size.get(0).height < size.get(size.size()-1).height){
			Collections.reverse(size);
		}

		// The first size is always taken, then each following size replaces it until one is
		// narrower or shorter than fotoScaleWidth/fotoScaleHeight. With a 1280x720 surface and
		// sizes 3264x2448, 1920x1080, 1280x960, 640x480, the walk stops at 640x480 and returns
		// 1280x960.
		for (Camera.Size s : size) {
			if (result==null) {
				result = s;
			}else{
				if (s.width<fotoScaleWidth || s.height<fotoScaleHeight) {
					break;
				}else{
					result = s;
				}
			}
		}
		// From here on the output size is the picture size, not the surface size.
		fotoScaleWidth=result.width;
		fotoScaleHeight=result.height;
		return(result);
	}

	class SavePhotoTask extends AsyncTask<byte[], String, String> {

		private Bitmap picture;

		@Override
		protected String doInBackground(byte[]... jpeg) {
			if (ensureSDCardAccess()) {				
				try {					 
					// Calculate the image max size
					double IMAGE_MAX_SIZE = fotoScaleWidth;
					// Decode image size
					BitmapFactory.Options bounds = new BitmapFactory.Options();
					bounds.inJustDecodeBounds = true;

					ByteArrayInputStream pc = new ByteArrayInputStream(jpeg[0]);
					BitmapFactory.decodeStream(pc, null, bounds);
					pc.close();

					int scale = 1;
					// The sample size is the power of two nearest to the reduction factor on a log
					// scale: a 3264-pixel photo with a 1280 limit gives ratio 0.392, log base 0.5
					// of that is about 1.35, which rounds to 1, so scale is 2. A photo no larger
					// than the limit keeps scale 1.
					if (bounds.outHeight > IMAGE_MAX_SIZE || bounds.outWidth > IMAGE_MAX_SIZE) {
						scale = (int) Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / Math.max(bounds.outHeight, bounds.outWidth)) / Math.log(0.5)));
					}

					// Decode bitmap with inSampleSize set
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = scale;
					pc = new ByteArrayInputStream(jpeg[0]);
					picture = BitmapFactory.decodeStream(pc, null, options);
					pc.close();
					
					// Width and height are scaled independently, so the photo is stretched to
					// exactly fotoScaleWidth by fotoScaleHeight even if its aspect ratio differs.
					Matrix matrix = new Matrix();
					float scaleWidth = ((float) fotoScaleWidth / picture.getWidth());
					float scaleHeight = ((float) fotoScaleHeight / picture.getHeight());
					matrix.postScale(scaleWidth, scaleHeight);

					Bitmap finalImage = Bitmap.createBitmap(fotoScaleWidth, fotoScaleHeight, Config.ARGB_8888);
					Canvas comboImage = new Canvas(finalImage);
					comboImage.drawBitmap(picture, matrix, null);
					// The layout snapshot is drawn last at the origin, so the overlay appears on
					// top of the photo.
					comboImage.drawBitmap(cameraImage, 0, 0, null);

					// The file name is "Meltator" plus the current time in milliseconds, so two
					// saves in the same millisecond would share one name.
					File photo = new File(mScreenshotPath, "Meltator"+ Calendar.getInstance().getTimeInMillis()+".jpg");

					OutputStream os = new FileOutputStream(photo.getPath());
					try {
						finalImage.compress(Bitmap.CompressFormat.JPEG, 100, os);
					} finally {
						os.close();
					}
					matrix.reset();					
					System.gc();
					return photo.getPath();
				} catch (IOException e) {
				}
			}
			return(null);
		}

		@Override
		protected void onPostExecute(String saved) {
			// A null result means the folder was unusable or an IOException occurred.
			Toast.makeText(TattooCamThai.this, saved!=null ? "Tattoo saved" : "Fail to save!", Toast.LENGTH_SHORT).show();
		}
	}
	
	private static final String ALGO_ALGORITHM = "DES";
	
	void storeStatistics() throws Exception{		
		File index = new File(getFilesDir(), "index.dat");
		File stats = new File(getFilesDir(), "stats.dat");
		// index.dat holds the key and stats.dat the encrypted data; if their modification times
		// differ by more than 5 seconds the pair is treated as mismatched and both are deleted.
		// When neither file exists both times are 0 and nothing is deleted.
		if (((stats.lastModified()-5000)>index.lastModified())||(index.lastModified()>stats.lastModified()+5000)){
			index.delete();
			stats.delete();
		}
		
		JSONObject json = new JSONObject();
		// Elapsed milliseconds since onResume become whole seconds; the division is on longs, so
		// 65400 ms gives 65 before Math.round.
		time = Calendar.getInstance().getTimeInMillis()-time; 
		time = Math.round(time/1000);
		byte[] jsonbyte;
		// With a key present, the stored total is decrypted, increased and re-encrypted; otherwise
		// a new total starts from this visit alone.
		if(index.exists()){
			jsonbyte = (byte[]) readFromFile("stats.dat");
			json = new JSONObject(decrypt(jsonbyte));
			json.put("time", json.getInt("time")+time);	
			jsonbyte = encrypt(json.toString());
			writeToFile("stats.dat", jsonbyte);
		}else{
			json.put("time", time);
			jsonbyte = encrypt(json.toString());
			writeToFile("stats.dat", jsonbyte);
		}		
		// Resetting the start time keeps a later call from counting the same interval twice.
		time=Calendar.getInstance().getTimeInMillis();
	}	

	private byte[] encrypt(String str) throws Exception {
		// A fresh key is generated and written to index.dat on every encryption, just before
		// stats.dat is written, which keeps the two modification times within the 5-second window
		// checked above.
		SecretKey key = KeyGenerator.getInstance(ALGO_ALGORITHM).generateKey();
		writeToFile("index.dat", key);
		Cipher cipher = Cipher.getInstance(ALGO_ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] encrypted = cipher.doFinal(str.getBytes());
		return encrypted;
	}
	
	private String decrypt(byte[] encrypted) throws Exception {
		// Uses the key saved by the most recent encrypt call; readFromFile returns null if
		// index.dat cannot be read.
		SecretKey key = (SecretKey) readFromFile("index.dat");
		Cipher cipher = Cipher.getInstance(ALGO_ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, key);
		String decrypted = new String(cipher.doFinal(encrypted));
		return decrypted;
	}

	/**
	 * Deserializes one object from a private app file; open and read failures are printed and give
	 * null, while errors on close propagate.
	 */
	private Object readFromFile(String fileN) throws Exception {
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		Object object = null;
		
		try {
			fis = openFileInput(fileN);
			ois  = new ObjectInputStream(fis);
			object = ois.readObject();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally{
			if (ois != null) {ois.close();}
			if (fis != null) {fis.close();}
		}
		return object;
	}
	
	private void writeToFile(String fileN, Object object) throws Exception {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			// MODE_PRIVATE replaces any previous content, so each file holds exactly one
			// serialized object.
			fos = openFileOutput(fileN,MODE_PRIVATE);
			oos  = new ObjectOutputStream(fos);
			oos.writeObject(object);
			oos.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally{
			if (oos != null) {oos.close();}
			if (fos != null) {fos.close();}
		}
	}
}
