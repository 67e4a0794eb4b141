/*
 * Robolectric tests that drive the guest's side of a request against the per-test server from
 * JobTest, from opening a DJ's link through submitting, following and paying for a request. Tests
 * start real activities, fill and click their views, and then pump the main looper with waitFor
 * until the screen shows the expected result. DJ-side actions are simulated by calling the server
 * directly: status() accepts, rejects or marks a request PAID, and the open activities must pick
 * that up on their own. Each test gets a fresh server, so the first request a test creates is
 * expected to get id 1, which several tests hard-code.
 */
package com.mirovel.djrequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class GuestJobsTest extends JobTest {
    /**
     * Opens the form for DJ 1 and fills and submits it without waiting for the server. The
     * assertions below show that spinner position 3 sends 400.00, while position 0 leaves the
     * amount to the custom field: "250" gives ₱250.00 and "" is refused.
     */
    static GuestRequestActivity submit(int tip,String customTip){ GuestRequestActivity a=start(GuestRequestActivity.class,intent(GuestRequestActivity.class)); a.song.setText("Sandstorm"); a.name.setText("Ana"); a.tipSpinner.setSelection(tip); a.customTip.setText(customTip); a.submit.performClick(); return a; }
    /**
     * Pops the next intent an activity started and checks which class it targets. If no activity
     * was started, the intent is null and the call on it throws rather than failing the assert.
     */
    static Intent next(Activity a,Class<?> c){ Intent i=shadowOf(a).getNextStartedActivity(); assertEquals(c.getName(),i.getComponent().getClassName()); return i; }

    /**
     * The https form of the link carries the DJ's name in the dj query parameter. The expected id
     * 1 and display name come from the server's DJ data.
     */
    @Test public void linkOpensTheDjsRequestForm() throws Exception {
        DeepLinkActivity a=start(DeepLinkActivity.class,new Intent(Intent.ACTION_VIEW,Uri.parse("https://djrequest.example/open.php?dj=mirovel")));
        // The activity finishes only after its lookup answers, so waiting for that ensures the
        // next intent is already there.
        waitFor(a::isFinishing);
        Intent i=next(a,GuestRequestActivity.class); assertEquals(1,i.getIntExtra("dj_id",0)); assertEquals("DJ Mirovel",i.getStringExtra("dj_name"));
    }

    /**
     * An unknown name in the custom-scheme form must toast and start nothing.
     */
    @Test public void unknownDjsLinkEndsInAToast() throws Exception {
        DeepLinkActivity a=start(DeepLinkActivity.class,new Intent(Intent.ACTION_VIEW,Uri.parse("djrequest://nobody")));
        waitFor(a::isFinishing);
        assertEquals("DJ not found",ShadowToast.getTextOfLatestToast()); assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test public void requestWithPresetOrCustomTipIsSent() throws Exception {
        GuestRequestActivity a=submit(3,"");
        // The "Pending" label appears only once the request list has loaded the new request.
        waitFor(()->find(a,"Pending")!=null);
        assertEquals("Request sent. Waiting for DJ approval.",ShadowToast.getTextOfLatestToast());
        // This fetches id 1 because it is this test's first request.
        JSONObject r=api("get_request_status.php","request_id","1"); assertEquals("Sandstorm",r.getString("song_title")); assertEquals("Ana",r.getString("requester_name")); assertEquals("400.00",r.getString("tip_amount")); assertEquals("PENDING_DJ_APPROVAL",r.getString("request_status"));
        GuestRequestActivity b=submit(0,"250");
        waitFor(()->find(b,"Value: ₱250.00")!=null);
    }

    /**
     * No waitFor is needed: the refusal toast is already there after the click returns, and the
     * lookup of id 1 failing shows that nothing reached the server. ApiClient.get is used directly
     * because api() would assert success.
     */
    @Test public void requestWithoutTipIsRefused() throws Exception {
        submit(0,"");
        assertEquals("Please select or enter a valid tip amount.",ShadowToast.getTextOfLatestToast());
        assertFalse(new JSONObject(ApiClient.get("get_request_status.php?request_id=1")).getBoolean("success"));
    }

    /**
     * The form's own request list must follow status changes without any action by the guest.
     * Accepting adds a Send Tip button that opens payment with the id and the 400 tip as an int,
     * and rejecting removes that button again.
     */
    @Test public void myRequestsFollowTheDjLive() throws Exception {
        GuestRequestActivity a=submit(3,"");
        waitFor(()->find(a,"Pending")!=null);
        status(1,"ACCEPTED_BY_DJ","UNPAID");
        waitFor(()->find(a,"Send Tip")!=null); assertNotNull(find(a,"Accepted"));
        find(a,"Send Tip").performClick();
        Intent i=next(a,PaymentMethodActivity.class); assertEquals(1,i.getIntExtra("request_id",0)); assertEquals(400,i.getIntExtra("tip",0));
        status(1,"REJECTED_BY_DJ","UNPAID");
        waitFor(()->find(a,"Rejected. You can submit another request above.")!=null); assertNull(find(a,"Send Tip"));
    }

    @Test public void statusScreenShowsPayOnlyOnceAccepted() throws Exception {
        int id=request(1,400);
        FakePaymentActivity a=start(FakePaymentActivity.class,intent(FakePaymentActivity.class).putExtra("request_id",id).putExtra("tip",400));
        waitFor(()->a.status.getText().toString().equals("Status: Waiting for DJ approval...")); assertEquals(View.GONE,a.pay.getVisibility());
        status(id,"ACCEPTED_BY_DJ","UNPAID");
        // A positive lastFirebaseUpdate shows the button appeared through the live update and not
        // only through a refresh.
        waitFor(()->a.pay.getVisibility()==View.VISIBLE); assertTrue(a.lastFirebaseUpdate>0);
        a.pay.performClick();
        Intent i=next(a,PaymentMethodActivity.class); assertEquals(id,i.getIntExtra("request_id",0)); assertEquals(400,i.getIntExtra("tip",0));
    }

    @Test public void rejectedRequestGoesBackToTheForm() throws Exception {
        int id=request(1,400);
        FakePaymentActivity a=start(FakePaymentActivity.class,intent(FakePaymentActivity.class).putExtra("request_id",id).putExtra("tip",400));
        status(id,"REJECTED_BY_DJ","UNPAID");
        waitFor(()->a.returningToForm); assertEquals(View.GONE,a.pay.getVisibility());
        // Advances the looper clock by 1.5 s so that the delayed return to the form comes due. The
        // return must therefore be scheduled within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(1,next(a,GuestRequestActivity.class).getIntExtra("dj_id",0)); assertTrue(a.isFinishing());
    }

    @Test public void paymentMethodOpensCheckoutOnceAccepted() throws Exception {
        int id=request(1,400);
        PaymentMethodActivity a=start(PaymentMethodActivity.class,intent(PaymentMethodActivity.class).putExtra("request_id",id).putExtra("tip",400));
        find(a,"GCASH").performClick();
        // The first method click happens before acceptance, so the server's refusal is toasted and
        // the screen stays open.
        waitFor(()->"The DJ has not accepted this request.".equals(ShadowToast.getTextOfLatestToast())); assertFalse(a.isFinishing());
        status(id,"ACCEPTED_BY_DJ","UNPAID");
        find(a,"MAYA").performClick();
        waitFor(a::isFinishing);
        Intent i=next(a,XenditCheckoutActivity.class); assertEquals(id,i.getIntExtra("request_id",0));
        // ApiClient.get takes a path relative to BASE_URL, so the server's own prefix is cut off
        // the checkout URL before fetching that page.
        assertTrue(ApiClient.get(i.getStringExtra("checkout_url").substring(backend.url.length())).contains("Xendit checkout"));
    }

    /**
     * Robolectric fills in the component, so a bare intent carrying just the two extras is enough.
     * A null url is allowed and is tested below.
     */
    static XenditCheckoutActivity checkout(int id,String url){ return start(XenditCheckoutActivity.class,new Intent().putExtra("request_id",id).putExtra("checkout_url",url)); }

    @Test public void checkoutClosesOncePaid() throws Exception {
        int id=request(1,400); status(id,"ACCEPTED_BY_DJ","UNPAID");
        String url=api("create_payment.php","request_id",""+id,"payment_method","GCASH").getString("checkout_url");
        XenditCheckoutActivity a=checkout(id,url);
        assertEquals(url,shadowOf(a.webView).getLastLoadedUrl());
        WebViewClient c=shadowOf(a.webView).getWebViewClient();
        // The client's callbacks are invoked by hand. While the request is unpaid, a finished
        // checkout page must not count as payment.
        c.onPageFinished(a.webView,url); assertFalse(a.finishedPayment);
        status(id,"PAID","PAID");
        // Starting to load the return page is what makes the activity check the status, which is
        // PAID by now, and close with a toast.
        c.onPageStarted(a.webView,backend.url+"payment_return.php?request_id="+id,null);
        waitFor(a::isFinishing); assertEquals("Payment successful.",ShadowToast.getTextOfLatestToast());
    }

    @Test public void checkoutWithoutUrlSaysSo(){ assertEquals("Missing payment URL.",checkout(1,null).status.getText().toString()); }

    @Test public void paymentAppLinkGoesToAnotherApp(){
        XenditCheckoutActivity a=checkout(1,"https://checkout.xendit.example/pay/1");
        WebViewClient c=shadowOf(a.webView).getWebViewClient();
        // false leaves an https page inside the WebView, while true means the activity took over a
        // non-web scheme and sent it out as an ACTION_VIEW intent with the same data.
        assertFalse(c.shouldOverrideUrlLoading(a.webView,"https://checkout.xendit.example/pay/1/gcash"));
        assertTrue(c.shouldOverrideUrlLoading(a.webView,"gcash://pay?ref=1"));
        Intent i=shadowOf(a).getNextStartedActivity(); assertEquals(Intent.ACTION_VIEW,i.getAction()); assertEquals("gcash://pay?ref=1",i.getDataString());
    }
}
