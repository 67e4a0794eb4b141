// Stand-in for Firebase Realtime Database: the value at a path when a listener fired (maps for branches).
package com.google.firebase.database;

import java.util.Map;

public class DataSnapshot {
    final Object value;
    DataSnapshot(Object value){ this.value=value; }
    public boolean exists(){ return value!=null; }
    public DataSnapshot child(String name){ return new DataSnapshot(value instanceof Map?((Map<?,?>)value).get(name):null); }
    public Object getValue(){ return value; }
}
