/*
 * Starts MainActivity under Robolectric with SerialManager answering from a register file and an
 * UpdateServer serving a folder. It then checks the opening screen and menu, the information
 * values taken from the board and from the server, and that every menu screen comes back after
 * recreation and speaks to the board again. Board traffic is read from board.log(), where the
 * expected sequences show requests prefixed "> " and replies "< ". Start.runUntil returns whether
 * its condition held within the given number of milliseconds.
 */
package ru.dalbedor.dalbedor_c12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import ru.dalbedor.dalbedor_c12.Base.Fragment_Main;
import ru.dalbedor.dalbedor_c12.standin.SerialManager;
import ru.dalbedor.dalbedor_c12.standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startShowsInformationAndOffersEveryScreen() throws Exception {
        // A fresh empty register file is enough here, because only the first screen and the menu
        // are checked.
        SerialManager.install(RuntimeEnvironment.getApplication(), tmp.newFile());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // With no menu click, the container must already hold Fragment_Main.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof Fragment_Main);
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The menu has 13 entries with menuMain first, so adding or removing an item changes this
        // count.
        assertEquals(13, menu.size());
        assertEquals(R.id.menuMain, menu.getItem(0).getItemId());
    }

    @Test
    public void informationShowsBoardAndServerVersions() throws Exception {
        File registers = tmp.newFile();
        // The lines give values at indices 00, 01, 02 and 04 of VERSION 400, which the test
        // expects in SNVal, KeyVal, RevPCBVal and FrimwareMainVal.
        Files.write(registers.toPath(), Arrays.asList("VERSION 400 00 SN-7731", "VERSION 400 01 KEY-42",
                "VERSION 400 02 PCB-3", "VERSION 400 04 1.7"));
        SerialManager board = SerialManager.install(RuntimeEnvironment.getApplication(), registers);
        File json = new File(tmp.getRoot(), "www/updates.example/Software/Version/frimware.json");
        json.getParentFile().mkdirs();
        Files.write(json.toPath(), ("{\"NewVersion\":[{\"AndroidAppNew\":\"2.1\",\"FrimwareMainNew\":\"1.8\","
                + "\"FrimwareDSPNew\":\"1.2\",\"FrimwareWiFiNew\":\"-\",\"FrimwareBluetoothNew\":\"-\","
                + "\"Information\":\"Исправлен эквалайзер\"}]}").getBytes("UTF-8"));

        // Four getParentFile calls climb from Version to www, the folder that holds the host
        // directories.
        try (UpdateServer server = UpdateServer.start(json.getParentFile().getParentFile().getParentFile().getParentFile())) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Waits for both the server's Information text and the board's firmware value, since
            // they arrive separately, for up to 10 s.
            assertTrue(Start.runUntil(() -> text(activity, R.id.MainInformation).equals("Исправлен эквалайзер")
                    && text(activity, R.id.FrimwareMainVal).equals("1.7"), 10000));
            assertEquals("SN-7731", text(activity, R.id.SNVal));
            assertEquals("KEY-42", text(activity, R.id.KeyVal));
            assertEquals("PCB-3", text(activity, R.id.RevPCBVal));
            // FrimwareMainValNew comes from FrimwareMainNew in the JSON and is shown next to the
            // board's 1.7.
            assertEquals("1.8", text(activity, R.id.FrimwareMainValNew));
            // The first three log lines fix the start order: the status request for 400, its READY
            // reply, then the read of index 00.
            assertEquals(Arrays.asList("> STATUS 400", "< 400 / READY", "> GET VERSION 400 00"), board.log().subList(0, 3));

            // AppDownload hands the apk URL to an ACTION_VIEW intent rather than downloading the
            // file; the URL is on the same host as the JSON.
            activity.findViewById(R.id.AppDownload).performClick();
            Intent download = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            assertEquals("http://updates.example/Software/Version/Android/app.apk", download.getDataString());
        }
    }

    @Test
    public void reCreatedScreenStaysAndTalksToTheBoard() throws Exception {
        // sample/registers.txt and sample/updates are resolved against the working directory of
        // the test run.
        SerialManager board = SerialManager.install(RuntimeEnvironment.getApplication(), new File("sample/registers.txt"));
        // menu id, then the first request of the re-created screen
        String[][] screens = {{"menuMain", "> STATUS 400"}, {"menuIstochniki", "> STATUS 123"},
                {"menuOutVol", "> STATUS 122"}, {"menuDelay", "> STATUS 121"}, {"menuEqualizer", "> STATUS 202"},
                {"menuDac", "> STATUS 101"}, {"menuPower", "> STATUS 310"}, {"menuEncoder", "> STATUS 300"},
                {"menuKeyRes", "> STATUS 300"}, {"menuDefaultSave", "> STATUS 410"}, {"menuUpdate", "> STATUS 400"},
                {"menuDfu", "> GET BASEVER 400 00"}};
        try (UpdateServer server = UpdateServer.start(new File("sample/updates"))) {
            for (String[] screen : screens) {
                // Each screen gets a fresh activity, so every recreation starts from the state
                // that one menu click reaches.
                ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
                shadowOf(controller.get()).clickMenuItem(controller.get().getResources()
                        .getIdentifier(screen[0], "id", controller.get().getPackageName()));
                // Lets the screen finish its first exchange before recreation, so the log slice
                // taken later holds only traffic from the re-created screen.
                Start.runUntilQuiet(board, 30000);
                Class<?> shown = controller.get().getFragmentManager().findFragmentById(R.id.container).getClass();

                // The log size before recreation marks where the new traffic starts.
                int before = board.log().size();
                controller.recreate();
                MainActivity activity = controller.get();
                // The re-created activity must show the same fragment class, not fall back to the
                // first screen; the menu id is the failure message.
                assertEquals(screen[0], shown, activity.getFragmentManager().findFragmentById(R.id.container).getClass());
                // The DefaultSave screen is given a DefSave click so that its expected request
                // appears.
                if (screen[0].equals("menuDefaultSave")) {
                    activity.findViewById(R.id.DefSave).performClick();
                }
                // The request only has to appear somewhere in the new slice within 10 s, not as
                // its first line.
                assertTrue(screen[0], Start.runUntil(() -> board.log().subList(before, board.log().size()).contains(screen[1]), 10000));
            }
        }
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
