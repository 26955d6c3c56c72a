/*
 * Draws one bitmap through a Matrix and rewrites that matrix from touch events. At the start of
 * each gesture, matrix is copied into savedMatrix, and every move resets matrix to that copy
 * before applying the whole change made since then, so small steps do not pile up errors. One
 * finger adds its displacement; two fingers scale by the ratio of their current distance to their
 * starting distance and turn by the change in the angle of the line between them, both about the
 * midpoint taken when the second finger landed.
 */
package com.meltator.tattoocam.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws a tattoo over the camera picture, centred at first: one finger drags it, two fingers
 * scale and turn it about their midpoint.
 */
public class GesturesView extends View {
	private final Bitmap image;
	private final Matrix matrix = new Matrix();
	private final Matrix savedMatrix = new Matrix();
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private boolean moved = false;
	private boolean twoFingers = false;
	private float startX, startY, midX, midY, startDistance, startAngle;

	public GesturesView(Context context, Bitmap image) {
		super(context);
		this.image = image;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (!moved) {
			// Runs only until the first touch. A 400x300 image in a 1080x1920 view is moved to
			// (340, 810).
			matrix.setTranslate((w - image.getWidth()) / 2f, (h - image.getHeight()) / 2f);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(image, matrix, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			startX = event.getX();
			startY = event.getY();
			twoFingers = false;
			moved = true;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			savedMatrix.set(matrix);
			midX = (event.getX(0) + event.getX(1)) / 2;
			midY = (event.getY(0) + event.getY(1)) / 2;
			startDistance = distance(event);
			startAngle = angle(event);
			// Fingers at the same point give a distance of 0; twoFingers then stays false, so the
			// scale below never divides by zero.
			twoFingers = startDistance > 0;
			break;
		case MotionEvent.ACTION_MOVE:
			matrix.set(savedMatrix);
			if (twoFingers && event.getPointerCount() > 1) {
				float scale = distance(event) / startDistance;
				matrix.postScale(scale, scale, midX, midY);
				// The angle is in degrees from atan2; turning the finger pair from horizontal to
				// vertical adds 90.
				matrix.postRotate(angle(event) - startAngle, midX, midY);
			} else if (!twoFingers) {
				matrix.postTranslate(event.getX() - startX, event.getY() - startY);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// the finger left on the screen drags from where the gesture ended
			savedMatrix.set(matrix);
			// Picks whichever of the first two pointers stays down: if pointer 0 lifts, pointer 1
			// is read.
			int left = event.getActionIndex() == 0 ? 1 : 0;
			startX = event.getX(left);
			startY = event.getY(left);
			twoFingers = false;
			break;
		}
		// Consuming ACTION_DOWN is what lets this view receive the MOVE and UP events that follow.
		return true;
	}

	private static float distance(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}

	private static float angle(MotionEvent event) {
		return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
	}
}
