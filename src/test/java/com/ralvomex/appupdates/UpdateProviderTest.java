/*
 * Goes through ContentResolver, so the provider is reached by its authority. The test writes
 * random bytes where openFile looks and reads them back byte for byte. It then checks the MIME
 * type, that write access fails and that another path is refused.
 */
package com.ralvomex.appupdates;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class UpdateProviderTest {
    @Test public void servesTheVerifiedFileReadOnly() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getCacheDir(), "updates"); dir.mkdirs();
        // Random(1) is seeded, so the 100 000 bytes are the same on every run.
        byte[] apk = new byte[100_000]; new java.util.Random(1).nextBytes(apk);
        Files.write(new File(dir, "verified.apk").toPath(), apk);
        ContentResolver resolver = app.getContentResolver();
        Uri uri = Uri.parse("content://org.evnedex.memory.updates/verified.apk");
        try (InputStream in = resolver.openInputStream(uri)) { assertArrayEquals(apk, in.readAllBytes()); }
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
        assertThrows(java.io.FileNotFoundException.class, () -> resolver.openOutputStream(uri));
        // Any path other than /verified.apk is refused, whether or not such a file exists.
        assertThrows(java.io.FileNotFoundException.class, () -> resolver.openInputStream(Uri.parse("content://org.evnedex.memory.updates/download-1.part")));
    }
}
