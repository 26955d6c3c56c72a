/*
 * Shows a chosen symbol image as a movable overlay on a live camera preview, with torch, back,
 * gallery and shutter buttons built in code. Once the preview surface gets its size, the code
 * picks the preview and picture sizes, and these also set fotoScaleWidth and fotoScaleHeight. When
 * the shutter is released, the code snapshots the layout at that size and takes a picture.
 * SavePhotoTask then scales the JPEG to the same size, draws the snapshot over it and writes the
 * result to external storage. onPause adds the seconds spent on screen to an encrypted counter in
 * private files, and onStop releases the camera that onStart reopens.
 */
package com.meltator.tattoocam;

import android.annotation.SuppressLint;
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

public class TattooCamSymbols extends Activity {
	private String TattooAdUnitId="ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	private RelativeLayout root;
	private SurfaceView preview=null;
	private ToggleButton led;
	protected final static String MODE_TORCH=Camera.Parameters.FLASH_MODE_TORCH;
	protected final static String MODE_OFF=Camera.Parameters.FLASH_MODE_OFF;
	private SurfaceHolder previewHolder=null;
	private Camera camera=null;
	private boolean inPreview=false;
	private boolean cameraConfigured=false;
	private Button back;
	private Button galeria;
	private Button foto;
	private Bitmap tattooImage;
	/**
	 * Starts at 1; getBestPreviewSize sets it to the surface size, then getMinXGAPictureSize
	 * replaces it with the chosen picture size, which sets the snapshot size, the saved image size
	 * and the decode limit.
	 */
	private int fotoScaleWidth=1;
	private int fotoScaleHeight=1;
	private Bitmap cameraImage;
	private SoundPool soundPool;
	private SavePhotoTask saveTask;
	private SparseIntArray soundPoolMap;
	AudioManager audioManager;
	private Handler handler=new Handler();
	private int pos;
	/**
	 * Only the ACTION_DOWN focus switch acquires this single permit.
	 */
	private final Semaphore mutex = new Semaphore(1);
	/**
	 * Focus mode in effect before the shutter press switched to continuous-picture; restored on
	 * ACTION_UP while focused is true.
	 */
	private String focusmode="";
	private boolean focused= false;
	/**
	 * Timestamp in milliseconds set on resume; storeStatistics turns it into elapsed seconds and
	 * then resets it.
	 */
	private long time=0;
	int GUN=0;
	int CLICK=1;
	private AdView adView;
	private InterstitialAd interstitialAd;
	boolean mExternalStorageAvailable=false;
	boolean mExternalStorageWriteable=false;
	/**
	 * Saved photos go here under a fixed folder name, while the gallery check builds its folder
	 * from the app_name string.
	 */
	private String mScreenshotPath= Environment.getExternalStorageDirectory()+"/Tattoo Cam";

