/*
 * Shows the products of one order in a RecyclerView, one card per StoreProduct, and opens a
 * product's detail screen when its card is tapped. onCreateViewHolder inflates the
 * order_details_item layout, and Holder looks up its views once. onBindViewHolder then fills them
 * from the product and its first SKU, which supplies the price, quantity, size, color and
 * preferred image. The list, context and child given to the constructor are kept for the adapter's
 * lifetime, and the child is passed along with each tap into SingleProductActivity.
 */
package com.rennonor.SchoolDiary.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.rennonor.SchoolDiary.activity.store.SingleProductActivity;
import com.rennonor.SchoolDiary.pojo.Child;
import com.rennonor.SchoolDiary.pojo.ProductSkus;
import com.rennonor.SchoolDiary.pojo.StoreProduct;
import com.rennonor.SchoolDiary.util.FontUtils;
import com.rennonor.SchoolDiary.util.IOUtils;

import java.util.List;

public class OrderDetailsAdapter extends RecyclerView.Adapter<OrderDetailsAdapter.Holder> {
    /**
     * Read once when the adapter is built. Price formatting in every bind uses this id, so an
     * adapter that already exists does not see a later change of user.
     */
    private long loggedInUserId = AppRennonor.getLoggedInUserId();
    private Context context;
    private Child child;
    /**
     * Backing list, used as given. getItemCount and binding read it directly, so changes to it
     * only appear after a notify call.
     */
    List<StoreProduct> orderList;

    public OrderDetailsAdapter(Context context, List<StoreProduct> orders, Child childDetail){
        this.context = context;
        this.orderList = orders;
        this.child = childDetail;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType){
        // Inflated with a null parent, so the layout params on the root of the item layout are not
        // resolved against the RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_details_item,null,false);
        return new Holder(view,context,orderList);
    }

