/*
 * Creates and shows the drawing screen's dialogs and acts on their results. The tool, symmetry,
 * color, effects and picture-source popups are built once, wired to listeners that update the
 * shared Style or the DrawingView, and refreshed with current values on each show. Image crop,
 * delete and save confirmations are built on each call, share one header and button bar, and
 * report clicks to one ButtonsListener that branches on the dialog's custom id. A cropped
 * background is written to a temp file by a chain of background save tasks, and a project save
 * requested while that chain runs is held until it empties.
 */
package com.valvofen.paint.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.MaskFilter;
import android.net.Uri;
import android.provider.MediaStore;

import com.valvofen.paint.appcomponents.DrawActivity;
import com.valvofen.paint.fileutils.StorageHelper;
import com.valvofen.paint.projectutils.DashEffect;
import com.valvofen.paint.projectutils.Style;
import com.valvofen.paint.tasks.BackgroundBitmapAsyncSaver;
import com.valvofen.paint.tasks.BackgroundBitmapCropper;
import com.valvofen.paint.tasks.DrawActivityShareTask;
import com.valvofen.paint.tasks.ProjectSaveTask;
import com.valvofen.paint.tasks.TaskListener;
import com.valvofen.paint.utils.BitmapWrapper;
import com.valvofen.paint.utils.Preferences;
import com.valvofen.paint.utils.Utils;
import com.valvofen.paint.views.DrawingView;
import com.ralrevex.fingerpaintfree.R;

import java.io.File;

/**
 * This class contains instances of all dialogs used in DrawActivity and some headers and buttons which can be used  to compose
 * confirmation dialogs.
 */
public class DialogsHelper {
	/**
	 * Custom ids set on the confirmation dialogs; the button listener switches on them to know
	 * which dialog was answered.
	 */
	private static final int DIALOG_IMAGE_CROP = 7;
	private static final int DIALOG_DELETE = 8;
	private static final int DIALOG_SAVE = 9;
	private static final int DIALOG_SAVE_FROM_BACKPRESS = 10;

	/**
	 * Ids passed to the color picker. ID_PAINT_COLOR edits the stroke color; any other id is
	 * treated as the canvas color.
	 */
	public static final int ID_CANVAS_COLOR = 3;
	public static final int ID_PAINT_COLOR = 4;

	/**
	 * Request codes given to startActivityForResult, public so the activity's result handling can
	 * tell gallery picks from camera shots.
	 */
	public static final int GALLERY_INTENT = 0;
	public static final int CAMERA_INTENT = 1;

	/**
	 * File name inside the temp dir that the camera intent is told to write its photo to.
	 */
	public static final String TEMP_PHOTO_NAME = "temp_photo";

	/**
	 * Popup dialogs are created lazily on first show and then kept, so their listeners and pointer
	 * position are set only once.
	 */
	private DrawingToolDialog mDialogDrawingTool;
	private SymmetryDialog mDialogSymmetry;
	private ColorPickerDialog mDialogColorPicker;
	private EffectsDialog mEffectsDialog;
	private GetPictureDialog mGetPictureDialog;

	private DrawActivity mActivity;
	private DrawingView mDrawingView;
	private Style mStyle;
	private Preferences mPreferences;

	/**
	 * One header and one button bar shared by every confirmation dialog through prepareDialog.
	 */
	private DialogTemplate.Header mDialogHeader;
	private DialogTemplate.Buttons mDialogButtons;

	/**
	 * Background save now running; non-null means a new crop must queue and a project save must
	 * wait.
	 */
	private BackgroundBitmapAsyncSaver mCurrentSaveTask;

	/**
	 * Save queued behind the current one; a later crop overwrites it, so only the newest cropped
	 * bitmap waits to be written.
	 */
	private BackgroundBitmapAsyncSaver mFutureSaveTask;

	private ProjectSaveTask mCurrentProjectSaveTask;

	/**
	 * Project save held back until the background save chain is empty; mSaveTaskListener starts
	 * it.
	 */
	private ProjectSaveTask mPendingProjectSaveTask;

	/**
	 * Set when the user confirms a save and not cleared in this class; exposed through
	 * isInSavingState.
	 */
	private boolean mInSavingState = false;

