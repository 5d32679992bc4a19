/*
 * Pairs a display string with the int drawable_bg; construction and both getters are
 * package-private, but the public setter lets code outside the package replace the display string.
 */
package com.calnovo.customer.models;

public class PassType {

    private String displayString;
    private int drawable_bg;

    PassType(String displayString, int drawable_bg){
        this.displayString = displayString;
        this.drawable_bg = drawable_bg;
    }
    String getDisplayString() {
        return displayString;
    }

    int getDrawableBg() {
        return drawable_bg;
    }

    public void setDisplayString(String displayString) {
        this.displayString = displayString;
    }
}
