package de.norlalin.htd.android.lib.payment;

/**
 * Maps each PurchaseKind ordinal to a fixed case number 1–6. Switches on these numbers stay
 * correct if the PurchaseKind constants are reordered. Unlisted kinds map to 0.
 */
public final class PaymentTypeSwitchMap {
    public static final int[] $SwitchMap$de$norlalin$htd$android$lib$payment$PaymentMethod$Type = new int[PaymentService.PurchaseKind.values().length];

    static {
        $SwitchMap$de$norlalin$htd$android$lib$payment$PaymentMethod$Type[PaymentService.PurchaseKind.COUPON.ordinal()] = 1;
        $SwitchMap$de$norlalin$htd$android$lib$payment$PaymentMethod$Type[PaymentService.PurchaseKind.LOGPAY.ordinal()] = 2;
        $SwitchMap$de$norlalin$htd$android$lib$payment$PaymentMethod$Type[PaymentService.PurchaseKind.LOGPAYANDCOUPON.ordinal()] = 3;
        $SwitchMap$de$norlalin$htd$android$lib$payment$PaymentMethod$Type[PaymentService.PurchaseKind.MONHEIMPASS.ordinal()] = 4;
        $SwitchMap$de$norlalin$htd$android$lib$payment$PaymentMethod$Type[PaymentService.PurchaseKind.PAYPAL.ordinal()] = 5;
        $SwitchMap$de$norlalin$htd$android$lib$payment$PaymentMethod$Type[PaymentService.PurchaseKind.PAYPALANDCOUPON.ordinal()] = 6;
    }
}
