/*
 * RecyclerView adapter for payment methods. addItems appends new entries without duplicates, each
 * row shows the method's icon and a label built by getLabel, and a tap is forwarded to the
 * PaymentMethodProvider given at construction. The adapter keeps its own list, which starts empty;
 * the shown methods only add to it and never remove entries.
 */
package de.norlalin.htd.android.lib.ui.view.paymentview;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.pauswahl.PaymentMethodProvider;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.payment.PaymentMethod;

import java.util.ArrayList;
import java.util.List;

public class PaymentMethodAdapter extends RecyclerView.Adapter<PaymentMethodAdapter.PaymentViewHolder> {
    public PaymentMethodProvider source;
    public List<PaymentMethod> items;

    public PaymentMethodAdapter(PaymentMethodProvider source) {
        this.source = source;
        this.items = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addItems(List<? extends PaymentMethod> itemsToAdd) {
        // Duplicates are judged by PaymentMethod.equals through contains, and incoming order is
        // kept, so adding the same method twice leaves one row. The full refresh runs even when
        // nothing new was added.
        for(PaymentMethod paymentMethod : itemsToAdd) {
            if(!items.contains(paymentMethod)) {
                this.items.add(paymentMethod);
            }
        }

        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PaymentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PaymentViewHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_payment_method, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PaymentViewHolder holder, int position) {
        final PaymentMethod paymentMethod = items.get(position);
        holder.icon.setImageResource(paymentMethod.getIconResId());
        final String text = getLabel(holder.itemView.getContext(), paymentMethod);
        holder.title.setText(text);
        // The listener captures this row's method; with a null source the tap is ignored.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (source != null) {
                    source.onPaymentMethodSelected(paymentMethod);
                }
            }
        });
    }

    public final String getLabel(Context context, PaymentMethod paymentMethod) {
        Resources res = context.getResources();
        String text = "";

        // Labels start from the method's name resource. LOGPAY adds a space, then the description
        // for POSTCC or POSTDD. PREPAY drops the space and shows the name alone, and any other
        // LOGPAY subtype keeps the trailing space. PAYPAL appends a space and the account only
        // when the account is non-empty. COUPON always appends a space and the description,
        // MONHEIM_PASS shows the name, and any other type yields an empty string. For example, a
        // PAYPAL method with an empty account shows just its name.
        if (paymentMethod.getType().equals("LOGPAY")) {
            text = res.getString(paymentMethod.getNameResId()) + " ";

            if (paymentMethod.getSubtype().equals("POSTCC") || paymentMethod.getSubtype().equals("POSTDD")) {
                text += paymentMethod.getDescription();
            } else if (paymentMethod.getSubtype().equals("PREPAY")) {
                text = res.getString(paymentMethod.getNameResId());
            }
        } else if (paymentMethod.getType().equals("PAYPAL")) {
            text = res.getString(paymentMethod.getNameResId());
            if (StringUtils.isNotEmpty(paymentMethod.getAccount())) {
                text += " " + paymentMethod.getAccount();
            }
        } else if (paymentMethod.getType().equals("COUPON")) {
            text = res.getString(paymentMethod.getNameResId()) + " ";
            text += paymentMethod.getDescription();
        } else if (paymentMethod.getType().equals("MONHEIM_PASS")) {
            text = res.getString(paymentMethod.getNameResId());
        }

        return text;
    }

    public static class PaymentViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView title;

        public PaymentViewHolder(View itemView) {
            super(itemView);
            this.icon = itemView.findViewById(R.id.payment_icon);
            this.title = itemView.findViewById(R.id.payment_title);
        }
    }
}
