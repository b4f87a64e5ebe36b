/*
 * Runs each start on a worker thread. It stores a random UUID as the registration id only when
 * none is stored yet, so later starts keep the first id.
 */
package com.rennonor.SchoolDiary;

import android.app.IntentService;
import android.content.Intent;

import java.util.UUID;

/**
 * Registers the device for push messages once and stores its registration id, which set-up sends
 * to the server as the device token. No push service can be reached from this build, so the id is
 * made on the device.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The null check makes repeated starts harmless, because a stored id is never replaced
        // here.
        if (PreferenceManagerKt.INSTANCE.getRegId(this) == null) {
            PreferenceManagerKt.INSTANCE.setRegId(UUID.randomUUID().toString(), this);
        }
    }
}
