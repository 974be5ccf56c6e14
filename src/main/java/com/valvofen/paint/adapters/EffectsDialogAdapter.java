/*
 * Feeds an expandable list of paint effects whose group index picks the effect: 0 clears all
 * effects and has no children, 5 is a dash with two children (size and interval), 6 is emboss, and
 * every other index is a blur variant, each with one child. Expanding a group writes its effect
 * into the stroke preview's own Paint, marks it chosen and collapses the other groups. Each child
 * row of the chosen group gets a seek bar whose listener rebuilds the effect on that Paint as it
 * moves. Effect values live in the Paint in pixels, so they are converted back to dp, rounded and
 * clamped wherever they are shown or reused.
 */
package com.valvofen.paint.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.valvofen.paint.drawables.EffectsListChildBackground;
import com.valvofen.paint.projectutils.BlurEffect;
import com.valvofen.paint.projectutils.DashEffect;
import com.valvofen.paint.projectutils.EffectsUtils;
import com.valvofen.paint.projectutils.EmbossEffect;
import com.valvofen.paint.utils.Utils;
import com.valvofen.paint.views.AppSeekBar;
import com.valvofen.paint.views.StrokeView;
import com.ralrevex.fingerpaintfree.R;

public class EffectsDialogAdapter extends BaseExpandableListAdapter {

    /**
     * Holds one child row's views plus the group and child it edits; getChildView sets those two
     * positions before attaching the listener, which reads them on every change.
     */
    static class ChildViewHolder {
        public LinearLayout root;
        public EffectsListChildBackground rootBackground;
        public TextView title;
        public TextView value;
        public AppSeekBar seekBar;
        public int groupPosition;
        public int childPosition;

        StrokeView mStrokeView;

        public ChildViewHolder(StrokeView strokeView) {
            mStrokeView = strokeView;
        }

        public AppSeekBar.SeekBarListener seekBarListener = new AppSeekBar.SeekBarListener() {

            // Rebuilds the effect from the new progress: group 5 replaces one dash interval, group
            // 6 sets the emboss radius and other groups set a blur, then the preview is redrawn
            // and the label updated.
            @Override
            public void onProgressChanged(int progress) {
                Context context = mStrokeView.getContext();
                Paint paint = mStrokeView.getPaint();
                switch (groupPosition) {
                    case 5:
                        // The interval not being edited is kept: it is stored in pixels, converted
                        // to dp and rounded by adding 0.5 before truncating, so 14.6 dp gives 15,
                        // and progress 20 on child 0 then calls getDashedPath(20, 15).
                        float intervals[] = ((DashEffect) paint
                                .getPathEffect()).getIntervals();
                        // Dash and mask-filter effects are never combined here; each branch clears
                        // the other kind.
                        paint.setMaskFilter(null);
                        if (childPosition == 0) {
                            int interval = (int) (Utils.pixelsToDp(
                                    intervals[1], context) + 0.5f);

                            paint.setPathEffect(EffectsUtils.getDashedPath(
                                    normalizePathEffectValue(progress),
                                    normalizePathEffectValue(interval),
                                    context));
                        } else {
                            int stroke = (int) (Utils.pixelsToDp(
                                    intervals[0], context) + 0.5f);

                            paint.setPathEffect(EffectsUtils.getDashedPath(
                                    normalizePathEffectValue(stroke),
                                    normalizePathEffectValue(progress),
                                    context));
                        }
                        break;
                    case 6:
                        paint.setMaskFilter(EffectsUtils.getEmboss(
                                progress, context));
                        paint.setPathEffect(null);
                        break;
                    default:
                        // Any group other than 5 and 6 is a blur whose kind is chosen by its group
                        // index.
                        paint.setMaskFilter(EffectsUtils.getBlurByPosition(
                                groupPosition, progress, context));
                        paint.setPathEffect(null);
                        break;
                }
                mStrokeView.invalidate();
                if (value != null) {
                    value.setText(String.valueOf(progress));
                }
            }
        };
    }

    private static class GroupViewHolder {
        public ImageView radioButton;
        public ImageView verticalDivider;
        public TextView title;
        public ViewSwitcher buttonSwitcher;
        public View horizontalDivider;
    }

