/*
 * Turns an incoming link into a DJ identity and hands off to the guest request screen. onCreate
 * reads the intent's URI, extractToken pulls a token from it, and clean reduces that token to
 * letters, digits, underscores and hyphens. resolve then asks the server for the DJ on a
 * background thread and, back on the UI thread, starts GuestRequestActivity with the returned id
 * and name. Every path ends in finish, so this activity never stays on screen.
 */
package com.mirovel.djrequest;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.net.URLEncoder;

import org.json.JSONObject;

public class DeepLinkActivity extends Activity {
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        if (data == null) { Ui.toast(this, "No DJ link found"); finish(); return; }
        String token = extractToken(data);
        if (token == null || token.isEmpty()) {
            Ui.toast(this, "Invalid DJ link: " + data.toString());
            finish();
            return;
        }
        resolve(token);
    }

    /**
     * Tries three sources in order and returns the first hit: the dj query parameter, then the
     * host of a djrequest-scheme URI unless it is "open", then the last path segment of 3 to 80
     * token characters other than open.php. For example, the path /x/abc123 yields abc123. Returns
     * null when nothing matches.
     */
    String extractToken(Uri data) {
        // Web link structure: .../open.php?dj=TOKEN
        String q = data.getQueryParameter("dj");
        if (q != null && q.length() > 0) return clean(q);

        // Custom scheme fallback: djrequest://open?dj=TOKEN or djrequest://TOKEN
        if ("djrequest".equalsIgnoreCase(data.getScheme())) {
            String host = data.getHost();
            if (host != null && !host.equalsIgnoreCase("open") && host.length() > 0) return clean(host);
        }

        // Fallback: /path/TOKEN or /some/open.php with token after it.
        String path = data.getPath();
        // A length above 1 skips a bare "/" path; the empty first element that split produces for
        // a leading slash fails the pattern and is passed over.
        if (path != null && path.length() > 1) {
            String[] parts = path.split("/");
            for (int i = parts.length - 1; i >= 0; i--) {
                String p = parts[i];
                if (p == null) continue;
                if (p.matches("[a-zA-Z0-9_-]{3,80}") && !p.equals("open.php")) return clean(p);
            }
        }
        return null;
    }

    /**
     * Trims, drops one leading slash and deletes every character outside letters, digits,
     * underscore and hyphen, so " ab.c " becomes "abc". The result can be empty, which onCreate
     * reports as an invalid link.
     */
    String clean(String token) {
        if (token == null) return null;
        String t = token.trim();
        if (t.startsWith("/")) t = t.substring(1);
        return t.replaceAll("[^a-zA-Z0-9_-]", "");
    }

    /**
     * The network call runs off the main thread, and each outcome hops back through runOnUiThread
     * because toasts, startActivity and finish act on the activity.
     */
    void resolve(final String token) {
        Ui.toast(this, "Opening DJ: " + token);
        new Thread(() -> {
            try {
                // The token is URL-encoded as UTF-8 before it is appended to the query string.
                String resp = ApiClient.get("get_dj_by_token.php?token=" + URLEncoder.encode(token, "UTF-8"));
                JSONObject json = new JSONObject(resp);
                if (json.getBoolean("success")) {
                    JSONObject dj = json.getJSONObject("data");
                    runOnUiThread(() -> {
                        try {
                            Intent i = new Intent(DeepLinkActivity.this, GuestRequestActivity.class);
                            i.putExtra("dj_id", dj.getInt("dj_id"));
                            i.putExtra("dj_name", dj.getString("username"));
                            startActivity(i);
                        } catch (Exception e) { Ui.toast(DeepLinkActivity.this, e.getMessage()); }
                        finish();
                    });
                } else runOnUiThread(() -> { Ui.toast(DeepLinkActivity.this, json.optString("message", "DJ not found")); finish(); });
            } catch (Exception e) {
                runOnUiThread(() -> { Ui.toast(DeepLinkActivity.this, "Open link error: " + e.getMessage()); finish(); });
            }
        }).start();
    }
}
