// Stand-in for the Mapbox SDK's marker Icon (com.mapbox.mapboxsdk.annotations): the bitmap a marker
// is drawn with.
package com.mapbox.mapboxsdk.annotations;

import android.graphics.Bitmap;

public final class Icon {

    private final Bitmap bitmap;

    Icon(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
