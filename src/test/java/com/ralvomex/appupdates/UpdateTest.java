/*
 * Runs the update flow under Robolectric, from MainActivity's offer and PIN through
 * UpdateActivity's download and checks to the installer intent. A local HTTPS server is started
 * before each test, and the manifest it serves is also read from disk so a test can alter one
 * field. download() gives the installed package the certificate from sign.p12 as its signature
 * before starting UpdateActivity.
 */
package com.ralvomex.appupdates;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.evnedex.memory.MainActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import updateserver.UpdateServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The update check, download, checks and install against the update server's stand-in in stubs/, which updates.example points at. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowIncrementalManager.class)
public class UpdateTest {
    /**
     * start keeps the server in a static field and returns at once if it already runs, so this
     * starts it only once per JVM.
     */
    @Before public void server() throws Exception { UpdateServer.start(Paths.get("stubs")); }

    static String manifest() throws Exception { return new String(Files.readAllBytes(Paths.get("stubs/www/api/v1/apps/org.evnedex.memory.json")), "UTF-8"); }

    /** Lets the main looper run until the background work has posted what the test waits for. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 20 s. Each round idles the paused main looper so that
        // results posted from background threads run on the test thread.
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }
    /**
     * Gives null until a dialog has been shown, so await can poll before the offer appears.
     */
    static CharSequence title() { return dialog() == null ? null : shadowOf(dialog()).getTitle(); }

    @Test public void resumeOffersTheUpdateBehindTheParentsPin() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The offer appears only after background work has posted it, so the test waits for its
        // title.
        await(() -> "Update verfügbar".equals(title()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle();
        AlertDialog pin = dialog(); assertEquals("Update freigeben", title());
        EditText code = (EditText) shadowOf(pin).getView();
        code.setText("1234"); pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A wrong PIN keeps the dialog open and sets an error on the field; 1992 then starts
        // UpdateActivity.
        assertTrue(pin.isShowing()); assertEquals("PIN stimmt nicht", code.getError());
        code.setText("1992"); pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), started.getComponent().getClassName());
        // The manifest travels as a JSON string extra, and its versionCode, 19, is the candidate
        // offered.
        assertEquals(19, new JSONObject(started.getStringExtra("manifest")).getInt("versionCode"));
    }

    static UpdateActivity download(String manifest) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/sign.p12")) { keys.load(in, "stand-in".toCharArray()); }
        shadowOf(pm).getInternalMutablePackageInfo("org.evnedex.memory").signatures =
                new Signature[]{new Signature(keys.getCertificate("sign").getEncoded())};
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class,
                new Intent().putExtra("manifest", manifest)).setup().get();
        // Returns once the status no longer begins with the downloading text, whether the download
        // ended ready or failed.
        await(() -> !status(activity).startsWith("Update wird heruntergeladen"));
        return activity;
    }
    /**
     * The content view is a LinearLayout with the status TextView at index 0 and the install
     * Button at 1; these helpers depend on that order.
     */
    static LinearLayout root(UpdateActivity activity) { return (LinearLayout) shadowOf(activity).getContentView(); }
    static String status(UpdateActivity activity) { return ((TextView) root(activity).getChildAt(0)).getText().toString(); }
    static Button install(UpdateActivity activity) { return (Button) root(activity).getChildAt(1); }

    @Test public void verifiedDownloadAsksForTheInstallPermissionThenHandsTheProviderUriToTheInstaller() throws Exception {
        UpdateActivity activity = download(manifest());
        assertTrue(status(activity), status(activity).startsWith("Update geprüft und bereit"));
        assertTrue(install(activity).isEnabled());
        install(activity).performClick();
        // Without permission to request package installs, the click only shows a dialog and starts
        // nothing.
        assertEquals("Android-Freigabe erforderlich", title());
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        install(activity).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The installer gets UpdateProvider's URI, the APK MIME type and a read grant, not a file
        // path.
        assertEquals("content://org.evnedex.memory.updates/verified.apk", view.getDataString());
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test public void aWrongChecksumIsShownAndNothingCanBeInstalled() throws Exception {
        // Only sha256 is changed, so the failure can come from the checksum alone.
        UpdateActivity activity = download(new JSONObject(manifest()).put("sha256", "00".repeat(32)).toString());
        assertEquals("Update nicht installiert.\nPrüfsumme stimmt nicht\nDie bisherige App bleibt nutzbar.", status(activity));
        assertFalse(install(activity).isEnabled());
    }
}
