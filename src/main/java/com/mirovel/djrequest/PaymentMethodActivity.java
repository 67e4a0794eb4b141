/*
 * Shows the tip for a DJ with GCASH and MAYA buttons. A tap posts request_id and payment_method to
 * create_payment.php off the main thread. On success it opens XenditCheckoutActivity with the
 * returned checkout_url and request_id and finishes; otherwise it toasts the message.
 */
package com.mirovel.djrequest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PaymentMethodActivity extends Activity {
    /**
     * Filled from the intent's extras; missing ones stay 0 or "DJ".
     */
    int requestId, tip; String djName="DJ";
    @Override public void onCreate(Bundle savedInstanceState){ super.onCreate(savedInstanceState); requestId=getIntent().getIntExtra("request_id",0); tip=getIntent().getIntExtra("tip",0); if(getIntent().getStringExtra("dj_name")!=null) djName=getIntent().getStringExtra("dj_name"); ScrollView sv=Ui.root(this); LinearLayout c=Ui.column(this,24); sv.addView(c); c.addView(Ui.title(this,"Send Tip",30)); LinearLayout card=Ui.card(this); c.addView(card); card.addView(Ui.title(this,"₱"+tip+" for "+djName,22)); card.addView(Ui.small(this,"Choose how to pay. You will finish the payment in Xendit's secure checkout.")); for(String m:new String[]{"GCASH","MAYA"}){ Button b=Ui.button(this,m,m.equals("GCASH")?Ui.PURPLE:Ui.GREEN); b.setOnClickListener(v->pay(m)); card.addView(b); } setContentView(sv); }
    /**
     * The request runs on its own thread because Android forbids network calls on the main thread.
     * The JSON is read on the UI thread, where a missing success or checkout_url throws and is
     * shown as a toast.
     */
    void pay(String method){ new Thread(()->{ try{ Map<String,String> p=new HashMap<>(); p.put("request_id",""+requestId); p.put("payment_method",method); JSONObject j=new JSONObject(ApiClient.post("create_payment.php",p)); runOnUiThread(()->{ try{ if(j.getBoolean("success")){ Intent i=new Intent(this,XenditCheckoutActivity.class); i.putExtra("checkout_url",j.getJSONObject("data").getString("checkout_url")); i.putExtra("request_id",requestId); startActivity(i); finish(); } else Ui.toast(this,j.optString("message","Payment could not be started.")); } catch(Exception e){ Ui.toast(this,e.getMessage()); } }); } catch(Exception e){ runOnUiThread(()->Ui.toast(this,e.getMessage())); } }).start(); }
}
