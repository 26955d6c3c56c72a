/*
 * Supplies the animal designs as one titled section of Composer entries built from drawable
 * resources. getOneSection(0) builds the header and the list, getAllData wraps that as a
 * one-element list of sections, and getFlattenedData keeps only the entries. Every call rebuilds
 * the arrays, so no state is kept between calls.
 */
package com.meltator.tattoocam;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataAnimals {

    public static final String TAG = DataAnimals.class.getSimpleName();

    public static List<Pair<String, List<Composer>>> getAllData() {
        List<Pair<String, List<Composer>>> res = new ArrayList<Pair<String, List<Composer>>>();

        // The bound 1 equals the number of headers and rows in getOneSection. Adding a section
        // means adding a header and a row at the same index and raising this bound and the one in
        // getFlattenedData, or the new section is skipped.
        for (int i = 0; i < 1; i++) {
            res.add(getOneSection(i));
        }
        return res;
    }

    public static List<Composer> getFlattenedData() {
        List<Composer> res = new ArrayList<>();

        // With one section of 50 entries, the result holds 50 Composers in array order, anml01 to
        // anml50, with the header dropped.
        for (int i = 0; i < 1; i++) {
            res.addAll(getOneSection(i).second);
        }
        return res;
    }

    /**
     * Only index 0 is valid; any other index throws ArrayIndexOutOfBoundsException at
     * headers[index].
     */
    public static Pair<String, List<Composer>> getOneSection(int index) {
        // The leading spaces are kept in the returned header string.
        String[] headers = {"     Animal designs"};
        Composer[][] dataSet = {
                {new Composer("", "", R.drawable.anml01),
						new Composer("", "", R.drawable.anml02),
						new Composer("", "", R.drawable.anml03),
						new Composer("", "", R.drawable.anml04),
						new Composer("", "", R.drawable.anml05),
						new Composer("", "", R.drawable.anml06),
						new Composer("", "", R.drawable.anml07),
						new Composer("", "", R.drawable.anml08),
						new Composer("", "", R.drawable.anml09),
						new Composer("", "", R.drawable.anml10),
						new Composer("", "", R.drawable.anml11),
						new Composer("", "", R.drawable.anml12),
						new Composer("", "", R.drawable.anml13),
						new Composer("", "", R.drawable.anml14),
						new Composer("", "", R.drawable.anml15),
						new Composer("", "", R.drawable.anml16),
						new Composer("", "", R.drawable.anml17),
						new Composer("", "", R.drawable.anml18),
						new Composer("", "", R.drawable.anml19),
						new Composer("", "", R.drawable.anml20),
						new Composer("", "", R.drawable.anml21),
						new Composer("", "", R.drawable.anml22),
						new Composer("", "", R.drawable.anml23),
						new Composer("", "", R.drawable.anml24),
						new Composer("", "", R.drawable.anml25),
						new Composer("", "", R.drawable.anml26),
						new Composer("", "", R.drawable.anml27),
						new Composer("", "", R.drawable.anml28),
						new Composer("", "", R.drawable.anml29),
						new Composer("", "", R.drawable.anml30),
						new Composer("", "", R.drawable.anml31),
						new Composer("", "", R.drawable.anml32),
						new Composer("", "", R.drawable.anml33),
						new Composer("", "", R.drawable.anml34),
						new Composer("", "", R.drawable.anml35),
						new Composer("", "", R.drawable.anml36),
						new Composer("", "", R.drawable.anml37),
						new Composer("", "", R.drawable.anml38),
						new Composer("", "", R.drawable.anml39),
						new Composer("", "", R.drawable.anml40),
						new Composer("", "", R.drawable.anml41),
						new Composer("", "", R.drawable.anml42),
						new Composer("", "", R.drawable.anml43),
						new Composer("", "", R.drawable.anml44),
						new Composer("", "", R.drawable.anml45),
						new Composer("", "", R.drawable.anml46),
						new Composer("", "", R.drawable.anml47),
						new Composer("", "", R.drawable.anml48),
						new Composer("", "", R.drawable.anml49),
						new Composer("", "", R.drawable.anml50)}
        };
        // Arrays.asList gives a fixed-size list backed by this call's new row array, so add or
        // remove on it throws, while getFlattenedData copies the entries into an ArrayList that
        // can grow.
        return new Pair<>(headers[index], Arrays.asList(dataSet[index]));
    }
}
