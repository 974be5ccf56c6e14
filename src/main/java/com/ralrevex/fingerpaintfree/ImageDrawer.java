/*
 * Loads a picture file into an ImageView as a thumbnail of a given height, off the main thread.
 * The background step first asks CacheManager whether a thumbnail exists for the current screen
 * orientation. If none exists, it decodes a downsampled copy, crops and scales it, saves it and
 * reads it back. The bitmap handed to the view therefore always comes from the cache file. When
 * the task completes, the view fades the result in.
 */
package com.ralrevex.fingerpaintfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ImageDrawer extends AsyncTask<String, Void, Bitmap> {
	
	ImageView imageView;
	int imageHeight = 0;
	CacheManager cacheManager = new CacheManager();
	Bitmap result= null;
	Context context;

	public ImageDrawer (ImageView imageView, int imageHeight, Context context) {
		this.imageView = imageView;
		this.imageHeight = imageHeight;
		this.context = context;
	}

	public Bitmap getPicture (String uri) throws IOException {
		Bitmap bitmapFromCache;
			if (!cacheManager.isExist(uri, getScreenMode())) {
				
				BitmapFactory.Options options= new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
					FileInputStream boundsStream = new FileInputStream(uri);
					BitmapFactory.decodeStream(boundsStream, null, options);
					boundsStream.close();
	
					int scale = 1;
					// Doubles the sample size while one more halving would keep both sides at
					// least 1.5 times the target height. For a 4000x3000 file and imageHeight 200
					// the limit is 300, and scale stops at 8 because a further halving gives
					// 250x187. The sampled bitmap is then about 500x375.
					while((options.outWidth/scale/2 >= imageHeight*3/2) && (options.outHeight/scale/2 >= imageHeight*3/2)) {
				        scale *= 2;
				    }
					// Decode with inSampleSize
					BitmapFactory.Options options2 = new BitmapFactory.Options();
					options2.inSampleSize = scale;
					FileInputStream sampleStream = new FileInputStream(uri);
					Bitmap sampledBitmap = BitmapFactory.decodeStream(sampleStream, null, options2);
					sampleStream.close();
					
					// When the sampled image is taller than the target, a centred band exactly
					// imageHeight tall is cut out at full width; with 375 rows and height 200 the
					// band starts at row 87.
					if (imageHeight < sampledBitmap.getHeight()) {
						Bitmap srcCrop = Bitmap.createBitmap(sampledBitmap, 0, (sampledBitmap.getHeight()-imageHeight)/2, sampledBitmap.getWidth(), imageHeight);
						result = Bitmap.createScaledBitmap(srcCrop, sampledBitmap.getWidth(), imageHeight, false);
					} else {
						// Otherwise the width is cut, centred, to at most 3:2 of the height, and
						// the crop is stretched to 1.5 times imageHeight by imageHeight.
						int cropWidth = Math.min(sampledBitmap.getWidth(), sampledBitmap.getHeight()*3/2);
						Bitmap srcCrop = Bitmap.createBitmap(sampledBitmap, (sampledBitmap.getWidth()-cropWidth)/2, 0, cropWidth, sampledBitmap.getHeight());
						result = Bitmap.createScaledBitmap(srcCrop, imageHeight*3/2, imageHeight, false);
						srcCrop.recycle();
						sampledBitmap.recycle();
					}
					// The cache entry is named after the source file, in the folder for the
					// current orientation.
					cacheManager.saveThumbnail(result, new File(uri).getName(), getScreenMode());
					bitmapFromCache = cacheManager.getBitmapFromCache(getScreenMode(), uri);
			} else {
				bitmapFromCache = cacheManager.getBitmapFromCache(getScreenMode(), uri);
			}
		return bitmapFromCache;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Bitmap doInBackground(String... imageUri) {
		Bitmap bmpResult = null;
		try {
			// An IOException is printed and yields a null bitmap, which onPostExecute still passes
			// to the view.
			bmpResult = getPicture(imageUri[0]);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bmpResult;
	}
	
	@Override
	protected void onPostExecute(final Bitmap result) {
		super.onPostExecute(result);
		
		imageView.setVisibility(View.VISIBLE);
		AlphaAnimation alpha = new AlphaAnimation(0F, 1F);
		alpha.setDuration(200);
		alpha.setFillAfter(true); // Tell it to persist after the animation ends
		alpha.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            	// The bitmap is set as the 200 ms fade-in starts, and setFillAfter keeps the view
            	// fully opaque after it ends.
            	imageView.setImageBitmap(result);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
		imageView.startAnimation(alpha);
	}
	
	
	/**
	 * Compares the current display size, so a square display counts as vertical.
	 */
	public String getScreenMode() {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		return (width > height) ? "horizontal" : "vertical";
	}

}
