package com.meltator.tattoocam;

/**
 * One design of a section: its name, its description and its drawable.
 */
public class Composer {

    public final String name;
    public final String description;
    /**
     * Drawable resource id; SectionActivity shows it and PhotoEdit decodes it into a bitmap.
     */
    public final int image;

    public Composer(String name, String description, int image) {
        this.name = name;
        this.description = description;
        this.image = image;
    }
}
