// Stand-in for the Braintree Android SDK 2.x (com.braintreepayments.api:braintree), which talks to the payment provider and cannot be used here; written from its callers.
package com.braintreepayments.api.models;

/**
 * The merchant configuration behind a client token.
 */
public class Configuration {
}
