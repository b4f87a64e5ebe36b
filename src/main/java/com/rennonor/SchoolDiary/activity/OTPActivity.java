/*
 * Moves the screen through two panels: OTP entry, then, once VerifyOTPTask succeeds, the password
 * panel that replaces it. Resend sends the request by mail or by SMS, depending on whether the
 * contact string looks like an email. Reset passes the same contact string, the OTP still held in
 * otpText and the new password to ResetPasswordTask, and loginListener then stores the session and
 * account list and restarts the task at UsersListActivity. Because the OTP field is read again at
 * reset time, its text must still be the verified OTP when the password panel is used.
 */
package com.rennonor.SchoolDiary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rennonor.SchoolDiary.PreferenceManagerKt;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.async.UserTask;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.Authorization;
import com.rennonor.SchoolDiary.util.IOUtils;

import java.util.ArrayList;

/**
 * Second step of the OTP login for the phone number or email in "mobile_number", to which the
 * login screen has sent an OTP: verify it (or have it sent again), then set a new password, which
 * logs the user in and goes on to the accounts.
 */
public class OTPActivity extends AppCompatActivity {
    /**
     * The contact string from the intent, used unchanged for every request; it may be a phone
     * number or an email.
     */
    private String mobile;
    private EditText otpText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        mobile = getIntent().getStringExtra("mobile_number");
        ((TextView) findViewById(R.id.otpInfo)).setText(getString(R.string.otp_sent_to, mobile));
        otpText = findViewById(R.id.otpText);

        findViewById(R.id.otpVerifyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank OTP is rejected on the device, before any request is made.
                if (otpText.getText().toString().trim().isEmpty()) {
                    Toast.makeText(OTPActivity.this, R.string.please_fill_the_data, Toast.LENGTH_SHORT).show();
                    return;
                }
                new UserTask.VerifyOTPTask(OTPActivity.this, otpText.getText().toString().trim(), mobile, new CustomListener.VerifyOTPListener() {
                    @Override
                    public void onSuccess(String response) {
                        // Swapping the panels is the only change made on success; nothing else
                        // records that the OTP passed.
                        findViewById(R.id.otpStep).setVisibility(View.GONE);
                        findViewById(R.id.otpPasswordStep).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError() {
                        Toast.makeText(OTPActivity.this, R.string.msg_wrong_otp, Toast.LENGTH_SHORT).show();
                    }
                }, 0).execute();
            }
        });

        findViewById(R.id.otpResendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomListener.RequestOTPListener listener = new CustomListener.RequestOTPListener() {
                    @Override
                    public void onSuccess(String response) {
                        // Confirms the resend with the same text shown on arrival.
                        Toast.makeText(OTPActivity.this, getString(R.string.otp_sent_to, mobile), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError() {
                        Toast.makeText(OTPActivity.this, R.string.msg_error, Toast.LENGTH_SHORT).show();
                    }
                };
                // IOUtils.isEmail chooses the channel; anything it does not accept as an email is
                // sent as a phone number.
                if (IOUtils.isEmail(mobile)) {
                    new UserTask.RequestOTPOnMailTask(OTPActivity.this, mobile, listener, 0).execute();
                } else {
                    new UserTask.RequestOTPTask(OTPActivity.this, mobile, listener, 0).execute();
                }
            }
        });

        findViewById(R.id.otpResetButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the OTP, the passwords are not trimmed, so spaces count; an empty
                // password or a mismatch stops before any request.
                String password = ((EditText) findViewById(R.id.otpPasswordText)).getText().toString();
                String confirm = ((EditText) findViewById(R.id.otpConfirmText)).getText().toString();
                if (password.isEmpty()) {
                    Toast.makeText(OTPActivity.this, R.string.please_fill_the_data, Toast.LENGTH_SHORT).show();
                } else if (!password.equals(confirm)) {
                    Toast.makeText(OTPActivity.this, R.string.otp_passwords_differ, Toast.LENGTH_SHORT).show();
                } else {
                    new UserTask.ResetPasswordTask(OTPActivity.this, mobile, otpText.getText().toString().trim(), password, loginListener, 0).execute();
                }
            }
        });
    }

    /**
     * The new session is kept as at login, and the accounts open in place of the login screens.
     */
    private final CustomListener.LogInListener loginListener = new CustomListener.LogInListener() {
        @Override
        public void onSuccess(Authorization authorization, long forUserId) {
            // Stores the session id and a copy of all accounts, clears the unauthorized flag and
            // marks the token as migrated, all before the accounts screen opens and reads them.
            PreferenceManagerKt.INSTANCE.setAuthorization(authorization.getSession().getId(), OTPActivity.this);
            PreferenceManagerKt.INSTANCE.setUserVariants(new ArrayList<>(authorization.getAllUsers()), OTPActivity.this);
            PreferenceManagerKt.INSTANCE.setUnAuthorized(false, OTPActivity.this);
            PreferenceManagerKt.INSTANCE.setHasMigratedToken(true, OTPActivity.this);
            // NEW_TASK together with CLEAR_TASK empties the back stack, so Back cannot return to
            // the login or OTP screens.
            startActivity(new Intent(OTPActivity.this, UsersListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        }

        @Override
        public void onError(String error) {
            // Uses the OTP-specific error text when the server gives no message.
            Toast.makeText(OTPActivity.this, error != null ? error : getString(R.string.msg_error_otp), Toast.LENGTH_SHORT).show();
        }
    };
}
