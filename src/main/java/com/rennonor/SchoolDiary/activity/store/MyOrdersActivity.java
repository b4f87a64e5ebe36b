/*
 * Lists a child's past store orders, newest first. init first shows the orders cached in per-user
 * preferences, if any, then starts a background fetch. On success the listener writes the raw
 * response back to that cache, re-parses it and redraws. Both paths sort with OrderSortComparator
 * and rebuild MyOrdersAdapter. The back action opens the store loading screen with the same child
 * instead of returning to the previous screen.
 */
package com.rennonor.SchoolDiary.activity.store;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rey.material.widget.ProgressView;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.UserPreferenceManager;
import com.rennonor.SchoolDiary.activity.BaseActivity;
import com.rennonor.SchoolDiary.activity.v2.StoreLoadingActivity;
import com.rennonor.SchoolDiary.adapter.MyOrdersAdapter;
import com.rennonor.SchoolDiary.async.StoreTask;
import com.rennonor.SchoolDiary.async.TaskExecutor;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.Cart;
import com.rennonor.SchoolDiary.pojo.Child;
import com.rennonor.SchoolDiary.pojo.MyOrders;
import com.rennonor.SchoolDiary.util.DateUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * MyOrdersActivity is responsible for showing previous orders according to child chosen.
 */


public class MyOrdersActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_orders_activity);
        context = this;
        init();
    }


    /**
     * Set to true when the payment_completed extra is present with any non-null value.
     */
    private boolean isStorePageNavigation;
    private List<MyOrders> myOrders;
    private List<Cart> cartList;
    private Context context;
    private RecyclerView recyclerView;
    private MyOrdersAdapter myOrderAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private ProgressView progressView;
    private Child child;
    private Toolbar toolbar;
    /**
     * Stays 0 when the intent carries no vendorId extra.
     */
    private long vendorId = 0;


    /**
     * Method is responsible for initializing Controls & getting all required data
     */
    public void init() {
        child = (Child) getIntent().getSerializableExtra("child_details");
        vendorId = getIntent().getLongExtra("vendorId", 0);
        if (getIntent().getStringExtra("payment_completed") != null) {
            isStorePageNavigation = true;
        }

        toolbar = (Toolbar) (findViewById(com.rennonor.npsdiary.R.id.toolbar));
        toolbar.setTitle(context.getResources().getString(R.string.my_orders));
        toolbar.setSubtitle(child.getFullName());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.btn_back);
        recyclerView = (RecyclerView) findViewById(com.rennonor.npsdiary.R.id.recyclerView);
        progressView = (ProgressView) findViewById(com.rennonor.npsdiary.R.id.progressView);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        cartList  = new ArrayList<>();

        // The spinner runs until one of the listener callbacks stops it.
        progressView.start();
        progressView.setVisibility(View.VISIBLE);

        // show cached orders while the fresh list loads
        String sOrders = UserPreferenceManager.Companion.forUser(loggedInUserId, context).getMyOrders(child.getId());
        // With no cache the list stays empty until the fetch returns. A cached empty or
        // unparseable list also leaves no adapter set.
        if (sOrders != null) {
            Type orders = new TypeToken<List<MyOrders>>() {
            }.getType();
            myOrders = new Gson().fromJson(sOrders, orders);
            if (myOrders != null && myOrders.size() > 0) {
                // Sorting happens before the adapter is built, so rows appear in date order from
                // the first draw.
                Collections.sort(myOrders,new OrderSortComparator());
                myOrderAdapter = new MyOrdersAdapter(context, myOrders, child);
                recyclerView.setAdapter(myOrderAdapter);
                myOrderAdapter.notifyDataSetChanged();
            }
        }

        // The task is given the child's id and the logged-in user id, and the listener's onSuccess
        // receives a user id that it uses to pick which user's cache to write.
        TaskExecutor.execute(new StoreTask.GetAllMyOrdersTask(context, getAllMyOrdersListener, child.getId(),loggedInUserId));

    }

    CustomListener.StringListener getAllMyOrdersListener = new CustomListener.StringListener() {
        @Override
        public void onSuccess(String response, long userId) {
            // The raw response is stored before parsing, keyed by user and child, which is the
            // string init reads back on the next open.
            UserPreferenceManager.Companion.forUser(userId, context).setMyOrders(response, child.getId());
            Type myOrder = new TypeToken<List<MyOrders>>() {
            }.getType();
            myOrders = new Gson().fromJson(response, myOrder);
            // An empty or null result leaves any adapter already built from the cache on screen.
            if (myOrders != null && myOrders.size() > 0) {
                Collections.sort(myOrders,new OrderSortComparator());
                myOrderAdapter = new MyOrdersAdapter(context, myOrders, child);
                recyclerView.setAdapter(myOrderAdapter);
                myOrderAdapter.notifyDataSetChanged();
            }
            // Every result stops the progress view. onUnauthorized and onError also show a
            // toast.
            progressView.stop();
            progressView.setVisibility(View.GONE);

        }

        @Override
        public void onUnauthorized() {
            // Stopping the spinner here keeps it from running forever after an authorization
            // failure.
            Toast.makeText(context, getResources().getString(R.string.unauthorized_access), Toast.LENGTH_SHORT).show();
            progressView.stop();
            progressView.setVisibility(View.GONE);

        }

        @Override
        public void onError(String errorDetails) {
            progressView.stop();
            progressView.setVisibility(View.GONE);
            // A null error message falls back to the generic no-data string.
            if (errorDetails != null) {
                Toast.makeText(context, errorDetails, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, R.string.msg_no_data_found, Toast.LENGTH_SHORT).show();
            }
        }
    };


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    // newest orders first
    class OrderSortComparator implements Comparator<MyOrders> {
        @Override
        public int compare(MyOrders lhs, MyOrders rhs) {
            // Dates are parsed from the order's string on every comparison, and a date that parses
            // to null makes compare throw.
            Date leftDate = DateUtils.getDateFromString(lhs.getOrderDate());
            Date rightDate = DateUtils.getDateFromString(rhs.getOrderDate());

            // The operands are reversed for descending order: when lhs is earlier than rhs,
            // rightDate.compareTo(leftDate) is positive, so lhs sorts after rhs.
            return rightDate.compareTo(leftDate);

        }
    }

    @Override
    public void onBackPressed() {
        // Back always opens StoreLoadingActivity with the current child and finishes this screen,
        // whatever screen opened it.
        Intent intent = new Intent(context, StoreLoadingActivity.class);
        intent.putExtra("child_details",child);
        startActivity(intent);
        finish();
    }
}
