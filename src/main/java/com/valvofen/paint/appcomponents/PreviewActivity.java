/*
 * Shows a saved drawing's preview full screen with pinch zoom, and offers delete, rename, share,
 * viewing in another app and, for version 2 projects, editing. onCreate reads the project's fields
 * from the Database by the row id passed as the "_id" extra, then binds the views and animations.
 * onStart either shows a cancelable progress dialog while the preview file is still being
 * produced, or loads the bitmap once the root layout has had its first global layout. A receiver
 * registered in onStart and removed in onStop ends that wait when the preview-saved broadcast
 * arrives. The outcome for the caller goes through setResultOk, which keeps the strongest action,
 * and survives recreation through onSaveInstanceState.
 */
package com.valvofen.paint.appcomponents;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvofen.paint.database.Database;
import com.valvofen.paint.dialogs.DialogEditText;
import com.valvofen.paint.dialogs.DialogMessage;
import com.valvofen.paint.dialogs.DialogTemplate;
import com.valvofen.paint.fileutils.StorageHelper;
import com.valvofen.paint.layouts.AppLinearLayout;
import com.valvofen.paint.tasks.BitmapAsyncLoader;
import com.valvofen.paint.tasks.ShareTask;
import com.valvofen.paint.utils.AdHelper;
import com.valvofen.paint.utils.CommonUtils;
import com.valvofen.paint.utils.Utils;
import com.valvofen.paint.views.PinchToZoomBitmapView;
import com.valvofen.progressdialog.ProgressDialog;
import com.google.android.gms.ads.AdView;
import com.ralrevex.fingerpaintfree.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * this activity shows user created picture preview
 * and lets him do all the known stuff:
 * share, delete, rename, open in gallery
 * */
public class PreviewActivity extends AppCompatActivity {
    /**
     * Ids set on the delete and rename dialogs so the one shared button listener can tell which
     * dialog was confirmed.
     */
    private static final int DIALOG_ID_RENAME = 0;
    private static final int DIALOG_ID_DELETE = 1;
    /**
     * The order of these values matters: setResultOk keeps the larger one, so DELETED outranks
     * EDITED, which outranks RENAMED.
     */
    public static final int RENAMED = 1;
    public static final int EDITED = 2;
    public static final int DELETED = 3;
    public static final String PROJECT_ID = "projectId";
    private static final int EDIT_PROJECT_REQUEST_CODE = 1;
    public static final String RESULT = "result";
    public static final String RESULT_ACTION = "result_action";//which action user have done: DELETED, RENAMED or EDITED
    /**
     * Database row id taken from the "_id" intent extra, or 0 when the extra is absent; every
     * field lookup below uses it.
     */
    private int mProjectRowId;
    private Toolbar mToolbar;
    private String mProjectId;//from database
    /**
     * Only version 2 projects get the edit button and the bottom bar, both when the screen is
     * built and when the bars are toggled.
     */
    private long mProjectVersion;
    private FrameLayout mToolbarParent;
    private FrameLayout mBottomBar;
    private AnimationSet mTopBarIn;
    private AnimationSet mTopBarOut;
    private AnimationSet mBottomBarIn;
    private AnimationSet mBottomBarOut;
    /**
     * Saved in onSaveInstanceState so that an OK result set before a recreation is applied again
     * in onCreate.
     */
    private int mActivityResult = RESULT_CANCELED;
    /**
     * 0 means no action yet; otherwise the largest action code passed to setResultOk.
     */
    private int mResultAction = 0;
    private ImageView mEdit;
    private Database mDatabase;
    private PinchToZoomBitmapView mBitmapView;
    /**
     * Set when a load starts, not when it ends, so a later onStart or broadcast does not start a
     * second load.
     */
    private boolean mPreviewBitmapLoaded = false;
    private ProgressDialog mProgressDialog;
    private File mFile;
    private TextView mTextView;
    /**
     * This flag and the next one let the bitmap load after the first layout whatever the order:
     * onStart loads at once if layout already happened, otherwise it sets the second flag for the
     * layout listener to act on.
     */
    private boolean mGlobalLayoutOccured = false;
    private boolean mLoadPreviewOnGlobalLayout = false;
    private AppLinearLayout mRootLayout;
    /**
     * Reused by getFormattedDate; the pattern gives output such as "5 March 2014 14:07" in the
     * device locale.
     */
    private Calendar mCallendar = Calendar.getInstance();
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("d MMMM yyyy HH:mm", Locale.getDefault());
    private BitmapAsyncLoader mBitmapLoader;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On KitKat and later the content is laid out under the system bars, so the bars can
        // overlay the picture.
        if (Utils.hasKitKat()) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        setContentView(R.layout.activity_preview);

