/*
 * A menu screen of eight image buttons, each opening its own section activity with a slide
 * transition and a 10 ms vibration. Unless MenuPrincipal.goProState is set, onResume loads a
 * banner and an interstitial ad, and pressing back shows the interstitial once it has loaded. Each
 * visit is timed from onResume to onPause, and the seconds are added to a running total kept in
 * stats.dat. That total is an encrypted JSON object whose key is serialized to index.dat, so both
 * files must always be rewritten together.
 */
package com.meltator.tattoocam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONObject;

public class MenuTattooDesign extends Activity {

	private AdView adView;
	private ImageButton animalsButton, dragonsButton, japaneseButton,mixedButton,symbolsButton,thaiButton,tribalButton,othersButton;
	/**
	 * Holds the millisecond timestamp of the last resume or save; storeStatistics briefly reuses
	 * it for elapsed seconds.
	 */
	private long time = 0;
	private Vibrator vibe;
	private InterstitialAd interstitialAd;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_tattoo_design);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,LayoutParams.FLAG_FULLSCREEN);

		animalsButton = (ImageButton) findViewById(R.id.button1);
		dragonsButton = (ImageButton) findViewById(R.id.button2);
		japaneseButton = (ImageButton) findViewById(R.id.button3);
		mixedButton = (ImageButton) findViewById(R.id.button4);
		symbolsButton = (ImageButton) findViewById(R.id.button5);
		thaiButton = (ImageButton) findViewById(R.id.button6);
		tribalButton = (ImageButton) findViewById(R.id.button7);
		othersButton = (ImageButton) findViewById(R.id.button8);
		
		vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        
		// One listener serves all eight buttons and finds the one pressed by reference comparison;
		// exits alternate between left and right in button order.
		OnClickListener clickbtn = new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				if(v == animalsButton){
					startActivity(new Intent(MenuTattooDesign.this, SectionActivityAnimals.class));
					overridePendingTransition(R.anim.push_down_in,R.anim.push_left_out);
					vibe.vibrate(10);
				}
				else if(v == dragonsButton){
					startActivity(new Intent(MenuTattooDesign.this, SectionActivityDragons.class));
					overridePendingTransition(R.anim.push_down_in,R.anim.push_right_out);
					vibe.vibrate(10);
				}
				else if(v == japaneseButton){
					startActivity(new Intent(MenuTattooDesign.this, SectionActivityJapanese.class));
					overridePendingTransition(R.anim.push_down_in,R.anim.push_left_out);
					vibe.vibrate(10);
				}
				else if(v == mixedButton){
					startActivity(new Intent(MenuTattooDesign.this, SectionActivityMixed.class));
					overridePendingTransition(R.anim.push_down_in,R.anim.push_right_out);
					vibe.vibrate(10);
				}
				else if(v == symbolsButton){
					startActivity(new Intent(MenuTattooDesign.this, SectionActivitySymbols.class));
					overridePendingTransition(R.anim.push_down_in,R.anim.push_left_out);
					vibe.vibrate(10);
				}
				else if(v == thaiButton){
					startActivity(new Intent(MenuTattooDesign.this, SectionActivityThai.class));
					overridePendingTransition(R.anim.push_down_in,R.anim.push_right_out);
					vibe.vibrate(10);
				}
				else if(v == tribalButton){
					startActivity(new Intent(MenuTattooDesign.this, SectionActivityTribal.class));
					overridePendingTransition(R.anim.push_down_in,R.anim.push_left_out);
					vibe.vibrate(10);
				}
				else if(v == othersButton){
					startActivity(new Intent(MenuTattooDesign.this, SectionActivityOthers.class));
					overridePendingTransition(R.anim.push_down_in,R.anim.push_right_out);
					vibe.vibrate(10);
				}
			}
         
		};
		
		animalsButton.setOnClickListener(clickbtn);
		dragonsButton.setOnClickListener(clickbtn);
		japaneseButton.setOnClickListener(clickbtn);
		mixedButton.setOnClickListener(clickbtn);
		symbolsButton.setOnClickListener(clickbtn);
		thaiButton.setOnClickListener(clickbtn);
		tribalButton.setOnClickListener(clickbtn);
		othersButton.setOnClickListener(clickbtn);
		
	}
	@Override
	public void onStart(){
		super.onStart();
	}
	@Override
	public void onResume(){
		// When this flag is set, the ad view is taken out of the layout and no ads are created, so
		// adView and interstitialAd stay null.
		if(MenuPrincipal.goProState){
		    RelativeLayout   parent = (RelativeLayout)findViewById(R.id.root);
		    parent.removeView(findViewById(R.id.adView));
		}
		else {
			adView = (AdView)findViewById(R.id.adView);
		    adView.loadAd(new AdRequest.Builder().build());
		    // Create the interstitial.
		    interstitialAd = new InterstitialAd(this);
		    interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");

		    // Create ad request.
		    AdRequest adRequest = new AdRequest.Builder().build();
		    // Begin loading your interstitial.
		    interstitialAd.loadAd(adRequest);
		}
		// Marks the start of the visible interval that storeStatistics measures.
		time = java.util.Calendar.getInstance().getTimeInMillis();
	    super.onResume();
	}
	@Override 
	public void onPause(){
		// Any exception from saving is discarded so the activity can still pause.
		try {
			storeStatistics();
		} catch (Exception e) {}
		super.onPause();
	}
	@Override
	public void onStop(){
		super.onStop();
	}
	@Override
	public void onDestroy(){
		// adView is only assigned in the non-pro branch of onResume, so it is null in pro mode.
		if(adView != null){
			adView.removeAllViews();
			adView.destroy();
		}
		System.gc();
		super.onDestroy();
	}
	@Override
	//Method which handles when the user hits the back button.
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// finish() must come before the isFinishing() check below, or that check would be
			// false and the interstitial would never show.
			finish();
			System.gc();
			overridePendingTransition(R.anim.fadeout,R.anim.fadein);
			 // Check for ad.
		    if(!MenuPrincipal.goProState){
		      if ((isFinishing()) && (interstitialAd.isLoaded())) {
		        interstitialAd.show();
		      }
		    }
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Adds the seconds since the last resume or save to the stored total, then restarts the timer.
	 */
	void storeStatistics() throws Exception{
		File index = new File(getFilesDir(), "index.dat");
		File stats = new File(getFilesDir(), "stats.dat");
		// Both files are written in one encrypt-then-write pass, so their modification times
		// should lie within 5 seconds. If they do not, both are deleted and the total starts over.
		// For example, stats at 10,000 ms and index at 3,000 ms gives 5,000 > 3,000, so both go.
		if(stats.lastModified() - 5000 > index.lastModified() || index.lastModified() > stats.lastModified() + 5000){
			index.delete();
			stats.delete();
		}
		JSONObject json = new JSONObject();
		// Integer division of milliseconds by 1000 drops the fraction, so 12,750 ms counts as 12
		// seconds.
		time = Math.round((java.util.Calendar.getInstance().getTimeInMillis() - time) / 1000);
		byte[] jsonbyte;
		// The key file's presence decides whether an existing total is read or a new one is
		// started.
		if(index.exists()){
			jsonbyte = (byte[]) readFromFile("stats.dat");
			json = new JSONObject(decrypt(jsonbyte));
			// Reads the prior total with getInt, then stores the sum, which becomes a long value.
			json.put("time", json.getInt("time")+time);
			jsonbyte = encrypt(json.toString());
			writeToFile("stats.dat", jsonbyte);
		}
		else{
			json.put("time", time);
			jsonbyte = encrypt(json.toString());
			writeToFile("stats.dat", jsonbyte);
		}
		// Restarts timing so that a later save counts only the new interval.
		time = java.util.Calendar.getInstance().getTimeInMillis();
	}
	private byte[] encrypt(String in) throws Exception{
		// A fresh key is made on every call and saved over index.dat before encrypting. The
		// previous stats.dat can no longer be decrypted once this runs, so callers must write the
		// new ciphertext right after.
		SecretKey m_key = KeyGenerator.getInstance("DES").generateKey();
		writeToFile("index.dat",m_key);
		Cipher m_cipher = Cipher.getInstance("DES");
		m_cipher.init(Cipher.ENCRYPT_MODE, m_key);
		byte []mybyte = m_cipher.doFinal(in.getBytes());
		return mybyte;
	}
	
	private String decrypt(byte[] out) throws Exception {
		// Relies on index.dat holding the key written by the most recent encrypt call.
		SecretKey m_key = (SecretKey) readFromFile("index.dat");
		Cipher m_cipher = Cipher.getInstance("DES");
		m_cipher.init(Cipher.DECRYPT_MODE, m_key);
		String in = new String(m_cipher.doFinal(out));
		return in;
	}
	
	/**
	 * Reads one serialized object from app-private storage. It returns null if opening or reading
	 * fails, after printing the stack trace. Exceptions thrown while closing still reach the
	 * caller.
	 */
	private Object readFromFile(String name) throws Exception{
		FileInputStream fileInput = null;
		ObjectInputStream stream = null;
		Object result = null;
		try {
			fileInput = openFileInput(name);
			stream = new ObjectInputStream(fileInput);
			result = stream.readObject();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if(stream != null)
				stream.close();
			if(fileInput != null)
				fileInput.close();
		}
		return result;
	}
	/**
	 * Replaces the named private file with one serialized object. Write errors are printed and not
	 * rethrown, while errors on close still propagate.
	 */
	private void writeToFile(String name, Object data) throws Exception{
		FileOutputStream fileOutput = null;
		ObjectOutputStream stream = null;
		try {
			fileOutput = openFileOutput(name,Context.MODE_PRIVATE);
			stream = new ObjectOutputStream(fileOutput);
			stream.writeObject(data);
			stream.flush();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if(stream != null)
				stream.close();
			if(fileOutput != null)
				fileOutput.close();
		}
	}
}
