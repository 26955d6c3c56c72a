/*
 * Robolectric tests of the main menu: link buttons start ACTION_VIEW intents, the about dialog,
 * the share chooser, Back pressed twice to leave, and how rating and promotion prompt answers are
 * stored. settings opens the preferences file named after the package, where those prompts keep
 * their keys; answer taps a button of the latest dialog and idles the looper so the click's work
 * has finished before the test checks.
 */
package com.meltator.tattoocam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	@Test
	public void linksOpenTheirPages() throws Exception {
		Activity menu = Start.launch();
		String[][] links = {{"5", "https://www.facebook.com/ExampleStudio"},
				{"8", "market://search?q=pub:%22ExampleStudio%22"},
				{"10", "https://play.google.com/store/apps/details?id=com.examplestudio.tattoocam.inkexperience"}};
		for (String[] link : links) {
			// Ids are looked up by their name, "btn" plus the number, so the table only needs the
			// number.
			int id = menu.getResources().getIdentifier("btn" + link[0], "id", menu.getPackageName());
			Intent page = DesignCatalogueTest.click(menu, id);
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertEquals(link[1], page.getDataString());
		}
	}

	@Test
	public void aboutShowsNameIconAndClickableLinks() throws Exception {
		Activity menu = Start.launch();
		menu.findViewById(R.id.btn6).performClick();
		AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Tattoo Cam", shadowOf(about).getTitle().toString());
		assertEquals(R.drawable.icon, shadowOf(about).getIconId());
		TextView message = about.findViewById(android.R.id.message);
		// The message must be the about string resource exactly.
		assertEquals(menu.getText(R.string.about).toString(), message.getText().toString());
		// LinkMovementMethod is what makes the URL spans in the message respond to taps.
		assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
		Spanned text = (Spanned) message.getText();
		assertTrue(text.getSpans(0, text.length(), URLSpan.class).length > 0);
	}

	@Test
	public void shareOffersTheAppLink() throws Exception {
		Intent chooser = DesignCatalogueTest.click(Start.launch(), R.id.btn7);
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Tattoo Cam", share.getStringExtra(Intent.EXTRA_SUBJECT));
		// Only the package id in the link is checked, not the whole text.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.meltator.tattoocam"));
	}

	@Test
	public void backTwiceLeaves() throws Exception {
		Activity menu = Start.launch();
		menu.onBackPressed();
		assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(menu.isFinishing());
		// the first press is forgotten after two seconds
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		menu.onBackPressed();
		assertFalse(menu.isFinishing());
		menu.onBackPressed();
		assertTrue(menu.isFinishing());
	}

	static SharedPreferences settings(Activity menu) {
		// A private file named after the package, where the asserted keys are kept.
		return menu.getSharedPreferences(menu.getPackageName(), Activity.MODE_PRIVATE);
	}

	static void answer(int button) {
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		prompt.getButton(button).performClick();
		// Runs work posted by the click, such as starting an activity, before the test looks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void promptAnswersAreStored() throws Exception {
		Activity menu = Start.launch();
		// One editor serves all four prompts below.
		SharedPreferences.Editor editor = settings(menu).edit();

		AppPromo.showPromoAlert(menu, editor);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("https://play.google.com/store/apps/details?id=com.meltator.tattoocam.inkexperience",
				shadowOf(menu).getNextStartedActivity().getDataString());
		// A yes to the promotion opens its page and marks it rated.
		assertTrue(settings(menu).getBoolean("APPPROMO_RATED_CURRENT_VERSION", false));

		AppPromo.showPromoAlert(menu, editor);
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(settings(menu).getBoolean("APPPROMO_DECLINED_TO_RATE", false));
		// the promotion's answers leave the rating prompt due
		assertFalse(settings(menu).getBoolean("APPIRATER_RATED_CURRENT_VERSION", false));
		assertFalse(settings(menu).getBoolean("APPIRATER_DECLINED_TO_RATE", false));

		AppRater.showRatingAlert(menu, editor);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("https://market.android.com/details?id=com.meltator.tattoocam",
				shadowOf(menu).getNextStartedActivity().getDataString());
		assertTrue(settings(menu).getBoolean("APPIRATER_RATED_CURRENT_VERSION", false));

		// Taken before the prompt, so the stored reminder date cannot be earlier.
		long before = System.currentTimeMillis();
		AppRater.showRatingAlert(menu, editor);
		answer(AlertDialog.BUTTON_NEUTRAL);
		// The default of -1 would fail the check if the reminder date had not been stored.
		assertTrue(settings(menu).getLong("APPIRATER_REMINDER_REQUEST_DATE", -1) >= before);
	}
}
