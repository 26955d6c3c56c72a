/*
 * Shows the live camera preview behind a tattoo image and saves a photo with the tattoo drawn over
 * it. onStart opens the camera, and the surface callback then picks preview and picture sizes,
 * stores the chosen picture size in fotoScaleWidth/fotoScaleHeight and starts the preview; onStop
 * stops and releases the camera. Pressing the shutter button switches to continuous-picture focus,
 * and releasing it inside the button snapshots the root layout at the picture size, takes a
 * picture and hands the JPEG to SavePhotoTask, which scales it to that size, draws the snapshot on
 * top and writes a JPEG file. Around this, onResume places ads when MenuPrincipal.goProState is
 * false, and onPause adds the visible time to an encrypted counter in private storage.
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
 * The camera, preview flags and bitmaps are owned here; camera is non-null only from onStart until
 * onStop.
 */
public class TattooCamMixed extends Activity {

    private AdView adView;
    private String TattooAdUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    private InterstitialAd interstitialAd;

    private Button foto, galeria, back;
    /**
     * cameraImage is the layout snapshot taken by makeFoto and read by SavePhotoTask on a
     * background thread; tattooImage is the overlay chosen in onCreate.
     */
    private Bitmap cameraImage, tattooImage;
    private ToggleButton led;
    private SurfaceView preview = null;
    private SurfaceHolder previewHolder = null;
    private Camera camera = null;
    /**
     * inPreview records whether a preview is running, so onStop only stops a running one; it is
     * cleared by takePicture and set again by photoCallback and startPreview.
     */
    private boolean inPreview = false;
    /**
     * Makes initPreview choose sizes only once per opened camera, and gates startPreview.
     */
    private boolean cameraConfigured = false;
    private RelativeLayout root;
    /**
     * fotoScaleWidth/Height first hold the surface size set by getBestPreviewSize, then are
     * overwritten with the chosen picture size by getMinXGAPictureSize; makeFoto and SavePhotoTask
     * size their bitmaps by them. The start value of 1 keeps them nonzero before the surface is
     * configured.
     */
    private int pos=0, fotoScaleWidth=1, fotoScaleHeight=1;
    private Handler handler = new Handler();
    /**
     * Single permit guarding the focus switch on shutter press; it is released on both the normal
     * and the Throwable path, so a failing camera call cannot block the next press.
     */
    private final Semaphore mutex = new Semaphore(1);
    /**
     * Holds the focus mode in effect before the press; it is restored on release only while
     * focused is true.
     */
    private String focusmode = "";
    private boolean focused = false;
    /**
     * Milliseconds at which the current visible period began; storeStatistics briefly reuses it
     * for elapsed seconds before resetting it to the current time.
     */
    private long time = 0;
    protected static final String MODE_TORCH = Camera.Parameters.FLASH_MODE_TORCH;
    protected static final String MODE_OFF = Camera.Parameters.FLASH_MODE_OFF;
    AudioManager audioManager;
    private SoundPool soundPool;
    private SavePhotoTask saveTask;
    private SparseIntArray soundPoolMap;
    /**
     * Keys into soundPoolMap, not SoundPool sound IDs.
     */
    int GUN = 0, CLICK = 1;
    boolean mExternalStorageAvailable = false, mExternalStorageWriteable = false;
    /**
     * Folder written by SavePhotoTask and created on demand by ensureSDCardAccess.
     */
    private String mScreenshotPath = Environment.getExternalStorageDirectory() + "/Tattoo Cam";

