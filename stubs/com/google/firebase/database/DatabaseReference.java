// Stand-in for Firebase Realtime Database: a path in the in-memory tree. Listeners get the value when added and on each change, on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class DatabaseReference {
    final FirebaseDatabase db; final String path;
    DatabaseReference(FirebaseDatabase db,String path){ this.db=db; this.path=path; }
    public DatabaseReference child(String name){ return new DatabaseReference(db,path+"/"+name); }
    public ValueEventListener addValueEventListener(ValueEventListener l){ synchronized(db){ db.listeners.put(l,this); } fire(l); return l; }
    public void removeEventListener(ValueEventListener l){ synchronized(db){ db.listeners.remove(l); } }
    /**
     * Returns nothing, unlike Firebase's setValue, which returns a Task<Void> that reports when
     * the write completes.
     */
    @SuppressWarnings("unchecked")
    public void setValue(Object value){ Map<ValueEventListener,DatabaseReference> hit=new HashMap<>(); synchronized(db){ Map<String,Object> m=db.root; String[] keys=path.split("/"); for(int i=0;i<keys.length-1;i++){ Object next=m.get(keys[i]); if(!(next instanceof Map)) m.put(keys[i],next=new HashMap<String,Object>()); m=(Map<String,Object>)next; } m.put(keys[keys.length-1],value); for(Map.Entry<ValueEventListener,DatabaseReference> e:db.listeners.entrySet()){ String a=path+"/", b=e.getValue().path+"/"; if(a.startsWith(b)||b.startsWith(a)) hit.put(e.getKey(),e.getValue()); } } hit.forEach((l,r)->r.fire(l)); }
    void fire(ValueEventListener l){ Object v; synchronized(db){ v=db.root; for(String k:path.split("/")) v=v instanceof Map?((Map<?,?>)v).get(k):null; } DataSnapshot s=new DataSnapshot(v); new Handler(Looper.getMainLooper()).post(()->{ boolean live; synchronized(db){ live=db.listeners.containsKey(l); } if(live) l.onDataChange(s); }); }
}
