/*
 * Checks that GesturesView draws its bitmap and changes it by touch: two fingers scale and turn
 * it, and one finger drags it. touch builds multi-pointer events by hand, and drawn renders the
 * view onto a 400 x 400 bitmap to test whether a pixel is exactly red.
 */
package com.meltator.tattoocam.utils;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GesturesViewTest {

	/**
	 * xy holds x, y pairs, one per pointer; pointer ids run from 0 to count - 1 in that order.
	 */
	static void touch(View view, int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		MotionEvent event = MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	static boolean drawn(View view, int x, int y) {
		Bitmap screen = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		// The bitmap starts transparent, so only pixels covered by the bar read exactly red.
		return screen.getPixel(x, y) == Color.RED;
	}

	@Test
	public void twoFingersScaleAndTurnThenOneDrags() {
		// a bar 100 wide and 20 high, centred in a 400 x 400 view: x 150-250, y 190-210
		Bitmap bar = Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888);
		bar.eraseColor(Color.RED);
		GesturesView view = new GesturesView(RuntimeEnvironment.getApplication(), bar);
		view.layout(0, 0, 400, 400);
		assertTrue(drawn(view, 240, 200));
		assertFalse(drawn(view, 200, 120));

		// fingers on its ends move apart to twice the distance and a quarter turn
		touch(view, MotionEvent.ACTION_DOWN, 150, 200);
		// Pointer index 1 in the action bits marks the second finger as the one going down, while
		// the event carries both pointers.
		touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 200, 250, 200);
		// The distance between the fingers grows from 100 to 200 and the line between them turns
		// from level to upright. So the bar doubles to 200 x 40 and turns a quarter about its
		// unmoved centre at 200, 200.
		touch(view, MotionEvent.ACTION_MOVE, 200, 100, 200, 300);
		// now upright, 40 wide and 200 high: x 180-220, y 100-300
		assertTrue(drawn(view, 200, 120));
		assertFalse(drawn(view, 240, 200));

		// the finger left on the screen drags it on from there
		touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 100, 200, 300);
		touch(view, MotionEvent.ACTION_MOVE, 250, 100);
		assertTrue(drawn(view, 250, 120));
		assertFalse(drawn(view, 200, 120));
	}
}