    /**
     * takePicture stops the preview, so it is restarted here before saving; the task reference is
     * kept so onDestroy can tell whether a save is still reading cameraImage.
     */
    Camera.PictureCallback photoCallback = new Camera.PictureCallback() {
        public void onPictureTaken(final byte[] data, Camera camera) {
            camera.startPreview();
            inPreview = true;
            saveTask = (SavePhotoTask) new SavePhotoTask().execute(data);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tattoo_cam);
        root = (RelativeLayout)findViewById(R.id.root);
        // pos 0 to 23 select mixd01 to mixd24; any other value leaves tattooImage null, and that
        // null is passed to GesturesView as is.
        pos = SectionActivityMixed.posicion;
        if(pos==0){
            tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.mixd01);
        } else if(pos==1){
            tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.mixd02);
        } else if(pos==2){
            tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.mixd03);
        } else if(pos==3){
            tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.mixd04);
        } else if(pos==4){
            tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.mixd05);
        } else if(pos==5){
            tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.mixd06);
        } else if(pos==6){
            tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.mixd07);
        } else if(pos==7){
            tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.mixd08);
        }  else if(pos==8){
            tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.mixd09);
        } else if(pos==9){
            tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.mixd10);
        } else if(pos==10){
            tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.mixd11);
        } else if(pos==11){
            tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.mixd12);
        } else if(pos==12){
            tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.mixd13);
        } else if(pos==13){
            tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.mixd14);
        } else if(pos==14){
            tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.mixd15);
        } else if(pos==15){
            tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.mixd16);
        } else if(pos==16){
            tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.mixd17);
        } else if(pos==17){
            tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.mixd18);
        } else if(pos==18){
            tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.mixd19);
        } else if(pos==19){
            tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.mixd20);
        } else if(pos==20){
            tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.mixd21);
        } else if(pos==21){
            tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.mixd22);
        } else if(pos==22){
            tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.mixd23);
        } else if(pos==23){
            tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.mixd24);
        }
        // The overlay view is centered with wrap-content size; the controls added after it lie
        // above it in the RelativeLayout.
        View gesturesView = new GesturesView(this, tattooImage);
        RelativeLayout.LayoutParams glp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        glp.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(gesturesView, glp);
        led = new ToggleButton(this);
        RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        ll.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        ll.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        led.setLayoutParams(ll);
        led.setPadding(5, 5, 5, 5);
        led.setTextOff("");
        led.setTextOn("");
        led.setTextColor(Color.TRANSPARENT);
        led.setBackgroundResource(R.drawable.led_button);
        root.addView(led);
        led.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isChecked already reflects the new state when onClick runs, so checked means the
                // torch is to be switched on.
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
        RelativeLayout.LayoutParams backll = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        backll.addRule(RelativeLayout.CENTER_VERTICAL);
        backll.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        back.setLayoutParams(backll);
        back.setPadding(5, 5, 5, 5);
        back.setBackgroundResource(R.drawable.undo);
        root.addView(back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                System.gc();
            }
        });
        galeria = new Button(this);
        RelativeLayout.LayoutParams gall = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        gall.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        gall.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        galeria.setLayoutParams(gall);
        galeria.setPadding(5, 5, 5, 5);
        galeria.setBackgroundResource(R.drawable.gallery);
        root.addView(galeria);
        galeria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks for at least one regular .jpg file in a folder named after the app_name
                // string; a missing folder makes listFiles return null, which counts as empty.
                File f = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name));
                File[] files = f.listFiles();
                boolean vacio = true;
                if(files != null){
                    for(int i=0; i<files.length; i++) {
                        if (files[i].isFile() && files[i].getName().endsWith(".jpg")){
                            vacio = false;
                            break;
                        }
                    }
                }
                if(vacio) {
                    Toast.makeText(TattooCamMixed.this, "No photos yet!", Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(new Intent(TattooCamMixed.this, Gallery.class));
                }
                // The slide transition is applied in both branches, whether or not the gallery
                // opens.
                overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
                System.gc();
            }
        });
        foto = new Button(this);
        RelativeLayout.LayoutParams gl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        gl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        gl.addRule(RelativeLayout.CENTER_VERTICAL);
        foto.setLayoutParams(gl);
        foto.setPadding(5, 5, 5, 5);
        foto.setBackgroundResource(R.drawable.foto_button);
        root.addView(foto);
        foto.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // DOWN prepares focus, UP restores focus and takes the photo; returning false
                // leaves the events to the button's own handling as well.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        try {
                            mutex.acquire();
                            try {
                                Camera.Parameters params = camera.getParameters();
                                List<String> focusModes = params.getSupportedFocusModes();
                                // The previous mode is saved before switching so ACTION_UP can put
                                // it back; on cameras without continuous-picture focus, focused
                                // stays false and nothing is restored.
                                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
                                    focusmode = camera.getParameters().getFocusMode();
                                    Camera.Parameters p = camera.getParameters();
                                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                                    camera.setParameters(p);
                                    focusModes.clear();
                                    focused = true;
                                }
                                mutex.release();
                            } catch (Throwable t) {
                                mutex.release();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (focused) {
                            Camera.Parameters p = camera.getParameters();
                            p.setFocusMode(focusmode);
                            camera.setParameters(p);
                            focused = false;
                        }
                        // Event coordinates are relative to the button, so adding getLeft/getTop
                        // and comparing with the button's edges amounts to 0 < x < width and 0 < y
                        // < height: for a 200 px wide button, a release at x = 230 takes no photo.
                        if(((event.getX()+foto.getLeft()) > foto.getLeft()) && ((event.getX()+foto.getLeft()) < foto.getRight()) && ((event.getY()+foto.getTop()) > foto.getTop()) && ((event.getY()+foto.getTop()) < foto.getBottom())) {
                            // Only the MEDIA_REMOVED state blocks the shot and shows the toast.
                            if(!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
                                playSound(GUN);
                                // Controls are hidden before the snapshot in makeFoto, which shows
                                // them again after 500 ms; the button stays disabled until
                                // cameraon runs 3 seconds later, so a second shot cannot start
                                // while a picture is in flight.
                                foto.setVisibility(View.GONE);
                                led.setVisibility(View.GONE);
                                back.setVisibility(View.GONE);
                                galeria.setVisibility(View.GONE);
                                if(!MenuPrincipal.goProState) adView.setVisibility(View.GONE);
                                foto.setEnabled(false);
                                makeFoto();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        cameraon();
                                    }
                                }, 3000);
                            } else {
                                Toast.makeText(TattooCamMixed.this, "Insert sd card, please.", Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                }
                return false;
            }
        });
    }

    @Override
    public void onStart() {
        preview = (SurfaceView)findViewById(R.id.preview);
        previewHolder = preview.getHolder();
        previewHolder.addCallback(surfaceCallback);
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Camera.open with no argument opens the first back-facing camera; startPreview here only
        // acts if cameraConfigured is already true, otherwise the preview is started from
        // surfaceChanged.
        camera = Camera.open();
        startPreview();
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        int Volumen = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // A muted music stream is raised to index 5 so the shutter and click sounds can be heard.
        if (Volumen == 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // the pool of an earlier start is released first
        if (soundPool != null) soundPool.release();
        // Up to 4 simultaneous streams on the music stream; GUN and CLICK are mapped to the sound
        // IDs that load returns.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        soundPoolMap = new SparseIntArray();
        soundPoolMap.put(GUN, soundPool.load(this, R.raw.ink_gun, 1));
        soundPoolMap.put(CLICK, soundPool.load(this, R.raw.click, 2));
        super.onStart();
    }

    @Override
    public void onResume() {
        // With goProState no banner is shown; otherwise any earlier banner is removed and
        // destroyed before a new one is added at the bottom right, so repeated resumes do not
        // stack banners. A fresh interstitial is also requested here for cameraon to show.
        if(MenuPrincipal.goProState) {
            root.removeView(adView);
        } else {
            if (adView != null) {
                root.removeView(adView);
                adView.destroy();
            }
            adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(TattooAdUnitId);
            RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            root.addView(adView, lay);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY");
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
        // Starts the visible period that storeStatistics measures on pause.
        time = Calendar.getInstance().getTimeInMillis();
        super.onResume();
    }

    @Override
    public void onPause() {
        // Statistics failures are swallowed so super.onPause always runs.
        try {
            storeStatistics();
        } catch (Exception e){

        }
        super.onPause();
    }

    @Override
    public void onStop() {
        // The camera is released on every stop so onStart can open it again; resetting
        // cameraConfigured makes the next surfaceChanged choose sizes for the new Camera object.
        if(inPreview) camera.stopPreview();
        camera.release();
        camera = null;
        inPreview = false;
        cameraConfigured = false;
        System.gc();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Both loaded sounds are unloaded before the pool itself is released.
        soundPool.unload(soundPoolMap.get(GUN));
        soundPool.unload(soundPoolMap.get(CLICK));
        soundPool.release();
        // A save that is still running draws cameraImage, so it is not recycled then.
        if (cameraImage!=null && (saveTask==null || saveTask.getStatus()==AsyncTask.Status.FINISHED)) {
            cameraImage.recycle();
            cameraImage=null;
        }
        if (tattooImage!=null) {
            tattooImage.recycle();
            tattooImage=null;
        }
        if(adView != null) {
            adView.removeAllViews();
            adView.destroy();
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with a fade transition and then still passes the key on to the default
        // handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish();
            System.gc();
            overridePendingTransition(R.anim.fadeout, R.anim.fadein);
        }
        return super.onKeyDown(keyCode, event);
    }

    public void cameraon(){
        foto.setEnabled(true);
        // The interstitial is only shown when ads are active, the activity is finishing and the ad
        // has loaded; otherwise this only re-enables the shutter.
        if(!MenuPrincipal.goProState && isFinishing()) if(interstitialAd.isLoaded()) interstitialAd.show();
    }

    private boolean ensureSDCardAccess() {
        // True when the folder already exists or was created, missing parent folders included.
        File file = new File(mScreenshotPath);
        return (file.exists() || file.mkdirs());
    }

    private void makeFoto() {
        // The drawing cache captures the root layout and is scaled to the picture size so it lines
        // up pixel for pixel with the photo that SavePhotoTask decodes; the cache is disabled
        // right after to free it.
        root.setDrawingCacheEnabled(true);
        System.gc();
        cameraImage = Bitmap.createScaledBitmap(root.getDrawingCache(), fotoScaleWidth, fotoScaleHeight, true);
        root.setDrawingCacheEnabled(false);
        // Only the JPEG callback is passed. inPreview is cleared because takePicture stops the
        // preview until photoCallback restarts it.
        camera.takePicture(null, null, photoCallback);
        inPreview = false;
        handler.postDelayed(new Runnable() {
            public void run() {
                foto.setVisibility(View.VISIBLE);
                led.setVisibility(View.VISIBLE);
                back.setVisibility(View.VISIBLE);
                galeria.setVisibility(View.VISIBLE);
                if (!MenuPrincipal.goProState) adView.setVisibility(View.VISIBLE);
            }
        }, 500);
    }

    public void playSound(int sound) {
        int streamVolume = ((AudioManager) this.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
        // The current music stream volume is passed as both channel volumes; the sound plays once
        // at normal rate with priority 1.
        soundPool.play(soundPoolMap.get(sound), streamVolume, streamVolume, 1, 0, 1f);
    }

    private void setCameraParameter(String mode) {
        // Does nothing when no camera is open, e.g. a torch toggle after onStop.
        if (camera != null) {
            Camera.Parameters p = camera.getParameters();
            p.setFlashMode(mode);
            camera.setParameters(p);
        }
    }

    private void ledon (){
        setCameraParameter(MODE_TORCH);
    }

    private void ledoff ()
    {
        setCameraParameter(MODE_OFF);
    }

    SurfaceHolder.Callback surfaceCallback=new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder holder) {
            // no-op
        }

        // Each size change rewires the preview display and tries to start the preview; sizes are
        // chosen only on the first change after the camera opens.
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            initPreview(width, height);
            startPreview();
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            // no-op
        }
    };

    private void initPreview(int width, int height) {
        // Needs both an open camera and a surface.
        if (camera != null && previewHolder.getSurface() != null) {
            try {
                camera.setPreviewDisplay(previewHolder);
            } catch (Throwable t) {
                // A failure to attach the surface only shows a toast; configuration below still
                // goes ahead.
                Toast.makeText(TattooCamMixed.this, t.getMessage(), Toast.LENGTH_LONG).show();
            }
            if (!cameraConfigured) {
                Parameters parameters = camera.getParameters();
                Size size = getBestPreviewSize(width, height, parameters);
                Size pictureSize = getMinXGAPictureSize(parameters);
                // If either size is missing, the camera stays unconfigured, so startPreview does
                // nothing and the next surfaceChanged tries again.
                if (size != null && pictureSize != null) {
                    parameters.setPreviewSize(size.width, size.height);
                    parameters.setPictureSize(pictureSize.width, pictureSize.height);
                    parameters.setPictureFormat(ImageFormat.JPEG);
                    camera.setParameters(parameters);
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
     * Returns the supported preview size of largest area that fits inside the surface in both
     * dimensions, or null if none fits. For a 1280x720 surface and sizes 1920x1080, 1280x720 and
     * 640x480, only the last two fit and 1280x720 wins by area. It also records the surface size
     * in fotoScaleWidth/Height, which getMinXGAPictureSize uses as its lower bound.
     */
    private Size getBestPreviewSize(int width, int height, Parameters parameters) {
        Size result = null;
        fotoScaleWidth=width;
        fotoScaleHeight=height;
        for (Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width <= width && size.height <= height) {
                if (result == null) {
                    result = size;
                } else {
                    int resultArea = result.width * result.height;
                    int newArea = size.width * size.height;
                    if (newArea > resultArea) result = size;
                }
            }
        }
        return (result);
    }

    private Size getMinXGAPictureSize(Parameters parameters) {
        Size result = null;
        List<Size> size = parameters.getSupportedPictureSizes();
        // Puts the list in descending order of height when it is listed ascending; this relies on
        // the list being sorted one way or the other.
        if(size.size() > 0 && size.get(0).height < size.get(size.size()-1).height) {
            Collections.reverse(size);
        }
        // The first (largest) size is always taken; each following size replaces it while it still
        // covers the surface in both dimensions, and the walk stops at the first one that does
        // not. With sizes 4000x3000, 1920x1080, 1280x720, 640x480 and a 1280x720 surface the
        // result is 1280x720; if only the first covers, the largest is kept.
        for (Size s : size) {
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
        // From here on the fotoScale fields hold the picture size, not the surface size.
        fotoScaleWidth=result.width;
        fotoScaleHeight=result.height;

        return (result);
    }

    /**
     * Runs on a background thread with the JPEG bytes, returns the saved path or null, and reports
     * the outcome with a toast on the UI thread.
     */
    class SavePhotoTask extends AsyncTask<byte[], String, String> {
        private Bitmap picture;
        @Override
        protected String doInBackground(byte[]... jpeg) {
            if (ensureSDCardAccess()) {
                try {
                    int scale = 1;
                    double IMAGE_MAX_SIZE = fotoScaleWidth ;
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    // First pass reads only the dimensions, without allocating pixels.
                    o.inJustDecodeBounds = true;
                    ByteArrayInputStream bis = new ByteArrayInputStream(jpeg[0]);
                    BitmapFactory.decodeStream(bis, null, o);
                    bis.close();
                    // Power-of-two sample size bringing the larger side close to the target width
                    if(o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
                        // The exponent is the base-2 logarithm of the shrink factor, rounded: for
                        // a 4096-pixel side and a 1024 target, 1024/4096 = 0.25 gives exponent 2
                        // and scale 4; a 3000-pixel side gives 1.55, rounded to 2, also scale 4.
                        // The matrix below rescales to the exact size either way.
                        scale = (int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
                    }
                    BitmapFactory.Options o2 = new BitmapFactory.Options();
                    o2.inSampleSize = scale;
                    ByteArrayInputStream bis2 = new ByteArrayInputStream(jpeg[0]);
                    picture = BitmapFactory.decodeStream(bis2, null, o2);
                    bis2.close();
                    Matrix m = new Matrix();
                    // Separate factors stretch the decoded picture to exactly fotoScaleWidth x
                    // fotoScaleHeight, so its aspect ratio is not kept if its shape differs.
                    float scaleWidth = (float) fotoScaleWidth / picture.getWidth();
                    float scaleHeight = (float) fotoScaleHeight / picture.getHeight();
                    m.postScale(scaleWidth, scaleHeight);
                    final Bitmap finalImage = Bitmap.createBitmap(fotoScaleWidth, fotoScaleHeight, Bitmap.Config.ARGB_8888);
                    final Canvas comboImage = new Canvas(finalImage);
                    comboImage.drawBitmap(picture, m, null);
                    // The snapshot, already at this size, is drawn last at the origin, so the
                    // overlay lies on top of the photo.
                    comboImage.drawBitmap(cameraImage, 0, 0, null);
                    // The name is a fixed prefix plus the current time in milliseconds.
                    final File photo = new File(mScreenshotPath, "Meltator" + Calendar.getInstance().getTimeInMillis() + ".jpg");
                    final OutputStream os = new FileOutputStream(photo.getPath());
                    // The stream is closed even if compression throws; quality 100 is the highest
                    // JPEG quality.
                    try {
                        finalImage.compress(Bitmap.CompressFormat.JPEG, 100, os);
                    } finally {
                        os.close();
                    }
                    m.reset();
                    System.gc();
                    return photo.getPath();
                } catch (final IOException e) {
                }
            }
            // Reached when the folder cannot be created or writing fails with an IOException.
            return(null);
        }

        @Override
        protected void onPostExecute(String saved) {
            // A null result, from either failure path, shows the failure toast.
            Toast.makeText(TattooCamMixed.this, saved != null ? "Tattoo saved" : "Fail to save!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds the seconds elapsed since time to a counter kept in stats.dat, encrypted with a key
     * stored in index.dat.
     */
    void storeStatistics() throws Exception {
        File index = new File(getFilesDir(), "index.dat");
        File stats = new File(getFilesDir(), "stats.dat");
        // This method writes the two files together, so modification times more than 5 seconds
        // apart mark a mismatched pair; both are then deleted and the count starts over.
        if((stats.lastModified() - 5000) > index.lastModified() || index.lastModified() > (stats.lastModified() + 5000)){
            index.delete();
            stats.delete();
        }
        JSONObject times = new JSONObject();
        byte[] jsonbyte;
        // Elapsed milliseconds are integer-divided by 1000 before rounding, so 125,400 ms become
        // 125 seconds.
        time = Math.round((Calendar.getInstance().getTimeInMillis()-time)/1000);
        // index.dat serves as the marker that a previous count exists; decrypt reads the key that
        // the previous encrypt wrote.
        if(index.exists()){
            jsonbyte = (byte[])readFromFile("stats.dat");
            times = new JSONObject(decrypt(jsonbyte));
            times.put("time", (times.getInt("time")+time));
            jsonbyte = encrypt(times.toString());
            writeToFile("stats.dat", jsonbyte);
        } else {
            times.put("time", time);
            jsonbyte = encrypt(times.toString());
            writeToFile("stats.dat", jsonbyte);
        }
        // Timing restarts now, so a later call only counts time after this one.
        time = Calendar.getInstance().getTimeInMillis();
    }

    private byte[] encrypt(String stats) throws Exception {
        // A new DES key is generated and written to index.dat on every call, replacing the
        // previous one; decrypt can therefore only read the ciphertext from the latest encrypt.
        SecretKey key = KeyGenerator.getInstance("DES").generateKey();
        writeToFile("index.dat", key);
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // getBytes here and new String in decrypt both use the platform default charset.
        byte[] ciphertext = cipher.doFinal(stats.getBytes());
        return ciphertext;
    }

    private String decrypt(byte[] stats) throws Exception {
        // If index.dat cannot be read, readFromFile returns null and cipher init throws, which
        // storeStatistics passes on to onPause.
        SecretKey key = (SecretKey)readFromFile("index.dat");
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.DECRYPT_MODE, key);
        String cleartext = new String(cipher.doFinal(stats));
        return cleartext;
    }

    /**
     * Deserializes one object from a private app file; any read error is printed and null is
     * returned, while close failures still propagate.
     */
    private Object readFromFile(String name) throws Exception {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        Object obj = null;
        try {
            fis = openFileInput(name);
            ois = new ObjectInputStream(fis);
            obj = ois.readObject();
        }catch(Exception e){
            e.printStackTrace();
        }finally {
            if(ois!=null) ois.close();
            if(fis!=null) fis.close();
        }
        return obj;
    }

    /**
     * Serializes one object to a private app file, replacing its contents; write errors are
     * printed, not thrown.
     */
    private void writeToFile(String name, Object obj) throws Exception {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            fos = openFileOutput(name, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(obj);
            oos.flush();
        }catch(Exception e){
            e.printStackTrace();
        }finally {
            if(oos!=null) oos.close();
            if(fos!=null) fos.close();
        }
    }
}
