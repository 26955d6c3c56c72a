/*
 * Drives every camera screen, each reached through its section, under Robolectric with native
 * graphics. openCamera opens a design's camera and gives it a fake display by setting its private
 * previewHolder and calling its surface callback. shoot swaps the camera's picture callback, so
 * touching the shutter delivers a known 1600 x 1200 frame in one colour. The tests then read the
 * saved file in the photo folder and check where the tattoo landed, the torch and gallery buttons,
 * saving after the screen is gone or when the folder can't be written, and sound pool and banner
 * handling across lifecycle changes.
 */
package com.meltator.tattoocam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import com.meltator.tattoocam.utils.GesturesView;
import java.io.ByteArrayOutputStream;
import com.google.android.gms.ads.AdView;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TattooCamTest {
	/**
	 * Every test frame is this one colour, so any photo pixel away from the tattoo must match it.
	 */
	static final int FRAME = Color.rgb(200, 150, 100);
	/**
	 * Pairs of a menu button id and the section it opens; index 6 is the tribal section.
	 */
	static final Object[][] CAMERAS = {
			{R.id.button1, SectionActivityAnimals.class}, {R.id.button2, SectionActivityDragons.class},
			{R.id.button3, SectionActivityJapanese.class}, {R.id.button4, SectionActivityMixed.class},
			{R.id.button5, SectionActivitySymbols.class}, {R.id.button6, SectionActivityThai.class},
			{R.id.button7, SectionActivityTribal.class}, {R.id.button8, SectionActivityOthers.class}};
	/**
	 * The photo folder. A successful save leaves exactly one file here, and each loop deletes it
	 * so the next count starts from empty.
	 */
	File folder;

	@Before
	public void setUp() {
		folder = GalleryTest.mountStorage();
	}

	/**
	 * getDeclaredField searches only the object's own class, so the field must be declared in the
	 * concrete camera class and not in a superclass.
	 */
	static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static void touch(View v, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Opens the camera on a design chosen in its section, with the display that a phone gives it. */
	@SuppressWarnings("unchecked")
	static ActivityController<? extends Activity> openCamera(Object[] sectionButtonAndSection) throws Exception {
		// The intent that choosing a design produces names the camera class, so this one helper
		// can open all eight cameras.
		Intent toCamera = DesignCatalogueTest.chooseDesign((Integer) sectionButtonAndSection[0],
				(Class<? extends SectionActivity>) sectionButtonAndSection[1], 2);
		Class<? extends Activity> camera = (Class<? extends Activity>) Class.forName(toCamera.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(camera, toCamera).setup();
		Activity cam = controller.get();
		View root = cam.findViewById(R.id.root);
		// getSurface is overridden to hand back a new Surface object in place of what the fake
		// holder gives.
		SurfaceHolder display = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Surface getSurface() {
				return new Surface();
			}
		};
		// The holder is set before surfaceChanged is called, so the camera works against this
		// display; the size passed is that of the laid-out root, which fills the screen.
		Field holder = camera.getDeclaredField("previewHolder");
		holder.setAccessible(true);
		holder.set(cam, display);
		((SurfaceHolder.Callback) field(cam, "surfaceCallback")).surfaceChanged(display, PixelFormat.RGBA_8888, root.getWidth(), root.getHeight());
		return controller;
	}

	/** Presses and releases the shutter; the camera hands over a real frame. */
	static View shoot(Activity cam) throws Exception {
		final byte[] frame = frame();
		Field callback = cam.getClass().getDeclaredField("photoCallback");
		callback.setAccessible(true);
		final Camera.PictureCallback device = (Camera.PictureCallback) callback.get(cam);
		// The wrapper drops whatever data the camera gives and passes the known frame to the
		// original callback; it must be in place before the shutter is touched below.
		callback.set(cam, (Camera.PictureCallback) (data, camera) -> device.onPictureTaken(frame, camera));
		View foto = (View) field(cam, "foto");
		touch(foto, MotionEvent.ACTION_DOWN, 5, 5);
		touch(foto, MotionEvent.ACTION_UP, 5, 5);
		return foto;
	}

	/** The picture that the camera hands over: larger than asked for, as many cameras give. */
	static byte[] frame() {
		Bitmap picture = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
		picture.eraseColor(FRAME);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	@Test
	public void eachCameraSavesThePhotoWithTheTattooWhereItWasDragged() throws Exception {
		for (Object[] c : CAMERAS) {
			Activity cam = openCamera(c).get();
			String name = cam.getClass().getSimpleName();
			ViewGroup root = cam.findViewById(R.id.root);
			View tattoo = null;
			for (int i = 0; i < root.getChildCount(); i++) {
				// The last GesturesView among the root's children is the tattoo that gets dragged.
				if (root.getChildAt(i) instanceof GesturesView) tattoo = root.getChildAt(i);
			}
			// centred at first; one finger drags it 60 left and 107 up
			float cx = root.getWidth() / 2f, cy = root.getHeight() / 2f;
			touch(tattoo, MotionEvent.ACTION_DOWN, cx, cy);
			touch(tattoo, MotionEvent.ACTION_MOVE, cx - 60, cy - 107);
			touch(tattoo, MotionEvent.ACTION_UP, cx - 60, cy - 107);

			View foto = shoot(cam);
			// The shutter stays hidden while the photo is being saved; 600 ms of main looper time
			// let the save finish, after which the toast shows and the shutter is back.
			assertEquals(name, View.GONE, foto.getVisibility());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			assertEquals(name, "Tattoo saved", ShadowToast.getTextOfLatestToast());
			assertEquals(name, View.VISIBLE, foto.getVisibility());

			File[] saved = folder.listFiles();
			assertEquals(name, 1, saved.length);
			Bitmap photo = BitmapFactory.decodeFile(saved[0].getPath());
			assertTrue(name, saved[0].delete());
			// Screen-to-photo scale: with a 1600 x 1200 photo and a 400 x 300 root, sx and sy
			// would both be 4.
			float sx = (float) photo.getWidth() / root.getWidth(), sy = (float) photo.getHeight() / root.getHeight();
			// the design's own colour 40 below its top edge, where it was dragged to
			int design = ((Bitmap) field(cam, "tattooImage")).getPixel(64, 40);
			// The design's top edge starts at cy - 64 and the drag lifts it by 107, so top is cy -
			// 171. The point checked is 40 below that edge on the dragged centre column cx - 60,
			// scaled into the photo.
			float top = cy - 64 - 107;
			GalleryTest.assertColour(design, photo.getPixel((int) ((cx - 60) * sx), (int) ((top + 40) * sy)));
			// the frame where the design was before the drag, and far from it
			GalleryTest.assertColour(FRAME, photo.getPixel((int) (cx * sx), (int) ((cy + 40) * sy)));
			GalleryTest.assertColour(FRAME, photo.getPixel(photo.getWidth() - 10, photo.getHeight() - 10));
		}
	}

	@Test
	public void ledTogglesTheTorchAndGalleryWantsPhotos() throws Exception {
		Activity cam = openCamera(CAMERAS[6]).get();
		View led = (View) field(cam, "led");
		Camera camera = (Camera) field(cam, "camera");
		led.performClick();
		// Each click on led switches the flash mode between torch and off.
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		led.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

		((View) field(cam, "galeria")).performClick();
		// With the folder empty, the gallery button shows a toast and starts no activity.
		assertEquals("No photos yet!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(cam).getNextStartedActivity());
	}

	@Test
	public void thePhotoIsSavedWhenTheUserLeavesAtOnceAndAFailedSaveSaysSo() throws Exception {
		for (Object[] c : CAMERAS) {
			ActivityController<? extends Activity> controller = openCamera(c);
			String name = controller.get().getClass().getSimpleName();
			// the save still runs when the user has already left the screen
			List<Runnable> saves = new ArrayList<>();
			// AsyncTask background work is queued in saves instead of being run, so the screen can
			// be torn down before the save begins.
			ShadowPausedAsyncTask.overrideExecutor(saves::add);
			shoot(controller.get());
			controller.pause().stop().destroy();
			// The executor is set to run tasks at once before the queued save runs, so every later
			// save in this test runs inline. Idling the main looper then delivers the save's
			// result after the screen has been destroyed.
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			saves.get(0).run();
			shadowOf(Looper.getMainLooper()).idle();
			File[] saved = folder.listFiles();
			assertEquals(name, 1, saved.length);
			assertNotNull(name, BitmapFactory.decodeFile(saved[0].getPath()));
			assertTrue(name, saved[0].delete());
		}
		// a file where the photo folder should be: nothing can be written there
		assertTrue(folder.delete());
		new FileOutputStream(folder).close();
		for (Object[] c : CAMERAS) {
			Activity cam = openCamera(c).get();
			shoot(cam);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			assertEquals(cam.getClass().getSimpleName(), "Fail to save!", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void eachResumeShowsOneBannerAndEachStartReleasesTheEarlierSoundPool() throws Exception {
		// android.media.PlayerBase keeps the pool's state in mState; the test takes 0 as released
		// and any other value as live.
		Field state = Class.forName("android.media.PlayerBase").getDeclaredField("mState");
		state.setAccessible(true);
		for (Object[] c : CAMERAS) {
			ActivityController<? extends Activity> controller = openCamera(c);
			Activity cam = controller.get();
			String name = cam.getClass().getSimpleName();
			Object firstPool = field(cam, "soundPool");
			// A full stop and restart, then a plain pause and resume, give the screen three
			// resumes counting setup. The pool must be new after the restart, the first pool
			// released, and root must still hold exactly one AdView.
			controller.pause().stop().restart().resume();
			controller.pause().resume();
			assertNotSame(name, firstPool, field(cam, "soundPool"));
			assertEquals(name, 0, state.getInt(firstPool)); // released
			assertNotEquals(name, 0, state.getInt(field(cam, "soundPool")));
			ViewGroup root = cam.findViewById(R.id.root);
			int banners = 0;
			for (int i = 0; i < root.getChildCount(); i++) {
				if (root.getChildAt(i) instanceof AdView) banners++;
			}
			assertEquals(name, 1, banners);
		}
	}
}
