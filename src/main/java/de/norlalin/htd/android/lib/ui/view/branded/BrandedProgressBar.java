/*
 * Progress bar that colors only its indeterminate drawable with the brand color, applied once
 * after the superclass constructor has read attributes. The determinate progress drawable keeps
 * its own colors.
 */
package de.norlalin.htd.android.lib.ui.view.branded;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import androidx.annotation.ColorInt;
import androidx.core.graphics.drawable.DrawableCompat;

import de.norlalin.htd.android.lib.config.BrandConfig;

public class BrandedProgressBar extends ProgressBar {
    public BrandedProgressBar(Context context) {
        super(context);
        applyBrandedTint(context);
    }

    public BrandedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBrandedTint(context);
    }

    public BrandedProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyBrandedTint(context);
    }

    public final void applyBrandedTint(Context context) {
        setIndeterminateDrawableTint(BrandConfig.getBrandColor(context));
    }

    private void setIndeterminateDrawableTint(@ColorInt int color) {
        // Below API 21 the tint goes through a DrawableCompat wrapper, which is then unwrapped and
        // set back on the bar. From 21 on, a SRC_IN color filter keeps the drawable's shape and
        // alpha but replaces its colors with the given one.
        if(Build.VERSION.SDK_INT < 21) {
            Drawable wrappedDrawable = DrawableCompat.wrap(this.getIndeterminateDrawable());
            DrawableCompat.setTint(wrappedDrawable, color);
            this.setIndeterminateDrawable(DrawableCompat.unwrap(wrappedDrawable));
        } else {
            this.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


}
