/*
 * Builds the app's dark views in code: sizes go through dp, backgrounds through round and states,
 * and text, title and small share one base. root and column frame a page, card groups content, and
 * the bitmap helpers fetch and circle-crop avatars.
 */
package com.mirovel.djrequest;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;

// View helpers and colours shared by every screen; the app builds its views in code.
public class Ui {
    /**
     * Opaque ARGB colours, with 0xFF as the top byte.
     */
    public static final int BG=0xFF0B0B14, CARD2=0xFF1E1E33, PURPLE=0xFF8B5CF6, GREEN=0xFF22C55E;
    /**
     * Converts dp to pixels by display density: at density 1.5, dp(c,15) is 22.5, rounded to 23.
     */
    public static int dp(Context c,int v){ return Math.round(v*c.getResources().getDisplayMetrics().density); }
    /**
     * Looks the platform's status bar height up by name; gives 0 when the resource is not found.
     */
    public static int statusBarHeight(Context c){ int id=c.getResources().getIdentifier("status_bar_height","dimen","android"); return id>0?c.getResources().getDimensionPixelSize(id):0; }
    /**
     * Radius is in pixels, so callers pass dp() values; the stroke is a fixed 3 px.
     */
    public static Drawable round(int fill,int stroke,int radius){ GradientDrawable g=new GradientDrawable(); g.setColor(fill); g.setStroke(3,stroke); g.setCornerRadius(radius); return g; }
    // A control's look in each state: greyed when disabled, darker when pressed, a purple edge when focused.
    static Drawable states(int fill,int stroke,int radius){ StateListDrawable s=new StateListDrawable(); s.addState(new int[]{-android.R.attr.state_enabled},round(0xFF3F3F55,0xFF3F3F55,radius)); s.addState(new int[]{android.R.attr.state_pressed},round(fill>>1&0x7F7F7F|0xFF000000,stroke,radius)); s.addState(new int[]{android.R.attr.state_focused},round(fill,PURPLE,radius)); s.addState(new int[0],round(fill,stroke,radius)); return s; }
    // A full-height column: the scrolling content on top, account bar and bottom nav below it.
    public static LinearLayout screen(Activity a){ LinearLayout l=new LinearLayout(a); l.setOrientation(LinearLayout.VERTICAL); l.setBackgroundColor(BG); return l; }
    /**
     * fillViewport lets short pages stretch to the screen height; the top padding equals the
     * status bar height.
     */
    public static ScrollView root(Activity a){ ScrollView s=new ScrollView(a); s.setBackgroundColor(BG); s.setFillViewport(true); s.setPadding(0,statusBarHeight(a),0,0); return s; }
    /**
     * The padding is in dp on all four sides; column(c,0) has none.
     */
    public static LinearLayout column(Context c,int padding){ LinearLayout l=new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); int p=dp(c,padding); l.setPadding(p,p,p,p); return l; }
    /**
     * Fill and stroke share CARD2, so no border shows. The params assume a LinearLayout parent,
     * giving full width and 8 dp above and below.
     */
    public static LinearLayout card(Context c){ LinearLayout l=column(c,16); l.setBackground(round(CARD2,CARD2,dp(c,18))); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); lp.setMargins(0,dp(c,8),0,dp(c,8)); l.setLayoutParams(lp); return l; }
    /**
     * Base for title and small: 15 sp white text with 3 dp above and below.
     */
    public static TextView text(Context c,String s){ TextView t=new TextView(c); t.setText(s); t.setTextSize(15); t.setTextColor(Color.WHITE); t.setPadding(0,dp(c,3),0,dp(c,3)); return t; }
    public static TextView title(Context c,String s,int size){ TextView t=text(c,s); t.setTextSize(size); t.setTypeface(Typeface.DEFAULT_BOLD); return t; }
    public static TextView small(Context c,String s){ TextView t=text(c,s); t.setTextSize(13); t.setTextColor(Color.LTGRAY); return t; }
    /**
     * Uses states with a BG fill and CARD2 edge, so focus turns the edge purple and pressing
     * darkens the field.
     */
    public static EditText input(Context c,String hint){ EditText e=new EditText(c); e.setHint(hint); e.setSingleLine(true); e.setTextColor(Color.WHITE); e.setHintTextColor(Color.GRAY); e.setBackground(states(BG,CARD2,dp(c,14))); int p=dp(c,12); e.setPadding(p,p,p,p); return e; }
    /**
     * Fill and edge are both the given colour; setAllCaps(false) keeps the label as written.
     */
    public static Button button(Context c,String s,int colour){ Button b=new Button(c); b.setText(s); b.setAllCaps(false); b.setTextColor(Color.WHITE); b.setBackground(states(colour,colour,dp(c,16))); return b; }
    /**
     * The same button, but its edge is green when not focused.
     */
    public static Button neonButton(Context c,String s){ Button b=button(c,s,PURPLE); b.setBackground(states(PURPLE,GREEN,dp(c,16))); return b; }
    /**
     * Needs the UI thread, which is why PaymentMethodActivity's worker posts its toasts through
     * runOnUiThread.
     */
    public static void toast(Context c,String s){ Toast.makeText(c,s,Toast.LENGTH_SHORT).show(); }
    // Round avatar (or the name's initial when there is none) beside the name and e-mail.
    public static View accountBar(Context c,Bitmap avatar,String name,String email){ LinearLayout bar=new LinearLayout(c); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setBackgroundColor(CARD2); int p=dp(c,10); bar.setPadding(p,0,p,0); View pic; if(avatar!=null){ ImageView i=new ImageView(c); i.setImageBitmap(avatar); pic=i; } else { TextView t=title(c,name.isEmpty()?"?":name.substring(0,1).toUpperCase(),18); t.setGravity(Gravity.CENTER); t.setBackground(round(PURPLE,PURPLE,dp(c,21))); pic=t; } bar.addView(pic,new LinearLayout.LayoutParams(dp(c,42),dp(c,42))); LinearLayout who=column(c,0); who.setPadding(p,0,0,0); who.addView(text(c,name)); who.addView(small(c,email)); bar.addView(who); return bar; }
    // One tab for each DJ screen; the wallet is the only one in this app.
    public static View bottomNav(Activity a,String current){ LinearLayout nav=new LinearLayout(a); nav.setBackgroundColor(BG); TextView t=title(a,"Wallet",14); t.setGravity(Gravity.CENTER); t.setTextColor("wallet".equals(current)?PURPLE:Color.LTGRAY); nav.addView(t,new LinearLayout.LayoutParams(0,MATCH_PARENT,1)); return nav; }
    /**
     * The output side is the shorter edge, and the shader is shifted to centre the image. A
     * 300×200 bitmap moves 50 px left into a 200×200 square with a circle of radius 100. Pixels
     * outside the circle stay transparent.
     */
    public static Bitmap circleCrop(Bitmap b){ int s=Math.min(b.getWidth(),b.getHeight()); Bitmap out=Bitmap.createBitmap(s,s,Bitmap.Config.ARGB_8888); BitmapShader sh=new BitmapShader(b,Shader.TileMode.CLAMP,Shader.TileMode.CLAMP); Matrix m=new Matrix(); m.setTranslate((s-b.getWidth())/2f,(s-b.getHeight())/2f); sh.setLocalMatrix(m); Paint p=new Paint(Paint.ANTI_ALIAS_FLAG); p.setShader(sh); new Canvas(out).drawCircle(s/2f,s/2f,s/2f,p); return out; }
    /**
     * Blocks while downloading, so call it off the main thread; decodeStream gives null for data
     * it cannot decode, which becomes an exception naming the URL.
     */
    public static Bitmap downloadBitmap(String url) throws Exception { try(InputStream in=new URL(url).openStream()){ Bitmap b=BitmapFactory.decodeStream(in); if(b==null) throw new Exception("Cannot read image: "+url); return b; } }
}