    @Override
    public void onBindViewHolder(final Holder holder, final int position) {
        // Price, quantity, size and color all come from the first SKU, through getSkus().get(0);
        // only the title and the fallback image come from the product itself.
        final StoreProduct storeProduct = orderList.get(position);

        holder.productName.setText(storeProduct.getTitle());

        // Shows the first SKU's price, formatted for the logged-in user. Without a price object,
        // both the label and the value are hidden.
        if(storeProduct.getSkus().get(0) != null && storeProduct.getSkus().get(0).getPrice() != null) {
            double price = storeProduct.getSkus().get(0).getPrice().getPrice();
            holder.priceValue.setText(IOUtils.getFormatedAmount(context, price, loggedInUserId));
        } else{
            holder.priceValue.setVisibility(View.GONE);
            holder.priceText.setVisibility(View.GONE);
        }

        // A quantity of 0 is treated as unknown, so the label and the value are hidden rather than
        // showing 0.
        if(storeProduct.getSkus().get(0) != null && storeProduct.getSkus().get(0).getQuantity() != 0){
            holder.quantityValue.setText("" + storeProduct.getSkus().get(0).getQuantity());
        } else{
            holder.quantityText.setVisibility(View.GONE);
            holder.quantityValue.setVisibility(View.GONE);
        }

        // RecyclerView reuses holders, so size and color start blank and hidden on every bind.
        // They are shown again only when this product has that attribute type, which stops one
        // product's values from showing on another.
        holder.sizeValue.setText("");
        holder.sizeValue.setVisibility(View.GONE);
        holder.sizeText.setVisibility(View.GONE);
        holder.colorValue.setVisibility(View.GONE);
        holder.colorText.setVisibility(View.GONE);
        if(storeProduct.getSkus().size() > 0) {
            // Product attributes supply the type, and the first SKU's attributes supply the
            // values; the two are matched by id. Example: a product attribute with id 7 and type
            // size, plus a SKU attribute with id 7 and value M, puts M in sizeValue.
            for (StoreProduct.Attributes attributes : storeProduct.getAttributes()) {
                if (attributes.getType() != null && attributes.getType().equals("size")) {
                    holder.sizeValue.setVisibility(View.VISIBLE);
                    holder.sizeText.setVisibility(View.VISIBLE);
                    for(ProductSkus.Attributes productAttributes : storeProduct.getSkus().get(0).getAttributes()) {
                        if (productAttributes.getId() == attributes.getId()) {
                            holder.sizeValue.setText(productAttributes.getValue());
                            break;
                        }
                    }
                }
                if (attributes.getType() != null && attributes.getType().equals("color")) {
                    holder.colorValue.setVisibility(View.VISIBLE);
                    holder.colorText.setVisibility(View.VISIBLE);
                    for(ProductSkus.Attributes productAttributes : storeProduct.getSkus().get(0).getAttributes()) {
                        if (productAttributes.getId() == attributes.getId()) {
                            GradientDrawable bgShape = (GradientDrawable) holder.colorValue.getBackground();
                            // The matched value goes through Color.parseColor, which accepts forms
                            // such as #FF0000 and throws IllegalArgumentException on text it
                            // cannot parse. The colour fills the colorValue background, which has
                            // to be a GradientDrawable for the cast above to work.
                            bgShape.setColor(Color.parseColor(productAttributes.getValue()));
                            break;
                        }
                    }
                }
            }
        }

        // Image source order: the first SKU's media, then the product's media, else the
        // placeholder background. In the placeholder case imageUrl stays empty and is still handed
        // to Glide below.
        String imageUrl = "";
        if(storeProduct.getSkus().get(0).getMedia()!=null && storeProduct.getSkus().get(0).getMedia().size() > 0){
            imageUrl = storeProduct.getSkus().get(0).getMedia().get(0).getUrl();
        }
        else if(storeProduct.getMedia()!=null && storeProduct.getMedia().size() > 0){
            imageUrl = storeProduct.getMedia().get(0).getUrl();
        } else {
            holder.progressBar.setVisibility(View.GONE);
            holder.productImage.setBackgroundResource(R.drawable.no_media_store);
        }

        // Hides the spinner once the image is ready. Both callbacks return false so that Glide
        // still places the image or the error drawable itself; on failure the spinner is left
        // unchanged.
        Glide.with(context).load(imageUrl).listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                holder.progressBar.setVisibility(View.GONE);
                return false;
            }
        }).into(holder.productImage);

        // Opens the product screen with this product under tag_ids and the child under
        // child_details. CLEAR_TOP together with SINGLE_TOP returns to an existing
        // SingleProductActivity in the task, clearing whatever is above it, instead of stacking a
        // new one.
        holder.productLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, SingleProductActivity.class);
                // From Lollipop on, the image, name and price are shared elements keyed
                // productImage, productName and priceValue. The target screen must use these as
                // transition names for the animation to run, and the context must be an Activity
                // for this cast.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                    Pair<View, String> pair1 = Pair.create((View) holder.productImage, "productImage");
                    Pair<View, String> pair2 = Pair.create((View) holder.productName, "productName");
                    Pair<View, String> pair3 = Pair.create((View) holder.priceValue, "priceValue");
                    intent.putExtra("tag_ids", storeProduct);
                    intent.putExtra("child_details",child);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    ActivityOptionsCompat options = ActivityOptionsCompat.
                            makeSceneTransitionAnimation((Activity) context, pair1, pair2, pair3);
                    context.startActivity(intent, options.toBundle());
                } else {
                    intent.putExtra("tag_ids", storeProduct);
                    intent.putExtra("child_details",child);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(intent);
                }
            }
        });

        //set Font Styling
        FontUtils.setFont(context,holder.productName, FontUtils.MYRIADPRO_SEMIBOLD,0);
        FontUtils.setFont(context,holder.sizeText, FontUtils.MYRIADPRO_REGULAR,0);
        FontUtils.setFont(context,holder.sizeValue, FontUtils.MYRIADPRO_REGULAR,0);
        FontUtils.setFont(context,holder.colorText, FontUtils.MYRIADPRO_REGULAR,0);
        FontUtils.setFont(context,holder.colorValue, FontUtils.MYRIADPRO_REGULAR,0);
        FontUtils.setFont(context,holder.quantityText, FontUtils.MYRIADPRO_REGULAR,0);
        FontUtils.setFont(context,holder.quantityValue, FontUtils.MYRIADPRO_REGULAR,0);
        FontUtils.setFont(context,holder.detailsButton, FontUtils.MYRIADPRO_SEMIBOLD,0);
        FontUtils.setFont(context,holder.priceText, FontUtils.MYRIADPRO_REGULAR,0);
        FontUtils.setFont(context,holder.priceValue, FontUtils.MYRIADPRO_REGULAR,0);

    }

    @Override
    public int getItemCount(){
        return orderList.size();
    }

    /**
     * Finds each view of one card once, so that every bind only sets values.
     */
    public static class Holder extends RecyclerView.ViewHolder {
        ImageView productImage;
        TextView productName;
        TextView sizeText;
        TextView sizeValue;
        TextView colorText;
        TextView colorValue;
        TextView quantityText;
        TextView quantityValue;
        Button detailsButton;
        TextView priceText;
        TextView priceValue;
        RelativeLayout productLayout;
        ProgressBar progressBar;

        public Holder(View itemView,Context mContext, List<StoreProduct> data){
            super(itemView);
            productImage = (ImageView)itemView.findViewById(R.id.productImage);
            productName = (TextView)itemView.findViewById(R.id.productName);
            sizeText = (TextView)itemView.findViewById(R.id.sizeText);
            sizeValue = (TextView)itemView.findViewById(R.id.sizeValue);
            colorText = (TextView)itemView.findViewById(R.id.colorText);
            colorValue = (TextView)itemView.findViewById(R.id.colorValue);
            quantityText = (TextView)itemView.findViewById(R.id.quantityText);
            quantityValue = (TextView)itemView.findViewById(R.id.quantityValue);
            detailsButton = (Button)itemView.findViewById(R.id.detailsButton);
            priceText = (TextView)itemView.findViewById(R.id.priceText);
            priceValue = (TextView)itemView.findViewById(R.id.priceValue);
            productLayout = (RelativeLayout)itemView.findViewById(R.id.productLayout);
            progressBar = (ProgressBar)itemView.findViewById(com.rennonor.npsdiary.R.id.progressBar);
        }
    }

}
