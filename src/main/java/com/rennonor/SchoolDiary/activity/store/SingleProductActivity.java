/*
 * Shows one product read from the "tag_ids" extra, using only its first SKU: title, description,
 * price, quantity and the attribute values that SKU carries. Images from the SKU and the product
 * are gathered into one list. The first image is shown, and a tap hands the whole list, the child
 * and the product title to the full-screen image view.
 */
package com.rennonor.SchoolDiary.activity.store;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.squareup.picasso.Picasso;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.activity.BaseActivity;
import com.rennonor.SchoolDiary.pojo.Child;
import com.rennonor.SchoolDiary.pojo.MediaStore;
import com.rennonor.SchoolDiary.pojo.ProductSkus;
import com.rennonor.SchoolDiary.pojo.StoreProduct;
import com.rennonor.SchoolDiary.util.IOUtils;

import java.util.ArrayList;

/**
 * One ordered product ("tag_ids", carrying the ordered SKU first) with its price, quantity, size
 * and colour. Its image opens the product's image gallery.
 */
public class SingleProductActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_product);
        // Both extras must be present, because the child's name fills the subtitle and the product
        // must have at least one SKU.
        final StoreProduct storeProduct = (StoreProduct) getIntent().getSerializableExtra("tag_ids");
        final Child child = (Child) getIntent().getSerializableExtra("child_details");
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.store));
        toolbar.setSubtitle(child.getFullName());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.btn_back);

        ProductSkus sku = storeProduct.getSkus().get(0);
        ((TextView) findViewById(R.id.productName)).setText(storeProduct.getTitle());
        ((TextView) findViewById(R.id.productDescription)).setText(storeProduct.getDescription());
        // Without a price object the price view keeps the text from its layout.
        if (sku.getPrice() != null) {
            ((TextView) findViewById(R.id.priceValue)).setText(IOUtils.getFormatedAmount(this, sku.getPrice().getPrice(), loggedInUserId));
        }
        ((TextView) findViewById(R.id.quantityValue)).setText(getResources().getString(R.string.single_product_quantity, sku.getQuantity()));
        StringBuilder attributesText = new StringBuilder();
        // Each product attribute is matched by id against the SKU's values and written in the
        // product's order, one per line, for example "Size: M" and then "Colour: Red". The final
        // newline is trimmed, and if either list is null the text is empty.
        if (storeProduct.getAttributes() != null && sku.getAttributes() != null) {
            for (StoreProduct.Attributes attribute : storeProduct.getAttributes()) {
                for (ProductSkus.Attributes value : sku.getAttributes()) {
                    if (value.getId() == attribute.getId()) {
                        attributesText.append(attribute.getName()).append(": ").append(value.getValue()).append("\n");
                    }
                }
            }
        }
        ((TextView) findViewById(R.id.attributesText)).setText(attributesText.toString().trim());

        // The SKU's own images come first, then the product's.
        final ArrayList<MediaStore> media = new ArrayList<>();
        if (sku.getMedia() != null) {
            media.addAll(sku.getMedia());
        }
        if (storeProduct.getMedia() != null) {
            media.addAll(storeProduct.getMedia());
        }
        ImageView productImage = findViewById(R.id.productImage);
        // With no images the no-media picture is shown and the image gets no click listener, so
        // there is no gallery.
        if (media.isEmpty()) {
            productImage.setImageResource(R.drawable.no_media_store);
            return;
        }
        // Picasso shows the placeholder until the first image has loaded.
        Picasso.get().load(media.get(0).getUrl()).placeholder(R.drawable.product_placeholder).into(productImage);
        productImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SingleProductActivity.this, FullViewProductImageActivity.class);
                intent.putExtra("child_details", child);
                // The whole list is passed as a Serializable ArrayList, so the gallery gets every
                // image in the same order, SKU images first.
                intent.putExtra("tag_ids", media);
                intent.putExtra("WhichScreen", storeProduct.getTitle());
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like Back; every menu item is reported as handled.
            onBackPressed();
        }
        return true;
    }
}
