/*
 * Robolectric tests that drive the login, account, OTP, home menu, profile photo and drawer
 * screens end to end against the server data inherited from ServerTest. They check both what the
 * screens show and the rows the server stores. Each test builds its first activity and follows
 * launches with the inherited helpers. Result-based launches go through forResult and then
 * returnResult. forResult only peeks at the recorded launch, so it must run first; returnResult
 * then consumes that launch and hands the child's result code and intent back to the caller. row
 * and collect search the home list and a dialog's view tree for the items the asserts need.
 */
package com.rennonor.SchoolDiary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.rennonor.SchoolDiary.activity.HomeActivity;
import com.rennonor.SchoolDiary.activity.GradesSectionActivity;
import com.rennonor.SchoolDiary.activity.OTPActivity;
import com.rennonor.SchoolDiary.activity.UsersListActivity;
import com.rennonor.SchoolDiary.activity.v2.ChildActivity;
import com.rennonor.SchoolDiary.activity.v2.CountryPickerActivity;
import com.rennonor.SchoolDiary.activity.v2.SettingUpActivity;
import com.rennonor.SchoolDiary.activity.v3.CountryConfigActivity;
import com.rennonor.SchoolDiary.activity.v3.LoginActivity;
import com.rennonor.SchoolDiary.db.SqliteHelper;
import com.rennonor.SchoolDiary.pojo.CountryCode;
import com.rennonor.SchoolDiary.pojo.HomeMenu;
import com.rennonor.SchoolDiary.util.IOUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.janmuller.android.simplecropimage.CropImage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

public class AccountJobsTest extends ServerTest {

    @Test
    public void A1_restartWithAStoredAccountGoesStraightToHome() throws Exception {
        home("vikram.mehta@example.com", "teacher123", 0);
        // User 201's local database must already hold children before the restart, so the restart
        // starts from filled data.
        assertTrue(AppRennonor.getSqliteHelper(201L).mOpenHelper.getAllChildren().size() > 0);

        // A fresh LoginActivity stands in for an app restart. With a stored account it must skip
        // the form, open the users list and restore user 201 as logged in.
        LoginActivity restarted = Robolectric.buildActivity(LoginActivity.class).setup().get();
        settle();
        UsersListActivity users = next(restarted, UsersListActivity.class);
        assertEquals(201L, AppRennonor.getLoggedInUserId());
        next(users, HomeActivity.class);
    }

