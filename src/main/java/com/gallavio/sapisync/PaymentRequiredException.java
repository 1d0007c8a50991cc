package com.gallavio.sapisync;

import java.io.IOException;

/**
 * The server asks for payment before answering the call (HTTP 402).
 */
public class PaymentRequiredException extends IOException {

    public PaymentRequiredException() {
        // This is a checked IOException, separate from the unchecked
        // SapiException.PaymentRequired.
        super();
    }

    public PaymentRequiredException(String msg) {
        super(msg);
    }
}
