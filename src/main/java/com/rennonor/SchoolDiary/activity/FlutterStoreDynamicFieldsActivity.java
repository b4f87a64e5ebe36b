/*
 * Reads the launch extras, builds one StoreManagerPlugin from them and registers it on the engine.
 * WhichScreen is cast according to isZeroCostProduct: a Long SKU id when true, a CartCheckOut when
 * false, with null passed for the other one. The plugin's two callbacks end the flow: a checkout
 * result shows the plugin's dialog, and the zero-cost completion closes this activity.
 */
package com.rennonor.SchoolDiary.activity;

import androidx.annotation.NonNull;

import com.rennonor.SchoolDiary.flutter.plugins.StoreManagerPlugin;
import com.rennonor.SchoolDiary.pojo.CartCheckOut;
import com.rennonor.SchoolDiary.pojo.Child;

import java.io.Serializable;
import java.util.ArrayList;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import kotlin.Unit;

/**
 * Hosts the Flutter deliver-to form ("/store-deliver-to") of a zero-cost product or a cart
 * checkout. "WhichScreen" carries the SKU id for a zero-cost product, else the CartCheckOut.
 * The form's fields go out through StoreManagerPlugin; this screen closes once it has routed.
 */
public class FlutterStoreDynamicFieldsActivity extends FlutterActivity {

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        // Runs FlutterActivity's own engine set-up before the store plugin is added.
        super.configureFlutterEngine(flutterEngine);
        boolean isZeroCostProduct = getIntent().getBooleanExtra("isZeroCostProduct", false);
        Serializable whichScreen = getIntent().getSerializableExtra("WhichScreen");
        // A missing productList becomes an empty list in the constructor call, so the plugin never
        // gets null ids.
        ArrayList<Long> productIds = (ArrayList<Long>) getIntent().getSerializableExtra("productList");
        final StoreManagerPlugin plugin = new StoreManagerPlugin(this,
                productIds != null ? productIds : new ArrayList<Long>(),
                (Child) getIntent().getSerializableExtra("child_details"),
                getIntent().getLongExtra("vendorId", 0),
                isZeroCostProduct ? (Long) whichScreen : null,
                isZeroCostProduct,
                isZeroCostProduct ? null : (CartCheckOut) whichScreen);
        // A cart checkout result goes the same way as a zero-cost one: its message first, then the
        // route for its status code.
        plugin.setOnComplete(checkOut -> {
            plugin.showDialog(checkOut);
            return Unit.INSTANCE;
        });
        plugin.setOnZeroCostComplete(done -> {
            finish();
            return Unit.INSTANCE;
        });
        flutterEngine.getPlugins().add(plugin);
    }
}
