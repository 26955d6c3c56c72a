package com.meltator.tattoocam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Call AppRater.appLaunched() from the onCreate method of your main Activity to get started
 *
 */

public class AppRater
{
    private static final int DAYS_UNTIL_PROMPT = 1;// Minimum # of days after first launch, before prompting
    private static final int USES_UNTIL_PROMPT = 2;// Minimum # of app uses before prompting
    private static final int TIME_BEFORE_REMINDING = 1;// Number of days before the reminder alert dialog is shown

    /**
     * The preferences file named after the package is the one AppPromo uses too, under its own
     * key names, so each class keeps its own use count, dates and flags.
     */
    private static final String APPIRATER_FIRST_USE_DATE = "APPIRATER_FIRST_USE_DATE";
    private static final String APPIRATER_REMINDER_REQUEST_DATE = "APPIRATER_REMINDER_REQUEST_DATE";
    private static final String APPIRATER_USE_COUNT = "APPIRATER_USE_COUNT";
    private static final String APPIRATER_CURRENT_VERSION = "APPIRATER_CURRENT_VERSION";
    private static final String APPIRATER_RATED_CURRENT_VERSION = "APPIRATER_RATED_CURRENT_VERSION";
    private static final String APPIRATER_DECLINED_TO_RATE = "APPIRATER_DECLINED_TO_RATE";
    private static final boolean DEBUG = false;

    // Shared Preferences variable
    static SharedPreferences prefs;
    // Shared Preferences Editor
    static SharedPreferences.Editor editor;

    private static Context mContext = null;
    private static Date mFirstUseDate = null;
    private static Date mReminderRequestDate = null;
    private static int mUseCount;
    private static int mCurrentVersion;
    private static boolean mRatedCurrentVersion = false;
    private static boolean mDeclinedToRate = false;


    /**
     * Each call bumps the stored use count. A second call in the same launch counts again.
     */
    public static void appLaunched(Context context)
    {
    	// Init context and shared preferences
        mContext = context;
        // Must run before incrementUseCount. Otherwise the count would start from in-memory values
        // and overwrite what was stored.
        loadSettings();
        // Asks rating if needed
        incrementUseCount();
        // incrementUseCount always leaves mFirstUseDate set, and ratingConditionsHaveBeenMet
        // dereferences it. The HTTP request is only made when a prompt is due, and off the main
        // thread, where Android refuses network calls.
        if(ratingConditionsHaveBeenMet())
        {
            new AsyncTask<Void, Void, Boolean>()
            {
                @Override
                protected Boolean doInBackground(Void... params)
                {
                    return connectedToNetwork();
                }

                @Override
                protected void onPostExecute(Boolean online)
                {
                    if (online)
                    {
                        showRatingAlert(mContext, editor);
                    }
                }
            }.execute();
        }
    }

    /**
     * If the current version is different from the last-rated version, reset configuration
     */
    private static void incrementUseCount()
    {
        // Stays -1 if the package lookup fails, and that -1 is then saved as the current version.
        int version = -1;

        // get current version code
        try
        {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version  = info.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) { }

        // Only true when -1 was stored earlier. loadSettings reads a missing version as 0, so on a
        // first launch the version differs and the else branch initialises everything.
        if (mCurrentVersion == -1)
        {
            mCurrentVersion = version;
        }

        // Version unchanged
        if (mCurrentVersion == version)
        {
            // Covers a stored version whose first-use date was saved as -1.
            if(mFirstUseDate == null)
            {
                mFirstUseDate = new Date();
            }

            mUseCount++;
        }
        else
        {
            // A new version code restarts the cycle: count 1, first use now, and earlier Ok, No or
            // Later choices forgotten.
            mCurrentVersion = version;
            mFirstUseDate = new Date();
            mUseCount = 1;
            mRatedCurrentVersion = false;
            mDeclinedToRate = false;
            mReminderRequestDate = null;
        }

        // Save current use
        saveSettings();
    }

    /**
     * Check if application device is online
     */
    private static boolean connectedToNetwork()
    {
    	try
		{
    		// Create a new HttpClient and Get
    		HttpClient httpclient = new DefaultHttpClient();
    		// Any status below 400, redirects included, counts as online. An error status or any
    		// exception counts as offline.
    		HttpGet request = new HttpGet("http://www.google.com/");

    		// Execute the GET call and obtain the response
    		HttpResponse result = httpclient.execute(request);
    		// Only the status is read, so the connection is closed at once.
    		httpclient.getConnectionManager().shutdown();
    		
    		// If document available, we're online
    		if (result.getStatusLine().getStatusCode() < 400)
            {
    			return true;
    		}
		}
		catch (Exception e)
		{
		}

    	return false;
    }