    @Test
    public void A1_anOldInstallsTokenIsExchangedOnceAtStart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Stores a user JSON with id 101 and a legacy token, with the authorized flag set, before
        // the first start.
        app.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE).edit().putString("shared_user", "{\"id\":101}").commit();
        PreferenceManagerKt.INSTANCE.setAuthorization("legacy-anita-0001", app);
        PreferenceManagerKt.INSTANCE.setUnAuthorized(false, app);
        LoginActivity start = Robolectric.buildActivity(LoginActivity.class).setup().get();
        settle();
        UsersListActivity users = next(start, UsersListActivity.class);
        // The default user id must come from the stored JSON (101). The migration flag must be
        // set, and the stored token must no longer contain the legacy value.
        assertEquals(101L, PreferenceManagerKt.INSTANCE.getDefaultUserId(app));
        assertTrue(PreferenceManagerKt.INSTANCE.getHasMigratedToken(app));
        assertFalse(PreferenceManagerKt.INSTANCE.getAuthorization(app).contains("legacy"));
        RecyclerView list = users.findViewById(R.id.usersRecyclerView);
        layout(list);
        // Two accounts are listed after the exchange.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void A2_pickedCountryLoadsItsLoginMethods() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        settle();
        // With the default country the OTP button is not clickable, and the United Kingdom leaves
        // it off. Only India turns it on, so the option follows the picked country.
        assertFalse(login.findViewById(R.id.useOtpButton).isClickable());

        pickCountry(login, "United Kingdom");
        assertEquals("United Kingdom", ((TextView) login.findViewById(R.id.countryName)).getText().toString());
        // getSelectedCountry reflects the picker result, giving dial code 44.
        assertEquals(44, login.getSelectedCountry().getDialCode());
        assertFalse(login.findViewById(R.id.useOtpButton).isClickable());

        pickCountry(login, "India");
        assertTrue(login.findViewById(R.id.useOtpButton).isClickable());
    }

    @Test
    public void A3_phoneLoginGetsTheDialCodeAndAWrongPasswordStays() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        settle();
        type(login, R.id.usernameText, "9812345678");
        type(login, R.id.passwordText, "wrong");
        click(login, R.id.loginButton);
        settle();
        // A wrong password must show the failure toast, start nothing and leave the login screen
        // open, so the same activity can retry.
        assertEquals(login.getString(R.string.msg_login_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());

        // Only the password is retyped; the username from the first attempt stays.
        type(login, R.id.passwordText, "teacher123");
        click(login, R.id.loginButton);
        settle();
        UsersListActivity users = next(login, UsersListActivity.class);
        RecyclerView list = users.findViewById(R.id.usersRecyclerView);
        layout(list);
        // This phone login lists a single account.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void A3_A5_A6_A7_emailLoginChoosesTheSecondAccountSetsItUpAndOpensHome() throws Exception {
        // Passing 1 with this login ends on user 102, as the next assert checks.
        HomeActivity home = home("anita.rao@example.com", "parent123", 1);

        assertEquals(102L, AppRennonor.getLoggedInUserId());
        // The toolbar is looked up through the com.rennonor.npsdiary R class rather than this
        // package's R.
        assertEquals("Sunrise Montessori", ((Toolbar) home.findViewById(com.rennonor.npsdiary.R.id.toolbar)).getTitle().toString());
        SqliteHelper.DatabaseHandler db = AppRennonor.getSqliteHelper(102L).mOpenHelper;
        // User 102's database holds exactly one grade after setup. The ListView adapter's count
        // includes header rows, so more than one entry is required.
        assertEquals(1, db.getAllGrades().size());
        ListView grid = home.findViewById(R.id.grid);
        assertTrue(grid.getAdapter().getCount() > 1);
    }

    @Test
    public void A4_otpIsVerifiedThenResetsThePassword() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        settle();
        pickCountry(login, "India");
        click(login, R.id.useOtpButton);
        type(login, R.id.otpUsernameText, "9988776655");
        click(login, R.id.otpSubmitButton);
        OTPActivity otp = next(login, OTPActivity.class);
        // With India picked, the number reaches the OTP screen with +91 in front: 9988776655
        // becomes +919988776655.
        assertEquals("+919988776655", otp.getIntent().getStringExtra("mobile_number"));

        // A wrong code must show the error toast and keep the new-password step hidden.
        type(otp, R.id.otpText, "0000");
        click(otp, R.id.otpVerifyButton);
        assertEquals(otp.getString(R.string.msg_wrong_otp), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, otp.findViewById(R.id.otpPasswordStep).getVisibility());

        // The correct code is the one the server last issued to that number.
        type(otp, R.id.otpText, server.lastOtp("+919988776655"));
        click(otp, R.id.otpVerifyButton);
        assertEquals(View.VISIBLE, otp.findViewById(R.id.otpPasswordStep).getVisibility());
        type(otp, R.id.otpPasswordText, "fresh789");
        type(otp, R.id.otpConfirmText, "fresh789");
        click(otp, R.id.otpResetButton);
        // The new password is checked in the server's logins table, at row id 2, before the flow
        // lands on the users list.
        assertEquals("fresh789", server.find("logins", "id", 2).get("password").getAsString());
        next(otp, UsersListActivity.class);
    }

    @Test
    public void A7_parentAndTeacherSeeTheirOwnRowsCountsAndBadge() throws Exception {
        HomeActivity parent = home("anita.rao@example.com", "parent123", 0);
        // Counts are strings. Attendance shows some value over 2 for the parent and over 4 for the
        // teacher, so only the suffix is compared.
        assertEquals("1", row(parent, R.id.menu_my_wall).getNotificationCount());
        assertEquals("2", row(parent, R.id.menu_noticeboard).getNotificationCount());
        assertTrue(row(parent, R.id.menu_attendance).getNotificationCount().endsWith(" / 2"));
        // row returns null for menus the account does not get: the parent has no staff attendance,
        // and the teacher has no fees.
        assertNull(row(parent, R.id.menu_staff_attendance));

        // Robolectric records started services without running them. Each BackgroundService intent
        // is therefore taken from the queue and run by hand; other services are only drained.
        for (Intent started; (started = shadowOf(parent).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(BackgroundService.class.getName())) {
                Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1);
            }
        }
        settle();
        TextView badge = parent.findViewById(R.id.notification_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // Once the service has run, the badge must be visible and show 3.
        assertEquals("3", badge.getText().toString());

        // Granted before every row is opened, so all rows open with storage write permission
        // already held.
        shadowOf(parent.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ListView grid = parent.findViewById(R.id.grid);
        // Starts after the header rows, so only menu positions are cast to HomeMenu, and every
        // menu row must open without failing.
        for (int i = grid.getHeaderViewsCount(); i < grid.getAdapter().getCount(); i++) {
            openHomeRow(parent, ((HomeMenu) grid.getAdapter().getItem(i)).getMenuId());
        }
        // For a parent, Fees opens ChildActivity with tag_ids set to "fees".
        Intent fees = openHomeRow(parent, R.id.menu_fees);
        assertEquals(ChildActivity.class.getName(), fees.getComponent().getClassName());
        assertEquals("fees", fees.getStringExtra("tag_ids"));

        HomeActivity teacher = home("vikram.mehta@example.com", "teacher123", 0);
        assertTrue(row(teacher, R.id.menu_attendance).getNotificationCount().endsWith(" / 4"));
        assertNull(row(teacher, R.id.menu_fees));
        assertEquals(GradesSectionActivity.class.getName(), openHomeRow(teacher, R.id.menu_exam_report).getComponent().getClassName());
    }

    @Test
    public void A8_newProfilePhotoIsUploadedAndShown() throws Exception {
        HomeActivity home = home("vikram.mehta@example.com", "teacher123", 0);
        ListView grid = home.findViewById(R.id.grid);
        // Laying out the list creates the header's ViewPager pages, so the first page can be
        // clicked.
        layout(grid);
        ViewPager pager = grid.findViewById(R.id.pager);
        pager.getChildAt(0).performClick();
        // Item 1 of the photo dialog is the camera choice, as the ACTION_IMAGE_CAPTURE check
        // confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // No camera runs, so an 80x60 JPEG is written to the activity's imageFilePath before the
        // OK result is delivered.
        Bitmap shot = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(home.imageFilePath)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, new Intent());
        settle();

        CropImage crop = forResult(home, CropImage.class);
        // The crop buttons are reached by child position, so a change in CropImage's view order
        // breaks this click.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) buttons.getChildAt(1)).getChildAt(1).performClick();
        returnResult(crop, home);
        // Read after returnResult; the crop activity's result intent stays available through its
        // shadow.
        String cropped = shadowOf(crop).getResultIntent().getStringExtra("image-path");
        settle();

        JsonObject user = server.find("users", "id", 201);
        // The stored imageUrl is "/files/" plus a name. Stripping the prefix gives the name to
        // match in the files table, whose stream field is Base64.
        String name = user.get("imageUrl").getAsString().replace("/files/", "");
        byte[] sent = null;
        for (JsonElement file : server.table("files")) {
            if (file.getAsJsonObject().get("name").getAsString().equals(name)) {
                sent = Base64.getDecoder().decode(file.getAsJsonObject().get("stream").getAsString());
            }
        }
        // The uploaded bytes must equal the cropped file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(cropped).toPath()), sent);
        // One second of main-looper time lets delayed tasks run before the locally saved profile
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(cropped, IOUtils.getAllProfiles(home, 201L).get(0).getImagePath());
    }

    @Test
    public void A9_drawerSwitchesAccountAndChangesThePassword() throws Exception {
        HomeActivity home = home("anita.rao@example.com", "parent123", 0);
        // Counts variant fetches before the drawer opens; opening it must add exactly one.
        int fetched = Collections.frequency(server.log, "GET /api/user/variants");
        Toolbar toolbar = home.findViewById(com.rennonor.npsdiary.R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Clicks every ImageButton in the toolbar, which is how the drawer gets opened here.
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        DrawerLayout drawer = home.findViewById(R.id.drawerLayout);
        // Sixty steps of 16 ms, about one second. computeScroll runs on each step to advance the
        // drawer's slide until it is fully open.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        settle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(fetched + 1, Collections.frequency(server.log, "GET /api/user/variants"));

        ExpandableListView users = home.findViewById(R.id.settingUsers);
        users.expandGroup(0);
        layout(users);
        // With group 0 expanded the list has two rows. Clicking position 1 switches account
        // through SettingUpActivity to a home for user 102.
        assertEquals(2, users.getCount());
        users.performItemClick(users.getChildAt(1), 1, users.getItemIdAtPosition(1));
        settle();
        SettingUpActivity setUp = next(home, SettingUpActivity.class);
        waitForNext(setUp);
        HomeActivity other = next(setUp, HomeActivity.class);
        assertEquals(102L, AppRennonor.getLoggedInUserId());
        assertEquals("Sunrise Montessori", ((Toolbar) other.findViewById(com.rennonor.npsdiary.R.id.toolbar)).getTitle().toString());

        // Keeps the current token, to show that the password change replaced the session.
        String session = PreferenceManagerKt.INSTANCE.getAuthorization(other);
        other.findViewById(R.id.settingChangePassword).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        // collect walks the dialog depth-first, so the first two EditTexts in layout order both
        // receive the new password.
        collect(dialog.getWindow().getDecorView(), EditText.class, fields);
        fields.get(0).setText("newpass1");
        fields.get(1).setText("newpass1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(other.getString(R.string.setting_password_changed), ShadowToast.getTextOfLatestToast());
        JsonObject login = server.find("logins", "id", 1);
        assertEquals("newpass1", login.get("password").getAsString());
        // Puts the server's stored password back after the check.
        login.addProperty("password", "parent123");
        assertFalse(session.equals(PreferenceManagerKt.INSTANCE.getAuthorization(other)));

        // With the server's latestVersion raised to 1.1, the update check must show the
        // update-available toast.
        server.data.getAsJsonObject("app").addProperty("latestVersion", "1.1");
        other.findViewById(R.id.settingCheckUpdate).performClick();
        settle();
        assertEquals(other.getString(R.string.setting_update_available), ShadowToast.getTextOfLatestToast());
    }
    /**
     * Scans the home list past its headers. It returns null when this account does not get that
     * menu, which the tests assert for hidden rows.
     */
    private static HomeMenu row(HomeActivity home, int menuId) {
        ListView grid = home.findViewById(R.id.grid);
        for (int i = grid.getHeaderViewsCount(); i < grid.getAdapter().getCount(); i++) {
            HomeMenu row = (HomeMenu) grid.getAdapter().getItem(i);
            if (row.getMenuId() == menuId) return row;
        }
        return null;
    }

    /**
     * Depth-first with each parent before its children, so matches come out in layout order.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    /** Taps the country name, picks the country from the list and lets its config load. */
    private static void pickCountry(LoginActivity login, String name) throws Exception {
        click(login, R.id.countryName);
        CountryPickerActivity picker = forResult(login, CountryPickerActivity.class);
        RecyclerView list = picker.findViewById(R.id.my_recycler_view);
        // The row index is counted over getCountryCodes for the current dial code, on the
        // assumption that the picker lists countries in that order. The loop stops at the first
        // name match.
        int row = 0;
        for (CountryCode c : CountryCode.Companion.getCountryCodes(picker, login.getSelectedCountry().getDialCode())) {
            if (c.getName().equals(name)) break;
            row++;
        }
        // Scrolls first, because findViewHolderForAdapterPosition returns null for rows that are
        // not laid out.
        list.scrollToPosition(row);
        layout(list);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        returnResult(picker, login);
        // Once the picker result is back, the login screen starts CountryConfigActivity. The
        // helper waits until it finishes itself, then passes its result back.
        CountryConfigActivity config = forResult(login, CountryConfigActivity.class);
        settleUntil(config::isFinishing);
        returnResult(config, login);
    }

    private static <T extends Activity> T forResult(Activity from, Class<T> cls) throws InterruptedException {
        // peek leaves the launch queued for returnResult. The activity is built from that same
        // intent, so its extras arrive.
        T activity = Robolectric.buildActivity(cls, shadowOf(from).peekNextStartedActivityForResult().intent).setup().get();
        settle();
        return activity;
    }

    private static void returnResult(Activity from, Activity to) throws InterruptedException {
        // Consumes the launch that forResult peeked, then delivers the child's result code and
        // intent to the caller.
        Intent started = shadowOf(to).getNextStartedActivityForResult().intent;
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        settle();
    }
}
