/*
 * A JUnit base class that starts the SchoolServer once per test class and points the app at it
 * through a system property. Before each test it clears the process-wide caches that the previous
 * test's Application left behind. Subclasses log in with home, follow started activities with next
 * and build, and drive views with click, type and layout. Every step settles, because queued
 * main-looper work and background threads run only while the test idles the looper.
 */
package com.rennonor.SchoolDiary;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.rennonor.SchoolDiary.activity.HomeActivity;
import com.rennonor.SchoolDiary.activity.UsersListActivity;
import com.rennonor.SchoolDiary.activity.v2.SettingUpActivity;
import com.rennonor.SchoolDiary.activity.v3.LoginActivity;
import com.rennonor.SchoolDiary.pojo.HomeMenu;

import com.rennonor.stubserver.SchoolServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Map;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Runs the stand-in school server for a test class and points the app at it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class ServerTest {
    /**
     * Static and shared by all tests in a class; it holds state across them until stopServer.
     */
    protected static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SchoolServer.start();
        // The app reads this property to find the server; it is cleared again in stopServer.
        System.setProperty(AppRennonor.SERVER_PROPERTY, server.origin());
        // The jobs mark today's attendance: a seed holiday (the winter break) that covers today would refuse it.
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        for (com.google.gson.JsonElement e : server.data.getAsJsonArray("events")) {
            com.google.gson.JsonObject ev = e.getAsJsonObject();
            // The first ten characters are the yyyy-MM-dd date. Strings of that fixed width
            // compare in date order, so start <= today <= end selects the events that cover today.
            if (ev.get("start").getAsString().substring(0, 10).compareTo(today) <= 0
                    && ev.get("end").getAsString().substring(0, 10).compareTo(today) >= 0) ev.addProperty("holiday", false);
        }
    }

    /**
     * Each test gets a new Application in the same JVM: forget what the previous one left in
     * process-wide caches (the view-model factory's application, the per-user databases).
     */
    @Before
    public void forgetLastTestsApp() throws Exception {
        // The factory's static instance keeps the previous test's Application; setting it to null
        // makes the next lookup create one for the current Application.
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        // A static map in AppRennonor; clearing it drops the previous test's per-user helpers.
        Field helpers = AppRennonor.class.getDeclaredField("helpers");
        helpers.setAccessible(true);
        ((Map<?, ?>) helpers.get(null)).clear();
        // Robolectric does not start the manifest's content providers; Picasso finds its context through one.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // FileProvider keeps the first test's storage roots; forget them.
        Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        // As on a phone without Google Play: Razorpay's advertising-id lookup must not wait forever on the serial AsyncTask queue.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty(AppRennonor.SERVER_PROPERTY);
    }

    /** Lets background work and the main looper run until the screen settles. */
    protected static void settle() throws InterruptedException {
        // 60 rounds of a 25 ms sleep, about 1.5 s in all. Each sleep gives background threads time
        // to post, and each idle runs what they posted to the main looper.
        for (int i = 0; i < 60; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Settles until the condition holds, at most twenty times. */
    protected static void settleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 20 settles, about 30 s of sleeping, then it returns whether or not the condition
        // holds; callers assert the outcome themselves.
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) settle();
    }

    /** Settles until the activity has started another one. */
    protected static void waitForNext(Activity activity) throws InterruptedException {
        settleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
    }

    /** Plays the Dart side: hands the call to the handler that the host's plugins set on that channel. */
    protected static RecordingResult call(FlutterActivity host, String channel, String method, Object arguments) throws InterruptedException {
        // Reads private fields down the chain flutterEngine, dartExecutor, handlers; the map is
        // keyed by channel name.
        Map<String, MethodChannel.MethodCallHandler> handlers = ReflectionHelpers.getField(
                ReflectionHelpers.getField(ReflectionHelpers.getField(host, "flutterEngine"), "dartExecutor"), "handlers");
        RecordingResult result = new RecordingResult();
        // A channel with no handler makes get return null, which throws NullPointerException. The
        // result is filled only if the handler replies during the call or while settling.
        handlers.get(channel).onMethodCall(new MethodCall(method, arguments), result);
        settle();
        return result;
    }

    /** Starts the activity that the given one started last, as Android would. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) throws InterruptedException {
        // getNextStartedActivity also removes the intent from the queue, so each started intent is
        // followed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return build(intent, expected);
    }

    /** Starts the activity for that intent and lets it settle. */
    protected static <T extends Activity> T build(Intent intent, Class<T> cls) throws InterruptedException {
        // setup runs create, start and resume, so views and lifecycle callbacks are ready before
        // the activity is returned.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return activity;
    }

    /** Logs in from the launcher, picks the account at that row of the account list and waits for Home. */
    protected static HomeActivity home(String login, String password, int accountRow) throws Exception {
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        settle();
        type(loginActivity, R.id.usernameText, login);
        type(loginActivity, R.id.passwordText, password);
        click(loginActivity, R.id.loginButton);
        UsersListActivity users = next(loginActivity, UsersListActivity.class);
        RecyclerView list = users.findViewById(R.id.usersRecyclerView);
        layout(list);
        // Requires that the account list is laid out; otherwise the holder is null.
        list.findViewHolderForAdapterPosition(accountRow).itemView.performClick();
        settle();
        SettingUpActivity setUp = next(users, SettingUpActivity.class);
        // Setting up starts Home only after its own work is done, so this waits for the next
        // started activity instead of settling once.
        waitForNext(setUp);
        return next(setUp, HomeActivity.class);
    }

    /** Taps the Home row whose module has that menu id, as a user would; returns the started screen's intent. */
    protected static Intent openHomeRow(HomeActivity home, int menuId) throws InterruptedException {
        ListView grid = home.findViewById(R.id.grid);
        // Adapter positions count header views first, so the loop starts after them. The same
        // position i is passed to performItemClick.
        for (int i = grid.getHeaderViewsCount(); i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof HomeMenu && ((HomeMenu) item).getMenuId() == menuId) {
                grid.performItemClick(null, i, i);
                settle();
                Intent intent = shadowOf(home).getNextStartedActivity();
                assertNotNull("row opened nothing", intent);
                return intent;
            }
        }
        throw new AssertionError("no Home row for that module");
    }

    protected static void layout(View view) {
        // 720×1280 px is the 360dp × 640dp screen of the Config qualifier at xhdpi (2 px per dp).
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Unlike type, click settles afterwards, so work started by the tap has run before the next
     * step.
     */
    protected static void click(Activity activity, int id) throws InterruptedException {
        View view = activity.findViewById(id);
        view.performClick();
        settle();
    }
}
