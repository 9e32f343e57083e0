/*
 * Binds ProductListItem rows to a layout given by the caller: the title always, and the icon view
 * only when the layout has one. The icon comes from the item's note as a drawable name, and its
 * background from the item's extra as a colour string. The icon view stays in the layout but is
 * hidden when neither gives anything.
 */
package de.norlalin.htd.android.lib.pauswahl.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;

import java.util.List;

/**
 * Rows of a product list: the title, and an icon found by its drawable name (getNote) on a tile in
 * the product's colour (getExtra, e.g. "#1565C0"). The row layout needs txt_title and may have
 * img_user.
 */
public class ProductAdapter<T extends ProductListItem> extends BaseAdapter {
    private final Context context;
    private final List<T> items;
    private final int rowLayout;

    public ProductAdapter(Context context, List<T> items, int rowLayout) {
        this.context = context;
        this.items = items;
        this.rowLayout = rowLayout;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are stable only while the list is not reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, so every view the row shows is set again below.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(rowLayout, parent, false);
        T item = getItem(position);
        ((TextView) row.findViewById(R.id.txt_title)).setText(item.getTitle());

        ImageView icon = row.findViewById(R.id.img_user);
        if (icon != null) {
            String name = item.getNote();
            // getIdentifier returns 0 for an unknown name, and setImageResource(0) clears the
            // image.
            int iconId = name == null || name.isEmpty() ? 0
                    : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
            icon.setImageResource(iconId);
            int color = Color.TRANSPARENT;
            try {
                if (item.getExtra() != null && !item.getExtra().isEmpty()) {
                    // A bad string such as "#zz" throws and keeps the tile transparent;
                    // "#00000000" parses to TRANSPARENT and also counts as no tile.
                    color = Color.parseColor(item.getExtra());
                }
            } catch (IllegalArgumentException e) {
                // not a colour: no tile
            }
            icon.setBackgroundColor(color);
            // INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned across
            // rows.
            icon.setVisibility(iconId != 0 || color != Color.TRANSPARENT ? View.VISIBLE : View.INVISIBLE);
        }
        return row;
    }
}
