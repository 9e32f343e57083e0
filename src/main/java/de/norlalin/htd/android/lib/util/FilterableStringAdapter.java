/*
 * Shows strings in menu_row rows and narrows them by prefix. ListFilter scans originalItems on a
 * worker thread, and publishResults swaps currentItems on the UI thread. getCount, getItem and
 * getView all read currentItems, so the view shows the last published matches. Items are
 * lowercased with locale before the prefix test but the constraint is not, so callers must pass
 * the constraint in lowercase.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FilterableStringAdapter extends ArrayAdapter<String> {

    /**
     * Both lists start as the list passed in. A filter's result replaces currentItems on the UI
     * thread and never touches originalItems.
     */
    public final List<String> originalItems;
    public List<String> currentItems;
    public final Context context;
    public Locale locale = Locale.getDefault();

    @SuppressWarnings("WeakerAccess")
    public FilterableStringAdapter(Context context, List<String> products,
                                   int resid) {
        // The superclass gets the same list, but counting and item lookup are overridden to use
        // currentItems.
        super(context, R.layout.menu_row, products);
        this.context = context;
        this.originalItems = products;
        this.currentItems = products;
    }
    @Override
    public int getCount() {
        return (currentItems != null) ? currentItems.size() : 0;
    }

    @Override
    public Filter getFilter()
    {
        return new ListFilter();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder = null;
        // A new row inflates menu_row and keeps its two views in a ViewHolder tag. A recycled row
        // reads them back from the tag.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.menu_row,
                    null);
            holder.txt = (TextView) view.findViewById(R.id.txt_title);
            holder.img = (ImageView) view.findViewById(R.id.img_user);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        String currentItem = getItem(position);
        holder.txt.setText(currentItem);
        // The image is hidden on every bind, so a recycled row never shows one.
        holder.img.setVisibility(View.GONE);
        return view;
    }

    @Override
    public String getItem(int position) {
        return currentItems.get(position) ;
    }

    public class ViewHolder {
        public TextView txt;
        public ImageView img;
    }

    public class ListFilter extends Filter
    {
        @Override
        public FilterResults performFiltering(CharSequence constraint)
        {
            // Runs on a worker thread: the matches go into a new list, which only publishResults
            // shows.
            List<String> matches = new ArrayList<>();
            for (String curItem : originalItems)
            {
                // "Bonn" matches the constraint "bo" but not "Bo".
                if (curItem.toLowerCase(locale).startsWith((String) constraint))
                    matches.add(curItem);
            }

            FilterResults filterResults = new FilterResults();
            filterResults.count = matches.size();
            filterResults.values = matches;
            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void publishResults(CharSequence constraint,
                                      FilterResults filterResults) {
            currentItems = (List<String>) filterResults.values;
            // Makes the list view ask getCount and getView again, against the new list.
            notifyDataSetChanged();
        }
    }
}
