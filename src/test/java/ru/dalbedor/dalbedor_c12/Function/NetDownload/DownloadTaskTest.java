/*
 * Runs DownloadTask against an UpdateServer that serves a temporary folder, then checks the saved
 * file, the status text and the button, both for a file that exists and for one that does not.
 * Each test gets its own server from the @Before method, closed again in @After. finish waits for
 * the background result, then runs what the task posted to the main looper, before the views are
 * read.
 */
package ru.dalbedor.dalbedor_c12.Function.NetDownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import ru.dalbedor.dalbedor_c12.standin.UpdateServer;

/**
 * Downloads through the update-server stand-in, as the DFU screen starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private UpdateServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    private final TextView status = new TextView(context);
    private final Button button = new Button(context);

    @Before
    public void startServer() throws Exception {
        File firmware = new File(tmp.getRoot(), "site/firmware.example/Software/C12/fw.dfu");
        firmware.getParentFile().mkdirs();
        // The content is 20000 zero bytes, compared byte for byte after the download.
        Files.write(firmware.toPath(), new byte[20000]);
        server = UpdateServer.start(new File(tmp.getRoot(), "site"));
    }

    @After
    public void stopServer() {
        server.close();
    }

    private void finish(DownloadTask task) throws Exception {
        // The task is never executed in this test, so constructing it must already start it and
        // disable the button.
        assertFalse(button.isEnabled());
        // Waits at most 10 s for the background work; if it takes longer, get throws
        // TimeoutException and the test fails.
        task.get(10, TimeUnit.SECONDS);
        // Idling the main looper runs the callbacks the task posted, so the status text and the
        // button hold their final state only after this line.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadsTheFileAndReportsIt() throws Exception {
        File target = new File(tmp.getRoot(), "saved.dfu");
        finish(new DownloadTask(context, status, button, "http://firmware.example/Software/C12/fw.dfu", target.getPath()));

        assertArrayEquals(new byte[20000], Files.readAllBytes(target.toPath()));
        assertTrue(status.getText().toString(), status.getText().toString().contains("Прошивка сохранена"));
        assertTrue(button.isEnabled());
        assertEquals("Скачать", button.getText().toString());
    }

    @Test
    public void aMissingFileIsReportedAndNothingIsSaved() throws Exception {
        File target = new File(tmp.getRoot(), "missing.dfu");
        finish(new DownloadTask(context, status, button, "http://firmware.example/Software/C12/none.dfu", target.getPath()));

        // A failed request must leave no file at the target path, not even an empty one.
        assertFalse(target.exists());
        assertTrue(status.getText().toString(), status.getText().toString().contains("Ошибка скачивания"));
        // The button is enabled again after a failure as well as after success.
        assertTrue(button.isEnabled());
    }
}
