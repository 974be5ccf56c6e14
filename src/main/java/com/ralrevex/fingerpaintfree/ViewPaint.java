/*
 * Shows one saved painting, named by the "id" and "path" extras of the starting intent, and offers
 * delete, rename, share, full-size viewing and quarter-turn rotation. The image is decoded off the
 * main thread by DrawShadow and faded into the view, with a scale type chosen from the screen and
 * picture orientation. Rotation runs in Rotate_left or Rotate_right, which rewrite the image file,
 * drop its cached thumbnails and start a new DrawShadow load. Title changes and row deletion go
 * through PaintDataBase, and every change calls setResult(RESULT_OK) so the calling screen can
 * tell something changed. Toolbar buttons share one touch listener that dims them while pressed.
 */
package com.ralrevex.fingerpaintfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class ViewPaint extends Activity implements View.OnTouchListener{
	
	String id = "";
	String path = "";
	
	ImageView paint;
	ImageView delete;
	ImageView share;
	ImageView rotateLeft;
	ImageView rotateRight;
	ImageView fullScreen;
	
	RelativeLayout progress;
	
	/**
	 * Built at field initialisation with the activity as its context; the database itself is only
	 * opened by later method calls.
	 */
	PaintDataBase dataBase = new PaintDataBase(this);
	Context context = this;
	File to = null;

    //Used for updating language;
	SharedPreferences sPref;
	
	/**
	 * Holds the most recently decoded bitmap so onDestroy can recycle it.
	 */
	Bitmap picture = null;

	Intent receivedIntent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so the inflated views pick it up.
		if(Build.VERSION.SDK_INT >= 11){
			setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
		}
		// Applied before the layout is inflated so its strings come from the chosen locale.
		updateLanguage();
		setContentView(R.layout.view_paint);
		receivedIntent = getIntent();
		id = receivedIntent.getStringExtra("id");
		
		File pictureFile = new File(receivedIntent.getStringExtra("path"));
		
		delete = (ImageView)findViewById(R.id.delete);
		// The delete button is wired even when the file is missing, so a row whose image is gone
		// can still be removed.
		delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				deleteDialog();
			}
		});
        delete.setOnTouchListener(this);

		// When the file is missing only a toast is shown; the other views stay null and path stays
		// empty.
		if(pictureFile.exists()){
			progress = (RelativeLayout)findViewById(R.id.progress);
			paint = (ImageView)findViewById(R.id.paint_image);
			share = (ImageView)findViewById(R.id.share);
			rotateLeft = (ImageView)findViewById(R.id.rotate_left);
			rotateRight = (ImageView)findViewById(R.id.rotate_right);
			fullScreen = (ImageView)findViewById(R.id.full_screen);
			
			share.setOnTouchListener(this);
			rotateLeft.setOnTouchListener(this);
			rotateRight.setOnTouchListener(this);
			fullScreen.setOnTouchListener(this);
			
			path = receivedIntent.getStringExtra("path");
			
			rotateLeft.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					progress.setVisibility(View.VISIBLE);
					Rotate_left rotateLeftTask = new Rotate_left();
					rotateLeftTask.execute();
					// Both rotate buttons stay disabled until the task's onPostExecute re-enables
					// them, so two rotations never rewrite the file at once.
					rotateRight.setClickable(false);
					rotateLeft.setClickable(false);
				}
			});
			
			rotateRight.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					progress.setVisibility(View.VISIBLE);
					Rotate_right rotateRightTask = new Rotate_right();
					rotateRightTask.execute();
					rotateRight.setClickable(false);
					rotateLeft.setClickable(false);
				}
			});
			
			fullScreen.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					//Full size picture view
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					File file = new File(path);
					intent.setDataAndType(Uri.fromFile(file), "image/*");
					startActivity(intent);
				}
			});
			
			share.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					//Used for sharing an image
					Intent share = new Intent(android.content.Intent.ACTION_SEND);
					share.setType("image/*");
					File image = new File(path);
					File sdcard = Environment.getExternalStorageDirectory();
					// The picture is copied to a file named after its stored title, so the shared
					// attachment carries that name; a failed copy returns without sharing.
					to = new File(sdcard+"/FingerPaint", dataBase.getItem(PaintDataBase.KEY_TITLE, id) + ".png");
					try {
						copy(image, to);
						
					} catch (IOException e) {
						e.printStackTrace();
						return;
					}
					share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(to));  
					startActivity(Intent.createChooser(share, getResources().getString(R.string.share_via)));
				}
			});

			
			paint.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
                    //Full size picture view
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					File file = new File(path);
					intent.setDataAndType(Uri.fromFile(file), "image/*");
					startActivity(intent);
				}
			});

			DrawShadow ds = new DrawShadow();
			// The path goes through Uri.parse here and back to a string in doInBackground, which
			// gives the same plain path.
			ds.execute(Uri.parse(receivedIntent.getStringExtra("path")));
		} else{
			View view = getLayoutInflater().inflate(R.layout.toast, null);

			TextView toast = (TextView) view.findViewById(R.id.toast);
			toast.setText(getResources().getString(R.string.cant_find));
			Toast mytoast = new Toast(this);
			mytoast.setView(view);
			mytoast.setDuration(Toast.LENGTH_SHORT);
			mytoast.show();
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Item ids 0 and 2 to 6 are the cases matched in onOptionsItemSelected.
    	menu.add(0, 2, 0, getResources().getString(R.string.share)).setIcon(R.drawable.share_menu);
    	menu.add(0, 6, 0, getResources().getString(R.string.rename)).setIcon(R.drawable.rename);
    	menu.add(0, 0, 0, getResources().getString(R.string.delete)).setIcon(R.drawable.delete_menu);
        menu.add(0, 3, 0, getResources().getString(R.string.full_size)).setIcon(R.drawable.fullscreen);
        menu.add(0, 4, 0, getResources().getString(R.string.rotate_left)).setIcon(R.drawable.rotate_left);
        menu.add(0, 5, 0, getResources().getString(R.string.rotate_right)).setIcon(R.drawable.rotate_right);
       return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			deleteDialog();
			break;

		case 2:
			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			share.setType("image/*");
			// Unlike the share button, this shares the original file directly without a titled
			// copy.
			share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			startActivity(Intent.createChooser(share, getResources().getString(R.string.share_via)));
			break;
		case 3:
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			File file = new File(path);
			intent.setDataAndType(Uri.fromFile(file), "image/*");
			startActivity(intent);
			break;
		case 4:
			// progress is null when onCreate found no picture file, so rotation is skipped then.
			if(progress == null) break;
			progress.setVisibility(View.VISIBLE);
			Rotate_left rotateLeftTask = new Rotate_left();
			rotateLeftTask.execute();
			break;
		case 5:
			if(progress == null) break;
			progress.setVisibility(View.VISIBLE);
			Rotate_right rotateRightTask = new Rotate_right();
			rotateRightTask.execute();
			break;
		case 6:
			renamePicture();
			break;
		}
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after super so the exit uses these animations instead of the default ones.
		overridePendingTransition(R.anim.view_out, R.anim.view_in);
	}
	
	/**
	 * Runs on a rotate task's background thread. Positive angles turn clockwise; a 90 degree turn
	 * swaps the sides, so an 800x600 picture becomes 600x800.
	 */
	public void rotatePicture(int angle){
		Bitmap paintImage = BitmapFactory.decodeFile(path);
		
		File horThumbnail = new File(Environment.getExternalStorageDirectory() + 
				getResources().getString(R.string.hor_thumb_folder) + new File(path).getName());
		File verThumbnail = new File(Environment.getExternalStorageDirectory() + 
				getResources().getString(R.string.ver_thumb_folder) + new File(path).getName());
		// Cached thumbnails of the old orientation are deleted so none survive the rewrite.
		if(verThumbnail.exists()){
			verThumbnail.delete();
		}
		if(horThumbnail.exists()){
			horThumbnail.delete();
		}

		Matrix matrix = new Matrix();
	    matrix.postRotate(angle);

		// The final true enables filtering while the pixels are transformed.
		Bitmap rotatedBitmap = Bitmap.createBitmap(paintImage, 0, 0, paintImage.getWidth(), paintImage.getHeight(), matrix, true);
	    
	    OutputStream fOut = null;
	    File file = new File(path);
	    try {
			fOut = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}

	    // PNG is lossless, so the quality value 100 has no effect on the output.
	    rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
	    try {
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	    // Reloads the rewritten file so the view shows the new orientation.
	    DrawShadow shadow = new DrawShadow();
	    shadow.execute(Uri.parse(path));
	}
	
	public void deleteDialog(){
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setPositiveButton(context.getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Removes the image file, its thumbnails and the row before the activity finishes
				// with RESULT_OK.
				dataBase.deleteFromDataBase(id);
				dialog.dismiss();
				setResult(RESULT_OK, new Intent());
				finish();
				overridePendingTransition(R.anim.view_out, R.anim.view_in);
			}
		});
		adb.setNegativeButton(getResources().getString(R.string.cancel), null);
		adb.setCancelable(true);
		adb.setTitle(getResources().getString(R.string.delete));
		adb.setMessage(getResources().getString(R.string.delete_picture));
		adb.show();
	}
	
	public void renamePicture(){
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);  
		View dialogLayout = layoutInflater.inflate(R.layout.name_dialog, null, false);
		final EditText editText = (EditText)dialogLayout.findViewById(R.id.editText);
		editText.setText(dataBase.getItem(PaintDataBase.KEY_TITLE, id));
		// Puts the cursor at the end of the current title.
		editText.setSelection(editText.getText().toString().length());
		adb.setView(dialogLayout);
		// The negative button carries the rename action and the positive one only closes the
		// dialog.
		adb.setNegativeButton(context.getResources().getString(R.string.rename), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the stored title changes; the image file keeps its name.
				dataBase.updateItem(PaintDataBase.KEY_TITLE, editText.getText().toString(), id);
				setResult(RESULT_OK, new Intent());
			}
		});
		adb.setPositiveButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		adb.setCancelable(true);
		adb.setTitle(context.getResources().getString(R.string.enter_picture_name));
		adb.show();
	}
	
	public void copy(File src, File dst) throws IOException {
	    InputStream in = new FileInputStream(src);
	    try {
	        OutputStream out = new FileOutputStream(dst);
	        try {
	
	            // Transfer bytes from in to out
	            byte[] buf = new byte[1024];
	            int len;
	            // read returns -1 at end of file, which ends the loop; nested finally blocks close
	            // both streams even when a read or write throws.
	            while ((len = in.read(buf)) > 0) {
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
	public boolean onTouch(View image, MotionEvent event) {
		final float opacity = 0.5f;
    	if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A zero-length animation with fillAfter keeps the button at half opacity for as long
			// as it is held.
			AlphaAnimation alpha = new AlphaAnimation(opacity, opacity);
			alpha.setDuration(0L);
			alpha.setFillAfter(true);
			image.startAnimation(alpha);
    	} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			// Up and cancel restore full opacity, so a drag off the button does not leave it
			// dimmed.
			AlphaAnimation alpha = new AlphaAnimation(1.0f, 1.0f);
			alpha.setDuration(0L);
			image.startAnimation(alpha);
    	}
		// Returns the activity's own touch result; when that is false the view keeps handling the
		// event, so its click listener still runs.
		return super.onTouchEvent(event);
	}
	
	public void updateLanguage() {
		sPref = PreferenceManager.getDefaultSharedPreferences(ViewPaint.this);
		// Falls back to the device's current language when no "language" preference is stored.
		String curLocale = sPref.getString("language", Locale.getDefault().getLanguage().toString());
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = new Locale(curLocale.toLowerCase());
		res.updateConfiguration(conf, dm);
	}
	
	class DrawShadow extends AsyncTask<Uri, Void, Bitmap>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Bitmap doInBackground(Uri...params) {
			// The result is also kept in the picture field, replacing any earlier bitmap
			// reference.
			picture = BitmapFactory.decodeFile(String.valueOf(params[0]));
			return picture;
		}
		
		@Override
		protected void onPostExecute(final Bitmap result) {
			super.onPostExecute(result);
			paint.setVisibility(View.VISIBLE);
			setScaleType(result);
			AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(50);
			animation.setFillAfter(true);
			animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation arg0) {
					// The bitmap is set when the fade-in starts, so the view goes from transparent
					// to the new image over 50 ms.
					paint.setImageBitmap(result);
				}
				
				@Override
				public void onAnimationRepeat(Animation arg0) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation arg0) {
					
				}
			});
			paint.startAnimation(animation);
		}
	}
	
	public void setScaleType(Bitmap b){
		// A picture wider than tall is shown whole in portrait and cropped to fill in landscape;
		// others get the reverse. A square picture takes the else branches: cropped in portrait,
		// whole in landscape.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			if(b.getHeight() < b.getWidth()){
				paint.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			} else {
				paint.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
		}else{
			if(b.getHeight() < b.getWidth()){
				paint.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				paint.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}
		}
	}
	
	class Rotate_left extends AsyncTask<Void, Void, Void>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// -90 gives a counter-clockwise quarter turn.
			rotatePicture(-90);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progress.setVisibility(View.GONE);
			rotateRight.setClickable(true);
			rotateLeft.setClickable(true);
			// Tells the caller the image changed, since thumbnails were deleted and the file
			// rewritten.
			setResult(RESULT_OK, new Intent());
		}
	}
	
	class Rotate_right extends AsyncTask<Void, Void, Void>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// 90 gives a clockwise quarter turn.
			rotatePicture(90);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progress.setVisibility(View.GONE);
			rotateRight.setClickable(true);
			rotateLeft.setClickable(true);
			setResult(RESULT_OK, new Intent());
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Frees the bitmap's pixel memory when the activity goes away.
		if(picture != null){
			picture.recycle();
		}
	}
}
