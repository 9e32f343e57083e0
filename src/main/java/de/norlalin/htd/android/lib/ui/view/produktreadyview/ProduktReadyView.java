package de.norlalin.htd.android.lib.ui.view.produktreadyview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket;
import de.norlalin.htd.android.lib.pauswahl.produktready.PaymentTerms;
import de.norlalin.htd.android.lib.produktready.BuyView;
import de.norlalin.htd.android.lib.produktready.BuyWithPaymentMethodView;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;
import de.norlalin.htd.android.lib.util.ProductConfig;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.payment.logpay.model.PaymentMethodType;

import java.util.List;

/**
 * The buy screen's content: the chosen ticket with its price lines and validity, the favourite and
 * valid-from buttons, the direct payment types and the buy button block. Button taps go to the
 * BuyButtonListener: 1 favourite, 9 valid-from date, the others from the buy block.
 */
public class ProduktReadyView extends InflatedFrameLayout implements View.OnClickListener {
    public TextView ticketHeader;
    public ViewGroup headerLines;
    public TextView ticketText;
    public TextView validFrom;
    public TextView validity;
    public View validFromButton;
    public View favoritButton;
    public View errorText;
    public View directTitle;
    public RecyclerView directList;
    public BuyWithPaymentMethodView buyView;
    public BuyButtonListener clickListener;
    public String selection = "";

    public ProduktReadyView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_produkt_ready;
    }

    @Override
    public void onInflate(View view, AttributeSet attrs) {
        ticketHeader = view.findViewById(R.id.produkt_ready_ticket_header);
        headerLines = view.findViewById(R.id.produkt_ready_header_lines);
        ticketText = view.findViewById(R.id.produkt_ready_ticket_text);
        validFrom = view.findViewById(R.id.produkt_ready_valid_from);
        validity = view.findViewById(R.id.produkt_ready_validity);
        validFromButton = view.findViewById(R.id.btn_valid_from);
        validFromButton.setOnClickListener(this);
        favoritButton = view.findViewById(R.id.btn_favorit);
        favoritButton.setOnClickListener(this);
        errorText = view.findViewById(R.id.produkt_ready_error);
        directTitle = view.findViewById(R.id.produkt_ready_direct_title);
        directList = view.findViewById(R.id.produkt_ready_direct_list);
        directList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        buyView = view.findViewById(R.id.produkt_ready_buy_view);
    }

    @Override
    public void onClick(View v) {
        if (clickListener == null) {
            return;
        }
        if (v.getId() == R.id.btn_favorit) {
            clickListener.onButtonClicked(1);
        } else if (v.getId() == R.id.btn_valid_from) {
            clickListener.onButtonClicked(9);
        }
    }

    public void setClickListener(BuyButtonListener listener) {
        clickListener = listener;
        buyView.setClickListener(listener);
    }

    /**
     * Shows the ticket's lines and returns that text; it is also the selection reported to
     * analytics.
     */
    public String showTicket(Ticket ticket) {
        selection = ticket.toString();
        ticketText.setText(selection);
        return selection;
    }

    public String getSelection() {
        return selection;
    }

    /**
     * Favourites are kept on the device for guests and logged-in users alike, so the star starts
     * as "not a favourite" in every session.
     */
    public void setVisibilityFavoritBtn(Activity activity, PaymentTerms terms) {
        setFavoritState(0);
    }

    /**
     * The valid-from date can be changed only when the ticket's time option asks for one.
     */
    public void setVisibilityVfdBtn(Ticket ticket) {
        final boolean needsVfd = ProductConfig.getDefaultValue(ticket.paramBits[2]) != 0;
        validFromButton.setVisibility(needsVfd ? VISIBLE : GONE);
    }

    /**
     * 1 favourite, 0 no favourite, -1 hides the star.
     */
    public void setFavoritState(int state) {
        favoritButton.setVisibility(state == -1 ? GONE : VISIBLE);
        favoritButton.setSelected(state == 1);
    }

    /**
     * A valid price: the error is hidden and the buy block shown again.
     */
    public void showValidity(String validFromText, String validityText) {
        errorText.setVisibility(GONE);
        buyView.setVisibility(VISIBLE);
        validFrom.setText(validFromText);
        validity.setText(validityText);
        validity.setVisibility(StringUtils.isNotEmpty(validityText) ? VISIBLE : GONE);
    }

    /**
     * No price: the ticket cannot be bought, so the buy block and direct payments are hidden.
     */
    public void showError() {
        errorText.setVisibility(VISIBLE);
        buyView.setVisibility(GONE);
        directTitle.setVisibility(GONE);
        directList.setVisibility(GONE);
    }

    /**
     * Lines are counted from 0; missing lines up to the given one are added.
     */
    public void setHeaderText(int line, String text) {
        while (headerLines.getChildCount() <= line) {
            final TextView lineView = new TextView(getContext());
            lineView.setTextSize(18);
            headerLines.addView(lineView);
        }
        ((TextView) headerLines.getChildAt(line)).setText(text);
    }

    public void setTicketHeader(String header) {
        ticketHeader.setText(header);
        ticketHeader.setVisibility(VISIBLE);
    }

    public void setDirectPaymentMethodsList(List<PaymentMethodType> types,
                                            DirectPaymentMethodsAdapter.ProduktReadyActionListener listener) {
        final DirectPaymentMethodsAdapter adapter = new DirectPaymentMethodsAdapter(listener);
        adapter.setItems(types);
        directList.setAdapter(adapter);
        final int visibility = types.isEmpty() ? GONE : VISIBLE;
        directTitle.setVisibility(visibility);
        directList.setVisibility(visibility);
    }

    public BuyView getBuyWithPaymentMethodListener() {
        return buyView;
    }

    public void setBuyButtonState(int state) {
        buyView.setBuyButtonState(state);
    }

    public void setBuyButtonState(int state, String value) {
        buyView.setBuyButtonState(state, value);
    }

    public void setBuyButtonState(int state, String value, String couponValue, int color) {
        buyView.setBuyButtonState(state, value, couponValue, color);
    }
}
