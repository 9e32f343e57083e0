/*
 * Renders the purchase button for a ticket or coupon purchase, with the selected payment method,
 * an optional coupon row and a registration prompt. It reports clicks to a BuyButtonListener as
 * integer codes. setBuyButtonState picks the button label, progress display and visible rows for a
 * numeric state, and stores on the buy button the code that a later click sends. onInflate looks
 * up every child view, so it must run before any setBuyButtonState call. Every other
 * setBuyButtonState overload ends in the three-argument one.
 */
package de.norlalin.htd.android.lib.produktready;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.BrandConfig;
import de.norlalin.htd.android.lib.ui.span.ClickableTextSpan;
import de.norlalin.htd.android.lib.ui.view.base.ButtonWithProgress;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;
import de.norlalin.htd.android.lib.ui.view.branded.BrandedTextView;
import de.norlalin.htd.android.lib.ui.view.produktreadyview.BuyButtonListener;
import de.norlalin.htd.android.lib.util.ColorUtil;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.param.LinkTextParams;

public class BuyWithPaymentMethodView extends InflatedFrameLayout implements View.OnClickListener, ButtonWithProgress.ClickListener, BuyView {
    public ButtonWithProgress buyButton;
    /**
     * Null until setClickListener is called. While null, every click is ignored, and the coupon
     * row is not hidden either.
     */
    public BuyButtonListener clickListener = null;
    public View selectedPmContainer;
    public TextView selectedPmName;
    /**
     * Read only by state 2 to choose the add-payment-method label, so set it before that state is
     * applied.
     */
    public PurchaseType type = PurchaseType.TICKET;
    public View alterRegistrationUi;
    public BrandedTextView alterRegistrationText;
    public BrandedTextView alterPaymentMethodsText;
    public View selectedCouponContainer;
    public TextView selectedCouponName;
    public View removeCouponButton;
    public View editPmButton;

    public BuyWithPaymentMethodView(@NonNull Context context) {
        super(context);
    }

