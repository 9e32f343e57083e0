/*
 * Looks up the brand colour resource and applies it to views. Text views get it as their text
 * colour, any other view gets it as its background, and a null view is ignored.
 */
package de.norlalin.htd.android.lib.config;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import de.norlalin.htd.android.lib.R;

/**
 * The brand's colour and labels, taken from the resources (colour "brand").
 */
public final class BrandConfig {

    private BrandConfig() {
    }

    @ColorInt
    public static int getBrandColor(Context context) {
        return ContextCompat.getColor(context, R.color.brand);
    }

    /**
     * Text in the brand colour; other views get it as background.
     */
    public static void applyBrandColor(Context context, View view) {
        // TextView is checked first because a TextView is also a View; reversing the checks would
        // colour its background instead of its text.
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(getBrandColor(context));
        } else if (view != null) {
            view.setBackgroundColor(getBrandColor(context));
        }
    }

    public static void applyBrandBackground(Context context, View view) {
        if (view != null) {
            view.setBackgroundColor(getBrandColor(context));
        }
    }

    /**
     * The buy button label comes from a fixed string resource.
     */
    public static String getBuyButtonLabel(Context context) {
        return context.getString(R.string.htd_command_buy);
    }
}
