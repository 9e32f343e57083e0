package de.norlalin.htd.android.lib.payment;

/**
 * Maps each PurchaseKind ordinal to a fixed case number 1–6. Switches on these numbers stay
 * correct if the PurchaseKind constants are reordered. Unlisted kinds map to 0.
 */
public final class PaymentTypeSwitchMap {
    public static final int[] PURCHASE_KIND_CASES = new int[PaymentService.PurchaseKind.values().length];

    static {
        PURCHASE_KIND_CASES[PaymentService.PurchaseKind.COUPON.ordinal()] = 1;
        PURCHASE_KIND_CASES[PaymentService.PurchaseKind.LOGPAY.ordinal()] = 2;
        PURCHASE_KIND_CASES[PaymentService.PurchaseKind.LOGPAYANDCOUPON.ordinal()] = 3;
        PURCHASE_KIND_CASES[PaymentService.PurchaseKind.MONHEIMPASS.ordinal()] = 4;
        PURCHASE_KIND_CASES[PaymentService.PurchaseKind.PAYPAL.ordinal()] = 5;
        PURCHASE_KIND_CASES[PaymentService.PurchaseKind.PAYPALANDCOUPON.ordinal()] = 6;
    }
}
