/*
 * Builds the brush effects offered by a picker from a list position and sizes given in dp, and
 * maps a Paint back to the picker position whose effect it carries. Sizes are converted from dp to
 * pixels before the effect objects are created.
 */
package com.valvofen.paint.projectutils;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;

import com.valvofen.paint.utils.Utils;

public class EffectsUtils {

    public static BlurEffect getBlurByPosition(int position, int radius, Context context) {
        radius = Utils.dpToPixels(radius, context);

        // BlurMaskFilter needs a positive radius, so a conversion that rounds to 0 is raised to
        // 1px.
        if (radius < 1) {
            radius = 1;
        }

        BlurEffect effect;

        switch (position) {
            case 0:
            // Position 0 and every unlisted position, such as 4, produce OUTER.
            default:
                effect = new BlurEffect(radius, BlurMaskFilter.Blur.OUTER);
                break;

            case 1:
                effect = new BlurEffect(radius, BlurMaskFilter.Blur.NORMAL);
                break;

            case 2:
                effect = new BlurEffect(radius, BlurMaskFilter.Blur.SOLID);
                break;

            case 3:
                effect = new BlurEffect(radius, BlurMaskFilter.Blur.INNER);
                break;
        }

        return effect;
    }

    public static DashEffect getDashedPath(int stroke, int distance, Context context) {
        stroke = Utils.dpToPixels(stroke, context);
        distance = Utils.dpToPixels(distance, context);

        // stroke is the dash length and distance is the gap after it, starting at phase 0.
        return new DashEffect(new float[] {stroke, distance}, 0);
    }

    public static EmbossEffect getEmboss(float radius, Context context) {
        radius = Utils.dpToPixels(radius, context);

        // Light comes from direction (1, 1, 1), with ambient 0.4 and specular 6.
        return new EmbossEffect(new float[]{1, 1, 1}, 0.4f, 6, radius);
    }

    /**
     * Any path effect gives 5, and it is checked first, so a paint with both a dash and a mask
     * reports 5. Blur styles give 1 to 4, with OUTER giving 4, and emboss gives 6. A null paint,
     * no effect, or a mask filter other than BlurEffect or EmbossEffect gives 0.
     */
    public static int getSelectedPositionByPaint(Paint paint) {
        if (paint != null) {
            if (paint.getPathEffect() != null) {
                return 5;
            } else {
                MaskFilter filter = paint.getMaskFilter();

                if (filter != null) {
                    if (filter instanceof BlurEffect) {
                        BlurMaskFilter.Blur blur = ((BlurEffect) filter).getStyle();

                        switch (blur) {
                            case INNER:
                                return 3;
                            case NORMAL:
                                return 1;
                            case SOLID:
                                return 2;
                            case OUTER:
                                return 4;
                        }
                    } else if (filter instanceof EmbossEffect) {
                        return 6;
                    }
                }
            }
        }

        return 0;
    }
}
