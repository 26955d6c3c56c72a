/*
 * Shows DataDragons.getAllData() in the shared list; a tap stores the index in static posicion,
 * then starts TattooCamDragons.
 */
package com.meltator.tattoocam;

import android.content.Intent;
import android.util.Pair;

import java.util.List;

public class SectionActivityDragons extends SectionActivity {
	static int posicion;

	@Override
	List<Pair<String, List<Composer>>> getData() {
		return DataDragons.getAllData();
	}

	@Override
	void choose(int position) {
		posicion = position;
		startActivity(new Intent(this, TattooCamDragons.class));
	}
}
