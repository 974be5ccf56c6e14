/*
 * Shows a grid of saved pictures for the opened folder, and a side drawer that lists folders and
 * can create new ones. It also offers sorting, sharing, deleting, viewing in a gallery, and
 * starting a new drawing. onCreate sends the user to UpdateActivity while old databases or
 * unconverted previews remain. Otherwise it wires the views and keeps a folders loader and a
 * pictures loader in a retained fragment. Both loaders report to LoadersWrapper, which swaps
 * cursors into the drawer and grid adapters and settles scrolling, layout animation, toolbar style
 * and the empty view. User actions and results from DrawActivity and PreviewActivity change the
 * database or preferences, set LoadersWrapper's flags, then request reloads.
 */
package com.valvofen.paint.appcomponents;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.PopupMenu.OnMenuItemClickListener;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvofen.paint.adapters.DrawerListViewAdapter;
import com.valvofen.paint.adapters.GridViewAdapter;
import com.valvofen.paint.adapters.GridViewAdapter.OnGridImageClickListener;
import com.valvofen.paint.adapters.GridViewAdapter.OnOptionsClickListener;
import com.valvofen.paint.database.DBConstants;
import com.valvofen.paint.database.Database;
import com.valvofen.paint.dialogs.DialogEditText;
import com.valvofen.paint.dialogs.DialogMessage;
import com.valvofen.paint.dialogs.DialogOrientation;
import com.valvofen.paint.dialogs.DialogTemplate;
import com.valvofen.paint.dialogs.DialogTemplate.Buttons.ButtonsListener;
import com.valvofen.paint.drawables.GridViewBackground;
import com.valvofen.paint.drawables.GridViewBackground.OnTopColorVisibilityChangeListener;
import com.valvofen.paint.fileutils.StorageHelper;
import com.valvofen.paint.gridviewutils.ThumbnailLoader;
import com.valvofen.paint.layouts.AppLinearLayout;
import com.valvofen.paint.layouts.AppLinearLayout.CircleAnimationListener;
import com.valvofen.paint.layouts.ScrimInsetsFrameLayout;
import com.valvofen.paint.loaders.CursorLoader.CursorLoaderListener;
import com.valvofen.paint.loaders.FoldersLoader;
import com.valvofen.paint.loaders.PicturesLoader;
import com.valvofen.paint.tasks.ProjectDeleteTask;
import com.valvofen.paint.tasks.ProjectsDeleteTask;
import com.valvofen.paint.tasks.ShareTask;
import com.valvofen.paint.utils.AdHelper;
import com.valvofen.paint.utils.AdHelper.AdHelperListener;
import com.valvofen.paint.utils.CommonUtils;
import com.valvofen.paint.utils.MemoryCache;
import com.valvofen.paint.utils.Preferences;
import com.valvofen.paint.utils.Utils;
import com.valvofen.paint.views.AppGridView;
import com.google.android.gms.ads.AdView;
import com.ralrevex.fingerpaintfree.R;

import java.io.File;
import java.lang.ref.WeakReference;

public class MainActivity extends AppCompatActivity {

	public static final int                   SHARE_REQUEST_CODE = 2;
	/**
	 * Request codes let onActivityResult tell a preview result from a drawing result; any other
	 * code is ignored there.
	 */
	private static final int                  PREVIEW_ACTIVITY_REQUEST_CODE = 4;
	private static final int                  DRAWING_ACTIVITY_REQUEST_CODE = 3;
	
	private static final String				  APP_MARKET_URL = "market://details?id=com.ralrevex.fingerpaintfree";
	private static final String				  DEVELOPER_MARKET_URL = "market://search?q=pub:example_publisher";
	
	/**
	 * The single listener for both loaders. Callers set its scroll and animate flags before
	 * requesting a reload, so the flags describe how the next pictures cursor is shown.
	 */
	private LoadersWrapper 					  mLoadersWrapper = new LoadersWrapper();
	
	private GridViewAdapter 				  mAdapter;
	
	/**
	 * Stays 1 until the first global layout reads the real column count from resources.
	 * LoadersWrapper compares the first visible position against it to tell whether the top row
	 * has scrolled away.
	 */
	private int								  mNubbersOfColumns = 1;
	
	private ImageView						  mCreatePicture;
	private ImageButton						  mCreateFolder;
	private EditText						  mEditText;
	private View 							  mEmptyView;
	private AppGridView						  mGridView;
	private GridViewBackground				  mGridViewBackground;
	
	/**
	 * Found by tag in onCreate so that loaders created by an earlier instance of this activity are
	 * reused after recreation instead of being rebuilt.
	 */
	private MainActivityFragment			  mRetainFragment;
	
	/**
	 * Style 1 is the plain primary colour, used while the grid's coloured header is showing. Style
	 * 2 is the nine-patch, shown together with the main container's shadow.
	 */
	private ColorDrawable					  mToolbarBackground1;
	private NinePatchDrawable				  mToolbarBackground2;
	
	private Toolbar							  mToolbar;
	
