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
        SerialManager.install(RuntimeEnvironment.getApplication(), tmp.newFile());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof Fragment_Main);
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals(13, menu.size());
        assertEquals(R.id.menuMain, menu.getItem(0).getItemId());
    }

    @Test
    public void informationShowsBoardAndServerVersions() throws Exception {
        File registers = tmp.newFile();
        Files.write(registers.toPath(), Arrays.asList("VERSION 400 00 SN-7731", "VERSION 400 01 KEY-42",
                "VERSION 400 02 PCB-3", "VERSION 400 04 1.7"));
        SerialManager board = SerialManager.install(RuntimeEnvironment.getApplication(), registers);
        File json = new File(tmp.getRoot(), "www/updates.example/Software/Version/frimware.json");
        json.getParentFile().mkdirs();
        Files.write(json.toPath(), ("{\"NewVersion\":[{\"AndroidAppNew\":\"2.1\",\"FrimwareMainNew\":\"1.8\","
                + "\"FrimwareDSPNew\":\"1.2\",\"FrimwareWiFiNew\":\"-\",\"FrimwareBluetoothNew\":\"-\","
                + "\"Information\":\"Исправлен эквалайзер\"}]}").getBytes("UTF-8"));

        try (UpdateServer server = UpdateServer.start(json.getParentFile().getParentFile().getParentFile().getParentFile())) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertTrue(Start.runUntil(() -> text(activity, R.id.MainInformation).equals("Исправлен эквалайзер")
                    && text(activity, R.id.FrimwareMainVal).equals("1.7"), 10000));
            assertEquals("SN-7731", text(activity, R.id.SNVal));
            assertEquals("KEY-42", text(activity, R.id.KeyVal));
            assertEquals("PCB-3", text(activity, R.id.RevPCBVal));
            assertEquals("1.8", text(activity, R.id.FrimwareMainValNew));
            assertEquals(Arrays.asList("> STATUS 400", "< 400 / READY", "> GET VERSION 400 00"), board.log().subList(0, 3));

            activity.findViewById(R.id.AppDownload).performClick();
            Intent download = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            assertEquals("http://updates.example/Software/Version/Android/app.apk", download.getDataString());
        }
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
