/*
 * Wraps a Button and a ProgressBar inflated from view_button_with_progress. Clicks on the inner
 * button go to one ClickListener, and showProgress and hideProgress switch the spinner and the
 * button's enabled state together, so the two always change as a pair.
 */
package de.norlalin.htd.android.lib.ui.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import de.norlalin.htd.android.lib.R;

/**
 * A button that can show a spinner over itself. Clicks are reported with this view (its id and
 * tag), not the inner button.
 */
public class ButtonWithProgress extends InflatedFrameLayout {
    /**
     * Set in onInflate from the InflatedFrameLayout constructor. They have no initializers, so
     * nothing resets them after inflation.
     */
    public Button button;
    public ProgressBar progress;
    public ClickListener clickListener;

    public ButtonWithProgress(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_button_with_progress;
    }

    @Override
    public void onInflate(View view, AttributeSet attrs) {
        // Runs from the superclass constructor, so the setters below can use button and progress
        // right after construction.
        button = view.findViewById(R.id.progress_button);
        progress = view.findViewById(R.id.progress_button_spinner);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so setClickListener may be called after
                // inflation. Without a listener the click is dropped.
                if (clickListener != null) {
                    clickListener.onClick(ButtonWithProgress.this);
                }
            }
        });
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setText(@StringRes int textRes) {
        button.setText(textRes);
    }

    public void setText(CharSequence text) {
        button.setText(text);
    }

    /**
     * Shows the spinner; the button does not react while it spins.
     */
    public void showProgress() {
        progress.setVisibility(VISIBLE);
        button.setEnabled(false);
    }

    public void hideProgress() {
        // GONE rather than INVISIBLE, so the hidden spinner takes no room in the layout.
        progress.setVisibility(GONE);
        button.setEnabled(true);
    }

    public interface ClickListener {
        void onClick(View v);
    }
}
