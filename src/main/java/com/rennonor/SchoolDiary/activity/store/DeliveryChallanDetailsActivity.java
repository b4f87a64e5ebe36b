/*
 * Shows one delivery challan as a list of ordered products, with the price and GST totals and a
 * two-step dispatch/delivery progress bar. The challan, the order and the child all come from
 * intent extras. init matches each challan SKU against the order's products and builds one
 * single-SKU row per match. It sums the totals from those rows and sets the progress bar from the
 * challan status. onCreate must set the layout and assign context before calling init, because
 * init looks up views and reads resources through context.
 */
package com.rennonor.SchoolDiary.activity.store;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.kofigyan.stateprogressbar.StateProgressBar;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.activity.BaseActivity;
import com.rennonor.SchoolDiary.adapter.OrderDetailsAdapter;
import com.rennonor.SchoolDiary.pojo.Child;
import com.rennonor.SchoolDiary.pojo.MyOrders;
import com.rennonor.SchoolDiary.pojo.ProductSkus;
import com.rennonor.SchoolDiary.pojo.StoreDeliveryChallan;
import com.rennonor.SchoolDiary.pojo.StoreProduct;
import com.rennonor.SchoolDiary.util.FontUtils;
import com.rennonor.SchoolDiary.util.IOUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * DeliveryChallanDetailsActivity shows the items of a delivery challan with their totals and delivery status.
 */


public class DeliveryChallanDetailsActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_details_activity);
        // context has to be assigned before init runs, since init uses it for resources, inflation
        // and the adapter.
        context = this;
        init();
    }

    private TextView txtHeader, subHeader;
    private MyOrders myOrders;
    private Button deliveryDetails;
    private StoreDeliveryChallan storeDeliveryChallan;
    private Context context;
    private RecyclerView recyclerView;
    private StateProgressBar stateProgressBar;
    private RecyclerView.LayoutManager layoutManager;
    private Child child;
    private Toolbar toolbar;
    private OrderDetailsAdapter orderDetailsAdapter;
    /**
     * Labels for the two progress states; init replaces the second label when the challan status
     * is notDelivered.
     */
    String trackingDescription[];

    /**
     * Method is responsible for initializing Controls & getting all required data
     */
    public void init() {
        // The three extras are read with no null checks, so a missing child, order or challan
        // throws later at getFullName or in the matching loops.
        child = (Child) getIntent().getSerializableExtra("child_details");
        myOrders = (MyOrders) getIntent().getSerializableExtra("tag_ids");
        storeDeliveryChallan = (StoreDeliveryChallan) getIntent().getSerializableExtra("WhichScreen");
        toolbar = (Toolbar) (findViewById(com.rennonor.npsdiary.R.id.toolbar));
        toolbar.setTitle(context.getResources().getString(R.string.order_status));
        toolbar.setSubtitle(child.getFullName());
        // The header layout is inflated with no parent and then added to the toolbar with right
        // gravity, so the total and GST lines sit at the toolbar's right edge.
        View v = LayoutInflater.from(context).inflate(R.layout.my_order_toolbar, null);
        txtHeader = (TextView) v.findViewById(R.id.txtHeader);
        subHeader = (TextView) v.findViewById(R.id.subHeader);
        toolbar.addView(v, new Toolbar.LayoutParams(Gravity.RIGHT));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.btn_back);
        recyclerView = (RecyclerView) findViewById(com.rennonor.npsdiary.R.id.recyclerView);
        deliveryDetails = (Button) findViewById(R.id.deliveryDetails);
        // These default labels apply to the delivered status and to any unrecognised status.
        trackingDescription = new String[]{
                getResources().getString(R.string.dispatched),
                getResources().getString(R.string.delivered)};
        stateProgressBar = (StateProgressBar) findViewById(R.id.statusProgress);
        stateProgressBar.setStateDescriptionData(trackingDescription);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // match the challan's SKUs against the order's products
        List<StoreProduct> productlist = new ArrayList<>();
        // For each challan SKU, this scans every SKU of every product in the order. Each id match
        // adds a new row, so a SKU id found in two products gives two rows, and a challan SKU with
        // no match gives none.
        for (StoreDeliveryChallan.Skus orderedSkus : storeDeliveryChallan.getSkus()) {
            for (StoreProduct storeProduct : myOrders.getProducts()) {
                for (ProductSkus productSkus : storeProduct.getSkus()) {
                    if (productSkus.getId() == orderedSkus.getSkuId()) {
                        StoreProduct newStoreProduct = new StoreProduct();
                        newStoreProduct.setId(storeProduct.getId());
                        newStoreProduct.setMedia(storeProduct.getMedia());
                        newStoreProduct.setAttributes(storeProduct.getAttributes());
                        newStoreProduct.setDescription(storeProduct.getDescription());
                        newStoreProduct.setTitle(storeProduct.getTitle());
                        // This writes the challan quantity onto a copy of the SKU taken from
                        // myOrders, so each row keeps its own quantity.
                        ProductSkus skuCopy = new ProductSkus();
                        skuCopy.setId(productSkus.getId());
                        skuCopy.setType(productSkus.getType());
                        skuCopy.setPrice(productSkus.getPrice());
                        skuCopy.setMedia(productSkus.getMedia());
                        skuCopy.setAttributes(productSkus.getAttributes());
                        skuCopy.setQuantity(orderedSkus.getQuantity());
                        List<ProductSkus> productSkusList = new ArrayList<>();
                        productSkusList.add(skuCopy);
                        newStoreProduct.setSkus(productSkusList);
                        productlist.add(newStoreProduct);
                    }
                }
            }

        }
        // Each row adds price times challan quantity to the total and tax times quantity to the
        // GST sum. For example, price 50, tax 9 and quantity 3 add 150 and 27.
        double totalCartValue = 0;
        double totalCartValueTax = 0;

        for (StoreProduct storeProduct : productlist) {

            // Every row built above holds exactly one SKU, so index 0 is the only entry to read.
            if (storeProduct.getSkus().get(0) != null) {
                totalCartValue = totalCartValue + ((storeProduct.getSkus().get(0).getPrice().getPrice())
                        *
                        storeProduct.getSkus().get(0).getQuantity());
                totalCartValueTax = totalCartValueTax + ((storeProduct.getSkus().get(0).getPrice().getTax())
                        *
                        storeProduct.getSkus().get(0).getQuantity());

            }

        }
        // The progress bar is always shown and the delivery-details button is always hidden on
        // this screen.
        stateProgressBar.setVisibility(View.VISIBLE);
        deliveryDetails.setVisibility(View.GONE);
        // Status is compared case-insensitively. "delivered" completes both states with the
        // default labels, and "notDelivered" first relabels the second state and then completes
        // both. Any other value leaves the bar in its initial state, and a null status throws.
        if (storeDeliveryChallan.getStatus().equalsIgnoreCase("delivered")) {
            stateProgressBar.setAllStatesCompleted(true);
        } else if (storeDeliveryChallan.getStatus().equalsIgnoreCase("notDelivered")) {
            trackingDescription = new String[]{
                    getResources().getString(R.string.dispatched),
                    getResources().getString(R.string.not_delivered)};
            stateProgressBar.setStateDescriptionData(trackingDescription);
            stateProgressBar.setAllStatesCompleted(true);
        }

        // Amounts are formatted through IOUtils with the logged-in user id inherited from
        // BaseActivity.
        txtHeader.setText(context.getResources().getString(R.string.total_col) + " " + IOUtils.getFormatedAmount(context, totalCartValue, loggedInUserId));
        subHeader.setText(context.getResources().getString(R.string.estimated_gst_col) + " " + IOUtils.getFormatedAmount(context, totalCartValueTax, loggedInUserId));
        // The Handler is created on the main thread in onCreate, so the colour change runs on the
        // UI thread about half a second after the headers are set.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                txtHeader.setTextColor(Color.WHITE);
            }
        }, 500);
        // The adapter receives the matched rows, each carrying its challan quantity rather than
        // the order quantity.
        orderDetailsAdapter = new OrderDetailsAdapter(context, productlist, child);
        recyclerView.setAdapter(orderDetailsAdapter);
        orderDetailsAdapter.notifyDataSetChanged();
        FontUtils.setFont(context, deliveryDetails, FontUtils.MYRIADPRO_SEMIBOLD, 0);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home returns through onBackPressed. The method returns true for every item, so it
        // consumes all menu selections.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;

    }


    @Override
    public void onClick(View v) {
        // The deliveryDetails case has no action, and that button is hidden in init.
        switch (v.getId()) {
            case R.id.deliveryDetails:
                break;
        }
    }
}
