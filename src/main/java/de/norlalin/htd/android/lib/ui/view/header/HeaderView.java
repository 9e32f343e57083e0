/*
 * Header view whose getLayoutId names the header layout. onInflate, given the inflated view,
 * stores the title area, title text, bottom bar and logo views and makes the title area clickable.
 * Clicks on the title area go to the HeaderClickListener set through setHeaderClickListener. The
 * remaining methods toggle the bottom bar, set the title text, apply brand colors and start an
 * asynchronous logo load. The stored views stay null until onInflate has run, so most of these
 * methods depend on it having run first.
 */
package de.norlalin.htd.android.lib.ui.view.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.BrandConfig;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;
import de.norlalin.htd.android.lib.util.LogoUpdater;

public class HeaderView extends InflatedFrameLayout implements View.OnClickListener {
    public HeaderView(@NonNull Context context) {
        super(context);
    }

    public HeaderView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public View titleView;
    public TextView titleText;
    public View bottomView;
    public ImageView logoView;

    public HeaderClickListener listener;

    @Override
    public int getLayoutId() {
        return R.layout.header;
    }

    @Override
    public void onInflate(View view, AttributeSet attrs) {
        titleView = view.findViewById(R.id.header_title);
        titleView.setOnClickListener(this);
        titleText = view.findViewById(R.id.text_title);
        bottomView = view.findViewById(R.id.header_bottom);
        logoView = view.findViewById(R.id.region_Logo);
    }

    @Override
    public void onClick(View v) {
        // With no listener set, clicks are dropped. The title area is the only view this class
        // registers for clicks, and it passes 0 to the listener.
        if(listener == null) {
            return;
        }

        if (R.id.header_title == v.getId()) {
            listener.onHeaderClicked(0);
        }
    }

    public void setHeaderClickListener(HeaderClickListener listener) {
        this.listener = listener;
    }

    public void hideBottom() {
        bottomView.setVisibility(GONE);
    }

    public void setBottomVisible(boolean visible){
        bottomView.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Only ever shows the bottom bar; a false argument leaves its current visibility unchanged,
     * unlike setBottomVisible.
     */
    public void showBottomIf(boolean showRegion) {
        if(showRegion){
            bottomView.setVisibility(VISIBLE);
        }
    }

    public void setTitle(String title) {
        // Unlike the other setters, this one tolerates being called before onInflate has found the
        // title text.
        if(titleText != null) {
            titleText.setText(title);
        }
    }

    public void applyBrandColors() {
        BrandConfig.applyBrandColor(getContext(), titleView);
        BrandConfig.applyBrandColor(getContext(), titleText);
        BrandConfig.applyBrandBackground(getContext(), bottomView);
    }

    public void showRegionLogo() {
        new LogoUpdater(getContext(), logoView).loadLogoAsync();
    }
}