	@Override 
	public void onCreate(Bundle icicle) { 
		super.onCreate(icicle); 
		setContentView(R.layout.tattoo_cam); 

		root=(RelativeLayout)findViewById(R.id.root); 
		// Static index set by SectionActivitySymbols; values 0 to 19 select smbl01 to smbl20, and
		// any other value leaves tattooImage null.
		pos=SectionActivitySymbols.posicion;

		// For example, pos 4 loads smbl05.
		if(pos==0)
		{
			tattooImage=BitmapFactory.decodeResource(getResources(), R.drawable.smbl01);
		}
		else if(pos==1)
		{
			tattooImage=BitmapFactory.decodeResource(getResources(), R.drawable.smbl02);
		}
		else if(pos==2)
		{
			tattooImage=BitmapFactory.decodeResource(getResources(), R.drawable.smbl03);
		}
		else if(pos==3)
		{
			tattooImage=BitmapFactory.decodeResource(getResources(), R.drawable.smbl04);
		}
		else if(pos==4)
		{
			tattooImage=BitmapFactory.decodeResource(getResources(), R.drawable.smbl05);
		}
		else if(pos==5)
		{
			tattooImage=BitmapFactory.decodeResource(getResources(), R.drawable.smbl06);
		}
		else if(pos==6)
		{
			tattooImage=BitmapFactory.decodeResource(getResources(), R.drawable.smbl07);
		}
		else if(pos==7)
		{
			tattooImage=BitmapFactory.decodeResource(getResources(), R.drawable.smbl08);
		}
		else if(pos==8)
		{
			tattooImage=BitmapFactory.decodeResource(getResources(), R.drawable.smbl09);
		}
		else if(pos==9)
		{
			tattooImage=BitmapFactory.decodeResource(getResources(), R.drawable.smbl10);
		}
		else if(pos==10)
		{
			tattooImage=BitmapFactory.decodeResource(getResources(), R.drawable.smbl11);
		}
		else if(pos==11)
		{
			tattooImage=BitmapFactory.decodeResource(getResources(), R.drawable.smbl12);
		}
		else if(pos==12)
		{
			tattooImage=BitmapFactory.decodeResource(getResources(), R.drawable.smbl13);
		}
		else if(pos==13)
		{
			tattooImage=BitmapFactory.decodeResource(getResources(), R.drawable.smbl14);
		}
		else if(pos==14)
		{
			tattooImage=BitmapFactory.decodeResource(getResources(), R.drawable.smbl15);
		}
		else if(pos==15)
		{
			tattooImage=BitmapFactory.decodeResource(getResources(), R.drawable.smbl16);
		}
		else if(pos==16)
		{
			tattooImage=BitmapFactory.decodeResource(getResources(), R.drawable.smbl17);
		}
		else if(pos==17)
		{
			tattooImage=BitmapFactory.decodeResource(getResources(), R.drawable.smbl18);
		}
		else if(pos==18)
		{
			tattooImage=BitmapFactory.decodeResource(getResources(), R.drawable.smbl19);
		}
		else if(pos==19)
		{
			tattooImage=BitmapFactory.decodeResource(getResources(), R.drawable.smbl20);
		}


		// Added before the buttons, so the buttons, added later to the same RelativeLayout, are
		// drawn on top of the overlay.
		GesturesView view = new GesturesView(this, tattooImage);

		RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT ); 
		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		root.addView(view, params);

