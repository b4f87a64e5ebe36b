/*
 * Binds a customer's store orders to RecyclerView cards, one my_order_item per order.
 * onBindViewHolder derives each card's product titles, priced-SKU count, status, payment label,
 * optional external reference and thumbnail. It loads the thumbnail through Glide while a progress
 * bar shows. The View Order Details button starts OrderDetailsActivity with the order and the
 * child given to the constructor, using a shared-element transition on API 21 and later. Holder
 * caches the card's views, and the adapter reads the caller's list on each bind.
 */
package com.rennonor.SchoolDiary.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.rennonor.SchoolDiary.AppRennonor;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.activity.store.MyOrdersActivity;
import com.rennonor.SchoolDiary.activity.store.OrderDetailsActivity;
import com.rennonor.SchoolDiary.pojo.Child;
import com.rennonor.SchoolDiary.pojo.MyOrders;
import com.rennonor.SchoolDiary.pojo.ProductSkus;
import com.rennonor.SchoolDiary.pojo.StoreProduct;
import com.rennonor.SchoolDiary.util.Constants;
import com.rennonor.SchoolDiary.util.DateUtils;
import com.rennonor.SchoolDiary.util.FontUtils;
import com.rennonor.SchoolDiary.util.IOUtils;

import java.util.ArrayList;
import java.util.List;

public class MyOrdersAdapter extends RecyclerView.Adapter<MyOrdersAdapter.Holder>{

    private Context context;
    /**
     * Caller-owned list that getItemCount and binding read directly, so the caller must notify the
     * adapter after changing it.
     */
    List<MyOrders> myOrderList;
    /**
     * Captured once when the adapter is built, then passed to the amount formatter for every card.
     */
    long loggedInUserId = AppRennonor.getLoggedInUserId();
    /**
     * Passed to the details screen as the "child_details" extra and not used for display here.
     */
    private Child child;



