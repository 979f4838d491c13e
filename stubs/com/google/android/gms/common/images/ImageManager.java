/*
 * Stand-in for Google Play services' ImageManager (Google Play services are not on this host): it
 * reads the image at the URI through the content resolver and answers on the main thread, with a
 * plain placeholder drawable when there is no image there.
 */
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;

public final class ImageManager {
    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private ImageManager(Context context) {
        mContext = context;
    }

    public static ImageManager create(Context context) {
        return new ImageManager(context.getApplicationContext());
    }

    public void loadImage(final OnImageLoadedListener listener, final Uri uri) {
        Drawable image = null;
        if (uri != null) {
            try (InputStream in = mContext.getContentResolver().openInputStream(uri)) {
                image = Drawable.createFromStream(in, uri.toString());
            } catch (Exception e) {
                image = null;
            }
        }
        final boolean found = image != null;
        final Drawable drawable = found ? image : new ColorDrawable(Color.LTGRAY);
        mMainHandler.post(() -> listener.onImageLoaded(uri, drawable, found));
    }

    public interface OnImageLoadedListener {
        void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
    }
}
