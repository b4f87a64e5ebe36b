package com.rennonor.SchoolDiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.rennonor.SchoolDiary.activity.HomeActivity;
import com.rennonor.SchoolDiary.activity.UsersListActivity;
import com.rennonor.SchoolDiary.activity.v2.CountryPickerActivity;
import com.rennonor.SchoolDiary.activity.v3.CountryConfigActivity;
import com.rennonor.SchoolDiary.activity.v3.LoginActivity;
import com.rennonor.SchoolDiary.db.SqliteHelper;
import com.rennonor.SchoolDiary.pojo.CountryCode;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

public class AccountJobsTest extends ServerTest {

    /** Robolectric makes a new Application per test; these process-wide caches would keep the last one's. */
    @Before
    public void forgetLastTestsApp() throws Exception {
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        Field helpers = AppRennonor.class.getDeclaredField("helpers");
        helpers.setAccessible(true);
        ((Map<?, ?>) helpers.get(null)).clear();
    }

    @Test
    public void A1_restartWithAStoredAccountGoesStraightToHome() throws Exception {
        home("vikram.mehta@example.com", "teacher123", 0);

        LoginActivity restarted = Robolectric.buildActivity(LoginActivity.class).setup().get();
        settle();
        UsersListActivity users = next(restarted, UsersListActivity.class);
        assertEquals(201L, AppRennonor.getLoggedInUserId());
        next(users, HomeActivity.class);
    }

    @Test
    public void A2_pickedCountryLoadsItsLoginMethods() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        settle();
        assertFalse(login.findViewById(R.id.useOtpButton).isClickable());

        pickCountry(login, "United Kingdom");
        assertEquals("United Kingdom", ((TextView) login.findViewById(R.id.countryName)).getText().toString());
        assertEquals(44, login.getSelectedCountry().getDialCode());
        assertFalse(login.findViewById(R.id.useOtpButton).isClickable());

        pickCountry(login, "India");
        assertTrue(login.findViewById(R.id.useOtpButton).isClickable());
    }

    @Test
    public void A3_phoneLoginGetsTheDialCodeAndAWrongPasswordStays() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        settle();
        type(login, R.id.usernameText, "9988776655");
        type(login, R.id.passwordText, "wrong");
        click(login, R.id.loginButton);
        settle();
        assertEquals(login.getString(R.string.msg_login_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());

        type(login, R.id.passwordText, "parent456");
        click(login, R.id.loginButton);
        settle();
        UsersListActivity users = next(login, UsersListActivity.class);
        RecyclerView list = users.findViewById(R.id.usersRecyclerView);
        layout(list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(server.log.contains("POST /api/login"));
    }

    @Test
    public void A5_choosingTheSecondAccountSetsItUp() throws Exception {
        HomeActivity home = home("anita.rao@example.com", "parent123", 1);

        assertEquals(102L, AppRennonor.getLoggedInUserId());
        assertEquals("Sunrise Montessori", ((Toolbar) home.findViewById(com.rennonor.npsdiary.R.id.toolbar)).getTitle().toString());
        SqliteHelper.DatabaseHandler db = AppRennonor.getSqliteHelper(102L).mOpenHelper;
        assertEquals(1, db.getAllGrades().size());
    }

    @Test
    public void A3_A5_A6_A7_emailLoginSetsUpTheAccountAndOpensHome() throws Exception {
        HomeActivity home = home("vikram.mehta@example.com", "teacher123", 0);

        assertEquals(201L, AppRennonor.getLoggedInUserId());
        SqliteHelper.DatabaseHandler db = AppRennonor.getSqliteHelper(201L).mOpenHelper;
        assertTrue(db.getAllGrades().size() > 0);
        assertTrue(db.getAllChildren().size() > 0);
        ListView grid = home.findViewById(R.id.grid);
        assertTrue(grid.getAdapter().getCount() > 1);
    }

    /** Taps the country name, picks the country from the list and lets its config load. */
    private static void pickCountry(LoginActivity login, String name) throws Exception {
        click(login, R.id.countryName);
        CountryPickerActivity picker = forResult(login, CountryPickerActivity.class);
        RecyclerView list = picker.findViewById(R.id.my_recycler_view);
        int row = 0;
        for (CountryCode c : CountryCode.Companion.getCountryCodes(picker, login.getSelectedCountry().getDialCode())) {
            if (c.getName().equals(name)) break;
            row++;
        }
        list.scrollToPosition(row);
        layout(list);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        returnResult(picker, login);
        CountryConfigActivity config = forResult(login, CountryConfigActivity.class);
        for (int i = 0; i < 20 && !config.isFinishing(); i++) settle();
        returnResult(config, login);
    }

    private static <T extends Activity> T forResult(Activity from, Class<T> cls) throws InterruptedException {
        T activity = Robolectric.buildActivity(cls, shadowOf(from).peekNextStartedActivityForResult().intent).setup().get();
        settle();
        return activity;
    }

    private static void returnResult(Activity from, Activity to) throws InterruptedException {
        Intent started = shadowOf(to).getNextStartedActivityForResult().intent;
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        settle();
    }
}
