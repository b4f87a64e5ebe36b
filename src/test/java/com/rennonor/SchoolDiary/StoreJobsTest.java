/*
 * End-to-end store tests that sign in as a seeded parent and walk the vendor, category, product,
 * cart, address, payment and order screens through the inherited store helpers. They check both
 * what the screens show and what the test server's tables hold. Fixtures are JSON objects added
 * straight to server tables before a screen loads. Results are read back from the same tables,
 * such as the storeCart lines, the storeOrders rows and a product's SKU stock.
 */
package com.rennonor.SchoolDiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rennonor.SchoolDiary.activity.HomeActivity;
import com.rennonor.SchoolDiary.activity.WebViewActivity;
import com.rennonor.SchoolDiary.activity.FlutterStoreDynamicFieldsActivity;
import com.rennonor.SchoolDiary.activity.StoreZeroCostApiLoadingActivity;
import com.rennonor.SchoolDiary.activity.store.CartActivity;
import com.rennonor.SchoolDiary.activity.store.CartKitActivity;
import com.rennonor.SchoolDiary.activity.store.DeliveryAddressActivity;
import com.rennonor.SchoolDiary.activity.store.DeliveryChallanDetailsActivity;
import com.rennonor.SchoolDiary.activity.store.FullViewProductImageActivity;
import com.rennonor.SchoolDiary.activity.store.MyOrdersActivity;
import com.rennonor.SchoolDiary.activity.store.OrderDetailsActivity;
import com.rennonor.SchoolDiary.activity.store.PaymentGatewaySelectionActivity;
import com.rennonor.SchoolDiary.activity.v2.GradesActivity;
import com.rennonor.SchoolDiary.activity.v3.StoreLinkActivity;
import com.rennonor.SchoolDiary.activity.v3.StoreProductDetailsActivity;
import com.rennonor.SchoolDiary.activity.v3.StoreProductsListActivity;
import com.rennonor.SchoolDiary.activity.v3.VendorListActivity;
import com.rennonor.SchoolDiary.pojo.Child;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class StoreJobsTest extends StoreFeesTest {

    /**
     * Clicks the whole item view rather than an inner layout, then lets pending work finish. The
     * holder exists only after a layout pass, such as the one list() gives.
     */
    private static void tapRow(RecyclerView list, int position) throws InterruptedException {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    /**
     * Builds a product row with one default SKU whose id is ten times the product id, so product
     * 1000 gets SKU 10000. The SKU has stock 5 and price 99 with no tax. The vendor is always 1
     * and the media list is empty.
     */
    private static JsonObject product(long id, long categoryId, String title) {
        JsonObject p = new JsonObject();
        p.addProperty("id", id);
        p.addProperty("vendorId", 1);
        p.addProperty("categoryId", categoryId);
        p.addProperty("title", title);
        p.addProperty("description", "Plain");
        p.add("media", new JsonArray());
        JsonObject sku = new JsonObject();
        sku.addProperty("id", id * 10);
        sku.addProperty("type", "default");
        sku.addProperty("stock", 5);
        JsonObject price = new JsonObject();
        price.addProperty("price", 99.0);
        price.addProperty("tax", 0.0);
        sku.add("price", price);
        JsonArray skus = new JsonArray();
        skus.add(sku);
        p.add("skus", skus);
        return p;
    }

    /**
     * Matches a cart line on all three of child, vendor and SKU and returns the first hit. It
     * returns null when nothing matches, so a caller that chains get on it fails there.
     */
    private static JsonObject cartLine(long childId, long vendorId, long skuId) {
        for (JsonElement e : server.table("storeCart")) {
            JsonObject line = e.getAsJsonObject();
            if (line.get("childId").getAsLong() == childId && line.get("vendorId").getAsLong() == vendorId
                    && line.get("skuId").getAsLong() == skuId) return line;
        }
        return null;
    }

    @Test
    public void F1_aChildsVendorsAreListedAndTheChosenOneOpensItsStore() throws Exception {
        // Child row 0 of the first parent account; that child's vendor list holds three vendors.
        VendorListActivity vendors = vendors(home("anita.rao@example.com", "parent123", 0), 0);
        RecyclerView list = list(vendors, R.id.recyclerView);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Green Valley Uniforms", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.vendorName));
        // Vendor row 2 opens as a category store whose action bar title is the category's name.
        StoreProductsListActivity products = products(vendors, 2);
        assertEquals("Annual Day", products.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void F2_aCategoryIsPagedAndSearched() throws Exception {
        // Fifty-five products go into category 2 before any screen loads, so they are in the table
        // when that category is fetched.
        for (int i = 0; i < 55; i++) server.table("storeProducts").add(product(1000 + i, 2, "Belt " + i));
        StoreProductsListActivity products = products(vendors(home("rahul.sharma@example.com", "parent456", 0), 0), 0);
        RecyclerView grid = list(products, R.id.recyclerView);
        // Two products of the first category shown, plus one extra adapter item beyond the product
        // rows.
        assertEquals(2 + 1, grid.getAdapter().getItemCount());
        android.widget.Spinner spinner = products.findViewById(R.id.categorySpinner);
        // Spinner entry 1 switches the grid to the category with the added products. The selection
        // reaches the listener with its row only because the parent class turned on real spinner
        // selection.
        spinner.setSelection(1);
        settle();
        layout(grid);
        // The grid is scrolled to position 49 and laid out again, with a settle on each side, so
        // that its later rows are reached before the total is counted.
        grid.scrollToPosition(49);
        settle();
        layout(grid);
        settle();
        // The 55 added products plus one more already in the category shown, with the same extra
        // adapter item as before.
        assertEquals(56 + 1, grid.getAdapter().getItemCount());

        TextView search = products.findViewById(R.id.autoCompleteText);
        search.setText("adjustable");
        // The search runs on the keyboard's search action, not on typing. The single hit's title
        // lacks the query word, so the match comes from another field of the product.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        RecyclerView found = list(products, R.id.searchRecyclerView);
        // One hit plus the same extra adapter item the grid has.
        assertEquals(1 + 1, found.getAdapter().getItemCount());
        assertEquals("School trousers", text(found.findViewHolderForAdapterPosition(0).itemView, R.id.textTitle));
    }

    @Test
    public void F3_aSizeAndTwoOfAProductGoIntoTheCartAndItsImagesOpen() throws Exception {
        StoreProductsListActivity products = products(vendors(home("anita.rao@example.com", "parent123", 0), 0), 0);
        tapRow(list(products, R.id.recyclerView), 0);
        StoreProductDetailsActivity details = next(products, StoreProductDetailsActivity.class);
        settle();
        // The product's first attribute list offers three sizes, and the second one is picked.
        RecyclerView sizes = list(details, R.id.attributesRecyclerView1);
        assertEquals(3, sizes.getAdapter().getItemCount());
        sizes.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.title).performClick();
        settle();
        // One tap on plus brings the quantity to 2, which the cart line checked below must hold.
        click(details, R.id.quantityPlus);
        click(details, R.id.addToCart);
        settle();
        // Picking size row 1 puts SKU 102 in the cart for child 1001 and vendor 1. The line is
        // keyed by SKU, not by product.
        assertEquals(2, cartLine(1001, 1, 102).get("quantity").getAsInt());
        // The badge shows the total quantity, 2, not the single line's count of 1.
        assertEquals("2", text(details, R.id.cart_badge));
        click(details, R.id.productImage);
        FullViewProductImageActivity gallery = next(details, FullViewProductImageActivity.class);
        // This product's image pager has one page.
        assertEquals(1, ((ViewPager) gallery.findViewById(R.id.imageViewPager)).getAdapter().getCount());
    }

    @Test
    public void F4_aKitIsCustomisedInTheKitCart() throws Exception {
        VendorListActivity vendors = vendors(home("anita.rao@example.com", "parent123", 0), 0);
        // Vendor row 1 opens straight into the kit cart instead of a product list, so the next
        // screen is CartKitActivity.
        list(vendors, R.id.recyclerView).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.parentLayout).performClick();
        waitForNext(vendors);
        CartKitActivity cart = next(vendors, CartKitActivity.class);
        RecyclerView rows = list(cart, R.id.recyclerView);
        assertEquals(3, rows.getAdapter().getItemCount());
        // Row 2 is a kit item that starts with quantity 2.
        View shirts = rows.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("PE T-shirt", text(shirts, R.id.productName));
        assertEquals("2", text(shirts, R.id.quantityValue));
        shirts.findViewById(R.id.customizeButton).performClick();
        settle();
        // The customise sheet is found by its fragment tag. The kit list inside it, and each
        // nested size list, need their own layout pass before their holders exist.
        DialogFragment sheet = (DialogFragment) cart.getSupportFragmentManager().findFragmentByTag("CartCustomizeKitListDialogFragment");
        RecyclerView kit = sheet.getView().findViewById(R.id.list);
        layout(kit);
        RecyclerView sizes = kit.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.attributesRecyclerView1);
        layout(sizes);
        // Picking size row 1 for kit item 1 splits the two items across SKUs 203 and 204, with
        // quantity 1 each. The kit cart then grows from 3 rows to 4.
        sizes.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.title).performClick();
        settle();
        sheet.getView().findViewById(R.id.doneButton).performClick();
        settle();
        assertEquals(1, cartLine(1001, 2, 203).get("quantity").getAsInt());
        assertEquals(1, cartLine(1001, 2, 204).get("quantity").getAsInt());
        layout(rows);
        assertEquals(4, rows.getAdapter().getItemCount());
    }

    @Test
    public void F5_anAddressWithAWrongZipIsRefusedAndCheckoutCreatesTheOrder() throws Exception {
        // A cart line for child 1004, priced 450, is seeded before the store opens, so checkout
        // starts with one item already in the cart.
        JsonObject line = new JsonObject();
        line.addProperty("childId", 1004);
        line.addProperty("vendorId", 1);
        line.addProperty("skuId", 106);
        line.addProperty("price", 450.0);
        line.addProperty("quantity", 1);
        server.table("storeCart").add(line);
        StoreProductsListActivity products = products(vendors(home("rahul.sharma@example.com", "parent456", 0), 0), 0);
        // The subtitle names the child whose store is open, here the first child of the second
        // parent account.
        assertEquals("Ishaan Sharma", products.getSupportActionBar().getSubtitle().toString());
        shadowOf(products).clickMenuItem(R.id.action_cart);
        CartActivity cart = next(products, CartActivity.class);
        click(cart, R.id.checkoutButton);
        DeliveryAddressActivity address = next(cart, DeliveryAddressActivity.class);
        type(address, R.id.flatNoText, "Flat 4B, Lotus Apartments");
        type(address, R.id.colonyText, "80 Feet Road");
        // Cancel is tapped with the form half filled. The address screen stays open, since the pin
        // typed next still goes to it.
        click(address, R.id.btnCancel);
        // An unknown pin is refused with a toast as soon as it is typed and settled, before any
        // submit.
        type(address, R.id.pinEdiText, "999999");
        settle();
        assertEquals("Please enter a valid pin.", ShadowToast.getTextOfLatestToast());
        // A known pin also fills in the city, which the stored order's address shows below.
        type(address, R.id.pinEdiText, "560034");
        settle();
        // Delivering to this address raises a dialog. The payment screen opens only after that
        // dialog's negative button is pressed.
        click(address, R.id.deliveredAddress);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();

        PaymentGatewaySelectionActivity payment = next(address, PaymentGatewaySelectionActivity.class);
        // The order already exists before payment, in awaitingPayment status, with the typed pin
        // and the derived city.
        JsonObject order = server.find("storeOrders", "childId", 1004);
        assertEquals("awaitingPayment", order.get("status").getAsString());
        assertEquals("560034", order.getAsJsonObject("deliveryAddress").get("pincode").getAsString());
        assertEquals("Bengaluru", order.getAsJsonObject("deliveryAddress").get("city").getAsString());
        // The total of 520 is 70 more than the seeded 450 line, so the order adds charges beyond
        // the line price. The payment screen shows the same figure.
        assertEquals(520.0, order.get("totalPrice").getAsDouble(), 0);
        assertTrue(text(payment, R.id.totalAmount).contains("520"));
        click(payment, R.id.proceedToPay);
        DialogFragment gateways = (DialogFragment) payment.getSupportFragmentManager().findFragmentByTag("PaymentGatewaysDialog");
        RecyclerView choices = gateways.getView().findViewById(R.id.list);
        layout(choices);
        // The gateway sheet, found by its tag, offers two choices.
        assertEquals(2, choices.getAdapter().getItemCount());
    }

    @Test
    public void F6_aFreeProductChecksOutThroughTheDeliverToForm() throws Exception {
        // Child row 1 leads to a vendor list that starts the product list by itself. The test
        // therefore waits for the next screen instead of tapping a vendor.
        VendorListActivity vendors = vendors(home("anita.rao@example.com", "parent123", 0), 1);
        waitForNext(vendors);
        StoreProductsListActivity products = next(vendors, StoreProductsListActivity.class);
        settle();
        assertEquals("Diya Rao", products.getSupportActionBar().getSubtitle().toString());
        tapRow(list(products, R.id.recyclerView), 0);
        StoreProductDetailsActivity details = next(products, StoreProductDetailsActivity.class);
        // Adding this free product skips the cart and goes through the zero cost loading screen to
        // a delivery form.
        click(details, R.id.addToCart);
        StoreZeroCostApiLoadingActivity loading = next(details, StoreZeroCostApiLoadingActivity.class);
        waitForNext(loading);
        FlutterStoreDynamicFieldsActivity form = next(loading, FlutterStoreDynamicFieldsActivity.class);

        // The form is driven by calls on the named channel, and getProductIds answers with the
        // single product, id 6.
        assertEquals("[6]", String.valueOf(call(form, "schooldiary.store.deliverto", "getProductIds", null).getValue()));
        // A blank Section value is refused with an alert. No screen opens and no order is stored
        // for child 1002.
        call(form, "schooldiary.store.deliverto", "send",
                "[{\"name\":\"Student name\",\"value\":\"Diya Rao\"},{\"name\":\"Section\",\"value\":\"\"}]");
        assertEquals("Please fill in every delivery field.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestDialog().dismiss();
        settle();
        assertNull(shadowOf(form).getNextStartedActivity());
        assertNull(server.find("storeOrders", "childId", 1002));
        // With every field filled, the order is placed at once and the app moves to my orders. The
        // product's first SKU then reads a stock of 199.
        call(form, "schooldiary.store.deliverto", "send",
                "[{\"name\":\"Student name\",\"value\":\"Diya Rao\"},{\"name\":\"Section\",\"value\":\"Daycare\"}]");
        ShadowAlertDialog.getLatestDialog().dismiss();
        settle();
        next(form, MyOrdersActivity.class);
        JsonObject order = server.find("storeOrders", "childId", 1002);
        assertEquals("placed", order.get("status").getAsString());
        assertEquals("Diya Rao", order.getAsJsonArray("deliverToFields").get(0).getAsJsonObject().get("value").getAsString());
        assertEquals(199, server.find("storeProducts", "id", 6).getAsJsonArray("skus").get(0).getAsJsonObject().get("stock").getAsInt());
    }

    @Test
    public void F7_myOrdersShowTheOrderItsDetailsAndItsDeliveryChallan() throws Exception {
        // Child row 1 of the second parent account has exactly one order in my orders.
        StoreProductsListActivity products = products(vendors(home("rahul.sharma@example.com", "parent456", 0), 1), 0);
        shadowOf(products).clickMenuItem(R.id.action_my_orders);
        MyOrdersActivity orders = next(products, MyOrdersActivity.class);
        RecyclerView list = list(orders, R.id.recyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("ORD-5001", text(row, R.id.orderIdValue));
        row.findViewById(R.id.viewOrderDetails).performClick();
        OrderDetailsActivity details = next(orders, OrderDetailsActivity.class);
        // The order details list one item and a delivery address that holds the pin.
        assertEquals(1, list(details, R.id.recyclerView).getAdapter().getItemCount());
        assertTrue(text(details, R.id.deliveredToValue).contains("560034"));
        click(details, R.id.deliveryDetails);
        // The challan sheet is found by its tag, and each challan is one child view. The second
        // text line of the first challan starts with the delivered string, and tapping that
        // challan opens its details.
        DialogFragment sheet = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("BottomSheet Fragment");
        ViewGroup challans = sheet.getView().findViewById(R.id.challanList);
        assertEquals(1, challans.getChildCount());
        assertTrue(text(challans.getChildAt(0), android.R.id.text2).startsWith(details.getString(R.string.delivered)));
        challans.getChildAt(0).performClick();
        settle();
        next(details, DeliveryChallanDetailsActivity.class);
    }

    @Test
    public void F8_theStoreHelpOpensOnceAndAStoreLinkOpensTheProductForItsChild() throws Exception {
        HomeActivity home = home("anita.rao@example.com", "parent123", 0);
        // The first open of the store row yields the help page intent. The second open of the same
        // row yields the grade list, so the help shows only once.
        Intent help = openHomeRow(home, R.id.menu_store);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, help).setup().get();
        assertEquals("https://app.example/web/Info/StoreHelp", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(GradesActivity.class.getName(), openHomeRow(home, R.id.menu_store).getComponent().getClassName());

        // A store link with a product id resolves to StoreLinkActivity through the package
        // manager. That screen then opens the product with a child attached to its intent.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://school-diary.example/store?productid=1"));
        assertEquals(StoreLinkActivity.class.getName(), home.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        StoreLinkActivity linked = Robolectric.buildActivity(StoreLinkActivity.class, link).setup().get();
        waitForNext(linked);
        StoreProductDetailsActivity details = next(linked, StoreProductDetailsActivity.class);
        assertEquals("Aarav", ((Child) details.getIntent().getSerializableExtra("Child")).getFirstName());
        assertEquals("School shirt", text(details, R.id.productTitle));
    }
}
