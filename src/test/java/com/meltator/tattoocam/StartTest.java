/*
 * A Robolectric test that launches the app twice. It keeps the counters left by the first launch,
 * then checks that the second shows MenuPrincipal with all eleven buttons visible and an ad view,
 * sets startgame to 1, raises both use counters by one and keeps the first-use date.
 */
package com.meltator.tattoocam;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import com.google.android.gms.ads.AdView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsTheMainMenuAndCountsAStartAndAUse() throws Exception {
		SharedPreferences first = MainMenuTest.settings(Start.launch());
		// The values after the first launch are the baseline, so the test does not depend on what
		// ran before it.
		int usesAfterFirst = first.getInt("APPIRATER_USE_COUNT", 0);
		int promoUsesAfterFirst = first.getInt("APPPROMO_USE_COUNT", 0);
		long firstUse = first.getLong("APPIRATER_FIRST_USE_DATE", -1);
		Activity menu = Start.launch();

		assertTrue(menu instanceof MenuPrincipal);
		int[] buttons = {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6,
				R.id.btn7, R.id.btn8, R.id.btn9, R.id.btn10, R.id.btn11};
		for (int id : buttons) {
			assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
		}
		assertTrue(menu.findViewById(R.id.adView) instanceof AdView);
		// startgame is expected to be 1 after the second launch as well.
		assertEquals(1, MenuPrincipal.startgame);
		// AppRater and AppPromo each count the start as a use, under their own keys
		SharedPreferences settings = MainMenuTest.settings(menu);
		assertEquals(usesAfterFirst + 1, settings.getInt("APPIRATER_USE_COUNT", 0));
		assertEquals(promoUsesAfterFirst + 1, settings.getInt("APPPROMO_USE_COUNT", 0));
		// and keep the date of the first use
		assertTrue(firstUse > 0);
		assertEquals(firstUse, settings.getLong("APPIRATER_FIRST_USE_DATE", -1));
	}
}
