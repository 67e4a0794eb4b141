/*
 * Shows a checkout page, passed in as an intent extra, in an embedded WebView with a progress bar
 * and a status line, and closes once a return to the app is detected. Every page start, page
 * finish and navigation request passes through detectReturn(), which looks for return or success
 * markers in the URL. The first match sets finishedPayment and starts checkPaymentThenClose(),
 * which polls the request status before finishing. handleUrl() keeps http and https pages in the
 * WebView and hands other schemes to an external app. build() must run before any URL is loaded,
 * because it creates the views the callbacks write to.
 */
package com.mirovel.djrequest;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

public class XenditCheckoutActivity extends Activity {
    String checkoutUrl;
    int requestId;
    WebView webView;
    ProgressBar progress;
    TextView status;
    /**
     * Latches to true on the first detected return, so polling starts only once even though
     * several callbacks see the same URL.
     */
    boolean finishedPayment=false;
    /**
     * Created while the activity is constructed on the main thread, so the delayed finish posted
     * through it runs on the UI thread.
     */
    Handler handler=new Handler();

    @Override
    public void onCreate(Bundle b){
        super.onCreate(b);
        checkoutUrl=getIntent().getStringExtra("checkout_url");
        // Defaults to 0 when absent, which makes checkPaymentThenClose() skip polling and simply
        // close after a delay.
        requestId=getIntent().getIntExtra("request_id",0);
        build();
        // With a missing or blank URL, the screen stays open showing the message and nothing is
        // loaded.
        if(checkoutUrl==null || checkoutUrl.trim().isEmpty()){
            status.setText("Missing payment URL.");
            return;
        }
        webView.loadUrl(checkoutUrl);
    }

    void build(){
        LinearLayout root=new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Ui.BG);
        // The status bar height is added to the top padding so the header sits below the status
        // bar.
        root.setPadding(Ui.dp(this,10),Ui.statusBarHeight(this)+Ui.dp(this,8),Ui.dp(this,10),Ui.dp(this,10));

        LinearLayout top=new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        Button close=Ui.button(this,"Close",Ui.CARD2);
        close.setOnClickListener(v->finish());
        // The title has zero width and weight 1, so it fills the space the fixed 100dp close
        // button leaves.
        top.addView(Ui.title(this,"Secure Checkout",20),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        top.addView(close,new LinearLayout.LayoutParams(Ui.dp(this,100),WRAP_CONTENT));
        root.addView(top);

        status=Ui.small(this,"Opening payment securely inside DJRequest...");
        root.addView(status);

        progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgress(0);
        root.addView(progress,new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,4)));

        webView=new WebView(this);
        webView.setBackgroundColor(Ui.BG);
        WebSettings s=webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view,int newProgress){
                progress.setProgress(newProgress);
                // The bar is hidden once a page reports 100% and shown again when the next load
                // starts.
                progress.setVisibility(newProgress>=100?View.GONE:View.VISIBLE);
            }
        });
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view,String url,Bitmap favicon){
                super.onPageStarted(view,url,favicon);
                status.setText("Processing payment...");
                // The URL is checked at page start as well as at finish so a return page is caught
                // early; the finishedPayment latch prevents a second poll.
                detectReturn(url);
            }
            @Override
            public void onPageFinished(WebView view,String url){
                super.onPageFinished(view,url);
                detectReturn(url);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){
                // Both overloads route through handleUrl(), so older and newer platform versions
                // treat navigation the same way.
                return handleUrl(request.getUrl().toString());
            }
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view,String url){
                return handleUrl(url);
            }
        });
        root.addView(webView,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        setContentView(root);
    }

    // Non-http schemes (payment app deep links) are handed to an external app.
    boolean handleUrl(String url){
        // Returning false lets the WebView load the URL itself, and true means it was handled
        // here. A detected return URL is still loaded in the WebView while polling runs.
        if(url==null) return false;
        if(detectReturn(url)) return false;
        Uri uri=Uri.parse(url);
        String scheme=uri.getScheme();
        if(scheme==null) return false;
        if(scheme.equals("http") || scheme.equals("https")) return false;
        try{
            Intent i=new Intent(Intent.ACTION_VIEW,uri);
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(i);
            status.setText("Complete the approval, then return to DJRequest.");
        }catch(Exception e){
            Ui.toast(this,"Payment app is not installed or cannot be opened.");
        }
        // Returns true even when no app could open the link, so the WebView never tries to load a
        // non-web scheme itself.
        return true;
    }

    boolean detectReturn(String url){
        if(url==null) return false;
        String u=url.toLowerCase();
        // Matching is by substring on the lowercased URL, so any of these markers anywhere in it,
        // including the query, counts as a return.
        if(u.contains("payment_return.php") || u.contains("payment_success") || u.contains("status=paid") || u.contains("success")){
            if(!finishedPayment){
                finishedPayment=true;
                status.setText("Payment submitted. Checking status...");
                checkPaymentThenClose();
            }
            // Later matches also return true without starting another poll.
            return true;
        }
        return false;
    }

    void checkPaymentThenClose(){
        // Without a request id there is nothing to poll, so the screen closes after 1.8 seconds,
        // leaving the status message visible briefly.
        if(requestId<=0){
            handler.postDelayed(()->finish(),1800);
            return;
        }
        new Thread(()->{
            try{
                // Makes six checks, each followed by a 1.6 s pause, so the wait is up to about 9.6
                // s plus request time before closing anyway.
                for(int i=0;i<6;i++){
                    // The current-time parameter gives each poll a different URL, so repeated
                    // checks are not served the same cached reply.
                    String raw=ApiClient.get("get_request_status.php?request_id="+requestId+"&_="+System.currentTimeMillis());
                    JSONObject root=new JSONObject(raw);
                    JSONObject j=root.optJSONObject("request");
                    // The record is accepted under either request or data. If neither is present,
                    // both statuses are empty and the loop keeps waiting.
                    if(j==null)j=root.optJSONObject("data");
                    String status=j==null?"":j.optString("request_status","");
                    String payment=j==null?"":j.optString("payment_status","");
                    // Polling ends as soon as either field equals exactly PAID; the comparison is
                    // case-sensitive.
                    if("PAID".equals(status)||"PAID".equals(payment)){
                        runOnUiThread(()->{Ui.toast(this,"Payment successful.");finish();});
                        return;
                    }
                    Thread.sleep(1600);
                }
                runOnUiThread(()->{Ui.toast(this,"Payment submitted. Status will update shortly.");finish();});
            }catch(Exception e){
                runOnUiThread(()->{Ui.toast(this,"Payment submitted. Status will update shortly.");finish();});
            }
        }).start();
    }

    @Override
    public void onBackPressed(){
        // Back first steps back through the checkout pages and leaves the screen only when there
        // is no page history left.
        if(webView!=null&&webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }
}
