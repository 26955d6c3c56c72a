/*
 * Shows a live camera preview with a chosen animal tattoo image laid over it, and saves photos
 * with that overlay merged in. onCreate picks the tattoo bitmap and builds the buttons. onStart
 * opens the camera and loads the sounds, and surfaceChanged sizes the preview and picture through
 * initPreview before the preview starts. Releasing the shutter button renders the screen layer
 * into cameraImage at the picture size and takes a JPEG; SavePhotoTask then scales the photo to
 * that same size, draws the overlay on top and writes a file, with fotoScaleWidth and
 * fotoScaleHeight shared by all these steps. onResume and onPause also time each visible session
 * and add it to an encrypted running total in private storage.
 */
package com.meltator.tattoocam;

import android.app.Activity;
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

public class TattooCamAnimals extends Activity {

    private String TattooAdUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

	AudioManager audioManager;
    
    private Button foto, back, galeria;
    private ToggleButton led;
    private RelativeLayout root;
    private Bitmap cameraImage, tattooImage;
    private int pos;
	private SurfaceView preview = null;
	private SurfaceHolder previewHolder = null;
	private Camera camera = null;
	private boolean inPreview = false;
	private boolean cameraConfigured = false;
	/**
	 * Size of the saved photo and of the overlay capture. Both start at 1. getBestPreviewSize sets
	 * them to the surface size, and getMinXGAPictureSize then replaces them with the chosen
	 * picture size, so a capture before the surface is configured yields a 1 by 1 overlay.
	 */
	private int fotoScaleWidth = 1, fotoScaleHeight = 1; 
    private AdView adView;
    private InterstitialAd interstitialAd;
    private Handler handler = new Handler();
    /**
     * Has a single permit, taken only around the focus-mode switch on the shutter press.
     */
    private final Semaphore mutex = new Semaphore(1);
    /**
     * Focus mode in use before the press switched to continuous picture focus; it is restored on
     * release when focused is true.
     */
    private String focusmode = "";
    private boolean focused = false;
    /**
     * Holds the millisecond clock at the last resume. storeStatistics briefly turns it into
     * elapsed seconds and then resets it to the current clock.
     */
    private long time= 0;

    //Sound
    private SoundPool soundPool;
    /**
     * The last started save, which onDestroy checks before recycling cameraImage.
     */
    private SavePhotoTask saveTask;
    private SparseIntArray soundPoolMap;
    /**
     * Keys into soundPoolMap, passed to playSound.
     */
    int GUN = 0;
    int CLICK = 1;

