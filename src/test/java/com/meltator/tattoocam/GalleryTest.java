/*
 * Robolectric tests of the photo gallery, run with native graphics so that bitmaps hold real
 * pixels. Solid-colour JPEGs are written into the app's photo folder, the gallery is opened from
 * the main menu, and each thumbnail is told apart by its colour. One long test covers the grid
 * order, opening the pager, sharing, deleting one photo, deleting all of them, and Back leaving
 * the pager before the gallery.
 */
package com.meltator.tattoocam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
	/**
	 * One colour per written file, so a thumbnail's colour shows which file it holds.
	 */
	static final int[] COLOURS = {Color.RED, Color.GREEN, Color.BLUE};
	File folder;

	/** Mounts the storage, runs background tasks at once and returns the photo folder. */
	static File mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Background tasks run inline, so thumbnail loading is finished by the time the looper is
		// idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The folder that PhotoEdit saves into.
		return new File(Environment.getExternalStorageDirectory(), "Tattoo Cam");
	}

	@Before
	public void setUp() {
		folder = mountStorage();
	}

	static void writeJpeg(File file, int colour) throws Exception {
		// JPEG is lossy, so the colours come back close to, not equal to, these.
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		photo.eraseColor(colour);
		// The result is ignored because the folder may already exist.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
	}

	/** Opens the gallery from the main menu and lets it load its thumbnails. */
	Gallery openGallery() throws Exception {
		Intent toGallery = DesignCatalogueTest.click(Start.launch(), R.id.btn3);
		Gallery gallery = Robolectric.buildActivity(Gallery.class, toGallery).setup().get();
		// Runs posted work so the adapter has loaded its files before the test reads it.
		shadowOf(Looper.getMainLooper()).idle();
		return gallery;
	}

	static int thumbnailColour(GridView grid, int position) {
		// A null convertView makes the adapter build a fresh view.
		ImageView thumbnail = (ImageView) grid.getAdapter().getView(position, null, grid);
		// In a solid image every pixel has the same colour; (10, 10) only has to lie inside the
		// thumbnail.
		return ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(10, 10);
	}

	static void assertColour(int expected, int actual) {
		// A tolerance of 20 per channel absorbs the JPEG error.
		assertEquals(Color.red(expected), Color.red(actual), 20);
		assertEquals(Color.green(expected), Color.green(actual), 20);
		assertEquals(Color.blue(expected), Color.blue(actual), 20);
	}

	@Test
	public void emptyFolderHasNoGallery() throws Exception {
		// With an empty folder the menu starts nothing and shows a toast instead.
		assertNull(DesignCatalogueTest.click(Start.launch(), R.id.btn3));
		assertEquals("No photos yet!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void gridPagerShareAndDelete() throws Exception {
		for (int i = 0; i < 3; i++) {
			// Files Inkwell1000 to Inkwell1002 get red, green and blue.
			writeJpeg(new File(folder, "Inkwell" + (1000 + i) + ".jpg"), COLOURS[i]);
		}
		Gallery gallery = openGallery();
		GridView grid = gallery.findViewById(R.id.gridview);
		assertEquals(3, grid.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			// The grid is expected to list them in reverse: position 0 is blue, position 2 is red.
			assertColour(COLOURS[2 - i], thumbnailColour(grid, i));
		}

		// a tap opens the pager on that photo; its menu shares it, then deletes it
		grid.performItemClick(null, 1, 1);
		View pager = gallery.findViewById(R.id.pager);
		assertEquals(View.VISIBLE, pager.getVisibility());
		shadowOf(gallery).clickMenuItem(R.id.sharePhoto);
		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		// The share intent is wrapped inside a chooser as its EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(new File(folder, "Inkwell1001.jpg")), share.getParcelableExtra(Intent.EXTRA_STREAM));

		shadowOf(gallery).clickMenuItem(R.id.deletePhoto);
		MainMenuTest.answer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(folder, "Inkwell1001.jpg").exists());
		assertEquals(2, folder.listFiles().length);
		assertEquals(2, grid.getAdapter().getCount());
		// The remaining photos keep their order, blue then red, and the pager is hidden again.
		assertColour(COLOURS[2], thumbnailColour(grid, 0));
		assertColour(COLOURS[0], thumbnailColour(grid, 1));
		assertEquals(View.INVISIBLE, pager.getVisibility());

		// Back leaves the pager, then the gallery
		grid.performItemClick(null, 0, 0);
		// With the pager open, Back only hides it and leaves the gallery running.
		gallery.onBackPressed();
		assertEquals(View.INVISIBLE, pager.getVisibility());
		assertFalse(gallery.isFinishing());

		shadowOf(gallery).clickMenuItem(R.id.deleteAllPhotos);
		MainMenuTest.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, folder.listFiles().length);
		assertEquals(0, grid.getAdapter().getCount());
		// With the pager hidden, Back finishes the gallery.
		gallery.onBackPressed();
		assertTrue(gallery.isFinishing());
	}
}
