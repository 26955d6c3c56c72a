/*
 * Main menu activity that sends button taps to the app's other screens, shows ads to non-PRO users
 * and handles the one-time "pro" in-app purchase. At start it checks ver.dat, a file holding the
 * device's ANDROID_ID encrypted with a DES key read from the lck asset. When that check fails it
 * queries the billing inventory in the background and, on a matching developer payload, writes
 * ver.dat again. The static goProState decides whether the banner, the interstitial and the
 * ten-second countdown that shows it are set up. Each pause adds the session's seconds and a
 * launch count to an encrypted stats.dat whose key is kept in index.dat.
 */
package com.meltator.tattoocam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings.Secure;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.millennialmedia.android.MMInterstitial;
import com.meltator.tattoocam.utils.IabHelper;
import com.meltator.tattoocam.utils.IabResult;
import com.meltator.tattoocam.utils.Inventory;
import com.meltator.tattoocam.utils.Purchase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONObject;

public class MenuPrincipal extends Activity {
	/**
	 * Request code passed to launchPurchaseFlow; IabHelper recognizes the returning result by it
	 * in onActivityResult.
	 */
	static final int RC_REQUEST = 1001;
	private ImageButton tattooButton, 
						designButton,
						galleryButton, 
						photoEditButton, 
						visitButton, 
						aboutButton,
						shareButton,
						moreButton,
						statisticsButton,
						getMoreButton,
						goProButton;
	/**
	 * Set by the first Back press and cleared two seconds later by a handler message; a second
	 * press while it is true closes the menu.
	 */
	private boolean exit = false;
	private Vibrator vibe;
	private MMInterstitial mMInterstitial;  
	/**
	 * Holds the onResume timestamp in milliseconds; storeStatistics briefly turns it into elapsed
	 * seconds, then resets it to the current time.
	 */
	private long time = 0;
	private AdView adView;
	private SharedPreferences sPref;
	private SharedPreferences.Editor ed;
	/**
	 * Static, so it outlives this activity instance; set from ver.dat or a billing result and read
	 * to decide whether ads and the PRO button are shown.
	 */
	public static boolean goProState;
	private IabHelper mHelper;
	private RelativeLayout main_menu;
	/**
	 * Set to 1 in onCreate and cleared to 0 after statistics are stored, so each creation adds
	 * exactly one launch to the stored count.
	 */
	static int startgame = 0;
    /**
     * Ten-second countdown ticking each second; started in onCreate only for non-PRO users and
     * cancelled in onStop and after the ad is burned.
     */
    timer timer = new timer(10000, 1000);
	/**
	 * Product id used both to launch the purchase and to look it up in the inventory.
	 */
	private final String GOPRO = "pro";
    
