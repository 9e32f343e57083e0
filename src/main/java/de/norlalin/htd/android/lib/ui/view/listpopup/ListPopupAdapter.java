/*
 * RecyclerView adapter that shows each ListPopupItem's title in a row and reports a tapped row's
 * key and title to the ListPopupListener. The list passed in is stored as the same reference, so a
 * caller that changes it must also notify the adapter.
 */
package de.norlalin.htd.android.lib.ui.view.listpopup;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.norlalin.htd.android.lib.R;

import java.util.List;

public final class ListPopupAdapter extends RecyclerView.Adapter<ListPopupAdapter.ItemViewHolder> {
    public List<ListPopupItem> items;
    public ListPopupListener listener;

    public ListPopupAdapter(List<ListPopupItem> items, ListPopupListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_list_popup, parent, false));
    }

    /**
     * Inner rather than static so that bind can reach the adapter's listener.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.popup_item_title);
        }

        public void bind(final ListPopupItem item) {
            titleView.setText(item.getTitle());

            // Rows are recycled, so each bind replaces the click listener to capture the item now
            // shown. A listener set once at creation would report a stale item.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemSelected(item.getKey(), item.getTitle());
                }
            });
        }
    }
}