	/**
	 * This listener runs the queued background save task when the current one finishes, and once no background save
	 * is left it starts the pending project save task.
	 */
	private TaskListener mSaveTaskListener = new TaskListener() {

		@Override
		public void onTaskStarted() {
			// do nothing
		}

		@Override
		public void onTaskFinished() {
			// The listener registers itself on the queued task, so that task's finish continues
			// the chain.
			if (mFutureSaveTask != null) {
				mCurrentSaveTask = mFutureSaveTask;
				mFutureSaveTask = null;
				mCurrentSaveTask.setTaskListener(this);
				mCurrentSaveTask.execute();
			} else {
				mCurrentSaveTask = null;
				// Only once no background save is left does a waiting project save start.
				if (mInSavingState && mPendingProjectSaveTask != null) {
					mCurrentProjectSaveTask = mPendingProjectSaveTask;
					mPendingProjectSaveTask = null;
					mCurrentProjectSaveTask.executeTask();
				}
			}
		}
	};
	/**
	 * Receives clicks from every dialog that uses the shared button bar; the dialog's custom id
	 * selects the action.
	 */
	private DialogTemplate.Buttons.ButtonsListener mButtonsListener = new DialogTemplate.Buttons.ButtonsListener() {

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public void onPositiveButtonClick(DialogTemplate dialog) {
			int id = dialog.getCustomId();
			switch (id) {
				case DIALOG_IMAGE_CROP:
					// All crop settings are read before d.recycle(), so nothing is taken from the
					// dialog after it is recycled.
					DialogImageCrop d = (DialogImageCrop) dialog;
					BackgroundBitmapCropper cropper = new BackgroundBitmapCropper(mActivity);
					cropper.setOutputSize(d.getOutputWidth(), d.getOutputHeight());
					cropper.setAngle(d.getAngle());
					cropper.setImagePath(d.getImagePath());
					cropper.setScaledSide(d.getScaledSide());
					cropper.setCropRegion(d.getCropRegion());
					d.recycle();
					cropper.setOnBackgroundCroppedListener(new BackgroundBitmapCropper.OnBackgroundCroppedListener() {
						@Override
						public void onBackgroundCropped(BitmapWrapper bitmapWrapper) {
							// The ad view comes back whether or not cropping produced a bitmap; a
							// null result leaves the background unchanged.
							mActivity.getAdHelper().showAdView(true);
							if (bitmapWrapper != null) {
								mActivity.getDrawingView().setBackgroundBitmap(bitmapWrapper);
								BackgroundBitmapAsyncSaver saver = new BackgroundBitmapAsyncSaver();
								saver.setBitmapWrapper(bitmapWrapper);
								saver.setFile(StorageHelper.getProjectTempBackgroundFile());
								// With no save running this one starts at once; otherwise the
								// running task is cancelled and this one waits in mFutureSaveTask,
								// replacing any older queued save.
								if (mCurrentSaveTask == null) {
									mCurrentSaveTask = saver;
									mCurrentSaveTask.setTaskListener(mSaveTaskListener);
									mCurrentSaveTask.execute();
								} else {
									mCurrentSaveTask.cancelTask();
									mFutureSaveTask = saver;
								}
							}
						}
					});
					cropper.execute();
					break;
				case DIALOG_DELETE:
					// Delete confirmed: the activity finishes without saving and may recycle the
					// drawing view.
					mActivity.setMayRecycleDrawingView(true);
					mActivity.finish();
					break;
				case DIALOG_SAVE:
				case DIALOG_SAVE_FROM_BACKPRESS:
					// The saving flag is set before anything else, and canvas touch input is
					// removed so nothing is drawn while the save runs.
					mInSavingState = true;
					dialog.setOnDismissListener(null);
					mActivity.getDrawingView().setOnTouchListener(null);
					ProjectSaveTask saveTask = new ProjectSaveTask(mActivity);
					saveTask.setProjectFolder(mPreferences.getOpenedFolder());
					saveTask.setProjectId(mActivity.getProjectId());
					// Only the new-project dialog is a DialogEditText, so only that path passes a
					// title to the task.
					if (dialog instanceof DialogEditText) {
						saveTask.setProjectTitle(((DialogEditText) dialog).getText());
					}
					saveTask.setMode(mActivity.getMode());
					saveTask.setCacheWriter(mActivity.getDrawingView().getCacheWriter());
					saveTask.setTaskListener(new TaskListener() {

						@Override
						public void onTaskStarted() {
							// do nothing
						}

						@Override
						public void onTaskFinished() {
							// Once the task reports finished, the activity returns RESULT_OK and
							// closes.
							mActivity.setResult(Activity.RESULT_OK);
							mActivity.finish();
						}
					});
					// A background save in progress makes the project save wait in
					// mPendingProjectSaveTask; otherwise it runs now.
					if (mCurrentSaveTask != null) {
						mPendingProjectSaveTask = saveTask;
					} else {
						mCurrentProjectSaveTask = saveTask;
						mCurrentProjectSaveTask.executeTask();
					}
					break;
			}
		}

		@Override
		public void onNegativeButtonClick(DialogTemplate dialog) {
			int id = dialog.getCustomId();
			switch (id) {
				// Only the back-press save dialog acts on its negative button, which quits without
				// saving; other dialogs get no action here.
				case DIALOG_SAVE_FROM_BACKPRESS:
					dialog.dismiss();
					mActivity.setMayRecycleDrawingView(true);
					mActivity.finish();
					break;
			}
		}
	};

