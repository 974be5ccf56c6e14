/*
 * Rebuilds a drawing session from the database cache. It decodes the saved temporary background
 * image when the project uses an image background, replays the session's cached entries in order
 * onto the drawing view's cache canvas, and then gives the background to the view. init must run
 * before execute, because onPreExecute and doInBackground use the fields it sets. onPreExecute
 * turns off the view's cache drawing and caching, and onPostExecute turns them back on, around the
 * replay.
 */
package com.valvofen.paint.tasks;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valvofen.paint.appcomponents.DrawActivity;
import com.valvofen.paint.database.Database;
import com.valvofen.paint.fileutils.StorageHelper;
import com.valvofen.paint.projectutils.PathUtils;
import com.valvofen.paint.projectutils.Style;
import com.valvofen.paint.projectutils.StyleUtils;
import com.valvofen.paint.utils.BitmapUtils;
import com.valvofen.paint.utils.BitmapWrapper;
import com.valvofen.paint.utils.PaintPath;
import com.valvofen.paint.views.DrawingView;

public class ProjectCacheLoaderTask extends ProgressDialogTask<Void, Void, BitmapWrapper> {

	private String mSessionId;
	private String mProjectBackgroundType;
	private DrawingView mView;
	private DrawActivity mActivity;
	private Database mDatabase;

	public ProjectCacheLoaderTask(DrawActivity activity) {
		super(activity);
		mActivity = activity;
	}

	public void init() {
		mDatabase = Database.getInstance(mActivity);
		mView = mActivity.getDrawingView();
		mSessionId = mActivity.getSessionId();
		mProjectBackgroundType = mActivity.getLastSavedProjectBackgroundType();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mView.setMayDrawCacheBitmap(false);
		mView.setCachingEnabled(false);
	}

	@Override
	protected BitmapWrapper doInBackground(Void... params) {
		// It stays -1 when there are no entries, so the id generator then restarts at 0.
		long lastStoredId = -1;
		int colEnabledIndex = -1;
		int colTypeIndex = -1;
		int colDataIndex = -1;
		int colIdIndex = -1;
		int entryType;
		String entryData;
		BitmapWrapper result = null;
		// Only the image background type loads a bitmap, and it is marked saved to disk because it
		// was read from the temp file.
		if ("bg_type_image".equals(mProjectBackgroundType)) {
			Bitmap bitmap = BitmapFactory.decodeFile(StorageHelper.getProjectTempBackgroundFile().getAbsolutePath());
			if (bitmap != null) {
				result = new BitmapWrapper(bitmap);
				result.setHasAlpha(BitmapUtils.hasTransparentPixels(bitmap));
				result.setIsSavedToDisk(true);
			}
		}
		Database.Cache cache = mDatabase.getCache();
		Cursor c = cache.getCursor(mSessionId);
		try {
		// Column indexes are looked up only when a row exists; with an empty cursor the loop never
		// runs.
		boolean hasFirst = c.moveToFirst();
		if (hasFirst) {
			colEnabledIndex = c.getColumnIndex("entry_enabled");
			colTypeIndex = c.getColumnIndex("entry_type");
			colDataIndex = c.getColumnIndex("entry_data");
			colIdIndex = c.getColumnIndex("entry_id");
		}
		Style style = mView.getStyle();
		// Style entries change style, and each path clones the current style. A path therefore takes
		// the style set by the entries before it, so the order matters.
		for (boolean hasNext = hasFirst; hasNext; hasNext = c.moveToNext()) {
			entryType = c.getInt(colTypeIndex);
			lastStoredId = c.getLong(colIdIndex);
			entryData = c.getString(colDataIndex);
			switch (entryType) {
			case Database.Cache.ET_PATH:
				int isEnabled = c.getInt(colEnabledIndex);
				// Disabled paths are skipped, but lastStoredId has already advanced, so new ids
				// never reuse theirs.
				if (isEnabled == 1) {
					PaintPath path = new PaintPath(false);
					Style pathStyle = style.clone();
					path.setStyle(pathStyle);
					path.setId(lastStoredId);
					PathUtils.processPathData(path, entryData);
					mView.appendPathOnCacheCanvas(path);
					// The current style's colour equals the clone's colour at this point.
					mActivity.addRecentPaintColor(style.getColor());
				}
				break;
			case Database.Cache.ET_SET_COLOR:
				// The listener is notified only when the setter returns true, so a false return
				// causes no notification.
				if (style.setColor(Integer.valueOf(entryData))) {
					style.notifyListener();
				}
				break;
			case Database.Cache.ET_SET_STROKE_WIDTH:
				if (style.setStrokeWidth(Float.valueOf(entryData))) {
					style.notifyListener();
				}
				break;
			case Database.Cache.ET_SET_PATH_EFFECT:
				if (style.setPathEffect(StyleUtils.decodePathEffect(entryData))) {
					style.notifyListener();
				}
				break;
			case Database.Cache.ET_SET_MASK_FILTER:
				if (style.setMaskFilter(StyleUtils.decodeMaskFilter(entryData))) {
					style.notifyListener();
				}
				break;
			case Database.Cache.ET_SET_ERASED:
				if (style.setErased(Boolean.valueOf(entryData))) {
					style.notifyListener();
				}
				break;
			}
		}
		} finally {
			c.close();
		}
		// A last entry id of 41 makes the next generated id 42.
		mView.getIdGenerator().setId(++lastStoredId);
		return result;
	}

	@Override
	protected void onPostExecute(BitmapWrapper result) {
		if (result != null) {
			mView.setBackgroundBitmap(result);
		}
		mView.setHasChanges(true);
		// Cache drawing and caching are turned back on only after the background is set, and
		// invalidate then draws the replayed state.
		mView.setMayDrawCacheBitmap(true);
		mView.setCachingEnabled(true);
		mView.invalidate();
		// super runs last, so the dialog is dismissed and the listener told only after the view is
		// restored.
		super.onPostExecute(result);
	}

}
