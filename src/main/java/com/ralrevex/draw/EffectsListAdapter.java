/*
 * List adapter for picking one path effect and tuning its parameters. Each row has a radio button,
 * and every row except row 0 also has a settings button that opens an inline panel of seek bars.
 * Row 5 uses two bars for dash size and interval, row 6 uses one bar for emboss radius, and the
 * remaining rows use one bar for blur radius. The chosen row is written to
 * activity.effects.bufferCurrentEffect, and every selection or slider change pushes the effect
 * triple from getPathMaskAndEffect to the line preview. The fields after ViewHolder track the one
 * checked radio and the one open panel across recycled rows.
 */
package com.ralrevex.draw;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralrevex.fingerpaintfree.R;

public class EffectsListAdapter extends BaseAdapter implements View.OnClickListener {
	DrawingActivity activity;
	/**
	 * Row titles. Their order must match the position checks in getView for rows 0, 5 and 6.
	 */
	String[] effects;

	public EffectsListAdapter(DrawingActivity activity) {
		this.activity = activity;
		effects = activity.getResources().getStringArray(R.array.effects);
	}

	@Override
	public int getCount() {
		return effects.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Caches the row's child views. The position field is rewritten on each bind so that the
	 * shared settings click handler knows which row it serves.
	 */
	static class ViewHolder {
		TextView effectTitle;
		RadioButton radio;
		ImageView settings;
		ImageView divider;
		TextView value1, value2;
		TextView seekBarTitle1, seekBarTitle2;
		LinearLayout secondSettings;
		SeekBar seekBar1, seekBar2;
		View settingsView;
		ImageView secondDivider;
		int position;
	}

	/**
	 * Shared across rows: the checked radio button, the open settings panel and its icon, and that
	 * panel's row position, which is -1 when no panel is open.
	 */
	RadioButton prevChecked = null;
	View previousSettings = null;
	ImageView previousIcon = null;
	int previousSettingsPosition = -1;

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final ViewHolder holder;
		if (view == null) {
			LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = li.inflate(R.layout.effects_listview_item, parent, false);
			holder = new ViewHolder();
			holder.effectTitle = (TextView) view.findViewById(R.id.effectTitle);
			holder.secondSettings = (LinearLayout) view.findViewById(R.id.secondSettings);
			holder.settings = (ImageView) view.findViewById(R.id.effectSettings);
			holder.radio = (RadioButton) view.findViewById(R.id.radioButton);
			holder.settingsView = view.findViewById(R.id.settingsView);
			holder.divider = (ImageView) view.findViewById(R.id.divider);
			holder.seekBar1 = (SeekBar) view.findViewById(R.id.seekBar1);
			holder.value1 = (TextView) view.findViewById(R.id.value1);
			holder.seekBar2 = (SeekBar) view.findViewById(R.id.seekBar2);
			holder.value2 = (TextView) view.findViewById(R.id.value2);
			holder.secondDivider = (ImageView) view.findViewById(R.id.settingsDivider2);
			holder.seekBarTitle1 = (TextView) view.findViewById(R.id.seekBarTitle1);
			holder.seekBarTitle2 = (TextView) view.findViewById(R.id.seekBarTitle2);
			view.setTag(holder);
		} else
			holder = (ViewHolder) view.getTag();
		holder.position = position;
		holder.effectTitle.setText(effects[position]);
		// A recycled row may still show a checked radio, so the radio is cleared here and checked
		// again only for the current effect.
		holder.radio.setChecked(false);

		if (position == 5) {
			holder.seekBarTitle1.setText(activity.getResources().getString(R.string.size));
			holder.seekBarTitle2.setText(activity.getResources().getString(R.string.interval));
		} else {
			holder.seekBarTitle1.setText(activity.getResources().getString(R.string.radius));
		}

		if (position == activity.effects.bufferCurrentEffect) {
			prevChecked = holder.radio;
			performRadioButtonChecking(holder.radio, position);
		}
		int visibility = View.VISIBLE;
		int lastDividerVisibility = View.VISIBLE;
		// Row 0 hides its settings button and vertical divider, and row 6 hides its bottom
		// divider.
		if (position == 0) {
			visibility = View.GONE;
		} else if (position == 6) {
			lastDividerVisibility = View.GONE;
		}
		holder.settings.setVisibility(visibility);
		view.findViewById(R.id.verticalDivider).setVisibility(visibility);
		holder.divider.setVisibility(lastDividerVisibility);
		// A new listener is made on each bind so that it captures this row's position and holder;
		// both bars share it.
		SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Both bars are read so that a change to either one rebuilds the full pair. A zero
				// is raised to 1, so size 0 with interval 4 gives intervals 1 and 4.
				if (position == 5) {
					int interval = holder.seekBar2.getProgress();
					int size = holder.seekBar1.getProgress();
					activity.effects.setDashedPathIntervals((size == 0) ? 1 : size, (interval == 0) ? 1 : interval);
					holder.value1.setText(String.valueOf(size));
					holder.value2.setText(String.valueOf(interval));
				} else if (position == 6) {
					activity.effects.setEmbossRadius(progress);
					holder.value1.setText(String.valueOf(progress));

				} else {
					// A blur radius of 0 is raised to 1, while the emboss branch passes 0 through
					// unchanged.
					if (progress == 0)
						progress = 1;
					activity.effects.setBlurRadius(progress, position);
					holder.value1.setText(String.valueOf(progress));
				}
				// The array holds emboss, blur and dashed path in that order, which matches the
				// casts.
				Object effects[] = activity.effects.getPathMaskAndEffect(position);
				activity.linePreview.setEffect((EffectsContainer.Emboss) effects[0],
						(EffectsContainer.Blur) effects[1], (EffectsContainer.DashedPath) effects[2]);
			}
		};
		holder.seekBar1.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
		holder.seekBar2.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
		int settingsVisibility = View.GONE;
		int settingsImage = R.drawable.settings;
		// When the row that owns the open panel is rebound, the panel is shown again and the bars
		// are reloaded from the stored effect values.
		if (position == previousSettingsPosition) {
			settingsVisibility = View.VISIBLE;
			settingsImage = R.drawable.accept;
			int secondSettingsVisibility = View.GONE;
			if (previousSettingsPosition == 5) {
				float[] intervals = activity.effects.getDashedPathIntervals();
				holder.seekBar1.setProgress((int) intervals[0]);
				holder.seekBar2.setProgress((int) intervals[1]);
				secondSettingsVisibility = View.VISIBLE;
			} else if (previousSettingsPosition == 6) {
				int embossRadius = (int) activity.effects.embossMask.getRadius();
				holder.seekBar1.setProgress(embossRadius);
				holder.value1.setText(String.valueOf(embossRadius));
			} else {
				int blurRadius = activity.effects.getBlurRadius(previousSettingsPosition);
				holder.seekBar1.setProgress(blurRadius);
				holder.value1.setText(String.valueOf(blurRadius));
			}
			holder.settings.setImageResource(R.drawable.accept);
			holder.secondSettings.setVisibility(secondSettingsVisibility);
		}
		holder.settingsView.setVisibility(settingsVisibility);
		holder.settings.setImageResource(settingsImage);
		// The guard skips the row that is already the current effect.
		holder.radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked && position != activity.effects.bufferCurrentEffect) {
					performRadioButtonChecking(holder.radio, position);
				}
			}
		});
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				performRadioButtonChecking(holder.radio, position);
			}
		});
		holder.settings.setTag(holder);
		holder.settings.setOnClickListener(this);
		return view;
	}

	/**
	 * Checks the given radio and unchecks the previously recorded one when it differs. Choosing
	 * row 0 also closes any open panel. Finally the preview is refreshed and the row becomes the
	 * current effect.
	 */
	private void performRadioButtonChecking(RadioButton radioButton, int position) {
		radioButton.setChecked(true);
		if (prevChecked != null) {
			if (!radioButton.equals(prevChecked)) {
				prevChecked.setChecked(false);
				prevChecked = radioButton;
			}
		}
		if (position == 0) {
			if (previousSettings != null) {
				previousSettings.setVisibility(View.GONE);
				previousIcon.setImageResource(R.drawable.settings);
			}
			previousSettingsPosition = -1;
		}
		Object effects[] = activity.effects.getPathMaskAndEffect(position);
		activity.linePreview.setEffect((EffectsContainer.Emboss) effects[0], (EffectsContainer.Blur) effects[1],
				(EffectsContainer.DashedPath) effects[2]);
		activity.effects.bufferCurrentEffect = position;
	}

	@Override
	public void onClick(View view) {
		// Toggles the tapped row's settings panel. An open panel is closed and the tracking fields
		// are cleared. Otherwise any other open panel is closed, the row is selected, and its
		// panel opens with the bars set from the stored values.
		ViewHolder holder = (ViewHolder) view.getTag();
		int settingsViewVisibility = View.GONE;
		int settingsImage = R.drawable.settings;
		if (holder.settingsView.getVisibility() == View.VISIBLE) {
			previousIcon = null;
			previousSettings = null;
			previousSettingsPosition = -1;
		} else {
			if (previousSettings != null)
				previousSettings.setVisibility(View.GONE);
			if (previousIcon != null)
				previousIcon.setImageResource(R.drawable.settings);
			performRadioButtonChecking(holder.radio, holder.position);

			previousSettingsPosition = holder.position;
			previousSettings = holder.settingsView;
			previousIcon = holder.settings;
			settingsViewVisibility = View.VISIBLE;
			settingsImage = R.drawable.accept;
			int secondSettingsVisibility = View.GONE;
			if (holder.position == 5) {
				float[] intervals = activity.effects.getDashedPathIntervals();
				holder.seekBar1.setProgress((int) intervals[0]);
				holder.seekBar2.setProgress((int) intervals[1]);
				secondSettingsVisibility = View.VISIBLE;
			} else if (previousSettingsPosition == 6) {
				int embossRadius = (int) activity.effects.embossMask.getRadius();
				holder.seekBar1.setProgress(embossRadius);
				holder.value1.setText(String.valueOf(embossRadius));
			} else {
				holder.seekBar1.setProgress(activity.effects.getBlurRadius(holder.position));

			}
			holder.secondSettings.setVisibility(secondSettingsVisibility);

		}
		holder.settingsView.setVisibility(settingsViewVisibility);
		holder.settings.setImageResource(settingsImage);
	}
}
