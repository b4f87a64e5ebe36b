/*
 * Shared steps for the store tests. They drive the app from the home screen's store row, through a
 * child's grade list and a loading screen, to a vendor list, and then into a vendor's product
 * list. They also read texts and laid-out lists along the way. A JUnit before/after pair sets
 * Robolectric's real spinner selection property for each test and clears it afterwards, so it
 * stays set only while a test of this class runs.
 */
package com.rennonor.SchoolDiary;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rennonor.SchoolDiary.activity.HomeActivity;
import com.rennonor.SchoolDiary.activity.WebViewActivity;
import com.rennonor.SchoolDiary.activity.v2.GradesActivity;
import com.rennonor.SchoolDiary.activity.v2.StoreLoadingActivity;
import com.rennonor.SchoolDiary.activity.v3.StoreProductsListActivity;
import com.rennonor.SchoolDiary.activity.v3.VendorListActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/** What the store and fees tests share. */
public abstract class StoreFeesTest extends ServerTest {

    /** Robolectric's spinners report a selection at once, without the selected row, unless told to lay out. */
    @Before
    public void realSpinnerSelection() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void spinnersAsBefore() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Home's store row (after its one-time help page), the child at that row, the vendor list. */
    static VendorListActivity vendors(HomeActivity home, int childRow) throws Exception {
        // The first open of the store row gives the help page, so that intent is built and dropped
        // here. Only the second open of the same row reaches the grade list.
        Robolectric.buildActivity(WebViewActivity.class, openHomeRow(home, R.id.menu_store)).setup();
        GradesActivity grades = build(openHomeRow(home, R.id.menu_store), GradesActivity.class);
        ((ListView) grades.findViewById(R.id.gradesList)).performItemClick(null, childRow, childRow);
        StoreLoadingActivity loading = next(grades, StoreLoadingActivity.class);
        waitForNext(loading);
        return next(loading, VendorListActivity.class);
    }

    /** The vendor at that row, opened as a category store. */
    static StoreProductsListActivity products(VendorListActivity vendors, int row) throws Exception {
        RecyclerView list = list(vendors, R.id.recyclerView);
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.parentLayout).performClick();
        waitForNext(vendors);
        StoreProductsListActivity products = next(vendors, StoreProductsListActivity.class);
        settle();
        return products;
    }

    static RecyclerView list(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        // The list gets a layout pass before it is returned. Without one,
        // findViewHolderForAdapterPosition finds no holders.
        layout(list);
        return list;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }
}
