/*
 * Shows each TicketBase option as a single-choice row and keeps one selected index. A tap stores
 * the row's position, rebinds all rows so that only that row stays checked, then calls the
 * listener, which can read the choice through getSelectedItem.
 */
package de.norlalin.htd.android.lib.wswabo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.norlalin.htd.android.lib.util.TicketBase;

import java.util.List;

/**
 * Single-choice list of ticket options; a tap selects the row and tells the listener.
 */
public class TicketAdapter extends RecyclerView.Adapter<TicketAdapter.ViewHolder> {

    public interface Listener {
        void onSelectionChanged();
    }

    public final List<? extends TicketBase> items;
    public final Listener listener;
    /**
     * NO_POSITION means nothing is chosen yet; any other value is an index into items.
     */
    public int selectedPosition = RecyclerView.NO_POSITION;

    public TicketAdapter(List<? extends TicketBase> items, Listener listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * The selected option, null before the first tap.
     */
    public TicketBase getSelectedItem() {
        return selectedPosition == RecyclerView.NO_POSITION ? null : items.get(selectedPosition);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        holder.text.setText(items.get(position).getTitle());
        holder.text.setChecked(position == selectedPosition);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder's current position is read at tap time rather than the bound
                // position, since a recycled holder may now show a different row.
                selectedPosition = holder.getAdapterPosition();
                // Refreshing every row is what unchecks the previously selected one.
                notifyDataSetChanged();
                // The listener runs after the new index is stored, so getSelectedItem already
                // returns the tapped option.
                listener.onSelectionChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final CheckedTextView text;

        public ViewHolder(View itemView) {
            super(itemView);
            text = (CheckedTextView) itemView;
        }
    }
}
