/*
 * Decodes an image file into a bitmap sized exactly to the activity's surface parent, off the UI
 * thread, and shows a progress view while it works. The file is read twice. getSampleSize reads
 * only the image bounds through the shared fis field and closes that stream. getBitmapInSampleSize
 * then opens a fresh stream and decodes at the reduced sample size, and getScaledBitmap stretches
 * the result to the surface's width and height. onPostExecute hands the result to the activity's
 * backgroundBitmap on the UI thread.
 */
package com.ralrevex.DrawingClasses;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;

import com.ralrevex.fingerpaintfree.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CameraImageLoader extends AsyncTask<String, Void, Bitmap> {
    DrawingActivity activity;

    File file;
    FileInputStream fis = null;

    public CameraImageLoader(DrawingActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        activity.findViewById(R.id.progress).setVisibility(View.VISIBLE);
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap bitmap = null;

        file = new File(params[0]);

        if(file==null) {
            return null;
        }

        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (fis != null) {

            // getSampleSize uses the fis opened above, so it has to run before the second decode.
            int sampleSize = getSampleSize(); //calculating scale options
            Bitmap sampledBitmap = getBitmapInSampleSize(sampleSize); // creating bitmap with dimensions that close to view size
            if (sampledBitmap != null) {
                bitmap = getScaledBitmap(sampledBitmap); // getting exact width and height bitmap
            }

        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);

        // A null result means no background image is drawn, only the background color.
        activity.backgroundBitmap = bitmap;
        activity.findViewById(R.id.progress).setVisibility(View.GONE);

    }

    public int getSampleSize() {
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated; the stream is now consumed, which is why it is closed and the file is
        // reopened later.
        BitmapFactory.decodeStream(fis, null, options);
        try {
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Integer division, e.g. a 3000 px wide image on a 1000 px surface gives 3, so the decode
        // keeps about one pixel in three along each axis.
        int sampleSize =  options.outWidth / activity.surfaceParent.getWidth();

        return sampleSize;
    }

    public Bitmap getBitmapInSampleSize(int sampleSize) {


        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;

        // A local stream separate from the field, which getSampleSize has already closed.
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        Bitmap bitmap = BitmapFactory.decodeStream(fis, null, options);

        try {
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    public Bitmap getScaledBitmap(Bitmap bitmap) {

        // Stretches to the exact surface size without keeping the aspect ratio; filter false
        // selects unfiltered scaling.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, activity.surfaceParent.getWidth(), activity.surfaceParent.getHeight(), false);

        return scaledBitmap;
    }
}
