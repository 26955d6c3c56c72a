/*
 * Shows a live camera preview with a bitmap overlay picked by SectionActivityTribal.posicion and
 * saves the combined image as a JPEG. When the surface changes, initPreview picks the preview and
 * picture sizes and stores the picture size in fotoScaleWidth and fotoScaleHeight, which the
 * capture code reuses. Releasing the shutter hides the controls and calls makeFoto, which
 * snapshots the layout and calls takePicture; photoCallback then starts SavePhotoTask to draw the
 * photo and snapshot together and write the file. The camera is opened in onStart and released in
 * onStop, and the SoundPool is rebuilt in onStart and freed in onDestroy. Ads are set up in
 * onResume unless MenuPrincipal.goProState is set, and onPause adds the seconds spent since resume
 * to encrypted counters in private storage.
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
import android.hardware.Camera.Parameters;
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

/**
 * Activity state is shared between the UI thread and SavePhotoTask: the task reads fotoScaleWidth,
 * fotoScaleHeight, cameraImage and mScreenshotPath while it runs in the background.
 */
public class TattooCamTribal extends Activity {
	/**
	 * Ad unit id for the banner AdView that onResume builds.
	 */
	private String TattooAdUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	protected static final String MODE_TORCH = Camera.Parameters.FLASH_MODE_TORCH;
	protected static final String MODE_OFF = Camera.Parameters.FLASH_MODE_OFF;
	private Button foto, back, galeria;
	private ToggleButton led;
	/**
	 * Index copied from SectionActivityTribal.posicion in onCreate; it selects which drawable
	 * becomes tattooImage.
	 */
	private int pos;

	private SurfaceView preview = null;
	private SurfaceHolder previewHolder = null;
	private Camera camera = null;
	/**
	 * True while camera.startPreview has been called and not yet stopped; onStop reads it to
	 * decide whether stopPreview is needed.
	 */
	private boolean inPreview = false;
	/**
	 * Set once initPreview has applied preview and picture sizes. It is cleared in onStop, so a
	 * camera opened on the next start is configured again.
	 */
	private boolean cameraConfigured = false;
	/**
	 * cameraImage holds the layout snapshot from makeFoto, scaled to the picture size; tattooImage
	 * is the overlay decoded in onCreate.
	 */
	private Bitmap cameraImage, tattooImage;
	/**
	 * Start at 1 and are overwritten first with the surface size by getBestPreviewSize and then
	 * with the chosen picture size by getMinXGAPictureSize. Both the snapshot and the saved JPEG
	 * use these dimensions.
	 */
	private int fotoScaleWidth = 1, fotoScaleHeight = 1;
	private RelativeLayout root;

	private Handler handler = new Handler();
	/**
	 * Single permit, taken only around the focus-mode change in the shutter ACTION_DOWN handler.
	 */
	private final Semaphore mutex = new Semaphore(1);
	/**
	 * focusmode keeps the focus mode in use before the shutter was pressed, and focused records
	 * that it was swapped, so ACTION_UP can restore it.
	 */
	private String focusmode = "";
	private boolean focused = false;
	/**
	 * Timestamp in milliseconds of the last resume or of the last statistics write;
	 * storeStatistics turns the difference into seconds.
	 */
	private long time = 0;
	
