/*
 * Restores a saved project into the drawing view on a background thread. readProject reads the
 * "project" JSON for the background, which is either a color or an image file that is also copied
 * to the temp background file. It then replays the "data" JSON array, appending each path to the
 * view's cache canvas while applying style entries to the view's shared Style object.
 * onPostExecute applies the background, raises style values to a 1dp minimum, and turns cache
 * bitmap drawing back on after onPreExecute turned it off. init must run before execute, because
 * both callbacks dereference the fields it fills.
 */
package com.valvofen.paint.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.MaskFilter;
import android.graphics.PathEffect;

import com.valvofen.paint.appcomponents.DrawActivity;
import com.valvofen.paint.database.Database;
import com.valvofen.paint.fileutils.FileUtils;
import com.valvofen.paint.fileutils.StorageHelper;
import com.valvofen.paint.projectutils.BlurEffect;
import com.valvofen.paint.projectutils.DashEffect;
import com.valvofen.paint.projectutils.EmbossEffect;
import com.valvofen.paint.projectutils.PathUtils;
import com.valvofen.paint.projectutils.Style;
import com.valvofen.paint.projectutils.StyleUtils;
import com.valvofen.paint.utils.BitmapUtils;
import com.valvofen.paint.utils.BitmapWrapper;
import com.valvofen.paint.utils.JsonReader;
import com.valvofen.paint.utils.PaintPath;
import com.valvofen.paint.utils.Utils;
import com.valvofen.paint.views.DrawingView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ProjectLoaderTask extends ProgressDialogTask<Void, Void, ProjectLoaderTask.Background> {

	private String mProjectId;
	private DrawingView mView;
    private DrawActivity mActivity;

	public ProjectLoaderTask(DrawActivity a) {
		super(a);
        mActivity = a;
	}

	/**
	 * Copies the view and project id out of the activity; without this call onPreExecute fails on
	 * a null mView.
	 */
	public void init() {
		mView = mActivity.getDrawingView();
		mProjectId = mActivity.getProjectId();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
        
		// Prepare drawing view for loading project
		mView.setMayDrawCacheBitmap(false);
	}

	/**
	 * Throws IOException when either file is missing or unreadable, and doInBackground turns that
	 * into a null result. The first reader is closed before inputStream is reassigned to the
	 * "data" stream, which is the stream the finally block closes.
	 */
	private Background readProject() throws IOException {
		File projectDir = StorageHelper.getProjectDir(mProjectId);
		InputStream inputStream = new FileInputStream(new File(projectDir, "project"));
		JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
		try {
		
		jsonReader.beginObject();
		
		Background background = new Background();
		// Skips the name token and reads values by position, so the type must come first and the
		// color second, the order ProjectSaveTask.writeProjectFile writes them in.
		jsonReader.skipValue();
		String backgroundType = jsonReader.nextString();
		// Any type other than the color type is treated as an image; if the file can't be decoded,
		// bitmap stays null and color stays 0, so onPostExecute sets a background color of 0.
		if ("bg_type_color".equals(backgroundType)) {
			jsonReader.skipValue();
			background.color = jsonReader.nextInt();
			mActivity.addRecentCanvasColor(background.color);
		} else {
			Bitmap bitmap = BitmapFactory.decodeFile(new File(projectDir, "background").getAbsolutePath());
			if (bitmap != null) {
				background.bitmap = new BitmapWrapper(bitmap);
				// The alpha flag comes from a scan of the actual pixels, not from the bitmap's
				// config.
				background.bitmap.setHasAlpha(BitmapUtils.hasTransparentPixels(bitmap));
				background.bitmap.setIsSavedToDisk(true);
				// The session restore and the save read the drawing's background from the temp file.
				FileUtils.copyFile(new File(projectDir, "background"), StorageHelper.getProjectTempBackgroundFile(), true);
			}
		}
		
		jsonReader.endObject();
		
		jsonReader.close();
		
		inputStream = new FileInputStream(new File(projectDir, "data"));
		jsonReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
		jsonReader.beginArray();
		
		// Apply style to view and save paths to cache
		Style style = mView.getStyle(); 
		// Each entry is "<digit><separator><payload>"; substring(0, 1) reads one character, so
		// action codes must be single digits, and substring(2) drops the space the save task
		// writes, e.g. "5 abc" gives action 5 and data "abc".
		while(jsonReader.hasNext()) {
			String data = jsonReader.nextString();
			int action = Integer.valueOf(data.substring(0, 1));
			data = data.substring(2);
			switch (action) {
			case Database.Cache.ET_PATH:
				// Each path gets its own clone, so later style entries change only the paths that
				// come after them.
				PaintPath path = new PaintPath(true);
				path.setStyle(style.clone());
				PathUtils.processPathData(path, data);
				mView.appendPathOnCacheCanvas(path);
				mActivity.addRecentPaintColor(style.getColor());
				break;
			case Database.Cache.ET_SET_COLOR:
				if (style.setColor(Integer.valueOf(data))) {
					style.notifyListener();
				}
				break;
			case Database.Cache.ET_SET_STROKE_WIDTH:
				// Widths are floored at 1 here; normalizeStyle later raises the final style to 1dp
				// in pixels.
				if (style.setStrokeWidth(Math.max(Float.valueOf(data), 1))) {
					style.notifyListener();
				}
				break;
			case Database.Cache.ET_SET_PATH_EFFECT:
				if (style.setPathEffect(StyleUtils.decodePathEffect(data))) {
					style.notifyListener();
				}
				break;
			case Database.Cache.ET_SET_MASK_FILTER:
				if (style.setMaskFilter(StyleUtils.decodeMaskFilter(data))) {
					style.notifyListener();
				}
				break;
			case Database.Cache.ET_SET_ERASED:
				if (style.setErased(Boolean.valueOf(data))) {
					style.notifyListener();
				}
				break;
            // Unknown action codes are ignored, and the entry is skipped.
            default:
                break;
			}
		}
		jsonReader.endArray();
		jsonReader.close();
		return background;
		} finally {
			inputStream.close();
		}
	}

	@Override
	protected Background doInBackground(Void... params) {
		// A null result means reading failed; onPostExecute then leaves the background as it is,
		// but still normalizes the style and re-enables the cache.
		Background background = null; 
		try {
			background = readProject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return background;
	}

	@Override
	protected void onPostExecute(Background background) {
		if (background != null) {
			if (background.bitmap != null) {
				mView.setBackgroundBitmap(background.bitmap);
			} else {
				mView.setBackgroundColor(background.color);
			}
		}
		// Runs even when loading failed, so the current style always meets the minimum once
		// loading ends.
		normalizeStyle(mView.getStyle());
		// Project loaded. Set up drawing view
		mView.setHasChanges(false);
		mView.setMayDrawCacheBitmap(true);
		mView.invalidate();	
		super.onPostExecute(background);
	}

	/**
	 * Make sure style values are not below the 1dp minimum
	 * @param style
	 */
	public void normalizeStyle(Style style) {
		float width = style.getStrokeWidth(); 
		// Example: a stroke width of 1.5 where minWidth is 3 becomes 3; a width already above
		// minWidth is set unchanged, and the listener is notified only if setStrokeWidth returns
		// true.
		float minWidth = Utils.dpToPixelsF(1, mActivity); 
		if (style.setStrokeWidth(Math.max(width, minWidth))) {
			style.notifyListener();
		}		
		
		MaskFilter maskFilter = style.getMaskFilter();
		if (maskFilter != null) {
			if (maskFilter instanceof BlurEffect) {
				// A blur below the minimum is replaced by a new BlurEffect with radius minWidth
				// and the same blur style.
				if (((BlurEffect) maskFilter).getRadius() < minWidth) {
					BlurEffect effect = new BlurEffect(minWidth, ((BlurEffect) maskFilter).getStyle());
					if (style.setMaskFilter(effect)) {
						style.notifyListener();
					}
				}
			} else if (maskFilter instanceof EmbossEffect) {
				EmbossEffect currEffect = ((EmbossEffect)maskFilter);
				if (currEffect.getBlurRadius() < minWidth) {
					// Direction, ambient and specular are kept; only the blur radius is raised.
					EmbossEffect effect = new EmbossEffect(
							currEffect.getDirection(),
							currEffect.getAmbient(),
							currEffect.getSpecular(), 
							minWidth);
					if (style.setMaskFilter(effect)) {
						style.notifyListener();
					}
				}
			}
		}
		
		PathEffect pathEffect = style.getPathEffect();
		if (pathEffect != null && pathEffect instanceof DashEffect) {

			float[] intervals = ((DashEffect) pathEffect).getIntervals();
			// Only the first two intervals are checked, and each is raised on its own, e.g. {1,
			// 10} with minWidth 3 becomes {3, 10}; the phase is kept.
			if (intervals[0] < minWidth || intervals[1] < minWidth) {
				intervals = new float[] {
						Math.max(intervals[0], minWidth),
						Math.max(intervals[1], minWidth) };
				DashEffect effect = new DashEffect(intervals,
						((DashEffect) pathEffect).getPhase());
				if (style.setPathEffect(effect)) {
					style.notifyListener();
				}
			}
		}		
	}
	
	/**
	 * onPostExecute uses the bitmap whenever it is non-null; otherwise it uses color.
	 */
	public static class Background {
		public BitmapWrapper bitmap;
		public int color;
	}	
}
