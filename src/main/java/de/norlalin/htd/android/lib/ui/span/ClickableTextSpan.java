/*
 * Draws its stretch of text in the given colour with an underline, and on a click passes the
 * stored text, not the clicked view, to the listener.
 */
package de.norlalin.htd.android.lib.ui.span;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

/**
 * An underlined, coloured span that reports its text when clicked. The TextView needs a
 * LinkMovementMethod for clicks to arrive.
 */
public class ClickableTextSpan extends ClickableSpan {

    public final String text;
    @ColorInt
    public final int color;
    public final OnLinkClickListener listener;

    public ClickableTextSpan(String text, @ColorInt int color, OnLinkClickListener listener) {
        this.text = text;
        this.color = color;
        this.listener = listener;
    }

    @Override
    public void onClick(@NonNull View widget) {
        // A null listener leaves the span styled but without any click behaviour.
        if (listener != null) {
            listener.onLinkClick(text);
        }
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        // The superclass call applies the default link colour and underline first; the next line
        // replaces that colour with the span's own.
        super.updateDrawState(ds);
        ds.setColor(color);
        ds.setUnderlineText(true);
    }

    public interface OnLinkClickListener {
        void onLinkClick(String text);
    }
}
