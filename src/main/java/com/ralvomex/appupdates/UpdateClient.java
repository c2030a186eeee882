/*
 * Fetches this app's JSON manifest from the update server on a background thread, checks it and,
 * if it offers a suitable newer build, shows a dialog on the main thread. Accepting leads to pin,
 * which opens UpdateActivity with the manifest text only once the matching number is entered. The
 * static fields are shared by all callers in the process.
 */
package com.ralvomex.appupdates;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Checks the update server for a newer build of the calling app, at most once
 * every 5 s, and offers it behind a parent PIN. A failed or unsuitable check
 * changes nothing.
 */
public final class UpdateClient {
    /**
     * Read and written under the class lock, both in check and in the worker's finally block.
     */
    private static boolean checking = false;
    /**
     * prompted holds the last version code a dialog was shown for, so the same version is offered
     * once per process; lastCheck is in elapsedRealtime milliseconds.
     */
    private static long prompted = 0, lastCheck = 0;

    public static synchronized void check(Activity activity) {
        // The 5 s window counts from the start of the previous check, and a check still running
        // blocks new ones however long it takes.
        if (checking || SystemClock.elapsedRealtime() - lastCheck < 5000) return;
        checking = true;
        lastCheck = SystemClock.elapsedRealtime();
        new Thread(() -> {
            try {
                URL url = new URL(UpdatePolicy.BASE + "/api/v1/apps/" + activity.getPackageName() + ".json");
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setInstanceFollowRedirects(false);
                conn.setRequestProperty("Cache-Control", "no-cache");
                try {
                    // Any non-200 answer, redirects included, ends the check silently, and the
                    // outer finally still clears checking.
                    if (conn.getResponseCode() != 200) return;
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    try (InputStream input = conn.getInputStream()) {
                        byte[] buffer = new byte[4096];
                        for (int n; (n = input.read(buffer)) != -1;) {
                            // Caps the manifest at 65,536 bytes; a body of exactly that size is
                            // still accepted.
                            if (output.size() + n > 65536) throw new IOException("manifest too large");
                            output.write(buffer, 0, n);
                        }
                    }
                    JSONObject manifest = new JSONObject(output.toString("UTF-8"));
                    long remote = manifest.getLong("versionCode");
                    long current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                    // All conditions must hold, and a missing key throws JSONException, which the
                    // outer catch logs.
                    if (activity.getPackageName().equals(manifest.getString("packageName"))
                            && UpdatePolicy.newer(current, remote)
                            && UpdatePolicy.validUrl(manifest.getString("apkUrl"), activity.getPackageName())
                            && manifest.getString("sha256").matches("[a-fA-F0-9]{64}")
                            && manifest.getInt("minSdk") <= Build.VERSION.SDK_INT) {
                        activity.runOnUiThread(() -> {
                            // The activity may have closed while the request ran.
                            if (activity.isFinishing() || activity.isDestroyed() || prompted == remote) return;
                            prompted = remote;
                            new AlertDialog.Builder(activity)
                                    .setTitle("Update verfügbar")
                                    .setMessage("Version " + manifest.optString("versionName") + " ist verfügbar.\n\nDas Spiel funktioniert auch ohne Update weiter.")
                                    .setPositiveButton("Eltern: aktualisieren", (d,w)->pin(activity, manifest.toString()))
                                    .setNegativeButton("Später", null).show();
                        });
                    }
                } finally { conn.disconnect(); }
            } catch (Exception ignored) {
                // Offline/private/malformed: the installed app keeps working.
                Log.i("AppUpdate", "Update-Prüfung nicht verfügbar");
            } finally { synchronized (UpdateClient.class) { checking = false; } }
        }, "app-update-check").start();
    }

    private static void pin(Activity activity, String manifest) {
        EditText code = new EditText(activity);
        code.setHint("Eltern-PIN");
        code.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Update freigeben")
                .setView(code)
                .setPositiveButton("Weiter", null)
                .setNegativeButton("Abbrechen", null).create();
        // Replacing the button's listener after show keeps the dialog open on a wrong PIN instead
        // of letting the default handler dismiss it.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if ("1992".equals(code.getText().toString())) {
                dialog.dismiss();
                // The manifest travels as JSON text and is parsed again in UpdateActivity.
                activity.startActivity(new Intent(activity, UpdateActivity.class).putExtra("manifest", manifest));
            } else {
                code.setError("PIN stimmt nicht");
            }
        }));
        dialog.show();
    }
}