    public MyOrdersAdapter(Context context, List<MyOrders> myOrderList,Child child) {
        this.context=context;
        this.myOrderList=myOrderList;
        this.child=child;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The card is inflated without a parent, and the adapter's context and list are handed to
        // Holder.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.my_order_item,null,false);
        return new Holder(view,context,myOrderList);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        // Product titles collected here become the comma-joined name line.
        List<String> list = new ArrayList<>();

        final MyOrders myOrders=myOrderList.get(position);

        double totalPrice = myOrders.getTotalPrice();
        // Counts every SKU that is non-null and has a non-null price, across all products of the
        // order.
        int skus=0;

        // For products "Pen" (two priced SKUs) and "Notebook" (one priced SKU and one null entry),
        // the name line reads "Pen, Notebook" and the item count shows 3.
        for(StoreProduct products : myOrders.getProducts()){
            String productName = products.getTitle();
            list.add(productName);
        for(ProductSkus productSkus: products.getSkus()) {
            if(productSkus!=null && productSkus.getPrice()!=null){
                skus++;
            }
            }
        }

        // Status is matched case-insensitively, and "completed" is shown as delivered. Any other
        // status sets nothing in these two views.
        if (myOrders.getStatus().equalsIgnoreCase("placed")){
            holder.deliveredText.setText(context.getResources().getString(R.string.status));
            holder.deliveredValue.setText(context.getResources().getString(R.string.placed));
        }else if(myOrders.getStatus().equalsIgnoreCase("completed")){
            holder.deliveredText.setText(context.getResources().getString(R.string.status));
            holder.deliveredValue.setText(context.getResources().getString(R.string.delivered));
        }

        // The formatted amount depends on the logged-in user id captured at construction.
        holder.totalPrice.setText(IOUtils.getFormatedAmount(context,totalPrice,loggedInUserId));

        holder.productName.setText(TextUtils.join(", ", list));

        holder.itemValue.setText(""+skus);

        // Reference numbers apply only to the Euro flavor. An external id that is null, empty or
        // "0" counts as absent and hides both views. In other flavors these views keep their
        // layout visibility.
        if(Constants.APP_FLAVOR == Constants.AppFlavor.Euro) {
            if (myOrders.getExternalId() == null || myOrders.getExternalId().isEmpty() || myOrders.getExternalId().equalsIgnoreCase("0")) {
                holder.referenceNoText.setVisibility(View.GONE);
                holder.referenceNoValue.setVisibility(View.GONE);
            } else {
                holder.referenceNoText.setVisibility(View.VISIBLE);
                holder.referenceNoValue.setVisibility(View.VISIBLE);
                holder.referenceNoValue.setText(myOrders.getExternalId());
            }
        }

        // String concatenation turns the numeric order number into text.
        holder.orderIdValue.setText(""+myOrders.getOrderNumber());
        holder.orderDateValue.setText(DateUtils.getOrderDisplayDate(context,myOrders.getOrderDate()));

        // The three known method names map to localized labels, matched case-insensitively. Any
        // other non-null value is shown as it is, and null shows a dash.
        if (myOrders.getPaymentMethod() != null) {
            if (myOrders.getPaymentMethod().equalsIgnoreCase("CREDIT CARD")) {
                holder.paymentMethodValue.setText(context.getResources().getString(R.string.credit_card_line));
            } else if (myOrders.getPaymentMethod().equalsIgnoreCase("DEBIT CARD")) {
                holder.paymentMethodValue.setText(context.getResources().getString(R.string.debit_card_line));
            } else if (myOrders.getPaymentMethod().equalsIgnoreCase("NET BANKING")) {
                holder.paymentMethodValue.setText(context.getResources().getString(R.string.net_banking_line));
            } else {
                holder.paymentMethodValue.setText(myOrders.getPaymentMethod());
            }
        } else {
                holder.paymentMethodValue.setText("-");
        }

        // Stays empty when the order has no products, which leads to the placeholder branch below.
        String mediaUrl = "";

        // Only the first product supplies the image. If that product has media, its first SKU's
        // first media is used when present, otherwise the product's own first media. If it has no
        // media, the progress bar is hidden, a placeholder background is set and mediaUrl stays
        // empty.
        if (myOrders.getProducts() != null && myOrders.getProducts().size() > 0) {

            //product level
            if (myOrders.getProducts().get(0).getMedia()!=null && myOrders.getProducts().get(0).getMedia().size()>0) {

                //sku level
                if(!myOrders.getProducts().get(0).getSkus().isEmpty() && myOrders.getProducts().get(0).getSkus().get(0).getMedia()!=null && myOrders.getProducts().get(0).getSkus().get(0).getMedia().size()>0) {
                mediaUrl = myOrders.getProducts().get(0).getSkus().get(0).getMedia().get(0).getUrl();

                }else{
                    //fetch the default product media
                    mediaUrl = myOrders.getProducts().get(0).getMedia().get(0).getUrl();
                }
            }else{
                holder.progressBar.setVisibility(View.GONE);
                holder.productImage.setBackgroundResource(R.drawable.no_media_store);
            }
        }

        // A null url taken from SKU or product media also falls through to the placeholder.
        if(mediaUrl!=null && !mediaUrl.equals("")) {
            Glide.with(context).load(mediaUrl).listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    // Returning false lets Glide handle the failure itself; the progress bar is
                    // left as it is in that case.
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    // The spinner is hidden only after a successful load, and returning false lets
                    // Glide still put the image into the view.
                    holder.progressBar.setVisibility(View.GONE);
                    return false;
                }
            }).into(holder.productImage);
        }else{
            holder.progressBar.setVisibility(View.GONE);
            // Clearing first cancels any load still pending on this recycled ImageView, so a late
            // result cannot replace the placeholder.
            Glide.clear(holder.productImage);
            holder.productImage.setImageResource(R.drawable.no_media_store);
        }

        holder.viewOrderDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Holder mholder = holder;
                Intent orderDetailIntent = new Intent(context,OrderDetailsActivity.class);
                final ActivityOptionsCompat options;
                // On API 21 and later, the amount and the total label are shared with the details
                // screen under the transition names "orderAmount" and "orderTotalText"; older
                // versions start the screen without that animation.
                if(Build.VERSION.SDK_INT >= 21){
                    Pair<View, String> pair1= Pair.<View, String>create(mholder.totalPrice, "orderAmount");
                    Pair<View, String> pair2= Pair.<View, String>create(mholder.totalText, "orderTotalText");
                    // CLEAR_TOP with SINGLE_TOP reuses an OrderDetailsActivity already on the back
                    // stack instead of stacking a second one.
                    orderDetailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // The cast requires this adapter's context to be a MyOrdersActivity; any other
                    // context throws ClassCastException on tap.
                    options = ActivityOptionsCompat.makeSceneTransitionAnimation((MyOrdersActivity) context,pair1,pair2);
                    // The order travels under "tag_ids", so MyOrders must be a type that putExtra
                    // accepts, such as Serializable or Parcelable.
                    orderDetailIntent.putExtra("tag_ids",myOrders);
                    orderDetailIntent.putExtra("child_details", child);
                    context.startActivity(orderDetailIntent,options.toBundle());


                }else{

                    orderDetailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    orderDetailIntent.putExtra("tag_ids",myOrders);
                    orderDetailIntent.putExtra("child_details", child);
                    context.startActivity(orderDetailIntent);
                }
            }
        });

        // The semibold face goes to the product name, the details button and both total views; all
        // other labels use the regular face.
        FontUtils.setFont(context, holder.productName, FontUtils.MYRIADPRO_SEMIBOLD,0);
        FontUtils.setFont(context, holder.itemText, FontUtils.MYRIADPRO_REGULAR,0);
        FontUtils.setFont(context, holder.itemValue, FontUtils.MYRIADPRO_REGULAR,0);
        FontUtils.setFont(context, holder.deliveredText, FontUtils.MYRIADPRO_REGULAR,0);
        FontUtils.setFont(context, holder.deliveredValue, FontUtils.MYRIADPRO_REGULAR,0);
        FontUtils.setFont(context, holder.orderIdText, FontUtils.MYRIADPRO_REGULAR,0);
        FontUtils.setFont(context, holder.orderIdValue, FontUtils.MYRIADPRO_REGULAR,0);
        FontUtils.setFont(context, holder.viewOrderDetails, FontUtils.MYRIADPRO_SEMIBOLD,0);
        FontUtils.setFont(context, holder.totalPrice, FontUtils.MYRIADPRO_SEMIBOLD,0);
        FontUtils.setFont(context, holder.totalText, FontUtils.MYRIADPRO_SEMIBOLD,0);
        FontUtils.setFont(context, holder.orderDateText, FontUtils.MYRIADPRO_REGULAR,0);
        FontUtils.setFont(context, holder.orderDateValue, FontUtils.MYRIADPRO_REGULAR,0);
        FontUtils.setFont(context, holder.paymentMethodText, FontUtils.MYRIADPRO_REGULAR,0);
        FontUtils.setFont(context, holder.paymentMethodValue, FontUtils.MYRIADPRO_REGULAR,0);
    }

    @Override
    public int getItemCount() {
        // The count reads the live list, so it matches whatever the caller holds when the layout
        // pass runs.
        return myOrderList.size();
    }

    /**
     * Caches one card's views, so each bind reuses these references instead of searching the view
     * tree again.
     */
    public static class Holder extends RecyclerView.ViewHolder{

        TextView productName,itemText,itemValue,deliveredText,deliveredValue,orderIdText,orderIdValue,orderDateText,orderDateValue,
                totalPrice,totalText,paymentMethodText,paymentMethodValue,referenceNoText,referenceNoValue;
        Button viewOrderDetails;
        ProgressBar progressBar;
        Context context;
        ImageView productImage;



        /**
         * Each id is looked up once per created holder, and later binds to this holder reuse the
         * results.
         */
        public Holder(View itemView,Context context,List<MyOrders> myOrders) {
            super(itemView);
            this.productName = (TextView) itemView.findViewById(R.id.productName);
            this.itemText = (TextView) itemView.findViewById(R.id.itemText);
            this.itemValue = (TextView) itemView.findViewById(R.id.itemValue);
            this.deliveredText = (TextView) itemView.findViewById(R.id.deliveredText);
            this.deliveredValue = (TextView) itemView.findViewById(R.id.deliveredValue);
            this.orderIdText = (TextView) itemView.findViewById(R.id.orderIdText);
            this.orderIdValue = (TextView) itemView.findViewById(R.id.orderIdValue);
            this.viewOrderDetails = (Button) itemView.findViewById(R.id.viewOrderDetails);
            this.productImage = (ImageView) itemView.findViewById(R.id.productImage);
            this.totalPrice = (TextView) itemView.findViewById(R.id.totalPrice);
            this.totalText = (TextView) itemView.findViewById(R.id.totalText);
            this.orderDateText = (TextView) itemView.findViewById(R.id.orderDateText);
            this.orderDateValue = (TextView) itemView.findViewById(R.id.orderDateValue);
            this.paymentMethodText = (TextView) itemView.findViewById(R.id.paymentMethodText);
            this.paymentMethodValue = (TextView) itemView.findViewById(R.id.paymentMethodValue);
            this.referenceNoText = (TextView) itemView.findViewById(R.id.referenceNoText);
            this.referenceNoValue = (TextView) itemView.findViewById(R.id.referenceNoValue);
            // This id is resolved from com.rennonor.npsdiary.R, not the adapter's own R class.
            this.progressBar = (ProgressBar) itemView.findViewById(com.rennonor.npsdiary.R.id.progressBar);
        }
    }
}
