/*
 * Shows the saved paintings as a grid of thumbnails and lets the user open, share, delete or view
 * one full size, start a new painting, search by text, sort, and pick canvas orientation or
 * language. Rows come from PaintDataBase into gridViewData, either as the full list through
 * getGridViewData or as a filtered list through searchInBase, and resetGridViewAdapter binds that
 * list to a GridAdapter. The wasEdited flag marks an active search, so later resets keep the
 * filtered list instead of reloading. Child screens start with request code 1, and
 * onActivityResult refreshes the grid when they return.
 */
package com.ralrevex.fingerpaintfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.ralrevex.DrawingClasses.DrawingActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class LastPaintings extends Activity implements OnTouchListener, OnClickListener{
	/**
	 * Index picked in the sort dialog, saved under "sort" and passed to every database query; 1
	 * until a saved value is read.
	 */
	int sortingType = 1;
	/**
	 * Appended to the database name that deleteAllPictures removes, giving "PaintData_1" for the
	 * value 1.
	 */
	int version = 1;
	ArrayList<HashMap<String, Object>> item = null;
	/**
	 * Grid rows keyed "id", "picture" and "title"; positions match adapter positions, so in-place
	 * edits followed by notifyDataSetChanged update the grid.
	 */
	ArrayList<HashMap<String, String>> gridViewData = null;
	PaintDataBase base = new PaintDataBase(this);
	GridView gridView;
	ImageView add;
	Context context = this;
	RelativeLayout noPictures;
	SharedPreferences sPref;
	ImageView optionsMenu;
	LinearLayout menu;
	ImageView sort;   
	ImageView lang;
	Resources r;
	ImageView search;   
	EditText edittext;
	ImageView orientation;  
	RelativeLayout menuLayer;  
	RelativeLayout searchResults;
	/**
	 * Set by any text change in the search box, even one that empties it; while true,
	 * resetGridViewAdapter keeps the current filtered list, and a back press clears it.
	 */
	Boolean wasEdited = false;
	/**
	 * Position saved by the long-click listener just before the context menu opens; the context
	 * menu code indexes gridViewData with it.
	 */
	int lastLongClickedItem = -1;
	/**
	 * Temporary copy made for sharing, deleted the next time onActivityResult runs.
	 */
	File to = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The theme must be set before super.onCreate and setContentView so the inflated views use
    	// it.
    	if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
    		setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
    	}
    	// The locale is applied before the layout is inflated so its strings resolve in the chosen
    	// language. This reads "language" from the default preferences, and the next lines switch
    	// sPref to the activity-private preferences that hold "sort" and "orientation_int".
    	updateLanguage();
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.main_activity);        
        sPref = getPreferences(MODE_PRIVATE);
        sortingType = sPref.getInt("sort",1);
        add = (ImageView)findViewById(R.id.createNew);  
        noPictures = (RelativeLayout)findViewById(R.id.noPictures);  
        optionsMenu = (ImageView)findViewById(R.id.optionsMenu);
        menu = (LinearLayout)findViewById(R.id.menu);
        menuLayer = (RelativeLayout)findViewById(R.id.menuLayer);  
        sort   = (ImageView)findViewById(R.id.sort);
        lang   = (ImageView)findViewById(R.id.lang);
        search = (ImageView)findViewById(R.id.search);
        orientation = (ImageView)findViewById(R.id.orientation);
        searchResults = (RelativeLayout)findViewById(R.id.serchResults);
        search.setOnTouchListener(this);
        lang.setOnTouchListener(this);
        sort.setOnTouchListener(this);
        orientation.setOnTouchListener(this); 
        edittext = (EditText) findViewById(R.id.edittext); 
        edittext.setOnEditorActionListener(new OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the search key runs an explicit search and hides the keyboard; other
                // actions return false and get default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                	search(edittext.getText().toString());
                	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                	imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
		edittext.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			// Every keystroke re-filters through search.
			public void onTextChanged(CharSequence s, int start, int before, int count){
				wasEdited = true;
				search(edittext.getText().toString());
		        }
	    });      
        sort.setOnClickListener(this);
        lang.setOnClickListener(this);
        search.setOnClickListener(this);
        orientation.setOnClickListener(this);
        optionsMenu.setOnTouchListener(this);
        optionsMenu.setOnClickListener(new OnClickListener(){
        	public void onClick(View v){
        		// The keyboard is hidden when closing because the search box may be open inside
        		// the menu.
        		if (menu.getVisibility()==View.VISIBLE){
                	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                	imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
        			hideOptionsMenu();
        		}else{
        			showOptionsMenu();
        		}
        	}
        });
        gridView = (GridView)findViewById(R.id.gridView);
		add.setOnTouchListener(this);
		add.setOnClickListener(new OnClickListener(){
			public void onClick(View v){		
				createNewPicture();
			}
		});
        r = getResources();
        resetGridViewAdapter();
    }
    public void search(String condition){
       	// The existing list is refilled in place and the adapter is told to refresh. If no
       	// adapter has been set yet, resetGridViewAdapter sets one for the filtered list.
       	gridViewData.clear();
       	gridViewData.addAll(base.searchInBase(sortingType, condition));
       	// No adapter is set when the last reset found an empty list, for example an empty library.
       	// The reset then keeps the filtered list because wasEdited is already true after typing.
       	if (gridView.getAdapter() == null) {
       		resetGridViewAdapter();
       	} else {
       		((BaseAdapter)gridView.getAdapter()).notifyDataSetChanged();
       	}
       }
    public void showOptionsMenu() {
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.show_menu);
        anim.setAnimationListener(new AnimationListener(){
			public void onAnimationEnd(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			// Visibility changes at animation start so the menu shows during its slide-in. The
			// search results panel is hidden first, and menuLayer becomes clickable so a tap
			// outside the menu closes it.
			public void onAnimationStart(Animation animation) {
				if (searchResults.getVisibility() == View.VISIBLE) {hideSearchResults();}
				menu.setVisibility(View.VISIBLE);
				menuLayer.setClickable(true);
				menuLayer.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
	                	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	                	imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
						hideOptionsMenu();
					}
				});
			}
        });
    menu.startAnimation(anim);
	}
	public void onBackPressed() {
	    // Back closes the open menu first. Next it leaves an active search, clearing wasEdited
	    // before the reset so the full list is reloaded from the database. Only then does it
	    // finish the activity.
	    if(menu.getVisibility()==View.VISIBLE){hideOptionsMenu();}
	    else if(menu.getVisibility() == View.GONE && wasEdited){
	    	wasEdited = false;
	    	hideSearchResults();
	    	resetGridViewAdapter();
	    }else {super.onBackPressed();}
	}
	public void hideOptionsMenu(){
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.hide_menu);
        anim.setAnimationListener(new AnimationListener(){
			// The menu is hidden only after the animation so it stays visible while it slides out;
			// the search results panel returns if a search is active.
			public void onAnimationEnd(Animation animation) {
				hideOptionsFast();
				if(wasEdited){
					showSearchResults();
		        }
			}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {}
        });
    menu.startAnimation(anim);
	}
	public void showSearchResults() {
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.show_menu);
		anim.setAnimationListener(new AnimationListener(){
			public void onAnimationEnd(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {
				searchResults.setVisibility(View.VISIBLE);
			}
        });
    searchResults.startAnimation(anim);
	}
	public void hideSearchResults(){
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.hide_menu);
		anim.setAnimationListener(new AnimationListener(){
			public void onAnimationEnd(Animation animation) {
				// The panel is removed only once its hide animation has played.
				searchResults.setVisibility(View.GONE);
			}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {}
        });
    searchResults.startAnimation(anim);
	}
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Thumbnail size depends on screen width, which changes on rotation, so a new adapter is
	    // built; an active search's list is kept.
	    resetGridViewAdapter();
	}
	
   @SuppressLint("NewApi")
