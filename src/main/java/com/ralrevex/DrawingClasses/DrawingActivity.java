/*
 * Runs the finger-painting screen. onCreate applies theme, orientation and saved language before
 * super.onCreate, then builds the DrawPanel, inflates the layout, wires the toolbar listeners and
 * prepares the stroke Paint. Strokes live in three parallel lists that PictureSaver reads under a
 * lock on pathArray. The RGB picker writes PAINT_COLOR, BACKGROUND_COLOR and backgroundBitmap, and
 * gallery or camera results load a background image asynchronously. Saving goes through the name
 * dialog, which hands off to SavePicture.
 */
package com.ralrevex.DrawingClasses;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrevex.fingerpaintfree.FileManager;
import com.ralrevex.fingerpaintfree.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class DrawingActivity extends Activity implements
		View.OnTouchListener {
	DrawPanel drawPanel;

	public ImageView backgroundImage;
	public ImageView pencilEraserImage;
	public ImageView cleanImage;
	public ImageView undoImage;
	public ImageView redoImage;
	public ImageView mirrorImage;

	public ImageView galleryImage;
	public ImageView cameraImage;
	public ImageView shareImage;
	public ImageView effectsImage;
	public ImageView fullScreenImage;

	public ImageView quitImage;
	public ImageView saveImage;
	public ImageView nameImage;

	public ImageView paintImage;

	public TextView widthText;
	RelativeLayout surfaceParent;

	Paint paint;
	
	/**
	 * Index i of pathArray, paintArray and cleanArray describes the same stroke: PictureSaver
	 * looks up the paint and eraser flag by a path's index, so the three lists must grow and be
	 * cleared together.
	 */
	ArrayList<Path> pathArray = new ArrayList<Path>();
	ArrayList<Paint> paintArray = new ArrayList<Paint>();
	/**
	 * True marks an eraser stroke, which PictureSaver paints in the current background colour.
	 */
	ArrayList<Boolean> cleanArray = new ArrayList<Boolean>();
	Boolean eraser = false;

	/**
	 * Public because PictureSaver reads BACKGROUND_COLOR when rendering; the colour picker is the
	 * only shown code that changes either value.
	 */
	public int BACKGROUND_COLOR = Color.WHITE;
	public int PAINT_COLOR = Color.BLACK;

	int chosenEffect = 0;
	/**
	 * Null means the plain BACKGROUND_COLOR fill; GalleryImageLoader sets it, and picker modes 1
	 * and 2 reset it to null.
	 */
	Bitmap backgroundBitmap = null;
	BitmapCreator bc;

	/**
	 * Used as the share file name, by onActivityResult case 3 and as the database title; onCreate
	 * replaces this default with the localized string.
	 */
	String pictureName = "My picture";
	Boolean drawPoint = true;
	Point point = null;
	Boolean horizontalMirror = false;
	Boolean vetticalMirror = false;

	SharedPreferences sPref; // for language

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// These three run before super.onCreate so the theme and the forced locale are in place
		// before any view is inflated.
		setTheme();
		setOrientation();
		updateLanguage();
		super.onCreate(savedInstanceState);
		// The panel is created before the layout but can only be attached after initViewObjects
		// has found surfaceParent.
		drawPanel = new DrawPanel(this, this);
		drawPanel.setOnTouchListener(new mOnTouchListener(this));
		setContentView(R.layout.activity_paint);
		initViewObjects();
		setListeners();

		initPaint();

		surfaceParent.addView(drawPanel);

		bc = new BitmapCreator(this);
		// The toolbar swatches show the current paint and background colours as small bitmaps.
		paintImage.setImageBitmap(bc.getColorBitmap(PAINT_COLOR));
		backgroundImage.setImageBitmap(bc
				.getColorBitmap(BACKGROUND_COLOR));

		// Read after updateLanguage, so the default name comes out in the chosen language.
		pictureName = this.getResources().getString(R.string.my_picture);
	}

	@Override
	protected void onResume() {
		super.onResume();
		drawPanel.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		drawPanel.pause();
	}

	@Override
	public void onBackPressed() {

		// A GONE alertLayer means no in-layout overlay is open, so Back offers to save or quit;
		// otherwise Back only closes the overlay.
		if (findViewById(R.id.alertLayer).getVisibility() == View.GONE) {
			showSaveDialog();
		} else {
			hideColorsDialog();
		}

	}

	@SuppressLint("InlinedApi")
	public void setTheme() {
		// Before Honeycomb the Holo theme does not exist, so the manifest theme stays.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
		}
	}

	public void setOrientation() {

		// The "orientation" extra defaults to 1, so a missing extra gives portrait; any value
		// other than 1 gives landscape.
		if (getIntent().getIntExtra("orientation", 1) == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	public void initViewObjects() {

		this.backgroundImage = (ImageView) findViewById(R.id.background_color);
		this.pencilEraserImage = (ImageView) findViewById(R.id.pencil);
		this.cleanImage = (ImageView) findViewById(R.id.clear);
		this.undoImage = (ImageView) findViewById(R.id.undo);
		this.redoImage = (ImageView) findViewById(R.id.redo);
		this.galleryImage = (ImageView) findViewById(R.id.image);
		this.cameraImage = (ImageView) findViewById(R.id.camera);
		this.shareImage = (ImageView) findViewById(R.id.share);
		this.quitImage = (ImageView) findViewById(R.id.cancel);
		this.saveImage = (ImageView) findViewById(R.id.save);
		this.nameImage = (ImageView) findViewById(R.id.name);
		this.effectsImage = (ImageView) findViewById(R.id.effects);
		this.fullScreenImage = (ImageView) findViewById(R.id.fullscreen);
		this.paintImage = (ImageView) findViewById(R.id.paint_color);
		this.mirrorImage = (ImageView) findViewById(R.id.mirrorImage);

		this.widthText = (TextView) findViewById(R.id.width);

		surfaceParent = (RelativeLayout) findViewById(R.id.surface);
	}

	/**
	 * Builds the single Paint used for new strokes: round joins and caps plus a CornerPathEffect
	 * of radius 100 smooth jagged finger paths.
	 */
	public void initPaint() {
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(PAINT_COLOR);
		paint.setStrokeWidth(5);
		paint.setDither(true);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setAntiAlias(true);
		paint.setPathEffect(new CornerPathEffect(100));
	}

	public void setListeners() {
		// One click listener serves every toolbar view, while the activity's own onTouch gives
		// each of them press feedback.
		mOnClickListener mOnClickListener = new mOnClickListener(this);

		this.backgroundImage.setOnClickListener(mOnClickListener);
		this.pencilEraserImage.setOnClickListener(mOnClickListener);
		this.cleanImage.setOnClickListener(mOnClickListener);
		this.undoImage.setOnClickListener(mOnClickListener);
		this.redoImage.setOnClickListener(mOnClickListener);
		this.galleryImage.setOnClickListener(mOnClickListener);
		this.cameraImage.setOnClickListener(mOnClickListener);
		this.shareImage.setOnClickListener(mOnClickListener);
		this.quitImage.setOnClickListener(mOnClickListener);
		this.saveImage.setOnClickListener(mOnClickListener);
		this.nameImage.setOnClickListener(mOnClickListener);
		this.effectsImage.setOnClickListener(mOnClickListener);
		this.fullScreenImage.setOnClickListener(mOnClickListener);
		this.paintImage.setOnClickListener(mOnClickListener);
		this.mirrorImage.setOnClickListener(mOnClickListener);
		this.widthText.setOnClickListener(mOnClickListener);

		this.backgroundImage.setOnTouchListener(this);
		this.pencilEraserImage.setOnTouchListener(this);
		this.cleanImage.setOnTouchListener(this);
		this.undoImage.setOnTouchListener(this);
		this.redoImage.setOnTouchListener(this);
		this.galleryImage.setOnTouchListener(this);
		this.cameraImage.setOnTouchListener(this);
		this.shareImage.setOnTouchListener(this);
		this.quitImage.setOnTouchListener(this);
		this.saveImage.setOnTouchListener(this);
		this.saveImage.setOnTouchListener(this);
		this.nameImage.setOnTouchListener(this);
		this.effectsImage.setOnTouchListener(this);
		this.fullScreenImage.setOnTouchListener(this);
		this.paintImage.setOnTouchListener(this);
		this.paintImage.setOnTouchListener(this);
		this.mirrorImage.setOnTouchListener(this);
		this.widthText.setOnTouchListener(this);
	}

	/**
	 * The overlay fades out first; only at the animation's end are its children removed and the
	 * layer set to GONE, which is the state onBackPressed checks.
	 */
	public void hideColorsDialog() {
		Animation anim_back = AnimationUtils.loadAnimation(this,
				R.anim.background_hide);
		findViewById(R.id.alertLayer).startAnimation(anim_back);
		anim_back.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				((ViewGroup) findViewById(R.id.alertLayer)).removeAllViews();
				findViewById(R.id.alertLayer).setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Shows a short toast built from the custom toast layout instead of the default toast view.
	 */
	public void showToast(String text) {
		LayoutInflater inflater = getLayoutInflater();

		View layout = inflater.inflate(R.layout.toast, null);

		TextView toastText = (TextView) layout.findViewById(R.id.toast);
		toastText.setText(text);

		Toast toast = new Toast(this);

		toast.setView(layout);

		toast.setDuration(Toast.LENGTH_SHORT);

		toast.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {

		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		// Case 1 is a gallery pick, case 2 a camera photo, and case 3 removes the share file.
		FileManager fileManager;

		// a result that is not OK falls through to the following cases
		switch (requestCode) {

		case 1:
			if (resultCode == RESULT_OK) {
				GalleryImageLoader getPicLoader = new GalleryImageLoader(this);

				getPicLoader.execute(imageReturnedIntent.getData());

				break;
			}

		case 2:
			if (resultCode == RESULT_OK) {

				CameraImageLoader loader = new CameraImageLoader(this);
				// The photo is read from the fixed file FingerPaint/background_photo on external
				// storage.
				loader.execute(Environment.getExternalStorageDirectory()
						+ "/FingerPaint/background_photo");

				break;
			}

		case 3:
			fileManager = new FileManager(this);
			// Same path PictureSaver.savePictureToShare writes, so this deletes the share copy.
			String path = fileManager.EXTERNAL_STORAGE + "/FingerPaint/"
					+ pictureName + ".png";
			File file = new File(path);

			if (file.exists())
				file.delete();
			break;

		default:
			break;

		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// The Menu key toggles the tool bar. Visibility changes only when the animation ends, so a
		// second press during the animation repeats the same direction.
		if (keyCode == KeyEvent.KEYCODE_MENU) {

			if (findViewById(R.id.action_bar).getVisibility() == View.GONE) {
				showActionBar();
			} else if (findViewById(R.id.action_bar).getVisibility() == View.VISIBLE) {
				hideActionBar();
			}
		}

		return super.onKeyUp(keyCode, event);
	}

	public void showActionBar() {
		final Animation anim = AnimationUtils.loadAnimation(this,
				R.anim.show_drawing_panel);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.action_bar).setVisibility(View.VISIBLE);
			}
		});

		findViewById(R.id.action_bar).startAnimation(anim);
	}

	public void hideActionBar() {
		final Animation anim = AnimationUtils.loadAnimation(this,
				R.anim.hide_drawing_panel);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.action_bar).setVisibility(View.GONE);
			}
		});

		findViewById(R.id.action_bar).startAnimation(anim);
	}

	/**
	 * Asks for a name before leaving: the negative button saves, the positive button quits without
	 * saving.
	 */
	public void showSaveDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.name_dialog, null, false);

		final EditText editText = (EditText) layout
				.findViewById(R.id.editText);
		editText.setText(pictureName);
		// Puts the cursor after the existing name so typing appends to it.
		editText.setSelection(editText.getText().toString().length());

		builder.setView(layout);

		builder.setNegativeButton(
				getResources().getString(R.string.save),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// pictureName must be updated before SavePicture starts, because the saved
						// file and the database entry use it.
						pictureName = editText.getText().toString();
						dialog.dismiss();
						TextView saveText = (TextView) findViewById(R.id.save_text);
						saveText.setText(getResources().getString(
								R.string.saving));

						SavePicture save = new SavePicture(
								DrawingActivity.this);
						save.execute();
					}
				});

		builder.setPositiveButton(
				getResources().getString(R.string.quit),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
						// Called after finish so the closing screen plays the paint_activity_out
						// animation.
						overridePendingTransition(0, R.anim.paint_activity_out);
					}
				});

		builder.setCancelable(true);
		builder.setTitle(getResources().getString(R.string.save_picture));
		builder.show();
	}

	/**
	 * Mode 0 edits the paint colour, mode 1 the background colour while keeping strokes, and mode
	 * 2 sets a new background and wipes every stroke. Any nonzero mode starts from the background
	 * colour.
	 */
	public void showColorPicker(final int mode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.rgb_picker, null, false);

		int color = PAINT_COLOR;

		if (mode != 0) {
			color = BACKGROUND_COLOR;
		}

		final SeekBar redSeek = (SeekBar) layout
				.findViewById(R.id.redSeek);
		final SeekBar greenSeek = (SeekBar) layout
				.findViewById(R.id.greenSeek);
		final SeekBar blueSeek = (SeekBar) layout
				.findViewById(R.id.blueSeek);

		// Each bar holds one 0–255 channel; for example a black paint colour starts all three bars
		// at 0.
		redSeek.setProgress(Color.red(color));
		greenSeek.setProgress(Color.green(color));
		blueSeek.setProgress(Color.blue(color));

		final TextView redText = (TextView) layout.findViewById(R.id.redText);
		final TextView greenText = (TextView) layout
				.findViewById(R.id.greenText);
		final TextView blueText = (TextView) layout
				.findViewById(R.id.blueText);

		final RelativeLayout pickedColor = (RelativeLayout) layout
				.findViewById(R.id.chosenColor);
		pickedColor.setBackgroundColor(color);

		redText.setText(String.valueOf(Color.red(color)));
		greenText.setText(String.valueOf(Color.green(color)));
		blueText.setText(String.valueOf(Color.blue(color)));

		// The listener reads all three bars instead of the progress argument, so the same instance
		// can serve every bar.
		SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				redText.setText(String.valueOf(redSeek.getProgress()));
				greenText.setText(String.valueOf(greenSeek.getProgress()));
				blueText.setText(String.valueOf(blueSeek.getProgress()));
				pickedColor.setBackgroundColor(Color.rgb(redSeek.getProgress(),
						greenSeek.getProgress(), blueSeek.getProgress()));
			}
		};

		redSeek.setOnSeekBarChangeListener(changeListener);
		greenSeek.setOnSeekBarChangeListener(changeListener);
		blueSeek.setOnSeekBarChangeListener(changeListener);

		builder.setView(layout);

		builder.setNegativeButton(
				getResources().getString(R.string.save),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Color.rgb always gives full opacity, so a picked colour is never
						// transparent.
						int color = Color.rgb(redSeek.getProgress(),
								greenSeek.getProgress(), blueSeek.getProgress());

						if (mode == 0) {
							PAINT_COLOR = color;
							// Setting the colour on the shared paint affects strokes drawn from
							// now on.
							paint.setColor(PAINT_COLOR);
							paintImage.setImageBitmap(new BitmapCreator(
									DrawingActivity.this)
									.getColorBitmap(PAINT_COLOR));

						} else if (mode == 1) {
							BACKGROUND_COLOR = color;
							backgroundImage.setImageBitmap(new BitmapCreator(
									DrawingActivity.this)
									.getColorBitmap(BACKGROUND_COLOR));

							// Dropping the loaded image lets the new colour show through as the
							// background.
							backgroundBitmap = null;

						} else if (mode == 2) {
							BACKGROUND_COLOR = color;

							// Clearing under the pathArray lock, which PictureSaver.drawBitmap
							// also holds, means a save in progress never sees the lists half
							// cleared.
							synchronized (pathArray) {
								cleanArray.clear();
								paintArray.clear();
								pathArray.clear();
								backgroundBitmap = null;
							}

							backgroundImage.setImageBitmap(new BitmapCreator(
									DrawingActivity.this)
									.getColorBitmap(BACKGROUND_COLOR));

						}

					}
				});

		builder.setPositiveButton(
				getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					// Cancel only closes the dialog; nothing changes.
					public void onClick(DialogInterface dialog, int id) {

					}
				});

		builder.setCancelable(true);
		builder.setTitle(getResources().getString(R.string.rgb));
		builder.show();
	}

	/**
	 * Press feedback: ACTION_DOWN dims the view to half opacity and fillAfter keeps it dimmed,
	 * while ACTION_UP or ACTION_CANCEL restores full opacity. The activity's onTouchEvent result
	 * is returned, so the view still handles the touch unless that result is true.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {

		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			AlphaAnimation alpha = new AlphaAnimation(0.5F, 0.5F);
			alpha.setDuration(0);
			alpha.setFillAfter(true);
			view.startAnimation(alpha);
		} else if (motionEvent.getAction() == MotionEvent.ACTION_UP
				|| motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
			AlphaAnimation alpha = new AlphaAnimation(1F, 1F);
			alpha.setDuration(0);

			view.startAnimation(alpha);
		}

		return super.onTouchEvent(motionEvent);
	}

	/**
	 * Reads the "language" preference, falling back to the device language, and forces it onto the
	 * resources so later getString calls and inflated layouts use it.
	 */
	public void updateLanguage() {
		sPref = PreferenceManager.getDefaultSharedPreferences(this);
		String curLocale = sPref.getString("language", Locale.getDefault()
				.getLanguage().toString());

		Resources resources = getResources();
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		Configuration configuration = resources.getConfiguration();

		configuration.locale = new Locale(curLocale.toLowerCase());

		resources.updateConfiguration(configuration, displayMetrics);
	}
}