	/**
	 * Runs after the inventory query started by SetupPurchases. A failed query or no owned "pro"
	 * item leaves state unchanged; an owned item is accepted only when its developer payload
	 * equals getRap(), which writes ver.dat, otherwise ver.dat is removed and goProState is set to
	 * false.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	        @Override
	        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	            if (result.isFailure()) {
	                return;
	            }
	            else {
	            	Purchase goProPurchase = inventory.getPurchase(GOPRO);
	            	if(goProPurchase!= null){
	            		// buyGoPro set the payload to getRap(), so both sides must be computed
	            		// from the same lck asset; if the key can't be read both fall back to
	            		// "fail".
	            		if(goProPurchase.getDeveloperPayload().equals(getRap())){
	            			goProState = true;
	            			saveData();
	            			Toast.makeText(MenuPrincipal.this, "You have PRO version! ;)", Toast.LENGTH_LONG).show();
	            		} else {
	            			deleteVer();
	            			goProState = false;
	            		}
	            		
	            	}
	            }
	        }
	    };
  
	    /**
	     * Called when the purchase flow launched by buyGoPro ends. Only a successful purchase with
	     * the expected payload counts; a payload mismatch is ignored without any message.
	     */
	    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	        @Override
	        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	            if (result.isFailure()) {
	                return;
	            }
	            else if (purchase.getDeveloperPayload().equals(getRap())) {
	            	// ver.dat is written first so the next onCreate finds the device verified
	            	// without asking the billing service.
	            	saveData();
	            	goProState = true;
	            	// Animates the banner away; its end handler also cancels the interstitial
	            	// timer and hides the PRO button.
	            	burnAd();

	            }
	        }
	    };
  
	    /**
	     * IabHelper gets the first chance at the result so the purchase flow started with
	     * RC_REQUEST can finish; only results it does not handle reach the default handling.
	     */
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    	if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
	            super.onActivityResult(requestCode, resultCode, data);
	        }
	    }
	    
	    /**
	     * Encrypts this device's ANDROID_ID with the DES key from the lck asset and serializes the
	     * ciphertext into ver.dat, the record getVerifycation later decrypts and compares. Any
	     * failure, including an unreadable key, is printed and leaves ver.dat as it was.
	     */
	    private void saveData(){
	    	 SecretKey key;
			 try {
				key = (SecretKey) readAsset("lck");
	            Cipher aes = Cipher.getInstance("DES");
	            aes.init(Cipher.ENCRYPT_MODE, key);
	            String android_id = Secure.getString(this.getContentResolver(), Secure.ANDROID_ID);
	            byte[] verif = aes.doFinal(android_id.getBytes());
	            FileOutputStream fos = null;
	            ObjectOutputStream oos = null;
	            try {
	                fos = this.openFileOutput("ver.dat", Context.MODE_PRIVATE);
	                oos = new ObjectOutputStream(fos);
	                oos.writeObject(verif);
	                oos.flush();
	            } catch (Exception e) {
	                e.printStackTrace();
	            } finally {
	                if (oos != null) {
	                    oos.close();
	                }
	                if (fos != null) {
	                    fos.close();
	                }
	            }
			} catch (Exception e1) {
				e1.printStackTrace();
			}
	    }
	    /**
	     * Removes the verification record so the next onCreate goes back to the billing check;
	     * does nothing if the file is absent.
	     */
	    private void deleteVer(){
	    	File ver = new File(Environment.getDataDirectory() + "/data/" + getApplication().getPackageName() + "/files", "ver.dat");
        	if(ver.exists()){
        		ver.delete();
        	}
	    }
	    
	    /**
	     * Overlays an animated fire image exactly on the banner, slides the banner down, then
	     * tears the banner down. Timeline: the slide runs 5000 ms, the fire fades out between 3500
	     * ms and 4500 ms, and cleanup runs when the fade ends.
	     */
	    @SuppressWarnings("deprecation")
		void burnAd(){
		    	final ImageView fire = new ImageView(this);
				playSoundOnce(R.raw.fire);	    	
	    	 	fire.setTag("fire");
	            fire.setImageResource(R.anim.fire);
	            final AnimationDrawable fireAnim = (AnimationDrawable) fire.getDrawable();
	            // Same size as the banner and aligned to its top-left corner, so the fire covers
	            // it exactly.
	            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(adView.getWidth(), adView.getHeight());
	            lp.addRule(RelativeLayout.ALIGN_TOP,adView.getId());
	            lp.addRule(RelativeLayout.ALIGN_LEFT,adView.getId());
	            fire.setLayoutParams(lp);
	            fire.setScaleType(ScaleType.FIT_XY);
	            // Inserting one position above the banner draws the fire over it while views
	            // further up the list stay above both.
	            main_menu.addView(fire,main_menu.indexOfChild(adView) + 1);
	            // The frame animation needs the view as its callback to redraw frames;
	            // setVisible(true, true) restarts it from the first frame.
	            fireAnim.setCallback(fire);
	            fireAnim.setVisible(true, true);

	            // Moves down by the banner's own height, and fillAfter keeps it there once the
	            // animation ends.
	            TranslateAnimation animation = new TranslateAnimation(0,0,0,adView.getHeight());
	            animation.setDuration(5000);
	            animation.setFillAfter(true);
	            adView.startAnimation(animation);
	            
	            Animation fadeOut = new AlphaAnimation(1,0);
	            fadeOut.setInterpolator(new AccelerateInterpolator());
	            fadeOut.setStartOffset(3500);
	            fadeOut.setDuration(1000);
	            fire.setAnimation(fadeOut);
	            fadeOut.setAnimationListener(new AnimationListener() {
	                public void onAnimationEnd(Animation animation)
	                {
	            		// The fire is found by the tag set earlier. adView is nulled after destroy
	            		// so onDestroy skips it.
	            		main_menu.removeView(main_menu.findViewWithTag("fire"));
	                	adView.removeAllViews();
	            		adView.destroy();
	            		adView = null;
	                    timer.cancel();
	                    goProButton.setVisibility(ImageButton.GONE);
	                    Toast.makeText(MenuPrincipal.this, "Thank You! :)", Toast.LENGTH_SHORT).show();
	                }
            public void onAnimationRepeat(Animation animation) {                
            }
            public void onAnimationStart(Animation animation) {
            }
});
	    }

    /**
     * Starts the purchase of the "pro" item with getRap() as developer payload; the result comes
     * back through onActivityResult and mPurchaseFinishedListener. Offline it only shows a toast.
     */
    private void buyGoPro(){
    	   if(isOnline()){
    		   mHelper.launchPurchaseFlow(this, GOPRO, RC_REQUEST,
               mPurchaseFinishedListener, getRap());
    	   } else {
    		   Toast.makeText(this, "No internet connection!", Toast.LENGTH_SHORT).show();
    	   }
    }

    /**
     * Deserializes one object from an app asset. Read errors are printed and yield null, which
     * callers then cast; only errors while closing propagate.
     */
    private Object readAsset(String file) throws Exception {
        ObjectInputStream ois = null;
        InputStream is = null;
        Object object = null;
        try {
            is = getResources().getAssets().open(file);
            ois = new ObjectInputStream(is);
            object = ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (ois != null) {
                ois.close();
            }
            if (is != null) {
                is.close();
            }
        }
        return object;
    }
    
    /**
     * Decrypts the serialized byte array in the lc asset with the lck key and returns it as a
     * string for the IabHelper constructor; any exception leaves the result "fail".
     */
    private String getLC(){
    	SecretKey key;
    	String LC = "fail";
    	try {
    		key = (SecretKey) readAsset("lck");
    		Cipher aes = Cipher.getInstance("DES");
			aes.init(Cipher.DECRYPT_MODE, key);
			byte[] lc = (byte[]) readAsset("lc");
			LC = new String(aes.doFinal(lc));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return LC;
    }
    
	/**
	 * Reached when ver.dat verifies but the tattoo.id preference is missing. If ver.dat was last
	 * written more than 172800000 ms (48 hours) ago and the device is online, the billing check
	 * runs again; for example a file written 50 hours ago qualifies. tattoo.id is then set to 1,
	 * so later launches skip this branch.
	 */
	private void checkVerificationAgain() {
    	 File ver = new File(Environment.getDataDirectory() + "/data/" + getApplication().getPackageName() + "/files", "ver.dat");
         if(ver.exists()){
        	 Long lastDateMod = ver.lastModified();
        	 if(lastDateMod+172800000<System.currentTimeMillis() && isOnline()){
        		 SetupPurchases sp = new SetupPurchases();
    	    	 sp.execute();
        	 }
        	 ed.putInt("tattoo.id", 1);
      	  	 ed.commit();
         }

	}

	/**
	 * True only when ver.dat exists and decrypts, with the lck key, to exactly this device's
	 * ANDROID_ID. A missing file, an unreadable key or any decryption error gives false.
	 */
	private boolean getVerifycation(){
    	 File ver = new File(Environment.getDataDirectory() + "/data/" + getApplication().getPackageName() + "/files", "ver.dat");
         if(ver.exists()){
	        	 try {
	        		 byte[] verif = (byte[]) readFromFile(ver.getName());
					SecretKey key = (SecretKey) readAsset("lck");
					Cipher aes = Cipher.getInstance("DES");
					aes.init(Cipher.DECRYPT_MODE, key);
					String result = new String(aes.doFinal(verif));
					String android_id = Secure.getString(this.getContentResolver(), Secure.ANDROID_ID);
					if(result.equals(android_id)){
						return true;
					}else {
						return false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
         }
         return false;
	}

    /**
     * Base64 of the raw bytes of the lck key, used as the purchase developer payload; "fail" when
     * the key can't be read.
     */
    String getRap() {
    	SecretKey key = null;
    	try {
			key = (SecretKey) readAsset("lck");
		} catch (Exception e) {
			e.printStackTrace();
		}
        return key != null ? Base64.encodeToString(key.getEncoded(), 0) : "fail";
    }
    
    /**
     * Counts as online only when an active network exists and reports connected; no active network
     * gives false.
     */
    private boolean isOnline() {
        ConnectivityManager cm =
            (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }
    
	@SuppressLint("NewApi")
    @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.menu_principal);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                    WindowManager.LayoutParams.FLAG_FULLSCREEN); 
            // Marks this creation as one launch for storeStatistics.
            startgame = 1;
            main_menu = (RelativeLayout)findViewById(R.id.main_menu);
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            
            sPref = getSharedPreferences("settings",Context.MODE_PRIVATE);
            ed = sPref.edit();
    		// Three cases: an unverified device starts a background billing check when online; a
    		// verified device without the tattoo.id preference, when online, goes through
    		// checkVerificationAgain; any other verified device is PRO at once. In the first two
    		// cases goProState keeps whatever value it already holds while the check runs.
    		if(!getVerifycation()){
    			if(isOnline()){
    				SetupPurchases sp = new SetupPurchases();
    				sp.execute();
    			}
    		} else if(sPref.contains("tattoo.id")==false && isOnline()){
    			checkVerificationAgain();
    		} else {
    			goProState = true;
    			findViewById(R.id.btn11).setVisibility(ImageButton.GONE);
    		}
    		
    		// Ads and the countdown are set up only for non-PRO users, so adView and
    		// mMInterstitial stay null for PRO ones.
    		if(goProState){
    			timer.cancel();
    			findViewById(R.id.btn11).setVisibility(ImageButton.GONE);
    		} else {
	    		adView = (AdView)findViewById(R.id.adView);
	            AdRequest adRequest = new AdRequest.Builder().build();
	            adView.loadAd(adRequest);
	            
	            mMInterstitial = new MMInterstitial(this);
	            mMInterstitial.setApid("YOUR_MM_APID");
	            mMInterstitial.fetch();
	            // When this ten-second timer finishes, the interstitial fetched above is
	            // displayed.
	            timer.start();
    		}
            tattooButton = (ImageButton) findViewById(R.id.btn1);
            designButton = (ImageButton) findViewById(R.id.btn2);
            galleryButton = (ImageButton) findViewById(R.id.btn3);
            photoEditButton = (ImageButton) findViewById(R.id.btn4);
            visitButton = (ImageButton) findViewById(R.id.btn5);
            aboutButton = (ImageButton) findViewById(R.id.btn6);
            shareButton = (ImageButton) findViewById(R.id.btn7);
            moreButton = (ImageButton) findViewById(R.id.btn8);
            statisticsButton = (ImageButton) findViewById(R.id.btn9);
            getMoreButton = (ImageButton) findViewById(R.id.btn10);
            goProButton = (ImageButton) findViewById(R.id.btn11);
            vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

           // One listener serves all eleven buttons and tells them apart by view identity.
           View.OnClickListener clickbtn = new View.OnClickListener(){
                @Override
                public void onClick(View view)
                {
                    if(view==tattooButton){
                        Intent intent=new Intent(MenuPrincipal.this, TattooCamTribal.class);
                        startActivity(intent);
                        vibe.vibrate(10);
                    }else if (view==designButton){
                        Intent intent=new Intent(MenuPrincipal.this, MenuTattooDesign.class);
                        startActivity(intent);
                        vibe.vibrate(10);
                        overridePendingTransition(R.anim.fadeout, R.anim.fadein);
                    }else if (view==galleryButton){
                    	// Opens the gallery only if the folder named after the app on external
                    	// storage holds at least one .jpg file; listFiles returns null when the
                    	// folder is missing, which counts as empty.
                    	File directory = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name));
                        File[] contents = directory.listFiles();
                        boolean empty = true;
                        if (contents !=null) {
                        for(int i = 0;i <contents.length; i ++) {
                        if (contents[i].isFile() && contents[i].getName().endsWith(".jpg")) {
                        	  empty = false;
                        	  break;
                        }}
                        }
                        if(empty){
                        	Toast.makeText(MenuPrincipal.this, "No photos yet!", Toast.LENGTH_SHORT).show();
                        	// no interstitial is created for the PRO version
                        	if(mMInterstitial != null){
                        		mMInterstitial.display();
                        	}
                        } else {
                        	Intent intent=new Intent(MenuPrincipal.this, Gallery.class);
                            startActivity(intent);
                        }
                        vibe.vibrate(10);
                    }else if (view==photoEditButton){
                        Intent intent=new Intent(MenuPrincipal.this, PhotoEdit.class);
                        startActivity(intent);
                        vibe.vibrate(10);
                        overridePendingTransition(R.anim.push_down_in, R.anim.push_up_out);
                    }else if (view==visitButton){
                    	visit();
                    	vibe.vibrate(10);
                    }else if (view==aboutButton){
                    	about();
                    	vibe.vibrate(10);
                    }else if (view==shareButton){
                    	share();
                    	vibe.vibrate(10);
                    }else if (view==moreButton){
                    	more();
                    	vibe.vibrate(10);
                    }else if (view==statisticsButton){
                        Intent intent=new Intent(MenuPrincipal.this, Statistics.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.fadeout, R.anim.fadein);
                        vibe.vibrate(10);
                    }else if (view==getMoreButton){
                		Intent getmore = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.examplestudio.tattoocam.inkexperience"));
                        startActivity(getmore);  
                        vibe.vibrate(10);
                    }else if (view==goProButton){
                    	String title = getString(R.string.getpro_title);
                    	String mesage = getString(R.string.getpro_message);
                    	String pos = getString(R.string.getpro_pos);
                    	String neg = getString(R.string.getpro_neg);
                    	String loc = Locale.getDefault().getDisplayLanguage();
                    		// The dialog language is picked by comparing the device's display
                    		// language name with names stored in string resources; any other
                    		// language keeps the default texts.
                    		if(loc.equals(getString(R.string.rus)) || loc.equals(getString(R.string.ukr))){
                    			title = getString(R.string.getpro_title_rus);
                            	mesage = getString(R.string.getpro_message_rus);
                            	pos = getString(R.string.getpro_pos_rus);
                            	neg = getString(R.string.getpro_neg_rus);
                    		} else if(loc.equals(getString(R.string.esp)) || loc.equals(getString(R.string.cat))){
                    			title = getString(R.string.getpro_title_esp);
                            	mesage = getString(R.string.getpro_message_esp);
                            	pos = getString(R.string.getpro_pos_esp);
                            	neg = getString(R.string.getpro_neg_esp);
                    		}
                        new AlertDialog.Builder(MenuPrincipal.this)
                            .setTitle(title)
                            .setMessage(mesage)
                            .setPositiveButton(pos, new DialogInterface.OnClickListener() {
     
                                public void onClick(DialogInterface dialog, int which) {
                                	buyGoPro();
                                }
                            })
                            .setNegativeButton(neg, new DialogInterface.OnClickListener() {
     
                                // Left empty, so this button only closes the dialog.
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                             .show();
                    }
                }
            };
             
            tattooButton.setOnClickListener(clickbtn);
            designButton.setOnClickListener(clickbtn);
            galleryButton.setOnClickListener(clickbtn);
            photoEditButton.setOnClickListener(clickbtn);
            visitButton.setOnClickListener(clickbtn);
            aboutButton.setOnClickListener(clickbtn);
            shareButton.setOnClickListener(clickbtn);
            moreButton.setOnClickListener(clickbtn);
            statisticsButton.setOnClickListener(clickbtn);
            getMoreButton.setOnClickListener(clickbtn);
            goProButton.setOnClickListener(clickbtn);
    		AppPromo.appLaunched(this);
    		AppRater.appLaunched(this);
        }
    	
        @Override
        public void onStart() {
            super.onStart();
        }
        
        @Override
        public void onResume() {
            // Start of the session whose length storeStatistics adds on pause.
            time = Calendar.getInstance().getTimeInMillis();
            super.onResume();
        }
        
        @Override
        public void onPause(){           
            // Any failure while storing statistics is swallowed so pausing still completes.
            try {
            	storeStatistics();
            } catch (Exception e) {
            	
            }
            super.onPause();
        }
        
        @Override
        public void onStop(){ 
            super.onStop();
            // Stops the countdown so the interstitial is not shown while the menu is off screen.
            timer.cancel();
        }
        
        @Override
        public void onDestroy() {
        	// adView is null for PRO users and after burnAd.
        	if(adView != null) {
            	adView.removeAllViews();
            	adView.destroy();
        	}
            System.gc();
            super.onDestroy();
            
        }
        
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // On SDK versions below 7 a first, non-repeated Back press is routed to onBackPressed
            // here; the event is still passed on to the default handling afterwards.
            if (Build.VERSION.SDK_INT < 7) {
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getRepeatCount() == 0) {
                    onBackPressed();
                }
            }
            return super.onKeyDown(keyCode, event);
        }
        
        @Override
        public void onBackPressed() {
            // Double press to exit: the first press sets exit and posts message 1 delayed by 2000
            // ms, which clears it; a second press within those two seconds finishes the activity,
            // and non-PRO users then see the interstitial.
            if (exit) {

            	finish();
            	System.gc();
            	if(goProState == false && isFinishing()){
            		mMInterstitial.display();
            	}

            } else {
                Callback callback = new Callback() {

                    public boolean handleMessage(Message msg) {
                        switch (msg.what) {
                            //Check exit values
                            case 1:

                                exit = false;
                        }

                        return false;
                    }
                };

                Handler h = new Handler(callback);

                exit = true;
                Toast.makeText(this, "Press Back again to exit", Toast.LENGTH_SHORT).show();
                h.sendEmptyMessageDelayed(1, 2000);
            }
        }

        /**
         * Adds the session's seconds and launch count to the totals kept encrypted in stats.dat.
         * Example: resumed at 1,000,000 ms and paused at 1,065,500 ms gives 65 seconds; stored
         * time 120 and startgame 3, plus a startgame of 1, become 185 and 4.
         */
        void storeStatistics() throws Exception{
            File index = new File(getFilesDir(), "index.dat");
            File stats = new File(getFilesDir(), "stats.dat");

            // Here index.dat and stats.dat are always rewritten together, so modification times
            // more than 5000 ms apart mean the pair is out of step; both are deleted and totals
            // start over. A missing file reports 0, so one file without the other also resets.
            if((stats.lastModified()-5000)>index.lastModified()||index.lastModified()>(stats.lastModified()+5000)){
                index.delete();
                stats.delete();
            }

            
            JSONObject json = new JSONObject();
            // Integer division already drops the fraction, so partial seconds are lost before
            // rounding.
            time = Math.round((Calendar.getInstance().getTimeInMillis() - time)/1000);
            
            byte[] jsonbyte;
                if(index.exists()){
                        jsonbyte = (byte[]) readFromFile(stats.getName());
                        // Must decrypt before encrypting below, because encrypt replaces the key
                        // in index.dat with a fresh one.
                        json = new JSONObject(decrypt(jsonbyte));
                        json.put("time", json.getInt("time") + time);
                        json.put("startgame", json.getInt("startgame") + startgame);
                        jsonbyte = encrypt(json.toString()); 
                        writeToFile(stats.getName(),jsonbyte);
                }else{ 
                        json.put("time", time);
                        json.put("startgame", startgame);
                        jsonbyte = encrypt(json.toString()); 
                        writeToFile(stats.getName(),jsonbyte);
                }
                // Restarts the session clock and clears the launch flag so a later pause of this
                // same activity counts only new time.
                time = Calendar.getInstance().getTimeInMillis();
                startgame = 0;
        }

    	/**
    	 * Generates a fresh DES key on every call, stores it in index.dat and returns the
    	 * ciphertext of the string's bytes; the caller must then write the ciphertext to stats.dat
    	 * so the pair stays matched.
    	 */
    	private byte[] encrypt(String clear) throws Exception{
            SecretKey key = KeyGenerator.getInstance("DES").generateKey();
            writeToFile("index.dat", key);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] ciphertext = cipher.doFinal(clear.getBytes());	
            return ciphertext;	
        }	

    	
    	/**
    	 * Uses the key currently stored in index.dat, so it only works on data encrypted since the
    	 * last encrypt call.
    	 */
    	private String decrypt(byte[] b) throws Exception{
            SecretKey key = (SecretKey) readFromFile("index.dat");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            String cleartext = new String(cipher.doFinal(b));	
            return cleartext;
        }

        
    	/**
    	 * Deserializes one object from a private app file; a missing or unreadable file gives null
    	 * rather than an exception.
    	 */
    	private Object readFromFile(String name) throws Exception {
            FileInputStream fis = null;
            ObjectInputStream ois = null;
            Object object = null;
            try {

                fis = this.openFileInput(name);
                ois = new ObjectInputStream(fis);
                object = ois.readObject();

            } catch (Exception e) { 
                e.printStackTrace();
                
            } finally {
                if (ois != null) {
                    ois.close();
                }
                if (fis != null) {
                    fis.close();
                }
            }
            return object;
        }
        
        /**
         * Serializes one object into a private app file, replacing earlier contents; write errors
         * are printed and not passed on.
         */
        private void writeToFile(String file, Object data) throws Exception{
            FileOutputStream fos = null;
            ObjectOutputStream oos = null;
            try {
                fos = this.openFileOutput(file, MODE_PRIVATE);
                oos = new ObjectOutputStream(fos);
                oos.writeObject(data);
                oos.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (oos != null) {
                    oos.close();
                }
                if (fos != null) {
                    fos.close();
                }
            }
        }

        private void more(){
            Intent more = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:%22ExampleStudio%22"));
            startActivity(more);
        }
        private void visit(){
            Intent visit = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExampleStudio"));
            startActivity(visit);
        }
        /**
         * Sends the app name as subject and the shareLink string as text through the system
         * chooser.
         */
        private void share(){
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareLink));
            startActivity(Intent.createChooser(sharingIntent, "Share via:"));
        }
        private void about(){
        AlertDialog d = new AlertDialog.Builder(this)
            .setIcon(R.drawable.icon)
            .setTitle(R.string.app_name)
            .setMessage(R.string.about)

            .create();
        // The message view exists only after show(), so links in the about text are made clickable
        // afterwards.
        d.show();
        ((TextView)d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        }
        
	    /**
	     * A new player is made per call at 0.2 volume on both channels and releases itself when
	     * playback completes.
	     */
	    public void playSoundOnce(int res){
    	   MediaPlayer mp = MediaPlayer.create(this, res);
    	   mp.setVolume(0.2f,0.2f);
    	   mp.setOnCompletionListener(new OnCompletionListener(

		   ) {
		    public void onCompletion(MediaPlayer mp) {
					    mp.release();
		    		}
    		});
    		mp.start();
		}
    	

        /**
         * Countdown that shows the interstitial when it finishes; onTick does nothing.
         */
        class timer extends CountDownTimer{
            public timer(long millisInFuture, long countDownInterval) {
                super(millisInFuture, countDownInterval);
            }
            @Override
            public void onFinish() {
            	mMInterstitial.display();
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        }
        
    	/**
    	 * Builds the IabHelper with the string from getLC, starts billing setup and, only if setup
    	 * succeeds, queries the inventory, whose result arrives in mGotInventoryListener.
    	 * doInBackground returns without waiting for setup to finish.
    	 */
    	class SetupPurchases extends AsyncTask<Object, Object, Object> {
            protected Void doInBackground(Object... params) {

                mHelper = new IabHelper(getApplicationContext(), getLC());
                mHelper.enableDebugLogging(false);
                mHelper.startSetup(new
                    IabHelper.OnIabSetupFinishedListener() {
                        public void onIabSetupFinished(IabResult result) 
                        {
                            if (!result.isSuccess()) {
                                return;
                            }
                            else if (result.isSuccess()) {
                                mHelper.queryInventoryAsync(mGotInventoryListener);
                            }
                        }
                    });
                      
                return null;
   }

            @Override
            protected void onPostExecute(Object result){
   super.onPostExecute(result);
  
   }
            }
}
