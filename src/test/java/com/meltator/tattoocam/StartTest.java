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

	static int uses(Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
		return prefs.getInt("APPIRATER_USE_COUNT", 0);
	}

	@Test
	public void launcherShowsTheMainMenuAndCountsAStartAndAUse() throws Exception {
		Activity first = Start.launch();
		int usesAfterFirst = uses(first);
		Activity menu = Start.launch();

		assertTrue(menu instanceof MenuPrincipal);
		int[] buttons = {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6,
				R.id.btn7, R.id.btn8, R.id.btn9, R.id.btn10, R.id.btn11};
		for (int id : buttons) {
			assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
		}
		assertTrue(menu.findViewById(R.id.adView) instanceof AdView);
		assertEquals(1, MenuPrincipal.startgame);
		// AppPromo and AppRater each count the start as a use, in the settings they share
		assertEquals(usesAfterFirst + 2, uses(menu));
	}
}
