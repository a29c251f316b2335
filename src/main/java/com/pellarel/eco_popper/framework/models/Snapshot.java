package com.pellarel.eco_popper.framework.models;

import android.graphics.Bitmap;

/**
 * A picture or video taken from the live stream: its saving progress in percent, its type (1 for
 * video), the file once written and the bitmap shown until then.
 */
public class Snapshot {

    private double progress;
    private int type;
    private String filePath;
    private Bitmap bitmap;

    public double getProgress() {
        return progress;
    }

    public int getType() {
        return type;
    }

    public String getFilePath() {
        return filePath;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
