/*
 * Supplies one titled section of 20 symbol entries, each a Composer with two empty strings and a
 * drawable resource. getAllData and getFlattenedData both go through getOneSection, which rebuilds
 * its arrays and entries on every call.
 */
package com.meltator.tattoocam;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Data source for the "Symbol designs" section
 */
public class DataSymbols {

    public static final String TAG = DataSymbols.class.getSimpleName();

    public static List<Pair<String, List<Composer>>> getAllData() {

        List<Pair<String, List<Composer>>> res = new ArrayList<>();

        // Runs once because getOneSection defines a single section; raising the bound past 1
        // throws ArrayIndexOutOfBoundsException.
        for (int i=0;i<1;i++) {
            res.add(getOneSection(i));
        }
        return res;
    }

    public static List<Composer> getFlattenedData() {
        // getFlattenedData yields the same 20 entries as section 0, but in a growable ArrayList
        // without the title.
        List<Composer> res = new ArrayList<>();
        for (int i = 0; i < 1; i++) {
            res.addAll(getOneSection(i).second);
        }
        return res;
    }

    /**
     * Index 0 is the only valid argument; the title and entry row at the same index form the pair.
     */
    public static Pair<String, List<Composer>> getOneSection(int index) {

        final String[] sectionTitles = new String[] {
                "     Symbol designs"
        };

        // Row order must match sectionTitles, since both are read with the same index.
        final Composer[][] composerGroups = new Composer[][] {
                {
                        new Composer("", "", R.drawable.smbl01),
                        new Composer("", "", R.drawable.smbl02),
                        new Composer("", "", R.drawable.smbl03),
                        new Composer("", "", R.drawable.smbl04),
                        new Composer("", "", R.drawable.smbl05),
                        new Composer("", "", R.drawable.smbl06),
                        new Composer("", "", R.drawable.smbl07),
                        new Composer("", "", R.drawable.smbl08),
                        new Composer("", "", R.drawable.smbl09),
                        new Composer("", "", R.drawable.smbl10),
                        new Composer("", "", R.drawable.smbl11),
                        new Composer("", "", R.drawable.smbl12),
                        new Composer("", "", R.drawable.smbl13),
                        new Composer("", "", R.drawable.smbl14),
                        new Composer("", "", R.drawable.smbl15),
                        new Composer("", "", R.drawable.smbl16),
                        new Composer("", "", R.drawable.smbl17),
                        new Composer("", "", R.drawable.smbl18),
                        new Composer("", "", R.drawable.smbl19),
                        new Composer("", "", R.drawable.smbl20)
                }
        };

        // The list is a fixed-size view over this call's array; resizing it throws
        // UnsupportedOperationException.
        return new Pair<>(sectionTitles[index], Arrays.asList(composerGroups[index]));
    }

}
