/*
 * Runs the app's main screen, which shows the saved pictures of one folder in a grid and the list
 * of folders in a side drawer. Two cursor loaders read from one shared DataBase and feed the two
 * views. Drawer taps, grid taps, the options menu, the per-picture popup, the folder context menu
 * and the folder-name box each change the database or the preferences, then force one or both
 * loaders to reload. onLoadFinished swaps each new cursor into its adapter and closes the old one.
 * The static sCurrentFolderId is shared state: drawer taps and folder deletion write it, and
 * PicturesLoader, new-drawing intents and the action bar title read it.
 */
package com.ralrevex.fingerpaintfree;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.GridLayoutAnimationController;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvofen.dialogs.EditTextDialog;
import com.valvofen.dialogs.MessageDialog;
import com.valvofen.dialogs.OrientationDialog;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.ralrevex.draw.DrawActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves as listener for both the grid and the drawer list, so the shared callbacks tell the two
 * apart by parent view id or by the tag type they expect.
 */
public class MainActivity extends ActionBarActivity implements AdapterView.OnItemClickListener, GridViewAdapter.OnOptionsClicListener, LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener, AdapterView.OnItemLongClickListener, TextView.OnEditorActionListener {

    /**
     * Intent extra key that carries sCurrentFolderId to DrawActivity, so a new drawing is filed in
     * the folder being viewed.
     */
    public static final String CURRENT_FOLDER = "currentFolder";

    public static final String LIST_DATE = "date";
    /**
     * Also used as a column name in mDataBase.getPicturesItem, which builds the file name of a
     * shared copy.
     */
    public static final String LIST_PICTURE_TITLE = "title";
    public static final String LIST_PICTURE_PATH = "picture";
    /**
     * Intent extra key that carries the picture's row id to ViewActivity.
     */
    public static final String LIST_PICTURE_ID = "id";

    /**
     * Serves both as the DrawActivity extra key and as the preference key under which the chosen
     * canvas orientation is stored.
     */
    public static final String ORIENTATION = "orientation_int";

    // orientation
    public static final int ORIENTATION_LANDSCAPE = 0;
    public static final int ORIENTATION_PORTRAIT = 1;

    // ordering mode
    public static final int ORDER_BY_DATE = 0;
    /**
     * ORDER_BY_DATE_REVERSE is the fallback in getCurrentSortingMode and the initial mode of a new
     * PicturesLoader.
     */
    public static final int ORDER_BY_DATE_REVERSE = 1;
    public static final int ORDER_BY_NAME = 2;
    public static final int ORDER_BY_NAME_REVERSE = 3;

    /**
     * Preference key whose stored value is one of the ORDER_BY_* constants, written by
     * setOrderByMode.
     */
    private static final String PREFERENCE_SORTING_MODE = "soringMode";

    // activities/dialogs request code
    private static final int VIEW_REQUEST_CODE = 0;
    /**
     * Request codes that onActivityResult switches on to decide which refresh or cleanup to run.
     */
    private static final int SHARE_REQUEST_CODE = 1;
    private static final int DRAWING_ACTIVITY_REQUEST_CODE = 2;

    // loaders id
    private static final int PICTURES_LOADER_ID = 0;
    /**
     * onLoadFinished and onLoaderReset treat any id other than PICTURES_LOADER_ID as the folders
     * loader.
     */
    private static final int FOLDERS_LOADER_ID = 1;

    // current folder id
    private static int sCurrentFolderId = 1;
    // main folder id
    public static final int MAIN_FOLDER = 1;

    private static final String APP_MARKET_URL = "market://details?id=com.ralrevex.fingerpaintfree";
    private static final String DEVELOPER_MARKET_URL = "market://search?q=pub:developer5";

    /**
     * Built on the first pictures load and reused for every later one.
     */
    private GridLayoutAnimationController mGridLayoutAnimationController;
    private GridView mGridView;
    private GridViewAdapter mGridViewAdapter;

    private ListViewAdapter mListViewAdapter;

    private ProgressDialog mProgressDialog;

    private AdView mAdView;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private LinearLayout mDrawerView;

    private ListView mDrawerListView;
    private EditText mEditText;
    private ImageButton mCreateFolder;

