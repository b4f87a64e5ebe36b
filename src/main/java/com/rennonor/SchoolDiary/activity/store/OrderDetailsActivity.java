/*
 * Shows the status and contents of one store order for a child. init reads the order and child
 * from the launching intent, loading the child from the database by id when no child object was
 * passed. It then fills the toolbar, an HTML price summary, the three-step progress bar, the
 * delivery address blocks and a list in which getAllSKUProduct turns every SKU into its own row.
 * Delivery challans load lazily: the first tap on the delivery details button starts a StoreTask,
 * and its listener stores the parsed list in storeDeliveryChallanList and opens the bottom sheet,
 * while later taps reuse that list. setUpBottomSheet pairs the challans with the child's stored
 * order history, sorted newest first.
 */
package com.rennonor.SchoolDiary.activity.store;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kofigyan.stateprogressbar.StateProgressBar;
import com.rey.material.widget.ProgressView;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.UserPreferenceManager;
import com.rennonor.SchoolDiary.activity.BaseActivity;
import com.rennonor.SchoolDiary.adapter.OrderDetailsAdapter;
import com.rennonor.SchoolDiary.async.StoreTask;
import com.rennonor.SchoolDiary.async.TaskExecutor;
import com.rennonor.SchoolDiary.fragments.DeliveryDetailsBottomSheet;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.Cart;
import com.rennonor.SchoolDiary.pojo.Child;
import com.rennonor.SchoolDiary.pojo.MyOrders;
import com.rennonor.SchoolDiary.pojo.ProductSkus;
import com.rennonor.SchoolDiary.pojo.StoreDeliveryChallan;
import com.rennonor.SchoolDiary.pojo.StoreProduct;
import com.rennonor.SchoolDiary.services.models.OrderDeliverToFieldRequest;
import com.rennonor.SchoolDiary.util.Constants;
import com.rennonor.SchoolDiary.util.DateUtils;
import com.rennonor.SchoolDiary.util.FontUtils;
import com.rennonor.SchoolDiary.util.IOUtils;
import com.rennonor.SchoolDiary.util.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class OrderDetailsActivity extends BaseActivity implements View.OnClickListener {
    private Toolbar toolbar;
    private Context context;
    private RecyclerView.LayoutManager layoutManager;
    private StateProgressBar stateProgressBar;
    private Button deliveryDetails;
    private ProgressView progressView;
    private OrderDetailsAdapter orderDetailsAdapter;
    /**
     * Cache of challans for this order, empty until the first successful fetch; the click handler
     * checks its size to decide between fetching and opening the sheet directly.
     */
    private List<StoreDeliveryChallan> storeDeliveryChallanList;
    /**
     * The order being displayed, taken from the "tag_ids" extra; init dereferences it without a
     * null check, so every launch must supply it.
     */
    private MyOrders myOrders;
    private RecyclerView recyclerView;
    private Child child;
    private List<Cart> cartList;
    private List<String> title;
    private TextView deliveredToValue, alternateDeliveredToValue;
    private TextView deliveredToText, alternateDeliveredToText, deliveredToFieldsText;
    private TextView billingPriceText;
    private CardView deliveryDetailsCard;
    private LinearLayout deliverToLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_details_activity);
        context = this;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the notification posted under this fixed id when the order screen opens; cancel
        // matches by id alone here, since no tag is given.
        mNotificationManager.cancel(435344);
        init();
    }

    public void init() {
        child = (Child) getIntent().getSerializableExtra("child_details");
        myOrders = (MyOrders) getIntent().getSerializableExtra("tag_ids");
        // A caller may pass only the "CHILDID" long instead of a Child object; with neither extra
        // present, the id defaults to 0.
        if (child == null) {
            long childId = getIntent().getLongExtra("CHILDID", 0);
            Logger.logger("ChildId = " + childId);
            child = db.getChildByID(childId);
        }
        toolbar = findViewById(com.rennonor.npsdiary.R.id.toolbar);
        toolbar.setTitle(context.getResources().getString(R.string.order_status));
        toolbar.setSubtitle(child.getFullName());
        deliverToLayout = findViewById(R.id.deliverToLayout);
        deliveryDetailsCard = findViewById(R.id.deliveryDetailsCard);
        deliveredToText = findViewById(R.id.deliveredToText);
        deliveredToFieldsText = findViewById(R.id.deliveredToFieldsText);
        deliveredToValue = findViewById(R.id.deliveredToValue);
        alternateDeliveredToText = findViewById(R.id.alternateDeliveredToText);
        alternateDeliveredToValue = findViewById(R.id.alternateDeliveredToValue);
        billingPriceText = findViewById(R.id.billingPriceText);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.btn_back);
        storeDeliveryChallanList = new ArrayList<>();
        recyclerView = findViewById(com.rennonor.npsdiary.R.id.recyclerView);
        deliveryDetails = findViewById(R.id.deliveryDetails);
        progressView = findViewById(com.rennonor.npsdiary.R.id.progressView);
        // Labels for the three states of the progress bar, in display order.
        String[] descriptionData = {getResources().getString(R.string.approved), getResources().getString(R.string.processed), getResources().getString(R.string.delivered)};
        stateProgressBar = findViewById(R.id.statusProgress);

        stateProgressBar.setStateDescriptionData(descriptionData);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        cartList = new ArrayList<>();

        // Sums tax times quantity over every SKU of every product, so getTax is treated as a
        // per-unit amount; for example, tax 9.0 with quantity 2 plus tax 4.5 with quantity 1 gives
        // 22.5.
        double estimatedGst = 0.0;
        for (StoreProduct storeProduct : myOrders.getProducts()) {
            for (ProductSkus productSkus : storeProduct.getSkus()) {
                double itemPrice = productSkus.getPrice().getPrice();
                int qty = productSkus.getQuantity();
                double gst = productSkus.getPrice().getTax();
                estimatedGst += gst * qty;
            }
        }

        StringBuilder billingPriceTextVal = new StringBuilder();
        // Each amount is rounded to two decimals before formatting: 123.456 becomes 12345.6,
        // rounds to 12346, and dividing by 100 gives 123.46; the cast to double on the long from
        // Math.round keeps the division from being integer division.
        billingPriceTextVal.append("<b>Total Amount: </b>" + IOUtils.getFormatedAmount(this.context, (double) Math.round(myOrders.getTotalPrice() * 100) / 100, loggedInUserId));
        billingPriceTextVal.append("<br/><b>Estimated GST: </b>" + IOUtils.getFormatedAmount(this.context, (double) Math.round(estimatedGst * 100) / 100, loggedInUserId));
        billingPriceTextVal.append("<br/><b>Delivery Charges: </b>" + IOUtils.getFormatedAmount(this.context, (double) Math.round(myOrders.getDeliveryCharges() * 100) / 100, loggedInUserId));
        // The convenience fee line is added only for a non-zero fee, while GST and delivery
        // charges always appear, even at zero.
        if (myOrders.getConvenienceFee() != 0.0) {
            billingPriceTextVal.append("<br/><b>Convenience Fee: </b>" + IOUtils.getFormatedAmount(this.context, (double) Math.round(myOrders.getConvenienceFee() * 100) / 100, loggedInUserId));
        }
        // From API 24 the two-argument fromHtml is used with flags 0, the legacy mode; older
        // devices only have the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            billingPriceText.setText(Html.fromHtml(billingPriceTextVal.toString(), 0));
        } else {
            billingPriceText.setText(Html.fromHtml(billingPriceTextVal.toString()));
        }

        // A case-insensitive "completed" status fills every state; other statuses leave the bar as
        // the layout sets it.
        if (myOrders.getStatus().equalsIgnoreCase("completed")) {
            stateProgressBar.setAllStatesCompleted(true);
        }
        // Euro builds hide the delivery details button and never attach its click handler.
        if (Constants.APP_FLAVOR == Constants.AppFlavor.Euro) {
            deliveryDetails.setVisibility(View.GONE);
        } else {
            deliveryDetails.setVisibility(View.VISIBLE);
            deliveryDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Once challans are cached, the sheet opens immediately; otherwise the button
                    // is disabled and a fetch starts, and getAllDeliveryChallansListener
                    // re-enables it and opens the sheet when data arrives.
                    if (storeDeliveryChallanList != null && storeDeliveryChallanList.size() > 0) {
                        setUpBottomSheet();
                    } else {
                        progressView.setVisibility(View.VISIBLE);
                        progressView.start();
                        deliveryDetails.setClickable(false);
                        TaskExecutor.execute(new StoreTask.GetAllDeliveryChallansTask(context, getAllDeliveryChallansListener, myOrders.getOrderId(), loggedInUserId));
                    }
                }
            });
        }

        deliveredToValue.setText(myOrders.getDeliveryAddress());
        // The deliver-to card and its field list are shown only when the order carries deliver-to
        // fields; a non-null but empty list still shows the card, with no rows.
        if (myOrders.getDeliverToFields() != null) {
            deliveryDetailsCard.setVisibility(View.VISIBLE);
            deliverToLayout.setVisibility(View.VISIBLE);
            createDeliverToFieldsText(myOrders.getDeliverToFields());
        } else {
            deliveryDetailsCard.setVisibility(View.GONE);
            deliverToLayout.setVisibility(View.GONE);
        }
        // The label and the value for the alternate address are both hidden when the address is
        // null or empty, so no empty heading is left on screen.
        if (myOrders.getAlternateDeliveryAddress() != null && !TextUtils.isEmpty(myOrders.getAlternateDeliveryAddress())) {
            alternateDeliveredToValue.setVisibility(View.VISIBLE);
            alternateDeliveredToText.setVisibility(View.VISIBLE);
            alternateDeliveredToValue.setText(myOrders.getAlternateDeliveryAddress());
        } else {
            alternateDeliveredToValue.setVisibility(View.GONE);
            alternateDeliveredToText.setVisibility(View.GONE);
        }

        // Rows come from the flattened list, one per SKU rather than one per product.
        List<StoreProduct> allskuProduct = getAllSKUProduct(myOrders);
        orderDetailsAdapter = new OrderDetailsAdapter(context, allskuProduct, child);
        recyclerView.setAdapter(orderDetailsAdapter);
        orderDetailsAdapter.notifyDataSetChanged();

        FontUtils.setFont(context, deliveryDetails, FontUtils.MYRIADPRO_SEMIBOLD, 0);
        FontUtils.setFont(context, deliveredToText, FontUtils.MYRIADPRO_SEMIBOLD, 0);
        FontUtils.setFont(context, deliveredToFieldsText, FontUtils.MYRIADPRO_SEMIBOLD, 0);
        FontUtils.setFont(context, deliveredToValue, FontUtils.MYRIADPRO_REGULAR, 0);
        FontUtils.setFont(context, alternateDeliveredToText, FontUtils.MYRIADPRO_SEMIBOLD, 0);
        FontUtils.setFont(context, alternateDeliveredToValue, FontUtils.MYRIADPRO_REGULAR, 0);
    }

    /**
     * Flattens an order so that each SKU becomes a separate StoreProduct carrying its parent's
     * title, description, attributes, media, id and kit, plus a one-element SKU list. A product
     * with three SKUs yields three entries, in the order the products and SKUs appear, and a
     * product with no SKUs yields none.
     */
    public List<StoreProduct> getAllSKUProduct(MyOrders myOrders) {
        List<StoreProduct> storeProductsList = new ArrayList<>();
        for (StoreProduct storeProduct : myOrders.getProducts()) {
            for (ProductSkus productSkus : storeProduct.getSkus()) {
                List<ProductSkus> skuList = new ArrayList<>();
                StoreProduct orderStoreProduct = new StoreProduct();
                skuList.add(productSkus);
                orderStoreProduct.setTitle(storeProduct.getTitle());
                orderStoreProduct.setDescription(storeProduct.getDescription());
                orderStoreProduct.setAttributes(storeProduct.getAttributes());
                orderStoreProduct.setMedia(storeProduct.getMedia());
                orderStoreProduct.setId(storeProduct.getId());
                orderStoreProduct.setSkus(skuList);
                orderStoreProduct.setKit(storeProduct.getKit());
                storeProductsList.add(orderStoreProduct);
            }
        }
        return storeProductsList;
    }

    /**
     * Adds one TextView per field, showing the name and value joined by " - ", in list order;
     * views are appended without clearing the layout, so calling this again would duplicate the
     * rows.
     */
    private void createDeliverToFieldsText(ArrayList<OrderDeliverToFieldRequest> deliverToFields) {
        for (int i = 0; i < deliverToFields.size(); i++) {
            TextView textView = new TextView(this);
            textView.setText(deliverToFields.get(i).getName() + " - " + deliverToFields.get(i).getValue());
            deliverToLayout.addView(textView);
            FontUtils.setFont(context, textView, FontUtils.MYRIADPRO_REGULAR, 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves like back, and every item is reported as handled by
        // returning true.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }


    /**
     * Needs storeDeliveryChallanList already filled. The child's order history is read as JSON
     * from per-user preferences keyed by child id, and it is parsed with a TypeToken because the
     * generic list type is erased at runtime.
     */
    public void setUpBottomSheet() {
        UserPreferenceManager preferenceManager = UserPreferenceManager.Companion.forUser(loggedInUserId, context);
        String myOrdersJosn = preferenceManager.getMyOrders(child.getId());
        Type listType = new TypeToken<List<MyOrders>>() {
        }.getType();
        List<MyOrders> myOrdersList = new Gson().fromJson(myOrdersJosn, listType);
        Collections.sort(myOrdersList, new OrderDetailsActivity.OrderSortComparator());

        DeliveryDetailsBottomSheet bottomSheet = new DeliveryDetailsBottomSheet(context, storeDeliveryChallanList, myOrdersList, myOrders.getOrderId(), child);
        bottomSheet.show(getSupportFragmentManager(),
                "BottomSheet Fragment");
    }

    // Orders the list newest first by order date
    class OrderSortComparator implements Comparator<MyOrders> {
        @Override
        public int compare(MyOrders o1, MyOrders o2) {
            Date date1 = DateUtils.getDateFromString(o1.getOrderDate());
            Date date2 = DateUtils.getDateFromString(o2.getOrderDate());
            // Swapping the arguments reverses natural date order, so a later order date sorts
            // before an earlier one; both strings are parsed again on every comparison.
            return date2.compareTo(date1);
        }
    }

    /**
     * Receives the result of the challan fetch started from the delivery details button.
     */
    CustomListener.StringListener getAllDeliveryChallansListener = new CustomListener.StringListener() {
        @Override
        public void onUnauthorized() {
        }

        @Override
        public void onSuccess(String httpResponse, long loggedInUserId) {
            // Only a non-empty response is handled. The spinner is stopped and the button
            // re-enabled before parsing, and the parsed list replaces the cached one that the
            // button checks on later taps.
            if (httpResponse != null && !TextUtils.isEmpty(httpResponse)) {
                progressView.setVisibility(View.GONE);
                progressView.stop();
                deliveryDetails.setClickable(true);
                Type listType = new TypeToken<List<StoreDeliveryChallan>>() {
                }.getType();
                storeDeliveryChallanList = new Gson().fromJson(httpResponse, listType);
                // An empty JSON array leaves the cache empty, so after this toast the next tap
                // fetches again.
                if (storeDeliveryChallanList.size() > 0) {
                    setUpBottomSheet();
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.delivery_details_not_available), Toast.LENGTH_SHORT).show();
                }
            }

        }

        @Override
        public void onError(String httpResponse) {
            // Restores the button and hides the spinner; the cache stays as it was, so a later tap
            // retries the fetch.
            progressView.setVisibility(View.GONE);
            progressView.stop();
            deliveryDetails.setClickable(true);
        }
    };
}
