/*
 * Sends HTTP requests to BASE_URL plus a path and returns the whole body as a string; post first
 * writes the map as a URL-encoded form, and both calls share open and read.
 */
package com.mirovel.djrequest;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;

// Talks to the DJRequest backend's PHP endpoints; answers are JSON bodies.
public class ApiClient {
    // The backend's base URL: the stand-in on this machine (stubs/backend); tests point it at theirs.
    public static String BASE_URL="http://localhost:8080/";
    public static String get(String path) throws Exception { return read(open(path)); }
    /**
     * Pairs join in map order, e.g. {q: "a b"} gives q=a+b; setDoOutput makes the request a POST.
     */
    public static String post(String path,Map<String,String> form) throws Exception { StringBuilder b=new StringBuilder(); for(Map.Entry<String,String> e:form.entrySet()) b.append(b.length()>0?"&":"").append(URLEncoder.encode(e.getKey(),"UTF-8")).append('=').append(URLEncoder.encode(e.getValue(),"UTF-8")); HttpURLConnection c=open(path); c.setDoOutput(true); c.setRequestProperty("Content-Type","application/x-www-form-urlencoded"); c.getOutputStream().write(b.toString().getBytes("UTF-8")); return read(c); }
    /**
     * BASE_URL and path are joined as they stand, so BASE_URL keeps its trailing slash.
     */
    static HttpURLConnection open(String path) throws Exception { HttpURLConnection c=(HttpURLConnection)new URL(BASE_URL+path).openConnection(); c.setConnectTimeout(15000); c.setReadTimeout(20000); return c; }
    /**
     * Codes of 400 and up return the error body instead of throwing; no body at all throws "HTTP
     * <code>", and an empty one gives "".
     */
    static String read(HttpURLConnection c) throws Exception { InputStream in=c.getResponseCode()<400?c.getInputStream():c.getErrorStream(); if(in==null) throw new Exception("HTTP "+c.getResponseCode()); try(Scanner s=new Scanner(in,"UTF-8").useDelimiter("\\A")){ return s.hasNext()?s.next():""; } }
}
