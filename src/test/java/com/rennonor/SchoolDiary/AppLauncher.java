/*
 * Starts the SchoolServer, points the app at it through a system property, then runs one
 * Robolectric test that opens an activity the way a user would. main must run first: it sets
 * AppRennonor.SERVER_PROPERTY before JUnitCore builds the Robolectric environment, and it stops
 * the server afterwards. run picks the activity, can type into one view and click another, and
 * calls settle after each step that may start background work. It then prints the visible view
 * tree and saves a PNG of the decor view.
 */
package com.rennonor.SchoolDiary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rennonor.stubserver.SchoolServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the stand-in server, then the app as a person would: the manifest's launcher activity (or -Dapp.activity=.X),
 * optional -Dapp.type=viewId=text and -Dapp.click=viewId, then prints the view tree and writes
 * target/run-app/<Activity>.png. Run by `mvn -q test-compile exec:exec@run-app`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    public static void main(String[] args) throws Exception {
        SchoolServer server = SchoolServer.start();
        System.setProperty(AppRennonor.SERVER_PROPERTY, server.origin());
        System.out.println("stand-in server: " + server.origin());
        // runClasses honours @RunWith, so run() executes inside Robolectric with the qualifiers
        // above; w360dp-h640dp at xhdpi (2x) gives a 720x1280 px screen, which is the size of the
        // PNG.
        boolean ok = JUnitCore.runClasses(AppLauncher.class).wasSuccessful();
        server.stop();
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        String name = System.getProperty("app.activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } else {
            // A leading dot is prefixed with the package name, so
            // -Dapp.activity=.activity.HomeActivity names <package>.activity.HomeActivity; any
            // other value is taken as a full class name.
            intent = new Intent().setClassName(context, name.startsWith(".") ? context.getPackageName() + name : name);
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        String type = System.getProperty("app.type", "");
        if (type.contains("=")) {
            // The split is at the first '=' only, so the text may itself contain '=':
            // app.type=note=a=b types a=b into the view with id note.
            String[] kv = type.split("=", 2);
            ((TextView) activity.findViewById(id(activity, kv[0]))).setText(kv[1]);
        }
        String click = System.getProperty("app.click", "");
        if (!click.isEmpty()) {
            activity.findViewById(id(activity, click)).performClick();
            settle();
        }
        View root = activity.getWindow().getDecorView().getRootView();
        print(root, "");
        File dir = new File("target/run-app");
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(dir, cls.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /**
     * getIdentifier returns 0 for an unknown name, and findViewById(0) then finds no view.
     */
    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /**
     * Waits about one second in 50 rounds: each sleep lets background threads finish their work,
     * and idle() then runs what they posted to the paused main looper.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() > 0 ? safeName(view) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }

    /**
     * Views whose ids are not defined in resources make getResourceEntryName throw; in that case
     * the name is left out and the run goes on.
     */
    private static String safeName(View view) {
        try {
            return " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return "";
        }
    }
}