	/**
	 * Keeps the toolbar in step with popups: the toolbar is invalidated on show, and buttons are
	 * hidden while a dialog overlays them and shown again on hide.
	 */
	private AbstractDialog.DialogListener mDialogListener = new AbstractDialog.DialogListener() {

		@Override
		public void onShow(boolean overlayButtonsWhenShown) {
			mActivity.getUIHelper().invalidateToolbar();
			if (overlayButtonsWhenShown) {
				mActivity.getUIHelper().hideButtonsWhenOverlayed();
			}
		}

		@Override
		public void onHide(boolean overlayButtonsWhenShown) {
			if (overlayButtonsWhenShown) {
				mActivity.getUIHelper().showButtonsWhenOverlayed();
			}
		}
	};

	/**
	 * The drawing view's Style is cached once here and shared by the tool and effects dialogs, so
	 * the activity's drawing view must exist before this runs.
	 */
	public DialogsHelper(DrawActivity activity) {
		mActivity = activity;
		mDrawingView = activity.getDrawingView();
		mStyle = mActivity.getDrawingView().getStyle();
		mPreferences = Preferences.getInstance(activity);

		mDialogHeader = new DialogTemplate.Header(activity);
		mDialogButtons = new DialogTemplate.Buttons(activity);
		mDialogButtons.setButtonsListener(mButtonsListener);
	}

	/**
	 * Attaches the shared header and buttons, which routes the dialog's clicks to
	 * mButtonsListener.
	 */
	private void prepareDialog(DialogTemplate dialog) {
		dialog.setParts(mDialogHeader, mDialogButtons);
	}

	/**
	 * x is used only when the dialog is first created; later calls reuse it and refresh just the
	 * background color and paint style.
	 */
	public void showDrawingToolDialog(int x, boolean verticalToolbar) {
		if (mDialogDrawingTool == null) {
			// A horizontal toolbar always uses the no-pointer style.
			int widthStyle = (verticalToolbar) ? mActivity.getPreferedDialogStyle() : AbstractDialog.DialogStyle.NO_POINTER;
			mDialogDrawingTool = new DrawingToolDialog(mDrawingView, widthStyle, x);
			mDialogDrawingTool.setDialogListener(mDialogListener);
			mDialogDrawingTool.setDrawingToolDialogListener(new DrawingToolDialog.DrawingToolDialogListener() {

				@Override
				public void onDrawingToolThicknessChanged(float strokeWidth) {
					// The listener is notified only when the setter reports a change.
					if (mStyle.setStrokeWidth(strokeWidth)) {
						mStyle.notifyListener();
					}
				}

				@Override
				public void onDrawingToolChanged(int drawingTool) {
					// Any tool other than the pencil switches the style to erasing.
					if (mStyle.setErased(drawingTool != DrawingToolDialog.DrawingTool.PENCIL)) {
						mStyle.notifyListener();
					}
					mActivity.getToolbarAdapter().resetDrawingToolIcon(drawingTool);
				}
			});
		}
		mDialogDrawingTool.setBackgroundColor(mActivity.getDrawingView().getBackgroundColor());
		mDialogDrawingTool.setPaintStyle(mStyle);
		mDialogDrawingTool.show();
	}

