/*
 * Supplies one titled section of 56 tribal design entries, each a Composer built from two empty
 * strings and a drawable resource. getOneSection creates the title array and the entry rows anew
 * on every call and returns the title and row at the given index as a pair. getAllData collects
 * that one section into a list, and getFlattenedData copies its entries into a list without the
 * title. No fields carry state between calls, so repeated calls return distinct Composer objects.
 */
package com.meltator.tattoocam;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Data source for the "Tribal designs" section
 */
public class DataTribal {

    /**
     * Holds the simple class name, "DataTribal".
     */
    public static final String TAG = DataTribal.class.getSimpleName();

    /**
     * Returns the sections in index order as (title, entries) pairs; here the result always has
     * one pair.
     */
    public static List<Pair<String, List<Composer>>> getAllData() {

        List<Pair<String, List<Composer>>> res = new ArrayList<>();

        // The bound 1 must equal the number of titles and entry rows in getOneSection, otherwise
        // getOneSection throws ArrayIndexOutOfBoundsException.
        for (int i=0;i<1;i++) {
          res.add(getOneSection(i));
        }
            return res;
    }

    /**
     * Drops the titles and returns every entry in section order; here that is the 56 entries of
     * section 0.
     */
    public static List<Composer> getFlattenedData() {
        // An ArrayList is used so the result can grow, unlike the fixed-size list from
        // getOneSection.
        List<Composer> res = new ArrayList<>();
        for (int i = 0; i < 1; i++) {
            res.addAll(getOneSection(i).second);
        }
        return res;
    }

    /**
     * Only index 0 is valid; any other value, negatives included, throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Pair<String, List<Composer>> getOneSection(int index) {

        // The leading spaces are part of the title string and reach callers unchanged.
        final String[] sectionTitles = new String[] {
            "     Tribal designs"
        };

        // Row i holds the entries for sectionTitles[i]; adding a section means adding a title and
        // a row at the same position and raising both loop bounds.
        final Composer[][] composerGroups = new Composer[][] {
            {
                new Composer("", "", R.drawable.trib01),
                new Composer("", "", R.drawable.trib02),
                new Composer("", "", R.drawable.trib03),
                new Composer("", "", R.drawable.trib04),
                new Composer("", "", R.drawable.trib05),
                new Composer("", "", R.drawable.trib06),
                new Composer("", "", R.drawable.trib07),
                new Composer("", "", R.drawable.trib08),
                new Composer("", "", R.drawable.trib09),
                new Composer("", "", R.drawable.trib10),
                new Composer("", "", R.drawable.trib11),
                new Composer("", "", R.drawable.trib12),
                new Composer("", "", R.drawable.trib13),
                new Composer("", "", R.drawable.trib14),
                new Composer("", "", R.drawable.trib15),
                new Composer("", "", R.drawable.trib16),
                new Composer("", "", R.drawable.trib17),
                new Composer("", "", R.drawable.trib18),
                new Composer("", "", R.drawable.trib19),
                new Composer("", "", R.drawable.trib20),
                new Composer("", "", R.drawable.trib21),
                new Composer("", "", R.drawable.trib22),
                new Composer("", "", R.drawable.trib23),
                new Composer("", "", R.drawable.trib24),
                new Composer("", "", R.drawable.trib25),
                new Composer("", "", R.drawable.trib26),
                new Composer("", "", R.drawable.trib27),
                new Composer("", "", R.drawable.trib28),
                new Composer("", "", R.drawable.trib29),
                new Composer("", "", R.drawable.trib30),
                new Composer("", "", R.drawable.trib31),
                new Composer("", "", R.drawable.trib32),
                new Composer("", "", R.drawable.trib33),
                new Composer("", "", R.drawable.trib34),
                new Composer("", "", R.drawable.trib35),
                new Composer("", "", R.drawable.trib36),
                new Composer("", "", R.drawable.trib37),
                new Composer("", "", R.drawable.trib38),
                new Composer("", "", R.drawable.trib39),
                new Composer("", "", R.drawable.trib40),
                new Composer("", "", R.drawable.trib41),
                new Composer("", "", R.drawable.trib42),
                new Composer("", "", R.drawable.trib43),
                new Composer("", "", R.drawable.trib44),
                new Composer("", "", R.drawable.trib45),
                new Composer("", "", R.drawable.trib46),
                new Composer("", "", R.drawable.trib47),
                new Composer("", "", R.drawable.trib48),
                new Composer("", "", R.drawable.trib49),
                new Composer("", "", R.drawable.trib50),
                new Composer("", "", R.drawable.trib51),
                new Composer("", "", R.drawable.trib52),
                new Composer("", "", R.drawable.trib53),
                new Composer("", "", R.drawable.trib54),
                new Composer("", "", R.drawable.trib55),
                new Composer("", "", R.drawable.trib56)
            }
        };

        // Arrays.asList wraps the row without copying, so add or remove throws
        // UnsupportedOperationException and set changes only this call's array.
        return new Pair<>(sectionTitles[index], Arrays.asList(composerGroups[index]));
    }

}
