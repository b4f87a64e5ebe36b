/*
 * Shows a paged list of the user's past book issues, fetched through
 * LibraryTask.GetBookHistoryTask. onCreate builds the views and scroll listener in init, then
 * requests page 1. bookHistoryListener parses each JSON reply into BookHistory. It builds the
 * adapter for the first page and appends later pages to the shared list. The scroll listener asks
 * for the next page when the last item comes into view, and the fields pageCount, loading and
 * newerThanCheck carry state between listener and callbacks.
 */
package com.rennonor.SchoolDiary.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.rey.material.widget.ProgressView;
import com.rennonor.SchoolDiary.AppRennonor;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.adapter.BookHistoryAdapter;
import com.rennonor.SchoolDiary.async.LibraryTask;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.BookHistory;
import com.rennonor.SchoolDiary.util.FontUtils;

import java.util.ArrayList;
import java.util.List;

/****
 * Displays list of past issued book
 ****/

public class BookHistoryActivity extends BaseActivity {
    private Toolbar toolbar;
    private Context context;
    private ProgressView progressView;
    private RecyclerView recyclerView;
    public ProgressBar progressBar;
    private TextView txtNoData;
    /**
     * Page number sent with the next request; it starts at 1 and grows only after a page arrives
     * with items, so an error leaves the same number for the next attempt.
     */
    private int pageCount = 1;
    private BookHistoryAdapter bookHistoryAdapter;
    private List<BookHistory.Items> bookHistoryList = new ArrayList<>();
    private LinearLayoutManager layoutManager;
    int visibleItemCount, totalItemCount, pastVisiblesItems;
    /**
     * loading is true while another page may be requested. The scroll listener clears it before
     * each request, and a non-empty page or a failed request sets it back. newerThanCheck marks that a request
     * came from scrolling, so its items are appended instead of replacing the list.
     */
    private boolean loading = true, newerThanCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_history_activity);
        context = this;
        // init must run first, because it finds progressView and the list views used by the lines
        // below and by the listener.
        init();
        progressView.start();
        progressView.setVisibility(View.VISIBLE);
        new LibraryTask.GetBookHistoryTask(bookHistoryListener, pageCount, loggedInUserId).execute();
    }

    /***
     * Initialize views,set fonts ,recycler view
     */
    private void init() {
        appRennonor = (AppRennonor) getApplicationContext();
        toolbar = findViewById(com.rennonor.npsdiary.R.id.toolbar);
        toolbar.setTitle(context.getResources().getString(R.string.books));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.btn_back);
        progressView = findViewById(com.rennonor.npsdiary.R.id.progressView);
        recyclerView = findViewById(com.rennonor.npsdiary.R.id.recyclerViewList);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        progressBar = findViewById(com.rennonor.npsdiary.R.id.progressBar);
        txtNoData = findViewById(com.rennonor.npsdiary.R.id.txtNoData);
        FontUtils.setFont(context, txtNoData, FontUtils.MYRIADPRO_REGULAR, FontUtils.FONT_SIZE);

        /*** Load the next page when the list is scrolled to its end ***/
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls (positive dy) can trigger a load; upward scrolls and
                // layout passes with dy of 0 are ignored.
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();
                    if (loading) {
                        // The end is reached when the first visible position plus the attached
                        // child count covers every item; e.g. first visible 15 with 5 children and
                        // 20 items gives 20 >= 20 and loads the next page.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            loading = false;
                            newerThanCheck = true;
                            progressBar.setVisibility(View.VISIBLE);
                            new LibraryTask.GetBookHistoryTask(bookHistoryListener, pageCount, loggedInUserId).execute();
                        }
                    }
                }
            }
        });

    }

    /*** Listener to parse book list JSON Output ***/
    CustomListener.StringListener bookHistoryListener = new CustomListener.StringListener() {
        @Override
        public void onSuccess(String json, long serverTime) {

            if (json != null) {
                progressView.stop();
                progressView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                BookHistory bookHistory = new Gson().fromJson(json, BookHistory.class);
                // A page with items advances pageCount and re-arms loading; an empty page leaves
                // loading false, so further scrolling requests nothing more.
                if (bookHistory.getItems().size() > 0) {
                    pageCount++;
                    loading = true;
                    if (newerThanCheck) {
                        bookHistoryList.addAll(bookHistory.getItems());
                    } else {
                        // The first page replaces the list and gets a fresh adapter over it; later
                        // pages are added to this same list object, and notifyDataSetChanged below
                        // redraws the list.
                        bookHistoryList = bookHistory.getItems();
                        bookHistoryAdapter = new BookHistoryAdapter(context, bookHistoryList, recyclerView);
                        recyclerView.setAdapter(bookHistoryAdapter);
                    }
                    bookHistoryAdapter.notifyDataSetChanged();
                }  else {
                    // An empty first page means there is no history at all and shows the no-data
                    // text; an empty later page only reports by toast that nothing more exists.
                    if (pageCount == 1) {
                        txtNoData.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.no_data_available), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        // Hides both indicators and re-arms loading so a later scroll retries the same page;
        // unlike onError, no message is shown.
        @Override
        public void onUnauthorized() {
            progressView.stop();
            progressView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            loading = true;
        }

        // Same recovery as onUnauthorized, plus a toast with the server message or a generic error
        // string when it is null.
        @Override
        public void onError(String errorMsg) {
            progressView.stop();
            progressView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            loading = true;
            Toast.makeText(context, errorMsg != null ? errorMsg : context.getString(R.string.msg_error), Toast.LENGTH_LONG).show();
        }
    };


    /**
     * Up arrow closes the activity; true is returned for every item, so no selection reaches the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }
}
