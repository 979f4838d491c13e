/*
 * Turns a Play services ImageManager load, which reports back through a callback, into a blocking
 * call that returns a Bitmap. loadImage resets the result fields, posts the request to the UI
 * thread and then sleeps in 100 ms steps until onImageLoaded sets mFinished. onImageLoaded
 * converts the delivered drawable with drawableToBitmap. Each call resets the shared fields, so
 * one instance serves one load at a time.
 */
package com.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.common.images.ImageManager;

class GPlayServiceImageLoader implements ImageManager.OnImageLoadedListener {

        Activity mActivity;
        Bitmap mBitmap;
        ImageManager mManager;
        volatile boolean mFinished;

        /**
         * A BitmapDrawable hands back its own bitmap. Any other drawable is drawn into a new
         * ARGB_8888 bitmap of its intrinsic size.
         */
        public static Bitmap drawableToBitmap(Drawable drawable)
        {
            Bitmap bitmap;

            if (drawable instanceof BitmapDrawable) {
            	bitmap = ((BitmapDrawable) drawable).getBitmap();
            } else {
            	
            	int width = drawable.getIntrinsicWidth();
                // Drawables without an intrinsic size report -1, and createBitmap rejects sizes
                // below 1. Such a drawable therefore becomes a 1x1 bitmap.
                width = width > 0 ? width : 1;
                int height = drawable.getIntrinsicHeight();
                height = height > 0 ? height : 1;
            	
            	bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }
            return bitmap;
        }
        
        GPlayServiceImageLoader(Activity activity) {
            mActivity = activity;
            mManager = ImageManager.create(activity);
        }

        Bitmap loadImage(final Uri iconUri) {
        	try
        	{
	            // Cleared before the request is posted, so a result left over from an earlier call
	            // cannot end the wait.
	            mFinished = false;
	            mBitmap = null;
            
	            mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() 
					{
						try
						{
							mManager.loadImage(GPlayServiceImageLoader.this, iconUri);
						}
						catch(Exception ex)
						{
							Log.i("xgame", "GPlayService - loadImage exception"+ex);
						}
					}
	            });
	            
	            // blocking the current thread until it receives callback
	            while (!mFinished) {
	                Thread.sleep(100L);
	            }
        	}
        	catch (Exception ex)
        	{
        		Log.i("xgame", "GPlayService - loadImage exception"+ex);
        	}
            return mBitmap;
        }

        @Override
        public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
            // mBitmap is written before the volatile flag. The waiter that sees mFinished true
            // therefore also sees the bitmap, which is null when no image was loaded.
            mBitmap = drawable != null ? drawableToBitmap(drawable) : null;
            mFinished = true;
        }
}
