/*
 * Builds the Japanese designs, one headed section of 12 Composer entries from drawables jpns01 to
 * jpns12, and hands it out as a section list or as a flat list, both through getOneSection.
 */
package com.meltator.tattoocam;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataJapanese {

    public static final String TAG = DataJapanese.class.getSimpleName();

    public static List<Pair<String, List<Composer>>> getAllData() {
        List<Pair<String, List<Composer>>> res = new ArrayList<Pair<String, List<Composer>>>();

        // The bound 1 must match the one header and one row in getOneSection.
        for (int i = 0; i < 1; i++) {
            res.add(getOneSection(i));
        }
        return res;
    }

    public static List<Composer> getFlattenedData() {
        List<Composer> res = new ArrayList<>();

        for (int i = 0; i < 1; i++) {
            res.addAll(getOneSection(i).second);
        }
        return res;
    }

    /**
     * Only index 0 exists; any larger index throws ArrayIndexOutOfBoundsException.
     */
    public static Pair<String, List<Composer>> getOneSection(int index) {
        String[] headers = {"     Japanese designs"};
        Composer[][] dataSet = {
                {new Composer("", "", R.drawable.jpns01),
				new Composer("", "", R.drawable.jpns02),
				new Composer("", "", R.drawable.jpns03),
				new Composer("", "", R.drawable.jpns04),
				new Composer("", "", R.drawable.jpns05),
				new Composer("", "", R.drawable.jpns06),
				new Composer("", "", R.drawable.jpns07),
				new Composer("", "", R.drawable.jpns08),
				new Composer("", "", R.drawable.jpns09),
				new Composer("", "", R.drawable.jpns10),
				new Composer("", "", R.drawable.jpns11),
				new Composer("", "", R.drawable.jpns12)}
        };
        // Pairs the header with a fixed-size list view of the row, both freshly built on each
        // call.
        return new Pair<>(headers[index], Arrays.asList(dataSet[index]));
    }
}
