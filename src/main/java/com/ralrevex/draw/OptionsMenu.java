/*
 * Builds and drives an overlay options menu for the drawing screen. The overlay is a layout
 * holding a grid, inserted into the activity root, with an OptionsMenuBackgroundController. show()
 * sizes and fills the grid and animates it in, and hide() fades it out. A tapped grid position
 * fades the grid, hides the options button and opens the matching dialog, popup, picker or share
 * flow, each passing its result to the DrawingView. Most dialogs report their dismissal to
 * onDismiss, which brings back the options button and background state, so every path shares the
 * overlay, background controller and options button.
 */
package com.ralrevex.draw;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.GridLayoutAnimationController;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valvofen.dialogs.ColorPickerDialog;
import com.valvofen.dialogs.DrawingToolDialog;
import com.valvofen.dialogs.EditTextDialog;
import com.valvofen.dialogs.EffectsDialog;
import com.valvofen.dialogs.GetPictureDialog;
import com.valvofen.dialogs.ImageCropDialog;
import com.valvofen.dialogs.MessageDialog;
import com.valvofen.dialogs.StrokeWidthDialog;
import com.valvofen.dialogs.SymmetryDialog;
import com.valvofen.views.DrawingView;
import com.valvofen.views.OptionsButton;
import com.valvofen.views.PopupView;
import com.valvofen.views.StrokeWidthView;
import com.ralrevex.draw.tools.OptionsMenuBackgroundController;
import com.ralrevex.fingerpaintfree.FileManager;
import com.ralrevex.fingerpaintfree.R;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Options menu shown over the drawing activity; its items open the drawing dialogs.
 */
