/*
 * Shows library search results for the word passed in the "search_word" extra, fetched from the
 * server page by page. onCreate requests page 1, and the scroll listener requests the next page
 * when the bottom of the list is reached. searchBookListener either builds the adapter or appends
 * to the existing list, choosing by newerThanCheck. pageCount advances only on a non-empty page,
 * and the loading flag lets one request run at a time. Leaving by up or back opens LibraryActivity
 * and finishes this screen.
 */
package com.rennonor.SchoolDiary.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.rey.material.widget.ProgressView;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.UserPreferenceManager;
import com.rennonor.SchoolDiary.adapter.SearchBookAdapter;
import com.rennonor.SchoolDiary.async.LibraryTask;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.LibrarySearchBook;
import com.rennonor.SchoolDiary.util.Logger;

import java.util.ArrayList;

public class SearchBookActivity extends BaseActivity {

    private Context context;
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private ProgressView progressView;
    private SearchBookAdapter searchBookAdapter;
    private ArrayList<LibrarySearchBook.Items> searchBookList = new ArrayList<>();
    private String searchText;
    /**
     * Page number of the next request, starting at 1. It is incremented only by a non-empty reply,
     * so after an error the same page is asked for again.
     */
    private int pageCount = 1;
    private LinearLayoutManager layoutManager;
    /**
     * Stays false for the first request and is set true by the first scroll-triggered one. The
     * listener then appends pages instead of replacing the list.
     */
    private boolean newerThanCheck;
    int visibleItemCount, totalItemCount, pastVisiblesItems;
    private boolean loading = true;
    public ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_book_activity);
        context = this;

        init();

        searchText = getIntent().getStringExtra("search_word");

        // Without the extra no request is made and no adapter is set.
        if (searchText != null) {
            progressView.start();
            progressView.setVisibility(View.VISIBLE);
            new LibraryTask.GetSearchBookTask(searchBookListener, searchText, pageCount, loggedInUserId).execute();
        }

    }

    private void init() {
        toolbar = (Toolbar) findViewById(com.rennonor.npsdiary.R.id.toolbar);
        toolbar.setTitle(context.getResources().getString(R.string.books));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.btn_back);

        progressView = (ProgressView) findViewById(com.rennonor.npsdiary.R.id.progressView);
        recyclerView = (RecyclerView) findViewById(com.rennonor.npsdiary.R.id.recyclerViewList);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        progressBar = (ProgressBar) findViewById(com.rennonor.npsdiary.R.id.progressBar);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {

                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                    // Reached the end of the list: load the next page
                    if (loading) {
                        // 8 rows visible from position 12 of 20 gives 20 >= 20, so the next page
                        // is requested.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount)
                        {
                            // The latch is reset by a non-empty page or a failed request. After an
                            // empty page no further pages are requested.
                            loading = false;
                            Logger.logger("Last Item Wow ! ////////////////////////////////////////////");
                            newerThanCheck = true;
                            progressBar.setVisibility(View.VISIBLE);
                            new LibraryTask.GetSearchBookTask(searchBookListener, searchText, pageCount, loggedInUserId).execute();
                        }
                    }
                }
            }
        });

    }

    CustomListener.StringListener searchBookListener = new CustomListener.StringListener() {
        @Override
        public void onSuccess(String result, long userId) {

            if (result != null) {
                progressView.stop();
                progressView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                Gson gson = new Gson();
                LibrarySearchBook searchBook = gson.fromJson(result, LibrarySearchBook.class);

                // An empty page counts as no data: pageCount and the list stay unchanged.
                if (searchBook.getItemses().size() > 0) {
                    Logger.logger("SearchBookObj =" + new Gson().toJson(searchBook));

                    pageCount++;
                    loading = true;
                    UserPreferenceManager userPreferenceManager = UserPreferenceManager.Companion.forUser(userId, context);

                    if (newerThanCheck) {
                        // Each non-empty page is saved to the user's preferences and read back,
                        // and the items shown are taken from the read-back copy. The stored copy
                        // is therefore the last non-empty page received.
                        userPreferenceManager.setLibrarySearchBook(searchBook);
                        LibrarySearchBook librarySearchBook = userPreferenceManager.getLibrarySearchBook();
                        // Appends to the same list the adapter was built with, and the adapter is
                        // then refreshed.
                        searchBookList.addAll(librarySearchBook.getItemses());

                    } else {
                        userPreferenceManager.setLibrarySearchBook(searchBook);
                        LibrarySearchBook librarySearchBook = userPreferenceManager.getLibrarySearchBook();
                        // The first page replaces the list and gets a new adapter, which later
                        // pages extend.
                        searchBookList = librarySearchBook.getItemses();
                        searchBookAdapter = new SearchBookAdapter(SearchBookActivity.this, searchBookList, loggedInUserId);
                        recyclerView.setAdapter(searchBookAdapter);
                    }

                    searchBookAdapter.notifyDataSetChanged();

                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.no_data_available),
                            Toast.LENGTH_LONG).show();
                }

            }
        }

        @Override
        public void onUnauthorized() {

        }

        @Override
        public void onError(String response) {
            progressView.stop();
            progressView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            loading = true;
            Toast.makeText(context, context.getResources().getString(R.string.no_data_available),
                    Toast.LENGTH_LONG).show();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up and back both start LibraryActivity with request code 1 and then finish this
                // screen.
                Intent intent = new Intent(context, LibraryActivity.class);
                startActivityForResult(intent, 1);
                this.finish();
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() runs first, and LibraryActivity is started after it.
        super.onBackPressed();
        Intent intent = new Intent(context, LibraryActivity.class);
        startActivityForResult(intent, 1);
        finish();
    }
}
