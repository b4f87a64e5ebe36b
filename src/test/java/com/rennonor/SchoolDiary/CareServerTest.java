/*
 * Adds helpers to ServerTest for the care tests. go follows the activity another one started and
 * keeps its controller for a later pause and resume. photo writes a real image file to the app's
 * cache for gallery results, and rows and texts collect the text of list rows for assertions.
 */
package com.rennonor.SchoolDiary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Helpers of the daycare, health and questionnaire job tests. */
public abstract class CareServerTest extends ServerTest {

    /** Starts the activity that the given one started last and keeps its controller. */
    protected static <T extends Activity> ActivityController<T> go(Activity from, Class<T> cls) throws InterruptedException {
        // setup() runs the whole start-up lifecycle, and settle then lets the first requests be
        // answered.
        ActivityController<T> controller = Robolectric.buildActivity(cls, shadowOf(from).getNextStartedActivity()).setup();
        settle();
        return controller;
    }

    /** A small JPEG picture in the app's cache, as a gallery would hand it over. */
    protected static File photo(Context context) throws IOException {
        // createTempFile gives each call its own file name, so several photos can be handed over
        // at once.
        File file = File.createTempFile("photo", ".jpg", context.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 40x30 bitmap compressed as JPEG at quality 90 is enough to be a readable picture.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The texts of every row of the list, scrolling it row by row. */
    protected static String rows(RecyclerView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // RecyclerView binds only the rows near the visible area, so each row is scrolled to
            // and laid out before its holder is read; otherwise findViewHolderForAdapterPosition
            // returns null for rows further down.
            list.scrollToPosition(i);
            layout(list);
            out.append(texts(list.findViewHolderForAdapterPosition(i).itemView));
        }
        return out.toString();
    }

    /** The texts of the view and its children, one a line. */
    protected static String texts(View view) {
        // A TextView ends the walk, so subclasses such as EditText and Button add only their own
        // text; other views contribute only through their children, depth first.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
