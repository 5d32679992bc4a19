/*
 * Keeps mutable selection state for one stop: whether it is the pickup side, an image type string,
 * an ImageView, a last selected index stored as a string, and a selected child position. The
 * fields are package-private as well as exposed through setters, so code in the same package can
 * change them directly.
 */
package com.calnovo.customer.models;

import android.widget.ImageView;

public class StopInnerData {

    boolean isPickUpStop;
    String imageType;
    ImageView image;
    String lastSelectedIndex;
    int selectedChildPosition;

    public String getImageType() {
        return imageType;
    }

    public void setImageType(String imageType) {
        this.imageType = imageType;
    }

    public ImageView getImage() {
        return image;
    }

    public void setImage(ImageView image) {
        this.image = image;
    }

    public String getLastSelectedIndex() {
        return lastSelectedIndex;
    }

    public void setLastSelectedIndex(String lastSelectedIndex) {
        this.lastSelectedIndex = lastSelectedIndex;
    }

    public int getSelectedChildPosition() {
        return selectedChildPosition;
    }

    public void setSelectedChildPosition(int selectedChildStopPosition) {
        this.selectedChildPosition = selectedChildStopPosition;
    }




    public boolean isPickUpStop() {
        return isPickUpStop;
    }

    /**
     * The setter is named setIsPickUpStop while the getter is isPickUpStop; both work on the same
     * flag, which defaults to false.
     */
    public void setIsPickUpStop(boolean pickUpStop) {
        isPickUpStop = pickUpStop;
    }
}