	private Preferences						  mPreferences;
	
	private DrawerLayout 					  mDrawerLayout;
	private ActionBarDrawerToggle 			  mDrawerToggle;
	private ScrimInsetsFrameLayout			  mDrawerView;
	
	private ListView						  mListView;
	private DrawerListViewAdapter			  mListViewAdapter;
	
	private Database						  mDatabase;
	
	private AppLinearLayout					  mMainContainer;
	
	/**
	 * Cleared while the circle animation runs, so back cannot leave the screen before DrawActivity
	 * starts. It is set again when the animation finishes and when the drawing result comes back.
	 */
	private boolean							  mAllowBackpress = true;
	
	private AdHelper						  mAdHelper;

	/**
	 * Drives the create-picture flow: the click starts the circle animation, and its end launches
	 * DrawActivity in create mode.
	 */
	private CircleAnimationListener			  mCircleAnimationListener = new CircleAnimationListener() {
		
		@Override
		public void onStartAnimation() {
			mAllowBackpress = false;
		}

		@Override
		public void onFinishAnimation() {
			mAllowBackpress = true;
			
			Intent intent = new Intent(MainActivity.this, DrawActivity.class);
			intent.putExtra("mode", DrawActivity.MODE_CREATE_NEW);
			// The orientation is stored as a long extra, so the receiving side has to read it with
			// the long type or the value is not found.
			intent.putExtra("project_orientation", (long) mPreferences.getCanvasOrientation());
			startActivityForResult(intent, DRAWING_ACTIVITY_REQUEST_CODE);
			overridePendingTransition(R.anim.activity_in, R.anim.activity_main_out);
		}
	};
	