    private String[] mEffects;
    /**
     * Index of the effect currently on the paint, 0 meaning none; it drives the radio icons and
     * decides which group's children get live seek bars.
     */
    private int mChosenPosition = 0;
    /**
     * These three fields let getGroupView animate the button switcher once for the group that just
     * expanded or collapsed; -1 means no such group.
     */
    private int mLastExpandedGroup = -1;
    private int mLastCollapsedGroup = -1;
    private boolean mLastExpandedGroupAnimated = false;
    private StrokeView mStrokeView;
    /**
     * The same Paint object the stroke view draws with, so every change here shows after its next
     * invalidate.
     */
    private Paint mPaint;
    private ExpandableListView mExpandableListView;
    private Context mContext;
    private LayoutInflater mLayoutInflater;

    public EffectsDialogAdapter(Context context,
                                ExpandableListView expandableListView,
                                StrokeView paintView) {
        mContext = context;
        mExpandableListView = expandableListView;
        // The group count and titles come from this array; indices 0, 5 and 6 have fixed meanings
        // in the code below.
        mEffects = context.getResources().getStringArray(R.array.effects);
        mStrokeView = paintView;
        mPaint = mStrokeView.getPaint();
        mLayoutInflater = LayoutInflater.from(context);
    }

    public int getChosenPosition() {
        return mChosenPosition;
    }

    public void notifyPaintStyleChanged() {
        // Derives the chosen group from the effects already on the paint, then rebinds rows so
        // radio icons and seek bars follow it.
        mChosenPosition = EffectsUtils.getSelectedPositionByPaint(mPaint);
        notifyDataSetChanged();
    }

    /*
     * Paint effects
     */
    public void onGroupExpanded(int groupId) {
        // Expanding a group selects its effect; re-expanding the chosen group reads its current
        // value back and clamps it, while a new choice gets a default (dash 10 and space 15,
        // emboss 3, blur 10).
        mLastExpandedGroup = groupId;
        mLastExpandedGroupAnimated = false;
        switch (groupId) {
            case 0:
                mPaint.setMaskFilter(null);
                mPaint.setPathEffect(null);
                break;
            case 5:
                mPaint.setMaskFilter(null);
                // The DashEffect cast holds because group 5 becomes chosen only after this method
                // has put a dash on the paint.
                if (mChosenPosition == groupId) {
                    float intervals[] = ((DashEffect) mPaint.getPathEffect())
                            .getIntervals();
                    int dash = (int) (Utils.pixelsToDp(intervals[0],
                            mContext) + 0.5f);
                    int space = (int) (Utils.pixelsToDp(intervals[1],
                            mContext) + 0.5f);
                    mPaint.setPathEffect(EffectsUtils.getDashedPath(
                            normalizePathEffectValue(dash),
                            normalizePathEffectValue(space), mContext));
                } else {
                    mPaint.setPathEffect(EffectsUtils.getDashedPath(10, 15, mContext));
                }
                break;
            case 6:
                mPaint.setPathEffect(null);
                if (mChosenPosition == groupId) {
                    int radius = (int) (Utils.pixelsToDp(((EmbossEffect) mPaint
                            .getMaskFilter()).getBlurRadius(), mContext) + 0.5f);
                    mPaint.setMaskFilter(EffectsUtils.getEmboss(
                            normalizeEmbossValue(radius), mContext));
                } else {
                    mPaint.setMaskFilter(EffectsUtils.getEmboss(3f, mContext));
                }
                break;
            default:
                mPaint.setPathEffect(null);
                if (mChosenPosition == groupId) {
                    int radius = (int) (Utils.pixelsToDp(((BlurEffect) mPaint
                            .getMaskFilter()).getRadius(), mContext) + 0.5f);
                    mPaint.setMaskFilter(EffectsUtils.getBlurByPosition(groupId,
                            normalizeBlurValue(radius), mContext));
                } else {
                    mPaint.setMaskFilter(EffectsUtils.getBlurByPosition(groupId, 10, mContext));
                }
                break;
        }
        // Updated only after the switch, because each branch compares against the previous choice.
        mChosenPosition = groupId;
        collapseGroups(groupId);
        mStrokeView.invalidate();
    }