        mToolbarParent = (FrameLayout) findViewById(R.id.toolbar_layout);
        mBottomBar = (FrameLayout)findViewById(R.id.bottom_bar);
        mRootLayout = (AppLinearLayout)findViewById(R.id.root_layout);
        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        mEdit = (ImageView)findViewById(R.id.edit);
        mTextView = (TextView)findViewById(R.id.textview);

        // Dark backdrop, 0x0A0A0A fully opaque, behind the zoomable picture.
        Utils.setBackground(findViewById(R.id.bitmapview_parent), new ColorDrawable(0xFF0A0A0A));

        mDatabase = Database.getInstance(this);
        mProjectRowId = getIntent().getIntExtra("_id", 0);
        mProjectId = mDatabase.getProjectStringField("project_id", mProjectRowId);
        mProjectVersion = mDatabase.getProjectLongField("project_version", mProjectRowId);

        mRootLayout.setShadowVisible(false);

        setSupportActionBar(mToolbar);


        // Bars are only shown and hidden for version 2 projects, so for other versions the bottom
        // bar stays gone from the start.
        if (mProjectVersion != 2L) {
            mBottomBar.setVisibility(View.GONE);
        }

        // The listener removes itself after its first call, so it only marks the first layout.
        mRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);

        mTopBarIn = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.top_bar_in);
        mTopBarOut = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.top_bar_out);
        mBottomBarIn = (AnimationSet)AnimationUtils.loadAnimation(this, R.anim.bottom_bar_in);
        mBottomBarOut = (AnimationSet)AnimationUtils.loadAnimation(this, R.anim.bottom_bar_out);
        // Only the top bar's out animation has a listener; when it ends, both bars are set to
        // GONE, so the bottom bar's own out animation needs none.
        mTopBarOut.setAnimationListener(mOutAnimationListener);

        String id = mDatabase.getProjectStringField("project_id", mProjectRowId);
        final long previewSaved = mDatabase.getProjectLongField("preview_saved", mProjectRowId);

        mFile = StorageHelper.getProjectPreviewFile(id);

        // preview is marked as saved but its file is missing
        if (!mFile.exists() && previewSaved == 1L) {
            // Error path: the picture view is never bound and no edit listener is set;
            // loadPreviewBitmap is still safe to reach, as it does nothing when the file does not
            // exist.
            Toast.makeText(this, R.string.cant_find_picture, Toast.LENGTH_LONG).show();
            getSupportActionBar().hide();
            mBottomBar.setVisibility(View.GONE);
            mTextView.setVisibility(View.VISIBLE);
            mTextView.setText(getResources().getString(R.string.cant_find_picture));
        } else {
            // A missing file with preview_saved still 0 comes here as well; onStart then waits for
            // the preview-saved broadcast.
            if (mProjectVersion == 2L) {
                mEdit.setOnTouchListener(Utils.VIRBATE_ONTOUCH_LISTENER);
                mEdit.setOnClickListener(mOnClickListener);
            }

            final TextView date = (TextView) findViewById(R.id.date);
            date.setText(getFormattedDate(mDatabase.getProjectLongField("date", mProjectRowId)));

            if (Utils.hasHoneycomb())
                date.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            // Date and title get a soft shadow of 0.2 dp radius, offset 0.5 dp downward, in black
            // at alpha 0x60, about 38 percent.
            final float shadowRadius = Utils.dpToPixelsF(0.2f, this);
            final float shadowDy = Utils.dpToPixelsF(0.5f, this);
            date.setShadowLayer(shadowRadius, 0, shadowDy, 0x60000000);

            // The title view may not be found, so its shadow is optional.
            final TextView toolbarTitle = Utils.getToolbarTextView(mToolbar);
            if (toolbarTitle != null) {
                if (Utils.hasHoneycomb())
                    toolbarTitle.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                toolbarTitle.setShadowLayer(shadowRadius, 0, shadowDy, 0x60000000);
            }

            mBitmapView = (PinchToZoomBitmapView)findViewById(R.id.bitmapview);
            // A single tap toggles the bars, judged by whether the toolbar's parent is currently
            // visible.
            mBitmapView.setOnSingleTapListener(new PinchToZoomBitmapView.OnSingleTapListener() {
                @Override
                public void onSingleTap() {
                    if (mToolbarParent.getVisibility() == View.VISIBLE)
                        changeUIVisibility(false);
                    else
                        changeUIVisibility(true);
                }
            });

            final ActionBar actionBar = getSupportActionBar();
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);

            setActionBarTitle();

            // Tapping this icon reaches onOptionsItemSelected as android.R.id.home, which finishes
            // the activity.
            mToolbar.setNavigationIcon(R.drawable.ic_up);

            // After recreation, a saved RESULT equal to RESULT_OK (-1) replays the saved action
            // through setResultOk; the default 0 equals RESULT_CANCELED and is ignored.
            if (savedInstanceState != null) {
                final int result = savedInstanceState.getInt(RESULT, 0);
                if (result == RESULT_OK)
                    setResultOk(savedInstanceState.getInt(RESULT_ACTION));
            }
        }

        // Created on both paths, so onStart and onStop always find a helper.
        mAdHelper = new AdHelper(this);
        mAdHelper.setAdUnitIdResource(R.string.ad_unit_id_view_activity);
        mAdHelper.setAdHelperListener(mAdHelperListener);
    }

    /**
     * Negative timestamps give an empty string; 0 or more is formatted, so 0 shows the start of
     * the epoch in local time.
     */
    private String getFormattedDate(long timeMilliseconds) {
        if (timeMilliseconds < 0) {
            return "";
        } else {
            mCallendar.setTimeInMillis(timeMilliseconds);
            return mDateFormat.format(mCallendar.getTime());
        }
    }

    private AdHelper mAdHelper;
    private AdHelper.AdHelperListener mAdHelperListener = new AdHelper.AdHelperListener() {
        @Override
        public void onAdViewShouldBeAttached(AdView adView, int height) {
            // The ad view spans the width at the bottom and is inserted as the root layout's
            // second child, at index 1.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

            mRootLayout.addView(adView, 1, params);
        }
    };

    private Animation.AnimationListener mOutAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The animation is cleared before hiding so the view does not stay drawn in its final
            // animated state.
            mToolbarParent.clearAnimation();
            mToolbarParent.setVisibility(View.GONE);
            if (mProjectVersion == 2L) {
                mBottomBar.clearAnimation();
                mBottomBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Marks the first layout, then loads the bitmap if onStart asked for it before layout
            // happened.
            mGlobalLayoutOccured = true;
            CommonUtils.removeOGLListener(mRootLayout, this);

            if (mLoadPreviewOnGlobalLayout) {
                loadPreviewBitmap();
            }
        }
    };

    private void loadPreviewBitmap() {
        // When the file does not exist nothing starts and mPreviewBitmapLoaded stays false, so a
        // later broadcast or onStart can try again.
        if (mFile != null && mFile.exists()) {
            mPreviewBitmapLoaded = true;

            mBitmapLoader = new BitmapAsyncLoader(mFile.getAbsolutePath());
            mBitmapLoader.setOnBitmapLoadedListener(mOnBitmapLoadedListener);
            mBitmapLoader.execute();
        }
    }

    private BitmapAsyncLoader.OnBitmapLoadedListener mOnBitmapLoadedListener = new BitmapAsyncLoader.OnBitmapLoadedListener() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap) {
            // The loader reference is dropped once it has delivered its bitmap.
            mBitmapLoader = null;
            mBitmapView.setBitmap(bitmap);

            mBitmapView.clearAnimation();
            mTextView.setVisibility(View.GONE);

            // fade the loaded preview in
            AlphaAnimation animation = new AlphaAnimation(0f, 1f);
            // The fade lasts 150 ms and also hides the error text shown before loading.
            animation.setDuration(150);
            mBitmapView.startAnimation(animation);
        }
    };

    /**
     * Running animations are cleared first so a tap in the middle of a transition starts the new
     * one cleanly. Showing makes the bars visible before sliding them in; hiding leaves them
     * visible until mOutAnimationListener sets them to GONE.
     */
    private void changeUIVisibility(boolean show) {
        mToolbarParent.clearAnimation();
        mBottomBar.clearAnimation();

        if (show) {
            mToolbarParent.setVisibility(View.VISIBLE);
            mToolbarParent.startAnimation(mTopBarIn);
            if (mProjectVersion == 2L) {
                mBottomBar.setVisibility(View.VISIBLE);
                mBottomBar.startAnimation(mBottomBarIn);
            }
        } else {
            mToolbarParent.startAnimation(mTopBarOut);
            if (mProjectVersion == 2L) {
                mBottomBar.startAnimation(mBottomBarOut);
            }
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens DrawActivity in edit mode for this project and its stored orientation; the
            // reply is handled in onActivityResult under EDIT_PROJECT_REQUEST_CODE.
            Intent i = new Intent(PreviewActivity.this, DrawActivity.class);

            i.putExtra("mode", DrawActivity.MODE_EDIT);
            i.putExtra("project_id", mProjectId);
            i.putExtra("project_orientation", mDatabase.getProjectLongField("project_orientation", mProjectRowId));

            startActivityForResult(i, EDIT_PROJECT_REQUEST_CODE);
            overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        if (mProjectVersion == 2L) {
            // The edit button's animation runs 400 ms after each start.
            mEdit.postDelayed(new MainActivity.FloatingButtonAnimRunnable(mEdit), 400L);
        }

        if (mAdHelper != null)
            mAdHelper.start();

        // preview_saved equal to 0 means the preview is not written yet, so a cancelable dialog
        // waits for the broadcast; canceling it closes the screen.
        if (mDatabase.getProjectLongField("preview_saved", mProjectRowId) == 0L) {
            //dismiss previous dialog
            if (mProgressDialog != null)
                mProgressDialog.dismiss();

            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setTitle(getResources().getString(R.string.please_wait));
            mProgressDialog.setDimAmount(0.7f);
            CommonUtils.setProgressDialogSize(mProgressDialog, this);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    finish();
                }
            });
            mProgressDialog.show();
        } else if (!mPreviewBitmapLoaded) {
            if (mGlobalLayoutOccured) {
                loadPreviewBitmap();
            } else {
                mLoadPreviewOnGlobalLayout = true;
            }
        }

        // Registered on every start and paired with the unregister in onStop; the catch there
        // covers a receiver that was not registered.
        registerReceiver(mBroadcastReceiver, new IntentFilter("com.valvofen.paint.appcomponents.ProjectPreviewSaveService.PreviewSaved"));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mAdHelper != null)
            mAdHelper.stop();

        // The dialog is dismissed on stop; the next onStart builds a new one if the preview is
        // still unsaved.
        if (mProgressDialog != null)
            mProgressDialog.dismiss();


        try {
            unregisterReceiver(mBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores anything but the preview-saved action.
            if (intent == null || !"com.valvofen.paint.appcomponents.ProjectPreviewSaveService.PreviewSaved".equals(intent.getAction()))
                return;

            // The result is marked EDITED before the project id in the broadcast is compared.
            setResultOk(EDITED);

            String projectId = intent.getStringExtra("project_id");

            // Only a broadcast for this project ends the wait and starts the load, again deferred
            // if layout has not happened yet.
            if (projectId != null && projectId.equals(mProjectId)) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                if (!mPreviewBitmapLoaded) {
                    if (mGlobalLayoutOccured)
                        loadPreviewBitmap();
                    else
                        mLoadPreviewOnGlobalLayout = true;
                }
            }
        }
    };

    private void setActionBarTitle() {
        // Reads the title from the database each time, so after a rename it shows the stored new
        // value.
        getSupportActionBar().setTitle(mDatabase.getProjectStringField("title", mProjectRowId));
    }

    public void setResultOk(int action) {
        final Intent data = new Intent();
        data.putExtra(PROJECT_ID, mProjectId);
        // The extra carries the maximum of this action and earlier ones; a call with a smaller
        // action rewrites the intent without lowering it.
        data.putExtra(RESULT_ACTION, Math.max(action, mResultAction));
        setResult(RESULT_OK, data);

        mActivityResult = RESULT_OK;
        // mResultAction only ever grows, so it holds the strongest action seen so far: DELETED (3)
        // beats EDITED (2), which beats RENAMED (1). After a rename and then an edit it is 2, and
        // so after an edit and then a rename. The result intent carries this strongest action.
        if (action > mResultAction)
            mResultAction = action;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The action is written only for an OK result; onCreate reads it only in that case.
        outState.putInt(RESULT, mActivityResult);
        if (mActivityResult == RESULT_OK) {
            outState.putInt(RESULT_ACTION, mResultAction);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_preview, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true; unknown items return false so other handlers may take
        // them.
        switch (item.getItemId()) {
            case R.id.delete:
                deletePicture();
                return true;
            case R.id.share:
                sharePicture();
                return true;
            case R.id.rename:
                renamePicture();
                return true;
            case R.id.open_in_gallery:
                viewPictureInGallery();
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful edit marks the result EDITED and closes this screen at once, with no
        // transition animation.
        if (requestCode == EDIT_PROJECT_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                setResultOk(EDITED);
                overridePendingTransition(0, 0);
                finish();
            }
        }
    }

    private DialogTemplate.Buttons.ButtonsListener mButtonsListener = new DialogTemplate.Buttons.ButtonsListener() {
        @Override
        public void onPositiveButtonClick(DialogTemplate dialog) {
            // The database delete runs on a new thread that is not awaited; the result is set to
            // DELETED and the activity finishes straight away.
            if (dialog.getCustomId() == DIALOG_ID_DELETE) {
                //delete in a background thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mDatabase.deleteProject(mProjectRowId);
                    }
                }).start();
                setResultOk(DELETED);
                dialog.dismiss();
                finish();
            } else if (dialog.getCustomId() == DIALOG_ID_RENAME) {//rename
                // The dialog's text is stored as the new title, the toolbar is refreshed from the
                // database, and the result becomes RENAMED unless a stronger action was already
                // recorded.
                mDatabase.updateProjectField("title", ((DialogEditText)dialog).getText(), mProjectRowId);
                setActionBarTitle();
                setResultOk(RENAMED);
            }
        }

        // Canceling either dialog changes nothing.
        @Override
        public void onNegativeButtonClick(DialogTemplate dialog) {

        }
    };

    private void deletePicture() {
        // Confirmation goes through mButtonsListener, which tells this dialog apart by
        // DIALOG_ID_DELETE.
        DialogMessage dialog = new DialogMessage(this, true);
        dialog.setIcon(R.drawable.ic_menu_discard);
        dialog.setTitle(R.string.delete);
        dialog.setText(R.string.are_you_sure_you_want_to_delete_picture);
        dialog.setPositiveButtonText(R.string.delete);
        dialog.setNegativeButtonText(R.string.cancel);
        dialog.setCustomId(DIALOG_ID_DELETE);
        dialog.getButtons().setButtonsListener(mButtonsListener);
        dialog.show();
    }

    //show the dialog with the current name
    private void renamePicture() {
        // The field starts with the current title, and the keyboard is forced visible when the
        // dialog opens.
        final DialogEditText dialog = new DialogEditText(this, true);
        dialog.setIcon(R.drawable.ic_dialog_image);
        dialog.setTitle(R.string.enter_picture_name);
        dialog.setText(mDatabase.getProjectStringField("title", mProjectRowId));
        dialog.setPositiveButtonText(R.string.rename);
        dialog.setNegativeButtonText(R.string.cancel);
        dialog.setCustomId(DIALOG_ID_RENAME);
        dialog.getButtons().setButtonsListener(mButtonsListener);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    private void sharePicture() {
        // ShareTask gets the title and the project id, both read fresh from the database.
        ShareTask sharetask = new ShareTask(this, mDatabase.getProjectStringField("title", mProjectRowId), mDatabase.getProjectStringField("project_id", mProjectRowId));
        sharetask.execute();
    }

    private void viewPictureInGallery() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        // Hands the preview file to any app that handles ACTION_VIEW for images; if the file is
        // missing the menu item does nothing.
        if (mFile != null && mFile.exists()) {
            intent.setDataAndType(Uri.fromFile(mFile), "image/*");
            startActivity(intent);
        }
    }
}
