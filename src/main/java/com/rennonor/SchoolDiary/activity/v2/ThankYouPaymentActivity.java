/*
 * Shows a payment confirmation built from the launching Intent in one pass in onCreate. Store
 * orders show the order id and set the application class's static payment-completed flag for other
 * screens to read. Fee payments hide the order line. The transaction line appears only when an id
 * was passed, and the done button, home and back all just finish.
 */
package com.rennonor.SchoolDiary.activity.v2;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rennonor.SchoolDiary.AppRennonor;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.activity.BaseActivity;
import com.rennonor.SchoolDiary.pojo.Child;
import com.rennonor.SchoolDiary.util.Constants;

import java.io.Serializable;

/**
 * Shown once a gateway's payment has been verified. "tag_ids" is "Store" for a store order, whose
 * id comes in "fees_payment_id" (a Long or a String); the store list then opens My Orders when it
 * resumes. Any other value is a fee payment.
 */
public class ThankYouPaymentActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thank_you_payment);
        // The child extra is optional; when it is absent the subtitle is left unset.
        Child child = (Child) getIntent().getSerializableExtra("child_details");
        boolean isStore = "Store".equals(getIntent().getStringExtra("tag_ids"));
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(isStore ? R.string.store : R.string.fees));
        if (child != null) {
            toolbar.setSubtitle(child.getFullName());
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.btn_back);

        if (isStore) {
            AppRennonor.isPaymentCompleted = true;
            // Read as Serializable so a Long or a String both fit. String.valueOf prints either
            // one, and a missing id shows as "null".
            Serializable orderId = getIntent().getSerializableExtra("fees_payment_id");
            ((TextView) findViewById(R.id.orderIdText)).setText(getResources().getString(R.string.thank_you_order_id, String.valueOf(orderId)));
        } else {
            findViewById(R.id.orderIdText).setVisibility(View.GONE);
        }
        String transactionId = getIntent().getStringExtra(Constants.TRANSACTIONID);
        // isEmpty covers both a missing extra and an empty string, and either hides the line.
        if (TextUtils.isEmpty(transactionId)) {
            findViewById(R.id.transactionIdText).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.transactionIdText)).setText(getResources().getString(R.string.thank_you_transaction_id, transactionId));
        }
        findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