		led=new ToggleButton(this);
		RelativeLayout.LayoutParams params2=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT); 
		params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		led.setLayoutParams(params2);
		led.setPadding(5,5,5,5);
		led.setTextOff("");
		led.setTextOn("");
		led.setTextColor(Color.TRANSPARENT);
		led.setBackgroundResource(R.drawable.led_button);
		root.addView(led);

		led.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {

				// The ToggleButton has already flipped its state when onClick runs, so checked
				// means the torch should now be on.
				if(led.isChecked()){
					ledon();
					playSound(CLICK);
				}
				else{
					ledoff();
					playSound(CLICK);
				}
			}
		});

		back=new Button(this);
		RelativeLayout.LayoutParams params3=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT); 
		params3.addRule(RelativeLayout.CENTER_VERTICAL);
		params3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		back.setLayoutParams(params3);
		back.setPadding(5,5,5,5);
		back.setBackgroundResource(R.drawable.undo);
		root.addView(back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing triggers onStop and onDestroy, which release the camera, sounds and
				// bitmaps.
				finish();
				System.gc();
			}
		});

		galeria=new Button(this);
		RelativeLayout.LayoutParams params4=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT); 
		params4.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		galeria.setLayoutParams(params4);
		galeria.setPadding(5,5,5,5);
		galeria.setBackgroundResource(R.drawable.gallery);
		root.addView(galeria);

		galeria.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The Gallery activity opens only if at least one .jpg file is found; listFiles
				// gives null for a missing folder, which counts as empty.
				boolean empty=true;
				File folder=new File(Environment.getExternalStorageDirectory()+"/"+getString(R.string.app_name));
				File[] listfiles=folder.listFiles();
				if (listfiles != null)
					for (int i=0; i<listfiles.length; i++)
						if (listfiles[i].isFile() && listfiles[i].getName().endsWith(".jpg"))
						{empty=false;
						break;
						}
				if(empty)
					Toast.makeText(TattooCamSymbols.this, "No photos yet!", Toast.LENGTH_SHORT).show();
				else
					startActivity(new Intent(TattooCamSymbols.this, Gallery.class));
				// The transition is applied even when the toast is shown and no activity starts.
				overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
				System.gc();
			}         
		});

		foto=new Button(this); 
		RelativeLayout.LayoutParams params5=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT); 
		params5.addRule(RelativeLayout.CENTER_VERTICAL);
		params5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		foto.setLayoutParams(params5);
		foto.setPadding(5,5,5,5);
		foto.setBackgroundResource(R.drawable.foto_button);
		root.addView(foto);

		foto.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					try {
						// While the finger is down, continuous-picture focus is used if supported;
						// any Throwable inside is swallowed, the permit is always released, and
						// focused is set only after the switch succeeds.
						mutex.acquire();
						try {
						Camera.Parameters parameters = camera.getParameters();
						List<String> focusModes=parameters.getSupportedFocusModes();
						if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
							focusmode=camera.getParameters().getFocusMode();
							Camera.Parameters params=camera.getParameters();
							params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
							camera.setParameters(params); 
							focusModes.clear();
							TattooCamSymbols.this.focused=true;
						    }
						} catch (Throwable e) {
							
						} finally {
							mutex.release();
						}
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					break;
				}
				case MotionEvent.ACTION_UP: {
					// Restores the saved focus mode; this path does not take the mutex.
					if (TattooCamSymbols.this.focused){ 
						Camera.Parameters params=camera.getParameters();
						params.setFocusMode(TattooCamSymbols.this.focusmode);
						camera.setParameters(params);
						TattooCamSymbols.this.focused=false;
					}
					// Touch coordinates are relative to the button, so adding its left and top
					// turns this into 0 < x < width and 0 < y < height: with left 600 and right
					// 720, x = 50 gives 650, which counts as inside, and lifting the finger
					// outside cancels the shot.
					if(event.getX()+foto.getLeft()>foto.getLeft() && event.getX()+foto.getLeft()<foto.getRight() && event.getY()+foto.getTop()>foto.getTop() && 
							event.getY()+foto.getTop()<foto.getBottom()){
						// Only a removed card blocks the shot; every other storage state goes on
						// to makeFoto.
						if ( !Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED) ) {
							playSound(GUN);
							// Controls and the banner are hidden before makeFoto so the layout
							// snapshot does not contain them.
							foto.setVisibility(Button.GONE);
							led.setVisibility(Button.GONE);
							back.setVisibility(Button.GONE);
							galeria.setVisibility(Button.GONE);
							if(!MenuPrincipal.goProState) adView.setVisibility(View.GONE);
							// The shutter stays disabled until cameraon runs 3000 ms later, so a
							// second shot cannot start during the first.
							foto.setEnabled(false);
							makeFoto();
							handler.postDelayed(new Runnable() {
								public void run() {
									cameraon();                                       
								}
							}, 3000);
						}
						else Toast.makeText(TattooCamSymbols.this, "Insert sd card, please.", Toast.LENGTH_SHORT).show();
					}
					break;
				}
				}
				// Returning false lets the button's own touch handling run as well.
				return false;
			}
		});
	}

	@Override 
	public void onStart() 
	{ 
		preview=(SurfaceView)findViewById(R.id.preview); 
		previewHolder=preview.getHolder(); 
		previewHolder.addCallback(surfaceCallback);
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// Camera.open() opens the first back-facing camera; onStop releases it.
		camera=Camera.open(); 

		// Does nothing until cameraConfigured is set by initPreview, which onStop clears, so the
		// preview is normally started from surfaceChanged.
		startPreview();

		audioManager = (AudioManager) 
				getSystemService(Context.AUDIO_SERVICE); 

		int Volumen = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 
		// A muted music stream is raised to 5 so the shutter and click sounds can be heard.
		if(Volumen == 0) 
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 
					5, 0);
		setVolumeControlStream(AudioManager.STREAM_MUSIC); 
		// The GUN and CLICK constants serve as keys into soundPoolMap, mapping to the loaded
		// sample IDs. The pool of an earlier start is released first.
		if(soundPool!=null) soundPool.release();
		// Up to four samples can play at once on the music stream.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		soundPoolMap = new SparseIntArray(); 
		soundPoolMap.put(GUN, soundPool.load(this, R.raw.ink_gun, 1));
		soundPoolMap.put(CLICK, soundPool.load(this, R.raw.click, 2));

		super.onStart();
	}

	@Override
	public void onResume(){

		// In pro state the banner is removed. Otherwise a new banner, in place of the earlier one,
		// and an interstitial are created and loaded on each resume.
		if(MenuPrincipal.goProState){ 
			root.removeView(adView);
		}
		else{
			if(adView!=null){
				root.removeView(adView);
				adView.destroy();
			}
		    adView = new AdView(this);
		    adView.setAdSize(AdSize.BANNER);
		    adView.setAdUnitId(TattooAdUnitId);
		    RelativeLayout.LayoutParams params5=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
		    		RelativeLayout.LayoutParams.WRAP_CONTENT);
		    params5.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		    params5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		    root.addView(adView, params5);
			adView.loadAd(new AdRequest.Builder().build()); 

			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY");
			interstitialAd.loadAd(new AdRequest.Builder().build());
		}
		// Starting point for the seconds storeStatistics adds on the next pause.
		time=Calendar.getInstance().getTimeInMillis();
		super.onResume(); 
	}

	@Override
	public void onPause(){

		try{
			// Any failure while storing the counter is ignored, so pausing always completes.
			storeStatistics();
		}catch(Exception e){}
		super.onPause(); 
	}

	@Override
	public void onStop()
	{
		// stopPreview is called only while a preview runs; cameraConfigured is cleared so the next
		// surfaceChanged sets the sizes again.
		if(inPreview) camera.stopPreview();
		camera.release(); 
		camera=null; 
		inPreview=false; 
		cameraConfigured=false; 
		System.gc();
		super.onStop(); 
	}

	@Override
	public void onDestroy() {

		// GUN and CLICK are the map keys, 0 and 1; soundPoolMap holds the sample IDs returned by
		// load.
		soundPool.unload(soundPoolMap.get(GUN));
		soundPool.unload(soundPoolMap.get(CLICK));
		soundPool.release();

		// A save that is still running draws cameraImage, so it is not recycled then.
		if(cameraImage!=null && (saveTask==null || saveTask.getStatus()==AsyncTask.Status.FINISHED)){ 
			cameraImage.recycle(); 
			cameraImage=null; 
		}
		if(tattooImage!=null){ 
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
		// Finishes on back and still passes the key to the superclass.
		if(keyCode==KeyEvent.KEYCODE_BACK){ 
			finish();
			System.gc();
			overridePendingTransition(R.anim.fadeout, R.anim.fadein);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs 3000 ms after a shot to re-enable the shutter; the interstitial is shown only outside
	 * pro state, while finishing, and once it has loaded.
	 */
	public void cameraon(){
		foto.setEnabled(true);
		if(!MenuPrincipal.goProState && isFinishing() && interstitialAd.isLoaded()){
			interstitialAd.show();
		}   
		
	}

	/**
	 * True when the photo folder already exists or mkdirs creates it.
	 */
	private boolean ensureSDCardAccess() {
		File folder=new File(mScreenshotPath);
		boolean success=true;
		if (!folder.exists()) {
			success=folder.mkdirs();
		}
		return success;
	}

	private void makeFoto(){

	// The snapshot is stretched from the view size to the picture size, so overlay pixels line up
	// with the photo scaled to that same size; for example, a 1280x720 cache becomes 1600x900.
	root.setDrawingCacheEnabled(true); 
	System.gc();
	cameraImage=Bitmap.createScaledBitmap(root.getDrawingCache(), fotoScaleWidth, fotoScaleHeight, true);
	root.setDrawingCacheEnabled(false); 
	// Only the JPEG callback is given; the preview stops here, and photoCallback restarts it.
	camera.takePicture(null, null, photoCallback); 
	inPreview=false;
	// Controls come back after 500 ms, whether or not the save has finished.
	handler.postDelayed(new Runnable() {
		public void run() {
			foto.setVisibility(Button.VISIBLE);
			led.setVisibility(Button.VISIBLE);
			back.setVisibility(Button.VISIBLE);
			galeria.setVisibility(Button.VISIBLE);
			if(!MenuPrincipal.goProState) adView.setVisibility(View.VISIBLE);
		}
	}, 500);
	}

	Camera.PictureCallback photoCallback=new Camera.PictureCallback() { 
		public void onPictureTaken(byte[] data, Camera camera) { 
			// takePicture stops the preview, so it is restarted before saving; saveTask is kept so
			// onDestroy can tell whether cameraImage is still in use.
			camera.startPreview(); 
			inPreview=true; 
			saveTask = (SavePhotoTask) new SavePhotoTask().execute(data);
		}     
	}; 

	public void playSound(int sound) { 
		AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		int streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC); 
		// Looks up the sample ID by its GUN or CLICK key and uses the current music stream volume
		// for both channels.
		soundPool.play(soundPoolMap.get(sound), 
				streamVolume, streamVolume, 1, 0, 1f); 
	} 

	class SavePhotoTask extends AsyncTask<byte[], String, String> {
		private Bitmap picture;
		@Override
		protected String doInBackground(byte[]... jpeg) {
			// Returns the file path on success; null, shown as "Fail to save!", results when the
			// folder is unavailable or an IOException occurs.
			if (ensureSDCardAccess()) {
				try {
					double IMAGE_MAX_SIZE = TattooCamSymbols.this.fotoScaleWidth; 
					BitmapFactory.Options options=new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					ByteArrayInputStream bais = new ByteArrayInputStream(jpeg[0]);
					BitmapFactory.decodeStream(bais, null, options);
					bais.close();
					int scale=1;           
					// Sample size is the power of two nearest the size ratio: a 3264-wide JPEG
					// with fotoScaleWidth 1600 gives log(1600/3264)/log(0.5) ≈ 1.03, which rounds
					// to 1, so scale is 2 and the image decodes near 1632 wide.
					if (options.outHeight > IMAGE_MAX_SIZE || options.outWidth > IMAGE_MAX_SIZE) { 
						scale=(int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / 
								Math.max(options.outHeight, options.outWidth)) / 
								Math.log(0.5)));
					}
					BitmapFactory.Options options2=new BitmapFactory.Options();  
					options2.inSampleSize = scale;             
					ByteArrayInputStream bais2 = new ByteArrayInputStream(jpeg[0]);
					picture = BitmapFactory.decodeStream(bais2,null,options2);
					bais2.close(); 
					// Stretches the decoded picture to exactly fotoScaleWidth x fotoScaleHeight
					// without keeping its aspect ratio; 1632x1224 to 1600x900 scales by about 0.98
					// and 0.735.
					Matrix matrix = new Matrix();
					float scaleWidth = (float) fotoScaleWidth / picture.getWidth();
					float scaleHeight = (float) fotoScaleHeight / picture.getHeight();
					matrix.postScale(scaleWidth, scaleHeight);
					Bitmap finalImage = Bitmap.createBitmap(fotoScaleWidth, fotoScaleHeight, Bitmap.Config.ARGB_8888);              
					Canvas comboImage = new Canvas(finalImage);
					comboImage.drawBitmap(picture,matrix, null);
					// The layout snapshot has the same size, so it covers the photo from the
					// origin.
					comboImage.drawBitmap(cameraImage, 0, 0, null); 

					// The current time in milliseconds makes each file name distinct per shot.
					File photo = new File(mScreenshotPath, "TattooShot" + Calendar.getInstance().getTimeInMillis()+ ".jpg");   
					OutputStream os=new FileOutputStream(photo.getPath());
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
			Toast.makeText(TattooCamSymbols.this, saved!=null ? "Tattoo saved" : "Fail to save!", Toast.LENGTH_SHORT).show();
		}
	}

	private void setCameraParameter(String cameraParameter){
		// Does nothing while no camera is open, for example after onStop.
		if (camera!=null){
			Camera.Parameters parameters=camera.getParameters(); 
			parameters.setFlashMode(cameraParameter);
			camera.setParameters(parameters);                                     
		}  
	}

	private void ledon() {
		setCameraParameter(MODE_TORCH);
	}

	private void ledoff() {
		setCameraParameter(MODE_OFF);
	}

	SurfaceHolder.Callback surfaceCallback=new SurfaceHolder.Callback() { 
		@Override
		public void surfaceCreated(SurfaceHolder holder) { 

		} 

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { 
			// Can run on each surface size change, but initPreview sets the sizes only while
			// cameraConfigured is false.
			initPreview(width, height);
			startPreview();
		} 

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) { 

		} 
	}; 

	private void initPreview(int width, int height) { 
		if (camera!=null && previewHolder.getSurface()!=null) { 
			try { 
				// A failure here is shown as a toast, and size configuration still goes ahead.
				camera.setPreviewDisplay(previewHolder); 
			}
			catch (Throwable t) { 
				Toast.makeText(TattooCamSymbols.this, t.getMessage(),Toast.LENGTH_LONG).show(); 
			}

			if (!cameraConfigured){
				Camera.Parameters parameters=camera.getParameters();
				Camera.Size size = getBestPreviewSize(width, height, parameters); 
				Camera.Size pictureSize = getMinXGAPictureSize(parameters);  
				// If either size is null, nothing is set and cameraConfigured stays false, so
				// startPreview stays a no-op.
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

	private void startPreview(){
		if (cameraConfigured && camera!=null) { 
			camera.startPreview();
			inPreview=true;
		} 
	} 

	/**
	 * Also stores the surface size in fotoScaleWidth and fotoScaleHeight, which
	 * getMinXGAPictureSize reads next, so the call order in initPreview matters; it picks the
	 * largest-area preview size that fits, for example 1280x720 from 1920x1080, 1280x720 and
	 * 640x480 on a 1280x720 surface, and returns null if none fits.
	 */
	private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters){

		Camera.Size result=null;
		fotoScaleWidth=width;
		fotoScaleHeight=height;
		for (Camera.Size size : parameters.getSupportedPreviewSizes()){

			if (size.width<=width && size.height<=height){

				if (result==null){ 
					result=size; 
				} 
				else { 
					int resultArea=result.width*result.height; 
					int newArea=size.width*size.height;
					if (newArea>resultArea) 
						result=size; 
				} 
			} 
		}
		return(result); 
	} 

	private Camera.Size getMinXGAPictureSize(Camera.Parameters parameters){

		Camera.Size result=null;
		List<Camera.Size> size=parameters.getSupportedPictureSizes();
		if(size.size()>0){
			// Puts the list in largest-first order when its first height is below its last height.
			if(size.get(0).height<size.get(size.size()-1).height){
				Collections.reverse(size);
			}
		}
		// The first, largest entry is always taken, then the walk moves down while sizes still
		// cover the surface: with 3264x2448, 1920x1080, 1280x720 and 640x480 on a 1280x720
		// surface, it ends at 1280x720 and stops at 640x480.
		for (Camera.Size s:size){
			if (result==null){ 
				result=s; 
			} 
			else{
				if(s.width>=fotoScaleWidth && s.height>=fotoScaleHeight) 
					result=s;
				else 
					break;

			} 
		} 
		// From here on the fotoScale fields hold the picture size rather than the surface size.
		fotoScaleWidth=result.width;
		fotoScaleHeight=result.height;

		return(result); 
	} 

	// Adds the seconds spent on screen to an encrypted total; key and data files that drift apart are discarded.
	@SuppressWarnings("deprecation")
	void storeStatistics()throws Exception {

		File index=new File(getFilesDir(),"index.dat");
		File stats=new File(getFilesDir(),"stats.dat");

		// Both files are discarded when their modification times differ by more than 5000 ms, for
		// example stats at 10000 and index at 4000; when both are missing, both times read 0, so
		// nothing is deleted.
		if(stats.lastModified()-5000>index.lastModified() || index.lastModified()>stats.lastModified()+5000) {
			index.delete();
			stats.delete();
		}

		JSONObject json= new JSONObject();
		// Long division already truncates, so 65432 ms becomes 65 seconds before round.
		time=Math.round((Calendar.getInstance().getTimeInMillis()-time)/1000);
		byte[] jsonbyte=null;
		// If index.dat exists, the stored total is decrypted with the saved key, increased and
		// re-encrypted; otherwise a new total starts at this session's seconds.
		if (index.exists()) {
			jsonbyte=(byte[])readFromFile("stats.dat"); 
			json=new JSONObject(decrypt(jsonbyte));  
			json.put("time", json.getInt("time")+time);  
			jsonbyte=encrypt(json.toString()); 
			writeToFile("stats.dat", jsonbyte); 
		} 
		else { 
			json.put("time", time);  
			jsonbyte=encrypt(json.toString()); 
			writeToFile("stats.dat", jsonbyte); 
		} 
		// Resets the start so the next pause counts only time since this one.
		time=Calendar.getInstance().getTimeInMillis(); 
	} 

	@SuppressLint("TrulyRandom")
	private byte[] encrypt(String data) throws Exception {
		// Each call makes a new key and writes it to index.dat before the caller writes stats.dat,
		// so decrypt only works while the two files come from the same call.
		SecretKey key=KeyGenerator.getInstance("DES").generateKey();
		writeToFile("index.dat", key);
		Cipher cipher=Cipher.getInstance("DES");

		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] result=cipher.doFinal(data.getBytes());
		return result;
	} 

	private String decrypt(byte[] encrypteddata)throws Exception { 
		SecretKey key=(SecretKey)readFromFile("index.dat");
		Cipher cipher=Cipher.getInstance("DES");
		cipher.init(Cipher.DECRYPT_MODE, key);
		byte[] result=cipher.doFinal(encrypteddata);
		return new String(result); 
	} 

	/**
	 * Any read or deserialization error is logged and gives null; only errors from closing the
	 * streams are thrown.
	 */
	private Object readFromFile(String fichero)throws Exception {
		Object object=null;        
		FileInputStream fis=null;
		ObjectInputStream is=null;

		try {
			fis=openFileInput(fichero);
			is=new ObjectInputStream(fis);

			object=is.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is!=null) is.close();
			if (fis!=null) fis.close();
		}        
		return object;
	}

	/**
	 * Replaces the private file with one serialized object; write errors are logged, not thrown.
	 */
	private void writeToFile(String fichero, Object data)throws Exception {
		FileOutputStream fos=null;
		ObjectOutputStream os=null;

		try {
			fos=openFileOutput(fichero, MODE_PRIVATE);
			os=new ObjectOutputStream(fos);

			os.writeObject(data);
			os.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (os!=null) os.close();
			if (fos!=null) fos.close();
		}
	}
}
