package com.rennonor.SchoolDiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.atom.mobilepaymentsdk.PayActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rennonor.SchoolDiary.activity.HomeActivity;
import com.rennonor.SchoolDiary.activity.v2.AtomPaymentGatewayActivity;
import com.rennonor.SchoolDiary.activity.v2.ChildActivity;
import com.rennonor.SchoolDiary.activity.v2.FeesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

public class FeesJobsTest extends StoreFeesTest {

    /** Home's fees row for the child at that row of the picker. */
    private static FeesActivity fees(String login, String password, int childRow) throws Exception {
        HomeActivity home = home(login, password, 0);
        ChildActivity children = Robolectric.buildActivity(ChildActivity.class, openHomeRow(home, R.id.menu_fees)).setup().get();
        settle();
        ListView list = children.findViewById(R.id.listChild);
        list.performItemClick(null, childRow, childRow);
        FeesActivity fees = next(children, FeesActivity.class);
        settle();
        return fees;
    }

    /** The fee row of that installment, laid out. */
    private static View feeRow(FeesActivity fees, String installment) {
        ListView list = fees.findViewById(R.id.feesList);
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (installment.equals(text(list.getChildAt(i), R.id.installment))) return list.getChildAt(i);
        }
        throw new AssertionError("no fee row " + installment);
    }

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
        for (String installment : installments) feeRow(fees, installment).findViewById(com.rennonor.npsdiary.R.id.selectAllCheckBox).performClick();
        shadowOf(fees).clickMenuItem(R.id.action_pay);
        settle();
        DialogFragment sheet = (DialogFragment) fees.getSupportFragmentManager().findFragmentByTag("PaymentGatewaysDialog");
        RecyclerView gateways = sheet.getView().findViewById(R.id.list);
        layout(gateways);
        assertEquals(3, gateways.getAdapter().getItemCount());
        gateways.findViewHolderForAdapterPosition(gatewayRow).itemView.findViewById(R.id.rootLayout).performClick();
        settle();
    }

    @Test
    public void G1_aChildsFeesShowAndAPaidOnesReceiptPdfOpens() throws Exception {
        FeesActivity fees = fees("anita.rao@example.com", "parent123", 0);
        assertTrue(text(fees, R.id.academicYear).contains("2026-2027"));
        View paid = feeRow(fees, "Term 1");
        assertEquals(View.GONE, paid.findViewById(com.rennonor.npsdiary.R.id.selectAllCheckBox).getVisibility());
        assertEquals(View.VISIBLE, feeRow(fees, "Term 2").findViewById(com.rennonor.npsdiary.R.id.selectAllCheckBox).getVisibility());
        paid.findViewById(R.id.btnReceipt).performClick();
        for (int i = 0; i < 10 && shadowOf(fees).peekNextStartedActivity() == null; i++) settle();
        Intent pdf = shadowOf(fees).getNextStartedActivity();
        assertEquals("application/pdf", pdf.getType());
        File receipt = new File(android.os.Environment.getExternalStorageDirectory(), "School Diary/Media/School Diary Attachments/Receipt_501.pdf");
        assertTrue(new String(Files.readAllBytes(receipt.toPath()), "ISO-8859-1").startsWith("%PDF"));
    }

    @Test
    public void G2_aPaymentLeftToTheAtomStandInStaysUnpaid() throws Exception {
        FeesActivity fees = fees("rahul.sharma@example.com", "parent456", 1);
        pay(fees, 0, "Term 1", "Term 2");
        AtomPaymentGatewayActivity atom = next(fees, AtomPaymentGatewayActivity.class);
        assertTrue(text(atom, R.id.tvAmount).contains("30000.0"));
        click(atom, R.id.btnPay);
        ShadowActivity.IntentForResult request = shadowOf(atom).getNextStartedActivityForResult();
        ActivityController<PayActivity> gateway = Robolectric.buildActivity(PayActivity.class, request.intent).create();
        shadowOf(atom).receiveResult(request.intent, shadowOf(gateway.get()).getResultCode(), shadowOf(gateway.get()).getResultIntent());
        settle();
        assertEquals("Payment not received.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(payment(601).get("isPaid").getAsBoolean());
        assertFalse(payment(602).get("isPaid").getAsBoolean());
    }
}