    /**
     * Check if rate conditions have been reached
     */
    private static boolean ratingConditionsHaveBeenMet()
    {
        // Check days since first launch
        Date now = new Date();
        // mFirstUseDate is never null here because incrementUseCount runs first.
        long millisSinceFirstLaunch = now.getTime() - mFirstUseDate.getTime();
        // Computed in int before widening: 1000*60*60*24*1 = 86,400,000 ms. The product stays in
        // int range only up to 24 days.
        long millisUntilPrompt = 1000 * 60 * 60 * 24 * DAYS_UNTIL_PROMPT;
        if (millisSinceFirstLaunch < millisUntilPrompt)
        {
            return false;
        }

        // Check launches
        if (mUseCount < USES_UNTIL_PROMPT)
        {
            // With a threshold of 2, the second launch of a version is the earliest that can
            // prompt, since a new version starts counting at 1.
            return false;
        }

        // Check if declined to rate
        if (mDeclinedToRate)
        {
            return false;
        }
        
        // Check if already rated
        if (mRatedCurrentVersion)
        {
            // Either flag blocks the prompt until the version code changes.
            return false;
        }

        // Check if request date is older than TIME_BEFORE_REMINDING
        if (mReminderRequestDate != null)
        {
            long millisSinceReminderRequest = now.getTime() - mReminderRequestDate.getTime();
            // 1 day = 86,400,000 ms. After that the prompt returns on every qualifying launch
            // until a button other than Later is pressed.
            long millisBeforeReminding = 1000 * 60 * 60 * 24 * TIME_BEFORE_REMINDING;
            return (millisSinceReminderRequest >= millisBeforeReminding);
        }

        return true;
    }

    /**
     * Show rating alert
     */
    public static void showRatingAlert(final Context mContext, final SharedPreferences.Editor editor)
    {
        // The Context parameter shadows the static mContext: the dialog and Intent use the
        // parameter, while saveSettings uses the static. Cancelling without a button saves
        // nothing, so the dialog can reappear on the next launch.
        final AlertDialog popup = new AlertDialog.Builder(mContext).create();
        popup.setTitle("Do you like it?");
        String msg = "If you like Tattoo Cam, please take a moment to rate it.";
        msg += "\n\nThanks for your support!";
        popup.setMessage(msg);
        popup.setIcon(R.drawable.icon);
        popup.setButton(DialogInterface.BUTTON_POSITIVE, "Ok!", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            	// The store page is built from the running package name. The flag is set only
            	// after startActivity returns, so if it throws nothing is saved.
            	mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=" + mContext.getPackageName())));
                mRatedCurrentVersion = true; // Mark as rated so it never show again
                saveSettings();
                popup.dismiss();
            }
        });
        popup.setButton(DialogInterface.BUTTON_NEGATIVE, "No.", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            	// Holds until the version code changes.
            	mDeclinedToRate = true;
                saveSettings();
                popup.dismiss();
            }
        });
        popup.setButton(DialogInterface.BUTTON_NEUTRAL, "Later...", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            	// Starts the wait measured against TIME_BEFORE_REMINDING.
            	mReminderRequestDate = new Date();
            	saveSettings();
                popup.dismiss();
            }
        });
        popup.show();
    }

    // Load all shared preferences
    private static void loadSettings()
    {
    	SharedPreferences settings = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);

        // Nothing is read until a first save. saveSettings always writes this key, as -1 when
        // there is no date.
        if (settings.contains(APPIRATER_FIRST_USE_DATE))
        {
            long firstUseDate = settings.getLong(APPIRATER_FIRST_USE_DATE, -1);
            // -1 marks a missing date and leaves the in-memory field as it was.
            if (-1 != firstUseDate)
            {
                mFirstUseDate = new Date(firstUseDate);
            }

            long reminderRequestDate = settings.getLong(APPIRATER_REMINDER_REQUEST_DATE, -1);
            if (-1 != reminderRequestDate)
            {
                mReminderRequestDate = new Date(reminderRequestDate);
            }

            mUseCount = settings.getInt(APPIRATER_USE_COUNT, 0);
            // A missing version reads as 0, not -1.
            mCurrentVersion = settings.getInt(APPIRATER_CURRENT_VERSION, 0);
            mRatedCurrentVersion = settings.getBoolean(APPIRATER_RATED_CURRENT_VERSION, false);
            mDeclinedToRate = settings.getBoolean(APPIRATER_DECLINED_TO_RATE, false);
        }
    }

    // Save all shared preferences
    private static void saveSettings()
    {
    	// First get the settings you want to change
    	SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
       
    	//create an object that will allow edits to be made in the preference file
    	SharedPreferences.Editor editor = prefs.edit();

        // Null dates are written as -1, the value loadSettings skips.
        long firstUseDate = -1;
        if(mFirstUseDate != null)
        {
            firstUseDate = mFirstUseDate.getTime();
        }
        editor.putLong(APPIRATER_FIRST_USE_DATE, firstUseDate);

        long reminderRequestDate = -1;
        if(mReminderRequestDate != null)
        {
            reminderRequestDate = mReminderRequestDate.getTime();
        }
        editor.putLong(APPIRATER_REMINDER_REQUEST_DATE, reminderRequestDate);

        editor.putInt(APPIRATER_USE_COUNT, mUseCount);
        editor.putInt(APPIRATER_CURRENT_VERSION, mCurrentVersion);
        editor.putBoolean(APPIRATER_RATED_CURRENT_VERSION, mRatedCurrentVersion);
        editor.putBoolean(APPIRATER_DECLINED_TO_RATE, mDeclinedToRate);

        // Apply all changes
        editor.commit();
    }
    
}
