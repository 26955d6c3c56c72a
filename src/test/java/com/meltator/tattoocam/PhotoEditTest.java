/*
 * Robolectric tests that open PhotoEdit from btn4 on the main menu, capture its request for an
 * image, and answer it. A picked JPEG from the cache folder is shown under the design and saved
 * through the last button; a cancelled pick closes the screen. Native graphics give real pixels
 * for checking the saved picture.
 */
package com.meltator.tattoocam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditTest {

	/** Opens photo edit from the main menu; returns it with its request for a picture. */
	static PhotoEdit openPhotoEdit(ShadowActivity.IntentForResult[] pick) throws Exception {
		Intent toPhotoEdit = DesignCatalogueTest.click(Start.launch(), R.id.btn4);
		PhotoEdit edit = Robolectric.buildActivity(PhotoEdit.class, toPhotoEdit).setup().get();
		pick[0] = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals("image/*", pick[0].intent.getType());
		return edit;
	}

	@Test
	public void savesThePickedPhotoWithTheTattoo() throws Exception {
		ShadowActivity.IntentForResult[] pick = new ShadowActivity.IntentForResult[1];
		PhotoEdit edit = openPhotoEdit(pick);
		File photo = new File(edit.getCacheDir(), "picked.jpg");
		GalleryTest.writeJpeg(photo, Color.rgb(200, 150, 100));
		// Delivers the result to onActivityResult as the answer to the captured request.
		shadowOf(edit).receiveResult(pick[0].intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// Idling lets the new screen lay out, so root has a size when it is saved.
		shadowOf(Looper.getMainLooper()).idle();

		ViewGroup root = (ViewGroup) ((ViewGroup) edit.findViewById(android.R.id.content)).getChildAt(0);
		// The save button is root's last child because it is added last.
		View foto = root.getChildAt(root.getChildCount() - 1);
		foto.performClick();
		assertEquals("Tattoo saved", ShadowToast.getTextOfLatestToast());
		File[] saved = new File(android.os.Environment.getExternalStorageDirectory(), "Tattoo Cam").listFiles();
		// Exactly one file is expected, so the folder must start empty.
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".jpg"));
		Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
		// The saved bitmap has root's size, so root's centre is the picture's centre.
		int cx = root.getWidth() / 2, cy = root.getHeight() / 2;
		// the tribal design (a light grey disc) is centred; the photo fills the width around it
		GalleryTest.assertColour(Color.rgb(0xBD, 0xBD, 0xBD), picture.getPixel(cx, cy - 40));
		// The offsets assume that the design's drawn size covers 40 pixels above the centre but
		// not 90 below it.
		GalleryTest.assertColour(Color.rgb(200, 150, 100), picture.getPixel(cx, cy + 90));
	}

	@Test
	public void cancelledPickClosesTheScreen() throws Exception {
		ShadowActivity.IntentForResult[] pick = new ShadowActivity.IntentForResult[1];
		PhotoEdit edit = openPhotoEdit(pick);
		shadowOf(edit).receiveResult(pick[0].intent, Activity.RESULT_CANCELED, null);
		// A cancelled pick finishes the activity at once, without building its screen.
		assertTrue(edit.isFinishing());
	}
}
