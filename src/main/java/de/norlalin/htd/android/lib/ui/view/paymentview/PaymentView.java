/*
 * Panel view that lists payment methods in a vertical RecyclerView inside a ViewSwitcher and
 * offers an add button. setPaymentMethodsAdapters must run before showPaymentMethods, since it
 * creates the adapter that showPaymentMethods fills; showPaymentMethods then switches the
 * ViewSwitcher to its second child. Taps on the add button reach the AddPaymentClickListener given
 * to setVisibleWithListener. showPanel and hidePanel slide the whole view in and out with
 * animations.
 */
package de.norlalin.htd.android.lib.ui.view.paymentview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.pauswahl.PaymentMethodProvider;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;
import de.norlalin.htd.android.payment.PaymentMethod;

import java.util.List;

public class PaymentView extends InflatedFrameLayout implements View.OnClickListener {
    public PaymentView(@NonNull Context context) {
        super(context);
    }

    public PaymentView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PaymentView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PaymentMethodAdapter adapter;
    public RecyclerView paymentMethodsList;
    public ViewSwitcher viewSwitcher;
    public View addButton;
    public AddPaymentClickListener listener;

    @Override
    public int getLayoutId() {
        return R.layout.view_payment;
    }

    @Override
    public void onInflate(View view, @Nullable AttributeSet attrs) {
        paymentMethodsList = view.findViewById(R.id.payment_methods_list);
        paymentMethodsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        viewSwitcher = view.findViewById(R.id.view_switcher);

        addButton = view.findViewById(R.id.add_payment_method);
        addButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored until setVisibleWithListener has stored a listener. The add button is
        // the only registered view, and it passes 0 to the listener.
        if(listener == null)
            return;

        if (R.id.add_payment_method == v.getId()) {
            listener.onAddPaymentClicked(0);
        }
    }

    /**
     * The listener is stored even when the button is hidden, and passing null turns off click
     * handling.
     */
    public void setVisibleWithListener(boolean visible, AddPaymentClickListener listener) {
        this.listener = listener;
        this.addButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void showPanel() {
        // Runs only from GONE, so calling it on a visible panel does nothing. Visibility is
        // switched on when the animation starts, and the animation is cleared once it ends.
        if (this.getVisibility() == GONE) {
            Animation slideInUpAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.bt_slide_in_up);
            slideInUpAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    PaymentView.this.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    PaymentView.this.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            this.startAnimation(slideInUpAnimation);
        }
    }

    public void hidePanel() {
        Animation slideOutDownAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.bt_slide_out_down);
        // Fill-after keeps the slid-out position once the animation finishes, so the panel does
        // not jump back into place before the end callback hides it and clears the animation.
        // Unlike showPanel, this runs whatever the current visibility.
        slideOutDownAnimation.setFillAfter(true);
        slideOutDownAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                PaymentView.this.setVisibility(View.GONE);
                PaymentView.this.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        this.startAnimation(slideOutDownAnimation);
    }

    public void setPaymentMethodsAdapters(PaymentMethodProvider source) {
        adapter = new PaymentMethodAdapter(source);
        paymentMethodsList.setAdapter(adapter);
    }

    public void showPaymentMethods(List<PaymentMethod> paymentMethods) {
        // An empty list adds nothing, yet the switcher still moves to its second child. Repeated
        // calls accumulate entries in the adapter, which skips duplicates.
        if(paymentMethods.size() > 0)
            adapter.addItems(paymentMethods);

        viewSwitcher.setDisplayedChild(1);
    }
}
