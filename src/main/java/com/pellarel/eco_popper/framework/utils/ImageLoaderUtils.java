package com.pellarel.eco_popper.framework.utils;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.pellarel.eco_popper.framework.interfaces.Action;

/**
 * Loads pictures into image views through Glide: web and file urls, and "drawable://<id>" for the
 * app's own drawables.
 */
public class ImageLoaderUtils {

    private static final String TAG = "ImageLoaderUtils";
    private static final String DRAWABLE_PREFIX = "drawable://";
    private static final int SMALL_IMAGE_SIZE_PX = 200;

    /**
     * An empty url clears the view instead of loading.
     */
    public void loadImageWithUrlVerify(String url, ImageView imageView) {
        if (TextUtil.isEmpty(url)) {
            imageView.setImageDrawable(null);
            return;
        }
        Glide.with(imageView.getContext()).load(url).into(imageView);
    }

    /**
     * "drawable://" without an id (an unknown weather icon) clears the view.
     */
    public static void loadPicture(String url, ImageView imageView) {
        if (url == null || !url.startsWith(DRAWABLE_PREFIX)) {
            new ImageLoaderUtils().loadImageWithUrlVerify(url, imageView);
            return;
        }
        String resId = url.substring(DRAWABLE_PREFIX.length());
        if (resId.isEmpty()) {
            imageView.setImageDrawable(null);
            return;
        }
        Glide.with(imageView.getContext()).load(Integer.valueOf(resId)).into(imageView);
    }

    /**
     * Loads a thumbnail; onLoaded or onFail (either may be null) is called when Glide is done.
     */
    public static void loadSmallImageWithUrlVerifyUserImage(final String url, ImageView imageView, final Action onLoaded, final Action onFail) {
        if (TextUtil.isEmpty(url)) {
            if (onFail != null)
                onFail.execute();
            return;
        }
        Glide.with(imageView.getContext()).load(url).override(SMALL_IMAGE_SIZE_PX)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        Log.d(TAG, "load failed: " + url);
                        if (onFail != null)
                            onFail.execute();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        if (onLoaded != null)
                            onLoaded.execute();
                        return false;
                    }
                }).into(imageView);
    }
}
