/*
 * Robolectric tests that walk from the design menu through each section list to its camera screen.
 * click taps a view by id and returns the next intent that activity started; chooseDesign builds
 * the section activity from the menu's intent, finds its list inside the content frame, and taps
 * one design image. The table test checks every section's target camera and its static posicion
 * after a tap on the third design.
 */
package com.meltator.tattoocam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DesignCatalogueTest {

	static Intent click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Robolectric returns null when nothing was started; GalleryTest relies on that.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Opens a section from the design menu and taps one of its designs; returns the camera's intent. */
	static Intent chooseDesign(int sectionButton, Class<? extends SectionActivity> section, int design) {
		MenuTattooDesign menu = Robolectric.buildActivity(MenuTattooDesign.class).setup().get();
		Intent toSection = click(menu, sectionButton);
		assertEquals(section.getName(), toSection.getComponent().getClassName());
		SectionActivity list = Robolectric.buildActivity(section, toSection).setup().get();
		// The content frame's first child is the ScrollView; its first child is the list of
		// headers and images.
		ViewGroup designs = (ViewGroup) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		designs = (ViewGroup) designs.getChildAt(0);
		// Child 0 of the list must be the header of the first section.
		assertEquals(list.getData().get(0).first, ((TextView) designs.getChildAt(0)).getText().toString());
		// The offset of 1 skips that header, so this reaches designs of the first section only;
		// design 2 is child 3.
		designs.getChildAt(1 + design).performClick();
		return shadowOf(list).getNextStartedActivity();
	}

	@Test
	public void eachSectionHandsItsThirdDesignToItsCamera() throws Exception {
		Object[][] sections = {
				{R.id.button1, SectionActivityAnimals.class, TattooCamAnimals.class},
				{R.id.button2, SectionActivityDragons.class, TattooCamDragons.class},
				{R.id.button3, SectionActivityJapanese.class, TattooCamJapanese.class},
				{R.id.button4, SectionActivityMixed.class, TattooCamMixed.class},
				{R.id.button5, SectionActivitySymbols.class, TattooCamSymbols.class},
				{R.id.button6, SectionActivityThai.class, TattooCamThai.class},
				{R.id.button7, SectionActivityTribal.class, TattooCamTribal.class},
				{R.id.button8, SectionActivityOthers.class, TattooCamOthers.class}};
		for (Object[] s : sections) {
			@SuppressWarnings("unchecked")
			Class<? extends SectionActivity> section = (Class<? extends SectionActivity>) s[1];
			Intent toCamera = chooseDesign((Integer) s[0], section, 2);
			assertEquals(((Class<?>) s[2]).getName(), toCamera.getComponent().getClassName());
			// Each subclass declares its own static posicion, so the field is read by reflection
			// on that exact class.
			assertEquals(2, section.getDeclaredField("posicion").getInt(null));
		}
	}

	@Test
	public void tattooButtonOpensTheTribalCamera() throws Exception {
		// btn1 on the main menu goes straight to the tribal camera.
		Intent toCamera = click(Start.launch(), R.id.btn1);
		assertEquals(TattooCamTribal.class.getName(), toCamera.getComponent().getClassName());
	}
}
