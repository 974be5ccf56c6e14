/*
 * Hosts a full-screen Android drawing screen and holds the shared drawing state: colors, their
 * separate alpha values, stroke width, path history and background bitmaps. A separate touch
 * listener, click listener and drawing surface read and change that state. onCreate applies the
 * theme, locale and orientation before inflating the layout and wires the action bar icons. It
 * waits for the first global layout to learn the parent's size, then sizes the background cache
 * and creates the drawing surface. A tab host switches between a swatch grid and RGB seekbars, and
 * its tag decides whether a picked color goes to the stroke, the background, or the background
 * with the history cleared. Back and Menu close open overlays in a fixed priority before acting on
 * the action bar or the save dialog.
 */
package com.ralrevex.draw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrevex.draw.ColorsAdapter.PickerMode;
import com.ralrevex.draw.ImageLoader.Destination;
import com.ralrevex.draw.PaintPath.PathMode;
import com.ralrevex.draw.mOnClickListener.DrawingMode;
import com.ralrevex.fingerpaintfree.ColorTabHost;
import com.ralrevex.fingerpaintfree.FileManager;
import com.ralrevex.fingerpaintfree.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * NewApi lint checks are suppressed for the class; the newer calls used here sit behind SDK_INT
 * checks (API 11 for the theme, API 16 for the listener removal).
 */
@SuppressLint("NewApi")
public class DrawingActivity extends Activity implements OnTouchListener, OnClickListener  {

	/**
	 * Its width and height size every background cache bitmap built here: in the first layout
	 * callback, in redrawBitmap and when setColor clears the history.
	 */
	RelativeLayout surfaceParent; // parent layout used to remember screen size
	GridView colorsPicker;
	ColorTabHost tabHost;
	TabHost.TabSpec tabSpec;
	/**
	 * Stays null until the first global layout pass creates it, which is why onResume and onPause
	 * check for null.
	 */
	DrawPanel drawPanel; // surface view where picture is drawn
	ListView effectsListView;

	// RGB Color Picker Layout with it's fields
	View rgbLayer = null;
	Button rgbOk, rgbCancel;
	public TextView redValue, greenValue, blueValue, transparentValue;
	SeekBar transparent, blue, green, red;
	public ImageView newColor;

	// possible history changes
	public Bitmap backgroundBitmap = null; // this bitmap is put to the background
	/**
	 * Always replaced by a new bitmap at surfaceParent's size; never resized in place.
	 */
	public Bitmap backgroundCache = null; // background bitmap cache for quick re-draws
	/**
	 * Kept apart from backgroundColor so the RGB tab can restore its alpha seekbar from this field
	 * rather than from the color int.
	 */
	public int backgroundColorAlpha = 255; // background color alpha channel
	public int paintColorAlpha = 255; // stroke color alpha channel
	public int backgroundColor = Color.WHITE; // current background color
	public int paintColor = Color.BLACK; // painting color
	public int strokeWidth = 5; // this width is used to paint strokes
	/**
	 * setColor clears this list while synchronized on the list itself.
	 */
	public ArrayList<PaintPath> pathArray = new ArrayList<PaintPath>(); // contains full path history
	public PathMode pathMode = PathMode.NORMAL; // every path has it's own mode to tell canvas how to draw it
	
	// ACTION BAR FIELDS
	public ImageView backgroundImage, pencilEraserImage, cleanImage, undoImage, redoImage, galleryImage,
			cameraImage, shareImage, saveImage, effectsImage, fullScreenImage, paintImage, mirrorImage;
	public TextView widthText;
	public View widthDialog; // dialog that contains linePreview
	LinePreview linePreview;
	/**
	 * Template stroke paint: setColor changes its color, effects OK copies the preview's paint
	 * into it, and the Menu key copies its stroke width back into strokeWidth.
	 */
	Paint paint;
	
	// EFFECTS FIELDS
	EffectsContainer.Effects effects = new EffectsContainer().new Effects();
	View effectsDialog;
	Button effectsOk, effectsCancel;
	
	public DrawingMode drawingMode = DrawingMode.PENCIL; // current drawing mode
	
	// this variable tracks if finger is moving across surface view
	public Boolean fingerIsMoving = false;
	
	// this flag tells preview to draw last path
	public Boolean drawLastPath = false;
	