	public void showSymmetryDialog(int x, boolean verticalToolbar) {
		if (mDialogSymmetry == null) {
			int widthStyle = (verticalToolbar) ? mActivity.getPreferedDialogStyle() : AbstractDialog.DialogStyle.NO_POINTER;
			mDialogSymmetry = new SymmetryDialog(mDrawingView, widthStyle, x);
			mDialogSymmetry.setDialogListener(mDialogListener);
			mDialogSymmetry.setOnSymmetrySelectedListener(new SymmetryDialog.OnSymmetrySelectedListener() {

				@Override
				public void onSymmetrySelected(int symmetry) {
					mActivity.getDrawingView().setSymmetry(symmetry);
				}
			});
		}
		// The dialog is synced with the view's current symmetry before each show.
		mDialogSymmetry.setSymmetry(mActivity.getDrawingView().getSymmetry());
		mDialogSymmetry.show();
	}

	/**
	 * For ID_PAINT_COLOR the picker shows the stroke color and recent paint colors; for any other
	 * id it shows the canvas background color and recent canvas colors. x moves the pointer on
	 * every call.
	 */
	public void showColorPickerDialog(int id, int x) {
		if (mDialogColorPicker == null) {
			mDialogColorPicker = new ColorPickerDialog(mDrawingView, mActivity.getPreferedDialogStyle());
			mDialogColorPicker.setDialogListener(mDialogListener);
			mDialogColorPicker.setColorPickerListener(new ColorPickerDialog.ColorPickerListener() {

				@Override
				public void onPipetteRequested(int id) {
					mActivity.getPipette().show(id);
				}

				@Override
				public void onColorChanged(int id, int color) {
					// A paint color change only previews on the toolbar icon until picked; any
					// other id is applied on every change.
					if (id == DialogsHelper.ID_PAINT_COLOR) {
						mActivity.getToolbarAdapter().setPaintIconColor(color);
					} else {
						mActivity.onNewColorPicked(id, color);
					}
				}

				@Override
				public void onColorPicked(int id, int color) {
					if (id == DialogsHelper.ID_PAINT_COLOR) {
						mActivity.onNewColorPicked(id, color);
					}
				}
			});
		}
		mDialogColorPicker.setId(id);
		mDialogColorPicker.setPointerAbsoluteX(x);
		if (id == DialogsHelper.ID_PAINT_COLOR) {
			mDialogColorPicker.setColor(mStyle.getColor());
			mDialogColorPicker.setTitle(R.string.paint_color);
			mDialogColorPicker.show(mActivity.getRecentPaintColorsAdapter());
		} else {
			mDialogColorPicker.setColor(mActivity.getDrawingView().getBackgroundColor());
			mDialogColorPicker.setTitle(R.string.canvas_color);
			mDialogColorPicker.show(mActivity.getRecentCanvasColorsAdapter());
		}
	}

	public void showEffectsDialog(int x, boolean verticalToolbar) {
		if (mEffectsDialog == null) {
			int widthStyle = (verticalToolbar) ? mActivity.getPreferedDialogStyle() : AbstractDialog.DialogStyle.NO_POINTER;
			mEffectsDialog = new EffectsDialog(mDrawingView, widthStyle, x);
			mEffectsDialog.setDialogListener(mDialogListener);
			mEffectsDialog.setOnEffectsPickedListener(new EffectsDialog.OnEffectsPickedListener() {

				@Override
				public void onEffectsPicked(MaskFilter maskFilter, DashEffect dashEffect) {
					// Both setters must run, so their results are stored first; a direct || would
					// skip the second setter when the first returns true.
					boolean notify1 = mStyle.setPathEffect(dashEffect);
					boolean notify2 = mStyle.setMaskFilter(maskFilter);
					if (notify1 || notify2) {
						mStyle.notifyListener();
					}
				}
			});
		}
		mEffectsDialog.setBackgroundColor(mDrawingView.getBackgroundColor());
		mEffectsDialog.setPaintStyle(mStyle);
		mEffectsDialog.show();
	}

