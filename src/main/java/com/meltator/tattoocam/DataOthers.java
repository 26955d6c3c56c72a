/*
 * Supplies one titled section of 41 design entries, each a Composer built from two empty strings
 * and a drawable resource. getOneSection rebuilds the title and entry arrays on every call and
 * pairs the row at the given index with its title. getAllData wraps that section in a list, and
 * getFlattenedData returns its entries without the title. No state is kept between calls, so each
 * call yields new Composer objects.
 */
package com.meltator.tattoocam;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Data source for the "Other designs" section
 */
public class DataOthers {

    /**
     * Holds the simple class name, "DataOthers".
     */
    public static final String TAG = DataOthers.class.getSimpleName();

    public static List<Pair<String, List<Composer>>> getAllData() {

        List<Pair<String, List<Composer>>> res = new ArrayList<>();

        // The bound 1 must equal the length of both arrays in getOneSection; a larger bound makes
        // getOneSection throw ArrayIndexOutOfBoundsException on the second pass.
        for (int i=0;i<1;i++) {
            res.add(getOneSection(i));
        }
        return res;
    }

    public static List<Composer> getFlattenedData() {
        // Copying into an ArrayList gives callers a growable list, unlike the fixed-size list that
        // getOneSection returns.
        List<Composer> res = new ArrayList<>();
        for (int i = 0; i < 1; i++) {
            res.addAll(getOneSection(i).second);
        }
        return res;
    }

    /**
     * Only index 0 is valid; any other index, negatives included, throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Pair<String, List<Composer>> getOneSection(int index) {

        final String[] sectionTitles = new String[] {
                "     Other designs"
        };

        // Row i holds the entries for sectionTitles[i], so both arrays must keep the same length
        // and order.
        final Composer[][] composerGroups = new Composer[][] {
                {
                    new Composer("", "", R.drawable.othr01),
                    new Composer("", "", R.drawable.othr02),
                    new Composer("", "", R.drawable.othr03),
                    new Composer("", "", R.drawable.othr04),
                    new Composer("", "", R.drawable.othr05),
                    new Composer("", "", R.drawable.othr06),
                    new Composer("", "", R.drawable.othr07),
                    new Composer("", "", R.drawable.othr08),
                    new Composer("", "", R.drawable.othr09),
                    new Composer("", "", R.drawable.othr10),
                    new Composer("", "", R.drawable.othr11),
                    new Composer("", "", R.drawable.othr12),
                    new Composer("", "", R.drawable.othr13),
                    new Composer("", "", R.drawable.othr14),
                    new Composer("", "", R.drawable.othr15),
                    new Composer("", "", R.drawable.othr16),
                    new Composer("", "", R.drawable.othr17),
                    new Composer("", "", R.drawable.othr18),
                    new Composer("", "", R.drawable.othr19),
                    new Composer("", "", R.drawable.othr20),
                    new Composer("", "", R.drawable.othr21),
                    new Composer("", "", R.drawable.othr22),
                    new Composer("", "", R.drawable.othr23),
                    new Composer("", "", R.drawable.othr24),
                    new Composer("", "", R.drawable.othr25),
                    new Composer("", "", R.drawable.othr26),
                    new Composer("", "", R.drawable.othr27),
                    new Composer("", "", R.drawable.othr28),
                    new Composer("", "", R.drawable.othr29),
                    new Composer("", "", R.drawable.othr30),
                    new Composer("", "", R.drawable.othr31),
                    new Composer("", "", R.drawable.othr32),
                    new Composer("", "", R.drawable.othr33),
                    new Composer("", "", R.drawable.othr34),
                    new Composer("", "", R.drawable.othr35),
                    new Composer("", "", R.drawable.othr36),
                    new Composer("", "", R.drawable.othr37),
                    new Composer("", "", R.drawable.othr38),
                    new Composer("", "", R.drawable.othr39),
                    new Composer("", "", R.drawable.othr40),
                    new Composer("", "", R.drawable.othr41)
                }
        };

        // Arrays.asList wraps the row without copying, so the list is fixed-size: add or remove
        // throws UnsupportedOperationException, while set writes through to this call's array
        // only.
        return new Pair<>(sectionTitles[index], Arrays.asList(composerGroups[index]));
    }

}
