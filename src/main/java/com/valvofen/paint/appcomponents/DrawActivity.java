/*
 * Runs the drawing screen. onCreate first makes sure the screen is in the orientation it needs. It
 * then creates or restores the project and session ids, puts a DrawingView at the bottom of a root
 * FrameLayout, and connects the toolbar, pipette, dialogs and ads. Loading is put off until the
 * first global layout: a session cache on a restored instance, or the stored project in edit mode.
 * When loading finishes, the toolbar icons are updated from the view's actual state. While the
 * cache loads, a picked image is kept in mPendingImageUri and shown afterwards. Helper classes
 * reach shared state through the public getters.
 */
package com.valvofen.paint.appcomponents;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;

import com.valvofen.paint.database.Database;
import com.valvofen.paint.dialogs.AbstractDialog;
import com.valvofen.paint.dialogs.ColorPickerDialog;
import com.valvofen.paint.dialogs.DialogsHelper;
import com.valvofen.paint.dialogs.DrawingToolDialog;
import com.valvofen.paint.drawingui.DrawingToolbar;
import com.valvofen.paint.drawingui.DrawingToolbarAdapter;
import com.valvofen.paint.drawingui.UIHelper;
import com.valvofen.paint.fileutils.StorageHelper;
import com.valvofen.paint.projectutils.Style;
import com.valvofen.paint.tasks.ProjectCacheLoaderTask;
import com.valvofen.paint.tasks.ProjectLoaderTask;
import com.valvofen.paint.tasks.TaskListener;
import com.valvofen.paint.utils.AdHelper;
import com.valvofen.paint.utils.CommonUtils;
import com.valvofen.paint.utils.Pipette;
import com.valvofen.paint.utils.Utils;
import com.valvofen.paint.views.DrawingView;
import com.valvofen.progressdialog.ProgressDialog;
import com.google.android.gms.ads.AdView;
import com.ralrevex.fingerpaintfree.R;

import java.io.File;
import java.io.FileNotFoundException;

public class DrawActivity extends Activity {
	/**
	 * Read from the MODE intent extra; a missing extra means MODE_CREATE_NEW.
	 */
	public static final int MODE_CREATE_NEW = 1;
	public static final int MODE_EDIT = 2;

	/**
	 * These keys serve both as intent extras and as saved-instance-state keys.
	 */
	public static final String PROJECT_ID = "project_id";
	public static final String SESSION_ID = "session_id";
	public static final String IS_EMPTY = "is_empty";
	public static final String MODE = "mode";
	public static final String PROJECT_BG_TYPE = "project_bg_type";
	public static final String PROJECT_BG_COLOR = "project_bg_color";
	public static final String PROJECT_ORIENTATION = "project_orientation";

	private int mBackgroundColor;
	private String mBackgroundType;
	private String mProjectId;
	private String mSessionId;
	private int mMode;
	private Intent mIntent;
	/**
	 * Set only after onCreate passes the orientation check. onSaveInstanceState writes its inverse
	 * as IS_EMPTY, so an instance that never got this far is recreated as a fresh start.
	 */
	private boolean mBundleValuesInitialized = false;
	/**
	 * Not null from a restored onCreate until its task finishes; onActivityResult treats a
	 * non-null value as meaning the cache is still loading.
	 */
	private ProjectCacheLoaderTask mCacheLoader;
	private ProjectLoaderTask mProjectLoaderTask;
	private DrawingView mDrawingView;
	private ProgressDialog mProgressDialog;
	private boolean mDestroyed = false;
	/**
	 * Only when this is set through setMayRecycleDrawingView does onDestroy recycle the drawing
	 * view.
	 */
	private boolean mMayRecycleDrawingView = false;
	/**
	 * Starts as WITH_POINTER and can only be lowered to NO_POINTER by the first global layout.
	 */
	private int mPreferedDialogStyle = AbstractDialog.DialogStyle.WITH_POINTER;
	private String mProjectTitle;
	private Uri mPendingImageUri;

	private FrameLayout mRoot;
	private UIHelper mUIHelper;
	private DrawingToolbarAdapter mToolbarAdapter;
	private DialogsHelper mDialogsHelper;
	private Pipette mPipette;
	private AdHelper mAdHelper;

