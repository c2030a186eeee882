/*
 * Asserts nothing. It builds MainActivity through create, start, resume and visible, and runs the
 * main looper for three simulated seconds. It then renders the board view into an ARGB bitmap,
 * saves it as PNG and prints the file's absolute path.
 */
package org.evnedex.memory;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/** The start: does the Android host's part under Robolectric, then draws the board into target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The bitmap takes the board's laid-out size; a zero width or height makes createBitmap
        // throw.
        Bitmap screen = Bitmap.createBitmap(activity.board.getWidth(), activity.board.getHeight(), Bitmap.Config.ARGB_8888);
        activity.board.draw(new Canvas(screen));
        File file = new File("target/screen.png");
        // The target folder must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream(file)) { screen.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println(file.getAbsolutePath());
    }
}