    /**
     * Set when a folder is picked in the drawer, and consumed in onDrawerClosed so the pictures
     * reload starts only after the drawer has shut.
     */
    private boolean mForcePicturesLoader = false;
    private DataBase mDataBase;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The one DataBase instance that is handed to both loaders; they open it on their
        // background threads if it is closed.
        mDataBase = new DataBase(this);

        mAdView = (AdView) findViewById(R.id.adView);

        mCreateFolder = (ImageButton) findViewById(R.id.createFolder);
        mCreateFolder.setOnClickListener(this);

        mEditText = (EditText) findViewById(R.id.edittext);
        mEditText.setOnEditorActionListener(this);
        mEditText.setHint(getText(R.string.enter_folder_name) + "...");

        mGridView = (GridView) findViewById(R.id.gridView);
        // The empty view shows whenever the adapter has no rows, for example right after
        // swapCursor(null) while a reload is pending.
        mGridView.setEmptyView(findViewById(R.id.emptyView));

        // Starts with no cursor; onLoadFinished supplies the data.
        mGridViewAdapter = new GridViewAdapter(this, null);
        mGridViewAdapter.setOnOptionsClicListener(this);

        mGridView.setAdapter(mGridViewAdapter);
        mGridView.setOnItemClickListener(this);

        mDrawerView = (LinearLayout) findViewById(R.id.drawerView);
        mDrawerListView = (ListView) findViewById(R.id.drawerListView);

        mListViewAdapter = new ListViewAdapter(this, null);
        // Tells the folder adapter which folder is current. It must be updated again whenever
        // sCurrentFolderId changes, as in onDrawerClosed and after a folder deletion.
        mListViewAdapter.setCurrentFolderId(sCurrentFolderId);

        mDrawerListView.setAdapter(mListViewAdapter);

        mDrawerListView.setOnItemClickListener(this);
        mDrawerListView.setOnItemLongClickListener(this);