	private ColorPickerDialog.RecentColorsAdapter mRecentCanvasColors = new ColorPickerDialog.RecentColorsAdapter(
			18);
	private ColorPickerDialog.RecentColorsAdapter mRecentPaintColors = new ColorPickerDialog.RecentColorsAdapter(
			18);

	@SuppressLint("ClickableViewAccessibility")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		mIntent = getIntent();

		// On an orientation mismatch nothing below runs, so mAdHelper, mPipette and the helpers
		// stay null and mBundleValuesInitialized stays false; onStart, onStop and onDestroy check
		// for this.
		if (checkOrientation()) {
			// A fresh start always gets a new session id. Create mode also gets a new project id.
			// Edit mode takes the id from the intent and prepares a project loader. mCacheLoader
			// is left null, so the layout callback picks the project loader.
			if (savedInstanceState == null || savedInstanceState.getBoolean(IS_EMPTY)) {
				mSessionId = Utils.generateUniqueId();
				mMode = mIntent.getIntExtra(MODE, MODE_CREATE_NEW);
				if (mMode == MODE_CREATE_NEW) {
					mProjectId = Utils.generateUniqueId();
				} else { // MODE_EDIT
					mProjectId = mIntent.getStringExtra(PROJECT_ID);
					mProjectLoaderTask = new ProjectLoaderTask(this);
				}
				mCacheLoader = null;
			} else {
				// On a restored instance the saved background color is read only when the saved
				// type is "bg_type_color"; the cache loader then rebuilds the drawing.
				mProjectId = savedInstanceState.getString(PROJECT_ID);
				mSessionId = savedInstanceState.getString(SESSION_ID);
				mMode = savedInstanceState.getInt(MODE, MODE_CREATE_NEW);
				mBackgroundType = savedInstanceState.getString(PROJECT_BG_TYPE);
				if ("bg_type_color".equals(mBackgroundType)) {
					mBackgroundColor = savedInstanceState.getInt(PROJECT_BG_COLOR, Color.WHITE);
				}
				mCacheLoader = new ProjectCacheLoaderTask(this);
			}
			if (mMode == MODE_CREATE_NEW) {
				mProjectTitle = getResources().getString(R.string.my_picture);
			} else {
				mProjectTitle = Database.getInstance(this).getProjectStringField(
						"title", mProjectId);
			}
			mBundleValuesInitialized = true;

			// If the window's content view is already a FrameLayout, the layout is inflated into
			// it and that frame becomes the root; otherwise the layout's own R.id.root frame is
			// used.
			View content = findViewById(android.R.id.content);
			if (content != null && content instanceof FrameLayout) {
				setContentView(R.layout.activity_draw_root_frame_layout);
				mRoot = (FrameLayout) content;
			} else {
				setContentView(R.layout.activity_draw_root_not_frame_layout);
				mRoot = (FrameLayout) findViewById(R.id.root);
			}

			mDrawingView = new DrawingView(this);
			mDrawingView.getViewTreeObserver().addOnGlobalLayoutListener(
					mOnGlobalLayoutListener);
			// Index 0 places the drawing view under every other child, including the UI layer and
			// any ad added later.
			mRoot.addView(mDrawingView, 0, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

			// Seeds the recent-color lists with white and black, matching the default icon colors
			// applied in onGlobalLayout.
			addRecentCanvasColor(Color.WHITE);
			addRecentPaintColor(Color.BLACK);

			mPipette = new Pipette(this);
			mPipette.setOnColorPickedListener(new Pipette.OnColorPickedListener() {
				@Override
				public void onColorPicked(int requestCode, int color) {
					// The pipette is hidden before the color is applied, and the same request code
					// decides between paint and canvas.
					mPipette.hide();
					onNewColorPicked(requestCode, color);
				}
			});
			mDialogsHelper = new DialogsHelper(this);

			mToolbarAdapter = new DrawingToolbarAdapter(this);
			mUIHelper = new UIHelper(this);
			mUIHelper.getToolbar().setAdapter(mToolbarAdapter);
			mUIHelper.getToolbar().setOnItemSelectedListener(
					new DrawingToolbar.OnItemSelectedListener() {
						@Override
						public void onItemSelected(int id, boolean selected,
								int iconCenterX) {
							// onNewColorPicked treats any code but ID_PAINT_COLOR as canvas.
							switch (id) {
							case DrawingToolbarAdapter.ID_CANVAS_COLOR:
								mDialogsHelper.showColorPickerDialog(
										DialogsHelper.ID_CANVAS_COLOR, iconCenterX);
								break;
							case DrawingToolbarAdapter.ID_PAINT_COLOR:
								mDialogsHelper.showColorPickerDialog(
										DialogsHelper.ID_PAINT_COLOR, iconCenterX);
								break;
							case DrawingToolbarAdapter.ID_DRAWING_TOOL:
								mDialogsHelper.showDrawingToolDialog(
										iconCenterX, selected);
								break;
							case DrawingToolbarAdapter.ID_EFFECTS:
								mDialogsHelper.showEffectsDialog(iconCenterX,
										selected);
								break;
							case DrawingToolbarAdapter.ID_SYMMETRY:
								mDialogsHelper.showSymmetryDialog(iconCenterX,
										selected);
								break;
							case DrawingToolbarAdapter.ID_ADD_IMAGE:
								mDialogsHelper.showGetPictureDialog(
										iconCenterX, selected);
								break;
							case DrawingToolbarAdapter.ID_SHARE:
								mDialogsHelper.sharePicture();
								break;
							case DrawingToolbarAdapter.ID_SAVE:
								mDialogsHelper.showSaveDialog(false);
								break;
							case DrawingToolbarAdapter.ID_DELETE:
								mDialogsHelper.showDeleteDialog();
								break;
							}
						}
					});

			mAdHelper = new AdHelper(this);
			mAdHelper.setAdUnitIdResource(R.string.ad_unit_id_draw_activity);
			mAdHelper.setAdHelperListener(mAdHelperListener);
		}
	}

