/*
 * Keeps its own list of PaymentMethodType values, filled through setItems, and binds each one to
 * an item_payment_method row showing the type's icon and label resources. Each bound row gets a
 * click handler that hands that row's type to the listener the adapter holds. TypeViewHolder looks
 * up the icon and title views once per inflated row.
 */
package de.norlalin.htd.android.lib.ui.view.produktreadyview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.payment.logpay.model.PaymentMethodType;

import java.util.ArrayList;
import java.util.List;

/**
 * The direct payment types (credit card, mobile billing, PayPal Express) the buy screen offers
 * without a stored payment method. A tap reports the type to the listener.
 */
public class DirectPaymentMethodsAdapter extends RecyclerView.Adapter<DirectPaymentMethodsAdapter.TypeViewHolder> {

    public interface ProduktReadyActionListener {
        void onPaymentTypeSelected(@NonNull PaymentMethodType type);
    }

    /**
     * Owned by the adapter: setItems copies the elements in, so later changes to the caller's list
     * do not show until setItems is called again.
     */
    public final List<PaymentMethodType> items = new ArrayList<>();
    public ProduktReadyActionListener listener;

    public DirectPaymentMethodsAdapter(ProduktReadyActionListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the shown types.
     */
    public void setItems(List<PaymentMethodType> types) {
        // Clearing and then adding replaces the whole content. notifyDataSetChanged redraws every
        // row because no finer change is worked out. The types list must not be null.
        items.clear();
        items.addAll(types);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public TypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TypeViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_payment_method, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TypeViewHolder holder, int position) {
        // The final local lets the click handler capture this position's type. A recycled holder
        // gets a new handler on its next bind, which replaces the old one.
        final PaymentMethodType type = items.get(position);
        holder.icon.setImageResource(type.getIconResId());
        holder.title.setText(type.getLabelResId());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time; when it is null, taps are ignored.
                if (listener != null) {
                    listener.onPaymentTypeSelected(type);
                }
            }
        });
    }

    public static class TypeViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView title;

        public TypeViewHolder(View itemView) {
            super(itemView);
            // The lookups happen once per inflated row, so binding only sets content.
            icon = itemView.findViewById(R.id.payment_icon);
            title = itemView.findViewById(R.id.payment_title);
        }
    }
}
