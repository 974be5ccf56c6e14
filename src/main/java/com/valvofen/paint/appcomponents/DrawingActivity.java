/*
 * Runs the drawing screen: onCreate picks an orientation, loads project data from saved state or
 * the launching intent, builds the undo history, canvas and overlay views, then starts and binds
 * TaskService. Project loading, image decoding and saving are sent to taskService as tasks, and
 * their listeners are objects that hold this activity. The mode field (1 new, 2 editing) decides
 * how saving, the back key and instance-state saving behave. taskService and serviceBound are not
 * set by this class's own methods, and the methods that use them rely on the service connection
 * having supplied them.
 */
package com.valvofen.paint.appcomponents;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valvofen.paint.dialogs.CropDialog;
import com.valvofen.paint.dialogs.DialogBase;
import com.valvofen.paint.dialogs.ProjectDialog;
import com.valvofen.paint.dialogs.SaveDialog;
import com.valvofen.paint.drawing.canvas.CanvasView;
import com.valvofen.paint.drawing.history.UndoManager;
import com.valvofen.paint.drawing.ui.BottomBar;
import com.valvofen.paint.drawing.ui.MenuHelper;
import com.valvofen.paint.drawing.ui.ToolsLayout;
import com.valvofen.paint.drawing.ui.UiConfig;
import com.valvofen.paint.drawing.ui.support.AutoSaver;
import com.valvofen.paint.drawing.ui.support.ColorState;
import com.valvofen.paint.drawing.ui.support.Dimens;
import com.valvofen.paint.project.ProjectData;
import com.valvofen.paint.project.ProjectSnapshot;
import com.valvofen.paint.project.ProjectStorage;
import com.valvofen.paint.storage.StorageManager;
import com.valvofen.paint.tasks.ImageDecodeTask;
import com.valvofen.paint.tasks.ImageTask;
import com.valvofen.paint.tasks.ProjectFileTask;
import com.valvofen.paint.tasks.ProjectLoadTask;
import com.valvofen.paint.tasks.RendererListener;
import com.valvofen.paint.tasks.TaskListener;
import com.valvofen.paint.utils.BackPressHandler;
import com.valvofen.paint.utils.ColorUtils;
import com.valvofen.paint.utils.DeviceUtils;
import com.valvofen.paint.utils.Preferences;
import com.valvofen.paint.utils.PrefsEditor;
import com.valvofen.paint.utils.VersionUtils;
import com.valvofen.paint.views.PipetteLayer;
import com.google.android.gms.ads.AdView;
import com.ralrevex.fingerpaintfree.R;

import java.io.File;
import java.io.FileNotFoundException;

public class DrawingActivity extends BaseActivity
{
    // 1 - new drawing, 2 - editing an existing project
    int mode;

    /**
     * Filled by loadProjectData from the saved bundle, the intent, or defaults.
     */
    ProjectData projectData;

    private Preferences preferences;
    UndoManager undoManager;
    BackPressHandler backPressHandler;

    // UI
    private UiConfig uiConfig;
    private ToolsLayout toolsLayout;
    BottomBar bottomBar;
    MenuHelper menuHelper;
    CanvasView canvasView;
    private FrameLayout container;

    private ImageTask imageTask;
    Uri pendingUri;

    TaskService taskService;
    AutoSaver autoSaver;
    /**
     * Guards the unbind in onDestroy and the decode request in startImageDecode.
     */
    boolean serviceBound = false;
    boolean saveOnDestroy = true;
    /**
     * Set when onCreate returns early for an orientation change, so views and managers stay null;
     * onDestroy and onSaveInstanceState check it.
     */
    private boolean initFailed = false;

    /**
     * Created once and attached to every project task started by startProjectTask.
     */
    private final TaskListener taskListener = new InitTaskListener(this);

    /**
     * Shared by every ImageDecodeTask started by startImageDecode.
     */
    private final RendererListener rendererCallback = new RendererCallback(this);

    /**
     * Seeded in onCreate from the canvas; their colours go into each ProjectSnapshot built by
     * saveProject.
     */
    final ColorState canvasBackgroundState = new ColorState();
    final ColorState paintColorState = new ColorState();

