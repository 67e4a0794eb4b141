// Stand-in for the DJRequest backend (its PHP endpoints can't be had here): a small HTTP server on this machine, in memory,
// DJs seeded from stubs/djs.csv. It also serves a plain stand-in for Xendit's checkout page; a payment stays unpaid until
// update_request_status.php (the DJ's dashboard and Xendit's webhook in the real system) marks it PAID.
// Status changes go to request_updates/request_N of the Firebase stand-in, so live listeners fire.
package backend;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend {
    final HttpServer server; public final String url;
    final Map<String,Map<String,Object>> djs=new HashMap<>(), requests=new HashMap<>();
    final DatabaseReference updates=FirebaseDatabase.getInstance("https://live-updates-db.example").getReference("request_updates");

    public static Backend start(int port) throws IOException { return new Backend(port); }
    Backend(int port) throws IOException {
        List<String> seed=Files.readAllLines(Paths.get("stubs/djs.csv"));
        for(String line:seed.subList(1,seed.size())){ String[] f=line.split(",",-1); djs.put(f[0],map("id",Integer.parseInt(f[0]),"username",f[1],"email",f[2],"token",f[3],"profile_picture",f[4],"available",0.0,"pending",0.0,"paid_out",0.0)); }
        // No executor is set: the server answers one exchange at a time, so the in-memory state needs no lock.
        server=HttpServer.create(new InetSocketAddress("localhost",port),0); url="http://localhost:"+server.getAddress().getPort()+"/";
        updates.setValue(null); server.createContext("/",this::serve); server.start();
    }
    public void stop(){ server.stop(0); }
    public static void main(String[] args) throws IOException { System.out.println("DJRequest backend stand-in at "+start(args.length>0?Integer.parseInt(args[0]):8080).url); }

    void serve(HttpExchange ex) throws IOException {
        String name=ex.getRequestURI().getPath().substring(1), raw=ex.getRequestURI().getRawQuery(); Map<String,String> q=new HashMap<>();
        for(String p:((raw==null?"":raw)+"&"+new String(ex.getRequestBody().readAllBytes(),UTF_8)).split("&")){ int i=p.indexOf('='); if(i>0) q.put(URLDecoder.decode(p.substring(0,i),UTF_8),URLDecoder.decode(p.substring(i+1),UTF_8)); }
        Object body=name.matches("uploads/[\\w-]+\\.png")?Files.readAllBytes(Paths.get("stubs",name)):handle(name,q);
        byte[] b=body instanceof byte[]?(byte[])body:(body instanceof String?(String)body:json(body)).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type",body instanceof byte[]?"image/png":body instanceof String?"text/html; charset=utf-8":"application/json");
        ex.sendResponseHeaders(200,b.length); try(OutputStream out=ex.getResponseBody()){ out.write(b); }
    }

    Object handle(String name,Map<String,String> q){
        Map<String,Object> dj=djs.get(q.get("dj_id")), r=requests.get(q.get("request_id"));
        switch(name){
            case "get_dj_by_token.php": for(Map<String,Object> d:djs.values()) if(d.get("token").equals(q.get("token"))) return ok("DJ found",map("dj_id",d.get("id"),"username",d.get("username"))); return fail("DJ not found");
            case "create_song_request.php": { if(dj==null) return fail("DJ not found"); String song=q.getOrDefault("song_title","").trim(); if(song.isEmpty()) return fail("Please enter a song title."); double tip; try{ tip=Double.parseDouble(q.getOrDefault("tip_amount","0")); }catch(NumberFormatException e){ tip=0; } if(!(tip>0)) return fail("Tip amount must be more than 0.");
                int id=requests.size()+1; requests.put(""+id,map("id",id,"dj_id",dj.get("id"),"song_title",song,"requester_name",q.getOrDefault("requester_name",""),"tip_amount",money(tip),"request_status","PENDING_DJ_APPROVAL","payment_status","UNPAID")); return ok("Request sent.",map("request_id",id)); }
            case "get_request_status.php": return r==null?fail("Request not found"):ok("OK",r);
            case "create_payment.php": if(r==null) return fail("Request not found"); if(!"ACCEPTED_BY_DJ".equals(r.get("request_status"))) return fail("The DJ has not accepted this request.");
                return ok("Checkout created",map("checkout_url",url+"xendit_checkout.php?request_id="+r.get("id")));
            case "xendit_checkout.php": return r==null?"<p>Unknown payment.</p>":"<html><body><h2>Xendit checkout (stand-in)</h2><p>Request #"+r.get("id")+": ₱"+r.get("tip_amount")+"</p><p>Payment: "+r.get("payment_status")+"</p></body></html>";
            case "update_request_status.php": { if(r==null) return fail("Request not found"); String rs=q.getOrDefault("request_status",(String)r.get("request_status")), ps=q.getOrDefault("payment_status",(String)r.get("payment_status"));
                if("PAID".equals(ps)&&!"PAID".equals(r.get("payment_status"))){ Map<String,Object> to=djs.get(""+r.get("dj_id")); to.put("available",(double)to.get("available")+Double.parseDouble((String)r.get("tip_amount"))); }
                r.put("request_status",rs); r.put("payment_status",ps);
                updates.child("request_"+r.get("id")).setValue(map("request_status",rs,"payment_status",ps));
                return ok("Status updated",r); }
            case "get_dj_profile.php": { if(dj==null) return fail("DJ not found"); String picture=(String)dj.get("profile_picture");
                return ok("OK",map("username",dj.get("username"),"email",dj.get("email"),"profile_picture",picture.isEmpty()?"":url+picture,"balance",map("available_balance",money((double)dj.get("available")),"pending_payout",money((double)dj.get("pending")),"total_paid_out",money((double)dj.get("paid_out"))))); }
            case "get_payout_account.php": return dj==null?fail("DJ not found"):ok("OK",map("has_account",dj.get("payout")!=null,"account",dj.get("payout")));
            case "save_payout_account.php": { if(dj==null) return fail("DJ not found"); String method=q.getOrDefault("payout_method",""), account=q.getOrDefault("account_name","").trim(), number=q.getOrDefault("account_number","").trim(), bank=q.getOrDefault("bank_name","").trim();
                if(!method.matches("GCASH|MAYA|BANK")) return fail("Payout method must be GCASH, MAYA or BANK."); if(account.isEmpty()) return fail("Please enter the account name."); if(number.isEmpty()) return fail("Please enter the account number."); if(method.equals("BANK")&&bank.isEmpty()) return fail("Please enter the bank name.");
                dj.put("payout",map("payout_method",method,"account_name",account,"account_number",number,"bank_name",method.equals("BANK")?bank:"")); return ok("Payout details saved.",null); }
            case "request_cashout.php": { if(dj==null) return fail("DJ not found"); double available=(double)dj.get("available"); if(available<1000) return fail("Minimum cashout is ₱1,000.");
                dj.put("available",0.0); dj.put("pending",(double)dj.get("pending")+available); return ok("Cashout of ₱"+money(available)+" requested.",null); }
        }
        return fail("Unknown endpoint: "+name);
    }

    static String money(double v){ return String.format(Locale.US,"%.2f",v); }
    static Map<String,Object> map(Object... kv){ Map<String,Object> m=new LinkedHashMap<>(); for(int i=0;i<kv.length;i+=2) m.put((String)kv[i],kv[i+1]); return m; }
    static Map<String,Object> ok(String message,Object data){ Map<String,Object> m=map("success",true,"message",message); m.put("data",data); return m; }
    static Map<String,Object> fail(String message){ return map("success",false,"message",message); }
    static String json(Object o){
        if(o instanceof Map){ StringBuilder b=new StringBuilder("{"); for(Map.Entry<?,?> e:((Map<?,?>)o).entrySet()) b.append(b.length()>1?",":"").append(json(""+e.getKey())).append(':').append(json(e.getValue())); return b.append('}').toString(); }
        if(o instanceof String){ StringBuilder b=new StringBuilder("\""); for(char c:((String)o).toCharArray()) b.append(c=='"'||c=='\\'?"\\"+c:c<32?String.format("\\u%04x",(int)c):""+c); return b.append('"').toString(); }
        return String.valueOf(o);
    }
}