    public void onGroupCollapsed(int groupPosition) {
        // Remembered so getGroupView can animate this group's switcher back just once.
        mLastCollapsedGroup = groupPosition;
    }

    /**
     * Collapses every expanded group except dontCollapse, leaving at most one group open.
     */
    public void collapseGroups(int dontCollapse) {
        for (int i = 0, count = getGroupCount(); i < count; i++) {
            if (i != dontCollapse && mExpandableListView.isGroupExpanded(i)) {
                mExpandableListView.collapseGroup(i);
            }
        }
    }

    @Override
    @SuppressLint("InflateParams")
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        ChildViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(
                    R.layout.effects_listview_item_child, parent, false);

            holder = new ChildViewHolder(mStrokeView);
            holder.root = (LinearLayout) convertView;
            holder.rootBackground = new EffectsListChildBackground(mContext);
            Utils.setBackground(convertView, holder.rootBackground);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.value = (TextView) convertView.findViewById(R.id.value);
            holder.seekBar = (AppSeekBar) convertView.findViewById(R.id.seekbar);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }
        // Layout per row: group 6 and the first dash row get a top shadow and 10 dp top padding,
        // the second dash row only a bottom shadow, other groups both shadows and the padding.
        int padding = 0;
        if (groupPosition == 6) {
            holder.rootBackground.setTopShadowEnabled(true);
            holder.rootBackground.setBottomShadowEnabled(false);
            padding = Utils.dpToPixels(10f, mContext);
        } else if (groupPosition == 5) {
            if (childPosition == 0) {
                holder.rootBackground.setTopShadowEnabled(true);
                holder.rootBackground.setBottomShadowEnabled(false);
                padding = Utils.dpToPixels(10f, mContext);
            } else {
                holder.rootBackground.setTopShadowEnabled(false);
                holder.rootBackground.setBottomShadowEnabled(true);
            }
        } else {
            holder.rootBackground.setTopShadowEnabled(true);
            holder.rootBackground.setBottomShadowEnabled(true);
            padding = Utils.dpToPixels(10f, mContext);
        }

        holder.root.setPadding(0, padding, 0, 0);
        // The listener is detached first so the programmatic setMinProgress and setProgress calls
        // below cannot rewrite the paint; it stays detached on rows of groups that are not chosen.
        holder.seekBar.setSeekBarListener(null);
        // Only the chosen group's children show live values, since only its effect is on the
        // paint.
        if (mChosenPosition == groupPosition) {
            holder.groupPosition = mChosenPosition;
            holder.childPosition = childPosition;
            holder.seekBar.setMinProgress(1);
            switch (groupPosition) {
                case 5:
                    // Dash rows use a 1..50 bar; the value shown and set is first rounded from
                    // pixels and clamped to 1..100.
                    holder.seekBar.setMaxProgress(50);
                    DashEffect effect = (DashEffect) mPaint
                            .getPathEffect();
                    float intervals[] = effect.getIntervals();
                    if (childPosition == 0) {
                        int dash = (int) (Utils.pixelsToDp(intervals[0], mContext) + 0.5f);
                        dash = normalizePathEffectValue(dash);
                        Utils.setTextUpperCase(holder.title, R.string.size);
                        holder.value.setText(String.valueOf(dash));
                        holder.seekBar.setProgress(dash);
                    } else {
                        int space = (int) (Utils.pixelsToDp(intervals[1], mContext) + 0.5f);
                        space = normalizePathEffectValue(space);
                        Utils.setTextUpperCase(holder.title, R.string.interval);
                        holder.value.setText(String.valueOf(space));
                        holder.seekBar.setProgress(space);
                    }
                    break;
                case 6:
                    holder.seekBar.setMaxProgress(10);
                    int radius = (int) (Utils.pixelsToDp(((EmbossEffect) mPaint
                            .getMaskFilter()).getBlurRadius(), mContext) + 0.5f);
                    radius = normalizeEmbossValue(radius);
                    Utils.setTextUpperCase(holder.title, R.string.radius);
                    holder.value.setText(String.valueOf(radius));
                    holder.seekBar.setProgress(radius);
                    break;
                default:
                    holder.seekBar.setMaxProgress(25);
                    // Blur values are clamped to 1..25, matching this bar's 25 maximum.
                    radius = (int) (Utils.pixelsToDp(((BlurEffect) mPaint
                            .getMaskFilter()).getRadius(), mContext) + 0.5f);
                    radius = normalizeBlurValue(radius);
                    Utils.setTextUpperCase(holder.title, R.string.radius);
                    holder.value.setText(String.valueOf(radius));
                    holder.seekBar.setProgress(radius);
                    break;
            }
            holder.seekBar.setSeekBarListener(holder.seekBarListener);
        }
        // Redraws the preview so it matches the values just bound.
        mStrokeView.invalidate();
        return convertView;
    }

    /**
     * Clamps to 1..100: 0 becomes 1, 130 becomes 100, 40 stays 40.
     */
    static int normalizePathEffectValue(int value) {
        return Math.min(100, Math.max(1, value));
    }

    /**
     * Clamps a blur radius to 1..25.
     */
    private static int normalizeBlurValue(int value) {
        return Math.min(25, Math.max(1, value));
    }

    /**
     * Clamps an emboss radius to 1..10.
     */
    private static int normalizeEmbossValue(int value) {
        return Math.min(10, Math.max(1, value));
    }

    @Override
    @SuppressLint("InflateParams")
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        GroupViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.effects_listview_item, parent, false);
            holder = new GroupViewHolder();
            holder.radioButton = (ImageView) convertView.findViewById(R.id.radioImageView);
            holder.verticalDivider = (ImageView) convertView.findViewById(R.id.verticalDivider);
            holder.title = (TextView) convertView.findViewById(R.id.textView);
            holder.buttonSwitcher = (ViewSwitcher) convertView.findViewById(R.
                    id.button_switcher);
            holder.horizontalDivider = convertView.findViewById(R.id.divider);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        // Group 0 has no children, so it shows neither the expand switcher nor its divider.
        if (groupPosition == 0) {
            holder.verticalDivider.setVisibility(View.GONE);
            holder.buttonSwitcher.setVisibility(View.GONE);
        } else {
            holder.verticalDivider.setVisibility(View.VISIBLE);
            holder.buttonSwitcher.setVisibility(View.VISIBLE);
        }
        holder.title.setText(mEffects[groupPosition]);

        if (isExpanded) {
            // Only the group that just expanded animates, and only once; later rebinds of the same
            // expanded row switch without animation.
            if (mLastExpandedGroup == groupPosition
                    && mLastExpandedGroupAnimated == false) {
                holder.buttonSwitcher.setDisplayedChild(1);
                mLastExpandedGroupAnimated = true;
            } else {
                Utils.setDisplayedChildNoAnimation(holder.buttonSwitcher, 1);
            }
        } else {
            // Animates the collapse only when the collapsed group is also the last expanded one,
            // then resets the marker so rebinds do not animate again; groups closed by
            // collapseGroups switch instantly.
            if (mLastCollapsedGroup == groupPosition
                    && mLastExpandedGroup == mLastCollapsedGroup) {
                holder.buttonSwitcher.setDisplayedChild(0);
                mLastCollapsedGroup = -1;
            } else {
                Utils.setDisplayedChildNoAnimation(holder.buttonSwitcher, 0);
            }
        }

        // Parsed as (isExpanded && groupPosition != 0) || groupPosition == 6, so group 6 never
        // shows the divider and other groups hide it while expanded.
        if (isExpanded && groupPosition != 0 || groupPosition == 6) {
            holder.horizontalDivider.setVisibility(View.GONE);
        } else {
            holder.horizontalDivider.setVisibility(View.VISIBLE);
        }

        if (groupPosition == mChosenPosition) {
            holder.radioButton.setImageResource(R.drawable.ic_radio_on);
        } else {
            holder.radioButton.setImageResource(R.drawable.ic_radio_off);
        }

        return convertView;
    }

    @Override
    public int getGroupCount() {
        return mEffects.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Group 5 has two children (size and interval), group 0 none, every other group one.
        return groupPosition == 5 ? 2 : groupPosition == 0 ? 0 : 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mEffects[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // A child's data is its group's title.
        return mEffects[groupPosition];
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are positions within their group, so 0 or 1.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
