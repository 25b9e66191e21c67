/*
 * Drives the DFU and Update screens of MainActivity with SerialManager on an empty register file,
 * UpdateServer over a www folder, and ShadowDfuConnection as the USB DFU connection. setUp
 * publishes an update list, a version file and a DfuSe image at host-and-path locations under www,
 * so the screens' requests find them. Each test opens a screen through the options menu and
 * reaches the file dialogs through the screen's child fragments. It then waits on status text, on
 * the board log, or on the memory held by ShadowDfuConnection.
 */
package ru.dalbedor.dalbedor_c12.STM32_Fragments.DFU;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.rustamg.filedialogs.FileDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import ru.dalbedor.dalbedor_c12.MainActivity;
import ru.dalbedor.dalbedor_c12.R;
import ru.dalbedor.dalbedor_c12.Start;
import ru.dalbedor.dalbedor_c12.standin.SerialManager;
import ru.dalbedor.dalbedor_c12.standin.ShadowDfuConnection;
import ru.dalbedor.dalbedor_c12.standin.UpdateServer;

/** The DFU screen and the Update screen with the bootloader and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDfuConnection.class)
public class DfuScreensTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SerialManager board;
    private UpdateServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        board = SerialManager.install(RuntimeEnvironment.getApplication(), tmp.newFile());
        // update.json lists one firmware entry whose URL points at the image put below, so the
        // list and the download share one server.
        put("firmware.example/Software/Version/update.json", ("{\"NewVersion\":[{\"Version\":\"C12 1.8\","
                + "\"URL\":\"http://firmware.example/Software/C12/c12_18.dfu\",\"Crc32\":\"0\","
                + "\"Information\":\"Новый эквалайзер\"}]}").getBytes("UTF-8"));
        put("updates.example/Software/Version/frimware.json", ("{\"NewVersion\":[{\"AndroidAppNew\":\"2.1\",\"FrimwareMainNew\":\"1.8\","
                + "\"FrimwareDSPNew\":\"1.2\",\"FrimwareWiFiNew\":\"-\",\"FrimwareBluetoothNew\":\"-\","
                + "\"Information\":\"-\"}]}").getBytes("UTF-8"));
        // 3000 zero bytes at 0x08000000; the download test rebuilds the same bytes with the same
        // call and compares them.
        put("firmware.example/Software/C12/c12_18.dfu", DfuTest.dfuFile(0x08000000, new byte[3000]));
        server = UpdateServer.start(new File(tmp.getRoot(), "www"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Closed after each test so the next one starts a fresh server.
        server.close();
    }

    private void put(String path, byte[] content) throws Exception {
        File file = new File(tmp.getRoot(), "www/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    /**
     * The condition never holds, so runUntil just spends 300 ms letting the newly opened screen do
     * its first work.
     */
    private Fragment open(int menuId) throws Exception {
        shadowOf(activity).clickMenuItem(menuId);
        Start.runUntil(() -> false, 300);
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search in child order that returns the first view of the requested type, or null
     * if none is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The click opens a FileDialog, taken as the first child fragment of the screen; the 100 ms
     * wait lets the fragment be added first.
     */
    private FileDialog dialog(Fragment screen, int button) throws Exception {
        activity.findViewById(button).performClick();
        Start.runUntil(() -> false, 100);
        return (FileDialog) screen.getChildFragmentManager().getFragments().get(0);
    }

    @Test
    public void flashWritesTheChosenFileIntoTheBoard() throws Exception {
        byte[] image = new byte[5000];
        // Random content, so a write that drops or misplaces bytes cannot pass by matching zeros.
        new Random().nextBytes(image);
        // The file is written to the root of external storage, where the file dialog is expected
        // to list it by name.
        Files.write(new File(Environment.getExternalStorageDirectory(), "c12.dfu").toPath(), DfuTest.dfuFile(0x08000000, image));
        Fragment screen = open(R.id.menuDfu);

        ListView files = find(dialog(screen, R.id.BtnChooseFile).getView(), ListView.class);
        // Clicks the list entry named c12.dfu; the clicked view is passed as null.
        for (int i = 0; i < files.getCount(); i++) {
            if (files.getItemAtPosition(i).equals("c12.dfu")) files.performItemClick(null, i, i);
        }
        assertEquals("c12.dfu", text(R.id.TextChooseFile));
        // Choosing the file runs the DfuSe check at once, so the name and the checked message
        // appear before any flashing.
        assertTrue(text(R.id.status).contains("Файл прошивки проверен"));

        activity.findViewById(R.id.BtnDfuFlash).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Allows up to 30 s for the whole flash; the current status text is the failure message.
        assertTrue(text(R.id.status), Start.runUntil(() -> text(R.id.status).contains("Успешное обновление."), 30000));
        // The board must have been told to enter DFU mode during the flash.
        assertTrue(board.log().contains("> SET DFU MODE"));
        assertTrue(text(R.id.status).contains("Прошивка записана"));
        // Memory read back from the shadow at the element address must match the random image byte
        // for byte.
        assertArrayEquals(image, ShadowDfuConnection.read(0x08000000, image.length));
    }

    @Test
    public void firmwareListComesFromTheServerAndTheChosenOneDownloads() throws Exception {
        Fragment screen = open(R.id.menuDfu);
        // The spinner fills once the server answers update.json; its one entry shows the Version
        // text, and Information goes to WhatsNewVal.
        assertTrue(Start.runUntil(() -> ((Spinner) activity.findViewById(R.id.NetSpinner)).getCount() == 1, 10000));
        assertEquals("C12 1.8", ((Spinner) activity.findViewById(R.id.NetSpinner)).getSelectedItem().toString());
        assertEquals("Новый эквалайзер", text(R.id.WhatsNewVal));

        View save = dialog(screen, R.id.BtnNetDownload).getView();
        // The name is typed without an extension and the file lands as saved.dfu in external
        // storage.
        find(save, EditText.class).setText("saved");
        find(save, Button.class).performClick();
        File saved = new File(Environment.getExternalStorageDirectory(), "saved.dfu");
        assertTrue(Start.runUntil(() -> text(R.id.status).contains("Прошивка сохранена"), 10000));
        // The saved file must equal the served image byte for byte.
        assertArrayEquals(DfuTest.dfuFile(0x08000000, new byte[3000]), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void updateScreenShowsServerVersionAndJoinsTheBootloader() throws Exception {
        open(R.id.menuUpdate);
        // NewFrimware shows FrimwareMainNew from frimware.json.
        assertTrue(Start.runUntil(() -> text(R.id.NewFrimware).equals("1.8"), 10000));

        activity.findViewById(R.id.flashMode).performClick();
        // After flashMode the board has been sent SET DFU MODE, and statusDfu names the device by
        // the VID and PID also written in the DfuSe suffix.
        assertTrue(Start.runUntil(() -> text(R.id.statusDfu).contains("VID 0483 PID DF11"), 10000));
        assertTrue(board.log().contains("> SET DFU MODE"));
    }
}
