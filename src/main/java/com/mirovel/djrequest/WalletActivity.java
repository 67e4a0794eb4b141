/*
 * Builds a scrollable wallet screen with a balance card and a payout-details form, then fetches
 * both from the server on background threads and applies the results on the UI thread. load()
 * fills the balance texts and the account bar, and decides whether the cashout button is usable.
 * loadPayout() fills the saved-details line and the form fields. Saving the form or requesting a
 * cashout posts to the server and toasts the returned message; it then re-runs loadPayout() or
 * load() so the screen shows what the server now holds.
 */
package com.mirovel.djrequest;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WalletActivity extends Activity {
    /**
     * load() writes profileBitmap, accountName and accountEmail on the UI thread, and
     * refreshBottomAccount() reads them there. djId is read from the session once in onCreate and
     * is sent with every request.
     */
    int djId; TextView bal,status,pending,paidOut,savedInfo; LinearLayout screen; Bitmap profileBitmap=null; String accountName="DJ", accountEmail=""; Spinner method; EditText name,num,bank; Button cash;
    /**
     * The scroll area has zero height and weight 1, so it takes whatever space is left by the
     * fixed-height account bar and bottom nav added below it.
     */
    @Override public void onCreate(Bundle b){super.onCreate(b);djId=new Session(this).getDjId();screen=Ui.screen(this);ScrollView s=Ui.root(this);LinearLayout p=Ui.column(this,12);s.addView(p);screen.addView(s,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        // These texts are placeholders that load() overwrites. The cashout button stays enabled
        // until load() has checked the balance.
        p.addView(Ui.title(this,"Wallet & Cashout",24)); LinearLayout c=Ui.card(this);p.addView(c);bal=Ui.title(this,"Available: ₱0.00",23);pending=Ui.title(this,"Pending Payout: ₱0.00",18);paidOut=Ui.small(this,"Total Paid Out: ₱0.00");status=Ui.small(this,"Minimum cashout: ₱1,000");c.addView(bal);c.addView(pending);c.addView(paidOut);c.addView(status);c.addView(cash=Ui.neonButton(this,"Cashout Now"));cash.setOnClickListener(v->cashout());
        // Spinner positions 0, 1 and 2 are GCASH, MAYA and BANK. loadPayout() selects by these
        // indices, so a change to this array's order must be matched there.
        LinearLayout pc=Ui.card(this);p.addView(pc);pc.addView(Ui.title(this,"Payout Details",19));savedInfo=Ui.small(this,"Loading saved payout details...");pc.addView(savedInfo);method=new Spinner(this);ArrayAdapter<String>ad=new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"GCASH","MAYA","BANK"});method.setAdapter(ad);pc.addView(method);name=Ui.input(this,"Account Name");num=Ui.input(this,"Mobile / Account Number");bank=Ui.input(this,"Bank Name");pc.addView(name);pc.addView(num);pc.addView(bank);method.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?>parent,View view,int position,long id){updateBankVisibility();}public void onNothingSelected(AdapterView<?>parent){}});Button saveBtn=Ui.button(this,"Save Payout Details",Ui.PURPLE);pc.addView(saveBtn);saveBtn.setOnClickListener(v->savePayout());
        // The account bar is added just before the nav, which makes it the second-to-last child
        // that refreshBottomAccount() replaces. Both loads start only after the content is set, so
        // every view they touch already exists.
        screen.addView(Ui.accountBar(this,null,"DJ",""),new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,62))); screen.addView(Ui.bottomNav(this,"wallet"),new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,66)));setContentView(screen);load();loadPayout();}
    // The account bar sits just above the bottom nav; swap it for one showing the loaded profile.
    void refreshBottomAccount(){if(screen.getChildCount()<2)return;screen.removeViewAt(screen.getChildCount()-2);screen.addView(Ui.accountBar(this,profileBitmap,accountName,accountEmail),screen.getChildCount()-1,new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,62)));}
    /**
     * A null selection counts as GCASH and hides the bank field.
     */
    void updateBankVisibility(){String selected=method.getSelectedItem()==null?"GCASH":method.getSelectedItem().toString();bank.setVisibility("BANK".equals(selected)?View.VISIBLE:View.GONE);}
    /**
     * Any network or JSON failure, including a missing data or balance object, ends the load with
     * a toast showing the exception message.
     */
    void load(){new Thread(()->{try{
        String raw=ApiClient.get("get_dj_profile.php?dj_id="+djId);JSONObject root=new JSONObject(raw);JSONObject dj=root.getJSONObject("data");accountName=dj.optString("username","DJ");accountEmail=dj.optString("email","");String imageUrl=dj.optString("profile_picture","");Bitmap newAvatar=null;
        // A URL of five characters or fewer, or the literal text null, counts as no picture. A
        // failed download or crop leaves newAvatar null, so the avatar already shown is kept.
        if(imageUrl!=null&&imageUrl.length()>5&&!imageUrl.equals("null")){try{newAvatar=Ui.circleCrop(Ui.downloadBitmap(imageUrl));}catch(Exception ignored){}}
        // Amounts stay as the server's strings, defaulting to 0.00, and are shown without
        // reformatting.
        JSONObject balance=dj.getJSONObject("balance");String available=balance.optString("available_balance","0.00");String pendingPayout=balance.optString("pending_payout","0.00");String totalPaidOut=balance.optString("total_paid_out","0.00");Bitmap avatarForUi=newAvatar;
        // An unparsable balance counts as 0. For example, 999.99 disables the button at 45%
        // opacity, while 1000.00 enables it at full opacity.
        runOnUiThread(()->{if(avatarForUi!=null)profileBitmap=avatarForUi;refreshBottomAccount();bal.setText("Available: ₱"+available);pending.setText("Pending Payout: ₱"+pendingPayout);paidOut.setText("Total Paid Out: ₱"+totalPaidOut);double value=0;try{value=Double.parseDouble(available);}catch(Exception ignored){}status.setText(value>=1000?"Cashout is available":"Minimum cashout: ₱1,000");cash.setEnabled(value>=1000);cash.setAlpha(value>=1000?1:.45f);});
        }catch(Exception e){runOnUiThread(()->Ui.toast(this,e.getMessage()));}}).start();}
    /**
     * A network or top-level parse failure shows Cannot load. A response missing an expected key
     * fails inside the UI lambda and shows No payout details loaded instead.
     */
    void loadPayout(){new Thread(()->{try{String raw=ApiClient.get("get_payout_account.php?dj_id="+djId);JSONObject r=new JSONObject(raw);runOnUiThread(()->{try{
        // Any unrecognised method falls back to position 0 (GCASH). The bank name is added to the
        // summary only when it is non-empty.
        if(r.getBoolean("success")&&r.getJSONObject("data").optBoolean("has_account")){JSONObject a=r.getJSONObject("data").getJSONObject("account");String selected=a.getString("payout_method");savedInfo.setText("Saved: "+selected+" • "+a.getString("account_name")+" • "+a.getString("account_number")+(a.optString("bank_name","").length()>0?" • "+a.optString("bank_name"):""));if(selected.equals("MAYA"))method.setSelection(1);else if(selected.equals("BANK"))method.setSelection(2);else method.setSelection(0);name.setText(a.getString("account_name"));num.setText(a.getString("account_number"));bank.setText(a.optString("bank_name",""));}else savedInfo.setText("No payout details saved yet.");updateBankVisibility();
    }catch(Exception e){savedInfo.setText("No payout details loaded.");updateBankVisibility();}});}catch(Exception e){runOnUiThread(()->savedInfo.setText("Cannot load payout details."));}}).start();}
    /**
     * The bank name is sent empty unless BANK is selected, even if the hidden field still holds
     * text. After the server's message, loadPayout() refreshes the form from the saved record.
     */
    void savePayout(){new Thread(()->{try{String selected=method.getSelectedItem().toString();Map<String,String>m=new HashMap<>();m.put("dj_id",""+djId);m.put("payout_method",selected);m.put("account_name",name.getText().toString());m.put("account_number",num.getText().toString());m.put("bank_name","BANK".equals(selected)?bank.getText().toString():"");String raw=ApiClient.post("save_payout_account.php",m);JSONObject r=new JSONObject(raw);runOnUiThread(()->{try{Ui.toast(this,r.getString("message"));loadPayout();}catch(Exception ignored){}});}catch(Exception e){runOnUiThread(()->Ui.toast(this,e.getMessage()));}}).start();}
    /**
     * Only dj_id is sent, so the amount is left to the server. The follow-up load() refreshes the
     * balances and re-evaluates the button state.
     */
    void cashout(){new Thread(()->{try{Map<String,String>m=new HashMap<>();m.put("dj_id",""+djId);String raw=ApiClient.post("request_cashout.php",m);JSONObject r=new JSONObject(raw);runOnUiThread(()->{try{Ui.toast(this,r.getString("message"));load();}catch(Exception ignored){}});}catch(Exception e){runOnUiThread(()->Ui.toast(this,e.getMessage()));}}).start();}
}
