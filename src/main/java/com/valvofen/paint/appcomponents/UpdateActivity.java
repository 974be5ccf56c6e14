package com.valvofen.paint.appcomponents;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.ralrevex.fingerpaintfree.R;
import com.valvofen.paint.drawables.GearsDrawable;
import com.valvofen.paint.tasks.UpdateTask;

/**
 * Converts the databases and pictures of older versions, then opens the home screen. MainActivity
 * starts it while there is anything left to convert.
 */
public class UpdateActivity extends AppCompatActivity {

	private UpdateTask mUpdateTask;

	private UpdateTask.OnUpdatedListener mOnUpdatedListener = new UpdateTask.OnUpdatedListener() {

		@Override
		public void onUpdated() {
			startActivity(new Intent(UpdateActivity.this, MainActivity.class));
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		((ImageView) findViewById(R.id.gears)).setImageDrawable(new GearsDrawable(this));

		// A recreated screen keeps following the task that is already running.
		mUpdateTask = (UpdateTask) getLastCustomNonConfigurationInstance();
		if (mUpdateTask == null) {
			mUpdateTask = new UpdateTask(getApplicationContext());
			mUpdateTask.execute();
		}
		mUpdateTask.setOnUpdatedListener(mOnUpdatedListener);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return mUpdateTask;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mUpdateTask.setOnUpdatedListener(null);
	}
}
