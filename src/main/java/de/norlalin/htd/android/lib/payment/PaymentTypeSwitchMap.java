package de.norlalin.htd.android.lib.payment;

/**
 * Maps each Type ordinal to a fixed case number 1–6. Switches on these numbers stay correct if the
 * Type constants are reordered. Unlisted types map to 0.
 */
public final class PaymentTypeSwitchMap {
    public static final int[] $SwitchMap$de$norlalin$htd$android$lib$payment$PaymentMethod$Type = new int[PaymentMethod.Type.values().length];

    static {
        $SwitchMap$de$norlalin$htd$android$lib$payment$PaymentMethod$Type[PaymentMethod.Type.COUPON.ordinal()] = 1;
        $SwitchMap$de$norlalin$htd$android$lib$payment$PaymentMethod$Type[PaymentMethod.Type.LOGPAY.ordinal()] = 2;
        $SwitchMap$de$norlalin$htd$android$lib$payment$PaymentMethod$Type[PaymentMethod.Type.LOGPAYANDCOUPON.ordinal()] = 3;
        $SwitchMap$de$norlalin$htd$android$lib$payment$PaymentMethod$Type[PaymentMethod.Type.MONHEIMPASS.ordinal()] = 4;
        $SwitchMap$de$norlalin$htd$android$lib$payment$PaymentMethod$Type[PaymentMethod.Type.PAYPAL.ordinal()] = 5;
        $SwitchMap$de$norlalin$htd$android$lib$payment$PaymentMethod$Type[PaymentMethod.Type.PAYPALANDCOUPON.ordinal()] = 6;
    }
}
