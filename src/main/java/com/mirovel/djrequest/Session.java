package com.mirovel.djrequest;

import android.content.Context;
import android.content.SharedPreferences;

// The signed-in DJ: the DJ's sign-in (not part of this code) keeps the id as "dj_id" in the "djrequest_session" preferences.
public class Session {
    final SharedPreferences prefs;
    public Session(Context c){ prefs=c.getSharedPreferences("djrequest_session",Context.MODE_PRIVATE); }
    public int getDjId(){ return prefs.getInt("dj_id",0); }
}