	BitmapCreator bc; // this object is used to build bitmaps for imageviews dynamically
	
	// LISTENERS
	mOnClickListener mListener;
	
	// language preferences
	SharedPreferences sPref;
	
	/**
	 * Becomes true on the first Save press in the save dialog, so later Save presses skip starting
	 * another SavePicture task.
	 */
	Boolean dialogIsShowing = false;
	
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 // Theme and locale must be set before setContentView so the inflated views and their
		 // strings use them.
		 setTheme(); // set light theme for android 3.0+
		 updateLanguage(); // update language before starting
		 setOrientation();
		 bc = new BitmapCreator(DrawingActivity.this);
		 setContentView(R.layout.activity_paint);
		 // The window draws no background of its own behind the layout.
		 getWindow().setBackgroundDrawable(null);
		 colorsPicker = (GridView)findViewById(R.id.colors);

		 // Must run before setListeners and initPaint, which use the views it looks up (initPaint
		 // writes to widthText).
		 initViewObjects(); // init action bar objects	 
		 setListeners();
		 initPaint();
		 
		 // Draw panel must be inited only after layout height was changed
		 surfaceParent.getViewTreeObserver().addOnGlobalLayoutListener(
				    new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
						public void onGlobalLayout() {
							// Removing the listener makes the panel creation run once; API 16
							// renamed the method, so older versions use the old name.
							if (Build.VERSION.SDK_INT >= 16) {
						        surfaceParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						     } else {
						        surfaceParent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						     }
							// The parent's size is only known after layout; before that it is 0 by
							// 0, and createBitmap throws on a zero size.
							backgroundCache = Bitmap.createBitmap(surfaceParent.getWidth(), surfaceParent.getHeight(), Bitmap.Config.ARGB_8888); 
							drawPanel = new DrawPanel(DrawingActivity.this);
							drawPanel.setOnTouchListener(new mOnTouchListener(DrawingActivity.this));
							surfaceParent.addView(drawPanel);
							// Resumed here directly because onResume has already run while
							// drawPanel was still null.
							drawPanel.resume();
						}
				    });
		 
		 // Action bar swatches show the initial colors, black for paint and white for background.
		 paintImage.setImageBitmap(bc.getActionBarIcon(paintColor));
		 backgroundImage.setImageBitmap(bc.getActionBarIcon(backgroundColor));
		 widthDialog = (View)findViewById(R.id.widthDialog); // set stroke width
		 linePreview = (LinePreview)findViewById(R.id.linePreview);
		 // The extra defaults to portrait, so any other value, not only landscape, gets the
		 // landscape line preview, matching setOrientation.
		 if(getIntent().getIntExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){ // activity has been started in landscape mode
			 linePreview.requestLandscapeOrientation(); // change linePreview costruction that it could adjust to landscape mode
		 }
		 
		 // load effects
		 effectsDialog = (View)findViewById(R.id.effectsDialog);
		 effectsListView = (ListView)effectsDialog.findViewById(R.id.effectsListView);
		 
	 }
	
	

	// RGB panel region	
	/**
     * @param tag The tag of this tab.
     * @return A view for the tab
     */
    private View createTabView(String tag) {
   	 
   	 View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_layout, null, false);
   	 TextView tv = ((TextView) tabIndicator.findViewById(R.id.title));
   	 int tabPadding = getResources().getDimensionPixelSize(R.dimen.tabPadding);
   	 // Any tag other than "colors" keeps this label; the colors tab also gets the tall indicator,
   	 // since it is the tab selected first.
   	 String name = "RGB";
   	 
   	if(tag.equals("colors")){
   		View indicator = (View)tabIndicator.findViewById(R.id.indicator);
   		int indicatorHeight = getResources().getDimensionPixelSize(R.dimen.indicatorBig);
   		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, indicatorHeight);
   		params.gravity = Gravity.BOTTOM;
   		indicator.setLayoutParams(params);
   		// The colors tab is padded on its right and the other tab on its left.
   		tabIndicator.setPadding(0, 0, tabPadding, 0);
   		name = this.getResources().getString(R.string.color);
   	} else { tabIndicator.setPadding(tabPadding, 0, 0, 0); }
   	 
   	 tv.setText(name);
   	 return tabIndicator;
    }
    
    /**
     * Builds the colors, divider and RGB tabs of the color picker
     */
    
    public void buildColorTabs() throws NullPointerException{
    	
    	// setup() is required before adding tabs to a TabHost found with findViewById.
    	tabHost.setup();
    	
    	tabSpec = tabHost.newTabSpec("colors");
    	View tabView = createTabView("colors");
    	tabSpec.setIndicator(tabView);
    	// set the "colors" tab content to the colors GridView
    	tabSpec.setContent(R.id.colors);
    	tabHost.getTabWidget().setBackgroundColor(Color.parseColor("#303030"));
    	// add the tab to the tabhost
    	tabHost.addTab(tabSpec); 
    	
    	// The divider is a real tab at index 1 whose content is the RGB layout, so selecting it
    	// shows the RGB panel; onTabChanged treats it like "rgb".
    	ImageView divider = new ImageView(this);
    	divider.setMinimumWidth(1);
    	divider.setBackgroundColor(Color.parseColor("#4f4f4f"));
    	
    	int dividerSize = getResources().getDimensionPixelSize(R.dimen.dividerSize);
    	// Half of dividerSize, but never below one pixel: dividerSize 1 gives 0, clamped to 1;
    	// dividerSize 4 gives 2.
    	int mDividerSize = dividerSize/2 < 1 ? 1 : dividerSize/2;
    	
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mDividerSize, LayoutParams.MATCH_PARENT);
    	// Margins are five divider sizes, so a dividerSize of 2 px leaves 10 px above and below
    	// the line.
    	params.topMargin = dividerSize*5;
    	params.bottomMargin = dividerSize*5;
    	divider.setLayoutParams(params);
    	tabSpec = tabHost.newTabSpec("divider");
    	tabSpec.setIndicator(divider);
    	tabSpec.setContent(R.id.rgbLayout);
    	tabHost.addTab(tabSpec);
    	
    	
    	tabSpec = tabHost.newTabSpec("rgb");
    	View tabView2 = createTabView("RGB");
    	tabSpec.setIndicator(tabView2);
    	// set the "rgb" tab content to the RGB layout
    	tabSpec.setContent(R.id.rgbLayout);
    	
    	tabHost.addTab(tabSpec); 
    	
    	// Selected before the change listener is set, so this first selection does not run
    	// onTabChanged.
    	tabHost.setCurrentTabByTag("colors");

    	tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

    		@Override
    		public void onTabChanged(String tabName) {
    			int bigIndicatorSize = getResources().getDimensionPixelSize(R.dimen.indicatorBig);
    			int smallIndicatorSize = getResources().getDimensionPixelSize(R.dimen.indicatorSmall);
    			
    			// Children 0 and 2 of the tab widget are the colors and RGB tab views; child 1 is
    			// the divider, which has no indicator view. Selecting rgb or divider makes the RGB
    			// indicator tall and the colors one short, and the reverse otherwise.
    			View indicatorBig =  tabName.equals("rgb") | tabName.equals("divider") ? tabHost.getTabWidget().getChildAt(2).findViewById(R.id.indicator) : tabHost.getTabWidget().getChildAt(0).findViewById(R.id.indicator),
    				 indicatorSmall = tabName.equals("rgb") | tabName.equals("divider") ? tabHost.getTabWidget().getChildAt(0).findViewById(R.id.indicator) : tabHost.getTabWidget().getChildAt(2).findViewById(R.id.indicator);
    			
    			FrameLayout.LayoutParams paramsBig = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, bigIndicatorSize);
    			paramsBig.gravity = Gravity.BOTTOM;
    			FrameLayout.LayoutParams paramsSmall = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, smallIndicatorSize);
    			paramsSmall.gravity = Gravity.BOTTOM;
    			indicatorBig.setLayoutParams(paramsBig);
    			indicatorSmall.setLayoutParams(paramsSmall);
    			
    			// pager changed from colorspicker to rgb -> update seekbar values
    			if(tabName.equals("rgb")){
    				// Entering the RGB tab reloads the seekbars from the color the picker is
    				// currently editing.
    				setSeekBarValues();
    			}
    			
    		}
      	 });
    	
    }
    
    /**
     * Setups RGB view for color
     */

    public void setSeekBarValues(){
   	 // set RGB values depending on current picker mode
   	 int redColor, greenColor, blueColor, alphaColor;
   	 
   	 // The tab host's tag holds the PickerMode; any mode other than PAINT_COLOR, including the one
   	 // that clears the history, reads the background values.
   	 if((PickerMode)(tabHost.getTag()) == PickerMode.PAINT_COLOR){
   		 redColor = Color.red(paintColor);
   		 greenColor = Color.green(paintColor);
   		 blueColor = Color.blue(paintColor);
   		 alphaColor = paintColorAlpha;
   		 // The preview shows the stored color with its own alpha byte, while the alpha seekbar
   		 // uses the separate alpha field.
   		 newColor.setBackgroundColor(paintColor); 
   	 } else {
   		 redColor = Color.red(backgroundColor);
   		 greenColor = Color.green(backgroundColor);
   		 blueColor = Color.blue(backgroundColor);
   		 alphaColor = backgroundColorAlpha;
   		 newColor.setBackgroundColor(backgroundColor); 
   	 }

   	 redValue.setText(String.valueOf(redColor));
 	 greenValue.setText(String.valueOf(greenColor));
 	 blueValue.setText(String.valueOf(blueColor));
 	 transparentValue.setText(String.valueOf(alphaColor));
   	 
       red.setProgress(redColor);
       green.setProgress(greenColor);
       blue.setProgress(blueColor);
       transparent.setProgress(alphaColor);
       
        	// One listener serves all four bars; it ignores which bar moved and rebuilds every
        	// label and the preview from all four progress values. Each call makes a new listener
        	// that replaces the previous one.
        	OnSeekBarChangeListener listener = new OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					redValue.setText(String.valueOf(red.getProgress()));
			    	 greenValue.setText(String.valueOf(green.getProgress()));
			    	 blueValue.setText(String.valueOf(blue.getProgress()));
			    	 transparentValue.setText(String.valueOf(transparent.getProgress()));
			    	 // Alpha 128, red 255, green 0, blue 0 gives 0x80FF0000, a half-transparent
			    	 // red.
			    	 int color = Color.argb(transparent.getProgress(), red.getProgress(), green.getProgress(), blue.getProgress());
				 newColor.setBackgroundColor(color);
				}
        	};
        	
        	red.setOnSeekBarChangeListener(listener);
        	green.setOnSeekBarChangeListener(listener);
        	blue.setOnSeekBarChangeListener(listener);
        	transparent.setOnSeekBarChangeListener(listener);
    }
    
    /**
     * Redraw all paths onto background cache
     */
    
    public void redrawBitmap(){
   	 // Builds a new bitmap at the parent's current size, then draws the paths in list order, so
   	 // later paths cover earlier ones.
   	 Bitmap newBitmap = Bitmap.createBitmap(surfaceParent.getWidth(), surfaceParent.getHeight(), Bitmap.Config.ARGB_8888);
   	 Canvas newCanvas = new Canvas(newBitmap);
   	 Paint paint = new Paint();
   	 paint.setStyle(Style.STROKE);
   	 paint.setDither(true);
   	 paint.setStrokeJoin(Join.ROUND);
   	 paint.setStrokeCap(Cap.ROUND);
   	 paint.setAntiAlias(true);
   	 for(PaintPath path: pathArray){
   		// Each path sets its own color, width and mode on the one shared paint before it is drawn.
   		path.editPaint(paint);
   		newCanvas.drawPath(path, paint);
   	 }
   	 // The field changes only after every path is drawn, so it never refers to a half-drawn
   	 // bitmap.
   	 backgroundCache = newBitmap;
    }
    
    // SURFACE VIEW RESUME AND PAUSE
    protected void onResume() {
    	 super.onResume();
    	 // Null until the first layout; the layout callback resumes the panel itself.
    	 if(drawPanel != null) drawPanel.resume();
     }

     protected void onPause() {
    	 super.onPause();
    	 if(drawPanel != null) drawPanel.pause();
     }
     
     public void onBackPressed() {
    	 // Back closes, in order: the width dialog, then the effects dialog, then the color
    	 // picker; only when none is open does it ask to save.
    	 if((widthDialog.getVisibility() == View.GONE) | (widthDialog.getVisibility() == View.INVISIBLE)){
    		 if(effectsDialog.getVisibility() == View.VISIBLE){
    			 effectsDialog.setVisibility(View.GONE);
    		 } else {
    			 if(tabHost.getVisibility() == View.GONE){
    				 showSaveDialog();
    			 } else tabHost.setVisibility(View.GONE);
    		 
    		 }
    		 
    	 } else { // line width tip is shown
    		 mListener.hideWidthDialog();
    	 }
    	 
     }
	
	private void setTheme(){
      	 // The Holo theme exists from API 11; older versions keep the current theme.
      	 if(android.os.Build.VERSION.SDK_INT>=11){
      	  	 setTheme(android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
      	 }
       }
	
	/**
	 * ActivityInfo.SCREEN_ORIENTATION_PORTRAIT by default
	 */
	
	private void setOrientation(){
		// Any value other than portrait, including sensor or reverse values, maps to landscape.
		if(getIntent().getIntExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
   	 } else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	public void initViewObjects(){
		 // EFFECTS DIALOG INIT
		 effectsOk = (Button)findViewById(R.id.effectsOk);
		 effectsCancel = (Button)findViewById(R.id.effectsCancel);
		 
		 backgroundImage = (ImageView)findViewById(R.id.background_color);
		 pencilEraserImage = (ImageView)findViewById(R.id.pencil);
		 cleanImage = (ImageView)findViewById(R.id.clear);
		 undoImage = (ImageView)findViewById(R.id.undo);
		 redoImage = (ImageView)findViewById(R.id.redo);
		 galleryImage = (ImageView)findViewById(R.id.image);
		 cameraImage = (ImageView)findViewById(R.id.camera);
		 shareImage = (ImageView)findViewById(R.id.share);
		 saveImage = (ImageView)findViewById(R.id.save);
		 effectsImage = (ImageView)findViewById(R.id.effects);
		 fullScreenImage = (ImageView)findViewById(R.id.fullscreen);
		 paintImage = (ImageView)findViewById(R.id.paint_color);
		 mirrorImage = (ImageView)findViewById(R.id.mirrorImage);
		 widthText = (TextView)findViewById(R.id.width);
		 
		 // Parent of the drawing panel, which is added to it after the first layout.
		 surfaceParent = (RelativeLayout)findViewById(R.id.surface);
		 
		 // EFFECTS DIALOG INIT
		 effectsCancel.setText(getResources().getString(R.string.cancel).toUpperCase());
		 
		 // Only looked up here; its tabs are built in buildColorTabs, called from
		 // initColorPickerViews.
		 tabHost = (ColorTabHost)findViewById(R.id.tabhost);
		
   }
	
	/**
	 * Looks up the RGB views, fills the swatch grid and then builds the tabs, whose contents are
	 * the grid and RGB layout ids.
	 */
	public void initColorPickerViews(){
		 rgbLayer = findViewById(R.id.rgbLayout);
		 rgbOk = (Button)rgbLayer.findViewById(R.id.rgbOk);
		 rgbCancel = (Button)rgbLayer.findViewById(R.id.rgbCancel);
		 redValue = (TextView)rgbLayer.findViewById(R.id.redValue);
		 greenValue = (TextView)rgbLayer.findViewById(R.id.greenValue);
		 blueValue = (TextView)rgbLayer.findViewById(R.id.blueValue);
		 transparentValue = (TextView)rgbLayer.findViewById(R.id.transparentValue);
		 transparent = (SeekBar)rgbLayer.findViewById(R.id.seekTransparent);
		 blue = (SeekBar)rgbLayer.findViewById(R.id.seekBlue);
		 green = (SeekBar)rgbLayer.findViewById(R.id.seekGreen);
		 red = (SeekBar)rgbLayer.findViewById(R.id.seekRed);
		 newColor  = (ImageView)rgbLayer.findViewById(R.id.newColor);
		 
		 rgbOk.setOnClickListener(this);
		 rgbCancel.setOnClickListener(this);
		 // The swatch grid gets its adapter before buildColorTabs makes the grid a tab's content.
		 colorsPicker.setAdapter(new ColorsAdapter(DrawingActivity.this));
		 rgbCancel.setText(getResources().getString(R.string.cancel).toUpperCase());
		 
		 buildColorTabs();
		 
	}
	
	/**
	 * Round caps and joins, dither and antialiasing give smooth strokes; the width label starts at
	 * the default 5.
	 */
	private void initPaint(){
		paint = new Paint();
		paint.setStyle(Style.STROKE);
		paint.setColor(paintColor);
		paint.setStrokeWidth(strokeWidth);
		paint.setDither(true);
		paint.setStrokeJoin(Join.ROUND);
		paint.setStrokeCap(Cap.ROUND);
		paint.setAntiAlias(true);
		widthText.setText(String.valueOf(strokeWidth));
	}

	private void setListeners(){
		// One mOnClickListener handles every action bar click, while this activity's onTouch dims
		// icons as they are pressed.
		mListener = new mOnClickListener(DrawingActivity.this);
		
		backgroundImage.setOnClickListener(mListener);
		pencilEraserImage.setOnClickListener(mListener);
		cleanImage.setOnClickListener(mListener);
		undoImage.setOnClickListener(mListener);
		redoImage.setOnClickListener(mListener);
		galleryImage.setOnClickListener(mListener);
		cameraImage.setOnClickListener(mListener);
		shareImage.setOnClickListener(mListener);
		saveImage.setOnClickListener(mListener);
		effectsImage.setOnClickListener(mListener);
		fullScreenImage.setOnClickListener(mListener);
		paintImage.setOnClickListener(mListener);
		mirrorImage.setOnClickListener(mListener);
		widthText.setOnClickListener(mListener);
		
		backgroundImage.setOnTouchListener(this);
		pencilEraserImage.setOnTouchListener(this);
		cleanImage.setOnTouchListener(this);
		undoImage.setOnTouchListener(this);
		redoImage.setOnTouchListener(this);
		galleryImage.setOnTouchListener(this);
		cameraImage.setOnTouchListener(this);
		shareImage.setOnTouchListener(this);
		saveImage.setOnTouchListener(this);
		saveImage.setOnTouchListener(this);
		effectsImage.setOnTouchListener(this);
		fullScreenImage.setOnTouchListener(this);
		paintImage.setOnTouchListener(this);
		paintImage.setOnTouchListener(this);
		mirrorImage.setOnTouchListener(this);
		widthText.setOnTouchListener(this);
		
		// EFFECTS DIALOG LISTENERS
		effectsOk.setOnClickListener(this);
		effectsCancel.setOnClickListener(this);
		
	}
	
	private void setColor(PickerMode pickerMode, int newColor, int alpha){
		// PAINT_COLOR changes the paint at once, so the next stroke uses the new color.
		if(pickerMode == PickerMode.PAINT_COLOR){
			paintColor = newColor;
			 paint.setColor(paintColor);
			 paintImage.setImageBitmap(bc.getActionBarIcon(paintColor));
			 paintColorAlpha = alpha;
		 }
		 else if(pickerMode == PickerMode.BACKGROUD_COLOR){
			 backgroundColor = newColor;
			 backgroundImage.setImageBitmap(bc.getActionBarIcon(backgroundColor));
			 // A plain background color replaces any background image, but the paths are kept.
			 backgroundBitmap = null;
			 backgroundColorAlpha = alpha;
		 }
		 else { // remove all paths because of background recolor!
			 backgroundColor = newColor;
			 backgroundColorAlpha = alpha;
			 synchronized (pathArray) {
				 pathArray.clear();
				 backgroundBitmap = null;
			 }
			 backgroundCache = Bitmap.createBitmap(surfaceParent.getWidth(), surfaceParent.getHeight(), Bitmap.Config.ARGB_8888);
			 backgroundImage.setImageBitmap(bc.getActionBarIcon(backgroundColor));
		 }
		tabHost.setVisibility(View.GONE);
	}
	
    public void showToast(String toast){
    	// A custom toast layout shown for the short duration.
    	View layout = getLayoutInflater().inflate(R.layout.toast, null);
    	TextView toastTextView = (TextView)layout.findViewById(R.id.toast);
    	toastTextView.setText(toast);
		Toast mytoast = new Toast(this); 	
		mytoast.setView(layout);
		mytoast.setDuration(Toast.LENGTH_SHORT);
		mytoast.show();
   }
	
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) { 
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 

        switch (requestCode) { 
        case 1: // image from gallery has been choosen
            if(resultCode == RESULT_OK){ 
                // The returned data URI, as a string, is handed to the gallery loader task.
                String filePath = String.valueOf(imageReturnedIntent.getData());
                new ImageLoader(DrawingActivity.this, Destination.GALLERY).execute(filePath);
            }
            break; 
        case 2: // camera image has been created
            if(resultCode == RESULT_OK){ 
                // The camera result is read from a fixed file under external storage, not from the
                // returned intent.
                String filePath = Environment.getExternalStorageDirectory() + "/FingerPaint/background_photo";
                new ImageLoader(DrawingActivity.this, Destination.CAMERA).execute(filePath);
            } 
            break;
        // If picture is not saved, remove it
        case 3: 
        	// Runs whatever the result code, deleting the default-named PNG in the FingerPaint
        	// folder if it exists.
        	String picName = this.getResources().getString(R.string.my_picture);
        	FileManager fm = new FileManager(DrawingActivity.this);
        	String filePath = fm.EXTERNAL_STORAGE + "/FingerPaint/" + picName + ".png";
        	File file = new File(filePath);
        	if(file.exists() ) { 
        	    file.delete();
        	} 
        	break; 
        case 4:
        	if(resultCode == RESULT_OK){ 
        		// The result carries a file path in the "bitmap" extra; it is decoded at full
        		// ARGB_8888 quality as the new background, then the file is deleted. decodeFile
        		// returns null if the file cannot be decoded.
        		String path = imageReturnedIntent.getStringExtra("bitmap");
        		File storedImageFile = new File(path);
        		BitmapFactory.Options options = new BitmapFactory.Options();
        		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        		backgroundBitmap = BitmapFactory.decodeFile(path, options);
        		// delete old file
        		if(storedImageFile.exists()) { 
            	    storedImageFile.delete();
            	} 
            }
        }
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
            // Menu closes overlays in the same order as Back, but with nothing open it toggles the
            // action bar instead of offering to save.
            if(keyCode == KeyEvent.KEYCODE_MENU){
            	if(widthDialog.getVisibility() == View.VISIBLE) {
            		mListener.hideWidthDialog();
            		// The int cast truncates the paint's width, so 7.8 becomes 7.
            		strokeWidth = (int)paint.getStrokeWidth();
            	}
            	else if(effectsDialog.getVisibility() == View.VISIBLE){
            		effectsDialog.setVisibility(View.GONE);
            		// Closing effects with Menu discards the pending choice, as cancel does.
            		effects.bufferCurrentEffect = effects.currentEffect;
            	}
            	else if(tabHost.getVisibility() == View.VISIBLE){
            		tabHost.setVisibility(View.GONE);
            	}
            	else if(findViewById(R.id.action_bar).getVisibility() == View.GONE) showActionBar();
            	else if(findViewById(R.id.action_bar).getVisibility() == View.VISIBLE) hideActionBar();
            }
            
            // Every key, Menu included, still goes to the default handling.
            return super.onKeyUp(keyCode, event);
    }
    
    public void showActionBar(){
    	Animation showAnimationUp = AnimationUtils.loadAnimation(this, R.anim.show_drawing_panel);
	    final View view = findViewById(R.id.action_bar);
	    showAnimationUp.setAnimationListener(new AnimationListener() {
	        
	        @Override
	        public void onAnimationStart(Animation animation) {} 
	        
	        @Override
	        public void onAnimationRepeat(Animation animation) {}
	        
	        @Override
	        public void onAnimationEnd(Animation animation) {
	            // Visibility changes only when the animation ends; hideActionBar does the same
	            // with GONE, so the bar stays shown while it slides out.
	            view.setVisibility(View.VISIBLE);
	        }
	    });
	    view.startAnimation(showAnimationUp);
	}

	public void hideActionBar(){
		Animation hideAnimationUp = AnimationUtils.loadAnimation(this, R.anim.hide_drawing_panel);
	    final View view = findViewById(R.id.action_bar);
	    hideAnimationUp.setAnimationListener(new AnimationListener() {
	        
	        @Override
	        public void onAnimationStart(Animation animation) {} 
	        
	        @Override
	        public void onAnimationRepeat(Animation animation) {}
	        
	        @Override
	        public void onAnimationEnd(Animation animation) {
	            view.setVisibility(View.GONE);
	        }
	    });
	    view.startAnimation(hideAnimationUp);
	}
   
	private void showSaveDialog(){
       	 AlertDialog.Builder adb=new AlertDialog.Builder(DrawingActivity.this);  
       	 LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       	 final View layout = inflater.inflate(R.layout.name_dialog, null, false);
    	 String picName = this.getResources().getString(R.string.my_picture);
    	 final EditText editText = (EditText) layout.findViewById(R.id.editText);
    	 editText.setText(picName);
    	 // The cursor starts at the end of the default name.
    	 editText.setSelection(editText.getText().toString().length());
    	 adb.setView(layout);
       	 // Save sits on the negative button and Quit on the positive one.
       	 adb.setNegativeButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {  
       		  
       	            public void onClick(DialogInterface dialog,int which) {  
       	            	dialog.dismiss();
       	            	// Only the first Save press starts a save task; the flag stays true
       	            	// afterwards.
       	            	if(!dialogIsShowing) {
       	            		SavePicture savePicture = new SavePicture(DrawingActivity.this, editText.getText().toString());
       	            		savePicture.execute();
       	            	}
       	            	dialogIsShowing = true;
       	            }  
       	        });  
       	 adb.setPositiveButton(getResources().getString(R.string.quit), new DialogInterface.OnClickListener() {  
    		  
     	            public void onClick(DialogInterface dialog,int which) {  	            
     	               finish();
     	               // No enter animation for the next screen, plus a custom exit animation for
     	               // this one.
     	               overridePendingTransition(0, R.anim.paint_activity_out);
     	            	    
     	            }  
     	});  
	 adb.setCancelable(true);  
	 adb.setTitle(getResources().getString(R.string.save_picture));
	 adb.show();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// ACTION_DOWN gives half opacity; every other action, such as up or cancel, restores full
		// opacity.
		float touched_value = 1f;
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			touched_value = 0.5f;
		}
		// A zero-length animation with fill-after applies the alpha at once and keeps it.
		AlphaAnimation anim = new AlphaAnimation(touched_value, touched_value);
		anim.setDuration(0);
		anim.setFillAfter(true);
		v.startAnimation(anim);
		// Returns the activity's default touch result, normally false, so the view's own handling
		// and its click listener still run.
		return super.onTouchEvent(event);
	}


    private void updateLanguage(){
    	sPref = PreferenceManager.getDefaultSharedPreferences(DrawingActivity.this);
    	// Uses the stored "language" preference, or the device language if none is stored.
    	String curLocale = sPref.getString("language", Locale.getDefault().getLanguage().toString());
        Resources res = getResources();
        // Change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        android.content.res.Configuration conf = res.getConfiguration();
        conf.locale = new Locale(curLocale.toLowerCase());
        // Updating the resource configuration before setContentView makes the layout and strings
        // load in that language.
        res.updateConfiguration(conf, dm);
    }


	@Override
	public void onClick(View v) {
		// RGB DIALOG
		if(v.equals(rgbOk)){
			// The alpha goes into the color int and is also passed separately, so setColor can
			// store it in the matching alpha field.
			int color = Color.argb(transparent.getProgress(), red.getProgress(), green.getProgress(), blue.getProgress());
			setColor((PickerMode)tabHost.getTag(), color, transparent.getProgress());
			tabHost.setVisibility(View.GONE);
    	 } else if(v.equals(rgbCancel)){
    		tabHost.setVisibility(View.GONE);
    	 } else if(v.equals(effectsOk)){
    		 // commit effects
    		effectsDialog.setVisibility(View.GONE);
		 	effects.currentEffect = effects.bufferCurrentEffect;
		 	// Committing copies the preview's paint, which shows the chosen effect, into the
		 	// stroke paint used for drawing.
		 	paint.set(linePreview.getPaint());
    	 } else { // rollback effects
    		// Only effectsCancel reaches this branch among the views this listener is set on here;
    		// it closes the dialog and discards the pending effect.
    		effectsDialog.setVisibility(View.GONE);
		 	effects.bufferCurrentEffect = effects.currentEffect;
    	 }
		
	}

}
