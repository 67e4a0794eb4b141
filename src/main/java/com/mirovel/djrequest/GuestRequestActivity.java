/*
 * Lets a guest send a song request with a tip to one DJ and tracks the requests they have made to
 * that DJ on this device. Submitted request ids are kept in SharedPreferences under a key per DJ
 * id. refreshMyRequests reads them back newest first, attaches a Firebase listener once per id and
 * fetches each row from the server. Rows are replaced by their view tag, and accepted rows get a
 * pay button that leads to PaymentMethodActivity. A 5-second loop repeats the refresh until
 * onDestroy.
 */
package com.mirovel.djrequest;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class GuestRequestActivity extends Activity {
    /**
     * The handler is created on the main thread and drives the 5-second refresh loop.
     */
    int djId; String djName; EditText song,name,customTip; Spinner tipSpinner; Button submit; LinearLayout myRequestsList; Handler handler=new Handler(); Runnable refreshRunnable;
    /**
     * Records which request ids already have a Firebase listener, and keeps each reference and
     * listener so onDestroy can detach them.
     */
    Set<Integer> liveAttached=new HashSet<>(); Map<Integer,DatabaseReference> refs=new HashMap<>(); Map<Integer,ValueEventListener> listeners=new HashMap<>();
    /**
     * Tip amounts indexed like the spinner labels; index 0 pairs with the "Select amount"
     * placeholder, so position 2 means 200.
     */
    final int[] vals={0,100,200,400,500,1000};
    /**
     * A missing dj_id extra leaves djId at 0, and a missing name shows as "DJ".
     */
    @Override public void onCreate(Bundle savedInstanceState){ super.onCreate(savedInstanceState); djId=getIntent().getIntExtra("dj_id",0); djName=getIntent().getStringExtra("dj_name"); if(djName==null) djName="DJ"; build(); refreshMyRequests(); startFallbackRefresh(); }
    /**
     * Choosing a preset clears, disables and hides the custom field; going back to the placeholder
     * shows it again. The views must exist before refreshMyRequests runs, since it writes into
     * myRequestsList.
     */
    void build(){ ScrollView sv=Ui.root(this); LinearLayout c=Ui.column(this,14); sv.addView(c); c.addView(Ui.title(this,djName,26)); c.addView(Ui.small(this,"Send tip for song request")); LinearLayout card=Ui.card(this); c.addView(card); song=Ui.input(this,"Song title / artist"); name=Ui.input(this,"Your name"); card.addView(song); card.addView(name); card.addView(Ui.title(this,"Send tip",18)); card.addView(Ui.small(this,"Select an amount or type a custom digit amount.")); tipSpinner=new Spinner(this); String[] labels={"Select amount","₱100","₱200","₱400","₱500","₱1,000"}; ArrayAdapter<String> ad=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,labels); tipSpinner.setAdapter(ad); tipSpinner.setBackground(Ui.round(Ui.CARD2,Ui.PURPLE,Ui.dp(this,16))); card.addView(tipSpinner,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); customTip=Ui.input(this,"Custom tip amount"); customTip.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL); card.addView(customTip); tipSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int pos,long id){ if(pos>0){ customTip.setText(""); customTip.setEnabled(false); customTip.setVisibility(View.GONE);} else {customTip.setEnabled(true); customTip.setVisibility(View.VISIBLE);}}public void onNothingSelected(AdapterView<?> p){}}); submit=Ui.button(this,"Submit Request",Ui.GREEN); card.addView(submit); submit.setOnClickListener(v->submit()); LinearLayout mine=Ui.card(this); c.addView(mine); mine.addView(Ui.title(this,"My Requests",20)); mine.addView(Ui.small(this,"You can send another request while waiting for DJ approval.")); myRequestsList=new LinearLayout(this); myRequestsList.setOrientation(LinearLayout.VERTICAL); mine.addView(myRequestsList); setContentView(sv); }
    /**
     * A preset wins over the custom field. Custom text is parsed as a double and rounded, so
     * "150.6" gives 151; empty or unparsable text gives 0.
     */
    int selectedTip(){ int pos=tipSpinner.getSelectedItemPosition(); if(pos>0) return vals[pos]; String raw=customTip.getText().toString().trim(); if(raw.length()==0) return 0; try{return (int)Math.round(Double.parseDouble(raw));}catch(Exception e){return 0;} }
    /**
     * Rejects a tip of 0 or less before any network call. The button stays disabled until the
     * response or failure returns, which blocks repeat submissions while one is in flight. On
     * success the id is saved and the song and tip fields reset, while the guest's name is kept.
     */
    void submit(){ final int tip=selectedTip(); if(tip<=0){Ui.toast(this,"Please select or enter a valid tip amount.");return;} submit.setEnabled(false); new Thread(()->{ try{ Map<String,String> p=new HashMap<>(); p.put("dj_id",""+djId); p.put("requester_name",name.getText().toString()); p.put("song_title",song.getText().toString()); p.put("tip_amount",""+tip); String resp=ApiClient.post("create_song_request.php",p); JSONObject j=new JSONObject(resp); runOnUiThread(()->{ try{ if(j.getBoolean("success")){ int id=j.getJSONObject("data").getInt("request_id"); saveRequestId(id); song.setText(""); tipSpinner.setSelection(0); customTip.setText(""); Ui.toast(this,"Request sent. Waiting for DJ approval."); refreshMyRequests(); } else Ui.toast(this,j.getString("message")); } catch(Exception e){Ui.toast(this,e.getMessage());} submit.setEnabled(true); }); } catch(Exception e){ runOnUiThread(()->{Ui.toast(this,e.getMessage());submit.setEnabled(true);}); } }).start(); }
    /**
     * Scopes stored ids per DJ, so requests to DJ 7 live under guest_requests_dj_7.
     */
    String prefKey(){ return "guest_requests_dj_"+djId; }
    /**
     * Stores ids as a comma-separated string. The LinkedHashSet drops duplicates and keeps
     * insertion order, so saving 5 into "3,5" leaves "3,5", while saving 9 gives "3,5,9".
     */
    void saveRequestId(int id){ SharedPreferences sp=getSharedPreferences("guest_requests",MODE_PRIVATE); String old=sp.getString(prefKey(),""); LinkedHashSet<String> set=new LinkedHashSet<>(); if(old.length()>0) set.addAll(Arrays.asList(old.split(","))); set.add(""+id); sp.edit().putString(prefKey(),String.join(",",set)).apply(); }
    /**
     * Skips entries that are not integers and reverses the rest so the most recently saved id
     * comes first; "3,5,9" yields 9, 5, 3.
     */
    ArrayList<Integer> requestIds(){ SharedPreferences sp=getSharedPreferences("guest_requests",MODE_PRIVATE); String raw=sp.getString(prefKey(),""); ArrayList<Integer> out=new ArrayList<>(); if(raw.trim().length()==0) return out; for(String p:raw.split(",")){ try{out.add(Integer.parseInt(p.trim()));}catch(Exception ignored){} } Collections.reverse(out); return out; }
    /**
     * Clears the list and reloads every stored id. attachLive returns early for ids already
     * watched, so repeated refreshes do not stack listeners.
     */
    void refreshMyRequests(){ ArrayList<Integer> ids=requestIds(); myRequestsList.removeAllViews(); if(ids.size()==0){ myRequestsList.addView(Ui.small(this,"No requests yet.")); return; } for(int id:ids){ attachLive(id); loadRequestRow(id); } }
    /**
     * Here a missing success field counts as failure. The row is read from "request" when present
     * and from "data" otherwise; any failure skips that row.
     */
    void loadRequestRow(int id){ new Thread(()->{ try{ String resp=ApiClient.get("get_request_status.php?request_id="+id); JSONObject j=new JSONObject(resp); if(!j.optBoolean("success",false)) return; JSONObject r=j.optJSONObject("request"); if(r==null) r=j.getJSONObject("data"); JSONObject row=r; runOnUiThread(()->upsertRow(row)); } catch(Exception ignored){} }).start(); }
    /**
     * Removes any view tagged req_<id> before inserting the new one at the top, so repeated loads
     * of one id keep a single row. The pay button rounds tip_amount to whole units, so 150.50 is
     * passed as 151. A record without an id is dropped by the catch.
     */
    void upsertRow(JSONObject r){ try{ int id=r.getInt("id"); View old=myRequestsList.findViewWithTag("req_"+id); if(old!=null) myRequestsList.removeView(old); LinearLayout row=Ui.card(this); row.setTag("req_"+id); row.setPadding(Ui.dp(this,10),Ui.dp(this,8),Ui.dp(this,10),Ui.dp(this,8)); LinearLayout line=new LinearLayout(this); line.setOrientation(LinearLayout.HORIZONTAL); line.setGravity(Gravity.CENTER_VERTICAL); TextView song=Ui.text(this,r.optString("song_title","")); song.setTypeface(Typeface.DEFAULT_BOLD); line.addView(song,new LinearLayout.LayoutParams(0,WRAP_CONTENT,2)); TextView st=Ui.small(this,statusLabel(r.optString("request_status",""),r.optString("payment_status",""))); line.addView(st,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); row.addView(line); row.addView(Ui.small(this,"Value: ₱"+r.optString("tip_amount","0.00"))); String rs=r.optString("request_status",""); if(rs.equals("ACCEPTED_BY_DJ")){ Button pay=Ui.button(this,"Send Tip",Ui.GREEN); row.addView(pay); pay.setOnClickListener(v->{ Intent i=new Intent(this,PaymentMethodActivity.class); i.putExtra("request_id",id); i.putExtra("tip",(int)Math.round(r.optDouble("tip_amount",0))); i.putExtra("dj_id",djId); i.putExtra("dj_name",djName); startActivity(i); }); } if(rs.equals("REJECTED_BY_DJ")) row.addView(Ui.small(this,"Rejected. You can submit another request above.")); myRequestsList.addView(row,0); } catch(Exception ignored){} }
    /**
     * REJECTED_BY_DJ, CANCELLED_BY_GUEST and EXPIRED all show as "Cancelled"; any other status
     * shows its raw value.
     */
    String statusLabel(String rs,String ps){ if(rs.equals("PENDING_DJ_APPROVAL")) return "Pending"; if(rs.equals("ACCEPTED_BY_DJ")) return "Accepted"; if(rs.equals("PAID")) return "Paid"; if(rs.equals("PLAYED")) return "Played"; if(rs.equals("REJECTED_BY_DJ")||rs.equals("CANCELLED_BY_GUEST")||rs.equals("EXPIRED")) return "Cancelled"; return rs; }
    /**
     * The id is marked before setup, so each id is watched at most once for the life of the
     * activity, and a failed attach is not retried. Every change simply triggers a fresh server
     * fetch of that row instead of reading the snapshot.
     */
    void attachLive(int id){ if(liveAttached.contains(id)) return; liveAttached.add(id); try{ FirebaseDatabase db=FirebaseDatabase.getInstance("https://live-updates-db.example"); DatabaseReference ref=db.getReference("request_updates").child("request_"+id); ValueEventListener l=ref.addValueEventListener(new ValueEventListener(){@Override public void onDataChange(DataSnapshot snapshot){ loadRequestRow(id); }@Override public void onCancelled(DatabaseError error){}}); refs.put(id,ref); listeners.put(id,l); } catch(Exception ignored){} }
    /**
     * Re-posts itself after each run, giving a refresh every 5 seconds; the first run waits 5
     * seconds because onCreate has already refreshed.
     */
    void startFallbackRefresh(){ refreshRunnable=new Runnable(){@Override public void run(){ refreshMyRequests(); handler.postDelayed(this,5000); }}; handler.postDelayed(refreshRunnable,5000); }
    /**
     * Stops the loop and detaches each Firebase listener recorded in refs. A failure on one detach
     * is ignored, so the rest still run.
     */
    @Override protected void onDestroy(){ super.onDestroy(); if(refreshRunnable!=null) handler.removeCallbacks(refreshRunnable); for(int id:refs.keySet()){ try{ refs.get(id).removeEventListener(listeners.get(id)); } catch(Exception ignored){} } }
}
