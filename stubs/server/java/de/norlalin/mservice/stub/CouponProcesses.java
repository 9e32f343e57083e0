// Stand-in for the app's backend, written from the app's requests: the coupons (lib/coupons). Buying
// one is a charge (PaymentProcesses.charge: billing is outside and refuses it as unpaid unless test
// code switches it); once paid the coupon gets a new code. Cashing a code in adds its value to the
// user's coupon balance. Seed: data/coupons.xml. Names: PROTOCOL.md.
package de.norlalin.mservice.stub;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

final class CouponProcesses {

    static final BigDecimal MIN_VALUE = BigDecimal.ONE;
    static final BigDecimal MAX_VALUE = new BigDecimal(50);
    /** Dates as the app shows them. */
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /** Letters and digits of a new code, without the look-alikes 0/O and 1/I. */
    static final String CODE_CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
    static final SecureRandom RANDOM = new SecureRandom();

    private CouponProcesses() {
    }

    static void register(Map<String, MserviceStub.Handler> handlers) {
        handlers.put("coupon.VerifyCouponCodeProcess", CouponProcesses::verify);
        handlers.put("coupon.CashInCouponProcess", CouponProcesses::cashIn);
        handlers.put("coupon.PurchasedCouponsListProcess", CouponProcesses::list);
        handlers.put("coupon.GetUserCouponBalanceProcess", CouponProcesses::balance);
        handlers.put("coupon.PurchaseCouponProcess", CouponProcesses::purchase);
    }

    /** {@code <selectedOrganisationId/><couponCode/>}: the coupon, when it can be cashed in. */
    static void verify(Call call) {
        Map<String, String> coupon = StartProcesses.login(call) != null ? unused(call) : null;
        if (coupon != null) {
            call.add("<verifyCouponCodeProcessResponse>");
            fields(call, coupon).add("</verifyCouponCodeProcessResponse>");
        }
    }

    /** Marks the coupon used and adds its value to the user's coupon balance. */
    static void cashIn(Call call) {
        StubState.User user = StartProcesses.login(call);
        Map<String, String> coupon = user != null ? unused(call) : null;
        if (coupon != null) {
            coupon.put("cashInDate", LocalDate.now().format(DATE));
            user.couponBalance = user.couponBalance.add(new BigDecimal(coupon.get("value")));
            call.add("<cashInCouponProcessResponse>");
            balance(call, user).add("</cashInCouponProcessResponse>");
        }
    }

    /** The coupons the user bought, used ones too. */
    static void list(Call call) {
        StubState.User user = StartProcesses.login(call);
        if (user != null) {
            call.add("<purchasedCouponsListProcessResponse>");
            for (Map<String, String> coupon : MserviceStub.getState().coupons.values()) {
                if (StubState.digits(coupon.get("buyer")).equals(StubState.digits(user.mobile))) {
                    call.add("<coupon>");
                    fields(call, coupon).add("</coupon>");
                }
            }
            call.add("</purchasedCouponsListProcessResponse>");
        }
    }

    static void balance(Call call) {
        StubState.User user = StartProcesses.login(call);
        if (user != null) {
            call.add("<getUserCouponBalanceProcessResponse>");
            balance(call, user).add("</getUserCouponBalanceProcessResponse>");
        }
    }

    /**
     * {@code <selectedOrganisationId/><amount/><logpayPaymethodId/><logpayPaymentType/>}: charges the
     * amount to the user's method; once paid, a coupon with a new code is the user's.
     */
    static void purchase(Call call) throws Exception {
        StubState.User user = StartProcesses.login(call);
        if (user == null) {
            return;
        }
        BigDecimal amount;
        try {
            amount = new BigDecimal(call.getDataText("amount")).setScale(2);
        } catch (ArithmeticException | NumberFormatException e) {
            amount = BigDecimal.ZERO;
        }
        StubState.Organisation org = StartProcesses.organisation(call, call.getDataText("selectedOrganisationId"));
        String methodId = call.getDataText("logpayPaymethodId");
        if (org == null) {
            return;
        } else if (amount.compareTo(MIN_VALUE) < 0 || amount.compareTo(MAX_VALUE) > 0) {
            call.fail("1", "Ein Gutschein kostet zwischen 1,00 und 50,00 EUR.");
        } else if (user.paymentMethods.stream().noneMatch(method -> methodId.equals(method.get("logpayPaymethodId")))) {
            call.fail("1", "Unbekanntes Zahlungsmittel: " + methodId);
        } else {
            String value = amount.toPlainString();
            PaymentProcesses.charge(call, amount, paid -> {
                StubState state = MserviceStub.getState();
                String code;
                do {
                    StringBuilder chars = new StringBuilder();
                    for (int i = 0; i < 12; i++) {
                        chars.append(i > 0 && i % 4 == 0 ? "-" : "").append(CODE_CHARS.charAt(RANDOM.nextInt(CODE_CHARS.length())));
                    }
                    code = chars.toString();
                } while (state.coupons.containsKey(code));
                LocalDate today = LocalDate.now();
                Map<String, String> coupon = new LinkedHashMap<>();
                coupon.put("couponCode", code);
                coupon.put("value", value);
                coupon.put("orgId", String.valueOf(org.id));
                coupon.put("dateOfPurchase", today.format(DATE));
                // Valid for three years to the end of the year.
                coupon.put("validUntilDate", LocalDate.of(today.getYear() + 3, 12, 31).format(DATE));
                coupon.put("cashInDate", "");
                coupon.put("buyer", user.mobile);
                state.coupons.put(code, coupon);
                paid.add("<couponPurchaseProcessResponse>").element("message", "Vielen Dank für Ihren Einkauf.");
                fields(paid, coupon).add("</couponPurchaseProcessResponse>");
            });
        }
    }

    /** The coupon of couponCode in the region of selectedOrganisationId while it is not cashed in; else the call fails. */
    static Map<String, String> unused(Call call) {
        Map<String, String> coupon = MserviceStub.getState().coupons.get(call.getDataText("couponCode").toUpperCase());
        if (coupon == null || !coupon.get("orgId").equals(call.getDataText("selectedOrganisationId"))) {
            call.fail("1", "Dieser Gutscheincode ist unbekannt.");
            return null;
        } else if (!coupon.get("cashInDate").isEmpty()) {
            call.fail("1", "Dieser Gutschein wurde am " + coupon.get("cashInDate") + " eingelöst.");
            return null;
        }
        return coupon;
    }

    /** The coupon's reply elements; the region is named. */
    static Call fields(Call call, Map<String, String> coupon) {
        StubState.Organisation org = MserviceStub.getState().findOrganisation(coupon.get("orgId"));
        for (String name : new String[] {"couponCode", "dateOfPurchase", "validUntilDate", "cashInDate", "orgId"}) {
            call.element(name, coupon.get(name));
        }
        // The app shows the value as it comes: German style.
        return call.element("value", coupon.get("value").replace('.', ',')).element("currency", "EUR").element("validRegionToUse", org != null ? org.entry.get("name") : "");
    }

    static Call balance(Call call, StubState.User user) {
        return call.element("balance", user.couponBalance.setScale(2).toPlainString()).element("currency", "EUR");
    }
}
