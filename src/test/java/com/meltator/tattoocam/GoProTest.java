/*
 * Robolectric tests of the dialog opened by btn11 on the main menu: its title must follow the
 * default locale, and a yes answer must leave MenuPrincipal.goProState false, the button visible
 * and no ver.dat file, with or without a network.
 */
package com.meltator.tattoocam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GoProTest {
	final Locale locale = Locale.getDefault();

	@Before
	public void runTasksAtOnce() {
		// Background tasks run inline, so their results are ready when the test checks them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void restoreLocale() {
		// The first test changes the default locale for the whole JVM, so it is put back after
		// every test.
		Locale.setDefault(locale);
	}

	static AlertDialog goPro(Activity menu) {
		menu.findViewById(R.id.btn11).performClick();
		// The latest dialog is the one this click just opened.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void dialogSpeaksTheDeviceLanguage() throws Exception {
		Activity menu = Start.launch();
		String[][] titles = {{"en", "Go PRO"}, {"ru", "Перейти на PRO"}, {"uk", "Перейти на PRO"},
				{"es", "Hazte PRO"}, {"ca", "Hazte PRO"}};
		for (String[] t : titles) {
			// The same menu is reused; each new dialog is built after the locale change, so it
			// reads the new locale.
			Locale.setDefault(new Locale(t[0]));
			assertEquals(t[0], t[1], shadowOf(goPro(menu)).getTitle().toString());
		}
	}

	@Test
	public void buyingWithTheStandInLeavesTheAppFree() throws Exception {
		Activity menu = Start.launch();
		goPro(menu);
		MainMenuTest.answer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(MenuPrincipal.goProState);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.btn11).getVisibility());
		assertFalse(menu.getFileStreamPath("ver.dat").exists());
	}

	@Test
	public void buyingOfflineSaysSo() throws Exception {
		Activity menu = Start.launch();
		ConnectivityManager cm = (ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is what makes the purchase report that there is no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		goPro(menu);
		MainMenuTest.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("No internet connection!", ShadowToast.getTextOfLatestToast());
		assertFalse(MenuPrincipal.goProState);
	}
}
