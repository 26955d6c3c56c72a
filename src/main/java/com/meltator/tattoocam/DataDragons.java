/*
 * Builds the dragon designs as a single headed section of 31 Composer entries from drawable
 * resources. getAllData returns it as a list of sections and getFlattenedData as a flat list, and
 * both read it through getOneSection.
 */
package com.meltator.tattoocam;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataDragons {

    public static final String TAG = DataDragons.class.getSimpleName();

    public static List<Pair<String, List<Composer>>> getAllData() {
        List<Pair<String, List<Composer>>> res = new ArrayList<Pair<String, List<Composer>>>();

        // One pass, because getOneSection has one header and one row; this bound must grow
        // together with both arrays and with the loop in getFlattenedData.
        for (int i = 0; i < 1; i++) {
            res.add(getOneSection(i));
        }
        return res;
    }

    public static List<Composer> getFlattenedData() {
        List<Composer> res = new ArrayList<>();

        // Gives 31 entries, drgn01 through drgn31, in array order.
        for (int i = 0; i < 1; i++) {
            res.addAll(getOneSection(i).second);
        }
        return res;
    }

    /**
     * The arrays are rebuilt on every call, and an index other than 0 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Pair<String, List<Composer>> getOneSection(int index) {
        String[] headers = {"     Dragon designs"};
        Composer[][] dataSet = {
                {new Composer("", "", R.drawable.drgn01),
						new Composer("", "", R.drawable.drgn02),
						new Composer("", "", R.drawable.drgn03),
						new Composer("", "", R.drawable.drgn04),
						new Composer("", "", R.drawable.drgn05),
						new Composer("", "", R.drawable.drgn06),
						new Composer("", "", R.drawable.drgn07),
						new Composer("", "", R.drawable.drgn08),
						new Composer("", "", R.drawable.drgn09),
						new Composer("", "", R.drawable.drgn10),
						new Composer("", "", R.drawable.drgn11),
						new Composer("", "", R.drawable.drgn12),
						new Composer("", "", R.drawable.drgn13),
						new Composer("", "", R.drawable.drgn14),
						new Composer("", "", R.drawable.drgn15),
						new Composer("", "", R.drawable.drgn16),
						new Composer("", "", R.drawable.drgn17),
						new Composer("", "", R.drawable.drgn18),
						new Composer("", "", R.drawable.drgn19),
						new Composer("", "", R.drawable.drgn20),
						new Composer("", "", R.drawable.drgn21),
						new Composer("", "", R.drawable.drgn22),
						new Composer("", "", R.drawable.drgn23),
						new Composer("", "", R.drawable.drgn24),
						new Composer("", "", R.drawable.drgn25),
						new Composer("", "", R.drawable.drgn26),
						new Composer("", "", R.drawable.drgn27),
						new Composer("", "", R.drawable.drgn28),
						new Composer("", "", R.drawable.drgn29),
						new Composer("", "", R.drawable.drgn30),
						new Composer("", "", R.drawable.drgn31)}
        };
        // The returned list is fixed-size and backed by a new array, so callers cannot add to it,
        // and a set on it changes only this call's copy.
        return new Pair<>(headers[index], Arrays.asList(dataSet[index]));
    }
}
