/*
 * Inflates view_list_popup and keeps its title and list views. setItems builds a new
 * ListPopupAdapter on every call with the given listener, so earlier items and an earlier listener
 * are dropped.
 */
package de.norlalin.htd.android.lib.ui.view.listpopup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;

import java.util.List;

/**
 * A title over a list of items; a tap on an item reports it to the listener.
 */
public class ListPopupView extends InflatedFrameLayout {
    public TextView titleView;
    public RecyclerView listView;

    public ListPopupView(@NonNull Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_list_popup;
    }

    @Override
    public void onInflate(View view, AttributeSet attrs) {
        titleView = view.findViewById(R.id.popup_title);
        listView = view.findViewById(R.id.popup_list);
        // A RecyclerView shows no rows without a layout manager. Setting it once here means
        // setItems only has to swap the adapter.
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setItems(List<ListPopupItem> items, ListPopupListener listener) {
        listView.setAdapter(new ListPopupAdapter(items, listener));
    }
}