	/**
	 * Tablets take the orientation from the intent (anything other than portrait = landscape).
	 * Phones are always portrait. The extra is read with getLongExtra, so an extra stored as int
	 * reads as the default, portrait.
	 */
	private boolean checkOrientation() {
		boolean result = true;
		final int neededOrientation;

		if (Utils.isTablet(this)) {
			final long orientation = mIntent.getLongExtra(DrawActivity.PROJECT_ORIENTATION,
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				neededOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else {
				neededOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
		} else {
			neededOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}

		final int orientation = getResources().getConfiguration().orientation;
		// The orientation is requested even when it already matches, which locks the screen to it.
		this.setRequestedOrientation(neededOrientation);
		// Only a definite portrait or landscape that differs from the needed one gives false. For
		// example, a tablet with a landscape extra that is currently portrait requests landscape
		// and returns false; any other configuration value returns true.
		switch (orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			if (neededOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				result = false;
			}
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			if (neededOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				result = false;
			}
			break;
		}

		return result;
	}

	private AdHelper.AdHelperListener mAdHelperListener = new AdHelper.AdHelperListener() {
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onAdViewShouldBeAttached(AdView adView, int height) {
			final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			// The ad is added as the last child so it sits above the drawing. The UI layer's
			// bottom margin is set to the ad height so the toolbar is not covered by the ad.
			mRoot.addView(adView, mRoot.getChildCount(), params);
			final FrameLayout.LayoutParams uiLayerParams = (FrameLayout.LayoutParams) mUIHelper
					.getUILayer().getLayoutParams();
			uiLayerParams.bottomMargin = height;
			mUIHelper.getUILayer().setLayoutParams(uiLayerParams);
		}
	};

	private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			// Set default toolbar icon colors
			mToolbarAdapter.setCanvasIconColor(Color.WHITE);
			mToolbarAdapter.setPaintIconColor(Color.BLACK);

			// Restored path: the saved background color is applied before the cache loads. When
			// the task finishes, the icons are synced, mCacheLoader is cleared, which ends the
			// pending-image window, and any image queued meanwhile is opened in the crop dialog.
			if (mCacheLoader != null) {
				if ("bg_type_color".equals(mBackgroundType)) {
					mDrawingView.setBackgroundColor(mBackgroundColor);
					addRecentCanvasColor(mBackgroundColor);
					mToolbarAdapter.setCanvasIconColor(mBackgroundColor);
				}
				mCacheLoader.init();
				mCacheLoader.setTaskListener(new TaskListener() {
					@Override
					public void onTaskStarted() {

					}

					@Override
					public void onTaskFinished() {
						updateToolbarIcons();
						mCacheLoader = null;
						if (mPendingImageUri != null) {
							mDialogsHelper.showImageCropDialog(mPendingImageUri);
							mPendingImageUri = null;
						}
					}
				});
				mCacheLoader.execute();
			} else if (mProjectLoaderTask != null) {
				mProjectLoaderTask.init();
				mProjectLoaderTask.setTaskListener(new TaskListener() {
					@Override
					public void onTaskStarted() {

					}

					@Override
					public void onTaskFinished() {
						updateToolbarIcons();
					}
				});
				mProjectLoaderTask.execute();
				// Cleared right after execute so the same task cannot be started a second time.
				mProjectLoaderTask = null;
			}

			boolean dialogFit = DrawingToolDialog
                    .fitWithPointer(DrawActivity.this);
			boolean pickerDialogFit = ColorPickerDialog
                    .fitWithPointer(DrawActivity.this);
			if (!dialogFit || !pickerDialogFit) {
				// Once set to NO_POINTER, this is never reset.
				mPreferedDialogStyle = AbstractDialog.DialogStyle.NO_POINTER;
			} 

			// Removing the listener makes this whole block run once, on the first layout pass.
			CommonUtils.removeOGLListener(mDrawingView, this);
		}
	};

