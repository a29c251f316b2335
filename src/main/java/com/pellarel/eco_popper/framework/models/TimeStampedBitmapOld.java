package com.pellarel.eco_popper.framework.models;

import android.graphics.Bitmap;

/**
 * A bitmap paired with its capture time in milliseconds.
 */
public class TimeStampedBitmapOld {

    private long dateInMills;
    private Bitmap bitmap;

    public TimeStampedBitmapOld(Bitmap bmp, long dateInMills) {
        this.bitmap = bmp;
        this.dateInMills = dateInMills;
    }

    public TimeStampedBitmapOld(Bitmap bmp) {
        setBitmap(bmp);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Replacing the bitmap always resets the timestamp to now.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        dateInMills = System.currentTimeMillis();

    }

    public long getDate() {
        return dateInMills;
    }




}
