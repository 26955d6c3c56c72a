/*
 * Checks the Statistics screen against time recorded by other screens. pauseAfter sets a screen's
 * private start time back by reflection and pauses it, so the time that screen reports is known
 * exactly. openStatistics reaches the Statistics screen through the menu. The tests cover the time
 * and starts shown and shared, the case with no statistics, and stored data that no longer matches
 * its key file.
 */
package com.meltator.tattoocam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

	@Before
	public void mountStorage() {
		// Each test starts with external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Pauses a screen as if it had been shown for the given seconds. */
	static void pauseAfter(ActivityController<? extends Activity> screen, int seconds) throws Exception {
		Field time = screen.get().getClass().getDeclaredField("time");
		time.setAccessible(true);
		// The extra 200 ms keeps the elapsed time just above the whole seconds: 61 s becomes about
		// 61.2 s, which still counts as 61 whether it is cut or rounded.
		time.setLong(screen.get(), System.currentTimeMillis() - seconds * 1000L - 200);
		screen.pause();
	}

	static Statistics openStatistics(Activity menu) {
		Intent toStatistics = DesignCatalogueTest.click(menu, R.id.btn9);
		return Robolectric.buildActivity(Statistics.class, toStatistics).setup().get();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void menuAndCameraTimesAddUpWithOneStart() throws Exception {
		MenuPrincipal menu = Robolectric.buildActivity(MenuPrincipal.class).setup().get();
		// One menu screen shown 3600 s plus the tribal camera shown 61 s add to 3661 s, shown as
		// 1h:1m:1s; the menu built above is never paused and adds nothing to that total.
		pauseAfter(Robolectric.buildActivity(MenuPrincipal.class).setup(), 3600);
		pauseAfter(Robolectric.buildActivity(TattooCamTribal.class).setup(), 61);

		Statistics statistics = openStatistics(menu);
		assertEquals("1h:1m:1s", text(statistics, R.id.statsTime));
		assertEquals("1", text(statistics, R.id.statsStartGame));

		statistics.findViewById(R.id.statsShare).performClick();
		// The share button starts a chooser, and the chooser's EXTRA_INTENT holds the intent that
		// carries the text.
		Intent share = shadowOf(statistics).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String sent = share.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(sent, sent.startsWith("Time spent: 1h:1m:1s\nStarts: 1\n"));
	}

	@Test
	public void noStatisticsClosesTheScreen() {
		// The menu is only created, never shown or paused, so nothing has been recorded before
		// Statistics opens.
		Statistics statistics = openStatistics(Robolectric.buildActivity(MenuPrincipal.class).create().get());
		assertEquals("You don't have any statistics", ShadowToast.getTextOfLatestToast());
		assertTrue(statistics.isFinishing());
	}

	@Test
	public void keyAndDataOutOfStepStartAgainFromZero() throws Exception {
		ActivityController<MenuPrincipal> menu = Robolectric.buildActivity(MenuPrincipal.class).setup();
		pauseAfter(menu, 100);
		File key = new File(menu.get().getFilesDir(), "index.dat");
		// Moving the key file's modified time back 10 s puts it out of step with the data. The
		// assertion checks that the change took effect, so the 100 s already recorded are dropped
		// and only the next 7 s are shown.
		assertTrue(key.setLastModified(key.lastModified() - 10000));
		menu.resume();
		pauseAfter(menu, 7);
		assertEquals("0h:0m:7s", text(openStatistics(menu.get()), R.id.statsTime));
	}
}
