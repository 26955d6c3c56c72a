/*
 * Builds the mixed designs as one headed section of 24 Composer entries from drawable resources.
 * getAllData and getFlattenedData both read it through getOneSection. Nothing is cached, so each
 * call creates all 24 objects again.
 */
package com.meltator.tattoocam;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataMixed {

    public static final String TAG = DataMixed.class.getSimpleName();

    public static List<Pair<String, List<Composer>>> getAllData() {
        List<Pair<String, List<Composer>>> res = new ArrayList<Pair<String, List<Composer>>>();

        // The loop runs once, matching the single header and row. A second section needs a new
        // header, a new row and a raised bound here and in getFlattenedData.
        for (int i = 0; i < 1; i++) {
            res.add(getOneSection(i));
        }
        return res;
    }

    public static List<Composer> getFlattenedData() {
        List<Composer> res = new ArrayList<>();

        // Gives 24 entries, mixd01 through mixd24, without the header.
        for (int i = 0; i < 1; i++) {
            res.addAll(getOneSection(i).second);
        }
        return res;
    }

    public static Pair<String, List<Composer>> getOneSection(int index) {
        // The five leading spaces stay in the returned header string.
        String[] headers = {"     Mixed designs"};
        Composer[][] dataSet = {
                {new Composer("", "", R.drawable.mixd01),
						new Composer("", "", R.drawable.mixd02),
						new Composer("", "", R.drawable.mixd03),
						new Composer("", "", R.drawable.mixd04),
						new Composer("", "", R.drawable.mixd05),
						new Composer("", "", R.drawable.mixd06),
						new Composer("", "", R.drawable.mixd07),
						new Composer("", "", R.drawable.mixd08),
						new Composer("", "", R.drawable.mixd09),
						new Composer("", "", R.drawable.mixd10),
						new Composer("", "", R.drawable.mixd11),
						new Composer("", "", R.drawable.mixd12),
						new Composer("", "", R.drawable.mixd13),
						new Composer("", "", R.drawable.mixd14),
						new Composer("", "", R.drawable.mixd15),
						new Composer("", "", R.drawable.mixd16),
						new Composer("", "", R.drawable.mixd17),
						new Composer("", "", R.drawable.mixd18),
						new Composer("", "", R.drawable.mixd19),
						new Composer("", "", R.drawable.mixd20),
						new Composer("", "", R.drawable.mixd21),
						new Composer("", "", R.drawable.mixd22),
						new Composer("", "", R.drawable.mixd23),
						new Composer("", "", R.drawable.mixd24)}
        };
        // headers[index] is read first, so any index but 0 throws ArrayIndexOutOfBoundsException
        // before the list is made.
        return new Pair<>(headers[index], Arrays.asList(dataSet[index]));
    }
}
