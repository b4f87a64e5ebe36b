// Stand-in for com.atom.mobilepaymentsdk.PayActivity (Atom mobile payment SDK, not on Maven Central).
// It never completes a payment: it answers at once with status "Transaction Failed!" and the gateway's
// response arrays (f_code "F"), echoing the transaction the caller sent.
package com.atom.mobilepaymentsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayActivity extends Activity {

    static final String STATUS_FAILED = "Transaction Failed!";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] keys = {"mer_txn", "amt", "prod", "date", "clientcode", "discriminator", "udf9", "f_code", "desc"};
        String[] values = {
                extra("txnid"), extra("amt"), extra("prodid"), extra("date"), extra("clientcode"),
                extra("discriminator"), extra("optionalUdf9"), "F", "Payment not completed"};
        Intent data = new Intent()
                .putExtra("status", STATUS_FAILED)
                .putExtra("responseKeyArray", keys)
                .putExtra("responseValueArray", values);
        setResult(RESULT_OK, data);
        finish();
    }

    private String extra(String key) {
        Bundle extras = getIntent().getExtras();
        Object value = extras == null ? null : extras.get(key);
        return value == null ? "" : String.valueOf(value);
    }
}
