/*
 * Shows one stored picture, found by its row id in DataBase, in a zoomable ImageView, and lets the
 * user open it in another viewer, share, rename, delete or rotate it. Each action that changes the
 * picture calls setResultOk, which returns RESULT_OK with the row id so the calling screen can
 * refresh. That result flag is saved in the instance state and restored in onCreate. Rotation runs
 * in the nested PictureRotator task, which is kept across configuration changes: the old activity
 * detaches it, and the new onCreate reattaches it to fresh views. A connectivity receiver,
 * registered from onStart to onStop, requests an ad whenever the network is connected.
 */
package com.ralrevex.fingerpaintfree;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.valvofen.dialogs.EditTextDialog;
import com.valvofen.dialogs.MessageDialog;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ViewActivity extends ActionBarActivity {
	
	public static final String PICTURE_ROW_ID = "pictureRowId";
	public static final String RESULT = "result";
	/**
	 * Passed to startActivityForResult in sharePicture, so onActivityResult can tell the share
	 * chooser's return apart from any other result.
	 */
	private static final int SHARE_REQUEST_CODE = 0;
	private Menu mOptionsMenu;
	private int mPictureRowId;
	private DataBase mDataBase;
	private ImageView mImageView;
	private PhotoViewAttacher mPhotoViewAttacher;
	/**
	 * Stays RESULT_CANCELED until setResultOk runs. It is saved under RESULT so that a recreated
	 * activity sends RESULT_OK again.
	 */
	private int mActivityResult = RESULT_CANCELED;
	/**
	 * Holds the running or retained rotation task, and stays null until the first rotation.
	 */
	private PictureRotator mPictureRotator;

	private AdView mAdView;
	private SystemBarTintManager mTintManager;
	
	/*
	 * Broadcast receiver to load ads as soon as the network becomes connected
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				final String action = intent.getAction();
				if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
					ConnectivityManager connectivityManager = (ConnectivityManager) context
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
					// Only a connected active network triggers a load, and a null active network
					// is ignored. Every connectivity broadcast that arrives while connected issues
					// a new ad request.
					if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
						mAdView.loadAd(new AdRequest());
					}
				}
			}
		}
	};

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_picture);
		// The status bar tint exists only on API 19 and above. Below that, mTintManager stays
		// null, so each use of it sits behind the same version check.
		if (Build.VERSION.SDK_INT >= 19) {
			mTintManager = new SystemBarTintManager(this);
			mTintManager.setStatusBarTintEnabled(true);
			mTintManager.setStatusBarTintColor(0xa6000000);
		}
		mAdView = (AdView) findViewById(R.id.adView);
		// The row id falls back to 0 when the intent has no "id" extra.
		mPictureRowId = getIntent().getIntExtra("id", 0);
		mDataBase = new DataBase(this);
		mDataBase.open();
		String pictureFilePath = mDataBase.getPicturesItem(
				"path", mPictureRowId);
		File pictureFile = new File(pictureFilePath);
		// When the file is missing, the user only gets a toast and a hidden action bar. mImageView
		// and mPhotoViewAttacher stay null and the rest of the setup is skipped.
		if (pictureFile.exists() == false) {
			Toast.makeText(this, R.string.cant_find_picture, Toast.LENGTH_LONG)
					.show();
			getSupportActionBar().hide();
		} else {
			mImageView = (ImageView) findViewById(R.id.imageView);
			mImageView.setImageURI(Uri.parse(pictureFilePath));
			mPhotoViewAttacher = new PhotoViewAttacher(mImageView);
			mPhotoViewAttacher
					.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

						@SuppressLint("NewApi")
						@Override
						public void onViewTap(View view, float x, float y) {
							ActionBar actionBar = getSupportActionBar();
							// Each tap switches between full screen (action bar hidden,
							// FLAG_FULLSCREEN set, tint off) and the normal layout.
							if (actionBar.isShowing()) {
								actionBar.hide();
								getWindow().addFlags(
										WindowManager.LayoutParams.FLAG_FULLSCREEN);
								if (Build.VERSION.SDK_INT >= 19) {
									mTintManager.setStatusBarTintEnabled(false);
								}
							} else {
								actionBar.show();
								getWindow().clearFlags(
										WindowManager.LayoutParams.FLAG_FULLSCREEN);
								if (Build.VERSION.SDK_INT >= 19) {
									mTintManager.setStatusBarTintEnabled(true);
								}
							}
						}
					});
			ActionBar actionBar = getSupportActionBar();
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			setActionBarTitle();
			
			if (savedInstanceState != null
					&& savedInstanceState.getInt(RESULT, RESULT_CANCELED) == RESULT_OK) {
				setResultOk();
			}
			// A task carried over from before the configuration change is reattached only if it
			// has not finished. Its progress dialog is rebuilt because the old one was dismissed
			// with the old activity.
			mPictureRotator = (PictureRotator)getLastCustomNonConfigurationInstance(); 
			if(mPictureRotator != null && mPictureRotator.isExecuted() == false){
				mPictureRotator.setActivity(this);
				mPictureRotator.setImageView(mImageView);
				mPictureRotator.setPhotoViewAttacher(mPhotoViewAttacher);
				mPictureRotator.setOptionsMenu(mOptionsMenu);
				mPictureRotator.showProgressDialog();
			}

		}
	}

	@Override
	public void onDestroy() {
		mAdView.destroy();
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		registerReceiver(mBroadcastReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void onStop() {
		super.onStop();
		// Unregistering a receiver that is not registered throws IllegalArgumentException, which
		// is logged and ignored here.
		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	private void setActionBarTitle() {
		getSupportActionBar().setTitle(
				mDataBase.getPicturesItem("title",
						mPictureRowId));
	}

	/*
	 * call when we need to change picture in MainActivity
	 */
	public void setResultOk() {
		Intent data = new Intent();
		// The caller reads this extra to learn which picture row changed.
		data.putExtra(PICTURE_ROW_ID, mPictureRowId);
		setResult(RESULT_OK, data);
		mActivityResult = RESULT_OK;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// save state of Activity
		savedInstanceState.putInt(RESULT, mActivityResult);
	}
	
	/*
	 * We need to keep Picture Rotator after we rotate the screen
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance(){
		// Before the old activity goes away, an unfinished task dismisses its dialog and drops its
		// links to the old activity, views and menu. onCreate then supplies new ones. A finished
		// task is returned unchanged.
		if(mPictureRotator != null && mPictureRotator.isExecuted() == false){
			mPictureRotator.hideProgressDialog();
			mPictureRotator.release();
		}
		return mPictureRotator;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_view_options, menu);
		// The menu is kept so that rotatePicture and PictureRotator can disable and re-enable the
		// rotate group.
		mOptionsMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Ids that are not handled here return false, so the framework can handle them elsewhere.
		boolean resultFlag = true;
		switch (menuItem.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.open_in_gallery:
			viewPictureInGallery();
			break;
		case R.id.delete:
			deletePicture();
			break;
		case R.id.share:
			try {
				sharePicture();
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.cant_find_picture, Toast.LENGTH_LONG)
						.show();
			}
			break;
		case R.id.rename:
			renamePicture();
			break;
		case R.id.rotate_left:
			// The angle is in degrees and is applied through Matrix.postRotate in the background
			// task. The rotate-right item passes the opposite sign.
			rotatePicture(-90);
			break;
		case R.id.rotate_right:
			rotatePicture(+90);
			break;
		default:
			resultFlag = false;
			break;
		}
		return resultFlag;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
	}

	private void deletePicture() {
		MessageDialog messageDialog = new MessageDialog(this);
		messageDialog
				.setTitleIcon(R.drawable.ic_dialog_delete);
		messageDialog.setTitleText(R.string.delete);
		messageDialog
				.setMesssage(R.string.are_you_sure_you_want_to_delete_picture);
		messageDialog.setPositiveButtonText(R.string.delete);
		messageDialog.setNegativeButtonText(R.string.cancel);
		messageDialog
				.setOnMessageDialogButtonClickListener(new MessageDialog.OnMessageDialogButtonClickListener() {

					@Override
					public void onMessageDialogButtonClick(
							MessageDialog messageDialog, int which) {
						// Any other button only closes the dialog.
						if (which == MessageDialog.POSITIVE_BUTTON) {
							// remove the picture from the database and tell MainActivity to update
							mDataBase.deletePicture(mPictureRowId);
							// The result is set before finish so that the caller receives
							// RESULT_OK with the deleted row id.
							setResultOk();
							finish();
							overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
						} else {
							messageDialog.dismiss();
						}
					}
				});
		messageDialog.show();
	}

	private void renamePicture() {
		EditTextDialog editTextDialog = new EditTextDialog(this);
		editTextDialog
				.setTitleIcon(R.drawable.ic_dialog_image);
		editTextDialog
				.setTitleText(R.string.enter_picture_name);
		// The dialog opens with the current title filled in.
		editTextDialog.setEditTextText(mDataBase.getPicturesItem(
				"title", mPictureRowId));
		editTextDialog.setPositiveButtonText(R.string.rename);
		editTextDialog.setNegativeButtonText(R.string.cancel);
		editTextDialog
				.setOnEditTextDialogButtonClickListener(new EditTextDialog.OnEditTextDialogButtonClickListener() {

					@Override
					public void onEditTextDialogButtonClick(
							EditTextDialog editTextDialog, String editTextText,
							int which) {
						// Only the positive button stores the text. Empty or repeated titles are
						// not checked here, and every button closes the dialog.
						if (which == EditTextDialog.POSITIVE_BUTTON) {
							mDataBase.updatePicturesItem(
									"title", editTextText,
									mPictureRowId);
							setActionBarTitle();
							setResultOk();
						}
						editTextDialog.dismiss();
					}
				});
		editTextDialog.show();
		// The soft input mode is set after show so the keyboard appears as soon as the dialog
		// opens.
		editTextDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code of the share chooser is ignored. Every regular file directly inside the
		// app folder is deleted, including the copy that sharePicture made; subfolders are kept.
		if (requestCode == SHARE_REQUEST_CODE) {
			// remove the temporary copies made for sharing
			File fileFolder = new File(FileManager.getAppFolder());
			File[] listOfFiles = fileFolder.listFiles();
			for (File file : listOfFiles) {
				if (file.exists() && file.isDirectory() == false) {
					file.delete();
				}
			}
		} else if (resultCode == RESULT_OK) {
			// Any other request that returns RESULT_OK reloads the picture from its stored path as
			// ARGB_8888, refreshes the zoom attacher and marks the result.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			String path = mDataBase.getPicturesItem(
					"path", mPictureRowId);
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			mImageView.setImageBitmap(bitmap);
			mPhotoViewAttacher.update();
			setResultOk();
		}
	}

	/*
	 * share picture with other apps
	 */
	private void sharePicture() throws IOException {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("image/*");
		File source = new File(mDataBase.getPicturesItem(
				"path", mPictureRowId));
		// The shared copy is named after the title plus ".png", so a title "Cat" gives Cat.png in
		// the app folder. FileOutputStream overwrites any existing file of that name.
		File destination = new File(
				FileManager.getAppFolder(),
				mDataBase.getPicturesItem("title",
						mPictureRowId) + ".png");
		InputStream in = new FileInputStream(source);
		try {
			OutputStream out = new FileOutputStream(destination);
			try {
				// Copies the file in 1024-byte chunks until read returns -1 at the end of the
				// file. The nested finally blocks close the output, then the input, even if a
				// write throws.
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(destination));
		// The chooser is started for a result so that onActivityResult can remove the copy after
		// sharing.
		startActivityForResult(
				Intent.createChooser(sendIntent,
						getString(R.string.share_picture)), SHARE_REQUEST_CODE);
	}

	/*
	 * display picture in Gallery
	 */
	private void viewPictureInGallery() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		String pictureFilePath = mDataBase.getPicturesItem(
				"path", mPictureRowId);
		File pictureFile = new File(pictureFilePath);
		if (pictureFile != null) {
			// If the file is missing, no viewer is opened and nothing is shown to the user.
			if (pictureFile.exists()) {
				intent.setDataAndType(Uri.fromFile(pictureFile), "image/*");
				startActivity(intent);
			}
		}
	}
	
	private void rotatePicture(int roateFaceValue){
		// A new task is created for every rotation because an AsyncTask can run only once. The
		// dialog and the disabled rotate group stop a second rotation from starting, and
		// onPostExecute re-enables the group.
		mPictureRotator = new PictureRotator();
		mPictureRotator.setActivity(this);
		mPictureRotator.setImageView(mImageView);
		mPictureRotator.setPhotoViewAttacher(mPhotoViewAttacher);
		mPictureRotator.setOptionsMenu(mOptionsMenu);
		mPictureRotator.setRoateAngle(roateFaceValue);
		mPictureRotator.showProgressDialog();
		String pictureFilePath = mDataBase.getPicturesItem(
				"path", mPictureRowId);
		mPictureRotator.execute(new String[]{pictureFilePath});
		if(mOptionsMenu != null){
			mOptionsMenu.setGroupEnabled(R.id.rotateGroup, false);
		}
	}
	
	/**
	 * The class is static, so it holds no hidden reference to an activity. Every link goes through
	 * the setters, and release clears them.
	 */
	public static class PictureRotator extends AsyncTask<String, Void, Bitmap>{
		private ViewActivity mViewActivity;
		private ImageView mImageView;
		private PhotoViewAttacher mPhotoViewAttacher;
		private ProgressDialog mProgressDialog = null;
		private Menu mOptionsMenu;
		private int mRoateAngle = 0;
		/**
		 * Set in onPostExecute. The activity checks it to decide whether to detach or reattach the
		 * task.
		 */
		private boolean mIsExecuted = false;
		
		public PictureRotator(){
			super();
		}
		
		public void showProgressDialog(){
			mProgressDialog = new ProgressDialog(mViewActivity);
			mProgressDialog.setMessage(mViewActivity.getResources().getString(R.string.please_wait));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
			// The dialog is not cancelable, so the user cannot dismiss it while the file is being
			// rewritten.
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}
		
		public void hideProgressDialog(){
			if(mProgressDialog != null && mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}
		}
		
		public boolean isExecuted(){
			return mIsExecuted;
		}
		
		public void setActivity(ViewActivity viewActivity){
			mViewActivity = viewActivity;
		}
		
		public void setRoateAngle(int roateAngle){
			mRoateAngle = roateAngle;
		}
		
		public void setImageView(ImageView imageView){
			mImageView = imageView;
		}
		
		public void setPhotoViewAttacher(PhotoViewAttacher photoViewAttacher){
			mPhotoViewAttacher = photoViewAttacher;
		}
		
		public void setOptionsMenu(Menu optionsMenu){
			mOptionsMenu = optionsMenu;
		}
		
		public void release(){
			mViewActivity = null;
			mImageView = null;
			mPhotoViewAttacher = null;
			mOptionsMenu = null;
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			// The whole file is decoded on the background thread, and params[0] is the picture
			// path.
			Bitmap bitmap = BitmapFactory.decodeFile(params[0]);
			File pictureFile = new File(params[0]);
			// delete old thumbnail before we rotate the image and save it
			deleteFileIfExists(FileManager.getOldThumbnailPath("landscape", pictureFile.getName()));
			deleteFileIfExists(FileManager.getOldThumbnailPath("portrait", pictureFile.getName()));
			deleteFileIfExists(FileManager.getThumbnailPath("landscape", pictureFile.getName()));
			deleteFileIfExists(FileManager.getThumbnailPath("portrait", pictureFile.getName()));
			Matrix matrix = new Matrix();
			matrix.postRotate(mRoateAngle);
			// For example, a 1200x800 bitmap rotated by 90 degrees becomes 800x1200. The filter
			// flag set to true smooths the resampled pixels.
			Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap
					.getWidth(), bitmap.getHeight(), matrix, true);
			if (bitmap != rotatedBitmap) {
				// if the bitmap was rotated, it was a copy of bitmap
				// rather than bitmap itself, and the original should
				// be recycled
				bitmap.recycle();
			}
			// save changes to file
			try {
				FileOutputStream out = new FileOutputStream(pictureFile);
				// PNG is lossless, so the quality value of 100 has no effect. The original file is
				// overwritten in place with the rotated image.
				rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// A failed write yields a null result. onPostExecute keeps the current image and
				// still reports RESULT_OK, since the thumbnails were already deleted.
				rotatedBitmap = null;
			} catch (IOException e) {
				e.printStackTrace();
				rotatedBitmap = null;
			}
			return rotatedBitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap){
			super.onPostExecute(bitmap);	
			mIsExecuted = true;
			// update the image view
			if(mImageView != null && bitmap != null){
				mImageView.setImageBitmap(bitmap);			
			}
			// The attacher is updated even when the bitmap is null, so the zoom state matches
			// whatever image is shown.
			if(mPhotoViewAttacher != null){
				mPhotoViewAttacher.update();		
			}
			hideProgressDialog();
			if(mOptionsMenu != null){
				mOptionsMenu.setGroupEnabled(R.id.rotateGroup, true);
			}
			// The result is reported even when the write failed, because the thumbnails were
			// already removed.
			if(mViewActivity != null){
				mViewActivity.setResultOk();
			}
		}
		
		private void deleteFileIfExists(String filePath){
			File file = new File(filePath);
			if(file.exists()){
				// The boolean returned by delete is ignored.
				file.delete();
			}
		}
		
	}
}
