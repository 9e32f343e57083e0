/*
 * Backs the subscription menu list, whose entries are the label strings passed in. Whether an
 * entry is enabled is worked out per position from the latest contract status set through
 * updateStatus. Disabled entries are drawn in a grey hint color. Rules find entries by comparing
 * resource strings with the item text, so an entry only counts as a given action if its text
 * equals that label.
 */
package de.norlalin.htd.android.lib.wswabo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;

public class AboMenuAdapter extends BaseAdapter {
    public final ArrayList<String> items;
    public final Context context;
    /**
     * Null until updateStatus is called; while it is null every entry is enabled.
     */
    public AboStatusContractResponse status;

    public AboMenuAdapter(Context context, ArrayList<String> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Redraws the rows so that the enabled state and text colors follow the new status.
     */
    public void updateStatus(AboStatusContractResponse status) {
        this.status = status;
        this.notifyDataSetChanged();
    }

    public int getCount() {
        return this.items.size();
    }

    public String getItem(int position) {
        return this.items.get(position);
    }

    public long getItemId(int position) {
        // Ids are not used to tell rows apart; every row reports 0.
        return 0L;
    }

    @SuppressLint("ViewHolder")
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored, hence the lint
        // suppression.
        View view = LayoutInflater.from(this.context).inflate(R.layout.menu_row_text_only, null);
        final TextView label = view.findViewById(R.id.txt_title);
        label.setText(this.items.get(position));
        label.setTextColor(this.context.getResources().getColor(this.isEnabled(position) ? android.R.color.black
                : R.color.fingerprint_hint_color));
        return view;
    }

    // menu entries are enabled depending on the current subscription status
    public boolean isEnabled(int position) {
        if (this.status != null) {
            // The my-tickets entry is decided before any status case, only by whether a
            // subscription ticket is present.
            if (position == this.indexOfLabel(R.string.lbl_show_my_tickets)) {
                return this.status.isAboTicketPresent();
            }

            // Example: with "CANCELLED" only change and cancel are disabled; an unknown status
            // hits default and leaves every entry enabled.
            switch (this.status.getSubscriptionStatus()) {
                case "TRANSFER_REQUESTED":
                    return position == this.indexOfLabel(R.string.lbl_transfer_abo);
                case "NOT_ACTIVE":
                    return position != this.indexOfLabel(R.string.lbl_change_abo) && position != this.indexOfLabel
                            (R.string.lbl_cancel_abo) && position != this.indexOfLabel(R.string.lbl_show_my_tickets);
                case "CANCELLED":
                case "NEXT_MONTH_DISABLED":
                case "TRANSFER_REJECTED":
                    return position != this.indexOfLabel(R.string.lbl_change_abo) && position != this.indexOfLabel
                            (R.string.lbl_cancel_abo);
                // Change is disabled here, then the case falls through to ACTIVE, which also
                // disables new and transfer.
                case "CHANGE_DISABLED":
                    if (position == this.indexOfLabel(R.string.lbl_change_abo)) {
                        return false;
                    }
                    // otherwise as ACTIVE
                case "ACTIVE":
                    return position != this.indexOfLabel(R.string.lbl_new_abo) && position != this.indexOfLabel(R.string
                            .lbl_transfer_abo);
                default:
                    break;
            }
        }

        return true;
    }

    /**
     * Returns -1 when the label is not among the items, so no position equals it and a rule naming
     * that label matches nothing.
     */
    public final int indexOfLabel(int id) {
        return this.items.indexOf(this.context.getString(id));
    }
}
