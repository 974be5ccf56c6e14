/*
 * Converts mask filters and path effects to and from space-separated strings whose first character
 * names the type. The encode methods write that character, a space and the values. The decode
 * methods read the first character, then cut out the values with nextSpace. Anything that is not a
 * BlurEffect, EmbossEffect or DashEffect, including null, is encoded as the NULL character alone
 * and decodes back to null.
 */
package com.valvofen.paint.projectutils;

import android.graphics.BlurMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.PathEffect;

public class StyleUtils {
	
	public static final char NORMAL = 's';
	private static final char NULL = 'w';
	private static final char BLUR = 'f';
	private static final char EMBOSS = 'g';
	private static final char DASH_PATH = 'h';
	public static final char INNER = 't';
	public static final char OUTER = 'u';
	public static final char SOLID = 'v';

	/**
	 * Encode an MaskFilter to a String value.
	 * The following model is used:
	 * [char][space][value][space]...[space][value]
	 * @param maskFilter The mask filter to be encoded.
	 * @return String representation of the mask filter.
	 */
	public static final String encodeMaskFilter(MaskFilter maskFilter){
		StringBuilder builder = new StringBuilder();
		// For example, a BlurEffect with style OUTER and radius 3.0 is encoded as "f u 3.0".
		if(maskFilter instanceof BlurEffect){
			builder.append(BLUR).append(' ');
			BlurEffect blurEffect = (BlurEffect) maskFilter;
			builder.append(blurToChar(blurEffect.getStyle())).append(' ');
			builder.append(blurEffect.getRadius());
		}
		else if(maskFilter instanceof EmbossEffect){
			builder.append(EMBOSS).append(' ');
			EmbossEffect embossEffect = (EmbossEffect) maskFilter;
			// The order is blur radius, ambient, specular, then each direction value, for example
			// "g 2.0 0.5 8.0 1.0 1.0 1.0".
			builder.append(embossEffect.getBlurRadius()).append(' ');
			builder.append(embossEffect.getAmbient()).append(' ');
			builder.append(embossEffect.getSpecular());
			float[] direction = embossEffect.getDirection();
			for (float f : direction) {
				builder.append(' ').append(f);
			}
		}
		else{
			builder.append(NULL);
		}
		return builder.toString();
	}
	
	/**
	 * Decodes an String to an MaskFilter.
	 * The following model is used:
	 * [char][space][value][space]...[space][value]
	 */
	public static final MaskFilter decodeMaskFilter(String maskData){
		MaskFilter filter = null;
		if(maskData != null){
			// A null string gives null. An unknown first character, including NULL, falls to
			// default, which also gives null.
			switch (maskData.charAt(0)) {
			case BLUR:
				// The style character is always at index 2 and the radius starts at index 4, so "f
				// u 3.0" decodes to OUTER with radius 3.0.
				BlurMaskFilter.Blur type = charToBlur(maskData.charAt(2));
				float radius = Float.valueOf(maskData.substring(4, maskData.length()));
				filter = new BlurEffect(radius, type);
				break;
			case EMBOSS:
				// Each value runs from start up to the next space. start then moves one past that
				// space, and exactly three direction values are read.
				int start = 2;
				int end = nextSpace(maskData, start);
				float blurRadius = Float.valueOf(maskData.substring(start, end));
				start = end + 1;

				end = nextSpace(maskData, start);
				float ambient = Float.valueOf(maskData.substring(start, end));
				start = end + 1;

				end = nextSpace(maskData, start);
				float specular = Float.valueOf(maskData.substring(start, end));

				float[] direction = new float[3];
				start = end + 1;
				end = nextSpace(maskData, start);
				direction[0] = Float.valueOf(maskData.substring(start, end));
				start = end + 1;

				end = nextSpace(maskData, start);
				direction[1] = Float.valueOf(maskData.substring(start, end));
				start = end + 1;

				end = nextSpace(maskData, start);
				direction[2] = Float.valueOf(maskData.substring(start, end));

				// The constructor takes direction first, so its argument order differs from the
				// order in the string.
				filter = new EmbossEffect(direction, ambient, specular, blurRadius);
				break;
			default:
				break;
			}
		}
		return filter;
	}

	/**
	 * Encode an PathEffect to a String value.
	 * The following model is used:
	 * [char][space][float][space]...[space][float]
	 * @param pathEffect The path effect to be encoded.
	 * @return String representation of the path effect.
	 */
	public static final String encodePathEffect(PathEffect pathEffect){
		StringBuilder builder = new StringBuilder();
		if(pathEffect instanceof DashEffect){
			// For example, intervals {10, 5} with phase 0 are encoded as "h 10.0 5.0 0.0"; only
			// the first two intervals are written.
			builder.append(DASH_PATH).append(' ');
			DashEffect dashEffect = (DashEffect) pathEffect;
			float[] intervals = dashEffect.getIntervals();
			builder.append(intervals[0]).append(' ');
			builder.append(intervals[1]).append(' ');
			builder.append(dashEffect.getPhase());
		}
		else{
			builder.append(NULL);
		}
		return builder.toString();
	}
	
	/**
	 * Decodes an String to an PathEffect.
	 * The following model is used:
	 * [char][space][float][space]...[space][float]
	 */
	public static final PathEffect decodePathEffect(String pathEffect){
		PathEffect effect = null;
		if(pathEffect != null){
			switch (pathEffect.charAt(0)) {
			case DASH_PATH:
				float[] intervals = new float[2];
				int start = 2;
				int end = nextSpace(pathEffect, start);
				intervals[0] = Float.valueOf(pathEffect.substring(start, end));
				start = end + 1;
				end = nextSpace(pathEffect, start);
				intervals[1] = Float.valueOf(pathEffect.substring(start, end));
				start = end + 1;
				end = nextSpace(pathEffect, start);
				float phase = Float.valueOf(pathEffect.substring(start, end));
				effect = new DashEffect(intervals, phase);
				break;

			default:
				break;
			}
		}
		return effect;
	}
	
	/**
	 * Returns the index of the first space at or after start, or the string length if there is
	 * none, so the last value runs to the end of the string.
	 */
	private static int nextSpace(String source, int start){
		int length = source.length();
		for (int i = start; i < length; i++) {
			if(' ' == source.charAt(i)){
				return i;
			}
		}
		return length;
	}
	
	private static BlurMaskFilter.Blur charToBlur(char c){
		// Any character that is not INNER, OUTER or SOLID decodes to NORMAL.
		switch (c) {
		case INNER:
			return BlurMaskFilter.Blur.INNER;
		case OUTER:
			return BlurMaskFilter.Blur.OUTER;
		case SOLID:
			return BlurMaskFilter.Blur.SOLID;
		case NORMAL:
		default:
			return BlurMaskFilter.Blur.NORMAL;
		}
	}
	
	private static char blurToChar(BlurMaskFilter.Blur blur){
		switch (blur) {
		case INNER:
			return INNER;
		case OUTER:
			return OUTER;
		case SOLID:
			return SOLID;
		case NORMAL:
		default:
			return NORMAL;
		}
	}
}