        // The context menu is not opened by a plain long press here; onItemLongClick stores the
        // folder id and then opens it.
        registerForContextMenu(mDrawerListView);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.application_name, R.string.application_name){

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                supportInvalidateOptionsMenu();

                // Runs only after a drawer item tap changed sCurrentFolderId. The pictures loader
                // then re-queries with the new folder id, and the flag is cleared so later
                // closings do nothing.
                if(mForcePicturesLoader){
                    getSupportLoaderManager().getLoader(PICTURES_LOADER_ID).forceLoad();
                    mListViewAdapter.setCurrentFolderId(sCurrentFolderId);
                    mListViewAdapter.notifyDataSetChanged();
                    mForcePicturesLoader = false;
                }
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Invalidating makes onPrepareOptionsMenu run again, which hides or shows the main
                // menu group to match the drawer state.
                supportInvalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Creates the storage directories before the loaders start, so picture and thumbnail paths
        // exist.
        checkFolders();

        // initLoader calls onCreateLoader only if no loader with that id exists yet; otherwise it
        // reuses the existing one and redelivers its data.
        getSupportLoaderManager().initLoader(PICTURES_LOADER_ID, null, this);
        getSupportLoaderManager().initLoader(FOLDERS_LOADER_ID, null, this);
    }

    /**
     * Reloads both the pictures grid and the folder list. It is used after changes that can affect
     * either one, such as a new drawing or a deletion.
     */
    private void forceLoaders(){
        getSupportLoaderManager().getLoader(PICTURES_LOADER_ID).forceLoad();
        getSupportLoaderManager().getLoader(FOLDERS_LOADER_ID).forceLoad();
    }

    @Override
    public void onStart(){
        super.onStart();
        // The receiver is registered for connectivity changes only while the activity is started,
        // so ad requests are made only while it is visible.
        registerReceiver(mBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onStop(){
        super.onStop();

        try {
            // unregisterReceiver throws IllegalArgumentException if the receiver is not
            // registered; that case is only logged.
            unregisterReceiver(mBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy(){
        // Releases the ad view before the activity is torn down.
        mAdView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Syncs the drawer indicator with the drawer's restored open or closed state once the view
        // state has been restored.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A new adapter starts with no cursor, and the column count is read again from resources
        // for the new configuration. The forced pictures reload then fills the grid.
        mGridViewAdapter = new GridViewAdapter(this, null);
        mGridViewAdapter.setOnOptionsClicListener(this);

        int numColumns = getResources().getInteger(R.integer.activity_main_gridview_num_columns);

        mGridView.setNumColumns(numColumns);

        mGridView.setAdapter(mGridViewAdapter);
        mGridView.setOnItemClickListener(this);

        getSupportLoaderManager().getLoader(PICTURES_LOADER_ID).forceLoad();

        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);

        // The canvas orientation item is kept only when device_size_type is 2, the same case in
        // which createNewPicture uses the saved orientation.
        if(getResources().getInteger(R.integer.device_size_type) != 2){
            menu.removeItem(R.id.canvas_orientation);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides the main menu group while the drawer is open; the drawer callbacks invalidate the
        // menu so this runs on each change.
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerView);
        menu.setGroupVisible(R.id.mainGroup, !drawerOpen);

        // Marks the sort item that matches the saved mode, so the check mark follows
        // setOrderByMode after each invalidate.
        menu.findItem(getCheckedOrderItemId()).setChecked(true);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.folder_context_menu, menu);

        // The tag is set in onItemLongClick just before showContextMenu, so it holds the
        // long-pressed folder's id. For MAIN_FOLDER the second item of
        // folder_context_menu is hidden.
        int id = (Integer) mDrawerListView.getTag();

        if(id == MAIN_FOLDER){
            menu.getItem(1).setVisible(false);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Reads the folder id that onItemLongClick stored as the list's tag.
        int id = (Integer) mDrawerListView.getTag();

        switch (item.getItemId()){
            case R.id.rename:{
                renameFolder(id);
                break;
            }
            case R.id.delete:{
                // Passing true deletes the folder row itself as well as its pictures.
                deletePicturesInFolder(R.string.delete, R.string.are_you_sure_you_want_to_delete_folder, id, true);
                break;
            }
        }

        return true;
    }

    /**
     * Maps the saved sort mode to its menu item. Any value other than 0, 1 or 2 maps to
     * byNameReverse.
     */
    private int getCheckedOrderItemId(){
        int id;
        switch (getCurrentSortingMode()) {
            case ORDER_BY_DATE:{
                id = R.id.byDate;
                break;
            }
            case ORDER_BY_DATE_REVERSE:{
                id = R.id.byDateReverse;
                break;
            }
            case ORDER_BY_NAME:{
                id = R.id.byName;
                break;
            }
            default: id = R.id.byNameReverse;
        }

        return id;
    }

    /**
     * Creates the full-picture and the two thumbnail directories and puts a .nomedia file in the
     * app folder. A failure to create that file is only logged.
     */
    private void checkFolders(){
        checkFolder(FileManager.getFullPicturesFolder());
        checkFolder(FileManager.getPortraitThumbnailsFolder());
        checkFolder(FileManager.getLandscapeThumbnailsFolder());

        File file = new File(FileManager.getAppFolder(), ".nomedia");

        if(!file.exists()){
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A directory creation is attempted when the path is missing or is not a directory.
     */
    private void checkFolder(String path){
        File file = new File(path);
        if(!file.exists() || !file.isDirectory()){
            file.mkdirs();
        }
    }

    /**
     * Starts a new drawing. On devices with device_size_type 2 it passes the saved orientation,
     * and everywhere else always portrait. A RESULT_OK reply triggers forceLoaders in
     * onActivityResult.
     */
    private void createNewPicture(){
        Intent intent = new Intent(this, DrawActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        if(getResources().getInteger(R.integer.device_size_type) == 2){
            intent.putExtra(ORIENTATION, getCurrentCanvasOrientation());
        } else{
            intent.putExtra(ORIENTATION, ORIENTATION_PORTRAIT);
        }

        intent.putExtra(CURRENT_FOLDER, sCurrentFolderId);

        startActivityForResult(intent, DRAWING_ACTIVITY_REQUEST_CODE);
        overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
    }

    /**
     * The chosen orientation is committed to preferences straight away. Nothing reloads, because
     * it only affects the next drawing.
     */
    private void setCanvasOrientation(){
        final OrientationDialog orientationDialog = new OrientationDialog(this);
        orientationDialog.setSelectedOrientation(getCurrentCanvasOrientation());
        orientationDialog.setOnOrientationSelectListener(new OrientationDialog.OnOrientationSelectListener() {
            public void onOrientationSelect(int selectedOrientation) {

                SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
                editor.putInt(ORIENTATION, selectedOrientation);
                editor.commit();
            }
        });
        orientationDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle consumes the home button first. Every other item runs its case and
        // then falls through to the superclass result.
        if(!mDrawerToggle.onOptionsItemSelected(item)){

            switch (item.getItemId()) {
                case R.id.create_new: {

                    createNewPicture();

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        supportInvalidateOptionsMenu();
                    }

                    break;
                }

                // Each sort choice saves the mode and reloads the grid. It then invalidates the
                // menu so the check mark moves to the new item.
                case R.id.byDate: {
                    setOrderByMode(ORDER_BY_DATE);

                    supportInvalidateOptionsMenu();

                    break;
                }

                case R.id.byDateReverse: {
                    setOrderByMode(ORDER_BY_DATE_REVERSE);

                    supportInvalidateOptionsMenu();

                    break;
                }

                case R.id.byName: {
                    setOrderByMode(ORDER_BY_NAME);

                    supportInvalidateOptionsMenu();

                    break;
                }

                case R.id.byNameReverse: {
                    setOrderByMode(ORDER_BY_NAME_REVERSE);

                    supportInvalidateOptionsMenu();

                    break;
                }

                case R.id.canvas_orientation: {
                    setCanvasOrientation();

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        supportInvalidateOptionsMenu();
                    }

                    break;
                }

                case R.id.delete_all_pictures: {
                    deletePicturesInFolder(R.string.delete, R.string.are_you_sure_you_want_to_delete_pictures, sCurrentFolderId, false);

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        supportInvalidateOptionsMenu();
                    }

                    break;
                }

                case R.id.rate: {
                    rateApp();

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        supportInvalidateOptionsMenu();
                    }

                    break;
                }

                case R.id.more_apps: {
                    moreApps();

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        supportInvalidateOptionsMenu();
                    }

                    break;
                }
            }

            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Inserts the folder row, empties and unfocuses the name box, hides the keyboard and reloads
     * only the folder list.
     */
    public void createFolder(String folderName){
        mDataBase.createNewFolder(folderName);
        mEditText.getText().clear();
        mEditText.clearFocus();

        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

        getSupportLoaderManager().getLoader(FOLDERS_LOADER_ID).forceLoad();
    }

    private void openPicture(int pictureId){
        Intent intent = new Intent(this, ViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(LIST_PICTURE_ID, pictureId);

        startActivityForResult(intent, VIEW_REQUEST_CODE);
        overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
    }

    /**
     * Shares a copy of the picture rather than its stored file. The copy is named after the
     * picture's title plus ".png" and placed in the app folder; onActivityResult deletes it when
     * the share chooser returns.
     */
    private void sharePicture(int id) throws IOException {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");

        File from = new File(mDataBase.getPicturesItem("path", id));
        File to = new File(FileManager.getAppFolder(), mDataBase.getPicturesItem(LIST_PICTURE_TITLE, id) + ".png");

        InputStream inputStream = new FileInputStream(from);
        try {
            OutputStream outputStream = new FileOutputStream(to);
            try {
                int len;
                byte[] buf = new byte[1024];
                // read returns -1 at end of stream, which ends the loop. Each pass writes only the
                // len bytes actually read, at most 1024.
                while ((len = inputStream.read(buf)) > 0) {
                    outputStream.write(buf, 0, len);
                }
            } finally {
                // The nested finally blocks close the output before the input, and each stream is
                // closed even if copying throws.
                outputStream.close();
            }
        } finally {
            inputStream.close();
        }

        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(to));
        startActivityForResult(Intent.createChooser(intent, getString(R.string.share_picture)), SHARE_REQUEST_CODE);
    }

    private void deletePicture(int id){
        mDataBase.deletePicture(id);

        // Reloads both loaders after the row is removed.
        forceLoaders();
    }

    private void viewPictureInGallery(int id){
        // Looks up the stored file path of the picture and hands it to any external app that can
        // view images.
        String picture = mDataBase.getPicturesItem("path", id);
        File file = new File(picture);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "image/*");

        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case DRAWING_ACTIVITY_REQUEST_CODE:{
                if(resultCode == RESULT_OK){
                    forceLoaders();
                }
                break;
            }
            case SHARE_REQUEST_CODE:{
                // Deletes every non-directory file directly in the app folder, which removes the
                // copies written by sharePicture.
                File[] files = new File(FileManager.getAppFolder()).listFiles();

                for(File file : files){
                    if(file.exists() && !file.isDirectory()){
                        file.delete();
                    }
                }
                break;
            }
            case VIEW_REQUEST_CODE:{
                if(resultCode == RESULT_OK){
                    // ViewActivity reports the affected row id under "pictureRowId", with -1 if it
                    // is missing. The cached thumbnail for that id is dropped so the grid does not
                    // keep showing the old bitmap.
                    int id = data.getIntExtra("pictureRowId", -1);

                    mGridViewAdapter.getBitmapCache().deleteItem(id);

                    forceLoaders();
                }
                break;
            }
        }
    }

    /**
     * Asks for confirmation and then deletes in a background thread behind a spinner that cannot
     * be cancelled. When deleteFoldeFromDataBase is true the folder row goes too, and if it was
     * the current folder, viewing falls back to MAIN_FOLDER.
     */
    private void deletePicturesInFolder(int title, int message, final int folderId, final boolean deleteFoldeFromDataBase){
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setTitleIcon(R.drawable.ic_dialog_delete);
        messageDialog.setTitleText(title);
        messageDialog.setMesssage(message);
        messageDialog.setPositiveButtonText(R.string.delete);
        messageDialog.setNegativeButtonText(R.string.cancel);

        messageDialog.setOnMessageDialogButtonClickListener(new MessageDialog.OnMessageDialogButtonClickListener() {
            public void onMessageDialogButtonClick(MessageDialog messageDialog, int which) {
                if(which == MessageDialog.POSITIVE_BUTTON){
                    mProgressDialog = new ProgressDialog(MainActivity.this);
                    mProgressDialog.setMessage(getString(R.string.delete));
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();

                    new Thread(new Runnable() {
                        public void run() {
                            mDataBase.deletePicturesInFolder(folderId);

                            if(deleteFoldeFromDataBase){
                                mDataBase.deleteFolder(folderId);
                                if(folderId == sCurrentFolderId){
                                    // Written on the worker thread; the UI-thread step below and
                                    // PicturesLoader then read the new value.
                                    sCurrentFolderId = MAIN_FOLDER;
                                }
                            }

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // If dismissing the spinner throws IllegalArgumentException,
                                    // the method returns early and the grid and folder list are
                                    // not refreshed.
                                    try{
                                        if(mProgressDialog != null){
                                            mProgressDialog.dismiss();
                                        }
                                    } catch (IllegalArgumentException e){
                                        e.printStackTrace();

                                        return;
                                    }

                                    // Clears the grid at once so the deleted pictures disappear
                                    // before the reload delivers new data.
                                    mGridViewAdapter.swapCursor(null);
                                    mListViewAdapter.setCurrentFolderId(sCurrentFolderId);

                                    forceLoaders();
                                }
                            });
                        }
                    }).start();

                }

                // Closes the confirmation dialog for either button; on the positive button the
                // deletion thread has already started.
                messageDialog.dismiss();
            }
        });

        messageDialog.show();
    }

    /**
     * Pre-fills the dialog with the folder's current name. On the positive button it writes the
     * new name to the "folderName" column and reloads the folder list, whose onLoadFinished also
     * refreshes the action bar title.
     */
    private void renameFolder(final int folderId){
        EditTextDialog editTextDialog = new EditTextDialog(this);
        editTextDialog.setTitleIcon(R.drawable.ic_dialog_folder);
        editTextDialog.setTitleText(R.string.enter_folder_name);

        editTextDialog.setEditTextText(mDataBase.getFolderName(folderId));
        editTextDialog.setPositiveButtonText(R.string.rename);
        editTextDialog.setNegativeButtonText(R.string.cancel);

        editTextDialog.setOnEditTextDialogButtonClickListener(new EditTextDialog.OnEditTextDialogButtonClickListener() {

            public void onEditTextDialogButtonClick(EditTextDialog editTextDialog, String newName, int which) {
                if(which == EditTextDialog.POSITIVE_BUTTON){
                    mDataBase.updateFoldersItem("folderName", newName, folderId);
                    getSupportLoaderManager().getLoader(FOLDERS_LOADER_ID).forceLoad();
                }

                editTextDialog.dismiss();
            }
        });

        editTextDialog.show();
        // Keeps the soft keyboard open so the name can be edited straight away.
        editTextDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * The loader reads the sort mode only through its field, so the new mode is committed, read
     * back, pushed into the existing loader and then forced to reload.
     */
    private void setOrderByMode(int mode){
        SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
        editor.putInt(PREFERENCE_SORTING_MODE, mode);
        editor.commit();

        getCursorLoader().setSortingMode(getCurrentSortingMode());

        getSupportLoaderManager().getLoader(PICTURES_LOADER_ID).forceLoad();
    }

    private void rateApp(){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(APP_MARKET_URL));
        startActivity(intent);
    }

    private void moreApps(){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(DEVELOPER_MARKET_URL));
        startActivity(intent);
    }

    private int getCurrentSortingMode(){
        // With nothing saved, pictures sort by ORDER_BY_DATE_REVERSE.
        return getPreferences(Context.MODE_PRIVATE).getInt(PREFERENCE_SORTING_MODE, ORDER_BY_DATE_REVERSE);
    }

    private int getCurrentCanvasOrientation(){
        // With nothing saved, new drawings are portrait.
        return getPreferences(Context.MODE_PRIVATE).getInt(ORIENTATION, ORIENTATION_PORTRAIT);
    }

    // adapter's onItemClick
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A grid tap opens the picture by the row id held in its view holder. A drawer tap
        // switches sCurrentFolderId, clears the grid and closes the drawer, and the reload then
        // waits for onDrawerClosed.
        switch (parent.getId()){
            case R.id.gridView:{
                GridViewAdapter.ViewHolder holder = (GridViewAdapter.ViewHolder) view.getTag();
                openPicture(holder.rowId);
                break;
            }
            case R.id.drawerListView:{
                ListViewAdapter.FoldersViewHolder holder = (ListViewAdapter.FoldersViewHolder) view.getTag();
                sCurrentFolderId = holder.folderId;
                mGridViewAdapter.swapCursor(null);
                mForcePicturesLoader = true;
                mDrawerLayout.closeDrawer(mDrawerView);
                break;
            }
        }
    }

    /**
     * Builds a popup for one picture; each action works on the row id captured in pictureId.
     */
    public void onOptionsClick(View v, final int pictureId) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.inflate(R.menu.picture_context_menu);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.open_in_gallery: {
                        viewPictureInGallery(pictureId);

                        break;
                    }

                    case R.id.delete: {
                        deletePicture(pictureId);

                        break;
                    }

                    case R.id.share: {
                        try {
                            sharePicture(pictureId);
                        } catch (IOException e) {
                            e.printStackTrace();

                            // A failed copy while sharing is logged and the popup click is
                            // reported as not handled.
                            return false;
                        }

                        break;
                    }

                    case R.id.open: {
                        openPicture(pictureId);

                        break;
                    }
                }

                return true;
            }
        });
        popupMenu.show();
    }

    // loaders callbacks

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Any id other than PICTURES_LOADER_ID gets a FoldersLoader. The pictures loader starts
        // with the saved sort mode.
        CursorLoader cursorLoader;

        if(id == PICTURES_LOADER_ID){
            cursorLoader = new PicturesLoader(this, mDataBase);
            ((PicturesLoader)cursorLoader).setSortingMode(getCurrentSortingMode());
        }
        else{
            cursorLoader = new FoldersLoader(this, mDataBase);
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Runs after either loader finishes, so the title follows sCurrentFolderId once new data
        // arrives.
        getSupportActionBar().setTitle(mDataBase.getFolderName(sCurrentFolderId));

        Cursor oldCursor;

        if(loader.getId() == PICTURES_LOADER_ID){
            if(mGridLayoutAnimationController == null){
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.gridview_item_in);
                // Delays each grid item's entry animation by 0.75 of its duration per column and
                // per row, so items appear in a diagonal wave.
                mGridLayoutAnimationController = new GridLayoutAnimationController(animation, 0.75F, 0.75F);
            }
            mGridView.setLayoutAnimation(mGridLayoutAnimationController);
            // swapCursor returns the previous cursor, which is closed below because the adapter no
            // longer uses it.
            oldCursor = mGridViewAdapter.swapCursor(cursor);
        }
        else{
            oldCursor = mListViewAdapter.swapCursor(cursor);
        }

        if(oldCursor != null && !oldCursor.isClosed()){
            oldCursor.close();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Cursor oldCursor;
        if(loader.getId() == PICTURES_LOADER_ID){
            oldCursor = mGridViewAdapter.swapCursor(null);
        }
        else{
            oldCursor = mListViewAdapter.swapCursor(null);
        }
        // Releases the cursor the adapter held, since the loader is being reset.
        if(oldCursor != null && !oldCursor.isClosed()){
            oldCursor.close();
        }

        // Closes the shared database; each loader reopens it in loadInBackground if it finds it
        // closed.
        if(mDataBase.isOpen()){
            mDataBase.close();
        }
    }

    /**
     * The cast holds because onCreateLoader always builds a PicturesLoader for PICTURES_LOADER_ID.
     */
    private PicturesLoader getCursorLoader(){
        Loader<Cursor> loader = getSupportLoaderManager().getLoader(PICTURES_LOADER_ID);
        return (PicturesLoader) loader;
    }

    /**
     * Loads the folder list off the main thread, opening the shared database first if it is
     * closed.
     */
    public static class FoldersLoader extends CursorLoader {

        private DataBase mDataBase;

        public FoldersLoader(Context context, DataBase dataBase) {
            super(context);

            mDataBase = dataBase;

        }

        @Override
        public Cursor loadInBackground() {
            if(!mDataBase.isOpen()){
                mDataBase.open();
            }

            return mDataBase.getFoldersCursor();
        }
    }

    public static class PicturesLoader extends CursorLoader {

        private DataBase mDataBase;
        private int mSortingMode;

        public PicturesLoader(Context context, DataBase dataBase) {
            super(context);

            mDataBase = dataBase;
            // Starts with the same default as getCurrentSortingMode; onCreateLoader and
            // setOrderByMode overwrite it.
            mSortingMode = ORDER_BY_DATE_REVERSE;

        }

        public void setSortingMode(int sortingMode){
            mSortingMode = sortingMode;
        }

        @Override
        public Cursor loadInBackground() {
            if(!mDataBase.isOpen()){
                mDataBase.open();
            }

            // Reads the static sCurrentFolderId at load time, so a forceLoad after the folder
            // changes queries the new folder.
            return mDataBase.getPicturesCursor(mSortingMode, sCurrentFolderId);
        }
    }

    /**
     * On each connectivity change, requests a fresh ad, but only when an active network exists and
     * is connected.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(null != intent){
                if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())){

                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = connectivityManager.getActiveNetworkInfo();

                    if (info != null && info.getState() == NetworkInfo.State.CONNECTED){
                        mAdView.loadAd(new AdRequest());
                    }

                }
            }
        }
    };

    private void showEmptyFolderNameToast(){
        Toast.makeText(this, R.string.folder_name_must_contain_at_least_one_character, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        // The first Back press takes focus away from the folder-name box; only a later press
        // leaves the activity.
        if(mEditText.hasFocus()){
            mEditText.clearFocus();
        }
        else{
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.createFolder:{
                // An empty name shows a toast and creates nothing.
                if(mEditText.getText().length() == 0){
                    showEmptyFolderNameToast();
                }
                else{
                    createFolder(mEditText.getText().toString());
                }
            }
            break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Stores the pressed folder's id as the list's tag before opening the context menu,
        // because the menu callbacks read the id from that tag.
        ListViewAdapter.FoldersViewHolder holder = (ListViewAdapter.FoldersViewHolder) view.getTag();
        mDrawerListView.setTag(holder.folderId);
        mDrawerListView.showContextMenu();

        return true;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action creates a folder. An empty name returns false after the toast, and
        // any other action returns true without doing anything.
        if(actionId == EditorInfo.IME_ACTION_DONE){
            if(mEditText.getText().length() == 0){
                showEmptyFolderNameToast();

                return false;
            }
            else{
                createFolder(mEditText.getText().toString());
            }
        }

        return true;
    }
}
