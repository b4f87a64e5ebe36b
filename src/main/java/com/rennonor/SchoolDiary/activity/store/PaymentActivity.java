/*
 * Shows the payable amount for a store order, lets the user pick a payment method, and passes the
 * order on to FeesPayActivity. init reads the price, store id and tax from the launching intent
 * and formats them. It wires three radio buttons so that checking one unchecks the others and
 * records the choice through AppRennonor.setFeePaymentType, starting from net banking. It then
 * disables the pay button and fetches the store's payment configuration. On success,
 * setPaymentConfig copies that configuration into static Constants fields and the button becomes
 * clickable, so the configuration is in place before FeesPayActivity can be launched.
 */
package com.rennonor.SchoolDiary.activity.store;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.citrus.sdk.Environment;
import com.rey.material.widget.ProgressView;
import com.rey.material.widget.RadioButton;
import com.rennonor.SchoolDiary.AppRennonor;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.activity.BaseActivity;
import com.rennonor.SchoolDiary.activity.v2.FeesPayActivity;
import com.rennonor.SchoolDiary.async.StoreTask;
import com.rennonor.SchoolDiary.async.TaskExecutor;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.Child;
import com.rennonor.SchoolDiary.pojo.FeesConfigData;
import com.rennonor.SchoolDiary.util.Constants;
import com.rennonor.SchoolDiary.util.FontUtils;
import com.rennonor.SchoolDiary.util.IOUtils;

