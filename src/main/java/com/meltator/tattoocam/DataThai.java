/*
 * Supplies one titled section of 10 Thai design entries, each a Composer with two empty strings
 * and a drawable resource. getOneSection rebuilds the data per call, and the other two methods
 * build their results from it.
 */
package com.meltator.tattoocam;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Data source for the "Thai designs" section
 */
public class DataThai {

    public static final String TAG = DataThai.class.getSimpleName();

    public static List<Pair<String, List<Composer>>> getAllData() {

        List<Pair<String, List<Composer>>> res = new ArrayList<>();

        // The bound 1 matches the single title and single entry row; a larger bound throws
        // ArrayIndexOutOfBoundsException.
        for (int i=0;i<1;i++) {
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
     * Accepts only index 0; other values throw ArrayIndexOutOfBoundsException.
     */
    public static Pair<String, List<Composer>> getOneSection(int index) {

        final String[] sectionTitles = new String[] {
                "     Thai designs"
        };

        final Composer[][] composerGroups = new Composer[][] {
                {
                    new Composer("", "", R.drawable.thai01),
                    new Composer("", "", R.drawable.thai02),
                    new Composer("", "", R.drawable.thai03),
                    new Composer("", "", R.drawable.thai04),
                    new Composer("", "", R.drawable.thai05),
                    new Composer("", "", R.drawable.thai06),
                    new Composer("", "", R.drawable.thai07),
                    new Composer("", "", R.drawable.thai08),
                    new Composer("", "", R.drawable.thai09),
                    new Composer("", "", R.drawable.thai10)
                }
        };

        // Arrays.asList gives a fixed-size list backed by this call's array, so callers cannot add
        // or remove entries.
        return new Pair<>(sectionTitles[index], Arrays.asList(composerGroups[index]));
    }

}
