/*
 * Text view that applies no brand color on its own. A caller passes a color to setBrandedTextColor
 * or setBrandedLinkTextColor, and both build the same pressed/default list through
 * createTextColorList.
 */
package de.norlalin.htd.android.lib.ui.view.branded;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatTextView;

import de.norlalin.htd.android.lib.util.ColorUtil;

public class BrandedTextView extends AppCompatTextView {
    public BrandedTextView(Context context) {
        super(context);
    }

    public BrandedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBrandedTextColor(@ColorInt int brandColor) {
        setTextColor(createTextColorList(brandColor));
    }

    public void setBrandedLinkTextColor(@ColorInt int brandColor) {
        setLinkTextColor(createTextColorList(brandColor));
    }

    public final ColorStateList createTextColorList(@ColorInt int brandColor) {
        // The pressed entry must come before the empty set, which matches every state. A pressed
        // view therefore shows the derived color, and any other state, including disabled, shows
        // the brand color itself.
        int[][] states = new int[][]{
                TextView.PRESSED_STATE_SET,
                TextView.EMPTY_STATE_SET,
        };

        int[] colors = new int[]{
                ColorUtil.deriveColor(brandColor),
                brandColor,
        };

        return new ColorStateList(states, colors);
    }
}