	public void onNewColorPicked(int requestCode, int color) {
		if (requestCode == DialogsHelper.ID_PAINT_COLOR) {
			final Style style = mDrawingView.getStyle();
			// The style listener is notified only when setColor returns true, but the icon and the
			// recent list are updated either way.
			if (style.setColor(color)) {
				style.notifyListener();
			}
			mToolbarAdapter.setPaintIconColor(color);
			addRecentPaintColor(color);
		} else { // canvas color
			mDrawingView.setBackgroundColor(color);
			mToolbarAdapter.setCanvasIconColor(color);
			addRecentCanvasColor(color);
		}
	}

	private void updateToolbarIcons() {
		mToolbarAdapter.setCanvasIconColor(mDrawingView.getBackgroundColor());
		mToolbarAdapter.setPaintIconColor(mDrawingView.getStyle().getColor());
		// Run after loading so the icons show the loaded drawing: the eraser icon if the style is
		// erasing, otherwise the pencil.
		mToolbarAdapter.resetDrawingToolIcon(mDrawingView.getStyle().isErased() ? DrawingToolDialog.DrawingTool.ERASER : DrawingToolDialog.DrawingTool.PENCIL);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mBundleValuesInitialized) {
			outState.putString(PROJECT_ID, mProjectId);
			outState.putString(SESSION_ID, mSessionId);
			outState.putInt(MODE, mMode);
			// The background is read from the drawing view as it is now, not from mBackgroundType,
			// which only holds the last restored value.
			String backgroundType = mDrawingView.getBackgroundType();
			outState.putString(PROJECT_BG_TYPE, backgroundType);
			if ("bg_type_color".equals(backgroundType)) {
				int backgroundColor = mDrawingView.getBackgroundColor();
				outState.putInt(PROJECT_BG_COLOR, backgroundColor);
			}
		}
		// Always written, so onCreate can tell an instance that never initialized from one with
		// real values.
		outState.putBoolean(IS_EMPTY, !mBundleValuesInitialized);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (mAdHelper != null) {
			mAdHelper.start();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mAdHelper != null) {
			mAdHelper.stop();
		}
	}

	@Override
	public void onDestroy() {
		// Set first so that destroyed() already reports true while the helpers are being torn
		// down.
		mDestroyed = true;
		if (mDialogsHelper != null) {
			mDialogsHelper.destroy();
		}
		if (mMayRecycleDrawingView) {
			// Recycling runs on a separate thread, so it can outlive the activity.
			new Thread(new Runnable() {
				@Override
				public void run() {
					mDrawingView.recycle();
				}
			}).start();
		}
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri selectedImage = null;

		switch (requestCode) {
		// The gallery puts the image URI directly in the data. The camera case reads "temp_photo" from the
		// temp dir and inserts it into MediaStore to obtain a content URI. A missing file ends the
		// method silently.
		case DialogsHelper.GALLERY_INTENT:
			if (resultCode == Activity.RESULT_OK) {
				selectedImage = data.getData();
			}
			break;
		case DialogsHelper.CAMERA_INTENT:
			if (resultCode == Activity.RESULT_OK) {
				File tmpFile = new File(StorageHelper.getTempDir(), "temp_photo");
				try {
					String path = MediaStore.Images.Media.insertImage(
							this.getContentResolver(),
							tmpFile.getAbsolutePath(), null, null);
					if (path != null) {
						selectedImage = Uri.parse(path);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return;
				}
			}
			break;
		}

		if (selectedImage != null) {
			// While the cache is still loading, the URI waits for the loader's finish callback;
			// only one is kept, so a later pick replaces an earlier one.
			if (mCacheLoader != null) {
				mPendingImageUri = selectedImage;
			} else {
				mDialogsHelper.showImageCropDialog(selectedImage);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// While the window has focus the system bars are dimmed to low profile, and they are
		// restored when focus is lost; this applies only from Ice Cream Sandwich on.
		if (Utils.hasIceCreamSandwich()) {
			if (hasFocus) {
				getWindow()
						.getDecorView()
						.setSystemUiVisibility(
								View.SYSTEM_UI_FLAG_LOW_PROFILE);
			} else {
				getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_VISIBLE);
			}
		}
	}

	public AdHelper getAdHelper() {
		return mAdHelper;
	}

	public DrawingView getDrawingView() {
		return mDrawingView;
	}

	public String getProjectId() {
		return mProjectId;
	}

	public String getSessionId() {
		return mSessionId;
	}

	public int getMode() {
		return mMode;
	}

	/**
	 * Both values come only from saved instance state, so on a fresh start they remain null and 0.
	 */
	public String getLastSavedProjectBackgroundType() {
		return mBackgroundType;
	}

	public int getLastSavedProjectBackgroundColor() {
		return mBackgroundColor;
	}

	public String getProjectTitle() {
		return mProjectTitle;
	}

	public boolean destroyed() {
		return mDestroyed;
	}

	public void setMayRecycleDrawingView(boolean mayRecycle) {
		mMayRecycleDrawingView = mayRecycle;
	}

	public void showProgressDialog() {
		// Built once, not cancelable, and reused on every later show.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCancelable(false);
			mProgressDialog
					.setTitle(getResources().getString(R.string.please_wait));
			mProgressDialog.setDimAmount(0.7f);
			CommonUtils.setProgressDialogSize(mProgressDialog, this);
		}
		mProgressDialog.show();
	}

	public void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes a visible pipette, otherwise it opens the save dialog unless a save is
		// already running. super is never called, so back never closes the screen directly.
		if (mPipette.isVisible()) {
			mPipette.hide();
		} else if (!mDialogsHelper.isInSavingState()) {
			mDialogsHelper.showSaveDialog(true);
		}
	}

	public void addRecentCanvasColor(int color) {
		mRecentCanvasColors.addColor(color);
	}

	public void addRecentPaintColor(int color) {
		mRecentPaintColors.addColor(color);
	}

	public UIHelper getUIHelper() {
		return mUIHelper;
	}

	public DialogsHelper getDialogsHelper() {
		return mDialogsHelper;
	}

	public Pipette getPipette() {
		return mPipette;
	}

	public DrawingToolbarAdapter getToolbarAdapter() {
		return mToolbarAdapter;
	}

	public ColorPickerDialog.RecentColorsAdapter getRecentCanvasColorsAdapter() {
		return mRecentCanvasColors;
	}

	public ColorPickerDialog.RecentColorsAdapter getRecentPaintColorsAdapter() {
		return mRecentPaintColors;
	}

	public int getPreferedDialogStyle() {
		return mPreferedDialogStyle;
	}
}