	/**
	 * GUN and CLICK are keys into soundPoolMap, not SoundPool sample ids.
	 */
	int GUN = 0;
	int CLICK = 1;
	private SoundPool soundPool;
	/**
	 * Kept so onDestroy can tell whether a save still needs cameraImage.
	 */
	private SavePhotoTask saveTask;
	private SparseIntArray soundPoolMap;
	AudioManager audioManager;
	boolean mExternalStorageAvailable = false;
	boolean mExternalStorageWriteable = false;
	/**
	 * Folder where SavePhotoTask writes photos; ensureSDCardAccess creates it when missing.
	 */
	private String mScreenshotPath = Environment.getExternalStorageDirectory()
			+ "/Tattoo Cam";
	private AdView adView;
	private InterstitialAd interstitialAd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tattoo_cam);

		root = (RelativeLayout) findViewById(R.id.root);

		// Values 0 to 55 map one-to-one to trib01 to trib56. Any other value leaves tattooImage
		// null, and that null is what GesturesView receives.
		pos = SectionActivityTribal.posicion;
		if (pos == 0) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib01);
		} else if (pos == 1) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib02);
		} else if (pos == 2) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib03);
		} else if (pos == 3) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib04);
		} else if (pos == 4) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib05);
		} else if (pos == 5) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib06);
		} else if (pos == 6) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib07);
		} else if (pos == 7) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib08);
		} else if (pos == 8) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib09);
		} else if (pos == 9) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib10);
		} else if (pos == 10) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib11);
		} else if (pos == 11) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib12);
		} else if (pos == 12) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib13);
		} else if (pos == 13) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib14);
		} else if (pos == 14) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib15);
		} else if (pos == 15) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib16);
		} else if (pos == 16) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib17);
		} else if (pos == 17) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib18);
		} else if (pos == 18) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib19);
		} else if (pos == 19) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib20);
		} else if (pos == 20) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib21);
		} else if (pos == 21) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib22);
		} else if (pos == 22) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib23);
		} else if (pos == 23) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib24);
		} else if (pos == 24) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib25);
		} else if (pos == 25) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib26);
		} else if (pos == 26) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib27);
		} else if (pos == 27) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib28);
		} else if (pos == 28) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib29);
		} else if (pos == 29) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib30);
		} else if (pos == 30) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib31);
		} else if (pos == 31) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib32);
		} else if (pos == 32) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib33);
		} else if (pos == 33) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib34);
		} else if (pos == 34) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib35);
		} else if (pos == 35) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib36);
		} else if (pos == 36) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib37);
		} else if (pos == 37) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib38);
		} else if (pos == 38) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib39);
		} else if (pos == 39) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib40);
		} else if (pos == 40) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib41);
		} else if (pos == 41) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib42);
		} else if (pos == 42) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib43);
		} else if (pos == 43) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib44);
		} else if (pos == 44) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib45);
		} else if (pos == 45) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib46);
		} else if (pos == 46) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib47);
		} else if (pos == 47) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib48);
		} else if (pos == 48) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib49);
		} else if (pos == 49) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib50);
		} else if (pos == 50) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib51);
		} else if (pos == 51) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib52);
		} else if (pos == 52) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib53);
		} else if (pos == 53) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib54);
		} else if (pos == 54) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib55);
		} else if (pos == 55) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.trib56);
		}

		// The overlay view is added before the buttons, so the buttons are drawn above it in the
		// RelativeLayout.
		View TattooView = new GesturesView(this, tattooImage);
		RelativeLayout.LayoutParams tattooParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		tattooParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		root.addView(TattooView, tattooParams);

		led = new ToggleButton(this);
		RelativeLayout.LayoutParams ledBtnParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		ledBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		ledBtnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		led.setLayoutParams(ledBtnParams);
		led.setPadding(5, 5, 5, 5);
		led.setTextOff("");
		led.setTextOn("");
		led.setTextColor(Color.TRANSPARENT);
		led.setBackgroundResource(R.drawable.led_button);
		root.addView(led);

		// The toggle state after the click decides the flash mode: checked turns the torch on,
		// unchecked turns it off. Both play the click sound.
		led.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (led.isChecked()) {
					ledon();
					playSound(CLICK);
				} else {
					ledoff();
					playSound(CLICK);
				}
			}
		});

		back = new Button(this);
		RelativeLayout.LayoutParams backBtnParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		backBtnParams.addRule(RelativeLayout.CENTER_VERTICAL,
				RelativeLayout.TRUE);
		backBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		back.setLayoutParams(backBtnParams);
		back.setPadding(5, 5, 5, 5);
		back.setBackgroundResource(R.drawable.undo);
		root.addView(back);

		// Finishing the activity leads to onStop and onDestroy, which release the camera and the
		// bitmaps.
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				TattooCamTribal.this.finish();
				System.gc();
			}
		});

		galeria = new Button(this);
		RelativeLayout.LayoutParams galBtnParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		galBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		galBtnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		galeria.setLayoutParams(galBtnParams);
		galeria.setPadding(5, 5, 5, 5);
		galeria.setBackgroundResource(R.drawable.gallery);
		root.addView(galeria);

		galeria.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// Starts as true and becomes false at the first regular file ending in .jpg; a
				// single match is enough to open Gallery.
				boolean vacio = true;

				// The folder scanned here is built from the app_name string resource, not from
				// mScreenshotPath.
				File directory = new File(Environment
						.getExternalStorageDirectory()
						+ "/"
						+ getString(R.string.app_name));
				// listFiles returns null when the folder is missing or unreadable, so that case
				// also ends in the "No photos yet!" toast.
				File[] files = directory.listFiles();

				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						String fichero = files[i].getName();
						if (files[i].isFile() && fichero.endsWith(".jpg")) {
							vacio = false;
							break;
						}
					}
				}

				if (vacio == true) {
					Toast.makeText(TattooCamTribal.this, "No photos yet!", Toast.LENGTH_SHORT)
							.show();
				} else {
					startActivity(new Intent(TattooCamTribal.this, Gallery.class));
				}
				// The transition is applied in both branches, including the one that shows only a
				// toast.
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_right_out);
				System.gc();
			}
		});

		foto = new Button(this);
		RelativeLayout.LayoutParams fotoBtnParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		fotoBtnParams.addRule(RelativeLayout.CENTER_VERTICAL,
				RelativeLayout.TRUE);
		fotoBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		foto.setLayoutParams(fotoBtnParams);
		foto.setPadding(5, 5, 5, 5);
		foto.setBackgroundResource(R.drawable.foto_button);
		root.addView(foto);

		foto.setOnTouchListener(new OnTouchListener() {
			@SuppressWarnings("deprecation")
			public boolean onTouch(View view, MotionEvent event) {
				// Press and release are handled separately: the press switches focus mode, and the
				// release restores it and may take the photo.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					try {
						// acquire blocks only while another press is still holding the single
						// permit; finally always returns it.
						mutex.acquire();
						try {
							Camera.Parameters params = camera.getParameters();
							List<String> focusModes = params
									.getSupportedFocusModes();
							if (focusModes
									.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
								// The current mode is saved before it is changed, so ACTION_UP can
								// restore exactly this value.
								focusmode = camera.getParameters()
										.getFocusMode();
								Parameters par = camera.getParameters();
								par.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
								camera.setParameters(par);
								// Clears only the local list obtained from getParameters; the
								// camera's parameters are not affected.
								focusModes.clear();
								focused = true;
							}
						} catch (Throwable e) {
							// camera not ready: keep the current focus mode
						} finally {
							mutex.release();
						}
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					break;
				// The check below tests that the release point lies inside the button. Adding
				// getLeft to both sides reduces it to 0 < x < width, so a button 120 wide ignores
				// a release at x = 130.
				case MotionEvent.ACTION_UP:
					if (focused) {
						Parameters par = camera.getParameters();
						par.setFocusMode(focusmode);
						camera.setParameters(par);
						focused = false;
					}
					// only shoot if the finger is released over the button
					if (event.getX() + foto.getLeft() > foto.getLeft()
							&& event.getX() + foto.getLeft() < foto.getRight()) {
						// Same test vertically: the y coordinate relative to the button must be
						// strictly between 0 and its height.
						if (event.getY() + foto.getTop() > foto.getTop()
								&& event.getY() + foto.getTop() < foto
										.getBottom()) {
							// Saving is refused only when the storage state is exactly MEDIA_REMOVED.
							if (Environment.getExternalStorageState().equals(
									Environment.MEDIA_REMOVED) != true) {
								// The controls are hidden and the shutter is disabled before
								// makeFoto snapshots the layout. makeFoto shows the controls again
								// after 500 ms, and cameraon re-enables the shutter after 3000 ms.
								playSound(GUN);
								foto.setVisibility(View.GONE);
								led.setVisibility(View.GONE);
								back.setVisibility(View.GONE);
								galeria.setVisibility(View.GONE);
								// adView is only dereferenced here when goProState is false, which
								// is the case in which onResume created it.
								if (!MenuPrincipal.goProState)
									adView.setVisibility(View.GONE);
								foto.setEnabled(false);
								makeFoto();
								handler.postDelayed(new Runnable() {
									public void run() {
										cameraon();
									}
								}, 3000);
							} else {
								Toast.makeText(TattooCamTribal.this,
										"Insert sd card, please.", Toast.LENGTH_SHORT).show();
							}
						}
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					break;
				}
				// Returning false lets the button's own touch handling run as well.
				return false;
			}
		});
	}

	@Override
	public void onStart() {
		// The surface callback is added here, so initPreview and startPreview run from
		// surfaceChanged once the surface has a size.
		preview = (SurfaceView) findViewById(R.id.preview);
		previewHolder = preview.getHolder();
		previewHolder.addCallback(surfaceCallback);
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// The camera is opened on every start because onStop releases it.
		camera = Camera.open();
		// Does nothing until initPreview has set cameraConfigured, so the preview actually starts
		// from surfaceChanged.
		startPreview();
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int Volumen = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// If the music stream is muted, it is raised to level 5 so the shutter and click sounds
		// can be heard.
		if (Volumen == 0) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Up to 4 simultaneous streams on the music stream. The sounds are keyed by GUN and CLICK
		// in soundPoolMap. The pool of an earlier start is released first.
		if (soundPool != null)
			soundPool.release();
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		soundPoolMap = new SparseIntArray();
		soundPoolMap.put(GUN, soundPool.load(this, R.raw.ink_gun, 1));
		soundPoolMap.put(CLICK, soundPool.load(this, R.raw.click, 2));
		super.onStart();
	}

	@Override
	public void onResume() {
		// In pro mode the banner is removed. Otherwise the earlier banner is removed and destroyed,
		// and a new banner and an interstitial are created on every resume.
		if (MenuPrincipal.goProState) {
			// With goProState set, any banner added by an earlier resume is taken out of the
			// layout.
			root.removeView(adView);
		} else {
			if (adView != null) {
				root.removeView(adView);
				adView.destroy();
			}
			adView = new AdView(this);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(TattooAdUnitId);
			RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			adViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			adViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			root.addView(adView, adViewParams);
			adView.loadAd(new AdRequest.Builder().build());
			// A new interstitial is requested on each resume; cameraon is the only place that
			// shows it.
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY");
			interstitialAd.loadAd(new AdRequest.Builder().build());
		}
		// Starts the foreground interval that storeStatistics measures on pause.
		time = Calendar.getInstance().getTimeInMillis();
		super.onResume();
	}

	@Override
	public void onPause() {
		try {
			// Any exception from reading, decrypting or writing the statistics is swallowed, so
			// onPause always reaches super.onPause.
			storeStatistics();
		} catch (Exception e) {
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		// stopPreview runs only while the preview is active; release runs unconditionally.
		if (inPreview) {
			camera.stopPreview();
		}
		camera.release();
		camera = null;
		// Both flags are reset, so the next camera opened in onStart is treated as unconfigured
		// and not previewing.
		inPreview = false;
		cameraConfigured = false;
		System.gc();
		super.onStop();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onDestroy() {
		// The two samples are unloaded by the ids stored under GUN and CLICK before the pool is
		// released.
		soundPool.unload(soundPoolMap.get(GUN));
		soundPool.unload(soundPoolMap.get(CLICK));
		soundPool.release();
		// A save that is still running draws cameraImage, so it is not recycled then.
		if (cameraImage != null && (saveTask == null
				|| saveTask.getStatus() == AsyncTask.Status.FINISHED)) {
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For the back key, finish and the fade transition run first, and the event is still
		// passed to the superclass afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			System.gc();
			overridePendingTransition(R.anim.fadeout, R.anim.fadein);
		}
		return super.onKeyDown(keyCode, event);
	}

	Camera.PictureCallback photoCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			// The preview is restarted here because taking a picture stops it. That is why
			// makeFoto sets inPreview to false.
			camera.startPreview();
			inPreview = true;
			// The JPEG bytes go to a background task; the returned task is kept for the check in
			// onDestroy.
			saveTask = (SavePhotoTask) new SavePhotoTask().execute(data);
		}
	};

	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		public void surfaceCreated(SurfaceHolder holder) {
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			// Configuration and preview start run on every surface size change; initPreview
			// applies sizes only the first time.
			initPreview(width, height);
			startPreview();
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	};

	/**
	 * Runs 3000 ms after a shot. It re-enables the shutter, and without goProState it shows the
	 * interstitial only if the activity is already finishing and the ad has loaded.
	 */
	public void cameraon() {
		foto.setEnabled(true);
		if (MenuPrincipal.goProState) {
		} else {
			if (isFinishing()) {
				if (interstitialAd.isLoaded()) {
					interstitialAd.show();
				}
			}
		}
	}

	/**
	 * True if the photo folder already exists or mkdirs manages to create it; on false,
	 * SavePhotoTask returns null and the failure toast appears.
	 */
	private boolean ensureSDCardAccess() {
		File file = new File(mScreenshotPath);
		return file.exists() || file.mkdirs();
	}

	class SavePhotoTask extends AsyncTask<byte[], String, String> {
		private Bitmap picture;

		@Override
		protected String doInBackground(byte[]... jpeg1) {
			if (ensureSDCardAccess()) {
				try {
					// The limit is the current fotoScaleWidth, which after initPreview holds the
					// chosen picture width.
					double IMAGE_MAX_SIZE = fotoScaleWidth;
					int scale = 1;
					BitmapFactory.Options o1 = new BitmapFactory.Options();
					o1.inJustDecodeBounds = true;
					ByteArrayInputStream ais = new ByteArrayInputStream(
							jpeg1[0]);
					BitmapFactory.decodeStream(ais, null, o1);
					ais.close();

					// power-of-two sample size bringing the photo close to the preview width
					if (o1.outHeight > IMAGE_MAX_SIZE || o1.outWidth > IMAGE_MAX_SIZE) {
						// Rounds log base 0.5 of limit over largest side and raises 2 to it. For
						// example, a 1600 by 1200 photo with a limit of 800 gives 800 / 1600 =
						// 0.5, exponent 1, scale 2.
						scale = (int) Math.pow(
								2,
								(int) Math.round(Math.log(IMAGE_MAX_SIZE
										/ Math.max(o1.outHeight,
												o1.outWidth))
										/ Math.log(0.5)));
					}

					BitmapFactory.Options o2 = new BitmapFactory.Options();
					o2.inSampleSize = scale;
					// A new stream over the same bytes is needed because the first decode has
					// consumed the previous one.
					ais = new ByteArrayInputStream(jpeg1[0]);
					picture = BitmapFactory.decodeStream(ais, null, o2);
					ais.close();

					Matrix matrix = new Matrix();
					// The decoded photo is stretched independently in each direction to exactly
					// fotoScaleWidth by fotoScaleHeight, so its aspect ratio can change.
					float scaleWidth = (float) fotoScaleWidth / picture.getWidth();
					float scaleHeight = (float) fotoScaleHeight / picture.getHeight();
					matrix.postScale(scaleWidth, scaleHeight);

					// The photo is drawn first and the layout snapshot on top of it at the origin.
					// Both have the same dimensions, so the overlay lines up with the photo.
					Bitmap finalImage = Bitmap.createBitmap(fotoScaleWidth,
							fotoScaleHeight, Bitmap.Config.ARGB_8888);
					Canvas comboImage = new Canvas(finalImage);

					comboImage.drawBitmap(picture, matrix, null);
					comboImage.drawBitmap(cameraImage, 0, 0, null);

					// The file name takes its uniqueness from the current time in milliseconds and
					// always ends in .jpg, the suffix the gallery button looks for.
					File photo = new File(mScreenshotPath, "Inkwell"
							+ Calendar.getInstance().getTimeInMillis() + ".jpg");
					OutputStream os = new FileOutputStream(photo.getPath());
					try {
						// Quality 100 is the highest JPEG setting; the stream is closed even if
						// compression throws.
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
			return (null);
		}

		@Override
		protected void onPostExecute(String saved) {
			Toast.makeText(TattooCamTribal.this,
					saved != null ? "Tattoo saved" : "Fail to save!", Toast.LENGTH_SHORT).show();
		}
	}

	@SuppressWarnings("deprecation")
	private void makeFoto() {
		// The drawing cache of the whole root layout becomes the overlay that SavePhotoTask draws
		// on top of the photo. It is scaled to the picture size so it matches the photo.
		root.setDrawingCacheEnabled(true);
		System.gc();
		cameraImage = Bitmap.createScaledBitmap(root.getDrawingCache(),
				fotoScaleWidth, fotoScaleHeight, true);
		root.setDrawingCacheEnabled(false);
		// Returns at once; photoCallback receives the JPEG later.
		camera.takePicture(null, null, photoCallback);
		inPreview = false;
		// The controls that were hidden in the shutter handler come back after 500 ms,
		// independently of when the photo is saved.
		handler.postDelayed(new Runnable() {
			public void run() {
				foto.setVisibility(View.VISIBLE);
				led.setVisibility(View.VISIBLE);
				back.setVisibility(View.VISIBLE);
				galeria.setVisibility(View.VISIBLE);
				if (!MenuPrincipal.goProState)
					adView.setVisibility(View.VISIBLE);
			}
		}, 500);
	}

	/**
	 * Looks up the SoundPool sample id by key and plays it once at priority 1 and normal rate. The
	 * current music stream level is passed as both the left and the right volume.
	 */
	public void playSound(int sound) {
		AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);

		soundPool.play(soundPoolMap.get(sound), streamVolume, streamVolume, 1, 0,
				1f);
	}

	/**
	 * Fetches, changes and writes back the full parameter set; does nothing while no camera is
	 * open, for example after onStop.
	 */
	private void setCameraParameter(String mode) {
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			params.setFlashMode(mode);
			camera.setParameters(params);
		}
	}

	private void ledon() {
		setCameraParameter(TattooCamTribal.MODE_TORCH);
	}

	private void ledoff() {
		setCameraParameter(TattooCamTribal.MODE_OFF);
	}

	/**
	 * Runs only with an open camera and an existing surface. The display is attached on every
	 * call, while the sizes are applied once per opened camera.
	 */
	private void initPreview(int width, int height) {
		if (camera != null && previewHolder.getSurface() != null) {
			try {
				// Any failure to attach the surface is shown as a long toast with the exception
				// message, and configuration continues anyway.
				camera.setPreviewDisplay(previewHolder);
			} catch (Throwable t) {
				Toast.makeText(TattooCamTribal.this, t.getMessage(),
						Toast.LENGTH_LONG).show();
			}
			if (!cameraConfigured) {
				Camera.Parameters parameters = camera.getParameters();
				Camera.Size size = getBestPreviewSize(width, height, parameters);
				// This must follow getBestPreviewSize, because that call leaves the surface size
				// in fotoScaleWidth and fotoScaleHeight for this one to compare against.
				Camera.Size pictureSize = getMinXGAPictureSize(parameters);
				// If no preview size fits the surface, nothing is applied and cameraConfigured
				// stays false, so startPreview keeps doing nothing.
				if (size != null && pictureSize != null) {
					parameters.setPreviewSize(size.width, size.height);
					parameters.setPictureSize(pictureSize.width,pictureSize.height);
					parameters.setPictureFormat(ImageFormat.JPEG);
					camera.setParameters(parameters);
					cameraConfigured = true;
				}
			}
		}
	}

	/**
	 * Starts the preview only after configuration and while a camera is open.
	 */
	private void startPreview() {
		if (cameraConfigured && camera != null) {
			camera.startPreview();
			inPreview = true;
		}
	}

	/**
	 * Returns the supported preview size of largest area that fits within width by height, or null
	 * if none fits. For a 1280 by 720 surface, 1280x720 beats 800x480, and 1920x1080 is skipped.
	 */
	private Camera.Size getBestPreviewSize(int width, int height,
			Camera.Parameters parameters) {
		Camera.Size rsize = null;
		// Side effect: the surface size is stored here and read next by getMinXGAPictureSize.
		fotoScaleWidth = width;
		fotoScaleHeight = height;

		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			if (size.width <= width	&& size.height <= height) {
				if (rsize == null) {
					rsize = size;
				} else {
					int resultArea = rsize.width * rsize.height;
					int newArea = size.width * size.height;
					if (newArea > resultArea)
						rsize = size;
				}
			}
		}
		return (rsize);
	}

	/**
	 * Orders the picture sizes from largest to smallest and keeps the smallest one in the leading
	 * run that still covers the surface size. For sizes 2592x1944, 1600x1200, 1280x960, 640x480
	 * and a 1280x720 surface, 1280x960 is picked.
	 */
	private Camera.Size getMinXGAPictureSize(Camera.Parameters parameters) {
		Camera.Size result = null;
		List<Camera.Size> list = parameters.getSupportedPictureSizes();
		// walk from largest to smallest, stopping before going below the preview size
		if(list.size() > 0)
		{
			// The order is judged only by comparing the heights of the first and last entries; the
			// list is reversed in place.
			if (list.get(0).height < list.get(list.size()-1).height) 
			{
				Collections.reverse(list);
			}
		}
		// The first, largest entry is always accepted, so a result exists for any non-empty list
		// even when no size covers the surface.
		for (Camera.Size size : list) 
		{
			if (result == null) 
			{
				result = size;
			} 
			else if (size.width >= fotoScaleWidth && size.height >= fotoScaleHeight) 
			{
				result = size;
			} 
			else 
			{
				// The scan stops at the first size too small in either direction, even if a later
				// size would fit.
				break;
			}
		}
		// From here on fotoScaleWidth and fotoScaleHeight hold the picture size, which makeFoto
		// and SavePhotoTask use as the output size.
		fotoScaleWidth = result.width;
		fotoScaleHeight = result.height;
		return result;
	}

	/**
	 * Keeps a running total of foreground seconds in stats.dat, encrypted with the key stored in
	 * index.dat. Both files are rewritten on each call.
	 */
	void storeStatistics() throws Exception{
		File indexFile = new File(getFilesDir(), "index.dat");
		File statsFile = new File(getFilesDir(), "stats.dat");
		
		// key and data files are written together; a larger gap means they no longer match
		if((statsFile.lastModified()-5000 > indexFile.lastModified()) || (indexFile.lastModified() > statsFile.lastModified()+5000)) {
			// Deleting both files makes the code below start a new total.
			indexFile.delete();
			statsFile.delete();
		}
		JSONObject json = new JSONObject();
		// Whole seconds since the last resume or write, using integer division. For example,
		// 90,500 ms becomes 90.
		time = Math.round(((Calendar.getInstance().getTimeInMillis())-time)/1000);
		byte[] jsonbyte = null;
		// The branch depends on index.dat existing. If stats.dat cannot be read, readFromFile
		// returns null, decrypt throws, and onPause swallows the exception.
		if(indexFile.exists()) {
			jsonbyte = (byte[]) readFromFile("stats.dat");
			json = new JSONObject(decrypt(jsonbyte));
			json.put("time", json.getInt("time")+time);
			jsonbyte = encrypt(json.toString());
			writeToFile("stats.dat", jsonbyte);
		} else {
			// First run, or the files were just deleted: the total starts at the current interval.
			json.put("time", time);
			jsonbyte = encrypt(json.toString());
			writeToFile("stats.dat", jsonbyte);
		}
		// Resets the start so a later call counts only the time after this write.
		time = Calendar.getInstance().getTimeInMillis();
	}
	
	/**
	 * A new DES key is generated on each call and written to index.dat before the caller writes
	 * stats.dat. This keeps the pair matched and their modification times close together.
	 */
	private byte[] encrypt(String str)  throws Exception {
		SecretKey key = KeyGenerator.getInstance("DES").generateKey();
		writeToFile("index.dat", key);
		Cipher ecipher = Cipher.getInstance("DES");
		ecipher.init(Cipher.ENCRYPT_MODE, key);
		// Uses the platform default charset, the same one decrypt uses to rebuild the string.
		byte[] utf8 = str.getBytes();
		byte[] enc = ecipher.doFinal(utf8);
		return enc;
	}
	
	private String decrypt(byte[] encrypted) throws Exception {
		// The key must be the one written by the latest encrypt call; a missing or mismatched key
		// makes init or doFinal throw.
		SecretKey key = (SecretKey) readFromFile("index.dat");
		Cipher dcipher = Cipher.getInstance("DES");
		dcipher.init(Cipher.DECRYPT_MODE, key);
		byte[] dec = dcipher.doFinal(encrypted);
		String decrypted = new String(dec);
		return decrypted;
	}
	
	/**
	 * Deserializes a single object from a private app file. Errors while opening or reading are
	 * printed and yield null, while errors from close are thrown.
	 */
	private Object readFromFile(String file) throws Exception {
		FileInputStream fileIn = null;
		ObjectInputStream in = null;
		Object ret = null;
		try {
			fileIn =  openFileInput(file);
			in = new ObjectInputStream(fileIn);
			ret = in.readObject(); 
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if(in != null){
				in.close();
			}
			if (fileIn != null) {
				fileIn.close();
			}
		}
		return ret;
	}
	
	/**
	 * Serializes a single object into a private app file, replacing earlier contents. Errors while
	 * writing are printed and not thrown; only errors from close propagate.
	 */
	private void writeToFile(String file,Object content) throws Exception {
		FileOutputStream fileout = null;
		ObjectOutputStream out = null;
		try {
			fileout = openFileOutput(file,Activity.MODE_PRIVATE);
			out = new ObjectOutputStream(fileout);
			out.writeObject(content); 
			out.flush();
		}catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			if(out != null){
				out.close();
			}
			if (fileout != null) {
				fileout.close();
			}
		}
	}
}