	/**
	 * Redraws the grid when a preview has been saved, so cached views pick up the new thumbnail.
	 * It is registered in onStart and unregistered in onStop, so it only acts while the activity
	 * is visible.
	 */
	private BroadcastReceiver				  mBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent !=	null && 
					"com.valvofen.paint.appcomponents.ProjectPreviewSaveService.PreviewSaved".equals(intent.getAction()) && 
					mAdapter 	!= null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	};
	
	private OnScrollListener				  mOnScrollListener = new OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Thumbnail loading is paused only for a fling on pre-Honeycomb devices. Idle and
			// touch scrolling always resume it, so a pause never outlives the fling.
			if (scrollState == SCROLL_STATE_FLING) {
				if (!Utils.hasHoneycomb()) {
					mAdapter.getThumbnailLoader().setPauseWork(true);
				}
			} else {
				mAdapter.getThumbnailLoader().setPauseWork(false);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// While the first row is on screen, the background's header colour follows the top
			// edge of the first child. Once the first visible item is past 0, the header is turned
			// off, which through the visibility callback switches the toolbar to style 2.
			View gridItem = mGridView.getChildAt(0);
			if (gridItem != null && firstVisibleItem == 0) {
				mGridViewBackground.setColorHeaderTop(gridItem.getTop());
			} else {
				mGridViewBackground.setColorHeaderEnabled(false);
			}
		}
	};
	
	/**
	 * Runs once, after the first layout, because it removes itself at the end. Only then are the
	 * container and toolbar sizes known, so the thumbnail size can be computed from the real
	 * width.
	 */
	private OnGlobalLayoutListener			  mOnGlobalLayoutListener = new OnGlobalLayoutListener() {
		
		@Override
		public void onGlobalLayout() {
			mMainContainer.setShadowTopOffset(mToolbar.getBottom());
			
			mNubbersOfColumns = getResources().getInteger(R.integer.activity_main_gridview_num_columns);

			// Padding on both sides, each the grid padding plus 2 dp. Example: at density 3 with
			// 48 px padding, 2 dp is 6 px, giving (48 + 6) * 2 = 108 px.
			int	horizontalPagging = getResources().getDimensionPixelSize(R.dimen.gridview_horizontal_padding) + Utils.dpToPixels(2.0f, MainActivity.this);
			horizontalPagging *= 2;
			
			/* Pixels between grid columns */
			int columnWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()) + 0.5f);
			// Spacing exists only between columns, hence columns minus one. With 3 columns at
			// density 3 this is 24 * 2 = 48 px.
			columnWidth *= (mNubbersOfColumns - 1);

			/* Item padding */
			int scalling = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()) + 0.5f);
			scalling *= mNubbersOfColumns;
			
			// Continuing the example, with a 1080 px container and 3 columns: per-item padding is
			// 18 * 3 = 54 px, so itemSize = 1080 - 108 - 48 - 54 = 870 and each thumbnail is 870 /
			// 3 = 290 px.
			int itemSize = mMainContainer.getWidth() - horizontalPagging - columnWidth - scalling;
			
			mAdapter.setThumbnailSize((int) (itemSize / (float) mNubbersOfColumns));
			
			// The first pictures load is requested here rather than in onCreate, so thumbnails are
			// never requested before their size is set.
			mRetainFragment.picturesLoader.requestLoad();
			
			CommonUtils.removeOGLListener(mMainContainer, this);
		}
	};
	
	private OnGridImageClickListener		  mOnGridImageClickListener = new OnGridImageClickListener() {

		@Override
		public void onGridImageClick(int position) {
			openPicture(position);
		}
	};
	
	/**
	 * Each grid item's overflow button opens a popup for delete, share or open in gallery. The
	 * item's position is passed on as the row id for that action, and every menu click is reported
	 * as handled.
	 */
	private OnOptionsClickListener			  mOnOptionsClickListener = new GridViewAdapter.OnOptionsClickListener() {
		
		@Override
		public void onOptionsClick(View v, final int position) {
			PopupMenu popupMenu = new PopupMenu(MainActivity.this, v);
			popupMenu.inflate(R.menu.project_context_menu);
			popupMenu.setOnMenuItemClickListener(new OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					switch (item.getItemId()) {
					case R.id.delete:
						deletePicture(position);
						break;
					case R.id.share:
						sharePicture(position);
						break;
					case R.id.open_in_gallery:
						viewPictureInGallery(position);
						break;
					}
					
					return true;
				}
			});
			
			popupMenu.show();
		}
	};
	
	/**
	 * Done with an empty field shows a toast and returns false, leaving the IME's default handling
	 * in place. Done with text creates the folder. Every other action is consumed by returning
	 * true without doing anything.
	 */
	private TextView.OnEditorActionListener   mOnEditorActionListener = new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				if (mEditText.getText().length() == 0) {
					showEmptyFolderNameToast();
					return false;
				} else {
					createFolder(mEditText.getText().toString());
				}	
			}
			return true;
		}
	};
	
	/**
	 * Shared by the create-folder button and the create-picture button. Any view other than
	 * create_folder is treated as the create-picture button. That button is disabled until the
	 * drawing result re-enables it, so a second tap cannot start another animation.
	 */
	private OnClickListener				  	  mOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.create_folder) {
				if (mEditText.getText().length() == 0) {
					showEmptyFolderNameToast();
				} else {
					createFolder(mEditText.getText().toString());
				}
			} else {
				mCreatePicture.setEnabled(false);
				mMainContainer.startCircleAnimation();
			}
		}
	};

	private OnItemLongClickListener			  mOnItemLongClickListener = new OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// The folder id is parked in the list view's tag. onCreateContextMenu and
			// onContextItemSelected read it back, so it must be set before showContextMenu.
			mListView.setTag((Integer) ((DrawerListViewAdapter.FoldersViewHolder) view.getTag()).folderId);
			mListView.showContextMenu();
			return true;
		}
	};
	
	private OnTopColorVisibilityChangeListener mOnTopColorVisibilityChangeListener = new OnTopColorVisibilityChangeListener() {
		
		@Override
		public void onTopColorVisibilityChanged(boolean show) {
			setToolbarStyle1Enabled(show);
		}
	};

	/**
	 * Shared by the drawer's folder list and the picture grid; the parent's id tells them apart.
	 */
	private OnItemClickListener					mOnItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View target, int position, long id) {
			if (parent.getId() == R.id.listview) {
				// A folder switch asks LoadersWrapper to scroll the grid to the top and play the
				// layout animation once the new pictures arrive.
				mLoadersWrapper.scrollToTopOnCursorLoaded = true;
				mLoadersWrapper.animate = true;
				
				int folderId = ((DrawerListViewAdapter.FoldersViewHolder) target.getTag()).folderId;
				
				// Saved before the load is requested, because LoadersWrapper reads the opened
				// folder from preferences to set the toolbar title when the cursor arrives.
				mPreferences.setOpenedFolder(folderId);
				
				mListViewAdapter.setFolder(folderId);
				mListViewAdapter.notifyDataSetChanged();
				
				mRetainFragment.picturesLoader.requestLoad();
				mDrawerLayout.closeDrawer(mDrawerView);
			} else {
				// Grid rows open through the row id kept in the view holder, not through the
				// adapter position.
				int rowIndex = ((GridViewAdapter.ViewHolder) target.getTag()).rowId;
				openPicture(rowIndex);
			}
		}
	};
	
	private AdHelperListener				    mAdHelperListener = new AdHelperListener() {
		
		@Override
		public void onAdViewShouldBeAttached(AdView adview, int margin) {
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			
			mMainContainer.addView(adview, 2, params);
			mMainContainer.setCircleCenterMarginBottom(margin);
		}
	};
	
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// From KitKat on, content is laid out behind the system bars. The toolbar bottom is read
		// at first layout for the shadow offset.
		if (Utils.hasKitKat()) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
		
		StorageHelper.checkFileSystem();
		
		boolean oldDatabaseExist1 = Database.exist(this, DBConstants.VERSION_1);
		boolean oldDatabaseExist2 = Database.exist(this, DBConstants.VERSION_2);
		boolean previewSuccessfullyUpdated = StorageHelper.isUpdated();
		
		//If old database just found then it's not converted to new one
		//If old previews just found then they not converted too
		//Do not allow user into application
		if (oldDatabaseExist1 || oldDatabaseExist2 || !previewSuccessfullyUpdated) {
			startActivity(new Intent(this, UpdateActivity.class));
			finish();
			return;
		}
		
		mDatabase = Database.getInstance(this);
		
		setContentView(R.layout.activity_main);
		
		FragmentManager fm = getSupportFragmentManager();
		mRetainFragment = (MainActivityFragment) fm.findFragmentByTag("com.valvofen.paint.appcomponents.MainActivityFragment");
		
		// The fragment is rebuilt when it is missing or when either loader field is null, so both
		// loaders always exist after this block.
		if (mRetainFragment 		== null 	||
				mRetainFragment.foldersLoader 	== null 	||
				mRetainFragment.picturesLoader 	== null) {
			
			mRetainFragment = new MainActivityFragment();
			mRetainFragment.foldersLoader = new FoldersLoader(MainActivity.this);
			mRetainFragment.picturesLoader = new PicturesLoader(MainActivity.this);
			
			// commitAllowingStateLoss lets the add go through even if state has already been
			// saved.
			fm.beginTransaction().add(mRetainFragment, "com.valvofen.paint.appcomponents.MainActivityFragment").commitAllowingStateLoss();
		}
		
		// The listener is set again on every creation so cursors reach this instance's wrapper
		// rather than one from an earlier activity instance.
		mRetainFragment.foldersLoader.setListener(mLoadersWrapper);
		mRetainFragment.picturesLoader.setListener(mLoadersWrapper);
		
		// The adapter starts without a cursor; LoadersWrapper supplies one when the pictures
		// loader finishes.
		mAdapter 	= 	new GridViewAdapter(getApplicationContext(), null);
		mAdapter.setThumbnailLoader(new ThumbnailLoader(this));
		
		mPreferences = Preferences.getInstance(this);
		
		mToolbar 			= (Toolbar) findViewById(R.id.toolbar);
		mCreatePicture 		= (ImageView) findViewById(R.id.create);
		mCreateFolder 		= (ImageButton) findViewById(R.id.create_folder);
		mEditText 			= (EditText) findViewById(R.id.edittext);
		mGridView 			= (AppGridView) findViewById(R.id.gridview);
		mListView 			= (ListView) findViewById(R.id.listview);
		mEmptyView 			= findViewById(R.id.empty_view);
		
		mGridView.setOnItemClickListener(mOnItemClickListener);
		mListView.setOnItemClickListener(mOnItemClickListener);
		mListView.setOnItemLongClickListener(mOnItemLongClickListener);
		
		mListViewAdapter = new DrawerListViewAdapter(this, null);
		// The drawer adapter is told which folder is open, taken from preferences.
		mListViewAdapter.setFolder(mPreferences.getOpenedFolder());
		mListView.setAdapter(mListViewAdapter);		
		
		mGridViewBackground = new GridViewBackground(this);
		mGridViewBackground.setOnTopColorVisibilityChangeListener(mOnTopColorVisibilityChangeListener);
		Utils.setBackground(mGridView, mGridViewBackground);
		
		mAdapter.setOnOptionsClickListener(mOnOptionsClickListener);
		mAdapter.setOnGridImageClickListener(mOnGridImageClickListener);
		
		mGridView.setOnScrollListener(mOnScrollListener);
		mGridView.setAdapter(mAdapter);
		
		Utils.setBackground(findViewById(R.id.navigation_drawer_header), Utils.createBottomStrokeDrawable(this, 0xffefefef, 0xffe4e4e4, 1.0f));
		
		mCreatePicture.setOnTouchListener(Utils.VIRBATE_ONTOUCH_LISTENER);
		mCreatePicture.setOnClickListener(mOnClickListener);
		mCreateFolder.setOnClickListener(mOnClickListener);
		
		mEditText.setHint(getText(R.string.enter_folder_name) + "...");
		mEditText.setOnEditorActionListener(mOnEditorActionListener);
		
		// Makes the folder list able to show a context menu. The long-click listener above opens
		// it after storing the folder id.
		registerForContextMenu(mListView);
		
		setSupportActionBar(mToolbar);
		
		// The home button is turned off because the drawer toggle's custom indicator handles
		// navigation clicks.
		getSupportActionBar().setHomeButtonEnabled(false);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	    
		mMainContainer = (AppLinearLayout) findViewById(R.id.main_container);
		mMainContainer.setCircleAnimationListener(mCircleAnimationListener);
		mMainContainer.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerView = (ScrimInsetsFrameLayout) findViewById(R.id.drawer_view);
		
		// Invalidating the options menu on open and close makes onPrepareOptionsMenu run again, so
		// the menu items hide while the drawer is open.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.main_folder, R.string.main_folder) {
			
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				supportInvalidateOptionsMenu();
			}
		};
		mDrawerToggle.setToolbarNavigationClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// A drawer that is still visible mid-slide counts as open, so the click closes it
				// instead of reopening it.
				if (mDrawerLayout.isDrawerOpen(mDrawerView) 	||
						mDrawerLayout.isDrawerVisible(mDrawerView)) {
					
					mDrawerLayout.closeDrawer(mDrawerView);
				} else {
					mDrawerLayout.openDrawer(mDrawerView);
				}
			}
		});
		
		/* Custom indicator instead of the original navigation drawer indicator. */
		mDrawerToggle.setDrawerIndicatorEnabled(false); // Removing original navigation drawer indicator
		mDrawerToggle.setHomeAsUpIndicator(R.drawable.ic_drawer);
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		
		mToolbarBackground1 = new ColorDrawable(getResources().getColor(R.color.color_primary));
		mToolbarBackground2 = (NinePatchDrawable) getResources().getDrawable(R.drawable.toolbar_background);

		// Only folders are loaded here. Pictures wait for the global layout listener, which first
		// sets the thumbnail size.
		mRetainFragment.foldersLoader.requestLoad();
		
		// The ad helper is only configured here; it is started in onStart and stopped in onStop.
		mAdHelper = new AdHelper(this);
		mAdHelper.setAdUnitIdResource(R.string.ad_unit_id_main_activity);
		mAdHelper.setAdHelperListener(mAdHelperListener);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        // The toggle is null when onCreate redirected to UpdateActivity and returned early.
        if(mDrawerToggle != null) {
        	mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }
	
	/**
	 * Style 1 pairs the solid colour with no container shadow; style 2 pairs the nine-patch with
	 * the shadow. The two are always switched together.
	 */
	private void setToolbarStyle1Enabled(boolean enabled) {
		Utils.setBackground(mToolbar, enabled ? mToolbarBackground1 : mToolbarBackground2);
		mMainContainer.setShadowVisible(!enabled);
	}
	
	/**
	 * Public reload of both loaders. The flags already set on LoadersWrapper decide how the result
	 * is shown.
	 */
	public void forceLoaders() {
		mRetainFragment.foldersLoader.requestLoad();
		mRetainFragment.picturesLoader.requestLoad();
	}

	private void openPicture(int rowIndex) {
		Intent intent = new Intent(MainActivity.this, PreviewActivity.class);
		// The row's "_id", which PreviewActivity reads back.
		intent.putExtra("_id", rowIndex);
		startActivityForResult(intent, PREVIEW_ACTIVITY_REQUEST_CODE);
	}
	
	/**
	 * Title and project id are read from the database for the row, then ShareTask performs the
	 * share.
	 */
	private void sharePicture(int row) {
		// The row's "_id" is used for the database lookup.
		String title 		= mDatabase.getProjectStringField("title", row);
		String projectId 	= mDatabase.getProjectStringField("project_id", row);
		ShareTask share = new ShareTask(MainActivity.this, title, projectId);
		share.execute();
	}

	/**
	 * Deletes a single project in a task. When it finishes, both lists reload without jumping to
	 * the top; the animate flag is left as it is.
	 */
	private void deletePicture(int rowId) {
		ProjectDeleteTask deleteTask = new ProjectDeleteTask(this);
		deleteTask.setRowId(rowId);
		deleteTask.setOnDeletedListener(new ProjectDeleteTask.OnProjectDeletedListener() {

			@Override
			public void onProjectDeleted(ProjectDeleteTask task) {
				mLoadersWrapper.scrollToTopOnCursorLoaded = false;
				forceLoaders();
			}
		});
		deleteTask.execute();
	}

	private void viewPictureInGallery(int rowIndex) {
		String id 	= 	mDatabase.getProjectStringField("project_id", rowIndex);
		File picture = StorageHelper.getProjectPreviewFile(id);
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(picture), "image/*");
		startActivity(intent);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case DRAWING_ACTIVITY_REQUEST_CODE:
			// Runs for every drawing result, including cancel: it restores back handling, clears
			// the circle and re-enables the create button.
			mAllowBackpress = true;
			mMainContainer.disableCircle();
			mCreatePicture.setEnabled(true);
			if (resultCode == Activity.RESULT_OK) {
				mLoadersWrapper.animate = false;
				mLoadersWrapper.scrollToTopOnCursorLoaded = true;
				
				// The empty view is detached and the cursor cleared, so the placeholder stays
				// hidden during the reload. LoadersWrapper attaches the empty view again only if
				// the new cursor turns out empty.
				mGridView.setEmptyView(null);
				mEmptyView.setVisibility(View.GONE);
				
				mAdapter.changeCursor(null);
				
				forceLoaders();
			}
			break;
			
		case PREVIEW_ACTIVITY_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				// RESULT_OK is expected to carry data. EDITED also evicts that project's cached
				// thumbnail and scrolls to the top. Unknown actions keep the current flags but
				// still reload.
				int resultAction = data.getIntExtra("result_action", 0);
				switch (resultAction) {
				case PreviewActivity.RENAMED:
					mLoadersWrapper.animate = false;
					mLoadersWrapper.scrollToTopOnCursorLoaded = false;
					break;
					
				case PreviewActivity.EDITED:
					mLoadersWrapper.animate = false;
					mLoadersWrapper.scrollToTopOnCursorLoaded = true;
					
					if (null != mAdapter) {
						MemoryCache memoryCache = mAdapter.getMemoryCache();
						String removeMeCacheId = data.getStringExtra("projectId");
						memoryCache.removeEntry(removeMeCacheId);
					}
					
					break;
					
				case PreviewActivity.DELETED:
					mLoadersWrapper.animate = false;
					mLoadersWrapper.scrollToTopOnCursorLoaded = false;
					break;
				}
				// Runs for any RESULT_OK, whatever the action, so the grid always reloads after a
				// successful preview.
				forceLoaders();
			}
			break;
			
		default:
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mAdapter != null) {
			ThumbnailLoader thumbnailLoader = mAdapter.getThumbnailLoader();
			if (thumbnailLoader != null) {
				thumbnailLoader.setPauseWork(false);
			}
		}
	}

	
	@Override
	public void onStart() {
		super.onStart();
		// Shows the floating button 400 ms after each start.
		mCreatePicture.postDelayed(new FloatingButtonAnimRunnable(mCreatePicture), 400);
		mAdHelper.start();
		registerReceiver(mBroadcastReceiver, new IntentFilter("com.valvofen.paint.appcomponents.ProjectPreviewSaveService.PreviewSaved"));
	}
	
	/**
	 * Keeps only a weak reference to the view, so a pending post does not keep the view alive. It
	 * animates only while the view is still INVISIBLE, so once the button is visible later starts
	 * do not replay the animation.
	 */
	public static class FloatingButtonAnimRunnable implements Runnable {
		private WeakReference<View> mWeakView;
		
		public FloatingButtonAnimRunnable(View view) {
			mWeakView = new WeakReference<View>(view);
		}

		@Override
		public void run() {
			View view = mWeakView.get();
			if (view != null && view.getVisibility() == View.INVISIBLE) {
				Animation in = AnimationUtils.loadAnimation(view.getContext(), R.anim.floating_action_button_in);
				view.setVisibility(View.VISIBLE);
				view.startAnimation(in);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		mAdHelper.stop();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered. That case is caught and only printed.
		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The toggle syncs its indicator after restore; it is null on the redirect path.
		if (null != mDrawerToggle) {
			mDrawerToggle.syncState();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		// The canvas orientation item is kept only on tablets.
		if (!Utils.isTablet(this)) {
			menu.removeItem(R.id.canvas_orientation);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int itemsCount = menu.size();
		for (int i = 0; i < itemsCount; i++) {
			// Every item is hidden while the drawer is open and shown otherwise.
			menu.getItem(i).setVisible(!mDrawerLayout.isDrawerOpen(mDrawerView));
		}
		
		// The radio item matching the stored sort order is marked checked each time the menu is
		// prepared.
		MenuItem checkedMenuItem = menu.findItem(getCheckedOrderItemId());
		if (checkedMenuItem != null) {
			checkedMenuItem.setChecked(true);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Any stored order mode other than the three cases below shows as byNameReverse.
	 */
	private int getCheckedOrderItemId() {
		int orderId = -1;
		int orderMode = mPreferences.getOrderMode();
		switch (orderMode) {
		case Preferences.ORDER_BY_DATE:
			orderId = R.id.byDate;
			break;
		case Preferences.ORDER_BY_DATE_REVERSE:
			orderId = R.id.byDateReverse;
			break;
		case Preferences.ORDER_BY_NAME:
			orderId = R.id.byName;
			break;
		default:
			orderId = R.id.byNameReverse;
			break;
		}
		return orderId;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle gets the first chance at the item. For anything it does not handle,
		// the menu is invalidated afterwards so the checked sort item follows the new order. Every
		// item is reported as handled.
		if (null == mDrawerToggle || !mDrawerToggle.onOptionsItemSelected(item)) {
			switch (item.getItemId()) {
			case R.id.byDate:
				setOrderMode(Preferences.ORDER_BY_DATE);
				break;
			case R.id.byDateReverse:
				setOrderMode(Preferences.ORDER_BY_DATE_REVERSE);
				break;
			case R.id.byName:
				setOrderMode(Preferences.ORDER_BY_NAME);
				break;
			case R.id.byNameReverse:
				setOrderMode(Preferences.ORDER_BY_NAME_REVERSE);
				break;
			case R.id.canvas_orientation:
				new DialogOrientation(this).show();
				break;
			case R.id.delete_all_pictures:
				deletePicturesInFolder(R.string.delete, R.string.are_you_sure_you_want_to_delete_pictures, mPreferences.getOpenedFolder(), false);
				break;
			case R.id.more_apps:
				moreApps();
				break;
			case R.id.rate:
				rateApp();
				break;
	
			default:
				break;
			}
			
			supportInvalidateOptionsMenu();
		}
		return true;
	}
	
	/**
	 * Asks for confirmation, then deletes the folder's projects in a task. It is used with false
	 * for deleting all pictures in the open folder, and with true from the folder context menu,
	 * where the folder row is removed as well.
	 */
	public void deletePicturesInFolder(int title, int message, final int folderId, final boolean deleteFoldeFromDataBase) {
		DialogMessage dialog = new DialogMessage(this, true);
		dialog.setIcon(R.drawable.ic_dialog_delete);
		dialog.setTitle(title);
		dialog.setText(message);
		dialog.setPositiveButtonText(R.string.delete);
		dialog.setNegativeButtonText(R.string.cancel);
		dialog.getButtons().setButtonsListener(new ButtonsListener() {

			@Override
			public void onPositiveButtonClick(DialogTemplate dialog) {
				ProjectsDeleteTask projectsDeleteTask = new ProjectsDeleteTask(MainActivity.this);
				projectsDeleteTask.setFolder(folderId);
				projectsDeleteTask.setDeleteFolderFromDatabase(deleteFoldeFromDataBase);
				projectsDeleteTask.setOnDeletedListener(new ProjectsDeleteTask.OnDeletedListener() {
					
					@Override
					public void onDeleted(ProjectsDeleteTask task) {
						// Without folder removal only the pictures changed, so both lists reload.
						if (task.deleteFolderFromDatabase()) {
							// If the open folder was removed, the view falls back to the main folder and
							// reloads both lists. Otherwise only the folder list needs a refresh.
							if (mPreferences.getOpenedFolder() == task.getFolder()) {
								mPreferences.setOpenedFolder(Database.MAIN_FOLDER);
								mListViewAdapter.setFolder(Database.MAIN_FOLDER);
								forceLoaders();
							} else {
								mRetainFragment.foldersLoader.requestLoad();
							}
						} else {
							forceLoaders();
						}
					}
				});
				projectsDeleteTask.execute();
			}

			@Override
			public void onNegativeButtonClick(DialogTemplate dialog) { }
		});
		dialog.show();
	}

	/**
	 * The new order is saved before the reload so the pictures loader sees it. The grid animates,
	 * and the scroll-to-top flag is left as it is.
	 */
	private void setOrderMode(int mode) {
		mPreferences.setOrderMode(mode);
		mLoadersWrapper.animate = true;
		mRetainFragment.picturesLoader.requestLoad();
	}
	
	/**
	 * Confirms, then opens the app's store page. If no app can handle the link, the exception is
	 * swallowed and nothing happens.
	 */
	private void rateApp() {
		DialogMessage dialog = new DialogMessage(this, true);
		dialog.setIcon(R.drawable.ic_star);
		dialog.setTitle(R.string.rate_app);
		dialog.setText(R.string.rate_message);
		dialog.setPositiveButtonText(R.string.rate);
		dialog.setNegativeButtonText(R.string.cancel);
		dialog.getButtons().setButtonsListener(new ButtonsListener() {
			
			@Override
			public void onPositiveButtonClick(DialogTemplate dialog) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(APP_MARKET_URL));
					startActivity(intent);
				} catch (ActivityNotFoundException ignore) { }
			}
			
			@Override
			public void onNegativeButtonClick(DialogTemplate dialog) { }
		});
		dialog.show();
	}
	
	private void moreApps() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(DEVELOPER_MARKET_URL));
			startActivity(intent);
		} catch (ActivityNotFoundException ignore) { }
	}

	private void showEmptyFolderNameToast() {
		Toast.makeText(this, R.string.folder_name_must_contain_at_least_one_character, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Callers reject an empty name before this point. After the insert, the field is emptied,
	 * focus and keyboard are dropped, and only the folders list reloads.
	 */
	private void createFolder(String name) {
		mDatabase.createNewFolder(name);
		mEditText.getText().clear();
		mEditText.clearFocus();

		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		
		mRetainFragment.foldersLoader.requestLoad();
	}
	
	/**
	 * Prefills the current name. The toolbar title is updated at once when the renamed folder is
	 * open, because otherwise the title only refreshes on the next pictures load.
	 */
	private void renameFolder(final int folderId) {
		DialogEditText dialog = new DialogEditText(this, true);
		dialog.setIcon(R.drawable.ic_dialog_folder);
		dialog.setTitle(R.string.enter_folder_name);
		dialog.setText(mDatabase.getFolderName(folderId));
		dialog.setPositiveButtonText(R.string.rename);
		dialog.setNegativeButtonText(R.string.cancel);
		dialog.getButtons().setButtonsListener(new ButtonsListener() {
			
			@Override
			public void onPositiveButtonClick(DialogTemplate dialog) {
				String newName = ((DialogEditText) dialog).getText();
				
				mDatabase.updateFoldersField("folder_name", newName, folderId);
				if (folderId == mPreferences.getOpenedFolder()) {
					getSupportActionBar().setTitle(newName);
				}
				mRetainFragment.foldersLoader.requestLoad();
			}
			
			@Override
			public void onNegativeButtonClick(DialogTemplate dialog) { }
		});
		// The keyboard opens with the dialog so the prefilled name can be edited right away.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.show();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.folder_context_menu, menu);

		// The tag was set by the long-click listener just before the menu was shown.
		int currentSelectedFolderId = (Integer) mListView.getTag();

		// The main folder cannot be renamed. getItem(1) assumes rename is the second entry of the folder
		// context menu.
		if (currentSelectedFolderId == Database.MAIN_FOLDER) {
			// The main folder cannot be renamed, so for it the rename entry, the second item of
			// the folder context menu, is hidden.
			MenuItem rename = menu.getItem(1);
			rename.setVisible(false);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The same tag identifies the folder for rename and delete.
		int selectedFolderId = (Integer) mListView.getTag();
		switch (item.getItemId()) {
		case R.id.rename:
			renameFolder(selectedFolderId);
			break;
		case R.id.delete:
			deletePicturesInFolder(R.string.delete, R.string.are_you_sure_you_want_to_delete_folder, selectedFolderId, true);
			break;
		default:
			break;
		}
		return true;
	}
	

	@Override
	public void onBackPressed() {
		// Back is ignored while the circle animation runs. With the drawer open, back closes it
		// and drops focus from the folder name field instead of leaving the activity.
		if (mAllowBackpress) {
			if (mDrawerLayout.isDrawerOpen(mDrawerView)) {
				mDrawerLayout.closeDrawer(mDrawerView);
				mEditText.clearFocus();
			} else {
				super.onBackPressed();
			}
		}
	}
	
	/* ****************************************************************************************
	 * 
	 * 			Getters/Setters
	 * 
	 * ****************************************************************************************/

	public DrawerLayout getDrawerLayout() {
		return mDrawerLayout;
	}
	
	/* ****************************************************************************************
	 * 
	 * 			Classes
	 * 
	 * ****************************************************************************************/
	
	private class LoadersWrapper implements CursorLoaderListener {

		/**
		 * Setting animate to false suppresses exactly one layout animation; the next picture load
		 * turns it back on.
		 */
		private boolean 		scrollToTopOnCursorLoaded = false;
		private boolean 		animate = true;
		
		@Override
		public void onCursorLoaded(Cursor cursor, int id) {
			boolean setEnabled = true;
			switch (id) {
			case FoldersLoader.ID:
				mListViewAdapter.changeCursor(cursor);
				break;
				
			case PicturesLoader.ID:
				// The title always follows the folder stored in preferences at the time the cursor
				// arrives.
				getSupportActionBar().setTitle(mDatabase.getFolderName(mPreferences.getOpenedFolder()));
				
				// When no scroll is pending, the animation plays now unless animate was false, in
				// which case that single skip is used up by resetting it to true. Example: a
				// rename sets animate false and scroll false, so this load does not animate and
				// the next one does.
				if (!scrollToTopOnCursorLoaded) {
					if (!animate) {
						animate = true;
					} else {
						mGridView.startLayoutAnimation();
					}
				}
				
				mAdapter.changeCursor(cursor);
				
				// This flag is never cleared here, so it stays in force for later loads until an
				// action sets it false.
				if (scrollToTopOnCursorLoaded) {
					// Posted so the selection and animation run after the grid has taken the new
					// cursor. Example: an edited picture sets scroll true and animate false, so
					// the grid returns to the top without animating and animate is reset.
					mGridView.post(new Runnable() {
						
						@Override
						public void run() {
							mGridView.setSelection(0);
							if (animate) {
								mGridView.startLayoutAnimation();
							} else {
								animate = true;
							}
						}
					});
				}
				
				int gridFirstVisiblePosition = mGridView.getFirstVisiblePosition();
				// Example: with 3 columns, a first visible position of 3 means the whole first row
				// is off screen.
				boolean hasScrolledRows = gridFirstVisiblePosition >= mNubbersOfColumns;
				
				View gridItem = mGridView.getChildAt(0);
				boolean hasScrolledPixels = false;
				if (gridItem != null && gridFirstVisiblePosition == 0) {
					// Within the first row, the grid counts as scrolled once the first child's top
					// passes the background's maximum header colour size above the edge.
					hasScrolledPixels = gridItem.getTop() < -mGridViewBackground.getMaxTopColorSize();
				}
				
				/* Toolbar background style 1 only while the grid has items and is not scrolled away from the top */
				if (cursor == null || cursor.getCount() == 0 || hasScrolledRows || hasScrolledPixels) {
					setEnabled = false;
				}
				setToolbarStyle1Enabled(setEnabled);
				
				mToolbar.invalidate();
				
				// The empty view is attached only when none is set and the cursor is null or
				// empty. A drawing result detaches it again before the next reload.
				if (mGridView.getEmptyView() == null && (cursor == null || cursor.getCount() == 0)) {
					mGridView.setEmptyView(mEmptyView);
				}
				
				break;
				
			default:
				break;
			}
		}
	}
}
