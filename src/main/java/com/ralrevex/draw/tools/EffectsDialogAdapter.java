/*
 * Lets the user pick one drawing effect for a shared Paint from an expandable list and tune it
 * with seek bars, writing each change straight back into that Paint. setPaint must run first: it
 * stores the Paint and works out which group is already applied. Expanding a group installs that
 * group's effect on the Paint (restoring the current values if the group is re-expanded) and
 * collapses every other group. The child seek-bar rows then read their values from the installed
 * effect and replace it on every move. Each change goes to the StrokeWidthView preview, and the
 * radio images follow mChosenPosition.
 */
package com.ralrevex.draw.tools;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valvofen.views.StrokeWidthView;
import com.ralrevex.draw.EffectsContainer;
import com.ralrevex.fingerpaintfree.R;

public class EffectsDialogAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    private ExpandableListView mExpandableListView;
    private Paint mPaint;
    /**
     * Index of the group whose effect is on the Paint; it picks the radio image and decides
     * whether an expand keeps the existing values or uses defaults.
     */
    private int mChosenPosition = 0;
    /**
     * One group per entry; positions 0, 5 and 6 are handled specially throughout, so the array
     * order must match that branching.
     */
    private String[] mEffects;
    private StrokeWidthView mStrokeWidthView;

    public EffectsDialogAdapter(Context context, ExpandableListView expandableListView,
            StrokeWidthView strokeWidthView) {
        mContext = context;
        mExpandableListView = expandableListView;
        mEffects = context.getResources().getStringArray(R.array.effects);
        mStrokeWidthView = strokeWidthView;
    }

    /**
     * Must be called before the list is shown or a group expands, because onGroupExpanded and
     * getChildView dereference mPaint without a null check.
     */
    public void setPaint(Paint paint) {
        mPaint = paint;
        mChosenPosition = getSelectedPosition(mPaint);
    }

    /**
     * A path effect is checked before a mask filter, and whichever is present must implement
     * EffectsSetterInterface for the cast to succeed; a Paint with neither maps to group 0.
     */
    private int getSelectedPosition(Paint paint) {
        int result = 0;
        if (paint.getPathEffect() != null) {
            result = ((EffectsContainer.EffectsSetterInterface) paint.getPathEffect()).getPosition();
        } else if (paint.getMaskFilter() != null) {
            result = ((EffectsContainer.EffectsSetterInterface) paint.getMaskFilter()).getPosition();
        }
        return result;
    }

    /**
     * Expanding a group is how an effect gets chosen, so the Paint is rewritten here before any
     * child row reads from it.
     */
    @Override
    public void onGroupExpanded(int groupPosition) {
        if (groupPosition == 0) {
            mPaint.setMaskFilter(null);
            mPaint.setPathEffect(null);
        } else if (groupPosition == 5) {
            mPaint.setMaskFilter(null);
            // Re-expanding the selected group rebuilds the dashed path from its own intervals,
            // converted with pixelsToDp before being handed back to getDashedPath; otherwise it
            // starts at 10 and 15.
            if (mChosenPosition == groupPosition) {
                int filledInterval =
                        (int) StrokeWidthView.Converter.pixelsToDp(((EffectsContainer.DashedPath) mPaint.getPathEffect())
                                .getFilledInterval(), mContext);
                int emptyInterval =
                        (int) StrokeWidthView.Converter.pixelsToDp(((EffectsContainer.DashedPath) mPaint.getPathEffect())
                                .getEmptyInterval(), mContext);
                mPaint.setPathEffect(EffectsContainer.getDashedPath(filledInterval, emptyInterval, mContext));
            } else {
                mPaint.setPathEffect(EffectsContainer.getDashedPath(10, 15, mContext));
            }
        } else if (groupPosition == 6) {
            mPaint.setPathEffect(null);
            if (mChosenPosition == groupPosition) {
                int radius =
                        (int) StrokeWidthView.Converter.pixelsToDp(((EffectsContainer.Emboss) mPaint.getMaskFilter())
                                .getRadius(), mContext);
                mPaint.setMaskFilter(EffectsContainer.getEmboss(radius, mContext));
            } else {
                mPaint.setMaskFilter(EffectsContainer.getEmboss(3, mContext));
            }
        } else {
            mPaint.setPathEffect(null);
            // All remaining groups build a Blur, with the group position passed on as getBlur's
            // first argument; a fresh choice starts with radius 10.
            if (mChosenPosition == groupPosition) {
                int radius =
                        (int) StrokeWidthView.Converter.pixelsToDp(((EffectsContainer.Blur) mPaint.getMaskFilter())
                                .getRadius(), mContext);
                mPaint.setMaskFilter(EffectsContainer.getBlur(groupPosition, radius, mContext));
            } else {
                mPaint.setMaskFilter(EffectsContainer.getBlur(groupPosition, 10, mContext));
            }
        }

        mStrokeWidthView.setPaint(mPaint);

        // Set only after the branches above, since they compare the new group against the previous
        // choice.
        mChosenPosition = groupPosition;

        // Collapsing every other group keeps at most one group open, so only one effect's sliders
        // are ever visible.
        int len = getGroupCount();
        for (int i = 0; i < len; i++) {
            if (i != groupPosition) {
                mExpandableListView.collapseGroup(i);
            }
        }

        // Redraws the group rows so the radio images follow the new mChosenPosition.
        notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Every child of a group maps to the group's title; the child rows get their content from
        // the Paint instead.
        return mEffects[groupPosition];
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * The casts below assume onGroupExpanded has already installed this group's effect type on the
     * Paint. Group 5 shows two rows (filled and empty interval) and the other groups show one
     * radius row. Each row shows the current value and rewrites the effect as its seek bar moves.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {

        LayoutInflater infalInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = infalInflater.inflate(R.layout.effects_listview_item_child, null);

        final TextView title = (TextView) convertView.findViewById(R.id.title);
        final TextView value = (TextView) convertView.findViewById(R.id.value);

        SeekBar seekBar = (SeekBar) convertView.findViewById(R.id.seekBar);
        // Dash intervals go up to 50, emboss radius up to 10 and blur radius up to 25.
        if (groupPosition == 5) {
            seekBar.setMax(50);
            if (childPosition == 0) {
                int progress =
                        (int) StrokeWidthView.Converter.pixelsToDp(((EffectsContainer.DashedPath) mPaint.getPathEffect())
                                .getFilledInterval(), mContext);
                title.setText(R.string.size);
                value.setText(String.valueOf(progress));
                seekBar.setProgress(progress);
            } else {
                int progress =
                        (int) StrokeWidthView.Converter.pixelsToDp(((EffectsContainer.DashedPath) mPaint.getPathEffect())
                                .getEmptyInterval(), mContext);
                title.setText(R.string.interval);
                value.setText(String.valueOf(progress));
                seekBar.setProgress(progress);
            }
        } else if (groupPosition == 6) {
            seekBar.setMax(10);
            int progress =
                    (int) StrokeWidthView.Converter.pixelsToDp(((EffectsContainer.Emboss) mPaint.getMaskFilter())
                            .getRadius(), mContext);
            title.setText(R.string.radius);
            value.setText(String.valueOf(progress));
            seekBar.setProgress(progress);
        } else {
            seekBar.setMax(25);
            int progress =
                    (int) StrokeWidthView.Converter.pixelsToDp(((EffectsContainer.Blur) mPaint.getMaskFilter())
                            .getRadius(), mContext);
            title.setText(R.string.radius);
            value.setText(String.valueOf(progress));
            seekBar.setProgress(progress);
        }
        // The listener captures groupPosition and childPosition, so each row edits only its own
        // value.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (groupPosition == 5) {
                    if (childPosition == 0) {
                        // The other interval is read back from the Paint so that it stays as it
                        // is. For example, with an empty interval of 15, dragging this bar to 20
                        // gives a 20 filled, 15 empty dash.
                        int interval =
                                (int) StrokeWidthView.Converter.pixelsToDp(((EffectsContainer.DashedPath) mPaint
                                        .getPathEffect()).getEmptyInterval(), mContext);
                        mPaint.setMaskFilter(null);
                        // A progress of 0 is raised to 1, so neither dash interval ever reaches
                        // zero.
                        if (progress < 1) {
                            mPaint.setPathEffect(EffectsContainer.getDashedPath(1, interval, mContext));
                        } else {
                            mPaint.setPathEffect(EffectsContainer.getDashedPath(progress, interval, mContext));
                        }
                    } else {
                        int interval =
                                (int) StrokeWidthView.Converter.pixelsToDp(((EffectsContainer.DashedPath) mPaint
                                        .getPathEffect()).getFilledInterval(), mContext);
                        mPaint.setMaskFilter(null);
                        if (progress < 1) {
                            mPaint.setPathEffect(EffectsContainer.getDashedPath(interval, 1, mContext));
                        } else {
                            mPaint.setPathEffect(EffectsContainer.getDashedPath(interval, progress, mContext));
                        }
                    }
                } else if (groupPosition == 6) {
                    mPaint.setMaskFilter(EffectsContainer.getEmboss(progress, mContext));
                    mPaint.setPathEffect(null);
                } else {
                    mPaint.setMaskFilter(EffectsContainer.getBlur(groupPosition, progress, mContext));
                    mPaint.setPathEffect(null);
                }
                // The preview already holds mPaint, so a redraw is enough to show the replaced
                // effect.
                mStrokeWidthView.invalidate();
                value.setText(String.valueOf(progress));
            }
        });

        mStrokeWidthView.setPaint(mPaint);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Group 5 has two sliders, group 0 (no effect) has none, and every other group has one.
        if (groupPosition == 5) {
            return 2;
        } else {
            if (groupPosition == 0) {
                return 0;
            }
            return 1;
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mEffects[groupPosition];
    }

    @Override
    public int getGroupCount() {
        return mEffects.length;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Recycled rows keep their child views in a ViewHolder tag, so findViewById runs only when a
     * row is first inflated.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater infalInflater =
                    (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.effects_listview_item, null);

            viewHolder = new ViewHolder();
            viewHolder.radioButton = (ImageView) convertView.findViewById(R.id.radioImageView);
            viewHolder.verticalDivider = (ImageView) convertView.findViewById(R.id.verticalDivider);
            viewHolder.title = (TextView) convertView.findViewById(R.id.textView);
            viewHolder.settingsButton = (ImageView) convertView.findViewById(R.id.settingsImageView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Group 0 has nothing to tune, so its divider and settings button are hidden; the else
        // branch must restore them because recycled rows may come from group 0.
        if (groupPosition == 0) {
            viewHolder.verticalDivider.setVisibility(View.GONE);
            viewHolder.settingsButton.setVisibility(View.GONE);
        } else {
            viewHolder.verticalDivider.setVisibility(View.VISIBLE);
            viewHolder.settingsButton.setVisibility(View.VISIBLE);
        }
        viewHolder.title.setText(mEffects[groupPosition]);
        // An expanded group shows the accept icon in place of the settings icon.
        if (isExpanded) {
            viewHolder.settingsButton.setImageResource(R.drawable.ic_effects_listview_accept);
        } else {
            viewHolder.settingsButton.setImageResource(R.drawable.ic_effects_listview_settings);
        }

        if (groupPosition == mChosenPosition) {
            viewHolder.radioButton.setImageResource(R.drawable.radio_button_on);
        } else {
            viewHolder.radioButton.setImageResource(R.drawable.radio_button_off);
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Stable IDs hold because group IDs are simply the positions of a fixed array.
        return true;
    }

    private class ViewHolder {

        ImageView radioButton;
        ImageView verticalDivider;
        TextView title;
        ImageView settingsButton;
    }

}
