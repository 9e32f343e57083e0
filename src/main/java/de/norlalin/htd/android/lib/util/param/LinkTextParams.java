/*
 * Holds an immutable set of values for a text with one link. The Builder collects the values with
 * chained setters, and build() copies them into final fields, so later changes to the builder do
 * not alter an instance that was already built.
 */
package de.norlalin.htd.android.lib.util.param;

import androidx.annotation.ColorInt;

import de.norlalin.htd.android.lib.ui.span.ClickableTextSpan;

/**
 * A text with one clickable part, shown by ColorUtil.applyLinkText.
 */
public class LinkTextParams {

    public final String text;
    public final String clickablePart;
    @ColorInt
    public final int linkColor;
    public final ClickableTextSpan.OnLinkClickListener listener;

    public LinkTextParams(Builder builder) {
        text = builder.text;
        clickablePart = builder.clickablePart;
        linkColor = builder.linkColor;
        listener = builder.listener;
    }

    public static class Builder {
        /**
         * Text and clickable part start as empty strings, so a builder whose setters were never
         * called still yields non-null values. linkColor stays 0 and listener stays null until
         * they are set.
         */
        public String text = "";
        public String clickablePart = "";
        @ColorInt
        public int linkColor;
        public ClickableTextSpan.OnLinkClickListener listener;

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        /**
         * The part of the text that becomes the link; appended to the text when it does not occur
         * in it.
         */
        public Builder setClickablePart(String clickablePart) {
            this.clickablePart = clickablePart;
            return this;
        }

        public Builder setLinkColor(@ColorInt int linkColor) {
            this.linkColor = linkColor;
            return this;
        }

        public Builder setOnLinkClickListener(ClickableTextSpan.OnLinkClickListener listener) {
            this.listener = listener;
            return this;
        }

        public LinkTextParams build() {
            return new LinkTextParams(this);
        }
    }
}
