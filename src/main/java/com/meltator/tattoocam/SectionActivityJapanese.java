/*
 * Shows DataJapanese.getAllData() in the shared list; a tap stores the index in static posicion,
 * then starts TattooCamJapanese.
 */
package com.meltator.tattoocam;

import android.content.Intent;
import android.util.Pair;

import java.util.List;

public class SectionActivityJapanese extends SectionActivity {
	static int posicion;

	@Override
	List<Pair<String, List<Composer>>> getData() {
		return DataJapanese.getAllData();
	}

	@Override
	void choose(int position) {
		posicion = position;
		startActivity(new Intent(this, TattooCamJapanese.class));
	}
}
