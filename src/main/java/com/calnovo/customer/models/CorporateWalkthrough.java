/*
 * Immutable pairing of a title and body text with two drawable resource ids, for one walkthrough
 * page. Equality and hashing cover all four fields.
 */
package com.calnovo.customer.models;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

public class CorporateWalkthrough {

    private final String title;
    @DrawableRes
    private final int background;
    @DrawableRes
    private final int image;
    private final String text;

    public CorporateWalkthrough(@NonNull String title, @DrawableRes int background,
                                @DrawableRes int image, @NonNull String text) {
        this.title = title;
        this.background = background;
        this.image = image;
        this.text = text;
    }

    @NonNull
    public String getTitle() {
        return title;
    }

    @DrawableRes
    public int getBackground() {
        return background;
    }

    @DrawableRes
    public int getImage() {
        return image;
    }

    @NonNull
    public String getText() {
        return text;
    }

    /**
     * Compares the two int resource ids before the strings, because that check is cheaper.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CorporateWalkthrough that = (CorporateWalkthrough) o;

        if (background != that.background) return false;
        if (image != that.image) return false;
        if (!title.equals(that.title)) return false;
        return text.equals(that.text);

    }

    /**
     * Folds the same four fields as equals with the multiplier 31, and the resource ids enter as
     * raw ints.
     */
    @Override
    public int hashCode() {
        int result = title.hashCode();
        result = 31 * result + background;
        result = 31 * result + image;
        result = 31 * result + text.hashCode();
        return result;
    }
}
