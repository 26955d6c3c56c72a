/*
 * Asks the system for any image as soon as it is created, and builds its screen only once the
 * answer comes back; a cancelled, unreadable or undecodable pick closes it instead. A good pick
 * fills one RelativeLayout, under a GesturesView holding the design that
 * SectionActivityTribal.posicion indexes in DataTribal's flattened list, with a back button at the
 * left edge and a save button at the right. Saving hides both buttons, draws the whole layout into
 * a bitmap and writes it as a JPEG.
 */
package com.meltator.tattoocam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.meltator.tattoocam.utils.GesturesView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

/**
 * Lays the tribal design chosen last over a stored photo that the user picks, and saves what is
 * on screen into the photo folder, as the cameras do with the live picture.
 */
public class PhotoEdit extends Activity {
	private static final int PICK_PHOTO = 1;
	private Button foto, back;
	private RelativeLayout root;
	/**
	 * Set when the activity object is made; GalleryTest and PhotoEditTest look for files in this
	 * same folder.
	 */
	private String mScreenshotPath = Environment.getExternalStorageDirectory()
			+ "/Tattoo Cam";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
		pick.setType("image/*");
		// No content view is set here, so the screen stays empty until onActivityResult receives
		// the pick.
		startActivityForResult(pick, PICK_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bitmap photo = null;
		// A cancelled pick arrives with RESULT_CANCELED and null data, so photo stays null and the
		// screen closes.
		if (resultCode == RESULT_OK && data != null) {
			try {
				InputStream is = getContentResolver().openInputStream(data.getData());
				// decodeStream returns null for data that is not an image, which also leads to the
				// finish below.
				photo = BitmapFactory.decodeStream(is);
				is.close();
			} catch (IOException e) {
			}
		}
		if (photo == null) {
			finish();
			return;
		}
		root = new RelativeLayout(this);
		ImageView photoView = new ImageView(this);
		photoView.setImageBitmap(photo);
		root.addView(photoView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));

		// posicion is a static int, so it is 0 until the tribal list stores a tap; it must be a
		// valid index in the flattened list.
		Bitmap tattooImage = BitmapFactory.decodeResource(getResources(),
				DataTribal.getFlattenedData().get(SectionActivityTribal.posicion).image);
		// Children draw in the order they are added: the photo, then the design, then the two
		// buttons on top.
		root.addView(new GesturesView(this, tattooImage), new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));

		back = addButton(R.drawable.undo, RelativeLayout.ALIGN_PARENT_LEFT);
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		foto = addButton(R.drawable.foto_button, RelativeLayout.ALIGN_PARENT_RIGHT);
		foto.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				savePhoto();
			}
		});
		setContentView(root);
	}

	/**
	 * Adds the button to root as a side effect, so root must already exist; the caller attaches
	 * the listener.
	 */
	private Button addButton(int background, int side) {
		Button button = new Button(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		params.addRule(side);
		button.setLayoutParams(params);
		button.setPadding(5, 5, 5, 5);
		button.setBackgroundResource(background);
		root.addView(button);
		return button;
	}

	private void savePhoto() {
		// the buttons are left out of the saved picture
		foto.setVisibility(View.GONE);
		back.setVisibility(View.GONE);
		// Uses the laid-out size of root, which is known once the screen has been shown and the
		// button tapped.
		Bitmap finalImage = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(finalImage));
		foto.setVisibility(View.VISIBLE);
		back.setVisibility(View.VISIBLE);

		File folder = new File(mScreenshotPath);
		// If the folder neither exists nor can be made, nothing is written and no toast appears.
		if (folder.exists() || folder.mkdirs()) {
			try {
				// The current time in milliseconds keeps the names of successive saves apart.
				OutputStream os = new FileOutputStream(new File(folder, "TattooEdit"
						+ Calendar.getInstance().getTimeInMillis() + ".jpg"));
				finalImage.compress(Bitmap.CompressFormat.JPEG, 100, os);
				os.close();
				Toast.makeText(this, "Tattoo saved", Toast.LENGTH_SHORT).show();
			} catch (IOException e) {
			}
		}
	}
}