public void resetGridViewAdapter (){
       // Without a search, the list is replaced by a fresh query result, and later searches refill
       // this new instance.
       if (!wasEdited){gridViewData = base.getGridViewData(sortingType);}
       // With an empty list the grid is hidden and keeps whatever adapter it had, and a hint toast
       // is shown.
       if(gridViewData.isEmpty()){
        	noPictures.setVisibility(View.VISIBLE);
    		gridView.setVisibility(View.GONE);
    		showToast(getApplicationContext().getResources().getString(R.string.press_plus)); 
        }else{
           	noPictures.setVisibility(View.GONE);
        	gridView.setVisibility(View.VISIBLE);
    		gridView.setOnItemClickListener(new OnItemClickListener() {
    			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    				Intent viewImage = new Intent(LastPaintings.this, ViewPaint.class);
    				// The custom transition comes from overridePendingTransition instead.
    				viewImage.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    				// The tapped row's id and file path go to ViewPaint; request code 1 routes its
    				// result to onActivityResult.
    				viewImage.putExtra( "id",gridViewData.get(position).get("id"));
    				viewImage.putExtra( "path",gridViewData.get(position).get("picture"));
    				startActivityForResult(viewImage, 1);
    				overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
    		    }
    		});
    		gridView.setScrollingCacheEnabled(false);
    		// Thumbnails are a third of the screen width, for example 1080 px wide gives 360 px.
    		gridView.setAdapter(new GridAdapter (this, gridViewData, getThumbnailSize()));
    		// The long-click listener below records the position before opening the menu, because
    		// onCreateContextMenu reads lastLongClickedItem.
    		registerForContextMenu(gridView);
    		gridView.setOnItemLongClickListener(new OnItemLongClickListener(){
    			public boolean onItemLongClick(AdapterView<?> parent, View view, int index,long id) {
    				lastLongClickedItem = index;
    				openContextMenu(gridView);
    				// Returning true consumes the long click so the context menu is opened only
    				// through this listener.
    				return true;
    			}
    		});
    		// Animate the visible thumbnails once after the first layout pass
    		gridView.getViewTreeObserver().addOnGlobalLayoutListener(
    	            new ViewTreeObserver.OnGlobalLayoutListener() {
    	                @Override
    	                public void onGlobalLayout() {
    	                    int first = gridView.getFirstVisiblePosition();
    	                    int last = gridView.getLastVisiblePosition();
    	                    for (int i = first; i <= last; i++) {
    	                        View view = gridView.getChildAt(i);
    	                        Animation anim = AnimationUtils.loadAnimation(context, R.anim.image_show);
    	                        // Each visible thumbnail starts 80 ms after the one before, so
    	                        // index 2 begins at 160 ms. The listener then removes itself so
    	                        // this runs only after the first layout; the removal method was
    	                        // renamed at API 16.
    	                        anim.setStartOffset(i * 80);
    	                        view.startAnimation(anim);
    	                    }
    	                    if(android.os.Build.VERSION.SDK_INT < 16) {
    	                       gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    	                    } else {
    	                       gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    	                    }
    	                }
    	            });
        }
    }
   
    public boolean onPrepareOptionsMenu (Menu menu) {
		// Clearing first stops the items added in onCreateOptionsMenu from being doubled; the ids
		// here match the cases in onOptionsItemSelected.
		menu.clear();
	  	menu.add(0, 2, 0, r.getString(R.string.create_new)).setIcon(R.drawable.new_image); 
	    menu.add(0, 4, 0, r.getString(R.string.canvas_orientation)).setIcon(R.drawable.orientation);
    	menu.add(0, 0, 0, r.getString(R.string.delete_all)).setIcon(R.drawable.delete_menu); 
    	menu.add(0, 3, 0, r.getString(R.string.sort)).setIcon(R.drawable.sort);
	  	menu.add(0, 6, 0, r.getString(R.string.language)).setIcon(R.drawable.language); 
		menu.add(0, 1, 0, r.getString(R.string.rate)).setIcon(R.drawable.rate); 
	    menu.add(0, 5, 0, r.getString(R.string.more_apps)).setIcon(R.drawable.more_apps); 
	    return super.onPrepareOptionsMenu(menu);
	}

    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	menu.add(0, 2, 0, r.getString(R.string.create_new)).setIcon(R.drawable.new_image); 
        menu.add(0, 4, 0, r.getString(R.string.canvas_orientation)).setIcon(R.drawable.orientation);
    	menu.add(0, 0, 0, r.getString(R.string.delete_all)).setIcon(R.drawable.delete_menu); 
    	menu.add(0, 3, 0, r.getString(R.string.sort)).setIcon(R.drawable.sort);
    	menu.add(0, 6, 0, r.getString(R.string.language)).setIcon(R.drawable.language); 
    	menu.add(0, 1, 0, r.getString(R.string.rate)).setIcon(R.drawable.rate); 
    	menu.add(0, 5, 0, r.getString(R.string.more_apps)).setIcon(R.drawable.more_apps); 
    	return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Item ids match those given in onCreateOptionsMenu and onPrepareOptionsMenu.
        switch (item.getItemId()) {
            case 0:
            	deleteAllPictures();
            	break;            
            case 1:
            	rateUs();
                break;
            case 2:
            	createNewPicture();
            	break;
            case 3:
            	setSortingMode();
            	break;  
            case 4:
                setCanvasOrientation();
            	break;      
            case 5:
            	moreApps();
            	break;         
            case 6:
        		changeLanguage();
            	break;           	
        }
        return true;
    }
    
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo){
        super.onCreateContextMenu(menu, v, menuInfo);
        // The title comes from the long-clicked row; the handler reads only the item ids 1 to 4,
        // not the group ids.
        menu.setHeaderTitle(gridViewData.get(lastLongClickedItem).get("title"));
        Resources r = getResources();
        menu.add(4, 1, 0, r.getString(R.string.open));
        menu.add(1, 2, 0,r.getString(R.string.share)); 
        menu.add(2, 3, 0,r.getString(R.string.delete));   
        menu.add(3, 4, 0, r.getString(R.string.full_size));  
    }
    @Override
	public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 1:
        	// Opens the painting as a tap does, but without the custom transition.
        	Intent viewImage = new Intent(LastPaintings.this, ViewPaint.class);
    		viewImage.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    		viewImage.putExtra( "id",gridViewData.get(lastLongClickedItem).get("id"));
    		viewImage.putExtra( "path",gridViewData.get(lastLongClickedItem).get("picture"));
    		startActivityForResult(viewImage, 1);
  			break;
        case 2:
            // The picture is copied to the FingerPaint folder on external storage as
            // "<title>.png", and that file's Uri is shared. If the copy fails, nothing is shared.
            // The chooser is started without a result, so the copy stays until another child
            // screen returns.
            Intent shareIntent = new Intent (Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            File image = new File(gridViewData.get(lastLongClickedItem).get("picture"));
            File sdcard = Environment.getExternalStorageDirectory();
            to = new File(sdcard+"/FingerPaint", gridViewData.get(lastLongClickedItem).get("title")+".png");
            try{
            	copy(image,to);
            }catch (IOException e){
            	e.printStackTrace();
            	break;
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(to)); 
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_via)));
            break;
        case 3:
            // The database row is removed, then the list entry at the same position, then the
            // adapter is refreshed; this case deletes no files itself.
            base.deleteFromDataBase(gridViewData.get(lastLongClickedItem).get("id"));
            gridViewData.remove(lastLongClickedItem);
            ((BaseAdapter)gridView.getAdapter()).notifyDataSetChanged();
            break;
        case 4:
        	Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            File file = new File(gridViewData.get(lastLongClickedItem).get("picture")); 
            intent.setDataAndType(Uri.fromFile(file), "image/*");
            startActivity(intent);
            break;
        }   
        return true;
    }
    /**
     * Copies in 1024-byte chunks until read returns -1 at end of stream. The nested finally blocks
     * close the output before the input, and the input still closes if opening dst throws. An
     * existing dst is overwritten.
     */
    public void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0){
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A successful result reloads the grid, and any share copy is deleted. With a search
    	// active the adapter is rebuilt again on the kept filtered list.
    	if(resultCode == Activity.RESULT_OK){resetGridViewAdapter();}
    	if(to != null && to.exists()){to.delete();}
       	if(wasEdited){resetGridViewAdapter();}
    }
    
	// Dims the touched view while pressed
	@Override
	public boolean onTouch(View image, MotionEvent event) {
		// A zero-length animation with fillAfter holds the view at half alpha after the touch goes
		// down. Up or cancel replaces it with a full-alpha animation that does not persist,
		// restoring the view. The result of Activity.onTouchEvent is returned, so the click
		// listeners set in onCreate still get their clicks.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
    		AlphaAnimation alpha = new AlphaAnimation(.5F,.5F);
            alpha.setDuration(0);
            alpha.setFillAfter(true);
            image.startAnimation(alpha);
    	}
    	else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
            AlphaAnimation alpha = new AlphaAnimation(1F,1F);
            alpha.setDuration(0);
            image.startAnimation(alpha);
    	}
    	return super.onTouchEvent(event);
	}
	public int getThumbnailSize(){
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// For example 720 px wide gives 240 px thumbnails.
		return dm.widthPixels/3;
	}	
	public void createNewPicture(){
	   	// The menu closes without animation before the drawing screen opens. The saved orientation
	   	// index is passed along, 1 if none was chosen.
	   	hideOptionsFast();
	   	if(wasEdited){showSearchResults();}
		Intent creteNewIntent = new Intent(LastPaintings.this, DrawingActivity.class);
		creteNewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		creteNewIntent.putExtra( "orientation",sPref.getInt("orientation_int", 1));
	    startActivityForResult(creteNewIntent, 1);
	    overridePendingTransition(R.anim.paint_activity_in, 0);
	}
	public void setCanvasOrientation(){
		final CharSequence[] items = {
				getResources().getString(R.string.landscape),
				getResources().getString(R.string.portrait)};
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getResources().getString(R.string.choose_orientation));
		// The checked row is the saved index, and a tap stores the item's index directly, 0 for
		// landscape and 1 for portrait. It is read by the next createNewPicture.
		builder.setSingleChoiceItems(items, sPref.getInt("orientation_int", 1), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	SharedPreferences.Editor ed = sPref.edit();
		    	ed.putInt("orientation_int", item); 
		        ed.commit();
		        dialog.dismiss();
		    }
		});
		builder.show();
	}
	public void deleteAllPictures(){
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
		        // Each entry listed in the three folders is deleted while the folders themselves
		        // remain. The database is then deleted by name and the list cleared. The reset
		        // shows the empty state, either by reloading the now empty database or, during a
		        // search, by keeping the cleared list.
		        File picturesLibrary = new File(Environment.getExternalStorageDirectory()+"/FingerPaint/01");
		        File horThumbnailsLibrary = new File(Environment.getExternalStorageDirectory()+"/FingerPaint/horizontal_cache");
		        File verThumbnailsLibrary = new File(Environment.getExternalStorageDirectory()+"/FingerPaint/vertical_cache");
		        String[] children;
		        if (picturesLibrary.isDirectory()) {
		            children = picturesLibrary.list();
		            for (int i = 0; i < children.length; i++) {
		            	new File(picturesLibrary, children[i]).delete();
		            }
		        }
		        if (horThumbnailsLibrary.isDirectory()) {
		            children = horThumbnailsLibrary.list();
		            for (int i = 0; i < children.length; i++) {
		            	new File(horThumbnailsLibrary, children[i]).delete();
		            }
		        }
		        if (verThumbnailsLibrary.isDirectory()) {
		            children = verThumbnailsLibrary.list();
		            for (int i = 0; i < children.length; i++) {
		            	new File(verThumbnailsLibrary, children[i]).delete();
		            }
		        }
		        getApplicationContext().deleteDatabase("PaintData_"+version);
		        gridViewData.clear();
		        resetGridViewAdapter();
				dialog.dismiss();
			}
		});
		adb.setNegativeButton(getResources().getString(R.string.cancel), null);
		adb.setCancelable(true);
		adb.setTitle(getResources().getString(R.string.delete)); 
		adb.setMessage(getResources().getString(R.string.are_you_sure));     
		adb.show();
	}
	public void setSortingMode(){
		// Item order fixes the stored value, 0 for the first label and 1 for the second. The same
		// value becomes sortingType for the database queries, and the grid is reloaded unless a
		// search is active.
		final CharSequence[] items = {getResources().getString(R.string.previously),getResources().getString(R.string.last)};
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getResources().getString(R.string.set_sort_mode));
		builder.setSingleChoiceItems(items, sPref.getInt("sort", 1), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	SharedPreferences.Editor ed = sPref.edit();
		    	ed.putInt("sort", item); 
		        ed.commit();
		        dialog.dismiss();
		        sortingType = item;
		        resetGridViewAdapter();
		    }
		});
		builder.show();
	}
	public void rateUs(){
		Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ralrevex.fingerpaintfree"));
		startActivity(rateIntent); 
	}
	public void moreApps(){
		Intent moreAppsIntent = new Intent(Intent.ACTION_VIEW, 
				Uri.parse("market://search?q=pub:developer5"));
		startActivity(moreAppsIntent); 
	}
	public void showToast(String text){
		LayoutInflater inflater = getLayoutInflater();
	    View layout = inflater.inflate(R.layout.toast,null);
	    TextView toast = (TextView) layout.findViewById(R.id.toast);
	    toast.setText(text);
	    // The toast uses the custom layout so its text appears in that layout's TextView.
	    Toast mytoast = new Toast(getApplicationContext());
	    mytoast.setView(layout);
	    mytoast.setDuration(Toast.LENGTH_SHORT);
	    mytoast.show();
	}
	public void changeLanguage(){
		LanguageChanger lc = new LanguageChanger(this);
		lc.showDialog();
	}
	public void updateLanguage(){
		sPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Falls back to the device language when none is saved; the code is lowercased and applied
		// to the resources' configuration, so later string lookups use it.
		String curLocale = sPref.getString("language", Locale.getDefault().getLanguage().toString());
	    Resources res = getResources();
	    DisplayMetrics dm = res.getDisplayMetrics();
	    Configuration conf = res.getConfiguration();
	    conf.locale = new Locale(curLocale.toLowerCase());
	    res.updateConfiguration(conf, dm);
	}
	public void performSearch(){
		// Search mode swaps the sort, language and orientation buttons for the text box, focuses
		// it and forces the keyboard open.
		sort.setVisibility(View.GONE);
	    lang.setVisibility(View.GONE);
	    orientation.setVisibility(View.GONE);
	    edittext.setVisibility(View.VISIBLE);
	    edittext.requestFocus();
	    InputMethodManager imManager = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
	    imManager.toggleSoftInput( InputMethodManager.SHOW_FORCED , 0 );
	}
	public void hideOptionsFast(){
        // Closes the menu and search box at once without animation, restores the buttons and makes
        // menuLayer stop taking taps.
        menu.setVisibility(View.GONE);
        edittext.setVisibility(View.GONE);
	    sort.setVisibility(View.VISIBLE);
	    lang.setVisibility(View.VISIBLE);
	    orientation.setVisibility(View.VISIBLE);
		menuLayer.setClickable(false);
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);     
	}
	@Override
	public void onClick(View v) {
		// One listener serves four buttons. The search button toggles, opening the box when the
		// sort button is showing and closing it otherwise. Orientation is the only remaining view
		// registered here, so it reaches the final branch.
		if(v.equals(sort)){
			setSortingMode();
		}else if(v.equals(search)){
 		   	if(sort.getVisibility() == View.VISIBLE){
				performSearch();
			}else{
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
	            edittext.setVisibility(View.GONE);
	            sort.setVisibility(View.VISIBLE);
	            lang.setVisibility(View.VISIBLE);
	            orientation.setVisibility(View.VISIBLE);
			}
		}else if(v.equals(lang)){
			changeLanguage();	             
		}else{
            setCanvasOrientation();	
		}
	}
}
