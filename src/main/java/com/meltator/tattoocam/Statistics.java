/*
 * Shows saved usage statistics: a JSON object stored encrypted in the app's internal files, read
 * back as serialized Java objects. onCreate calls getStatistics, which reads the cipher bytes
 * through readFromFile; decrypt then loads the key from a second file the same way and turns the
 * decrypted bytes into a string. The elapsed time and start value fill two text views, and a share
 * button sends their text through a chooser. onResume either removes the banner or loads the
 * banner and an interstitial, depending on MenuPrincipal.goProState, and the back key shows that
 * interstitial if it has loaded.
 */
package com.meltator.tattoocam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.json.JSONObject;

public class Statistics extends Activity {

	private Typeface font;
	private AdView adView;
	private InterstitialAd interstitialAd;
	private RelativeLayout statsRL;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Poner mi vista
		setContentView(R.layout.stats);
		// Poner fullscreen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		statsRL = (RelativeLayout) findViewById(R.id.statsRL);

		try {

		// An empty object means a statistics file was missing. finish() only schedules closing, so
		// execution goes on and getInt then throws for the missing key, which the catch below
		// absorbs.
		JSONObject nubeJSON = getStatistics();
		if (nubeJSON.length() == 0)
		{
			Toast.makeText(getApplicationContext(), "You don't have any statistics", Toast.LENGTH_SHORT).show();
			finish();
		}

		// The stored time is in seconds; 3725 gives 3725%60=5, 3725/60%60=2, 3725/3600%24=1, shown
		// as 1h:2m:5s. Hours wrap at 24, so whole days are dropped.
		int time = nubeJSON.getInt("time");
		int seconds = time%60;
		int minutes = time/60%60;
		int hours = time/3600%24;

		String hoursS = Integer.toString(hours);
		String minutesS = Integer.toString(minutes);
		String secondsS = Integer.toString(seconds);

		TextView statsTime = (TextView) findViewById(R.id.statsTime);
		statsTime.setText(hoursS + "h:" + minutesS + "m:" + secondsS + "s");

		TextView statsStartGame = (TextView) findViewById(R.id.statsStartGame);
		statsStartGame.setText(nubeJSON.getString("startgame"));

		nubeJSON.remove("time");
		nubeJSON.remove("startgame");
		
		}
		catch (Exception ex)
		{
			// Any failure here leaves the text views with their layout text, and the font and
			// share setup below still run.
			ex.printStackTrace();
		}

		//Aplicar fuente tribal
		this.font = Typeface.createFromAsset(getAssets(), "fonts/tribal.ttf");
		// Only direct children of statsRL and statsRL2 are checked, so TextViews nested deeper
		// keep their font.
		for(int i=0; i< statsRL.getChildCount(); i++){
		    if(statsRL.getChildAt(i) instanceof TextView)
		        ((TextView) statsRL.getChildAt(i)).setTypeface(font);
		}
		for(int i=0; i < ((RelativeLayout) findViewById(R.id.statsRL2)).getChildCount(); i++){
		    if(((RelativeLayout) findViewById(R.id.statsRL2)).getChildAt(i) instanceof TextView)
		        ((TextView) ((RelativeLayout) findViewById(R.id.statsRL2)).getChildAt(i)).setTypeface(font);
		}

