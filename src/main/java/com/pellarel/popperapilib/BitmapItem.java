/*
 * Holds one 1280x720 ARGB bitmap with a fixed index and an in-use flag, a reusable slot that
 * callers mark busy and free themselves.
 */
package com.pellarel.popperapilib;

import android.graphics.Bitmap;

public class BitmapItem
{
    private boolean itemInUse;
    private int itemIndex;
    private Bitmap itemBitmap;

    public BitmapItem(int theItemIndex)
    {
        // Allocates 1280*720*4 = 3,686,400 bytes per item up front; setItemBitmap can later
        // replace it with a bitmap of any size.
        itemBitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        itemIndex = theItemIndex;
        itemInUse = false;
    }

    public boolean isItemInUse() {
        return itemInUse;
    }

    public int getItemIndex() {
        return itemIndex;
    }

    public Bitmap getItemBitmap() {
        return itemBitmap;
    }

    public void setItemInUse(boolean itemInUse) {
        this.itemInUse = itemInUse;
    }

    public void setItemBitmap(Bitmap itemBitmap) {
        this.itemBitmap = itemBitmap;
    }
}
