package com.pellarel.eco_popper.framework.models;

import android.graphics.Bitmap;

/**
 * A picture or video taken from the live stream: its saving progress in percent, its type (1 for
 * video), the file once written and the bitmap shown until then.
 */
public class Snapshot {

    /**
     * Percent from 0 to 100: 50.0 means half written. A new Snapshot starts at 0, and so does
     * type.
     */
    private double progress;
    private int type;
    private String filePath;
    private Bitmap bitmap;

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
