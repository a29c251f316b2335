/*
 * Pairs a Bitmap with a millisecond timestamp. The two-argument constructor takes the time from
 * the caller, while the one-argument constructor and setBitmap stamp the current system time.
 */
package com.pellarel.eco_popper.framework.models;

import android.graphics.Bitmap;

public class TimeStampedBitmapOld {

    private long dateInMillis;
    private Bitmap bitmap;

    public TimeStampedBitmapOld(Bitmap bmp, long dateInMillis) {
        this.bitmap = bmp;
        this.dateInMillis = dateInMillis;
    }

    public TimeStampedBitmapOld(Bitmap bmp) {
        setBitmap(bmp);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        dateInMillis = System.currentTimeMillis();

    }

    public long getDate() {
        return dateInMillis;
    }




}
