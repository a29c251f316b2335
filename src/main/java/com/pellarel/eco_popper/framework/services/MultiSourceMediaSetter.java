package com.pellarel.eco_popper.framework.services;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.pellarel.eco_popper.framework.interfaces.Action;
import com.pellarel.eco_popper.framework.interfaces.TAction;

/**
 * Turns what the user picked in the gallery (request 4096), an image or a video, into a file path.
 */
public class MultiSourceMediaSetter {

    private static final String TAG = "MultiSourceMediaSetter";

    public static final int GALLERY_REQUEST = 4096;

    /**
     * Hands the picked item's path to onPath, or calls onFail when it has none. Other requests and
     * cancelled picks are ignored.
     */
    public static void onActivityResultURL(Activity activity, int requestCode, int resultCode, Intent data,
                                           TAction<String> onPath, Action onFail) {
        if (requestCode != GALLERY_REQUEST || resultCode != Activity.RESULT_OK) {
            return;
        }
        String path = data == null ? null : getPath(activity, data.getData());
        Log.d(TAG, "onActivityResultURL: " + path);
        if (path == null) {
            onFail.execute();
        } else {
            onPath.execute(path);
        }
    }

    private static String getPath(Activity activity, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
            }
            cursor.close();
        }
        return path;
    }
}
