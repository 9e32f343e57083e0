/*
 * Check box whose button drawable is tinted from the brand color at construction. Each constructor
 * runs the superclass first, then applyBrandedTint builds a two-entry list with createTintList and
 * sets it through CompoundButtonCompat.
 */
package de.norlalin.htd.android.lib.ui.view.branded;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import de.norlalin.htd.android.lib.config.BrandConfig;
import de.norlalin.htd.android.lib.util.ColorUtil;

public class BrandedCheckBox extends AppCompatCheckBox {
    public BrandedCheckBox(Context context) {
        super(context);
        applyBrandedTint(context);
    }

    public BrandedCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBrandedTint(context);
    }

    public BrandedCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyBrandedTint(context);
    }

    public final void applyBrandedTint(Context context) {
        CompoundButtonCompat.setButtonTintList(this, createTintList(BrandConfig.getBrandColor(context)));
    }

    public final ColorStateList createTintList(@ColorInt int brandColor) {
        // The empty spec matches every state, so it must stay last. A checked box gets the brand
        // color, and any other state, including disabled, gets the color from
        // ColorUtil.deriveColor.
        int[][] states = new int[][]{
                {android.R.attr.state_checked}, // checked
                {}, // default
        };

        int[] colors = new int[]{
                brandColor,
                ColorUtil.deriveColor(brandColor)
        };

        return new ColorStateList(states, colors);
    }
}