    public BuyWithPaymentMethodView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BuyWithPaymentMethodView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_buy_with_payment_method;
    }


    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            if (v.getId() == R.id.btn_Kaufen) {
                // The buy button's code is the tag from the last setBuyButtonState: state 1 sends
                // 0, state 0 sends 3, state 2 sends 4, state 3 sends 5 and state 4 sends 6.
                clickListener.onButtonClicked((Integer) v.getTag());
            } else if (v.getId() == R.id.btn_edit_pm) {
                clickListener.onButtonClicked(2);
            } else if (v.getId() == R.id.btn_alter_registration) {
                clickListener.onButtonClicked(7);
            } else if (v.getId() == R.id.btn_remove_coupon) {
                // The listener is told before the coupon row is hidden. The remove and edit
                // buttons keep their visibility until the next setBuyButtonState.
                clickListener.onButtonClicked(10);
                selectedCouponContainer.setVisibility(GONE);
            }
        }
    }

    @Override
    public void setBuyButtonState(int state) {
        setBuyButtonState(state, null, -1);
    }

    @Override
    public void setBuyButtonState(int state, String value, String couponValue, int color) {
        // Order matters: the three-argument call shows the edit button and hides the remove
        // button. So the coupon row and its remove button must be shown after it, and the edit
        // button hidden again.
        setBuyButtonState(state, value, color);
        selectedCouponContainer.setVisibility(VISIBLE);
        selectedCouponName.setText(couponValue);
        removeCouponButton.setVisibility(VISIBLE);
        editPmButton.setVisibility(GONE);
    }


    public void setBuyButtonState(int state, @ColorInt int color) {
        setBuyButtonState(state, null, color);
    }

    public void setBuyButtonState(int state, String value) {
        setBuyButtonState(state, value, -1);
    }

    public void setClickListener(BuyButtonListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setType(PurchaseType purchaseType) {
        this.type = purchaseType;
    }

    @Override
    public void onInflate(View view, AttributeSet attrs) {
        selectedPmContainer = view.findViewById(R.id.selected_pm_container);
        selectedCouponContainer = view.findViewById(R.id.selected_coupon_container);
        selectedCouponName = view.findViewById(R.id.selected_coupon_name);
        selectedPmName = view.findViewById(R.id.selected_pm_name);
        removeCouponButton = view.findViewById(R.id.btn_remove_coupon);
        removeCouponButton.setOnClickListener(this);
        editPmButton = view.findViewById(R.id.btn_edit_pm);
        editPmButton.setOnClickListener(this);
        buyButton = view.findViewById(R.id.btn_Kaufen);
        buyButton.setClickListener(this);
        alterRegistrationUi = view.findViewById(R.id.alter_registration_ui);
        alterRegistrationText = view.findViewById(R.id.btn_alter_registration);
        alterRegistrationText.setOnClickListener(this);
        alterPaymentMethodsText = view.findViewById(R.id.btn_alter_payment_methods_and_text);
    }

    @Override
    public void setBuyButtonState(int state, String message, @ColorInt int textColor) {
        // Every state starts with edit shown and remove hidden; the selected coupon row itself is
        // not touched here.
        editPmButton.setVisibility(VISIBLE);
        removeCouponButton.setVisibility(GONE);
        switch (state) {
            case 1:
                buyButton.setTag(0);
                buyButton.setText(R.string.htd_command_buy);
                buyButton.hideProgress();
                // A null or empty message leaves the payment-method row as an earlier state left
                // it.
                if (!StringUtils.isEmpty(message)) {
                    selectedPmName.setVisibility(VISIBLE);
                    selectedPmName.setText(message);
                    selectedPmContainer.setVisibility(VISIBLE);
                }
                break;
            case 0:
                buyButton.setTag(3);
                buyButton.setText(R.string.lbl_ticket_purchase_with_registration);
                buyButton.hideProgress();
                selectedPmContainer.setVisibility(GONE);
                selectedPmName.setVisibility(GONE);
                break;
            case 2:
                buyButton.setTag(4);
                buyButton.setText(type == PurchaseType.TICKET ? R.string.lbl_to_buy_add_payment_method : R.string.lbl_to_buy_coupon_add_payment_method);
                buyButton.hideProgress();
                selectedPmContainer.setVisibility(GONE);
                selectedPmName.setVisibility(GONE);
                break;
            case 3:
                buyButton.setTag(5);
                // In this busy state the text is cleared and progress is shown, while the rows
                // stay as they were; a click now sends 5.
                buyButton.setText("");
                buyButton.showProgress();
                break;
            case 4:
                buyButton.setTag(6);
                buyButton.setText(R.string.btn_login);
                buyButton.hideProgress();
                // Only this state changes the registration UI, and no other state here hides it
                // again.
                alterRegistrationUi.setVisibility(VISIBLE);
                // textColor colours both the registration text and the payment-methods link. The
                // -1 from the shorter overloads (no colour given) takes the brand colour.
                if (textColor == -1) {
                    // Opaque white, 0xFFFFFFFF, is also -1 as an int, so passing white explicitly
                    // still gives the brand colour.
                    textColor = BrandConfig.getBrandColor(getContext());
                }
                alterRegistrationText.setBrandedTextColor(textColor);
                ColorUtil.applyLinkText(alterPaymentMethodsText,
                        new LinkTextParams.Builder()
                                .setClickablePart(getContext().getString(R.string.lbl_zahlverfahren))
                                .setText(getContext().getString(R.string.lbl_alter_payment_methods_and_text))
                                .setLinkColor(textColor)
                                .setOnLinkClickListener(new ClickableTextSpan.OnLinkClickListener() {
                                    @Override
                                    public void onLinkClick(String link) {
                                        // The listener is fetched at click time, so one set after
                                        // this state was applied still receives code 8.
                                        if (getClickListener(BuyWithPaymentMethodView.this) != null) {
                                            getClickListener(BuyWithPaymentMethodView.this).onButtonClicked(8);
                                        }
                                    }
                                })
                                .build());
                break;
            default:
                // Unknown states apply only the edit and remove reset above.
                break;
        }
    }

    public static BuyButtonListener getClickListener(BuyWithPaymentMethodView view) {
        return view.clickListener;
    }


    public enum PurchaseType {
        TICKET,
        COUPON
    }


}