    //SD Card
    boolean mExternalStorageAvailable = false;
    boolean mExternalStorageWriteable = false;
    /**
     * Folder where SavePhotoTask writes photos; ensureSDCardAccess creates it when it is missing.
     */
    private String mScreenshotPath = Environment.getExternalStorageDirectory()+"/Tattoo Cam";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tattoo_cam);

		root = (RelativeLayout) findViewById(R.id.root);

        //Get selected image
        pos                = SectionActivityAnimals.posicion;

        // pos comes from the selection screen. Values 0 to 49 map in order to anml01 through
        // anml50, and any other value leaves tattooImage null.
        if(pos==0){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml01);
        }else if(pos==1){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml02);
        }else if(pos==2){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml03);
        }else if(pos==3){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml04);
        }else if(pos==4){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml05);
        }else if(pos==5){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml06);
        }else if(pos==6){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml07);
        }else if(pos==7){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml08);
        }else if(pos==8){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml09);
        }else if(pos==9){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml10);
        }else if(pos==10){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml11);
        }else if(pos==11){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml12);
        }else if(pos==12){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml13);
        }else if(pos==13){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml14);
        }else if(pos==14){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml15);
        }else if(pos==15){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml16);
        }else if(pos==16){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml17);
        }else if(pos==17){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml18);
        }else if(pos==18){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml19);
        }else if(pos==19){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml20);
        }else if(pos==20){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml21);
        }else if(pos==21){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml22);
        }else if(pos==22){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml23);
        }else if(pos==23){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml24);
        }else if(pos==24){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml25);
        }else if(pos==25){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml26);
        }else if(pos==26){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml27);
        }else if(pos==27){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml28);
        }else if(pos==28){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml29);
        }else if(pos==29){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml30);
        }else if(pos==30){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml31);
        }else if(pos==31){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml32);
        }else if(pos==32){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml33);
        }else if(pos==33){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml34);
        }else if(pos==34){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml35);
        }else if(pos==35){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml36);
        }else if(pos==36){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml37);
        }else if(pos==37){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml38);
        }else if(pos==38){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml39);
        }else if(pos==39){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml40);
        }else if(pos==40){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml41);
        }else if(pos==41){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml42);
        }else if(pos==42){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml43);
        }else if(pos==43){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml44);
        }else if(pos==44){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml45);
        }else if(pos==45){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml46);
        }else if(pos==46){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml47);
        }else if(pos==47){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml48);
        }else if(pos==48){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml49);
        }else if(pos==49){
            tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.anml50);
        }

        //Add Image
        GesturesView tattooCanvas = new GesturesView(this, tattooImage);
        // The tattoo view is added to root, whose drawing cache makeFoto captures as the overlay.
        RelativeLayout.LayoutParams childParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        childParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(tattooCanvas, childParams);

        //Create led toggle button
        led = new ToggleButton(this);
        RelativeLayout.LayoutParams ledBtnParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        ledBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        ledBtnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        led.setLayoutParams(ledBtnParams);
        led.setPadding(5,5,5,5);
        led.setTextOff("");//Hidden text
        led.setTextOn("");//Hidden text
        led.setTextColor(Color.TRANSPARENT);
        // With both texts empty, the checked state shows only through the background drawable.
        led.setBackgroundResource(R.drawable.led_button);
        root.addView(led);

        led.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Checked puts the flash into torch mode and unchecked turns it off; both play the
                // click sound.
                if (((ToggleButton) v).isChecked()) {
                    ledon();
                    playSound(CLICK);
                } else {
                    ledoff();
                    playSound(CLICK);
                }
            }
        });

        //Create back button
        back = new Button(this);
        RelativeLayout.LayoutParams backBtnParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        backBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
        backBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        back.setLayoutParams(backBtnParams);
        back.setPadding(5,5,5,5);
        back.setBackgroundResource(R.drawable.undo);
        root.addView(back);

        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Return to previous screen
                finish();
                System.gc();
            }
        });


        //Create gallery button
        galeria = new Button(this);
        RelativeLayout.LayoutParams galBtnParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        galBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        galBtnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        galeria.setLayoutParams(galBtnParams);
        galeria.setPadding(5,5,5,5);
        galeria.setBackgroundResource(R.drawable.gallery);
        root.addView(galeria);

        galeria.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The gallery opens only if the app folder holds at least one regular file ending
                // in .jpg. A missing folder makes listFiles return null, which counts as empty.
                boolean empty = true;
                File dirFile = new File(Environment.getExternalStorageDirectory()+"/"+getString(R.string.app_name));
                File[] fileList=dirFile.listFiles();
                if(fileList!=null){
                    for(int i=0;i<fileList.length;i++){
                        if(fileList[i].isFile() && fileList[i].getName().endsWith(".jpg")) {
                            empty = false;
                            break;
                        }
                    }
                }
                if(empty){
                    Toast.makeText(TattooCamAnimals.this, "No photos yet!", Toast.LENGTH_SHORT).show();
                }else{
                    startActivity(new Intent(TattooCamAnimals.this, Gallery.class));
                }
                // The transition is applied whether or not the gallery started.
                overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
                System.gc();
            }
        });

        //Create foto button
        foto = new Button(this);
        RelativeLayout.LayoutParams fotoBtnParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        fotoBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
        fotoBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        foto.setLayoutParams(fotoBtnParams);
        foto.setPadding(5,5,5,5);
        foto.setBackgroundResource(R.drawable.foto_button);
        root.addView(foto);

        foto.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        try {
                            // The permit is released in the finally block even when a camera call
                            // throws, so a later press can take it again.
                            mutex.acquire();
                            try {
                                //Switch to continuous focus while the button is held
                                Camera.Parameters p = camera.getParameters();
                                final List<String> modes = p.getSupportedFocusModes();
                                // Only devices that list continuous picture focus are switched.
                                // Otherwise focused stays false and the release leaves the focus
                                // mode alone.
                                if(modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                                    focusmode = camera.getParameters().getFocusMode(); //save old
                                    Camera.Parameters focus = camera.getParameters();
                                    focus.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                                    camera.setParameters(focus);

                                    modes.clear();
                                    focused =  true;
                                }
                            } catch (Throwable t) {
                                //Camera not usable, ignore
                            } finally {
                                mutex.release();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Restores the saved mode before the shot, so continuous focus lasts only
                        // while the button is held.
                        if(focused) {
                            Camera.Parameters focus = camera.getParameters();
                            focus.setFocusMode(focusmode);
                            camera.setParameters(focus);
                            focused = false;
                        }
                        // getX and getY are relative to the button, so adding getLeft and getTop
                        // to both sides reduces this to a check that the finger lifted inside the
                        // button's own width and height. For a 100 by 80 button, lifting at x 120
                        // fails and no photo is taken.
                        if((event.getX() + foto.getLeft() > foto.getLeft()) && (event.getX() + foto.getLeft() < foto.getRight()) &&(event.getY()+foto.getTop() > foto.getTop()) && (event.getY()+foto.getTop()< foto.getBottom())) {

                            // Only the removed state of external storage is refused here.
                            if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
                                Toast.makeText(TattooCamAnimals.this, "Insert sd card, please.", Toast.LENGTH_SHORT).show();
                            }else{
                                playSound(GUN);
                                // Controls are hidden before makeFoto captures the screen layer,
                                // and makeFoto shows them again after 500 ms.
                                foto.setVisibility(View.GONE);
                                led.setVisibility(View.GONE);
                                back.setVisibility(View.GONE);
                                galeria.setVisibility(View.GONE);
                                if (!MenuPrincipal.goProState) {
                                    adView.setVisibility(View.GONE);
                                }

                                //Disable foto while capturing
                                foto.setEnabled(false);

                                // While foto is disabled its touch listener is not called, so no
                                // second shot can start until cameraon enables it 3 seconds later.
                                makeFoto();
                                handler.postDelayed(new Runnable() { public void run() {cameraon();}}, 3000);
                            }
                        }
                        break;
                }
                // Returning false lets the button's own touch handling run as well, so it shows
                // its pressed state and keeps receiving the rest of the gesture.
                return false;
            }
        });

	}

	SurfaceHolder.Callback surfaceCallback=new SurfaceHolder.Callback() {
		public void surfaceCreated(SurfaceHolder holder) {
			// no-op
		}

		// The preview is configured and started here rather than in surfaceCreated, because
		// choosing preview and picture sizes needs the surface size.
		public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height) {
			initPreview(width, height);
			startPreview();
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			// no-op
		}
	};

    public void onStart() {
		preview = (SurfaceView) findViewById(R.id.preview);
		previewHolder = preview.getHolder();
		previewHolder.addCallback(surfaceCallback);
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// The camera is opened on each start and released in onStop. This startPreview call only
		// has effect when cameraConfigured is already true; otherwise the preview starts from
		// surfaceChanged.
		camera = Camera.open();
        startPreview();

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);//Volume
        
    	//Set-up audio volume
        int Volumen =  audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // A muted music stream is raised to level 5 so the shutter and click sounds can be heard.
        if(Volumen==0){
        	audioManager.setStreamVolume(
        			AudioManager.STREAM_MUSIC,
        			5,
        			0);
        }
        // Hardware volume keys adjust the music stream that these sounds use.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
      
        // The sample IDs returned by load are stored under the GUN and CLICK keys, and playSound
        // looks them up by those keys. The pool of an earlier start is released first.
        if (soundPool != null) soundPool.release();
        // At most 4 sounds play at once.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        soundPoolMap = new SparseIntArray();
        soundPoolMap.put(GUN, soundPool.load(this, R.raw.ink_gun, 1));
        soundPoolMap.put(CLICK, soundPool.load(this, R.raw.click, 2));

    	super.onStart();
	}

    /**
     * When goProState is true, any existing ad view is removed. Otherwise a new banner replaces the
     * earlier one on every resume, and an interstitial is prepared for cameraon.
     */
    public void onResume() {
        if (MenuPrincipal.goProState) {
            root.removeView(adView);
        } else {
            if (adView != null) {
                root.removeView(adView);
                adView.destroy();
            }
            adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(TattooAdUnitId);
            RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            adViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            adViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            root.addView(adView, adViewParams);
            // Initiate a generic request to load it with an ad
            adView.loadAd(new AdRequest.Builder().build());

            // Prepare the Interstitial Ad
            interstitialAd = new InterstitialAd(this);
            // Insert the Ad Unit ID
            interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY");
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
        //Start counter
        time = Calendar.getInstance().getTimeInMillis();

    super.onResume();
    }

    public void onPause() {
        // Each pause adds the session time to the stored total. Any failure there is swallowed, so
        // pausing always continues.
        try {
            storeStatistics();
        }catch(Exception e){}
    	super.onPause();
    }
    
    @Override
    public void onStop() {
        // The camera is released on every stop. Resetting cameraConfigured makes the next
        // initPreview choose sizes again for the newly opened camera.
        if (inPreview) {
            camera.stopPreview();
        }
        camera.release();
        camera=null;
        inPreview = false;
        cameraConfigured = false;
        System.gc();
		super.onStop();
    }
    
    public void onDestroy() {
        // Each sample is unloaded by the ID that onStart stored under its key, and only then is
        // the pool released.
        soundPool.unload(soundPoolMap.get(GUN));
        soundPool.unload(soundPoolMap.get(CLICK));
        soundPool.release();
        // A save that is still running draws cameraImage, so it is not recycled then.
        if(cameraImage != null && (saveTask == null || saveTask.getStatus() == AsyncTask.Status.FINISHED)) {
          cameraImage.recycle();
          cameraImage = null;
        }
        if(tattooImage != null) {
            tattooImage.recycle();
            tattooImage = null;
        }
        // adView stays null when the pro state was set at every resume.
        if(adView != null){
            adView.removeAllViews();
            adView.destroy();
        }
        System.gc();
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen with a fade transition, and the key is still passed on to the
        // default handling.
        if(keyCode==KeyEvent.KEYCODE_BACK)
        {
            //Return to previous screen
            finish();
            System.gc();
            overridePendingTransition(R.anim.fadeout, R.anim.fadein);
        }
        return super.onKeyDown(keyCode, event);
    }

    public void cameraon() {
        // Runs 3 seconds after each shot and re-enables the shutter. The interstitial is shown
        // only if the screen is finishing by then and the ad prepared in onResume has loaded.
        foto.setEnabled(true);
        if (!MenuPrincipal.goProState) {
            if (isFinishing()) {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }
        }
    }

    private boolean ensureSDCardAccess() {
        File save = new File(mScreenshotPath);
        // True when the photo folder already exists or was just created.
        return save.exists() || save.mkdirs();
    }

    Camera.PictureCallback photoCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            // takePicture stops the preview, so it is restarted at once while the JPEG bytes are
            // decoded and saved on a background thread.
            camera.startPreview();
            inPreview = true;
            saveTask = (SavePhotoTask) new SavePhotoTask().execute(data);
        }
    };

    private void makeFoto() {
        // The root layout, with its controls hidden, is rendered into a bitmap and scaled to the
        // picture size so it lines up with the saved photo.
        root.setDrawingCacheEnabled(true);
        System.gc();
        //Capture the overlay scaled to the photo size
        cameraImage = Bitmap.createScaledBitmap(root.getDrawingCache(), fotoScaleWidth, fotoScaleHeight, true);
        root.setDrawingCacheEnabled(false);

        //Tattoo with Camera
        camera.takePicture(null, null, photoCallback);
        // The preview stops while the picture is taken; photoCallback sets inPreview back to true.
        inPreview = false;
        handler.postDelayed(new Runnable() { public void run() {

            //Show controls again
            foto.setVisibility(View.VISIBLE);
            led.setVisibility(View.VISIBLE);
            back.setVisibility(View.VISIBLE);
            galeria.setVisibility(View.VISIBLE);
            if (!MenuPrincipal.goProState) {
                adView.setVisibility(View.VISIBLE);
            }
        }}, 500);

    }

    class SavePhotoTask extends AsyncTask<byte[], String, String> {
        private Bitmap picture;
        @Override
        protected String doInBackground(byte[]... jpeg) {
            // Without the photo folder the task returns null, and the failure toast is shown.
            if(ensureSDCardAccess()) {
                try {
                    double IMAGE_MAX_SIZE = fotoScaleWidth;
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    BitmapFactory.Options opts2 = new BitmapFactory.Options();
                    // This bounds-only pass reads the JPEG width and height without decoding any
                    // pixels.
                    opts2.inJustDecodeBounds = true;
                    ByteArrayInputStream input = new ByteArrayInputStream(jpeg[0]);
                    BitmapFactory.decodeStream(input, null, opts2);
                    input.close();

                    int scale = 1;
                    // The sample size is 2 raised to the rounded number of halvings that take the
                    // largest side down to the photo width, which cuts decoding memory. For a 2560
                    // by 1920 JPEG and a width of 1280, 1280/2560 is 0.5, one halving, so the
                    // scale is 2. For a JPEG 5120 wide the ratio is 0.25, giving a scale of 4.
                    if (opts2.outHeight > IMAGE_MAX_SIZE || opts2.outWidth > IMAGE_MAX_SIZE) {
                        scale = (int) Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / Math.max(opts2.outHeight, opts2.outWidth)) / Math.log(0.5)));
                    }
                    opts.inSampleSize = scale;

                    ByteArrayInputStream input2 = new ByteArrayInputStream(jpeg[0]);
                    picture = BitmapFactory.decodeStream(input2, null, opts);
                    input2.close();


                    // The decoded picture is stretched to exactly fotoScaleWidth by
                    // fotoScaleHeight, the same size as cameraImage, so the overlay drawn at 0,0
                    // covers it edge to edge.
                    Matrix matrix = new Matrix();

                    // Setup downsize matrix
                    float scaleWidth = (float) fotoScaleWidth / picture.getWidth();
                    float scaleHeight = (float) fotoScaleHeight / picture.getHeight();
                    matrix.postScale(scaleWidth, scaleHeight);

                    // Layer tattoo over photo
                    Bitmap finalImage = Bitmap.createBitmap(fotoScaleWidth, fotoScaleHeight, Bitmap.Config.ARGB_8888);
                    Canvas comboImage = new Canvas(finalImage);
                    comboImage.drawBitmap(picture, matrix, null);
                    // The overlay is drawn second, so the tattoo sits on top of the photo.
                    comboImage.drawBitmap(cameraImage, 0f, 0f, null);


                    // Write file
                    File photo = new File(mScreenshotPath, "Inkshot" + Calendar.getInstance().getTimeInMillis() + ".jpg");
                    // The file name carries the current millisecond clock, so each save gets a new
                    // name in the same folder. Quality 100 is the highest JPEG setting.
                    OutputStream fout = new FileOutputStream(photo.getPath());
                    try {
                        finalImage.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                    } finally {
                        fout.close();
                    }
                    matrix.reset();
                    System.gc();
                    // The path is returned only after the stream closed without an IOException,
                    // and onPostExecute treats any non-null result as success.
                    return photo.getPath();
                } catch (IOException e) {
                }
            }
            return(null);
        }

        @Override
        protected void onPostExecute(String saved) {
            // Runs on the UI thread once the save has ended.
            Toast.makeText(TattooCamAnimals.this, saved != null ? "Tattoo saved" : "Fail to save!", Toast.LENGTH_SHORT).show();
        }
    }

    public void playSound(int sound) {
        //Get current audio volume
        AudioManager mgr = (AudioManager)getSystemService(AUDIO_SERVICE);
        // The current music level, an integer step, is passed as both channel volumes. The sound
        // plays once at normal rate with priority 1.
        float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);

        //Play selected sound
        soundPool.play(soundPoolMap.get(sound), streamVolumeCurrent, streamVolumeCurrent, 1, 0, 1f);
    }

    /**
     * Flash mode values used by the led toggle.
     */
    protected final static String MODE_TORCH	= Camera.Parameters.FLASH_MODE_TORCH;
	protected final static String MODE_OFF = Camera.Parameters.FLASH_MODE_OFF;

	private void setCameraParameter(String value) {
		// Does nothing while the camera is released, so a toggle after onStop has no effect.
		if (camera != null) {
			Camera.Parameters p = camera.getParameters();
			p.setFlashMode(value);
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
		if (camera != null && previewHolder.getSurface() != null) {
			try {
				// The display is attached on every call. A failure is shown as a long toast, and
				// configuration still goes on.
				camera.setPreviewDisplay(previewHolder);
			}
			catch (Throwable t) {
				Toast.makeText(this, t.getMessage(),
								Toast.LENGTH_LONG).show();
			}

			// Sizes are chosen once per opened camera. getBestPreviewSize must run first, because
			// it stores the surface size that getMinXGAPictureSize compares against.
			if (!cameraConfigured) {
                Camera.Parameters parameters=camera.getParameters();
			    Camera.Size size=getBestPreviewSize(width, height, parameters);
                Camera.Size pictureSize=getMinXGAPictureSize(parameters);

				// If no preview size fits the surface, nothing is set, cameraConfigured stays
				// false and startPreview does nothing.
				if (size!=null && pictureSize!=null) {
					parameters.setPreviewSize(size.width,
																size.height);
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
		// Starts only after initPreview has configured this camera.
		if (cameraConfigured && camera!=null) {
			camera.startPreview();
			inPreview=true;
		}
	}

	private Camera.Size getBestPreviewSize(int width, int height,
                                                  Camera.Parameters parameters) {
		Camera.Size result = null;
        // Records the surface size as the target for the picture size search.
        fotoScaleWidth = width;
        fotoScaleHeight = height;

		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			// Keeps the largest-area size that fits inside the surface. For a 1280 by 720 surface
			// offering 1920x1080, 1280x720 and 640x480, the first is too large and 1280x720 beats
			// 640x480. If none fits, the result is null.
			if (size.width<=width && size.height<=height) {
				if (result==null) { result = size; }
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
        Camera.Size result = null;
        List<Camera.Size> pictureSizes=parameters.getSupportedPictureSizes();

        // The list is reversed when its first height is smaller than its last, so the walk below
        // starts from the largest size.
        if (pictureSizes.size()>0
            && pictureSizes.get(0).height < pictureSizes.get(pictureSizes.size()-1).height) {
            Collections.reverse(pictureSizes);
        }

        // Starting from the largest, the walk moves to each smaller size while it still covers the
        // surface on both sides, and it stops at the first that does not. This gives the smallest
        // covering size, or the largest size if none covers. For a 1280 by 720 surface and sizes
        // 3264x2448, 1920x1080, 1280x720 and 640x480, the result is 1280x720.
        for (Camera.Size size : pictureSizes) {
            if (result==null) { result=size; }
            else if (size.width >= fotoScaleWidth && size.height >= fotoScaleHeight) {
                result = size;
            } else break;
        }

        // From here on the photo and overlay size is the picture size, not the surface size.
        fotoScaleWidth = result.width;
        fotoScaleHeight = result.height;

        return(result);
    }

    /*Store the time and check it*/
    void storeStatistics ()throws Exception {
        File keyFile = new File(getFilesDir(), "index.dat");
        File statisticFile = new File(getFilesDir(), "stats.dat");

        //Check the last modify in files
        if((statisticFile.lastModified()-5000 >keyFile.lastModified()) || (keyFile.lastModified()>statisticFile.lastModified()+5000)){
            // index.dat and stats.dat are written together, the key just before the data, so
            // modification times more than 5 seconds apart mean they no longer match. Both are
            // then deleted, and the total starts over from this session.
            keyFile.delete();
            statisticFile.delete();
        }

        //The object
        JSONObject json = new JSONObject();
        // Whole seconds since the last resume, truncated. A resume at 1,000,000 ms and a pause at
        // 1,065,400 ms add 65.
        time= (Calendar.getInstance().getTimeInMillis() - time)/1000;//Seconds
        byte[] jsonbyte;

        //Store it in a file
        if(keyFile.exists()){
            // An existing key file means a stored total exists; it is decrypted with that key,
            // increased and stored again.
            jsonbyte = (byte[]) readFromFile("stats.dat");
            json = new JSONObject(decrypt(jsonbyte));

            // The stored total is read as an int, and the new seconds are added to it.
            json.put("time", json.getInt("time") + time);

            jsonbyte = encrypt(json.toString());
            writeToFile("stats.dat", jsonbyte);
        }else{
            json.put("time", time);

            jsonbyte = encrypt(json.toString());
            writeToFile("stats.dat", jsonbyte);
        }
        // Restarts the counter so the next pause counts only time after this one.
        time = Calendar.getInstance().getTimeInMillis();

    }

    private byte[] encrypt(String unencryptedString) throws Exception {
        // Each call makes a fresh DES key and writes it to index.dat, replacing the key that
        // decrypted the previous data. stats.dat must therefore be rewritten with this call's
        // result for the pair to stay readable.
        SecretKey key = KeyGenerator.getInstance("DES").generateKey();
        writeToFile ("index.dat", key);// The key

        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, key);

        byte[] cipherText = cipher.doFinal(unencryptedString.getBytes());
        return cipherText;
    }

    private String decrypt(byte[] cipherText) throws Exception{
        // Uses whatever key the last encrypt call stored.
        SecretKey key = (SecretKey) readFromFile("index.dat");
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.DECRYPT_MODE, key);

        String cleartext = new String(cipher.doFinal(cipherText));
        return cleartext;
    }

    private Object readFromFile(String file) throws Exception
    {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        Object object = null;
        // Reads one Java-serialized object from the app's private file. Failures while opening or
        // reading are printed and null is returned, though closing the streams may still throw.
        try {
            fis = openFileInput(file);
            ois = new ObjectInputStream(fis);
            object = ois.readObject();
            return object;
        }
        catch (Exception e) {e.printStackTrace();}
        finally
        {
            if (ois != null)
                ois.close();
            if (fis != null)
                fis.close();
        }
        return object;
    }

    private void writeToFile(String file, Object aValue) throws Exception {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            // MODE_PRIVATE replaces the file's content and keeps it readable only by this app.
            // Write failures are printed and not rethrown.
            fos = openFileOutput(file, MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(aValue);
            oos.flush();
        }
        catch (Exception e) {e.printStackTrace();}
        finally
        {
            if (oos != null)
                oos.close();
            if (fos != null)
                fos.close();
        }
    }

}
