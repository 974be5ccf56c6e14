/*
 * Factory methods convert dp sizes into Android paint effects: blur and emboss mask filters and a
 * dash path effect. Each comes wrapped in a subclass that remembers its construction values,
 * because the Android base classes give no way to read them back. Every wrapper reports a position
 * through EffectsSetterInterface and exposes its radius or intervals.
 */
package com.ralrevex.draw;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.DashPathEffect;
import android.graphics.EmbossMaskFilter;

import com.valvofen.views.StrokeWidthView;

public class EffectsContainer {

	public interface EffectsSetterInterface {
		public int getPosition();
	}

	/**
	 * maskIndex is converted from dp to pixels and clamped to at least 1, so 0 dp still gives a
	 * 1-pixel blur. position picks the style: 1 is NORMAL, 2 is SOLID, 3 is INNER, and any other
	 * value is OUTER. It is stored unchanged on the result.
	 */
	public static Blur getBlur(int position, int maskIndex, Context context) {
		int radius = StrokeWidthView.Converter.dpToPixels(maskIndex,
				context);
		if (radius < 1) {
			radius = 1;
		}
		Blur filter;
		switch (position) {
		case 1:
			filter = new Blur(radius, BlurMaskFilter.Blur.NORMAL, position);
			break;
		case 2:
			filter = new Blur(radius, BlurMaskFilter.Blur.SOLID, position);
			break;
		case 3:
			filter = new Blur(radius, BlurMaskFilter.Blur.INNER, position);
			break;
		default:
			filter = new Blur(radius, BlurMaskFilter.Blur.OUTER, position);
		}
		return filter;
	}

	public static DashedPath getDashedPath(int from, int to, Context context) {
		int fromPixels = StrokeWidthView.Converter.dpToPixels(from,
				context);
		int toPixels = StrokeWidthView.Converter
				.dpToPixels(to, context);

		// Both lengths are whole pixels: first the dash, then the gap. The phase is 0
		// and the position is always 5.
		return new DashedPath(new float[] { fromPixels,
				toPixels }, 0, 5);
	}

	/**
	 * Only the radius varies; it is converted from dp to pixels, while the direction, ambient,
	 * specular values and position 6 are the same for every emboss.
	 */
	public static Emboss getEmboss(float radius, Context context) {
		float radiusPixels = StrokeWidthView.Converter.dpToPixels(radius,
				context);
		return new Emboss(new float[] { 1, 1, 1 }, 0.4f, 6.0f, radiusPixels, 6);
	}

	public static class Blur extends BlurMaskFilter implements
			EffectsSetterInterface {

		private float mRadius;
		private int mPosition;

		public Blur(float radius, BlurMaskFilter.Blur style, int position) {
			super(radius, style);
			mRadius = radius;
			mPosition = position;
		}

		public float getRadius() {
			return mRadius;
		}

		@Override
		public int getPosition() {
			return mPosition;
		}

	}

	public static class DashedPath extends DashPathEffect implements
			EffectsSetterInterface {

		/**
		 * The same array passed to the constructor, holding the dash first and the gap second; the
		 * getters truncate both to int.
		 */
		private float[] mIntervals;
		private int mPosition;

		public DashedPath(float[] intervals, float phase, int position) {
			super(intervals, phase);
			mIntervals = intervals;
			mPosition = position;
		}

		public int getFilledInterval() {
			return (int) mIntervals[0];
		}

		public int getEmptyInterval() {
			return (int) mIntervals[1];
		}

		@Override
		public int getPosition() {
			return mPosition;
		}

	}

	public static class Emboss extends EmbossMaskFilter implements
			EffectsSetterInterface {

		private float mRadius;
		private int mPosition;

		public Emboss(float[] direction, float ambient, float specular,
				float radius, int position) {
			super(direction, ambient, specular, radius);
			mRadius = radius;
			mPosition = position;
		}

		public float getRadius() {
			return mRadius;
		}

		@Override
		public int getPosition() {
			return mPosition;
		}

	}

}
