// The start: runs MainActivity under Robolectric with the stand-ins of stubs/test (the serial
// manager with its board, the update servers, the USB bootloader), opens the screen named in
// -Dscreen (a menu id, e.g. menuIstochniki), waits for its loading, prints the serial traffic
// and saves a screenshot. Run it with the README's start command.
package ru.dalbedor.dalbedor_c12;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import ru.dalbedor.dalbedor_c12.standin.SerialManager;
import ru.dalbedor.dalbedor_c12.standin.ShadowDfuConnection;
import ru.dalbedor.dalbedor_c12.standin.UpdateServer;

/**
 * The qualifiers fix the window at 400×800 dp, so every screenshot has the same size. NATIVE
 * graphics makes view.draw produce real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowDfuConnection.class, qualifiers = "w400dp-h800dp")
public class Start {

    @Test
    public void start() throws Exception {
        SerialManager board = SerialManager.install(RuntimeEnvironment.getApplication(),
                new File(System.getProperty("registers", "sample/registers.txt")));
        // try-with-resources stops the update server after the screenshot is saved.
        try (UpdateServer server = UpdateServer.start(new File(System.getProperty("updates", "sample/updates")))) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            String screen = System.getProperty("screen", "menuMain");
            // getIdentifier returns 0 for a name that is not an id resource.
            shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier(screen, "id", activity.getPackageName()));
            // Waits at most 60 s for the serial traffic to settle.
            runUntilQuiet(board, 60000);
            for (String line : board.log()) {
                System.out.println(line);
            }
            File png = new File(System.getProperty("screenshot", "target/" + screen + ".png"));
            screenshot(activity.getWindow().getDecorView(), png);
            System.out.println("screenshot: " + png.getAbsolutePath());
        }
    }

    /** Runs the main looper until done says so or ms have passed; false on the time-out. */
    public static boolean runUntil(BooleanSupplier done, long ms) throws InterruptedException {
        // This is wall-clock time, not looper time. With ms ≤ 0, done is never asked and the
        // result is false.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // idle() runs everything due on the main looper; background threads keep running
            // during the sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            // The pause lets background threads answer between idles.
            Thread.sleep(10);
        }
        return false;
    }

    /** Runs the main looper until the serial traffic has been quiet for three seconds. */
    public static void runUntilQuiet(SerialManager board, long ms) throws InterruptedException {
        // One-element arrays let the lambda update state. size starts at -1, so the first check
        // always counts as a change and starts the clock.
        final int[] size = {-1};
        final long[] since = {0};
        runUntil(() -> {
            int now = board.log().size();
            if (now != size[0]) {
                size[0] = now;
                since[0] = System.currentTimeMillis();
            }
            // "Quiet" means no new log line for over 3000 ms. The runUntil result is dropped, so a
            // time-out ends silently.
            return System.currentTimeMillis() - since[0] > 3000;
        }, ms);
    }

    public static void screenshot(View view, File png) throws Exception {
        // The view must already be laid out; createBitmap rejects a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
