package de.norlalin.htd.android.lib.navigation.model;

/**
 * The direct payment that login continues with (next action "ccd"): currency, price, ticket text
 * and the agreement pin of the payment.
 */
public final class PaymentData {
    private final String currency;
    private final String price;
    private final String ticket;
    private final String pin;

    public PaymentData(String currency, String price, String ticket, String pin) {
        this.currency = currency;
        this.price = price;
        this.ticket = ticket;
        this.pin = pin;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPrice() {
        return price;
    }

    public String getTicket() {
        return ticket;
    }

    public String getPin() {
        return pin;
    }
}
