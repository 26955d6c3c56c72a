/*
 * Shows a live camera preview with a dragon tattoo image laid over it, and saves photos that
 * combine the two as JPEG files on external storage. The view tree is built in onCreate. onStart
 * opens the camera, and surfaceChanged then calls initPreview, which picks the preview and picture
 * sizes and leaves the picture size in fotoScaleWidth/fotoScaleHeight. Releasing the shutter
 * button calls makeFoto, which snapshots the screen at that size and requests a picture.
 * photoCallback then hands the JPEG to SavePhotoTask, which composites and writes the file off the
 * UI thread. onPause adds the visible time to an encrypted counter in private storage, and onStop
 * releases the camera.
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
import android.hardware.Camera.Size;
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
import android.view.ViewGroup.LayoutParams;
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

public class TattooCamDragons extends Activity {
	protected static final String MODE_OFF = Camera.Parameters.FLASH_MODE_OFF;
	protected static final String MODE_TORCH = Camera.Parameters.FLASH_MODE_TORCH;
	private AdView adView;
	private String TattooAdUnitId = "YOUR_BANNER_AD_UNIT_ID";
	private InterstitialAd interstitialAd;
	private RelativeLayout root;
	private SurfaceView preview = null;
	private SurfaceHolder previewHolder = null;
	private Camera camera = null;
	private boolean inPreview = false;
	private boolean cameraConfigured = false;
	// Activamos el AudioManager
	AudioManager audioManager;
	/**
	 * GUN and CLICK are only keys into soundPoolMap; the ids of the loaded samples are filled in
	 * by onStart.
	 */
	int GUN = 0;
	int CLICK = 1;
	boolean mExternalStorageAvailable = false;
	boolean mExternalStorageWriteable = false;
	private SoundPool soundPool;
	private SavePhotoTask saveTask;
	private SparseIntArray soundPoolMap;
	/**
	 * Starts at 1. getBestPreviewSize overwrites it with the surface size, and
	 * getMinXGAPictureSize then overwrites it with the chosen picture size, so after configuration
	 * it is the width of both the snapshot and the saved image.
	 */
	private int fotoScaleWidth = 1;
	private int fotoScaleHeight = 1;
	private Button foto, back, galeria;
	private ToggleButton led;
	private Handler handler = new Handler();
	private Bitmap tattooImage, cameraImage;
	/**
	 * Guards the focus switch done on ACTION_DOWN; a single permit lets only one holder change the
	 * parameters at a time.
	 */
	private final Semaphore mutex = new Semaphore(1);
	/**
	 * Holds the focus mode that was active before the shutter press, so ACTION_UP can put it back.
	 */
	private String focusmode = "";
	private boolean focused = false;
	private int pos;

	// Tiempo y Estadisticas
	private long time = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tattoo_cam);
		root = (RelativeLayout) findViewById(R.id.root);

		// The index chosen on the previous screen picks drgn01 to drgn31 for values 0 to 30; any
		// other value leaves tattooImage null.
		pos = SectionActivityDragons.posicion;

		if (pos == 0) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.drgn01);
		} else if (pos == 1) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.drgn02);
		} else if (pos == 2) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.drgn03);
		} else if (pos == 3) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.drgn04);
		} else if (pos == 4) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.drgn05);
		} else if (pos == 5) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.drgn06);
		} else if (pos == 6) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.drgn07);
		} else if (pos == 7) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.drgn08);
		} else if (pos == 8) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.drgn09);
		} else if (pos == 9) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.drgn10);
		} else if (pos == 10) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.drgn11);
		} else if (pos == 11) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.drgn12);
		} else if (pos == 12) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.drgn13);
		} else if (pos == 13) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.drgn14);
		} else if (pos == 14) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.drgn15);
		} else if (pos == 15) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.drgn16);
		} else if (pos == 16) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.drgn17);
		} else if (pos == 17) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.drgn18);
		} else if (pos == 18) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.drgn19);
		} else if (pos == 19) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.drgn20);
		} else if (pos == 20) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.drgn21);
		} else if (pos == 21) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.drgn22);
		} else if (pos == 22) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.drgn23);
		} else if (pos == 23) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.drgn24);
		} else if (pos == 24) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.drgn25);
		} else if (pos == 25) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.drgn26);
		} else if (pos == 26) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.drgn27);
		} else if (pos == 27) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.drgn28);
		} else if (pos == 28) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.drgn29);
		} else if (pos == 29) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.drgn30);
		} else if (pos == 30) {
			tattooImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.drgn31);
		}
		// The overlay is wrapped in a GesturesView and centred in root. It is added before the
		// buttons, so it sits beneath them.
		View tattoo = new GesturesView(this, tattooImage);
		RelativeLayout.LayoutParams tattooParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tattooParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		root.addView(tattoo, tattooParams);

		//light
		led = new ToggleButton(this);
		RelativeLayout.LayoutParams ledBtnAParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ledBtnAParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		ledBtnAParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		led.setLayoutParams(ledBtnAParams);
		led.setPadding(5, 5, 5, 5);
		led.setTextOff("");
		led.setTextOn("");
		led.setTextColor(Color.TRANSPARENT);
		led.setBackgroundResource(R.drawable.led_button);
		root.addView(led);

		led.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// isChecked already holds the new state when onClick runs, so a checked button
				// means the torch should now be lit.
				if (led.isChecked()) {
					ledon();
					playSound(CLICK);
				} else {
					ledoff();
					playSound(CLICK);
				}
			}
		});

		//return
		back = new Button(this);
		RelativeLayout.LayoutParams backBtnBParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		backBtnBParams.addRule(RelativeLayout.CENTER_VERTICAL);
		backBtnBParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		back.setLayoutParams(backBtnBParams);
		back.setPadding(5, 5, 5, 5);
		back.setBackgroundResource(R.drawable.undo);
		root.addView(back);

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cerrar la activity e ir a la anterior
				finish();
				System.gc();

			}
		});

		//gallery
		galeria = new Button(this);
		RelativeLayout.LayoutParams galBtnBParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		galBtnBParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		galBtnBParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		galeria.setLayoutParams(galBtnBParams);
		galeria.setPadding(5, 5, 5, 5);
		galeria.setBackgroundResource(R.drawable.gallery);
		root.addView(galeria);

		galeria.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Looks for at least one .jpg file in a folder named after the app_name string.
				// listFiles returns null when that folder is missing, which leaves empty true and
				// shows the toast.
				File mFilePath = new File(Environment
						.getExternalStorageDirectory()
						+ "/"
						+ getString(R.string.app_name));
				File[] mPhotoFiles = mFilePath.listFiles();
				boolean empty = true;
				if (mPhotoFiles != null) {
					for (int i = 0; i < mPhotoFiles.length; i++) {
						File photo = mPhotoFiles[i];
						if (photo.isFile() && photo.getName().endsWith(".jpg")) {
							empty = false;
							break;
						}
					}
				}

				if (empty) {
					Toast.makeText(TattooCamDragons.this, "No photos yet!",
							Toast.LENGTH_SHORT).show();
				} else {
					startActivity(new Intent(TattooCamDragons.this,
							Gallery.class));

				}
				// The transition is applied whether or not the gallery was opened.
				TattooCamDragons.this.overridePendingTransition(
						R.anim.push_left_in, R.anim.push_right_out);
				System.gc();

			}
		});

		//photo
		foto = new Button(this);
		RelativeLayout.LayoutParams fotoBtnAParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		fotoBtnAParams.addRule(RelativeLayout.CENTER_VERTICAL);
		fotoBtnAParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		foto.setLayoutParams(fotoBtnAParams);
		foto.setPadding(5, 5, 5, 5);
		foto.setBackgroundResource(R.drawable.foto_button);
		root.addView(foto);

		foto.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					try {
						// acquire blocks until the permit is free; the finally below always
						// returns it, even when a camera call throws.
						mutex.acquire();
						try {
							Camera.Parameters params = camera.getParameters();
							final List<String> focusModes = params
									.getSupportedFocusModes();

							if (focusModes
									.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
								focusmode = camera.getParameters()
										.getFocusMode();
								// set continuous auto-focus mode
								params = camera.getParameters();
								// Only switches when continuous-picture focus is supported, and
								// only then is focused set, so ACTION_UP restores a mode only
								// after one was actually replaced.
								params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
								camera.setParameters(params);

								focusModes.clear();
								focused = true;
							}

						} catch (Throwable t) {
							// the focus mode stays as it was
						} finally {
							mutex.release();
						}
					} catch (InterruptedException e) {

						e.printStackTrace();
					}
					break;

				case MotionEvent.ACTION_UP:
					// Puts back the focus mode saved on ACTION_DOWN before the picture is taken.
					if (focused) {
						Camera.Parameters params = camera.getParameters();
						params.setFocusMode(focusmode);
						camera.setParameters(params);
						focused = false;
					}

					// only when the finger is released over the button
					if (event.getX() + foto.getLeft() > foto.getLeft()
							&& event.getX() + foto.getLeft() < foto.getRight()
							&& event.getY() + foto.getTop() > foto.getTop()
							&& event.getY() + foto.getTop() < foto.getBottom()) {

						// Reached only when the release lies strictly inside the button: adding
						// getLeft() or getTop() to both sides reduces the test to 0 < x < width
						// and 0 < y < height. For example, a 120-pixel-wide button ignores a
						// release at x = 130. Only the MEDIA_REMOVED state is refused here; every
						// other storage state goes on to take the photo.
						if (!Environment.getExternalStorageState().equals(
								Environment.MEDIA_REMOVED)) {
							// GUARDAMOS FOTO AL PRESIONAR CIRCULO
							playSound(GUN);
							// The controls are set to GONE before makeFoto grabs root's drawing
							// cache, so they are not drawn into the snapshot. makeFoto makes them
							// visible again after 500 ms.
							foto.setVisibility(View.GONE);
							led.setVisibility(View.GONE);
							back.setVisibility(View.GONE);
							galeria.setVisibility(View.GONE);
							if (!MenuPrincipal.goProState) {
								adView.setVisibility(View.GONE);
							}
							foto.setEnabled(false);
							makeFoto();

							// The shutter stays disabled for 3 seconds, so a second capture cannot
							// start while the first is still in progress.
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									cameraon();
								}
							}, 3000);
						} else {
							Toast.makeText(TattooCamDragons.this,
									"Insert sd card, please.",
									Toast.LENGTH_SHORT).show();
						}
					}
					break;
				default:
					break;
				}
				// Returning false does not consume the event, so the button's own touch handling
				// still runs.
				return false;
			}

		});

	}

	@Override
	public void onStart() {

		preview = (SurfaceView) findViewById(R.id.preview);
		previewHolder = preview.getHolder();
		previewHolder.addCallback(surfaceCallback);
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Opens the default camera. onStop releases it again, so every start is paired with a
		// release.
		camera = Camera.open();
		// Does nothing until initPreview has set cameraConfigured; the preview actually starts
		// from surfaceChanged.
		startPreview();

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		int Volumen = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		// A muted music stream is raised to level 5 so the shutter and click sounds can be heard.
		if (Volumen == 0) {

			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// pequeño sistema para cargar todas las fuentes de sonido que se
		// utilicen en esta parte del juego; the pool of an earlier start is released first
		if (soundPool != null) {
			soundPool.release();
		}
		// Allows up to 4 samples to play at once on the music stream; the ids returned by load are
		// stored under GUN and CLICK.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		soundPoolMap = new SparseIntArray();

		soundPoolMap.put(GUN, soundPool.load(this, R.raw.ink_gun, 1));
		soundPoolMap.put(CLICK, soundPool.load(this, R.raw.click, 2));

		super.onStart();
	}

	@Override
	public void onResume() {
		// *********************** PUBLICIDAD ************************
		if (MenuPrincipal.goProState) {

			// Pro users get no banner. removeView simply finds no child when adView was never
			// added.
			root.removeView(adView);
		} else {

			// We need to load our banner ad, in place of the earlier one.
			if (adView != null) {
				// Each resume builds a new banner, so the previous one is removed and destroyed
				// first to keep only one in the layout.
				root.removeView(adView);
				adView.destroy();
			}
			adView = new AdView(this);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(TattooAdUnitId);
			RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			adViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			adViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			// Put the banner in our view.
			root.addView(adView, adViewLayoutParams);

			// Finaly we need to requet and ad.
			adView.loadAd(new AdRequest.Builder().build());
			// And create also the interstitial and also request one
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
			interstitialAd.loadAd(new AdRequest.Builder().build());

		}

		// time leido para las estadisticas
		time = Calendar.getInstance().getTimeInMillis();

		super.onResume();
	}


	@Override
	public void onPause() {

		try {
			// Statistics failures are swallowed so that pausing always reaches super.onPause.
			storeStatistics();
		} catch (Exception e) {
		}
		super.onPause();

	}

	@Override
	public void onStop() {

		// stop preview and release camera
		if (inPreview) {
			// stopPreview is called only when a preview is running; release follows either way.
			camera.stopPreview();
		}

		// camera is set to null so that setCameraParameter becomes a no-op until onStart opens the
		// camera again. cameraConfigured is cleared so the next surfaceChanged configures the new
		// Camera instance.
		camera.release();
		camera = null;
		inPreview = false;
		cameraConfigured = false;
		System.gc();

		super.onStop();
	}

	@Override
	public void onDestroy() {
		// GUN and CLICK are map keys; soundPoolMap holds the sample ids.
		soundPool.unload(soundPoolMap.get(GUN));
		soundPool.unload(soundPoolMap.get(CLICK));
		soundPool.release();


		// A save that is still running draws cameraImage, so it is not recycled then.
		if (cameraImage != null && (saveTask == null
				|| saveTask.getStatus() == AsyncTask.Status.FINISHED)) {
			// Once recycled, the bitmap is set to null so nothing can draw the freed pixels.
			cameraImage.recycle();
			cameraImage = null;
		}

		if (tattooImage != null) {
			tattooImage.recycle();
			tattooImage = null;
		}
		// Destroy the AdView.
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
			overridePendingTransition(R.anim.fadeout, R.anim.fadein);
		}
		// The back key finishes the activity and plays the fade transition, and the event is still
		// passed on to the default handling.
		return super.onKeyDown(keyCode, event);
	}

	public void cameraon() {
		// Runs 3 seconds after a capture to re-enable the shutter. For non-pro users an
		// interstitial is shown only if the activity is already finishing and the ad has finished
		// loading.
		foto.setEnabled(true);

		if (!MenuPrincipal.goProState) {
			if (isFinishing()) {
				if (interstitialAd.isLoaded()) {
					interstitialAd.show();
				}
			}
		}
	}

	Camera.PictureCallback photoCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// The preview stops when a picture is taken, so it is restarted before the save
			// begins.
			camera.startPreview();
			inPreview = true;
			// saveTask is kept so that onDestroy can tell whether a save is still using
			// cameraImage.
			saveTask = (SavePhotoTask) new SavePhotoTask().execute(data);
		}
	};

	private boolean ensureSDCardAccess() {
		File file = new File(mScreenshotPath);

		// Returns true when the "Tattoo Cam" folder already exists or could be created; otherwise
		// SavePhotoTask skips the save.
		return (file.exists() || file.mkdirs());
	}

	private String mScreenshotPath = Environment
			.getExternalStorageDirectory() + "/Tattoo Cam";

	private void makeFoto() {

		// The drawing cache is turned on just long enough to render root, with the tattoo overlay
		// and no controls, into a bitmap.
		root.setDrawingCacheEnabled(true);
		System.gc();
		// The snapshot is stretched to the picture size, so later it can be drawn at (0, 0) over a
		// camera frame of the same dimensions.
		cameraImage = Bitmap.createScaledBitmap(root.getDrawingCache(),
				fotoScaleWidth, fotoScaleHeight, true);
		root.setDrawingCacheEnabled(false);

		// The picture is taken asynchronously; photoCallback receives the JPEG bytes.
		camera.takePicture(null, null, photoCallback);

		inPreview = false;

		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				foto.setVisibility(View.VISIBLE);
				led.setVisibility(View.VISIBLE);
				back.setVisibility(View.VISIBLE);
				galeria.setVisibility(View.VISIBLE);
				if (!MenuPrincipal.goProState) {
					adView.setVisibility(View.VISIBLE);
				}

			}
		}, 500);

	}

	public void playSound(int sound) {
		// The current music-stream volume is passed as both the left and right volume.
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int streamVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);

		// soundPoolMap turns the GUN or CLICK key into the sample id that load returned.
		soundPool.play(soundPoolMap.get(sound), streamVolume, streamVolume, 1,
				0, 1f);

	}

	/**
	 * Decodes the JPEG, scales it to fotoScaleWidth by fotoScaleHeight, draws the screen snapshot
	 * over it and writes the result. doInBackground returns the saved path, or null when the
	 * folder is unavailable or an IOException occurs.
	 */
	class SavePhotoTask extends AsyncTask<byte[], String, String> {
		private Bitmap picture;

		@Override
		protected String doInBackground(byte[]... jpeg) {
			if (ensureSDCardAccess()) {
				try {
					// The target width is used as the size limit for both dimensions when choosing
					// the decode subsampling.
					double IMAGE_MAX_SIZE = fotoScaleWidth;
					// Decode image size
					BitmapFactory.Options o = new BitmapFactory.Options();
					// The first pass reads only the image dimensions, so the full bitmap is not
					// allocated yet.
					o.inJustDecodeBounds = true;

					ByteArrayInputStream bis = new ByteArrayInputStream(jpeg[0]);

					BitmapFactory.decodeStream(bis, null, o);
					bis.close();

					int scale = 1;

					if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
						// Picks a power of two close to the size ratio. For example, with a
						// 3264×2448 JPEG and a limit of 1280, log(1280/3264)/log(0.5) is about
						// 1.35, which rounds to 1, so the scale is 2 and the image decodes at
						// 1632×1224.
						scale = (int) Math.pow(
								2,
								(int) Math.round(Math.log(IMAGE_MAX_SIZE
										/ Math.max(o.outHeight,
												o.outWidth))
										/ Math.log(0.5)));
					}
					// Decode with inSampleSize
					BitmapFactory.Options o2 = new BitmapFactory.Options();
					// inSampleSize makes the decoder shrink each dimension by this factor while
					// decoding.
					o2.inSampleSize = scale;
					ByteArrayInputStream bis2 = new ByteArrayInputStream(jpeg[0]);
					picture = BitmapFactory.decodeStream(bis2, null, o2);

					bis2.close();

					// Create a Matrix for scaling and add the scaling data
					Matrix matrix = new Matrix();
					// These factors map the decoded image exactly onto the output size; the two
					// axes scale independently, so the aspect ratio is not kept.
					float scaleWidth = ((float) (fotoScaleWidth))
							/ picture.getWidth();
					float scaleHeight = ((float) (fotoScaleHeight))
							/ picture.getHeight();

					matrix.postScale(scaleWidth, scaleHeight);

					// The output bitmap is created at the picture size, which matches the size of
					// cameraImage.
					Bitmap finalImage = Bitmap.createBitmap(fotoScaleWidth,
							fotoScaleHeight, Bitmap.Config.ARGB_8888);
					// Create a canvas for drawing
					Canvas comboImage = new Canvas(finalImage);

					// The camera frame is drawn first and the snapshot second, so the tattoo ends
					// up on top.
					comboImage.drawBitmap(picture, matrix, null);
					comboImage.drawBitmap(cameraImage, 0, 0, null);

					// The file name uses the current time in milliseconds, so two saves in the
					// same millisecond would share a name.
					String filename = "Inkshot"
							+ Calendar.getInstance().getTimeInMillis() + ".jpg";

					File outputFile = new File(mScreenshotPath, filename);

					OutputStream os = new FileOutputStream(outputFile.getPath());
					try {
						// Write the drawing to the output stream
						finalImage.compress(Bitmap.CompressFormat.JPEG, 100, os);
					} finally {
						os.close();
					}

					matrix.reset();
					System.gc();
					return outputFile.getPath();
				} catch (IOException e) {
				}

			}
			return (null);
		}

		@Override
		protected void onPostExecute(String saved) {
			// saved is the path returned by doInBackground, and null means any failed save.
			Toast.makeText(TattooCamDragons.this,
					saved != null ? "Tattoo saved" : "Fail to save!",
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Applies a flash mode to the open camera. When the camera has been released it silently does
	 * nothing.
	 */
	private void setCameraParameter(String valor) {
		if (camera != null) {
			Camera.Parameters params;

			params = camera.getParameters();
			params.setFlashMode(valor);

			camera.setParameters(params);

		}
	}

	private void ledon() {

		setCameraParameter(MODE_TORCH); // poner flash
	}

	private void ledoff() {

		setCameraParameter(MODE_OFF); // quitar flash
	}

	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		public void surfaceCreated(SurfaceHolder holder) {
			// no-op -- wait until surfaceChanged()
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			// initPreview has to run before startPreview, because startPreview only starts a
			// camera that has been configured.
			initPreview(width, height);
			startPreview();
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			// no-op
		}
	};

	private void initPreview(int width, int height) {
		if (camera != null && previewHolder.getSurface() != null) {
			try {
				// A failure to attach the surface is shown as a toast, and configuration still
				// goes ahead.
				camera.setPreviewDisplay(previewHolder);
			} catch (Throwable t) {
				Toast.makeText(this, t.getMessage(), Toast.LENGTH_LONG).show();

			}

			// Configuration happens once per opened camera; later surfaceChanged calls only
			// re-attach the display until onStop clears the flag.
			if (!cameraConfigured) {
				Camera.Parameters parameters = camera.getParameters();
				// Order matters: getBestPreviewSize stores the surface size in
				// fotoScaleWidth/fotoScaleHeight, and getMinXGAPictureSize reads those values and
				// replaces them with the picture size.
				Camera.Size size = getBestPreviewSize(width, height, parameters);
				Camera.Size pictureSize = getMinXGAPictureSize(parameters);

				if (size != null && pictureSize != null) {
					parameters.setPreviewSize(size.width, size.height);// Escala
																		// Preview
					parameters.setPictureSize(pictureSize.width,
							pictureSize.height);// Escala foto
					parameters.setPictureFormat(ImageFormat.JPEG);// Formato de
																	// la foto
					camera.setParameters(parameters);
					// If either size is null, nothing is set and the flag stays false, so
					// startPreview does not start the preview.
					cameraConfigured = true;

				}
			}
		}
	}

	private void startPreview() {
		if (cameraConfigured && camera != null) {
			camera.startPreview();
			inPreview = true;

		}
	}

	/**
	 * Returns the supported preview size with the largest area that fits inside width×height, or
	 * null if none fits. For example, on a 1280×720 surface it would pick 1280×720 over 960×540,
	 * and reject 1920×1080.
	 */
	private Size getBestPreviewSize(int width, int height,
			Camera.Parameters parameters) {
		Size result = null;
		fotoScaleWidth = width;
		fotoScaleHeight = height;

		for (Size size : parameters.getSupportedPreviewSizes()) {
			if (size.width <= width && size.height <= height) {
				if (result == null) {
					result = size;
				} else {
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;

					if (newArea > resultArea)
						result = size;
				}
			}
		}

		return (result);
	}

	/**
	 * Sorts the picture sizes so the largest height comes first, then walks down the list while
	 * each size still covers the surface stored in fotoScaleWidth/fotoScaleHeight. It stops at the
	 * first size that does not. For example, with 3264×2448, 2048×1536, 1280×960 and 960×720 on a
	 * 1280×720 surface, the walk passes 1280×960, stops at 960×720 and returns 1280×960.
	 */
	private Size getMinXGAPictureSize(Camera.Parameters parameters) {
		Size result = null;
		List<Size> size = parameters.getSupportedPictureSizes();

		if (size.size() > 0) {
			// The order is judged only from the first and last heights; a list that is already
			// descending is left as it is.
			if (size.get(0).height < size.get(size.size() - 1).height) {
				Collections.reverse(size);
			}
		}

		for (Size s : size) {
			// The first, largest size is always accepted, even if it is smaller than the surface.
			if (result == null) {
				result = s;
			} else {
				if (s.width >= fotoScaleWidth && s.height >= fotoScaleHeight) {
					result = s;
				} else {
					break;
				}
			}
		}
		// From here on, fotoScaleWidth and fotoScaleHeight hold the picture size, which makeFoto
		// and SavePhotoTask use.
		fotoScaleWidth = result.width;
		fotoScaleHeight = result.height;

		return (result);
	}

	/**
	 * Adds the seconds since onResume, or since the previous call, to a "time" total. The total is
	 * kept as DES-encrypted JSON in stats.dat, and the key needed to read it is in index.dat.
	 */
	void storeStatistics() throws Exception {

		File index = new File(getFilesDir(), "index.dat");
		File stats = new File(getFilesDir(), "stats.dat");

		// Both files are rewritten together, key first, so modification times more than 5 seconds
		// apart mean the pair does not match. In that case both are deleted and counting starts
		// again.
		if (stats.lastModified() - 5000 > index.lastModified()
				|| index.lastModified() > stats.lastModified() + 5000) {

			index.delete();
			stats.delete();
		}
		JSONObject json = new JSONObject();
		time = Calendar.getInstance().getTimeInMillis() - time;
		// The division is on longs, so it already drops the remainder; for example, 65400 ms
		// becomes 65 seconds.
		time = Math.round(time / 1000);
		byte[] jsonbyte;

		// If the key file exists, the stored total is decrypted, increased and encrypted again.
		// encrypt writes a new key on every call, so the pair is always replaced together.
		if (index.exists()) {
			jsonbyte = (byte[]) readFromFile("stats.dat");
			String jsonstr = decrypt(jsonbyte);

			json = new JSONObject(jsonstr);

			json.put("time", json.getInt("time") + time);

			jsonstr = json.toString();

			jsonbyte = encrypt(jsonstr);

			writeToFile("stats.dat", jsonbyte);
		} else {
			json.put("time", time);
			String jsonstr = json.toString();

			jsonbyte = encrypt(jsonstr);

			writeToFile("stats.dat", jsonbyte);
		}
		// The start point moves to now, so a later call counts only the time after this one.
		time = Calendar.getInstance().getTimeInMillis();

	}

	/**
	 * Generates a new DES key, saves it to index.dat, and then encrypts the message's bytes in the
	 * platform's default charset.
	 */
	private byte[] encrypt(String mensaje) throws Exception {

		SecretKey clave = KeyGenerator.getInstance("DES").generateKey(); // genera
																			// clave
																			// secreta
		writeToFile("index.dat", clave);

		Cipher cp = Cipher.getInstance("DES"); // instancia objeto cifrador
		cp.init(Cipher.ENCRYPT_MODE, clave); // inicializa cifrador
		byte[] mensajeCifrado = cp.doFinal(mensaje.getBytes());

		return mensajeCifrado;
	}

	/**
	 * Reads the key that encrypt saved last, so it can only decrypt data written after that key.
	 */
	private String decrypt(byte[] mensajeCifrado) throws Exception {
		SecretKey clave = (SecretKey) readFromFile("index.dat");

		Cipher cp = Cipher.getInstance("DES"); // instancia objeto cifrador
		cp.init(Cipher.DECRYPT_MODE, clave); // inicializa cifrador
		String mensaje = new String(cp.doFinal(mensajeCifrado));

		return mensaje;
	}

	/**
	 * Reads one Java-serialized object from the app's private files. Errors while opening or
	 * reading are printed and give null; errors while closing are passed on.
	 */
	private Object readFromFile(String name) throws Exception {
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		Object result = null;
		try {
			fis = openFileInput(name);
			ois = new ObjectInputStream(fis);
			result = ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (ois != null)
				ois.close();
			if (fis != null)
				fis.close();
		}
		return result;
	}

	private void writeToFile(String name, Object objeto) throws Exception {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			// MODE_PRIVATE replaces any existing file of that name in the app's private storage.
			fos = openFileOutput(name, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(objeto);
			oos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (oos != null)
				oos.close();
			if (fos != null)
				fos.close();
		}
	}
}