    /**
     * Restored state wins over the intent; for example a bundle with IS_EMPTY false gives mode 2
     * read from the bundle, while a fresh launch with no "mode" extra gives mode 1 with default
     * project values.
     */
    private void loadProjectData(Intent intent, Bundle savedInstanceState)
    {
        projectData = new ProjectData();

        // The key defaults to true, so a bundle without it counts as empty and is ignored.
        boolean wasInstanceRestorable = savedInstanceState != null &&
            !savedInstanceState.getBoolean("com.valvofen.paint.appcomponents.DrawActivity.IS_EMPTY", true);

        if (wasInstanceRestorable)
        {
            mode = 2;
            ProjectStorage.readFrom(projectData, savedInstanceState);
        }
        else
        {
            mode = intent.getIntExtra("mode", 1);

            if (mode == 2)
            {
                ProjectStorage.readFrom(projectData, intent);
            }
            else
            {
                ProjectStorage.initDefaults(projectData, this);
            }
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnectionImpl(this);

    public BottomBar getBottomBar()
    {
        return this.bottomBar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A false result means the requested orientation differs from the current one, so setup is
        // skipped and only initFailed is recorded.
        if (!setupOrientation())
        {
            initFailed = true;
            return;
        }

        loadProjectData(getIntent(), savedInstanceState);

        // Must come before the canvas, which is built on this manager's history.
        undoManager = new UndoManager(this);
        undoManager.setListener(new ProjectDialogListener(this));

        final ColorChangeListener colorChangeListener = new ColorChangeListener(this);

        preferences = Preferences.getInstance(this);

        String defaultColor = ColorUtils.toHexString(Color.BLACK);
        // The colour is stored as a hex string, so it is parsed back; black is the default both
        // for the stored value and the parse call.
        int lastPaintColor = ColorUtils.parseColor(preferences.getPaintColor(defaultColor), Color.BLACK);

        canvasView = new CanvasView(this, undoManager.getHistory());
        canvasView.setPaintColor(lastPaintColor);
        canvasView.setOnColorChangeListener(colorChangeListener);

        // Restores values written by onStop, defaulting to index 0 and a history size of 4.
        undoManager.setSelectedIndex(preferences.getSelectedIndex(0));
        undoManager.getHistory().setMaxSize(preferences.getMaxHistorySize(4));

        // Read after setPaintColor so paintColorState starts at the restored paint colour.
        canvasBackgroundState.setColor(canvasView.getLastCanvasBackgroundColor());
        paintColorState.setColor(canvasView.getPaintColor());

        // Only new drawings track changes from the start.
        if (mode == 1)
        {
            canvasView.setTrackChanges(true);
        }

        // The content frame is reused so canvas, tools and pipette stack inside one FrameLayout; a
        // new frame is set only when that view is missing or not a FrameLayout.
        final View content = findViewById(android.R.id.content);
        if (content != null && content instanceof FrameLayout)
        {
            container = (FrameLayout) content;
        }
        else
        {
            container = new FrameLayout(this);
            setContentView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Child indices fix the z-order: canvas at 0, tools at 1, pipette at 2, and the ad later
        // at the top.
        container.addView(canvasView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        int sliderMargin = Dimens.dpToPx(this, 12);
        // One slot more than the tool count is reserved in the layout configuration.
        uiConfig = new UiConfig(this, MenuHelper.getToolCount() + 1, sliderMargin);
        toolsLayout = new ToolsLayout(this, uiConfig);
        container.addView(toolsLayout, 1, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        PipetteLayer pipetteLayer = new PipetteLayer(this);
        pipetteLayer.setVisibility(View.GONE);
        container.addView(pipetteLayer, 2, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        // onBackPressed asks this handler first, so an open pipette closes before any save prompt.
        backPressHandler = new BackPressHandler(pipetteLayer);
        backPressHandler.setListener(new PipetteResultListener(this));
        backPressHandler.setListener(new PipetteStateListener(this));

        autoSaver = new AutoSaver(this);

        bottomBar = new BottomBar(this);
        bottomBar.getView().setOnMenuItemClickListener(new MenuClickListener(this));

        menuHelper = bottomBar.getView().getMenuHelper();
        menuHelper.setCanvasColor(Color.WHITE);
        menuHelper.setPaintColor(lastPaintColor);

        addAdView(getResources().getString(R.string.ad_unit_id_draw_activity));

        // The application context is used for both start and bind, and onDestroy unbinds with the
        // same context, since an unbind has to match the context that bound.
        Context context = getApplicationContext();
        Intent taskServiceStart = new Intent(this, TaskService.class);
        // Starting as well as binding keeps the service running after this activity unbinds.
        context.startService(taskServiceStart);
        context.bindService(taskServiceStart, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Large screens whose project orientation extra is not portrait request landscape, all others
     * portrait; for example a landscape project on a phone gets portrait. Returns false when the
     * current configuration differs, e.g. requesting landscape while in portrait; an undefined
     * orientation counts as a match.
     */
    private boolean setupOrientation()
    {
        int requestedOrientation;
        int current;

        boolean success = false;

        if (DeviceUtils.isLargeScreen(this) &&
            getIntent().getIntExtra("projectOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) !=
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        else
        {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }

        current = getResources().getConfiguration().orientation;
        // The request is made before the result is decided, so a mismatch leads the system to
        // recreate the activity in the requested orientation.
        setRequestedOrientation(requestedOrientation);

        switch (current)
        {
            case Configuration.ORIENTATION_PORTRAIT:
            {
                if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                {
                    success = true;
                }

                break;
            }
            case Configuration.ORIENTATION_LANDSCAPE:
            {
                if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                {
                    success = true;
                }

                break;
            }
            default:
            {
                success = true;

                break;
            }
        }

        return success;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Low-profile mode dims system bars while the window has focus; OR and AND-NOT change only
        // that flag and keep the others.
        if (VersionUtils.hasIceCreamSandwich())
        {
            View decorView = getWindow().getDecorView();
            if (hasFocus)
            {
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
            else
            {
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        }
    }

    public UiConfig getUiConfig()
    {
        // Returns the tools layout's configuration rather than the uiConfig field.
        return toolsLayout.getUIConfig();
    }

    public CanvasView getCanvasView()
    {
        return canvasView;
    }

    @Override
    public void onDestroy()
    {
        // Null when onCreate stopped early, hence the check; stopped before the final save.
        if (autoSaver != null)
        {
            autoSaver.stop();
        }

        // initFailed is checked before canvasView, which is null in that case.
        if (saveOnDestroy && !initFailed && canvasView.hasChanges())
        {
            saveProject(false);
        }

        if (serviceBound)
        {
            getApplicationContext().unbindService(serviceConnection);
        }

        super.onDestroy();
    }

    final void startProjectTask()
    {
        // Source 2 loads a project scaled to the layout's maximum width and height, source 3 loads
        // from a file; any other source starts no task.
        ImageTask task = null;

        if (projectData.source == 2)
        {
            int maxWidth = uiConfig.getMaxWidth();
            int maxHeight = uiConfig.getMaxHeight();
            task = new ProjectLoadTask(this, projectData.path, maxWidth, maxHeight);
        }
        else if (projectData.source == 3)
        {
            task = new ProjectFileTask(this, projectData.path);
        }

        if (task != null)
        {
            task.setListener(taskListener);
            // No null check here: callers rely on the service already being connected.
            taskService.execute(task);
        }
    }

    final void saveProject(boolean asNew)
    {
        // Collects canvas content, both colour states and the undo settings into one snapshot
        // handed to the service.
        ProjectSnapshot projectSnapshot = new ProjectSnapshot();
        projectSnapshot.background = canvasView.getCanvasBackground();
        projectSnapshot.bitmap = canvasView.getCacheBitmap();
        projectSnapshot.backgroundColor = canvasBackgroundState.getColor();
        projectSnapshot.paintColor = paintColorState.getColor();
        projectSnapshot.selectedIndex = undoManager.getSelectedIndex();
        projectSnapshot.historySize = undoManager.getHistory().getMaxSize();

        // New drawings use the call without asNew; onDestroy passes false for existing projects.
        if (mode == 1)
        {
            taskService.saveProject(projectSnapshot, projectData);
        }
        else
        {
            taskService.saveProject(projectSnapshot, projectData, asNew);
        }
    }

    final void showLoadErrorDialog()
    {
        // Offers only a quit button; dismissing and cancelling each go to their own listener.
        final ProjectDialog dialog = new ProjectDialog(this, true);
        dialog.setTitle(R.string.error);
        dialog.setMessage(R.string.dialog_error_loading_project_message);
        dialog.setNegativeButton(R.string.quit);

        dialog.setOnDismissListener(new DismissListener(this));
        dialog.setOnButtonClickListener(new LoadErrorCancelListener(this));

        dialog.show();
        addDialog(dialog);
    }

    public void startImageDecode(Uri uri, RectF visibleRect, int targetSampleSize)
    {
        int width = canvasView.getWidth();
        int height = canvasView.getHeight();

        // Returns silently before layout, when the canvas is still 0 by 0, or while the service is
        // not connected.
        if (!serviceBound || taskService == null || width <= 0 || height <= 0)
        {
            return;
        }

        ImageDecodeTask task = new ImageDecodeTask(this, width, height, uri, visibleRect, targetSampleSize);
        task.setListener(rendererCallback);
        taskService.execute(task);
    }

    @Override
    protected void addAdView(AdView adView, int bottomMargin)
    {
        // The ad sits at bottom centre, added as the last child so it draws above everything.
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        ((FrameLayout.LayoutParams) params).gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        container.addView(adView, container.getChildCount(), params);

        ((FrameLayout.LayoutParams) bottomBar.getView().getLayoutParams()).bottomMargin = bottomMargin;
        bottomBar.getView().requestLayout();
    }

    @Override
    public void onBackPressed()
    {
        // An open pipette takes the back press first.
        if (backPressHandler.isShown())
        {
            backPressHandler.hide();
            return;
        }

        // Only an unchanged existing project exits directly; a new drawing always gets the save
        // dialog.
        if (mode == 2 && !canvasView.hasChanges() && !projectData.changed)
        {
            finish();
        }
        else
        {
            showSaveDialog();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        final Uri uri;

        // Request code 1 is the camera and 0 the gallery; any other code yields no image.
        switch (requestCode)
        {
            // camera
            case 1:
            {
                if (resultCode == RESULT_OK)
                {
                    // The camera result is read from the temp_photo file in the temp directory and
                    // inserted into the media store to get a content URI.
                    File photo = new File(StorageManager.getInstance(this).getTempDirectory(), "temp_photo");
                    try
                    {
                        String url = MediaStore.Images.Media.insertImage(
                            getContentResolver(), photo.getAbsolutePath(), null, null);
                        // insertImage returns null when the insert fails, and then nothing is
                        // loaded.
                        if (url == null)
                        {
                            return;
                        }
                        uri = Uri.parse(url);
                    }
                    catch (FileNotFoundException e)
                    {
                        e.printStackTrace();
                        return;
                    }
                }
                else
                {
                    uri = null;
                }
                break;
            }
            // gallery
            case 0:
            {
                if (resultCode == RESULT_OK)
                {
                    uri = intent.getData();
                }
                else
                {
                    uri = null;
                }
                break;
            }
            default:
            {
                uri = null;
                break;
            }
        }

        if (uri != null)
        {
            // While an image task is held, the URI is kept in pendingUri rather than starting a
            // second load.
            if (imageTask != null)
            {
                pendingUri = uri;
            }
            else
            {
                // Posted to the canvas so the work runs on the UI thread after pending messages
                // and layout.
                canvasView.post(new ActivityResultTask(this, uri));
            }
        }
    }

    final void showCropDialog(Uri uri)
    {
        CropDialog dialog = new CropDialog( this);
        dialog.setImageUri(uri);
        // Crop ratio follows the canvas, e.g. 1080 by 1920 pixels gives 0.5625.
        dialog.setAspectRatio((float) canvasView.getWidth() / canvasView.getHeight());
        dialog.setOnCropListener(new CropCallback(this));
        dialog.show();
        addDialog(dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Empty when setup failed or a new drawing has no changes; then only the flag is written,
        // and loadProjectData starts fresh on recreation.
        boolean isEmpty = initFailed || (mode == 1 && canvasView != null && !canvasView.hasChanges());

        outState.putBoolean("com.valvofen.paint.appcomponents.DrawActivity.IS_EMPTY", isEmpty);
        if (!isEmpty)
        {
            ProjectStorage.writeTo(projectData, outState);
        }

        super.onSaveInstanceState(outState);
    }

    public void showSaveDialog()
    {
        // New drawings get a SaveDialog asking for a project name; existing projects get a
        // ProjectDialog asking whether to save changes.
        DialogBase dialog;
        if (mode == 1)
        {
            dialog = new SaveDialog(this, true, false);
        }
        else
        {
            dialog = new ProjectDialog(this, true);
        }

        if (mode == 1)
        {
            ((SaveDialog) dialog).setProjectName(projectData.name);
            ((SaveDialog) dialog).setOnSaveListener(new SaveListener(this, dialog));
        }
        else
        {
            ((ProjectDialog) dialog).setMessage(R.string.dialog_save_changes_message);
        }

        // Both dialog kinds share these buttons and the same cancel listener.
        dialog.setNegativeButton(R.string.quit);
        dialog.setPositiveButton(R.string.save);
        dialog.setTitle(R.string.save);
        dialog.setOnButtonClickListener(new SaveCancelListener(this));
        dialog.show();
        addDialog(dialog);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Each object may be null if onCreate returned early; the values saved here are what
        // onCreate restores next launch.
        if (preferences != null && canvasView != null && undoManager != null)
        {
            PrefsEditor editor = preferences.edit();
            editor.putPaintColor(ColorUtils.toHexString(canvasView.getPaintColor()));
            editor.putSelectedIndex(undoManager.getSelectedIndex());
            editor.putMaxHistorySize(undoManager.getHistory().getMaxSize());
            editor.apply();
        }
    }

    public BackPressHandler getBackPressHandler()
    {
        return backPressHandler;
    }

    public ColorState getCanvasBackgroundState()
    {
        return canvasBackgroundState;
    }

    public ColorState getPaintColorState()
    {
        return paintColorState;
    }

    public UndoManager getUndoManager()
    {
        return undoManager;
    }

    public ToolsLayout getToolsLayout()
    {
        return toolsLayout;
    }
}
