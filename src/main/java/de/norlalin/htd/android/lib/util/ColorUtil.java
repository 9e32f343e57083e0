package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.text.HtmlCompat;
import androidx.core.view.ViewCompat;

import de.norlalin.htd.android.lib.ui.span.ClickableTextSpan;
import de.norlalin.htd.android.lib.util.param.LinkTextParams;

/**
 * Colour, size and styled-text helpers for views.
 */
public final class ColorUtil {

    /**
     * How much deriveColor darkens (or, for very dark colours, lightens) a colour.
     */
    public static final float SHADE_FACTOR = 0.8f;

    private ColorUtil() {
    }

    /**
     * The pressed shade of a colour: 20 % darker, or 20 % lighter when the colour is almost
     * black. Alpha is kept.
     */
    @ColorInt
    public static int deriveColor(@ColorInt int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        if (hsv[2] < 0.2f) {
            hsv[2] = Math.min(1f, hsv[2] / SHADE_FACTOR + 0.2f);
        } else {
            hsv[2] = hsv[2] * SHADE_FACTOR;
        }
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    public static void setBackgroundTint(View view, ColorStateList tint) {
        ViewCompat.setBackgroundTintList(view, tint);
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Text with simple HTML markup (bold, line breaks, links) as styled text.
     */
    public static Spanned toSpanned(String html) {
        return HtmlCompat.fromHtml(html == null ? "" : html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Shows the text with its clickable part as a coloured, underlined link.
     */
    public static void applyLinkText(TextView view, LinkTextParams params) {
        String text = params.text == null ? "" : params.text;
        String part = params.clickablePart == null ? "" : params.clickablePart;
        int start = text.indexOf(part);
        if (start < 0) {
            start = text.length() + 1;
            text = text + " " + part;
        }
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ClickableTextSpan(part, params.linkColor, params.listener), start,
                start + part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(spannable);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
