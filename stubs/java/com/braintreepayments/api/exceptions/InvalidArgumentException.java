// Stand-in for the Braintree Android SDK 2.x (com.braintreepayments.api:braintree), which talks to the payment provider and cannot be used here; written from its callers.
package com.braintreepayments.api.exceptions;

/**
 * Thrown when the authorization (client token) is missing.
 */
public class InvalidArgumentException extends Exception {
    public InvalidArgumentException(String message) {
        super(message);
    }
}
