/*
 * Switch whose thumb takes the brand color and whose track takes the color from
 * ColorUtil.deriveColor, set once at construction after the superclass has applied its attributes.
 */
package de.norlalin.htd.android.lib.ui.view.branded;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

import de.norlalin.htd.android.lib.config.BrandConfig;
import de.norlalin.htd.android.lib.util.ColorUtil;

public class BrandedSwitch extends SwitchCompat {
    public BrandedSwitch(Context context) {
        super(context);
        applyBrandedTint(context);
    }

    public BrandedSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBrandedTint(context);
    }

    public BrandedSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyBrandedTint(context);
    }

    public final void applyBrandedTint(Context context) {
        int brandColor = BrandConfig.getBrandColor(context);
        // A color filter covers every state of the drawable, so checked and unchecked switches
        // show the same two colors.
        getTrackDrawable().setColorFilter(ColorUtil.deriveColor(brandColor), PorterDuff.Mode.SRC_IN);
        getThumbDrawable().setColorFilter(brandColor, PorterDuff.Mode.SRC_IN);
    }
}