		ImageView statsShare = (ImageView) findViewById(R.id.statsShare);
		statsShare.setOnClickListener(new ImageView.OnClickListener(){
			public void onClick(View v)
			{
				String strShare = "";

				// The shared text is read back from the views, so it matches exactly what is on
				// screen.
				strShare += ((TextView) findViewById(R.id.textView0)).getText() + ": " + ((TextView) findViewById(R.id.statsTime)).getText() + "\n";
				strShare += ((TextView) findViewById(R.id.textView1)).getText() + ": " + ((TextView) findViewById(R.id.statsStartGame)).getText() + "\n";
				strShare += "__________\n";
				
				//Share this string to friends
		        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		        
		        emailIntent.setType("text/plain");
		        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out my usage statistics of Tattoo Cam");
		        // The store link is built from the running package name.
		        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, strShare + "\n__________\n\n" + getString(R.string.app_name) + " app available on \n" +
		                "https://play.google.com/store/apps/details?id=" + getApplication().getPackageName());
		        Intent i = Intent.createChooser(emailIntent, "Share stats of " + getString(R.string.app_name) + " with:");
		        startActivity(i);
			}
		});
	}

	/**
	 * Returns an empty object unless both the key file and the data file exist.
	 */
	private JSONObject getStatistics() throws Exception
	{
		// The files are checked in the app's internal files directory before they are read;
		// readFromFile opens files from that same directory by name.
		File index = new File(getFilesDir(), "index.dat");
		File stats = new File(getFilesDir(), "stats.dat");

		JSONObject nubeJSON = new JSONObject();

		if (index.exists() && stats.exists()) {
			// The stored object is cast to a byte array, so a file holding another type throws
			// ClassCastException.
			byte[] nubebyte = (byte[]) readFromFile("stats.dat");
			nubeJSON = new JSONObject(decrypt(nubebyte));
		}

		return nubeJSON;
	}

	private String decrypt(byte[] nube) throws Exception {

		// The key file holds a serialized SecretKey; Cipher uses the provider's default mode and
		// padding for "DES".
		SecretKey secretkey = (SecretKey) readFromFile("index.dat");
		Cipher descifrado = Cipher.getInstance("DES");
		descifrado.init(Cipher.DECRYPT_MODE, secretkey);
		byte[] datos = descifrado.doFinal(nube);

		// The bytes are decoded with the platform default charset.
		return new String(datos);
	}

	/**
	 * Returns null if opening or reading throws; an exception from close in the finally block
	 * still reaches the caller.
	 */
	@SuppressWarnings("resource")
	private Object readFromFile(String name) throws Exception
	{

		FileInputStream fIn = null;
		ObjectInputStream oI = null;

		Object ret = null;
		
    	try
    	{
			// openFileInput reads from the same internal directory that getStatistics checks.
			fIn = this.openFileInput(name);
			oI = new ObjectInputStream(fIn);
			ret = oI.readObject();
    	
    	} catch (Exception E) 
    	{
			E.printStackTrace();
			
			//Abortando por excepcion
			return null;
		}
		finally
		{
			if (oI != null) oI.close();
			if (fIn != null) fIn.close();
		}
    	
    	return ret;
    	
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// In the pro state the banner is removed and no interstitial is created, so onKeyDown
		// finds it null. Otherwise each resume loads a new banner request and creates a new
		// interstitial.
		if (MenuPrincipal.goProState)
		{
			statsRL.removeView(findViewById(R.id.adView));

		}
		else
		{
			// Propias llamadas a la publicidad de Google
			adView = (AdView) this.findViewById(R.id.adView);
			AdRequest adReq = new AdRequest.Builder().build();
			adView.loadAd(adReq);

			interstitialAd = new InterstitialAd(this);
		    interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		    AdRequest adReq2 = new AdRequest.Builder().build();
		    interstitialAd.loadAd(adReq2);
		}
	}

	@Override
	public void onDestroy() {
		// adView is set only on the non-pro path.
		if (adView != null) {
			adView.removeAllViews();
			adView.destroy();
		}

		System.gc();

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int key, KeyEvent event) {
		if (key == KeyEvent.KEYCODE_BACK)
		{
			finish();
			System.gc();

			overridePendingTransition(R.anim.fadeout, R.anim.fadein);

			// The interstitial is shown only if its load has finished; the super result is
			// returned, so default back handling also runs.
			if (interstitialAd != null && interstitialAd.isLoaded()) {
			    interstitialAd.show();
			}
		}
		
		return super.onKeyDown(key, event);
	}
}
