/*
 * Bundles the settings for producing a target image: width, height, corner radius and three
 * switches for orientation adjustment, rounded corners and thumbnail output. All values are given
 * together to the constructor and may be changed afterward through setters, with no range checks
 * on any of them.
 */
package com.lannorio.sdk.base.entity;

public class TargetImageOptions {
    private int targetHeight;
    private int targetWidth;
    private int radius;
    private boolean adjustOrientation;
    private boolean roundCorner;
    private boolean thumbnail;

    /**
     * Takes width before height, the reverse of the field order above, so callers must pass them
     * in that order.
     */
    public TargetImageOptions(int targetWidth, int targetHeight, int radius,
            boolean adjustOrientation, boolean roundCorner, boolean thumbnail) {
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.radius = radius;
        this.adjustOrientation = adjustOrientation;
        this.roundCorner = roundCorner;
        this.thumbnail = thumbnail;
    }

    public int getTargetHeight() {
        return targetHeight;
    }

    public int getTargetWidth() {
        return targetWidth;
    }

    /**
     * Reads the radius field, which setmRadius writes.
     */
    public int getmRadius() {
        return radius;
    }

    public boolean isAdjustOritation() {
        return adjustOrientation;
    }

    public boolean isRoundCorner() {
        return roundCorner;
    }

    public boolean isThumbinal() {
        return thumbnail;
    }

    public void setAdjustOritation(boolean adjustOritation) {
        this.adjustOrientation = adjustOritation;
    }

    public void setRoundCorner(boolean roundCorner) {
        this.roundCorner = roundCorner;
    }

    public void setTargetHeight(int targetHeight) {
        this.targetHeight = targetHeight;
    }

    public void setTargetWidth(int targetWidth) {
        this.targetWidth = targetWidth;
    }

    public void setThumbinal(boolean thumbinal) {
        this.thumbnail = thumbinal;
    }

    public void setmRadius(int radius) {
        this.radius = radius;
    }
}
