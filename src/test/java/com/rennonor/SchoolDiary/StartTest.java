/*
 * Checks a first launch with no stored account: the launcher intent resolves to LoginActivity,
 * that screen shows the login form and country field, and the data migration task reports that it
 * has run.
 */
package com.rennonor.SchoolDiary;

import static com.rennonor.SchoolDiary.ServerTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.rennonor.SchoolDiary.activity.v3.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Does not extend ServerTest, so no SchoolServer is started and the server property is not set;
 * only settle is borrowed from it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Test
    public void A1_launcherShowsLoginFormWhenNoAccountIsStored() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resolves the launcher activity from the manifest, so the test also checks that
        // LoginActivity is the entry point.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        // Started from the launcher intent itself, as a tap on the app icon would start it.
        Activity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        settle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.usernameText).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.passwordText).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.countryName).getVisibility());
        // The migration task must report migrated after the first start, even with nothing stored
        // to migrate.
        assertTrue(((AppRennonor) context).getDataTasksComponent().getMigrationTask().getMigrated());
    }
}
