/*
 * Reads what to pay from the intent, shows the total, sets up the Citrus client and pays when the
 * button is pressed. onCreate fills paymentIds and amount from either the store extras or the fee
 * installments. pay() sends them with the bill URL. Its callback either moves on to
 * ThankYouPaymentActivity with the transaction id, or restores the button and shows the error.
 */
package com.rennonor.SchoolDiary.activity.v2;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.citrus.sdk.CitrusClient;
import com.rey.material.widget.ProgressView;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.activity.BaseActivity;
import com.rennonor.SchoolDiary.pojo.Child;
import com.rennonor.SchoolDiary.pojo.Payment;
import com.rennonor.SchoolDiary.util.Constants;
import com.rennonor.SchoolDiary.util.IOUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Pays through Citrus a store order ("tag_ids" "Store", "fees_payment_id", "fees_payment_amount")
 * or the fee installments in "fees_option", with the credentials in Constants. Only a
 * payment Citrus reports as successful opens the thank-you screen; a failure is shown and the
 * screen stays for another try.
 */
public class FeesPayActivity extends BaseActivity {

    private Child child;
    /**
     * Either the comma-joined installment ids or the single store id as text. It is sent to Citrus
     * and then to the thank-you screen.
     */
    private String paymentIds;
    /**
     * Starts at 0 and is summed over the installments in the fees branch.
     */
    private double amount;
    private ProgressView progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fees_pay);
        child = (Child) getIntent().getSerializableExtra("child_details");
        // Only the exact string "Store" selects the store branch; anything else, null included, is
        // treated as fees.
        if ("Store".equals(getIntent().getStringExtra("tag_ids"))) {
            // Missing store extras give "0" and 0.0.
            paymentIds = String.valueOf(getIntent().getLongExtra("fees_payment_id", 0));
            amount = getIntent().getDoubleExtra("fees_payment_amount", 0);
        } else {
            // Fees: the selected installments, their ids joined as "12,34".
            List<String> ids = new ArrayList<>();
            // For example, installments 12 of 500.0 and 34 of 250.0 give an amount of 750.0
            // alongside their joined ids.
            for (Payment payment : (ArrayList<Payment>) getIntent().getSerializableExtra("fees_option")) {
                ids.add(String.valueOf(payment.getId()));
                amount += payment.getAmount();
            }
            paymentIds = TextUtils.join(",", ids);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.payment));
        toolbar.setSubtitle(child.getFullName());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.btn_back);
        progressView = findViewById(R.id.progressView);
        ((TextView) findViewById(R.id.amountText)).setText(IOUtils.getFormatedAmount(this, amount, loggedInUserId));
        // The client is set up with the static credentials and environment from Constants when the
        // screen is created, before the pay button can be pressed.
        CitrusClient.getInstance(this).init(Constants.SIGNUP_ID, Constants.SIGNUP_SECRET, Constants.SIGNIN_ID, Constants.SIGNIN_SECRET, Constants.VANITY, Constants.environment);
        findViewById(R.id.payButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
    }

    private void pay() {
        progressView.start();
        progressView.setVisibility(View.VISIBLE);
        // The button is disabled while a payment is in progress, so a second tap cannot start
        // another.
        findViewById(R.id.payButton).setEnabled(false);
        // The bill URL, the ids and the amount go to Citrus, and the callback decides which screen
        // follows.
        CitrusClient.getInstance(this).pay(Constants.BILL_URL, paymentIds, amount, new CitrusClient.Callback() {
            @Override
            public void success(String transactionId) {
                Intent intent = new Intent(FeesPayActivity.this, ThankYouPaymentActivity.class);
                intent.putExtra("child_details", child);
                // String.valueOf turns a missing "tag_ids" into the text "null", so the thank-you
                // screen always receives a string.
                intent.putExtra("tag_ids", String.valueOf(getIntent().getStringExtra("tag_ids")));
                // Sent as a string here, although the store branch read it as a long.
                intent.putExtra("fees_payment_id", paymentIds);
                intent.putExtra(Constants.TRANSACTIONID, transactionId);
                // CLEAR_TOP with SINGLE_TOP reuses a thank-you screen already in the task and
                // drops the screens above it, rather than stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                // Finishing keeps the back button from returning to a payment that is already
                // done.
                finish();
            }

            @Override
            public void error(String message) {
                // On error the progress view and the button are restored, so the user can pay
                // again from the same screen.
                progressView.stop();
                progressView.setVisibility(View.GONE);
                findViewById(R.id.payButton).setEnabled(true);
                new AlertDialog.Builder(FeesPayActivity.this)
                        .setTitle(getResources().getString(R.string.fees_pay_failed))
                        .setMessage(message)
                        .setPositiveButton(getResources().getString(R.string.ok), null)
                        .show();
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
