/*
 * Drives the fees screens end to end against the shared `server` data. The helpers chain together:
 * the home screen's fees row opens the child picker, a child row opens FeesActivity, installments
 * are ticked by label, and a gateway is picked from the payment sheet. The tests check how paid
 * and unpaid rows show, and that a paid receipt is written as a PDF and opened. They check that a
 * gateway payment shows as paid only once the server marks it paid, and that a gateway result
 * without a payment leaves the fee unpaid. They also check that the transaction history and its
 * detail sheet survive recreation, and that the loan and membership pages load. Lists are laid out
 * before rows are searched, because only laid-out rows exist as child views.
 */
package com.rennonor.SchoolDiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.atom.mobilepaymentsdk.PayActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rennonor.SchoolDiary.activity.HomeActivity;
import com.rennonor.SchoolDiary.activity.PaymentWebViewActivity;
import com.rennonor.SchoolDiary.activity.v2.AtomPaymentGatewayActivity;
import com.rennonor.SchoolDiary.activity.v2.ChildActivity;
import com.rennonor.SchoolDiary.activity.v2.FeesActivity;
import com.rennonor.SchoolDiary.activity.v2.RazorPaymentGatewayActivity;
import com.rennonor.SchoolDiary.activity.v2.ThankYouPaymentActivity;
import com.rennonor.SchoolDiary.activity.v3.FeesLoanActivity;
import com.rennonor.SchoolDiary.activity.v3.LoanWebViewActivity;
import com.rennonor.SchoolDiary.activity.v3.StoreProductsListActivity;
import com.rennonor.SchoolDiary.activity.v3.TransactionHistoryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

public class FeesJobsTest extends StoreFeesTest {

    /** Home's fees row for the child at that row of the picker. */
    private static FeesActivity fees(HomeActivity home, int childRow) throws Exception {
        // The fees row of the home screen leads to the child picker first, so the picker's row
        // index decides whose fees load.
        ChildActivity children = build(openHomeRow(home, R.id.menu_fees), ChildActivity.class);
        ListView list = children.findViewById(R.id.listChild);
        // No row view is passed; the index serves as both position and id for the click listener.
        list.performItemClick(null, childRow, childRow);
        FeesActivity fees = next(children, FeesActivity.class);
        // Settling here lets the fee list load before callers start searching its rows.
        settle();
        return fees;
    }

