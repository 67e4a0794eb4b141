/*
 * Shows the progress of one submitted song request and reveals a pay button only once the DJ has
 * accepted it. Status arrives from three sources, and all of them funnel into updateUiStatus on
 * the UI thread. One is a server poll through checkStatus, which runs at start and on the button.
 * Another is a Firebase listener on request_updates/request_<id>, and the third is a handler loop
 * that polls every 5 seconds. A rejection sends the guest back to GuestRequestActivity after 1.5
 * seconds, and onDestroy detaches the listener and the loop.
 */
package com.mirovel.djrequest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONObject;

public class FakePaymentActivity extends Activity {
    /**
     * The ids and the tip come from intent extras and default to 0; djName stays "DJ" unless an
     * extra supplies a name.
     */
    int requestId, djId, tip; TextView status; Button check, pay; String djName="DJ";
    DatabaseReference liveRef; ValueEventListener liveListener; Runnable fallbackRunnable;
    /**
     * Created on the main thread, so both the polling loop and the delayed return to the form run
     * there.
     */
    Handler fallbackHandler = new Handler();
    /**
     * Time of the last accepted Firebase event; events arriving within 800 ms of it are dropped.
     */
    long lastFirebaseUpdate=0;
    /**
     * Set on the first rejection seen, so repeated REJECTED_BY_DJ updates from polling and
     * Firebase schedule only one return to the form.
     */
    boolean returningToForm;
    @Override public void onCreate(Bundle savedInstanceState) {
        // Builds the UI with the pay button hidden and disabled, then starts an immediate status
        // check, the Firebase listener and the 5-second poll. The views must exist first, because
        // each of these writes into status and pay.
        super.onCreate(savedInstanceState); requestId=getIntent().getIntExtra("request_id",0); tip=getIntent().getIntExtra("tip",0); djId=getIntent().getIntExtra("dj_id",0); if(getIntent().getStringExtra("dj_name")!=null) djName=getIntent().getStringExtra("dj_name"); ScrollView sv=Ui.root(this); LinearLayout c=Ui.column(this,24); sv.addView(c); c.addView(Ui.title(this,"Request Sent",30)); LinearLayout card=Ui.card(this); c.addView(card); status=Ui.text(this,"Waiting for DJ approval... This screen will update automatically."); check=Ui.button(this,"Check Status",Ui.PURPLE); pay=Ui.button(this,"Send Tip with Xendit",Ui.GREEN); pay.setVisibility(View.GONE); pay.setEnabled(false); card.addView(status); card.addView(check); card.addView(pay); card.addView(Ui.small(this,"Keep this screen open. The payment button will appear only after the DJ accepts your request.")); check.setOnClickListener(v->checkStatus()); pay.setOnClickListener(v->pay()); setContentView(sv); checkStatus(); startFirebaseLiveUpdates(); startFallbackRefresh(); }
    /**
     * A response with no success field counts as success; only an explicit false shows the server
     * message. Network or JSON errors appear as a toast of the exception message.
     */
    void checkStatus() { new Thread(()->{ try { String resp=ApiClient.get("get_request_status.php?request_id="+requestId); JSONObject j=new JSONObject(resp); if(!j.optBoolean("success",true)) { runOnUiThread(()->Ui.toast(this,j.optString("message","Status check failed"))); return; } JSONObject d=j.getJSONObject("data"); String rs=d.getString("request_status"); String ps=d.optString("payment_status",""); runOnUiThread(()->updateUiStatus(rs,ps)); } catch(Exception e){ runOnUiThread(()->Ui.toast(this,e.getMessage())); } }).start(); }
    /**
     * Maps request_status to a text and a pay-button state, and only ACCEPTED_BY_DJ shows and
     * enables pay. An unknown status prints the raw status, plus the payment status when that is
     * non-empty, as in "Status: X / Y".
     */
    void updateUiStatus(String rs,String ps) { if(rs.equals("PENDING_DJ_APPROVAL")) { status.setText("Status: Waiting for DJ approval..."); pay.setVisibility(View.GONE); pay.setEnabled(false); } else if(rs.equals("ACCEPTED_BY_DJ")) { status.setText("Status: DJ accepted your request. You can now send tip."); pay.setVisibility(View.VISIBLE); pay.setEnabled(true); } else if(rs.equals("REJECTED_BY_DJ")) { status.setText("Status: DJ rejected this request. Returning to the request form..."); pay.setVisibility(View.GONE); pay.setEnabled(false); if(!returningToForm) { returningToForm=true; fallbackHandler.postDelayed(()->{ Intent i=new Intent(this,GuestRequestActivity.class); i.putExtra("dj_id",djId); i.putExtra("dj_name",djName); startActivity(i); finish(); },1500); } } else if(rs.equals("PAID")) { status.setText("Status: Paid. Request is now in DJ queue."); pay.setVisibility(View.GONE); pay.setEnabled(false); } else if(rs.equals("PLAYED")) { status.setText("Status: Played by DJ. Thank you!"); pay.setVisibility(View.GONE); pay.setEnabled(false); } else { status.setText("Status: " + rs + (ps.length()>0?" / "+ps:"")); pay.setVisibility(rs.equals("ACCEPTED_BY_DJ")?View.VISIBLE:View.GONE); pay.setEnabled(rs.equals("ACCEPTED_BY_DJ")); } }
    /**
     * Passes the request id, tip, DJ id and name to PaymentMethodActivity without finishing, so
     * this screen keeps updating behind it.
     */
    void pay() { Intent i=new Intent(this,PaymentMethodActivity.class); i.putExtra("request_id",requestId); i.putExtra("tip",tip); i.putExtra("dj_id",djId); i.putExtra("dj_name",djName); startActivity(i); }
    /**
     * An event within 800 ms of the last accepted one is ignored entirely, including the follow-up
     * poll. Otherwise the snapshot's request_status is applied at once when present, and
     * checkStatus then fetches the server copy too. If the database setup throws, only a toast is
     * shown and polling carries on alone.
     */
    void startFirebaseLiveUpdates() { try { FirebaseDatabase db=FirebaseDatabase.getInstance("https://live-updates-db.example"); liveRef=db.getReference("request_updates").child("request_"+requestId); liveListener=liveRef.addValueEventListener(new ValueEventListener(){ @Override public void onDataChange(DataSnapshot snapshot){ if(snapshot==null||!snapshot.exists())return; long now=System.currentTimeMillis(); if(now-lastFirebaseUpdate<800)return; lastFirebaseUpdate=now; Object rsObj=snapshot.child("request_status").getValue(); Object psObj=snapshot.child("payment_status").getValue(); if(rsObj!=null){ String rs=String.valueOf(rsObj); String ps=psObj!=null?String.valueOf(psObj):""; runOnUiThread(()->updateUiStatus(rs,ps)); } checkStatus(); } @Override public void onCancelled(DatabaseError error){ Ui.toast(FakePaymentActivity.this,"Request live update error: "+error.getMessage()); } }); } catch(Exception e){ Ui.toast(this,"Request listener error: "+e.getMessage()); } }
    /**
     * The runnable re-posts itself after each check, giving a poll every 5 seconds until onDestroy
     * removes it. The first run waits 5 seconds because onCreate has already checked once.
     */
    void startFallbackRefresh(){ fallbackRunnable=new Runnable(){ @Override public void run(){ checkStatus(); fallbackHandler.postDelayed(this,5000); } }; fallbackHandler.postDelayed(fallbackRunnable,5000); }
    /**
     * Detaches the Firebase listener and removes the pending poll so neither fires again after the
     * activity is gone.
     */
    @Override protected void onDestroy(){ super.onDestroy(); if(liveRef!=null&&liveListener!=null) liveRef.removeEventListener(liveListener); if(fallbackRunnable!=null) fallbackHandler.removeCallbacks(fallbackRunnable); }
}
