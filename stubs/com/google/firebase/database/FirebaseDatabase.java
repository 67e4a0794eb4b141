// Stand-in for Firebase Realtime Database (its Android SDK is not served here): one in-memory tree per database URL.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {
    static final Map<String,FirebaseDatabase> all=new HashMap<>();
    final Map<String,Object> root=new HashMap<>();
    final Map<ValueEventListener,DatabaseReference> listeners=new HashMap<>();
    public static synchronized FirebaseDatabase getInstance(String url){ return all.computeIfAbsent(url,u->new FirebaseDatabase()); }
    public DatabaseReference getReference(String path){ return new DatabaseReference(this,path); }
}
