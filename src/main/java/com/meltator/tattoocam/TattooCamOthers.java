/*
 * Shows a live camera preview with a tattoo bitmap laid over it, and saves photos that merge the
 * camera picture with that overlay. onCreate picks the bitmap from SectionActivityOthers.posicion
 * and builds the controls, while onStart opens the camera and the surface callback sizes the
 * preview and picture. On release, the shutter button hides the controls, captures the overlay,
 * and calls takePicture. photoCallback then restarts the preview and hands the JPEG to
 * SavePhotoTask, which composites and writes it to external storage. On each pause, the seconds
 * spent since resume are added to a DES-encrypted counter kept in app-private files, and non-pro
 * users get banner and interstitial ads.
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

/**
 * Lifecycle pairing matters here: onStart opens the camera and builds the SoundPool, and onStop
 * releases the camera. onResume starts the statistics timer and onPause closes it, and onDestroy
 * frees the sounds, bitmaps and banner.
 */
public class TattooCamOthers extends Activity {
    private AdView adView;
    /**
     * Ad unit id given to the banner built in onResume.
     */
    private String TattooAdUnitId = "YOUR_BANNER_AD_UNIT_ID";
    private InterstitialAd interstitialAd;
    private ToggleButton led;
    private Button foto, back, galeria;
    private Bitmap cameraImage, tattooImage;
    private RelativeLayout root;
    /**
     * Index of the chosen design, copied from SectionActivityOthers.posicion in onCreate; 0 maps
     * to othr01 and 40 to othr41.
     */
    private int pos;
    private SurfaceView preview = null;
    private SurfaceHolder previewHolder = null;
    private Camera camera = null;
    private boolean inPreview = false;
    private boolean cameraConfigured = false;


    /**
     * Starts at 1x1 and is set twice during preview setup: first to the surface size in
     * getBestPreviewSize, then to the chosen picture size in getMinXGAPictureSize. Both the
     * overlay capture and the saved image use the final value.
     */
    private int fotoScaleWidth = 1, fotoScaleHeight = 1;

    private Handler handler = new Handler();
    /**
     * Single permit, held while the shutter's ACTION_DOWN handler reads and changes the focus
     * parameters.
     */
    private final Semaphore mutex = new Semaphore(1);


    /**
     * Focus mode in effect before ACTION_DOWN switched to continuous-picture; ACTION_UP puts it
     * back only when focused is true.
     */
    private String focusmode = "";
    private boolean focused = false;

    AudioManager audioManager;
    private SoundPool soundPool;
    private SavePhotoTask saveTask;
    private SparseIntArray soundPoolMap;

    /**
     * Millisecond timestamp taken in onResume; storeStatistics turns it into elapsed seconds and
     * then restarts it.
     */
    private long time = 0;

    /**
     * Keys into soundPoolMap, not SoundPool sound ids; playSound looks the real id up by these
     * keys.
     */
    int GUN = 0, CLICK = 1;

    boolean mExternalStorageAvailable = false;
    boolean mExternalStorageWriteable = false;

    /**
     * Folder where SavePhotoTask writes photos and which ensureSDCardAccess creates on demand.
     */
    private String mScreenshotPath;

    {
        // Resolved in the instance initializer, so the path is fixed once per activity instance,
        // before onCreate runs.
        File sdcard = Environment.getExternalStorageDirectory();
        mScreenshotPath = sdcard + "/Tattoo Cam";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tattoo_cam);

        root = (RelativeLayout) findViewById(R.id.root);

        // Read from a static field of another activity, so the design shown depends on what was
        // selected there before this activity started.
        pos = SectionActivityOthers.posicion;

