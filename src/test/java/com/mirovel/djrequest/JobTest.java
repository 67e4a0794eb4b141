package com.mirovel.djrequest;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.Backend;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Each test gets its own backend stand-in on this machine; ApiClient is pointed at it.
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    Backend backend;
    @Before public void startBackend() throws Exception { backend=Backend.start(0); ApiClient.BASE_URL=backend.url; }
    @After public void stopBackend(){ backend.stop(); }

    static <T extends Activity> T start(Class<T> c,Intent i){ return Robolectric.buildActivity(c,i).setup().get(); }
    static Intent intent(Class<?> c){ return new Intent(RuntimeEnvironment.getApplication(),c).putExtra("dj_id",1).putExtra("dj_name","DJ Mirovel"); }
    // What the DJ's dashboard, Xendit's webhook or a guest's earlier screen would send; returns the answer's data.
    static JSONObject api(String path,String... form) throws Exception { Map<String,String> m=new HashMap<>(); for(int i=0;i<form.length;i+=2) m.put(form[i],form[i+1]); JSONObject j=new JSONObject(ApiClient.post(path,m)); assertTrue(j.toString(),j.getBoolean("success")); return j.optJSONObject("data"); }
    static int request(int djId,int tip) throws Exception { return api("create_song_request.php","dj_id",""+djId,"requester_name","Ana","song_title","Sandstorm","tip_amount",""+tip).getInt("request_id"); }
    static void status(int id,String requestStatus,String paymentStatus) throws Exception { api("update_request_status.php","request_id",""+id,"request_status",requestStatus,"payment_status",paymentStatus); }
    // The activities work on their own threads and post back to the main looper: run it, with its clock keeping pace
    // as on a device (so the 5 s refreshes come due), until the condition holds.
    static void waitFor(BooleanSupplier ok) throws Exception { for(int i=0;i<300;i++){ shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); if(ok.getAsBoolean()) return; Thread.sleep(20); } fail("timed out"); }
    static TextView find(View v,String text){ if(v instanceof TextView&&((TextView)v).getText().toString().equals(text)) return (TextView)v; if(v instanceof ViewGroup) for(int i=0;i<((ViewGroup)v).getChildCount();i++){ TextView t=find(((ViewGroup)v).getChildAt(i),text); if(t!=null) return t; } return null; }
    static TextView find(Activity a,String text){ return find(a.getWindow().getDecorView(),text); }
}
