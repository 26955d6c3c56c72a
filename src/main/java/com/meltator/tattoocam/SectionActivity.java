/*
 * Builds one scrolling column from getData(): each pair's text becomes a size-24 header, followed
 * by one tappable image per design. A tap passes choose the design's index within its own section,
 * so indexes restart at 0 in every section.
 */
package com.meltator.tattoocam;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * Lists a section's designs under its header; a tap hands the design's index to choose.
 */
public abstract class SectionActivity extends Activity {

	abstract List<Pair<String, List<Composer>>> getData();

	abstract void choose(int position);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		for (Pair<String, List<Composer>> section : getData()) {
			TextView header = new TextView(this);
			header.setText(section.first);
			header.setTextSize(24);
			list.addView(header);
			for (int i = 0; i < section.second.size(); i++) {
				// A final copy of i, so each listener keeps its own index; the third design of a
				// section calls choose(2).
				final int position = i;
				ImageView design = new ImageView(this);
				design.setImageResource(section.second.get(i).image);
				design.setPadding(0, 8, 0, 8);
				design.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						choose(position);
					}
				});
				list.addView(design);
			}
		}
		ScrollView scroll = new ScrollView(this);
		scroll.addView(list);
		setContentView(scroll);
	}
}
