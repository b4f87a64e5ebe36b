// Stand-in for com.citrus.sdk.Environment (Citrus payment SDK, not on Maven Central): the gateway
// environment the fee config names. No payment is made through it.
package com.citrus.sdk;

public enum Environment {
    SANDBOX,
    PRODUCTION,
    NONE
}