public class PaymentActivity extends BaseActivity {
    private Toolbar toolbar;
    private Context context;
    private Child child;
    /**
     * Read from the "tag_ids" extra and forwarded to the payment screen as the payment id.
     */
    private long storeId;
    private double tax;
    private TextView totalAmount, gstText, totalPrice, totalAmountText, gstIncludeText, yourPayabaleAmountText, payUsingText, deliverToText;
    private double finalPrice;
    private Button proceedToPay;
    private AppRennonor appRennonor;
    private RadioButton creditCardBtn, debitCardBtn, netBankingBtn;
    private ProgressView progressView;
    private String deliverTo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_activity);
        context = this;
        init();
    }

    public void init() {
        child = (Child) getIntent().getSerializableExtra("child_details");
        // Missing extras default to 0 for the price, the store id and the tax.
        finalPrice = getIntent().getDoubleExtra("total_price", 0);
        storeId = getIntent().getLongExtra("tag_ids", 0);
        tax = getIntent().getDoubleExtra("tax", 0);
        toolbar = (Toolbar) findViewById(com.rennonor.npsdiary.R.id.toolbar);
        toolbar.setTitle(context.getResources().getString(R.string.payment));
        toolbar.setSubtitle(child.getFullName());
        appRennonor = (AppRennonor) getApplicationContext();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.btn_back);
        progressView = findViewById(com.rennonor.npsdiary.R.id.progressView);
        payUsingText = findViewById(R.id.payUsingText);
        yourPayabaleAmountText = findViewById(R.id.yourPayabaleAmountText);
        totalAmountText = findViewById(R.id.totalAmountText);
        totalAmount = findViewById(com.rennonor.npsdiary.R.id.totalAmount);
        gstText = findViewById(com.rennonor.npsdiary.R.id.gstText);
        gstIncludeText = findViewById(R.id.gstIncludeText);
        proceedToPay = findViewById(com.rennonor.npsdiary.R.id.proceedToPay);
        creditCardBtn = findViewById(R.id.creditCardBtn);
        debitCardBtn = findViewById(R.id.debitCardBtn);
        netBankingBtn = findViewById(R.id.netBankingBtn);
        deliverToText = findViewById(R.id.deliverToText);

        totalAmount.setText(IOUtils.getFormatedAmount(context, finalPrice, loggedInUserId));
        // Presents the estimated tax as a note that it is already part of the total, rather than
        // adding it to the total.
        gstIncludeText.setText("(" + this.context.getResources().getString(R.string.estimated_gst_col) + "  " + IOUtils.getFormatedAmount(this.context, tax, loggedInUserId) + "\n " + this.context.getResources().getString(R.string.is_included_in_total_amount));

        // Net banking is the starting choice, recorded before any radio button is touched.
        AppRennonor.setFeePaymentType("net_banking");
        creditCardBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the checked branch acts. Unchecking the other two fires their listeners
                // with isChecked false, which do nothing, so the three listeners do not loop, and
                // the stored type always matches the last button checked.
                if (isChecked) {
                    netBankingBtn.setChecked(false);
                    debitCardBtn.setChecked(false);
                    AppRennonor.setFeePaymentType("credit_card");
                }
            }
        });
        debitCardBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    netBankingBtn.setChecked(false);
                    creditCardBtn.setChecked(false);
                    AppRennonor.setFeePaymentType("debit_card");
                }
            }
        });

        netBankingBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    creditCardBtn.setChecked(false);
                    debitCardBtn.setChecked(false);
                    AppRennonor.setFeePaymentType("net_banking");
                }
            }
        });

        proceedToPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target screen learns this is a store payment from the "tag_ids" value, and
                // it gets the store id and final price as the payment id and amount.
                Intent feesPay = new Intent(context, FeesPayActivity.class);
                feesPay.putExtra("child_details", child);
                feesPay.putExtra("tag_ids", "Store");
                feesPay.putExtra("fees_payment_id", storeId);
                feesPay.putExtra("fees_payment_amount", finalPrice);
                // With CLEAR_TOP and SINGLE_TOP, an existing FeesPayActivity in the task is
                // brought forward with the screens above it removed, and it receives the new
                // intent instead of a second copy being created.
                feesPay.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(feesPay);
            }
        });
        // The school delivery note is shown only for a case-insensitive "School" value; otherwise
        // it keeps its layout visibility.
        if (getIntent().getStringExtra("deliverTo") != null) {
            deliverTo = getIntent().getStringExtra("deliverTo");
            if (deliverTo.equalsIgnoreCase("School")) {
                deliverToText.setVisibility(View.VISIBLE);
            }
        }
        progressView.start();
        progressView.setVisibility(View.VISIBLE);
        // Must follow setOnClickListener, which makes the view clickable again; the button stays
        // disabled until the configuration arrives in onSuccess.
        proceedToPay.setClickable(false);
        TaskExecutor.execute(new StoreTask.GetStorCreadentials(context, getStorePayCreadential, loggedInUserId));

        FontUtils.setFont(context, payUsingText, FontUtils.MYRIADPRO_SEMIBOLD, 0);
        FontUtils.setFont(context, yourPayabaleAmountText, FontUtils.MYRIADPRO_SEMIBOLD, 0);
        FontUtils.setFont(context, totalAmountText, FontUtils.MYRIADPRO_SEMIBOLD, 0);
        FontUtils.setFont(context, totalAmount, FontUtils.MYRIADPRO_SEMIBOLD, 0);
        FontUtils.setFont(context, gstText, FontUtils.MYRIADPRO_SEMIBOLD, 0);
        FontUtils.setFont(context, gstIncludeText, FontUtils.MYRIADPRO_REGULAR, 0);
        FontUtils.setFont(context, proceedToPay, FontUtils.MYRIADPRO_SEMIBOLD, 0);
        FontUtils.setFont(context, creditCardBtn, FontUtils.MYRIADPRO_SEMIBOLD, 0);
        FontUtils.setFont(context, debitCardBtn, FontUtils.MYRIADPRO_SEMIBOLD, 0);
        FontUtils.setFont(context, netBankingBtn, FontUtils.MYRIADPRO_SEMIBOLD, 0);
        FontUtils.setFont(context, deliverToText, FontUtils.MYRIADPRO_SEMIBOLD, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    /**
     * Handles the result of the payment configuration fetch started in init.
     */
    CustomListener.FeesConfigDataListener getStorePayCreadential = new CustomListener.FeesConfigDataListener() {
        @Override
        public void onUnauthorized() {
            Toast.makeText(context, context.getResources().getString(R.string.unauthorized_access), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onSuccess(FeesConfigData feesConfigData) {
            progressView.stop();
            progressView.setVisibility(View.GONE);
            proceedToPay.setClickable(true);
            setPaymentConfig(feesConfigData);
        }

        // Shows the server message, or a generic no-data message when that message is null.
        @Override
        public void onError(String error) {
            progressView.stop();
            progressView.setVisibility(View.GONE);
            if (error != null) {
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, R.string.msg_no_data_found, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Writes every value into static fields in Constants, so the values outlive this activity and
     * are overwritten by the next fetch; the bill generator URL fills both BILL_URL and
     * BILL_URL_ORG.
     */
    public void setPaymentConfig(FeesConfigData feesConfigData) {
        Constants.SIGNIN_ID = feesConfigData.getSignInId();
        Constants.SIGNIN_SECRET = feesConfigData.getSignInSecret();
        Constants.SIGNUP_ID = feesConfigData.getSignupId();
        Constants.SIGNUP_SECRET = feesConfigData.getSignupSecret();
        Constants.VANITY = feesConfigData.getVanity();
        Constants.BILL_URL = feesConfigData.getBillGeneratorURL();
        Constants.BILL_URL_ORG = feesConfigData.getBillGeneratorURL();

        // The environment string is matched case-sensitively: exactly "SANDBOX" or "PRODUCTION"
        // selects that mode, and any other value selects NONE.
        if (feesConfigData.getEnvironment().equals("SANDBOX")) {
            Constants.environment = Environment.SANDBOX;
        } else {
            if (feesConfigData.getEnvironment().equals("PRODUCTION")) {
                Constants.environment = Environment.PRODUCTION;
            } else {
                Constants.environment = Environment.NONE;
            }
        }
    }
}