    /** The fee row of that installment, laid out. */
    private static View feeRow(FeesActivity fees, String installment) {
        ListView list = fees.findViewById(R.id.feesList);
        // getChildCount and getChildAt see only laid-out, visible rows, so an installment scrolled
        // out of view is not found and the AssertionError below fires.
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (installment.equals(text(list.getChildAt(i), R.id.installment))) return list.getChildAt(i);
        }
        throw new AssertionError("no fee row " + installment);
    }

    /**
     * Walks every fee's nested payments array in the server table and returns the live JSON row,
     * so reads after a server update see the new state; returns null when no payment has that id.
     */
    private static JsonObject payment(long id) {
        for (JsonElement f : server.table("fees")) {
            for (JsonElement p : f.getAsJsonObject().getAsJsonArray("payments")) {
                if (p.getAsJsonObject().get("id").getAsLong() == id) return p.getAsJsonObject();
            }
        }
        return null;
    }

    /** Selects those installments, pays, and picks the gateway at that row of the sheet. */
    private static void pay(FeesActivity fees, int gatewayRow, String... installments) throws Exception {
        // Each click toggles one row's checkbox, so an installment named twice ends up unselected;
        // only unpaid rows show this checkbox.
        for (String installment : installments) feeRow(fees, installment).findViewById(com.rennonor.npsdiary.R.id.selectAllCheckBox).performClick();
        shadowOf(fees).clickMenuItem(R.id.action_pay);
        settle();
        // The gateway sheet is found by its fragment tag, which exists only after the pay action
        // has settled.
        DialogFragment sheet = (DialogFragment) fees.getSupportFragmentManager().findFragmentByTag("PaymentGatewaysDialog");
        RecyclerView gateways = sheet.getView().findViewById(R.id.list);
        layout(gateways);
        // The sheet must list exactly three gateways; in these tests row 0 leads to
        // AtomPaymentGatewayActivity and row 1 to RazorPaymentGatewayActivity.
        assertEquals(3, gateways.getAdapter().getItemCount());
        // The click goes to the holder's rootLayout, not to itemView, because the tests drive the
        // gateway choice through that view.
        gateways.findViewHolderForAdapterPosition(gatewayRow).itemView.findViewById(R.id.rootLayout).performClick();
        settle();
    }

    @Test
    public void G1_aChildsFeesShowAndAPaidOnesReceiptPdfOpens() throws Exception {
        FeesActivity fees = fees(home("anita.rao@example.com", "parent123", 0), 0);
        assertTrue(text(fees, R.id.academicYear).contains("2026-2027"));
        View paid = feeRow(fees, "Term 1");
        assertEquals(View.GONE, paid.findViewById(com.rennonor.npsdiary.R.id.selectAllCheckBox).getVisibility());
        // The date is split across three text views and joined with spaces for one comparison.
        assertEquals("15 Jun 2026", text(paid, R.id.txtDate) + " " + text(paid, R.id.txtMonth) + " " + text(paid, R.id.txtYear));
        assertEquals(View.VISIBLE, feeRow(fees, "Term 2").findViewById(com.rennonor.npsdiary.R.id.selectAllCheckBox).getVisibility());
        paid.findViewById(R.id.btnReceipt).performClick();
        // The receipt download finishes asynchronously. This loop settles up to ten times, peeking
        // without consuming, until a started activity is queued; if none appears, pdf is null and
        // getType throws.
        for (int i = 0; i < 10 && shadowOf(fees).peekNextStartedActivity() == null; i++) settle();
        Intent pdf = shadowOf(fees).getNextStartedActivity();
        assertEquals("application/pdf", pdf.getType());
        File receipt = new File(android.os.Environment.getExternalStorageDirectory(), "School Diary/Media/School Diary Attachments/Receipt_501.pdf");
        // ISO-8859-1 maps each byte to one char, so the PDF magic header compares byte for byte.
        assertTrue(new String(Files.readAllBytes(receipt.toPath()), "ISO-8859-1").startsWith("%PDF"));
    }

    @Test
    public void G2_twoFeesPaidThroughRazorpayShowPaidOnceTheServerHasThePayment() throws Exception {
        FeesActivity fees = fees(home("rahul.sharma@example.com", "parent456", 0), 1);
        pay(fees, 1, "Term 1", "Term 2");
        RazorPaymentGatewayActivity razor = next(fees, RazorPaymentGatewayActivity.class);
        // The screen shows 30000.0, but the server transaction holds 30250.0, and the checkout
        // amount is that total times 100: 30250 × 100 = 3025000.
        assertTrue(text(razor, R.id.tvAmount).contains("30000.0"));
        Intent checkout = shadowOf(razor).getNextStartedActivity();
        assertEquals("com.razorpay.CheckoutActivity", checkout.getComponent().getClassName());
        JSONObject options = new JSONObject(checkout.getStringExtra("OPTIONS"));
        assertEquals(3025000, options.getLong("amount"));
        // notes.paymentId in the checkout options carries the server transaction's id, which links
        // the checkout to its transaction row.
        JsonObject tx = server.find("transactions", "id", options.getJSONObject("notes").getLong("paymentId"));
        assertEquals("[601,602]", tx.get("paymentIds").toString());
        assertEquals(30250.0, tx.get("amount").getAsDouble(), 0);
        // The server is marked paid before the success callback runs, so that when the app checks
        // after the callback it finds the payment recorded.
        assertTrue(server.markPaid(tx.get("id").getAsLong()));
        // The success callback is called directly with a payment id; the thank-you screen must
        // echo that id.
        razor.onPaymentSuccess("pay_G2");
        settle();
        ThankYouPaymentActivity thanks = next(razor, ThankYouPaymentActivity.class);
        assertTrue(text(thanks, R.id.transactionIdText).contains("pay_G2"));
        // tx is the live server row, so it reflects the status change made by markPaid.
        assertEquals("Paid", tx.get("status").getAsString());

        // Only after a refresh does Term 2 lose its checkbox, and payment 602 reads as paid on the
        // server.
        shadowOf(fees).clickMenuItem(R.id.action_refresh);
        settle();
        assertEquals(View.GONE, feeRow(fees, "Term 2").findViewById(com.rennonor.npsdiary.R.id.selectAllCheckBox).getVisibility());
        assertTrue(payment(602).get("isPaid").getAsBoolean());
    }

    @Test
    public void G2_aPaymentLeftToTheAtomStandInStaysUnpaid() throws Exception {
        FeesActivity fees = fees(home("anita.rao@example.com", "parent123", 0), 1);
        // Gateway row 0 with the single installment "Quarter 3".
        pay(fees, 0, "Quarter 3");
        AtomPaymentGatewayActivity atom = next(fees, AtomPaymentGatewayActivity.class);
        assertTrue(text(atom, R.id.tvAmount).contains("4000.0"));
        click(atom, R.id.btnPay);
        ShadowActivity.IntentForResult request = shadowOf(atom).getNextStartedActivityForResult();
        // The gateway activity is only created, never resumed, and whatever result it set is
        // handed back. The original request intent is passed so the request code matches what
        // AtomPaymentGatewayActivity asked for.
        ActivityController<PayActivity> gateway = Robolectric.buildActivity(PayActivity.class, request.intent).create();
        shadowOf(atom).receiveResult(request.intent, shadowOf(gateway.get()).getResultCode(), shadowOf(gateway.get()).getResultIntent());
        settle();
        assertEquals("Payment not received.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(payment(701).get("isPaid").getAsBoolean());
    }

    @Test
    public void G3_theTransactionHistoryListsFeesAndStorePaymentsWithTheirDetails() throws Exception {
        HomeActivity home = home("anita.rao@example.com", "parent123", 0);
        FeesActivity fees = fees(home, 0);
        click(fees, R.id.transactionHistory);
        // Built through a controller rather than next() so the same screen can be recreated
        // further down.
        ActivityController<TransactionHistoryActivity> historyScreen = Robolectric.buildActivity(TransactionHistoryActivity.class, shadowOf(fees).getNextStartedActivity()).setup();
        settle();
        TransactionHistoryActivity history = historyScreen.get();
        RecyclerView rows = list(history, R.id.recyclerView);
        int feePayments = 0;
        // The expected row count comes from the server: transactions of user 101 whose type is
        // "fees".
        for (JsonElement tx : server.table("transactions")) {
            if (tx.getAsJsonObject().get("userId").getAsLong() == 101 && "fees".equals(tx.getAsJsonObject().get("transactionType").getAsString())) feePayments++;
        }
        assertEquals(feePayments, rows.getAdapter().getItemCount());
        for (int i = 0; i < feePayments; i++) {
            // findViewHolderForAdapterPosition returns null for rows that are not laid out, so
            // every fee row must be on screen for this loop.
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            if ("Paid".equals(text(row, R.id.status))) row.performClick();
        }
        settle();
        DialogFragment sheet = (DialogFragment) history.getSupportFragmentManager().getFragments().get(0);
        assertTrue(text(sheet.getView(), R.id.transactionId).contains("9002"));
        assertTrue(text(sheet.getView(), R.id.childName).contains("Aarav"));
        // Recreation must restore the open detail sheet from the fragment manager with the same
        // transaction.
        historyScreen.recreate();
        settle();
        sheet = (DialogFragment) historyScreen.get().getSupportFragmentManager().getFragments().get(0);
        assertTrue(text(sheet.getView(), R.id.transactionId).contains("9002"));

        // The store route goes through the first vendor and its first product list; its history
        // holds one failed store payment.
        StoreProductsListActivity store = products(vendors(home, 0), 0);
        shadowOf(store).clickMenuItem(R.id.action_transaction_history);
        TransactionHistoryActivity storeHistory = next(store, TransactionHistoryActivity.class);
        rows = list(storeHistory, R.id.recyclerView);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("Failed", text(rows.findViewHolderForAdapterPosition(0).itemView, R.id.status));
        // Opening the failed row's sheet shows the suggested action for a failed payment.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle();
        sheet = (DialogFragment) storeHistory.getSupportFragmentManager().getFragments().get(0);
        assertEquals("Payment not received; please try again.", text(sheet.getView(), R.id.suggestedAction));
    }

    @Test
    public void G4_feesPerYearAndTheLoanFormOpenAndTheMembershipPageLoads() throws Exception {
        FeesActivity fees = fees(home("anita.rao@example.com", "parent123", 0), 0);
        // The loan screen opens for the same child and academic year shown on the fees screen.
        click(fees, R.id.loanOption);
        FeesLoanActivity loan = next(fees, FeesLoanActivity.class);
        assertTrue(text(loan, R.id.academicYear).contains("2026-2027"));
        assertTrue(list(loan, R.id.dataList).getAdapter().getItemCount() > 0);
        click(loan, R.id.loanView);
        LoanWebViewActivity form = next(loan, LoanWebViewActivity.class);
        // The form URL carries the child id and academic year id as query parameters.
        assertEquals("https://school-diary.example/Web/loan/apply?childId=1001&academicYearId=2",
                shadowOf((WebView) form.findViewById(R.id.loanWebView)).getLastLoadedUrl());

        // The membership page is built directly from a long child_id extra, and its URL path ends
        // in that id.
        PaymentWebViewActivity membership = Robolectric.buildActivity(PaymentWebViewActivity.class,
                new Intent().putExtra("child_id", 1001L)).setup().get();
        assertEquals("https://portal.example/Web/membership/payment/1001",
                shadowOf((WebView) membership.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
