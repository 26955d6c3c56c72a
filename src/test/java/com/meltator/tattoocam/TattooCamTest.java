package com.meltator.tattoocam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import com.meltator.tattoocam.utils.GesturesView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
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
public class TattooCamTest {
	@Test
	public void explore() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MenuTattooDesign menu = Robolectric.buildActivity(MenuTattooDesign.class).setup().get();
		menu.findViewById(R.id.button7).performClick();
		Intent toSection = shadowOf(menu).getNextStartedActivity();
		SectionActivityTribal section = Robolectric.buildActivity(SectionActivityTribal.class, toSection).setup().get();
		ViewGroup list = (ViewGroup) ((ViewGroup) section.findViewById(android.R.id.content)).getChildAt(0);
		ViewGroup ll = (ViewGroup) ((ViewGroup) list).getChildAt(0);
		ll.getChildAt(3).performClick();
		Intent toCam = shadowOf(section).getNextStartedActivity();
		TattooCamTribal cam = Robolectric.buildActivity(TattooCamTribal.class, toCam).setup().get();
		RelativeLayout root = cam.findViewById(R.id.root);
		android.view.SurfaceHolder display = new org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder() {
			@Override public android.view.Surface getSurface() { return new android.view.Surface(); }
		};
		java.lang.reflect.Field ph = TattooCamTribal.class.getDeclaredField("previewHolder"); ph.setAccessible(true); ph.set(cam, display);
		cam.surfaceCallback.surfaceChanged(display, PixelFormat.RGBA_8888, root.getWidth(), root.getHeight());
		View gestures = null;
		for (int i = 0; i < root.getChildCount(); i++) if (root.getChildAt(i) instanceof GesturesView) gestures = root.getChildAt(i);
		System.out.println("gestures " + gestures.getWidth() + "x" + gestures.getHeight());
		View galeria = (View) field(cam, "galeria");
		galeria.performClick();
		System.out.println("toast " + ShadowToast.getTextOfLatestToast());
		touch(gestures, MotionEvent.ACTION_DOWN, 160, 207);
		touch(gestures, MotionEvent.ACTION_MOVE, 100, 100);
		touch(gestures, MotionEvent.ACTION_UP, 100, 100);
		Bitmap frameBmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		frameBmp.eraseColor(Color.rgb(200, 150, 100));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		frameBmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
		final byte[] frame = out.toByteArray();
		final Camera.PictureCallback device = cam.photoCallback;
		cam.photoCallback = (data, c) -> device.onPictureTaken(frame, c);
		View foto = (View) field(cam, "foto");
		touch(foto, MotionEvent.ACTION_DOWN, 5, 5);
		touch(foto, MotionEvent.ACTION_UP, 5, 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		System.out.println("toast " + ShadowToast.getTextOfLatestToast() + " foto vis " + foto.getVisibility());
		File[] files = new File(Environment.getExternalStorageDirectory(), "Tattoo Cam").listFiles();
		for (File f : files) {
			Bitmap b = BitmapFactory.decodeFile(f.getPath());
			System.out.println(f + " " + b.getWidth() + "x" + b.getHeight());
			for (int y = 0; y < 480; y += 40) { StringBuilder sb = new StringBuilder(); for (int x = 0; x < 640; x += 20) { int px = b.getPixel(x, y); sb.append(Color.red(px) < 100 ? '#' : '.'); } System.out.println(sb); }
		}
	}

	static void touch(View v, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