	@SuppressWarnings("deprecation")
	public void showGetPictureDialog(int x, boolean verticalToolbar) {
		// With a back or front camera the user picks a source; without one the gallery opens
		// straight away.
		PackageManager pm = mActivity.getPackageManager();
		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
				|| (Utils.hasGingerbread() && pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))) {
			if (mGetPictureDialog == null) {
				int widthStyle = (verticalToolbar) ? mActivity.getPreferedDialogStyle() : AbstractDialog.DialogStyle.NO_POINTER;
				mGetPictureDialog = new GetPictureDialog(mDrawingView, widthStyle, x);
				mGetPictureDialog.setOnPicruteSourceSelectedListener(new GetPictureDialog.OnPicruteSourceSelectedListener() {

					@Override
					public void onPicruteSourceSelected(int picture) {
						// anything other than the camera picks from the gallery
						if (picture == GetPictureDialog.PictureSource.CAMERA) {
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// The camera is asked to write its photo to this temp file instead of
							// returning it in the result.
							Uri outputFileUri = Uri.fromFile(new File(StorageHelper.getTempDir(), TEMP_PHOTO_NAME));
							intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
							mActivity.startActivityForResult(intent, CAMERA_INTENT);
						} else {
							Intent intent = new Intent(Intent.ACTION_PICK);
							intent.setType("image/*");
							mActivity.startActivityForResult(intent, GALLERY_INTENT);
						}
					}
				});
			}
			mGetPictureDialog.show();
		} else {
			Intent inetnt = new Intent(Intent.ACTION_PICK);
			inetnt.setType("image/*");
			mActivity.startActivityForResult(inetnt, GALLERY_INTENT);
			mActivity.getAdHelper().hideAdView(false);
		}

	}

	public void showImageCropDialog(Uri uri) {
		DialogImageCrop dialog = new DialogImageCrop(mActivity);
		prepareDialog(dialog);
		// The crop output is sized to the drawing view's current width and height.
		dialog.setOutputSize(mActivity.getDrawingView().getWidth(), mActivity.getDrawingView().getHeight());
		// If the image path is rejected the dialog is never shown and the ad view is restored
		// instead.
		if (!dialog.setImagePath(uri)) {
			mActivity.getAdHelper().showAdView(true);
		} else {
			dialog.setCustomId(DIALOG_IMAGE_CROP);
			dialog.show();
		}
	}

	public void sharePicture() {
		DrawActivityShareTask task = new DrawActivityShareTask(mActivity);
		task.execute();
	}

	public void showDeleteDialog() {
		DialogMessage dialog = new DialogMessage(mActivity, false);
		prepareDialog(dialog);
		dialog.setCustomId(DIALOG_DELETE);
		dialog.setIcon(R.drawable.ic_dialog_delete);
		dialog.setTitle(R.string.delete);
		// The warning text depends on whether the picture is being created new or not.
		if (mActivity.getMode() == DrawActivity.MODE_CREATE_NEW) {
			dialog.setText(R.string.are_you_sure_you_want_to_delete_picture);
		} else {
			dialog.setText(R.string.are_you_sure_you_want_to_delete_changes);
		}
		dialog.setPositiveButtonText(R.string.delete);
		dialog.setNegativeButtonText(R.string.cancel);
		dialog.show();
	}

	public void showSaveDialog(boolean onBackPress) {
		int mode = mActivity.getMode();
		// In edit mode, back press with no changes finishes at once without asking.
		if (onBackPress && mode == DrawActivity.MODE_EDIT && !mActivity.getDrawingView().hasChanges()) {
			mActivity.setMayRecycleDrawingView(true);
			mActivity.finish();
		} else {
			DialogTemplate dialog;
			// A new project asks for the title, prefilled with the current one. Other modes only
			// confirm saving changes.
			if (mode == DrawActivity.MODE_CREATE_NEW) {
				dialog = new DialogEditText(mActivity, false);
				prepareDialog(dialog);
				((DialogEditText) dialog).setText(mActivity.getProjectTitle());
			} else {
				dialog = new DialogMessage(mActivity, false);
				prepareDialog(dialog);
				((DialogMessage) dialog).setText(R.string.save_changes);
			}
			// The id picks the click handling: both ids save on positive, but only the back-press
			// id quits on negative, so its button reads quit instead of cancel.
			dialog.setCustomId(onBackPress ? DIALOG_SAVE_FROM_BACKPRESS : DIALOG_SAVE);
			dialog.setNegativeButtonText(onBackPress ? R.string.quit : R.string.cancel);
			dialog.setPositiveButtonText(R.string.save);
			dialog.setIcon(R.drawable.ic_dialog_save);
			dialog.setTitle(R.string.save);
			dialog.show();

		}
	}

	public boolean isInSavingState() {
		return mInSavingState;
	}

	/**
	 * Drops a queued project save and destroys a running one; background image saves are not
	 * touched.
	 */
	public void destroy() {
		mPendingProjectSaveTask = null;
		if (mCurrentProjectSaveTask != null) {
			mCurrentProjectSaveTask.destroy();
			mCurrentProjectSaveTask = null;
		}
	}
}
