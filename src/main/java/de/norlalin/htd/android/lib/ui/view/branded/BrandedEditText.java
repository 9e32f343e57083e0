/*
 * Edit text tinted from the brand color at construction. setBrandedBackgroundTint builds one state
 * list with createTintList and uses it for both the background tint and the hint text color, so
 * the two always change together.
 */
package de.norlalin.htd.android.lib.ui.view.branded;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatEditText;

import de.norlalin.htd.android.lib.config.BrandConfig;
import de.norlalin.htd.android.lib.util.ColorUtil;

public class BrandedEditText extends AppCompatEditText {
    public BrandedEditText(Context context) {
        super(context);
        applyBrandedTint(context);
    }

    public BrandedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBrandedTint(context);
    }

    public BrandedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyBrandedTint(context);
    }

    public final void applyBrandedTint(Context context) {
        setBrandedBackgroundTint(BrandConfig.getBrandColor(context));
    }

    public void setBrandedBackgroundTint(@ColorInt int brandColor) {
        ColorStateList colorList = createTintList(brandColor);
        ColorUtil.setBackgroundTint(this, colorList);
        setHintTextColor(colorList);
    }

    public final ColorStateList createTintList(@ColorInt int brandColor) {
        // An entry matches only when all its states are present, so the brand color needs pressed,
        // focused, selected and window-focused at once. Every other combination falls through to
        // the empty set and gets the derived color.
        int[][] states = new int[][]{
                EditText.PRESSED_FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SET,
                EditText.EMPTY_STATE_SET
        };

        int[] colors = new int[]{
                brandColor,
                ColorUtil.deriveColor(brandColor)
        };

        return new ColorStateList(states, colors);
    }
}
