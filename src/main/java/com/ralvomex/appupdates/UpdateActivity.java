/*
 * Downloads the update package described by the JSON manifest in the intent, verifies it and,
 * after the user taps install, hands it to the system installer. onCreate builds the screen and
 * starts download on a background thread. download checks the address, size, length, SHA-256
 * digest, package name, version and signing certificate, then renames the file to verified.apk and
 * sets verified, which enables the button. install acts only after that point, and onDestroy sets
 * the cancelled flag that the download loop polls.
 */
package com.ralvomex.appupdates;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

public final class UpdateActivity extends Activity {
    /**
     * Written by onDestroy on the main thread and read by the download thread, hence volatile.
     */
    private volatile boolean cancelled = false;
    private TextView status;
    private Button install;
    private File apk;
    /**
     * Set only after every check in download passes; install does nothing while it is false.
     */
    private boolean verified = false;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 80, 32, 32);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xfffff8e0);
        status = new TextView(this);
        status.setTextSize(20);
        status.setText("Update wird heruntergeladen …");
        status.setGravity(Gravity.CENTER);
        root.addView(status);
        install = new Button(this);
        install.setText("Update installieren");
        install.setEnabled(false);
        install.setOnClickListener(v -> install());
        root.addView(install);
        Button back = new Button(this);
        back.setText("Zurück zur App");
        back.setOnClickListener(v -> finish());
        root.addView(back);
        setContentView(root);
        // Network work runs off the main thread, and results come back through runOnUiThread.
        new Thread(this::download, "app-update-download").start();
    }

    private void download() {
        // Declared outside the try so the finally can delete the temp file on any failure; after a
        // successful rename it no longer exists and nothing is removed.
        File partial = null;
        try {
            // A missing extra or malformed JSON throws here and lands in the catch, so the screen
            // shows the error instead of crashing.
            JSONObject manifest = new JSONObject(getIntent().getStringExtra("manifest"));
            String pkg = getPackageName();
            String url = manifest.getString("apkUrl");
            if (!UpdatePolicy.validUrl(url, pkg)) throw new IOException("Ungültige Download-Adresse");
            File dir = new File(getCacheDir(), "updates");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Kein Speicherplatz");
            partial = File.createTempFile("download-", ".part", dir);
            MessageDigest hash = MessageDigest.getInstance("SHA-256");
            HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(15_000);
            // With redirects off, a 3xx answer fails the 200 check, so the bytes come only from
            // the address validUrl accepted.
            conn.setInstanceFollowRedirects(false);
            try {
                if (conn.getResponseCode() != 200) throw new IOException("Download nicht verfügbar");
                long bytes = 0;
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                    byte[] buf = new byte[32768]; int n;
                    while ((n = in.read(buf)) != -1) {
                        // Polled only between reads, so a read that is already blocking can run up
                        // to the 15 s read timeout before cancellation takes effect.
                        if (cancelled) throw new IOException("Abgebrochen");
                        bytes += n;
                        // The limit is 104,857,600 bytes and is checked before writing, so the
                        // chunk that crosses it never reaches the file.
                        if (bytes > 100L * 1024 * 1024) throw new IOException("Update ist zu groß");
                        hash.update(buf, 0, n); out.write(buf, 0, n);
                    }
                }
                // The byte count must equal the manifest exactly; a connection that drops early
                // ends the loop normally and is caught here as a short count.
                if (bytes != manifest.getLong("bytes")) throw new IOException("Download unvollständig");
            } finally { conn.disconnect(); }
            // The digest covers exactly the bytes written, and the comparison ignores case, so
            // uppercase hex in the manifest still matches.
            if (!hex(hash.digest()).equalsIgnoreCase(manifest.getString("sha256"))) throw new IOException("Prüfsumme stimmt nicht");
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(partial.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            // The archive must parse, carry this app's package name, have the manifest's version
            // code and pass newer against the installed version.
            if (archive == null || !pkg.equals(archive.packageName) || archive.versionCode != manifest.getLong("versionCode")
                || !UpdatePolicy.newer(installed.versionCode, archive.versionCode)) throw new IOException("Update passt nicht zu dieser App");
            // Both sides must have exactly one signature and the two must be equal; packages with
            // several signers are refused.
            if (archive.signatures == null || installed.signatures == null || archive.signatures.length != 1
                || installed.signatures.length != 1 || !archive.signatures[0].equals(installed.signatures[0]))
                throw new IOException("Signatur stimmt nicht");
            apk = new File(dir, "verified.apk");
            // renameTo is not guaranteed to replace an existing file, so an earlier verified.apk
            // is deleted first.
            if (apk.exists() && !apk.delete()) throw new IOException("Update-Datei belegt");
            if (!partial.renameTo(apk)) throw new IOException("Update konnte nicht gespeichert werden");
            verified = true;
            // Views may only be touched on the main thread, and the check skips the update once
            // the screen is closing.
            runOnUiThread(() -> {
                if (!isFinishing() && !isDestroyed()) {
                    status.setText("Update geprüft und bereit. Android fragt anschließend nach der Installation.");
                    install.setEnabled(true);
                }
            });
        } catch (Exception e) {
            // A null message becomes the text "null" rather than failing.
            String text = String.valueOf(e.getMessage());
            runOnUiThread(() -> {
                if (!isFinishing() && !isDestroyed()) status.setText(
                        "Update nicht installiert.\n" + text + "\nDie bisherige App bleibt nutzbar.");
            });
        } finally { if (partial != null && partial.exists()) partial.delete(); }
    }

    private void install() {
        if (!verified || apk == null) return;
        // From API 26 the user must allow this app to install packages; without that permission
        // the dialog sends them to the settings page and returns, so a second tap is needed.
        if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(this)
                    .setTitle("Android-Freigabe erforderlich")
                    .setMessage("Erlaube dieser App einmalig das Installieren von Updates. Kehre danach hierher zurück und tippe erneut auf Installieren.")
                    .setPositiveButton("Einstellungen öffnen", (d,w)->startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName()))))
                    .setNegativeButton("Abbrechen", null).show();
            return;
        }
        try {
            // Content URI of this app's update provider.
            Uri uri = Uri.parse("content://" + getPackageName() + ".updates/verified.apk");
            // The installer activity is granted read access to the URI, and any failure to start
            // it is reported in the status text.
            startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception e) {
            status.setText("Android-Installation konnte nicht geöffnet werden. Bitte den Kiosk-Modus verlassen und erneut versuchen.");
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, e.g. -1 gives "ff" and 10 gives "0a", so a
     * 32-byte SHA-256 yields 64 characters.
     */
    private static String hex(byte[] source) {
        StringBuilder out = new StringBuilder();
        for (byte b : source) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }

    /**
     * Sets the flag before the parent teardown so the download loop stops at its next read.
     */
    @Override protected void onDestroy() { cancelled = true; super.onDestroy(); }
}
