/*
 * Tests MembershipActivity: it lists plans, starts a payment when a plan is tapped, and records
 * the order on the user when a payment result arrives as an "ai.devsupport.instamojo" broadcast.
 * Refusals for an incomplete profile and for a plan not yet released must leave the user's plan
 * and orders untouched.
 */
package com.dalvivik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivik.app.view.PlanView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public class MembershipTest extends AppTestBase {

    /**
     * After the adapter appears, one more idle lays out the rows, because the tests read them with
     * getChildAt.
     */
    private static ListView plans(Activity membership) {
        ListView list = membership.findViewById(R.id.Lv_plans);
        waitFor(() -> list.getAdapter() != null);
        idleFor(1);
        return list;
    }

    /**
     * Returns the toast from this tap only, or null if the tap showed none.
     */
    private static String tap(ListView plans, int position) {
        ShadowToast.reset();
        shadowOf(plans).performItemClick(position);
        idleFor(1);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void plansArePaidThroughThePaymentService() {
        String uid = signedInUser("+919876543210", "Silver Package", 2);
        Activity membership = Robolectric.buildActivity(MembershipActivity.class).setup().get();
        ListView list = plans(membership);
        // Three plans are listed, and row 1 is Gold.
        assertEquals(3, list.getCount());
        assertEquals("Plan:\n Gold Package", ((TextView) list.getChildAt(1).findViewById(R.id.plan_name)).getText().toString());
        assertEquals("Buy Now", ((TextView) list.getChildAt(1).findViewById(R.id.plan_buynow)).getText().toString());
        // a ticket may have only a bottom anchor
        ((PlanView) list.getChildAt(1)).setAnchor(null, list.getChildAt(1).findViewById(R.id.plan_buynow));
        // Without a payment app in the test, each tap reports a failed payment.
        assertTrue(tap(list, 1).startsWith("Payment Failed"));
        // a retry must leave one listener, so the paid result records one order
        assertTrue(tap(list, 1).startsWith("Payment Failed"));
        // The response is a colon-separated list of key=value pairs; a success status with these
        // ids must be saved as one order.
        membership.sendBroadcast(new Intent("ai.devsupport.instamojo")
                .putExtra("response", "status=success:orderId=O1:txnId=T1:paymentId=P1:token=K"));
        idleFor(1);
        assertEquals("Payment Received.", ShadowToast.getTextOfLatestToast());
        Map<?, ?> orders = (Map<?, ?>) value(uid, "orders");
        assertEquals(1, orders.size());
        Map<?, ?> order = (Map<?, ?>) orders.values().iterator().next();
        assertEquals("O1", order.get("Order_Id"));
        assertEquals("P1", order.get("Payment_Id"));
        // Amount, order id, payment id and plan come from the Gold plan and the broadcast
        // response.
        assertEquals("499", order.get("Amount"));
        assertEquals("Gold Package", order.get("Membership_Plan"));
        assertEquals("Gold Package", value(uid, "Membership Plan"));
        // A paid plan runs six months from today. Only the date part is compared, since the stored
        // value may carry a time after it.
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.MONTH, 6);
        String day = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(expiry.getTime());
        assertTrue(((String) value(uid, "Expiry Date")).startsWith(day));
    }

    @Test
    public void incompleteProfileAndUnreleasedPlanAreRefused() {
        String uid = signedInUser("+919876543210", "Silver Package", 2);
        // Without an email the profile counts as incomplete.
        user(uid).child("Email").setValue(null);
        ListView list = plans(Robolectric.buildActivity(MembershipActivity.class).setup().get());
        assertEquals("Please complete your profile details.", tap(list, 0));
        user(uid).child("Email").setValue("asha@example.com");
        idleFor(1);
        // Plan 2 is not yet released and is refused with this message.
        assertEquals("Releasing Shortly.", tap(list, 2));
        assertEquals("Silver Package", value(uid, "Membership Plan"));
        // Neither refusal changed the plan or created orders.
        assertEquals(null, value(uid, "orders"));
    }
}
