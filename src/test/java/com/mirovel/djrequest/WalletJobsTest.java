/*
 * Robolectric tests of the DJ's wallet screen: balances built from paid requests, the cashout
 * minimum, and payout details that are saved and then loaded again. Each test puts the DJ's id in
 * the session preferences before starting the screen, and funds are created through the server by
 * taking requests all the way to PAID. Screen state is read from WalletActivity's fields after
 * waitFor has let its background loads post their results.
 */
package com.mirovel.djrequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class WalletJobsTest extends JobTest {
    // The DJ's sign-in keeps the id in the session; Android then starts the launcher activity.
    static WalletActivity wallet(int djId){ RuntimeEnvironment.getApplication().getSharedPreferences("djrequest_session",0).edit().putInt("dj_id",djId).commit(); return start(WalletActivity.class,new Intent(RuntimeEnvironment.getApplication(),WalletActivity.class)); }
    /**
     * The server credits a tip to the DJ's available balance only when the payment status changes
     * to PAID, so each call adds the tip once.
     */
    static void paid(int djId,int tip) throws Exception { int id=request(djId,tip); status(id,"ACCEPTED_BY_DJ","UNPAID"); status(id,"PAID","PAID"); }

    @Test public void walletShowsBalancesAndCashesOut() throws Exception {
        // 400 + 600 = 1000 exactly meets the minimum, so cashout is enabled, and all 1000 moves
        // from available to pending.
        paid(1,400); paid(1,600);
        WalletActivity a=wallet(1);
        waitFor(()->a.bal.getText().toString().equals("Available: ₱1000.00"));
        assertTrue(a.cash.isEnabled()); assertNotNull(find(a,"DJ Mirovel")); assertNotNull(find(a,"mirovel@djrequest.example"));
        // The second child of the screen starting with an ImageView shows that the profile picture
        // was placed at the top of that section.
        assertTrue(((ViewGroup)a.screen.getChildAt(1)).getChildAt(0) instanceof ImageView);
        a.cash.performClick();
        waitFor(()->a.pending.getText().toString().equals("Pending Payout: ₱1000.00"));
        assertEquals("Available: ₱0.00",a.bal.getText().toString()); assertFalse(a.cash.isEnabled());
    }

    /**
     * 999 is one below the minimum, so the button is disabled. performClick still runs its
     * listener, and the request is refused with nothing moving to pending.
     */
    @Test public void djUnderMinimumCannotCashOut() throws Exception {
        paid(2,999);
        WalletActivity a=wallet(2);
        waitFor(()->a.bal.getText().toString().equals("Available: ₱999.00"));
        assertFalse(a.cash.isEnabled()); assertEquals("Minimum cashout: ₱1,000",a.status.getText().toString());
        a.cash.performClick();
        waitFor(()->"Minimum cashout is ₱1,000.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Pending Payout: ₱0.00",a.pending.getText().toString());
    }

    /**
     * DJ 2 starts with no saved details, and the bank field stays hidden until BANK is chosen.
     */
    @Test public void payoutDetailsAreSavedAndShownAgain() throws Exception {
        WalletActivity a=wallet(2);
        waitFor(()->a.savedInfo.getText().toString().equals("No payout details saved yet.")); assertEquals(View.GONE,a.bank.getVisibility());
        // Position 2 of the method spinner is BANK, as the check on the reloaded screen confirms.
        a.method.setSelection(2); a.name.setText("Nova Cruz"); a.bank.setText("BDO");
        find(a,"Save Payout Details").performClick();
        waitFor(()->"Please enter the account number.".equals(ShadowToast.getTextOfLatestToast()));
        a.num.setText("001234567");
        find(a,"Save Payout Details").performClick();
        waitFor(()->a.savedInfo.getText().toString().equals("Saved: BANK • Nova Cruz • 001234567 • BDO"));
        // A second screen for the same DJ must load the details from the server and refill the
        // spinner, the number and the visible bank field.
        WalletActivity b=wallet(2);
        waitFor(()->b.savedInfo.getText().toString().startsWith("Saved: BANK"));
        assertEquals("BANK",b.method.getSelectedItem()); assertEquals("001234567",b.num.getText().toString()); assertEquals(View.VISIBLE,b.bank.getVisibility());
    }
}