        // Positions 0 to 40 load othr01 to othr41; any other value leaves tattooImage null when it
        // is handed to GesturesView below.
        if (pos == 0)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr01);
        else if (pos == 1)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr02);
        else if (pos == 2)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr03);
        else if (pos == 3)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr04);
        else if (pos == 4)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr05);
        else if (pos == 5)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr06);
        else if (pos == 6)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr07);
        else if (pos == 7)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr08);
        else if (pos == 8)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr09);
        else if (pos == 9)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr10);
        else if (pos == 10)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr11);
        else if (pos == 11)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr12);
        else if (pos == 12)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr13);
        else if (pos == 13)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr14);
        else if (pos == 14)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr15);
        else if (pos == 15)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr16);
        else if (pos == 16)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr17);
        else if (pos == 17)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr18);
        else if (pos == 18)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr19);
        else if (pos == 19)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr20);
        else if (pos == 20)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr21);
        else if (pos == 21)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr22);
        else if (pos == 22)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr23);
        else if (pos == 23)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr24);
        else if (pos == 24)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr25);
        else if (pos == 25)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr26);
        else if (pos == 26)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr27);
        else if (pos == 27)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr28);
        else if (pos == 28)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr29);
        else if (pos == 29)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr30);
        else if (pos == 30)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr31);
        else if (pos == 31)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr32);
        else if (pos == 32)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr33);
        else if (pos == 33)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr34);
        else if (pos == 34)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr35);
        else if (pos == 35)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr36);
        else if (pos == 36)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr37);
        else if (pos == 37)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr38);
        else if (pos == 38)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr39);
        else if (pos == 39)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr40);
        else if (pos == 40)
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.othr41);

        // The tattoo view is added before the buttons, so the buttons are drawn above it.
        GesturesView gesturesView = new GesturesView(this, tattooImage);
        RelativeLayout.LayoutParams tattooParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tattooParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(gesturesView, tattooParams);


        led = new ToggleButton(this);
        RelativeLayout.LayoutParams led_params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        led_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        led_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        led.setLayoutParams(led_params);
        led.setPadding(5, 5, 5, 5);
        led.setTextOff("");
        led.setTextOn("");
        led.setTextColor(Color.TRANSPARENT);
        led.setBackgroundResource(R.drawable.led_button);
        root.addView(led);
        led.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // isChecked already reflects the new toggle state when onClick runs, so checked
                // turns the torch on and unchecked turns it off.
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
        RelativeLayout.LayoutParams back_params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        back_params.addRule(RelativeLayout.CENTER_VERTICAL);
        back_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        back.setLayoutParams(back_params);
        back.setPadding(5, 5, 5, 5);
        back.setBackgroundResource(R.drawable.undo);
        root.addView(back);
        back.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Ends only this screen; camera and sound cleanup follow in onStop and onDestroy.
                TattooCamOthers.this.finish();
                System.gc();
            }
        });

        galeria = new Button(this);
        RelativeLayout.LayoutParams galeria_params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        galeria_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        galeria_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        galeria.setLayoutParams(galeria_params);
        galeria.setPadding(5, 5, 5, 5);
        galeria.setBackgroundResource(R.drawable.gallery);
        root.addView(galeria);
        galeria.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                File sdcard = Environment.getExternalStorageDirectory();

                // The folder is named after the app_name string resource, while SavePhotoTask
                // writes to mScreenshotPath.
                File directory = new File(sdcard + "/" + getString(R.string.app_name));
                File[] files = directory.listFiles();

                // Stays true unless at least one regular file ending in ".jpg" is found; listFiles
                // returns null when the folder is missing, which also leaves it true.
                boolean empty = true;
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].isFile()) {
                            String name = files[i].getName();

                            if (name.endsWith(".jpg")) {
                                empty = false;
                                break;
                            }
                        }
                    }
                }

                // With no photo, a toast is shown instead of opening Gallery.
                if (empty)
                    Toast.makeText(TattooCamOthers.this, "No photos yet!", Toast.LENGTH_SHORT).show();
                else
                    startActivity(new Intent(TattooCamOthers.this, Gallery.class));

                // Runs in both branches, including when only the toast was shown.
                overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
                System.gc();
            }
        });

        foto = new Button(this);
        RelativeLayout.LayoutParams foto_params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        foto_params.addRule(RelativeLayout.CENTER_VERTICAL);
        foto_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        foto.setLayoutParams(foto_params);
        foto.setPadding(5, 5, 5, 5);
        foto.setBackgroundResource(R.drawable.foto_button);
        root.addView(foto);

        foto.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                // Returning false below lets the Button's own touch handling run too. Because a
                // clickable Button consumes ACTION_DOWN, the matching ACTION_UP still reaches this
                // listener.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        try {
                            // Blocks until the permit is free; an interrupt skips the focus change
                            // and leaves focused false.
                            mutex.acquire();

                            try {
                                Camera.Parameters paramf = camera.getParameters();
                                List<String> supportedfm = paramf.getSupportedFocusModes();

                                // Devices without continuous-picture focus keep their current
                                // mode, and focused stays false, so ACTION_UP restores nothing.
                                if (supportedfm.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                                    // Saved so ACTION_UP can restore the exact mode that was
                                    // active before the press.
                                    focusmode = camera.getParameters().getFocusMode();

                                    paramf = camera.getParameters();
                                    paramf.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                                    camera.setParameters(paramf);
                                    // Empties the list returned by this Parameters object; later
                                    // getParameters calls build new lists.
                                    supportedfm.clear();
                                    focused = true;
                                }

                                // Released on this path and in the Throwable handler, so a failing
                                // camera call cannot leave the permit taken.
                                mutex.release();

                            } catch (Throwable e) {
                                mutex.release();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        break;

                    case MotionEvent.ACTION_UP:
                        // Restores the saved focus mode whether or not the finger lifts over the
                        // button.
                        if (focused) {
                            Camera.Parameters paramf = camera.getParameters();
                            paramf.setFocusMode(focusmode);
                            camera.setParameters(paramf);

                            focused = false;
                        }

                        // Event coordinates are relative to the button. A shot is taken only if
                        // the finger lifts within the button's left and right edges and vertical extent.
                        if (((event.getX() + foto.getLeft()) > foto.getLeft())
                                && ((event.getX() + foto.getLeft()) < foto.getRight())
                                && ((event.getY() + foto.getTop()) > foto.getTop())
                                && ((event.getY() + foto.getTop()) < foto.getBottom())) {
                            // Any storage state except MEDIA_REMOVED lets a shot proceed; if the
                            // folder then cannot be created, SavePhotoTask reports "Fail to
                            // save!".
                            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
                                playSound(GUN);

                                // The controls are set to GONE before makeFoto, so the container
                                // does not draw them into the overlay bitmap. makeFoto brings them
                                // back after 500 ms.
                                foto.setVisibility(View.GONE);
                                led.setVisibility(View.GONE);
                                back.setVisibility(View.GONE);
                                galeria.setVisibility(View.GONE);

                                // Pro users have no banner, since onResume removes it for them.
                                if (!MenuPrincipal.goProState)
                                    adView.setVisibility(View.GONE);

                                // Stays disabled for 3000 ms until cameraon re-enables it, so a
                                // second shot cannot start while the camera is still taking the
                                // first.
                                foto.setEnabled(false);

                                makeFoto();

                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        cameraon();
                                    }
                                }, 3000);

                            } else
                                Toast.makeText(TattooCamOthers.this, "Insert sd card, please.",
                                        Toast.LENGTH_SHORT).show();
                        }

                }

                return false;
            }
        });
    }

    @Override
    public void onStart() {
        // Preview wiring is redone on every start, because onStop released the camera.
        preview = (SurfaceView) findViewById(R.id.preview);
        previewHolder = preview.getHolder();
        previewHolder.addCallback(surfaceCallback);
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Opens the default camera; onStop always releases it.
        camera = Camera.open();
        // onStop cleared cameraConfigured, so this call does nothing until surfaceChanged has run
        // initPreview and configured the camera.
        startPreview();

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);


        // A muted music stream is raised to index 5, because playSound uses this stream's index as
        // its playback volume.
        int Volumen = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        if (Volumen == 0)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        // Volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the sounds, releasing the pool of an earlier start
        if (soundPool != null)
            soundPool.release();
        // Up to 4 sounds can play at once on the music stream.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        soundPoolMap = new SparseIntArray();

        // The returned sound ids are stored under the GUN and CLICK keys for playSound and
        // onDestroy.
        soundPoolMap.put(GUN, soundPool.load(this, R.raw.ink_gun, 1));
        soundPoolMap.put(CLICK, soundPool.load(this, R.raw.click, 2));

        // super.onStart is called last, after the camera and sounds are ready.
        super.onStart();
    }

    @Override
    public void onResume() {
        // Pro users get no banner; otherwise a new banner, in place of the earlier one, and an
        // interstitial are created and loaded on every resume.
        if (MenuPrincipal.goProState) {
            // removeView ignores a view that is not in the container, so this works even when
            // adView is still null.
            root.removeView(adView);
        } else {
            // The old banner is removed and destroyed before a new one is made, so resumes never
            // stack banners.
            if (adView != null) {
                root.removeView(adView);
                adView.destroy();
            }
            adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(TattooAdUnitId);

            RelativeLayout.LayoutParams adView_params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            adView_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            adView_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            root.addView(adView, adView_params);

            // create ad request
            AdRequest adRequest = new AdRequest.Builder().build();

            // load the ad request
            adView.loadAd(adRequest);

            // A new interstitial is loaded on each resume; cameraon shows it only if it has
            // finished loading.
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");


            // create ad request
            AdRequest adRequest1 = new AdRequest.Builder().build();


            // load the interstitial ad
            interstitialAd.loadAd(adRequest1);
        }

        // Starts the interval that onPause hands to storeStatistics.
        time = Calendar.getInstance().getTimeInMillis();

        super.onResume();
    }

    @Override
    public void onPause() {
        // Any statistics error is swallowed, so pausing always continues.
        try {
            storeStatistics();
        } catch (Exception ex) {
        }

        super.onPause();
    }

    @Override
    public void onStop() {
        // stopPreview is called only if the preview is running, but the camera is released either
        // way.
        if (inPreview) {
            camera.stopPreview();
        }

        camera.release();
        camera = null;
        inPreview = false;
        // Cleared so the next start sets preview and picture sizes again from surfaceChanged.
        cameraConfigured = false;

        System.gc();

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Sounds are looked up by the GUN and CLICK keys to get the ids returned by load in
        // onStart.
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key, the activity is finished with a fade transition, and the event is
        // still passed on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            System.gc();
            overridePendingTransition(R.anim.fadeout, R.anim.fadein);
        }

        return super.onKeyDown(keyCode, event);
    }

    Camera.PictureCallback photoCallback = new Camera.PictureCallback() {
        public void onPictureTaken(final byte[] data, final Camera camera) {

            // Taking a picture stops the preview, so it is restarted here before the save begins.
            camera.startPreview();
            inPreview = true;

            // The JPEG bytes are handed to a background task; the task is kept so onDestroy can
            // check whether it has finished.
            saveTask = (SavePhotoTask) new SavePhotoTask().execute(data);

        }
    };

    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder holder) {
            // Su implementacion hemos hecho todo en surfaceChanged
        }

        // Every size change repeats the setup, but the sizes are set only once per start, while
        // cameraConfigured is false.
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            initPreview(width, height);
            startPreview();
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            // Ignore
        }
    };

    /**
     * Called 3000 ms after a shot to unlock the shutter. For non-pro users, the interstitial is
     * shown only if the activity is already finishing and the ad has loaded.
     */
    public void cameraon() {
        foto.setEnabled(true);

        if (!MenuPrincipal.goProState) {
            if (this.isFinishing()) {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }
        }
    }

    /**
     * True if the photo folder exists or mkdirs creates it; false makes SavePhotoTask return null.
     */
    private boolean ensureSDCardAccess() {
        File file = new File(mScreenshotPath);
        if (file.exists())
            return true;
        return file.mkdirs();
    }

    private void makeFoto() {
        // Grab the overlay (tattoo and controls) before the picture is taken
        root.setDrawingCacheEnabled(true);
        System.gc();
        // The container's current drawing is scaled to the picture size, so SavePhotoTask can draw
        // it at 0,0 over the photo at the same size. For example, a 1280x720 screen becomes a
        // 1280x960 overlay.
        cameraImage = Bitmap.createScaledBitmap(root.getDrawingCache(), fotoScaleWidth, fotoScaleHeight, true);
        root.setDrawingCacheEnabled(false);

        // Only the JPEG callback is given, so the picture arrives as compressed bytes in
        // photoCallback.
        camera.takePicture(null, null, photoCallback);
        // Set false right after the request; photoCallback sets it true again once it restarts the
        // preview.
        inPreview = false;

        // Controls return after 500 ms, which is long enough for the capture above but shorter
        // than the 3000 ms the shutter stays disabled.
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
     * Runs off the UI thread. It decodes the JPEG, stretches it to the fotoScale size, draws the
     * overlay on top, and writes the result as a new JPEG. It returns the file path, or null on
     * failure.
     */
    class SavePhotoTask extends AsyncTask<byte[], String, String> {
        private Bitmap picture;

        @Override
        protected String doInBackground(byte[]... jpeg) {

            if (ensureSDCardAccess()) {
                try {
                    // The target width is used as the limit for both sides when choosing the
                    // decode sample size.
                    double IMAGE_MAX_SIZE = fotoScaleWidth;

                    // Resize
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    // The first pass reads only the dimensions, so the full image is not decoded
                    // just to measure it.
                    o.inJustDecodeBounds = true;
                    ByteArrayInputStream bis = new ByteArrayInputStream(jpeg[0]);
                    BitmapFactory.decodeStream(bis, null, o);
                    bis.close();

                    int scale = 1;
                    // The sample size is 2 raised to the rounded log base 0.5 of target/largest
                    // side. For a target of 1024 and a 2048x1536 JPEG: 1024/2048 = 0.5, log ratio
                    // = 1, so scale = 2 and the image decodes to 1024x768.
                    if ((o.outHeight > IMAGE_MAX_SIZE) || (o.outWidth > IMAGE_MAX_SIZE)) {
                        scale = (int) Math.pow(
                                2,
                                (int) Math.round(Math.log(IMAGE_MAX_SIZE
                                        / Math.max(o.outHeight, o.outWidth))
                                        / Math.log(0.5)));
                    }

                    BitmapFactory.Options o2 = new BitmapFactory.Options();
                    o2.inSampleSize = scale;
                    // A new stream is needed because the first one was read to the end by the
                    // bounds pass.
                    ByteArrayInputStream bis1 = new ByteArrayInputStream(jpeg[0]);
                    picture = BitmapFactory.decodeStream(bis1, null, o2);
                    bis1.close();

                    Matrix matrix = new Matrix();
                    // Resize the image
                    float scaleWidth = (float) fotoScaleWidth / picture.getWidth();
                    float scaleHeight = (float) fotoScaleHeight / picture.getHeight();
                    matrix.postScale(scaleWidth, scaleHeight);

                    // ARGB_8888 canvas at the picture size: the photo is drawn first, then the
                    // overlay on top, both starting at the top-left corner.
                    Bitmap finalImage = Bitmap.createBitmap(fotoScaleWidth, fotoScaleHeight,
                            Bitmap.Config.ARGB_8888);
                    Canvas comboImage = new Canvas(finalImage);
                    comboImage.drawBitmap(picture, matrix, null);
                    comboImage.drawBitmap(cameraImage, 0, 0, null);

                    // The millisecond timestamp in the name keeps each shot in its own file.
                    File photo = new File(mScreenshotPath, "Inkshot"
                            + Calendar.getInstance().getTimeInMillis() + ".jpg");

                    OutputStream os = new FileOutputStream(photo.getPath());

                    // The stream is closed even if compress throws.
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
            // Reached when the folder is unavailable or an IOException occurred; onPostExecute
            // then shows "Fail to save!".
            return (null);
        }

        @Override
        protected void onPostExecute(String saved) {
            // Runs on the UI thread and reports the outcome based only on whether a path came
            // back.
            Toast.makeText(TattooCamOthers.this, saved != null ? "Tattoo saved" : "Fail to save!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The sound key is mapped to its loaded id. The music stream's current volume index is used as
     * both the left and right volume, so a volume of 0 plays silently.
     */
    public void playSound(int sound) {
        AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);

        soundPool.play(soundPoolMap.get(sound), streamVolumeCurrent, streamVolumeCurrent, 1, 0, 1f);
    }

    protected static final String MODE_TORCH = Camera.Parameters.FLASH_MODE_TORCH;
    protected static final String MODE_OFF = Camera.Parameters.FLASH_MODE_OFF;

    /**
     * Sets the flash mode on the open camera; nothing happens if the camera has been released.
     */
    private void setCameraParameter(String mode) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    private void ledon() {
        setCameraParameter(MODE_TORCH);
    }

    private void ledoff() {
        setCameraParameter(MODE_OFF);
    }

    /**
     * Attaches the surface every time it is called, but sets sizes only while cameraConfigured is
     * false. If no preview or picture size is found, cameraConfigured stays false and startPreview
     * does nothing.
     */
    private void initPreview(int width, int height) {
        // Asignacion de la SurfaceView a la camara
        if (camera != null && previewHolder.getSurface() != null) {
            try {
                camera.setPreviewDisplay(previewHolder);
            } catch (Throwable t) {
                // A failure to attach the surface only shows a toast; the size setup below still
                // runs.
                Toast.makeText(this, t.getMessage(), Toast.LENGTH_LONG).show();
            }

            if (!cameraConfigured) {
                Camera.Parameters parameters = camera.getParameters();
                // Must run before getMinXGAPictureSize, because it stores the surface size in
                // fotoScale, which the picture-size choice then reads.
                Camera.Size size = getBestPreviewSize(width, height, parameters);
                Camera.Size pictureSize = getMinXGAPictureSize(parameters);

                if (size != null && pictureSize != null) {
                    parameters.setPreviewSize(size.width, size.height);
                    parameters.setPictureSize(pictureSize.width, pictureSize.height);
                    // JPEG matches what photoCallback and SavePhotoTask decode.
                    parameters.setPictureFormat(ImageFormat.JPEG);
                    camera.setParameters(parameters);
                    cameraConfigured = true;
                }
            }
        }
    }

    private void startPreview() {
        // Starts only after initPreview has configured the camera.
        if (cameraConfigured && camera != null) {
            camera.startPreview();
            inPreview = true;
        }
    }

    /**
     * Returns the supported preview size with the largest area that fits within the surface, or
     * null if none fits. It also stores the surface size in fotoScaleWidth and fotoScaleHeight.
     */
    private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) {
        Camera.Size result = null;

        fotoScaleWidth = width;
        fotoScaleHeight = height;

        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            // Largest preview size that fits in the surface
            if (((size.width <= width) && (size.height <= height))) {
                if (result == null) {
                    result = size;
                } else {
                    int resultArea = result.width * result.height;
                    int newArea = size.width * size.height;

                    // On equal area, the size found first is kept.
                    if (newArea > resultArea) {
                        result = size;
                    }
                }
            }
        }

        return (result);
    }

    /**
     * Walks picture sizes from largest to smallest and keeps the last one that still covers the
     * stored surface size. For a 1280x720 surface and sizes 3264x2448, 1920x1080, 1280x960,
     * 640x480, it moves down to 1280x960 and stops at 640x480.
     */
    private Camera.Size getMinXGAPictureSize(Camera.Parameters parameters) {
        Camera.Size result = null;
        List<Camera.Size> size = parameters.getSupportedPictureSizes();

        // We reverse the order if it's from lowest to highest
        if (size.size() > 0 && size.get(0).height < size.get(size.size() - 1).height) {
            Collections.reverse(size);
        }

        for (Camera.Size s : size) {
            if (result == null) {
                // The first, largest entry is always accepted, even when it is smaller than the
                // surface.
                result = s;
            } else if (s.width < fotoScaleWidth || s.height < fotoScaleHeight) {
                // smaller than the preview area, keep the previous size
                break;
            } else {
                result = s;
            }
        }

        // Use the chosen picture size from now on
        fotoScaleWidth = result.width;
        fotoScaleHeight = result.height;

        return (result);
    }

    /**
     * Adds the whole seconds since onResume to the "time" value kept encrypted in stats.dat, then
     * restarts the timer. Each call rewrites both index.dat and stats.dat, because encrypt saves a
     * new key every time.
     */
    void storeStatistics() throws Exception {
        File index = new File(getFilesDir(), "index.dat");
        File stats = new File(getFilesDir(), "stats.dat");

        byte[] jsonbyte;

        // Deletes both files when their modification times differ by more than 5000 ms. For
        // example, stats at 10000 and index at 3000 gives 10000 - 5000 = 5000 > 3000, so both are
        // deleted. lastModified is 0 for a missing file, so one missing file usually triggers a
        // reset.
        if ((stats.lastModified() - 5000) > index.lastModified()
                || index.lastModified() > (stats.lastModified() + 5000)) {
            // Key and stats files out of sync: start over
            index.delete();
            stats.delete();
        }

        JSONObject json = new JSONObject();

        // Elapsed milliseconds since the timestamp taken in onResume.
        time = Calendar.getInstance().getTimeInMillis() - time;

        // time is a long, so the division truncates before rounding: 12700 ms gives 12 seconds.
        time = Math.round(time / 1000);

        // Existing stats are read only when the key file exists; otherwise the count starts over
        // from this interval.
        if (index.exists()) {
            jsonbyte = (byte[]) readFromFile("stats.dat");
            json = new JSONObject(decrypt(jsonbyte));
            // The total is read with getInt, so it is handled as an int when the stored count is
            // added to this interval.
            json.put("time", json.getInt("time") + time);
            // encrypt writes a new key to index.dat before this stats.dat write, keeping the two
            // files' timestamps close together.
            jsonbyte = encrypt(json.toString());
            writeToFile("stats.dat", jsonbyte);
        } else {
            json.put("time", time);
            jsonbyte = encrypt(json.toString());
            writeToFile("stats.dat", jsonbyte);
        }

        time = Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Generates a new DES key on every call and saves it as a serialized object in index.dat. Only
     * the newest ciphertext can be decrypted with that key.
     */
    private byte[] encrypt(String cleartext) throws Exception {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("DES");
        SecretKey key = keyGenerator.generateKey();

        writeToFile("index.dat", key);

        Cipher cipher = Cipher.getInstance("DES");

        cipher.init(Cipher.ENCRYPT_MODE, key);

        // Uses the platform default charset; decrypt builds its String with the same default.
        byte[] ciphertext = cipher.doFinal(cleartext.getBytes());

        return ciphertext;
    }

    /**
     * Uses the key last saved by encrypt, so it works only on the stats.dat that was written
     * together with that key.
     */
    private String decrypt(byte[] ciphertext) throws Exception {
        SecretKey key = (SecretKey) readFromFile("index.dat");

        Cipher cipher = Cipher.getInstance("DES");

        cipher.init(Cipher.DECRYPT_MODE, key);

        String cleartext = new String(cipher.doFinal(ciphertext));

        return cleartext;
    }

    /**
     * Reads one serialized object from a private app file. Read errors are printed and null is
     * returned, while errors on close are thrown to the caller.
     */
    private Object readFromFile(String filename) throws Exception {
        Object object = null;
        FileInputStream fileIn = null;
        ObjectInputStream objIn = null;

        try {
            fileIn = openFileInput(filename);
            objIn = new ObjectInputStream(fileIn);
            object = objIn.readObject();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (objIn != null)
                objIn.close();
            if (fileIn != null)
                fileIn.close();
        }

        return object;
    }

    /**
     * Replaces the private file with one serialized object. Write errors are printed but not
     * thrown, while errors on close reach the caller.
     */
    private void writeToFile(String filename, Object object) throws Exception {

        FileOutputStream fileOut = null;
        ObjectOutputStream objOut = null;

        try {
            // MODE_PRIVATE overwrites any earlier contents of the file instead of appending.
            fileOut = openFileOutput(filename, Context.MODE_PRIVATE);
            objOut = new ObjectOutputStream(fileOut);
            objOut.writeObject(object);
            objOut.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (objOut != null)
                objOut.close();
            if (fileOut != null)
                fileOut.close();
        }
    }

}
