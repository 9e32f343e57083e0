package de.norlalin.htd.android.lib.ui.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A FrameLayout that inflates its own layout into itself in every constructor and then hands the
 * inflated view to onInflate. Subclass fields with initializers are set only after onInflate.
 */
public abstract class InflatedFrameLayout extends FrameLayout {

    public InflatedFrameLayout(@NonNull Context context) {
        super(context);
        inflateLayout(null);
    }

    public InflatedFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(attrs);
    }

    public InflatedFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(attrs);
    }

    @LayoutRes
    public abstract int getLayoutId();

    public abstract void onInflate(View view, AttributeSet attrs);

    private void inflateLayout(AttributeSet attrs) {
        final View view = LayoutInflater.from(getContext()).inflate(getLayoutId(), this, true);
        onInflate(view, attrs);
    }
}
