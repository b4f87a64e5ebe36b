// Stand-in for com.citrus.sdk.CitrusClient (Citrus payment SDK, defunct, no registry serves it).
// It accepts the merchant config and never takes a payment: every pay call answers the callback's
// error with "Transaction Failed!".
package com.citrus.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class CitrusClient {

    static final String STATUS_FAILED = "Transaction Failed!";

    private static CitrusClient instance;

    public interface Callback {
        void success(String transactionId);

        void error(String message);
    }

    public static synchronized CitrusClient getInstance(Context context) {
        if (instance == null) {
            instance = new CitrusClient();
        }
        return instance;
    }

    /**
     * The Citrus SDK's init sets up the client with these credentials and this environment; here
     * every argument is ignored and nothing is stored.
     */
    public void init(String signupId, String signupSecret, String signinId, String signinSecret, String vanity, Environment environment) {
    }

    public void pay(String billUrl, String orderId, double amount, final Callback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.error(STATUS_FAILED);
            }
        });
    }
}