public class OptionsMenu implements View.OnClickListener,
        MenuAdapter.OnMenuItemClickListener,
        PopupView.OnPopupViewDismissListener,
        DialogInterface.OnDismissListener,
        ColorPickerDialog.OnColorPickerDialogButtonClickListener {

    /**
     * Request codes passed to startActivityForResult, so the activity can tell a gallery pick from
     * a camera capture.
     */
    public static final int GALLERY_INTENT = 0;
    public static final int CAMERA_INTENT = 1;
    /**
     * File name, under the external storage directory, that the camera intent is asked to write
     * its photo to.
     */
    public static final String TEMPORARY_FILE = "temp_file";

    /**
     * Durations passed to the options button's forward (menu opening) and backward (menu closing)
     * transitions.
     */
    private static final int FADE_IN_ANIMATION_DURATION = 500;
    private static final int FADE_OUT_ANIMATION_DURATION = 150;

    private DrawActivity mActivity;

    private DrawingView mDrawingView;

    private RelativeLayout mGridViewParent;

    private GridView mGridView;

    private GridLayoutAnimationController mGridLayoutAnimationController;

    private AnimationSet mFadeOutAnimation;

    /**
     * Toggled on every show(), so the item animation alternates sides. Starting at RIGHT_TO_LEFT
     * makes the first show run LEFT_TO_RIGHT.
     */
    private int mDirection = GridLayoutAnimationController.DIRECTION_RIGHT_TO_LEFT;

    private OptionsMenuBackgroundController mOptionsMenuBackgroundController;

    /**
     * Read from resources; only the value 2 changes sizing, taking the capped branch in
     * getOptionsMenuItemSize.
     */
    private int mDeviceSizeType;

    /**
     * Grid shape from resources; the grid is sized to exactly itemSize times these counts, so
     * items fill it without gaps.
     */
    private int mNumColumns;

    private int mNumRows;

    /**
     * Dashed paint used to draw the symmetry guide line into a bitmap that becomes the background
     * of mDrawingSymmetryView.
     */
    private Paint mDrawingSymmetryPaint;

    /**
     * Holds the symmetry guide line. It is added to the root only while a symmetry other than NONE
     * is chosen.
     */
    private View mDrawingSymmetryView;

    /**
     * Constructs a new options menu.
     *
     * @param activity drawing activity
     */
    @SuppressLint("NewApi")
    public OptionsMenu(DrawActivity activity) {
        mActivity = activity;
        mDrawingView = activity.getDrawingView();
        mDeviceSizeType = mDrawingView.getResources().getInteger(R.integer.device_size_type);
        mNumColumns = mActivity.getResources().getInteger(
                R.integer.activity_drawing_options_gridview_num_columns);
        mNumRows = mActivity.getResources().getInteger(
                R.integer.activity_drawing_options_gridview_num_rows);
        // Inflated without a parent; it is attached to the root later, in show(),
        // showImageCropDialog or showSaveDialog.
        mGridViewParent = (RelativeLayout) activity.getLayoutInflater().inflate(
                R.layout.options_menu, null);
        // Taps on the overlay outside the grid reach onClick, which hides the menu.
        mGridViewParent.setOnClickListener(this);

        mGridView = (GridView) mGridViewParent.findViewById(R.id.gridView);

        // The controller is given both the drawing view and the overlay, and its show and hide
        // calls are paired with the menu's own visibility changes throughout.
        mOptionsMenuBackgroundController = new OptionsMenuBackgroundController(mActivity);
        mOptionsMenuBackgroundController.setViewToBlur(mDrawingView);
        mOptionsMenuBackgroundController.setOptionsBackgoundView(mGridViewParent);

        mDrawingSymmetryPaint = new Paint();
        mDrawingSymmetryPaint.setColor(Color.BLACK);
        mDrawingSymmetryPaint.setStyle(Paint.Style.STROKE);
        mDrawingSymmetryView = new View(activity);

        Resources r = activity.getResources();
        // DashPathEffect alternates drawn and skipped lengths from this array, starting at phase 0
        // along the line.
        mDrawingSymmetryPaint.setPathEffect(new DashPathEffect(new float[] {
                        r.getDimensionPixelSize(R.dimen.symmetry_stroke_interval),
                        r.getDimensionPixelSize(R.dimen.symmetry_stroke_length)},
                0));
        // A 1 dp stroke in pixels. It also sets the thickness of the guide bitmap built in
        // showSymmetryDialog.
        mDrawingSymmetryPaint.setStrokeWidth(StrokeWidthView.Converter.dpToPixels(1,activity));

        // The cast requires the options_menu_out resource to have a set as its root element.
        mFadeOutAnimation = (AnimationSet) AnimationUtils.loadAnimation(mActivity,
                R.anim.options_menu_out);

        mFadeOutAnimation.setAnimationListener(mFadeOutAnimationListener);
        Animation itemAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.options_menu_item_in);
        // Each grid item starts the item animation after a delay of 0.2 of an item's duration per
        // column and per row step.
        mGridLayoutAnimationController = new GridLayoutAnimationController(itemAnimation, .2f, .2f);
    }

    /**
     * Defers the crop dialog until the drawing view is about to draw. showImageCropDialog reads
     * the view's left, top, right and bottom, which are only reliable once it has been laid out.
     */
    public void onBackgroundPicturePicked(final Uri imageUri) {
        mActivity.getDrawingView().getViewTreeObserver()
                .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        // Removes itself first, so the crop dialog opens once rather than on every
                        // frame.
                        mActivity.getDrawingView().getViewTreeObserver()
                                .removeOnPreDrawListener(this);
                        showImageCropDialog(imageUri);
                        // Returning true lets the pending frame draw.
                        return true;
                    }
                });
    }


    @SuppressLint("NewApi")
    public void showNavigationUI() {
        int sdk = android.os.Build.VERSION.SDK_INT;
        if (sdk >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // On API 14 and up this clears the low-profile flag set by hideNavigationUI.
            mActivity.getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }


    @SuppressLint("NewApi")
    public void hideNavigationUI() {
        int sdk = android.os.Build.VERSION.SDK_INT;
        if (sdk >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Low profile dims the system bars while drawing. Older versions leave them unchanged.
            mActivity.getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    /**
     * Runs when the grid's fade-out ends: the grid is removed from layout and its adapter
     * released. show() installs a fresh adapter each time.
     */
    private Animation.AnimationListener mFadeOutAnimationListener = new Animation.AnimationListener() {

        @SuppressLint("NewApi")
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mGridView.setVisibility(View.GONE);
            mGridView.setAdapter(null);
        }
    };

    private void showOptionsButtonAnimation() {
        mActivity.getOptionsButton().startTransition(OptionsButton.TRANSITION_DIRECTION_FORWARD, FADE_IN_ANIMATION_DURATION);
    }

    private void hideOptionsButtonAnimation() {
        mActivity.getOptionsButton().startTransition(OptionsButton.TRANSITION_DIRECTION_BACKWARD, FADE_OUT_ANIMATION_DURATION);
    }

    /**
     * Makes options menu visible
     */
    @SuppressLint("NewApi")
    public void show() {
        // The root's bounds with the top pushed down by the overlay's top padding. Items are sized
        // to fit the space below that padding.
        Rect maxDialogBounds = new Rect(mActivity.getRoot().getLeft(), mActivity.getRoot().getTop()
                + mGridViewParent.getPaddingTop(), mActivity.getRoot().getRight(), mActivity
                .getRoot().getBottom());

        int itemSize = getOptionsMenuItemSize(maxDialogBounds);

        // The grid's size is set before the adapter is attached, so items and grid share the same
        // itemSize.
        mGridView.setLayoutParams(getOptionsMenuGridViewLayoutParams(itemSize));
        
        MenuAdapter adapter = new MenuAdapter(mActivity.getDrawingView());
        adapter.setMenuItemSize(itemSize, itemSize);
        adapter.setOnMenuItemClickListener(this);
        int sdk = android.os.Build.VERSION.SDK_INT;
        // Clears the overlay background with the call the running API level supports.
        if (sdk >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            mGridViewParent.setBackground(null);
        } else {
            mGridViewParent.setBackgroundDrawable(null);
        }
        // Attaches the overlay only once, at childCount minus 2, so the root's last two children
        // stay drawn above it. For example, with 5 children it goes to index 3. The crop and save
        // paths use childCount minus 1 instead, and whichever path attaches first sets the
        // position.
        if (mGridViewParent.getParent() == null) {
            mActivity.getRoot().addView(mGridViewParent, mActivity.getRoot().getChildCount() - 2);
        }
        // The listener is detached while clearing, because clearing a fade-out that is still
        // running can report its end. That would hide the grid and null the adapter that is set
        // just below.
        mFadeOutAnimation.setAnimationListener(null);
        mGridView.clearAnimation();
        mFadeOutAnimation.setAnimationListener(mFadeOutAnimationListener);
        mGridView.setAdapter(adapter);

        // Made clickable again here because onMenuItemClick turns it off while a dialog is open.
        mGridViewParent.setClickable(true);
        mGridViewParent.setVisibility(View.VISIBLE);
        mGridView.clearAnimation();
        // Flips between the two directions, so consecutive openings animate items from opposite
        // sides.
        int oppositeDirection = GridLayoutAnimationController.DIRECTION_LEFT_TO_RIGHT;
        mDirection = (mDirection == oppositeDirection) ? GridLayoutAnimationController.DIRECTION_RIGHT_TO_LEFT
                : oppositeDirection;
        mGridLayoutAnimationController.setDirection(mDirection);
        mGridView.setLayoutAnimation(mGridLayoutAnimationController);
        mGridView.setVisibility(View.VISIBLE);

        // Shows the background through the controller and reverses the low-profile system bars,
        // while the options button runs its forward transition.
        mOptionsMenuBackgroundController.showBackgound();

        showNavigationUI();
        showOptionsButtonAnimation();
    }

    /**
     * Starts the fade-out, whose listener hides the grid when it ends. The background is hidden,
     * the system bars dimmed and the options button reversed at the same time.
     */
    public void hide() {
        mGridView.startAnimation(mFadeOutAnimation);
        mOptionsMenuBackgroundController.hideBackgound();

        hideNavigationUI();
        hideOptionsButtonAnimation();
    }

    /**
     * Reports whether the overlay has been attached to a parent, not whether the grid is on
     * screen.
     */
    public boolean isVisible() {
        return (mGridViewParent.getParent() != null);
    }

    /**
     * Opens the stroke width dialog, preset with the current width, canvas colour and a Paint from
     * setPaintToCurrent. A positive answer sets the new width.
     */
    private void showWidthDialog() {
        StrokeWidthDialog strokeWidthDialog = new StrokeWidthDialog(mActivity);
        strokeWidthDialog.setStrokeWidthDp(mDrawingView.getStrokeWidth());
        strokeWidthDialog.setStrokeWidthViewDrawBackgroundColor(mDrawingView.getBackgroundColor());
        strokeWidthDialog.setStrokeWidthViewPaint(mDrawingView.setPaintToCurrent(new Paint()));
        // Dismissal goes to onDismiss, which restores the options button and background.
        strokeWidthDialog.setOnDismissListener(this);

        StrokeWidthDialog.OnStrokeWidthDialogButtonClickListener listener = new StrokeWidthDialog.OnStrokeWidthDialogButtonClickListener() {

            @Override
            public void onStrokeWidthDialogButtonClick(StrokeWidthDialog dialog,
                    float strokeWidth, int whichButton) {
                // Any other button leaves the stroke unchanged.
                if (whichButton == StrokeWidthDialog.POSITIVE_BUTTON) {
                    mDrawingView.setStrokeWidth(strokeWidth);
                }
                dialog.dismiss();
            }
        };
        strokeWidthDialog.setOnStrokeWidthDialogButtonClickListener(listener);
        strokeWidthDialog.show();
    }

    /**
     * Preselects eraser or pencil from the drawing view's current mode.
     */
    private void showDrawingToolDialog() {
        DrawingToolDialog drawingToolDialog = new DrawingToolDialog(mActivity);
        if (mDrawingView.isEraserModeEnabled()) {
            drawingToolDialog.setDrawingTool(DrawingToolDialog.ERASER);
        } else {
            drawingToolDialog.setDrawingTool(DrawingToolDialog.PENCIL);
        }

        drawingToolDialog.setOnDismissListener(this);

        DrawingToolDialog.OnDrawingToolSelectedListener listener = new DrawingToolDialog.OnDrawingToolSelectedListener() {

            @Override
            public void onDrawingToolSelected(DrawingToolDialog dialog,
                    int whichTool) {
                // Any tool other than PENCIL turns eraser mode on.
                if (whichTool == DrawingToolDialog.PENCIL) {
                    mDrawingView.setEraserModeEnabled(false);
                } else {
                    mDrawingView.setEraserModeEnabled(true);
                }
                dialog.dismiss();
            }
        };

        drawingToolDialog.setOnDrawingToolSelectedListener(listener);

        drawingToolDialog.show();
    }

    /**
     * Applies the chosen symmetry to the drawing view and keeps the on-screen guide line in step
     * with it.
     */
    private void showSymmetryDialog() {
        SymmetryDialog symmetryDialog = new SymmetryDialog(mActivity);
        symmetryDialog.setSymmetry(mDrawingView.getDrawingSymmetry());
        symmetryDialog.setOnDismissListener(this);

        SymmetryDialog.OnSymmetrySelectedListener listener = new SymmetryDialog.OnSymmetrySelectedListener() {
            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onSymmetrySelected(SymmetryDialog dialog,
                    DrawingView.DrawingSymmetry symmetry) {
                mDrawingView.setDrawingSymmetry(symmetry);
                // For NONE the guide is detached, and only if the root is its parent, so repeated
                // NONE choices are harmless.
                if (symmetry == DrawingView.DrawingSymmetry.NONE) {
                    if (mDrawingSymmetryView.getParent() == mActivity.getRoot()) {
                        mActivity.getRoot().removeView(mDrawingSymmetryView);
                    }
                    dialog.dismiss();
                } else {
                    Bitmap bitmap;
                    float[] lineCoords;
                    FrameLayout.LayoutParams layoutParams;
                    
                    if (symmetry == DrawingView.DrawingSymmetry.HORIZONTAL) {
                        // Stroke width rounded to the nearest pixel. For example, 2.6 px gives
                        // (int) 3.1 = 3, which makes the bitmap 3 px tall and drawing-view wide.
                        int dimension = (int) (mDrawingSymmetryPaint.getStrokeWidth() + 0.5f);
                        
                        bitmap = Bitmap.createBitmap(mDrawingView.getWidth(), dimension,
                                Bitmap.Config.ARGB_8888);
                        
                        // A line across the full width at the bitmap's vertical middle, y = 1.5
                        // for a 3 px bitmap, so the stroke fits inside it.
                        lineCoords = new float[] {
                                0, 
                                dimension / 2f, 
                                mDrawingView.getWidth(), 
                                dimension / 2f,
                            };
                        // Full parent width and exactly the bitmap height. With centre gravity
                        // this puts a horizontal guide across the middle.
                        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 
                                bitmap.getHeight());
                    } else {
                        // Every symmetry other than NONE and HORIZONTAL takes this branch: a
                        // bitmap as tall as the drawing view and one stroke wide, holding a
                        // vertical line.
                        int dimension = (int) (mDrawingSymmetryPaint.getStrokeWidth() + 0.5f);
                        
                        bitmap = Bitmap.createBitmap(dimension, mDrawingView.getHeight(),
                                Bitmap.Config.ARGB_8888);
                        
                        lineCoords = new float[] {
                                dimension / 2f, 
                                0, 
                                dimension / 2f, 
                                mDrawingView.getHeight(),
                            };
                        layoutParams = new FrameLayout.LayoutParams(bitmap.getWidth(), 
                                FrameLayout.LayoutParams.MATCH_PARENT);
                    }
                    
                    // The dashed line is drawn once into the bitmap; the view then shows that
                    // bitmap as its background.
                    Canvas c = new Canvas(bitmap);
                    c.drawLine(lineCoords[0], lineCoords[1], lineCoords[2], lineCoords[3], 
                            mDrawingSymmetryPaint);
                    
                    // Centre gravity places the guide in the middle of its parent on both axes.
                    layoutParams.gravity = Gravity.CENTER;
                    
                    mDrawingSymmetryView.setLayoutParams(layoutParams);
                    
                    int sdk = android.os.Build.VERSION.SDK_INT;
                    if (sdk >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        mDrawingSymmetryView.setBackground(new BitmapDrawable(mActivity.getResources(), bitmap));
                    } else {
                        mDrawingSymmetryView.setBackgroundDrawable(new BitmapDrawable(mActivity.getResources(), bitmap));
                    }
                    
                    // Attached once at index 1, above the root's first child and below later ones.
                    // Later selections only replace the layout params and background.
                    if (mDrawingSymmetryView.getParent() == null) {
                        mActivity.getRoot().addView(mDrawingSymmetryView, 1);
                    }
                    
                    dialog.dismiss();
                }
            }
        };

        symmetryDialog.setOnSymmetrySelectedListener(listener);

        symmetryDialog.show();
    }

    /**
     * The type chooses the dialog's title and starting colour. The result comes back through
     * onColorPickerDialogButtonClick, which checks the same type.
     */
    private void showColorPickerDialog(int type) {
        ColorPickerDialog colorPickerDialog = new ColorPickerDialog(mActivity);
        colorPickerDialog.setType(type);
        if (type == ColorPickerDialog.TYPE_CANVAS_COLOR) {
            colorPickerDialog.setTitle(R.string.canvas_color);
            colorPickerDialog.setColor(mDrawingView.getBackgroundColor());
        } else {
            colorPickerDialog.setTitle(R.string.paint_color);
            colorPickerDialog.setColor(mDrawingView.getPaintColor());
        }
        // Limits the dialog to the full root bounds.
        colorPickerDialog.setMaxDialogBounds(getMaxDialogBounds());
        colorPickerDialog.setOnColorPickerDialogButtonClickListener(this);
        colorPickerDialog.setOnDismissListener(this);
        colorPickerDialog.show(mDrawingView);
    }

    /**
     * Opens the effects dialog with a Paint from setPaintToCurrent and the canvas colour, so it
     * can preview effects on the current stroke.
     */
    @SuppressLint("NewApi")
    private void showEffectsDialog() {
        EffectsDialog effectsDialog = new EffectsDialog(mActivity);
        effectsDialog.setMaxDialogBounds(getMaxDialogBounds());
        effectsDialog.setPaint(mDrawingView.setPaintToCurrent(new Paint()));
        effectsDialog.setCanvasColor(mDrawingView.getBackgroundColor());
        effectsDialog.setOnDismissListener(this);

        EffectsDialog.OnEffectsDialogButtonClickListener listener = new EffectsDialog.OnEffectsDialogButtonClickListener() {

            @Override
            public void onEffectsDialogButtonClick(EffectsDialog dialog,
                    MaskFilter maskFilter, PathEffect pathEffect,
                    int whichButton) {
                // Both effects are applied together. Any other button keeps the current ones.
                if (whichButton == EffectsDialog.POSITIVE_BUTTON) {
                    mDrawingView.setPathEffect(pathEffect);
                    mDrawingView.setMaskFilter(maskFilter);
                }
                dialog.dismiss();
            }
        };
        
        effectsDialog.setOnEffectsDialogButtonClickListener(listener);

        effectsDialog.show(mDrawingView);

    }

    /**
     * With a back camera, or a front camera on API 9 and up, the user chooses camera or gallery.
     * Otherwise the gallery picker opens directly and no dialog appears.
     */
    private void showGetPictureDialog() {
        PackageManager pm = mActivity.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                || ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) 
                        && (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)))) {
            GetPictureDialog getPictureDialog = new GetPictureDialog(mActivity);
            GetPictureDialog.OnDialogDismissListener mOnDialogDismissListener = new GetPictureDialog.OnDialogDismissListener() {
                @Override
                public void onDialogDismiss(boolean dismissImmediate) {
                    // An immediate dismissal, used before launching an intent, hides the
                    // background at once and shows the filled options button. Otherwise the button
                    // and background animate back as in hideOptionsBackgroundAsUsual.
                    if (dismissImmediate) {
                        mOptionsMenuBackgroundController.hideBackgoundImmediate();
                        mActivity.getOptionsButton().setStyle(OptionsButton.Style.FILL);
                        mActivity.getOptionsButton().setVisibility(View.VISIBLE);
                    } else {
                        mActivity.getOptionsButton().setVisibility(View.VISIBLE);
                        mActivity.getOptionsButton().startTransition(OptionsButton.TRANSITION_DIRECTION_BACKWARD,
                                FADE_OUT_ANIMATION_DURATION);
                        mOptionsMenuBackgroundController.hideBackgound();
                    }
                    hideNavigationUI();
                }
            };
            getPictureDialog.setOnDialogDismissListener(mOnDialogDismissListener);
         
            GetPictureDialog.OnPictureSourceSelectedListener listener = new GetPictureDialog.OnPictureSourceSelectedListener() {
                @Override
                public void onPictureSourceSelected(GetPictureDialog dialog,
                        int whichSource) {
                    // The dialog is dismissed immediately, before the other activity is started.
                    dialog.dismissImmediate();
                    if (whichSource == GetPictureDialog.PICTURE_SOURCE_CAMERA) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        // Asks the camera to write its photo to TEMPORARY_FILE. The activity
                        // handles the result under CAMERA_INTENT.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(new File(Environment
                                        .getExternalStorageDirectory(), TEMPORARY_FILE)));

                        mActivity.startActivityForResult(intent, CAMERA_INTENT);
                    } else {
                        // ACTION_PICK with an image MIME type lets any gallery app return a
                        // picture, reported under GALLERY_INTENT.
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        mActivity.startActivityForResult(intent, GALLERY_INTENT);
                    }
                }
            };
            getPictureDialog.setOnPictureSourceSelectedListener(listener);
            getPictureDialog.show();
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            mActivity.startActivityForResult(intent, GALLERY_INTENT);
        }

    }

    /**
     * Shows the crop dialog for the picked image. A crop becomes the drawing view's bitmap
     * background, and a load error shows a toast.
     */
    @SuppressLint("NewApi")
    private void showImageCropDialog(Uri imageUri) {

        ImageCropDialog dialog = new ImageCropDialog(mActivity);
        dialog.setOnDismissListener(this);
        dialog.setMaxDialogBounds(getMaxDialogBounds());
        // The drawing view's bounds in its parent, passed to the dialog.
        dialog.setDrawingViewBounds(new Rect(mDrawingView.getLeft(), mDrawingView.getTop(),
                mDrawingView.getRight(), mDrawingView.getBottom()));
        dialog.setImageUri(imageUri);

        ImageCropDialog.OnErrorListener listener = new ImageCropDialog.OnErrorListener() {

            @Override
            public void onError() {
                Toast.makeText(mActivity, "Error occured while loading picture",
                        Toast.LENGTH_LONG).show();
            }
        };
        dialog.setOnErrorListener(listener);

        ImageCropDialog.OnImageCroppedListener imageCroppedlistener = new ImageCropDialog.OnImageCroppedListener() {

            @Override
            public void onImageCropped(Bitmap croppedImage) {
                mActivity.getDrawingView().setBackgroundBitmap(croppedImage,
                        DrawingView.BackgroundType.BITMAP);
            }
        };
        dialog.setOnImageCroppedListener(imageCroppedlistener);
        dialog.show(mDrawingView);

        // Puts up the overlay with an empty background and no grid or options button, so only the
        // background controller's layer sits behind the dialog.
        int sdk = android.os.Build.VERSION.SDK_INT;
        if (sdk >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            mGridViewParent.setBackground(null);
        } else {
            mGridViewParent.setBackgroundDrawable(null);
        }
        mGridView.setVisibility(View.GONE);
        mActivity.getOptionsButton().setVisibility(View.GONE);
        if (mGridViewParent.getParent() == null) {
            // Attached at childCount minus 1 when not yet attached, leaving only the topmost child
            // above it.
            mActivity.getRoot().addView(mGridViewParent, mActivity.getRoot().getChildCount() - 1);
        }
        mGridViewParent.setVisibility(View.VISIBLE);
        mGridViewParent.clearAnimation();
        mOptionsMenuBackgroundController.showBackgound();
    }

    /**
     * The picture is exported only after the background controller reports its hide, so the export
     * starts once the menu background has finished hiding.
     */
    private void sharePicture() {
        mActivity.getOptionsButton().setVisibility(View.VISIBLE);
        mActivity.getOptionsButton().startTransition(OptionsButton.TRANSITION_DIRECTION_BACKWARD, FADE_OUT_ANIMATION_DURATION);
        mOptionsMenuBackgroundController
                .setOnBackgroundHideListener(new OptionsMenuBackgroundController.OnBackgroundHideListener() {

                    @Override
                    public void onBackgroundHide() {
                        File file = new File(FileManager.getAppFolder(),
                                "temp_fingerpaint_picture.png");
                        // A bitmap the size of the drawing view, passed through a canvas to
                        // getDrawingCache.
                        Bitmap bitmap = Bitmap.createBitmap(mDrawingView.getWidth(),
                                mDrawingView.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        mDrawingView.getDrawingCache(canvas, false);

                        try {
                            file.createNewFile();
                            FileOutputStream ostream = new FileOutputStream(file);
                            // PNG is lossless, so the quality value 100 has no effect here.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                            ostream.close();
                            bitmap.recycle();
                        } catch (Exception e) {
                            // On any write failure the stack trace is printed and nothing is
                            // shared.
                            e.printStackTrace();
                            return;
                        }

                        // The shared stream is a file URI to the PNG written above, offered
                        // through a system chooser.
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("image/*");
                        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                        mActivity.startActivity(Intent.createChooser(share, mActivity.getResources()
                                .getString(R.string.share_picture)));
                    }
                });
        mOptionsMenuBackgroundController.hideBackgound();
        hideNavigationUI();
    }

    /**
     * Asks for confirmation; the Delete button finishes the activity.
     */
    private void showDeleteDialog() {
        MessageDialog dialog = new MessageDialog(mActivity);
        dialog.setTitleIcon(R.drawable.ic_dialog_delete);
        dialog.setTitleText(R.string.delete);
        dialog.setMesssage(R.string.are_you_sure_you_want_to_delete_picture);
        dialog.setPositiveButtonText(R.string.delete);
        dialog.setNegativeButtonText(R.string.cancel);
        // No window dimming behind the dialog.
        dialog.setBackgroundDimAmount(0);
        dialog.setOnDismissListener(this);

        MessageDialog.OnMessageDialogButtonClickListener listener = new MessageDialog.OnMessageDialogButtonClickListener() {
            @Override
            public void onMessageDialogButtonClick(MessageDialog dialog, int whichButton) {
                // The Delete button finishes the activity. Any other button only closes
                // the dialog.
                if (whichButton == MessageDialog.POSITIVE_BUTTON) {
                    mActivity.finish();
                } else {
                    dialog.dismiss();
                }
            }
        };
        dialog.setOnMessageDialogButtonClickListener(listener);

        dialog.show();
    }

    /**
     * Opens the save dialog with a default name. fromBackPressed turns the negative button into
     * Quit, which finishes the activity instead of only closing the dialog.
     */
    @SuppressLint("NewApi")
    public void showSaveDialog(final boolean fromBackPressed) {
        EditTextDialog dialog = new EditTextDialog(mActivity);
        dialog.setTitleIcon(R.drawable.ic_dialog_save);
        dialog.setTitleText(R.string.save);
        dialog.setEditTextText(R.string.my_picture);
        dialog.setPositiveButtonText(R.string.save);
        if (fromBackPressed) {
            dialog.setNegativeButtonText(R.string.quit);
        } else {
            dialog.setNegativeButtonText(R.string.cancel);
        }
        dialog.setBackgroundDimAmount(0);
        dialog.setOnDismissListener(OptionsMenu.this);

        EditTextDialog.OnEditTextDialogButtonClickListener listener = new EditTextDialog.OnEditTextDialogButtonClickListener() {
            @Override
            public void onEditTextDialogButtonClick(EditTextDialog dialog, String text,
                    int whichButton) {
                if (whichButton == EditTextDialog.POSITIVE_BUTTON) {
                    // PictureSaver receives the typed name and the activity's current folder, then
                    // runs through execute().
                    PictureSaver pictureSaver = new PictureSaver(mActivity);
                    pictureSaver.setPictureName(text);
                    pictureSaver.setCurrentFolder(mActivity.getCurrentFolder());
                    pictureSaver.execute();

                    dialog.dismiss();
                } else {
                    if (fromBackPressed) {
                        mActivity.finish();
                    } else {
                        dialog.dismiss();
                    }
                }
            }
        };
        dialog.setOnEditTextDialogButtonClickListener(listener);
        // From a back press the menu is not open, so the overlay is put up here, without grid or
        // options button, the same way as for the crop dialog.
        if (fromBackPressed) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                mGridViewParent.setBackground(null);
            } else {
                mGridViewParent.setBackgroundDrawable(null);
            }
            mActivity.getOptionsButton().setVisibility(View.GONE);
            mGridView.setVisibility(View.GONE);
            if (mGridViewParent.getParent() == null) {
                mActivity.getRoot()
                        .addView(mGridViewParent, mActivity.getRoot().getChildCount() - 1);
            }

            mGridViewParent.setVisibility(View.VISIBLE);
            mGridViewParent.clearAnimation();
            mOptionsMenuBackgroundController.showBackgound();
        }
        
        dialog.show();
    }

    /**
     * Shows an undo/redo popup over the grid's undo item, letting the user tap repeatedly without
     * reopening the menu.
     */
    private void showUndoRedoPopupWindow() {
        LinearLayout view = (LinearLayout) mActivity.getLayoutInflater().inflate(
                R.layout.popup_window_redo_undo, null);
        ImageView undoImageView = (ImageView) view.findViewById(R.id.undoImageView);
        ImageView redoImageView = (ImageView) view.findViewById(R.id.redoImageView);

        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any view other than the undo image triggers redo.
                if (v.getId() == R.id.undoImageView) {
                    mDrawingView.undo();
                } else {
                    mDrawingView.redo();
                }
            }
        };
        undoImageView.setOnClickListener(clickListener);
        redoImageView.setOnClickListener(clickListener);

        View.OnTouchListener touchListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Pressing dims the image to 0.6 alpha; release or cancel restores full alpha.
                    case MotionEvent.ACTION_DOWN: {
                        v.clearAnimation();
                        v.startAnimation(getOnTouchAnimation(1f, 0.6f));
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        v.clearAnimation();
                        v.startAnimation(getOnTouchAnimation(0f, 1f));
                        break;
                    }
                    default:
                        break;
                }
                // Passing the event to the view's own handler keeps the click listeners above
                // working.
                return v.onTouchEvent(event);
            }
        };
        undoImageView.setOnTouchListener(touchListener);
        redoImageView.setOnTouchListener(touchListener);

        // The popup is two grid items wide and one high. This needs the grid to have laid out
        // children, and at least 11 for the lookup below.
        int width = mGridView.getChildAt(0).getWidth();
        int height = mGridView.getChildAt(0).getHeight();

        PopupView popupWindow = new PopupView(view, width * 2, height, true);
        popupWindow.setAnimationStyle(R.style.undoredoWindowAnimation);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        int[] location = new int[2];
        // The popup's top-left corner is placed at the window position of grid child 10.
        mGridView.getChildAt(10).getLocationInWindow(location);
        // The background is removed at once and the filled options button shown while the popup is
        // up.
        mOptionsMenuBackgroundController.hideBackgoundImmediate();
        mActivity.getOptionsButton().setStyle(OptionsButton.Style.FILL);
        mActivity.getOptionsButton().setVisibility(View.VISIBLE);

        popupWindow.showAtLocation(mActivity.getRoot(), Gravity.NO_GRAVITY, location[0],
                location[1]);
    }

    /**
     * A zero duration with fillAfter applies the end alpha instantly and keeps it after the
     * animation finishes.
     */
    private AlphaAnimation getOnTouchAnimation(float startAlpha, float endAlpha) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(startAlpha, endAlpha);
        alphaAnimation.setDuration(0);
        alphaAnimation.setFillAfter(true);
        return alphaAnimation;
    }

    /**
     * Shared end step for dialog and popup dismissals: shows the options button, runs its backward
     * transition, hides the background and dims the system bars.
     */
    private void hideOptionsBackgroundAsUsual() {
        mActivity.getOptionsButton().setVisibility(View.VISIBLE);
        mActivity.getOptionsButton().startTransition(OptionsButton.TRANSITION_DIRECTION_BACKWARD,
                FADE_OUT_ANIMATION_DURATION);
        mOptionsMenuBackgroundController.hideBackgound();

        hideNavigationUI();
    }

    /**
     * The root's full bounds, unlike show(), which also subtracts the overlay's top padding.
     */
    private Rect getMaxDialogBounds() {
        return new Rect(mActivity.getRoot().getLeft(), mActivity.getRoot().getTop(),
                mActivity.getRoot().getRight(), mActivity.getRoot().getBottom());
    }

    /**
     * Returns centered layout params for the options menu grid view
     * 
     * @param itemSize
     *            size of one menu item
     */
    public RelativeLayout.LayoutParams getOptionsMenuGridViewLayoutParams(
            int itemSize) {
        // The grid is exactly mNumColumns items wide and mNumRows items tall.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(itemSize
                * mNumColumns, itemSize * mNumRows);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        return layoutParams;
    }
    
    /**
     * Returns optimized options menu item size, depending on view size and device type
     * 
     * @param gridViewRect
     *            options menu view
     * @return optimized item  size
     */
    public int getOptionsMenuItemSize(Rect gridViewRect) {
        // Fits a whole number of square items into the rectangle. The width is divided by the
        // column count, and if that makes the grid too tall, the height divided by the row count
        // is used instead. Casting to int truncates.
        int optionsMenuMaxWidth = gridViewRect.width();
        int optionsMenuMaxHeight = gridViewRect.height();

        // Device type 2 caps the grid at the tablet item size times the column and row counts
        // before fitting. The result never exceeds that item size.
        if (mDeviceSizeType == 2) {
            int desiredOptionsMenuItemSize = mActivity.getResources().getDimensionPixelSize(
                    R.dimen.options_menu_item_size_tablet);
            int desiredOptionsMenuMaxWidth = desiredOptionsMenuItemSize * mNumColumns;
            int desiredOptionsMenuMaxHeight = desiredOptionsMenuItemSize * mNumRows;
            if (desiredOptionsMenuMaxHeight < optionsMenuMaxHeight) {
                optionsMenuMaxHeight = desiredOptionsMenuMaxHeight;
            }
            if (desiredOptionsMenuMaxWidth < optionsMenuMaxWidth) {
                optionsMenuMaxWidth = desiredOptionsMenuMaxWidth;
            }
        }

        // Example: for a 1080 by 1200 rectangle with 3 columns and 4 rows, 1080 / 3 = 360. Since
        // 360 × 4 = 1440 exceeds 1200, the size becomes 1200 / 4 = 300.
        int itemSize = (int) ((float) optionsMenuMaxWidth / mNumColumns);
        
        if ((itemSize * mNumRows) > optionsMenuMaxHeight) {
            itemSize = (int) ((float) optionsMenuMaxHeight / mNumRows);
        } 

        return itemSize;
    }


    /**
     * Fires for taps on the overlay outside the grid while the overlay is clickable.
     */
    @Override
    public void onClick(View v) {
        if (isVisible()) {
            hide();
        }
    }


    /**
     * Positions must match the order of items in MenuAdapter. Positions outside 0 to 11 fade the
     * grid but open nothing.
     */
    @Override
    public void onMenuItemClick(int position) {
        // Undo and redo keep the menu open
        if (position != 10 && position != 11) {
            mGridView.clearAnimation();
            mGridView.startAnimation(mFadeOutAnimation);
            mActivity.getOptionsButton().setVisibility(View.GONE);
            // Stops taps on the overlay from calling hide() while the chosen dialog is open.
            mGridViewParent.setClickable(false);
        }

        switch (position) {
            case 0: {
                showColorPickerDialog(ColorPickerDialog.TYPE_CANVAS_COLOR);
                break;
            }
            case 1: {
                showColorPickerDialog(ColorPickerDialog.TYPE_PAINT_COLOR);
                break;
            }
            case 2: {
                showWidthDialog();
                break;
            }
            case 3: {
                showDrawingToolDialog();
                break;
            }
            case 4: {
                showSymmetryDialog();
                break;
            }
            case 5: {
                showEffectsDialog();
                break;
            }
            case 6: {
                showGetPictureDialog();
                break;
            }
            case 7: {
                sharePicture();
                break;
            }
            case 8: {
                showSaveDialog(false);
                break;
            }
            case 9: {
                showDeleteDialog();
                break;
            }
            case 10: {
                // The undo or redo step runs immediately, then the popup allows further steps.
                mDrawingView.undo();
                showUndoRedoPopupWindow();
                break;
            }
            case 11: {
                mDrawingView.redo();
                showUndoRedoPopupWindow();
                break;
            }
        }
    }

    /**
     * Popup and dialog dismissals both end the menu session the same way.
     */
    @Override
    public void onPopupViewDismiss(PopupView.DismissSource dismissSource) {
        hideOptionsBackgroundAsUsual();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        hideOptionsBackgroundAsUsual();
    }

    /**
     * The colour type from the dialog decides whether the canvas or the paint colour changes.
     */
    @Override
    public void onColorPickerDialogButtonClick(ColorPickerDialog dialog, int colorType, int color,
            int whichButton) {
        // Any other button closes the dialog without changes.
        if (whichButton == ColorPickerDialog.POSITIVE_BUTTON) {
            if (colorType == ColorPickerDialog.TYPE_CANVAS_COLOR) {
                mDrawingView.setBackgroundColor(color);
            } else {
                mDrawingView.setPaintColor(color);
            }
        }
        dialog.dismiss();
    }
}
