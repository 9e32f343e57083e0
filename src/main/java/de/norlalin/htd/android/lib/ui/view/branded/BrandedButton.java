/*
 * Button that tints its background from the brand color as soon as it is built. Each constructor
 * lets the superclass apply attributes and style first. applyBrandedTint then reads the color from
 * BrandConfig and passes it to setBrandedBackgroundTint, which builds a three-state list with
 * createTintList and applies it through ColorUtil.
 */
package de.norlalin.htd.android.lib.ui.view.branded;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.BrandConfig;
import de.norlalin.htd.android.lib.util.ColorUtil;

public class BrandedButton extends AppCompatButton {
    public BrandedButton(Context context) {
        super(context);
        applyBrandedTint(context);
    }

    public BrandedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBrandedTint(context);
    }

    public BrandedButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyBrandedTint(context);
    }

    public final void applyBrandedTint(Context context) {
        setBrandedBackgroundTint(BrandConfig.getBrandColor(context));
    }
    
    /**
     * Not final and called from every constructor, so an override runs before any subclass field
     * is set.
     */
    public void setBrandedBackgroundTint(@ColorInt int brandColor) {
        ColorUtil.setBackgroundTint(this, createTintList(brandColor));
    }
    
    /**
     * A ColorStateList uses the first entry whose states all match. A pressed button gets the
     * derived color, an enabled one the brand color, and a disabled one the almost_white resource
     * color.
     */
    public final ColorStateList createTintList(@ColorInt int brandColor) {
        // The pressed state comes first, otherwise the enabled entry would always match
        int[][] states = new int[][]{
                {android.R.attr.state_pressed},
                {android.R.attr.state_enabled},
                {-android.R.attr.state_enabled}
        };

        int[] colors = new int[]{
                ColorUtil.deriveColor(brandColor),
                brandColor, ContextCompat.getColor(getContext(),R.color.almost_white)
        };

        return new ColorStateList(states, colors);
    }    
}
