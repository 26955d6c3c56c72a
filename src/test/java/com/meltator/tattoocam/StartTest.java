package com.meltator.tattoocam;

import static org.junit.Assert.*;

import android.os.Environment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<MenuPrincipal> c = Robolectric.buildActivity(MenuPrincipal.class).setup();
		assertNotNull(c.get().findViewById(R.id.btn11));
	}
}
