package ru.dalbedor.dalbedor_c12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ru.dalbedor.dalbedor_c12.standin.SerialManager;

/** The DSP and DAC screens, opened from the menu against the serial-manager stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DspScreensTest {
    /**
     * A new folder for each test holds that test's register file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both are replaced by every open call, so each test works on its own board and activity.
     */
    private SerialManager board;
    private MainActivity activity;

    @Test
    public void sourcesLoadBlock123AndDragSendsLevel() throws Exception {
        // Registers 00 to 07 of block 123; the asserts below read 00800000 as 70, 00400000 as 64
        // and 00080000 as 46, so each halving of the value lowers the slider by 6.
        open(R.id.menuIstochniki, points("DSP 123", "00800000", "00400000", "00400000", "00400000",
                "00400000", "00400000", "00400000", "00080000"));
        // The beep slider is fed by the last register, 07, so reaching 46 means the load got to
        // the end.
        assertTrue(Start.runUntil(() -> bar(R.id.BeepSeekBar).getProgress() == 46, 20000));
        assertEquals(70, bar(R.id.DspMasterVolSeecbar).getProgress());
        assertEquals("64", text(R.id.UsbValue));
        // The loading dialog is awaited separately, so this also checks that it closes after the
        // load.
        assertTrue(Start.runUntil(() -> shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed(), 5000));

        // The BluetoothSeekBar maps to register 02 of the block, as the SET below shows.
        drag(R.id.BluetoothSeekBar, 50);
        assertEquals("> SET DSP 123 02 000CCCCD", last());
        assertEquals("000CCCCD", board.get("DSP 123 02"));
    }

    @Test
    public void outputsLoadBlock122WithSpdifInItsOwnLabelAndDragSendsLevel() throws Exception {
        // Thirteen registers, 00 to 12; register 11 holds 00200000, one halving below 00400000,
        // and so reads 58, six below 64.
        open(R.id.menuOutVol, points("DSP 122", "00800000", "00400000", "00400000", "00400000", "00400000",
                "00400000", "00400000", "00400000", "00400000", "00400000", "00400000", "00200000", "00400000"));
        // SPDIF is register 12, the last one loaded, so its reaching 64 ends the wait.
        assertTrue(Start.runUntil(() -> bar(R.id.DSP_VolOutSPDIFseecbar).getProgress() == 64, 30000));
        assertEquals(70, bar(R.id.DSP_VolOut1Seecbar).getProgress());
        assertEquals("58", text(R.id.DSP_VolOut12Value));
        // SPDIF has a label of its own, read separately from the numbered outputs.
        assertEquals("64", text(R.id.DSP_VolOutSPDIFvalue));

        // Output 3 maps to register 02 and sends the same value for 50 as the sources screen does.
        drag(R.id.DSP_VolOut3Seecbar, 50);
        assertEquals("> SET DSP 122 02 000CCCCD", last());
    }

    @Test
    public void delayLoadsBlock121UnitRedrawsLabelsAndDragSendsCount() throws Exception {
        // Delay counts are four hex digits: register 00 is 0x60, which is 96, and register 04 is
        // 0x30, which is 48.
        open(R.id.menuDelay, points("DSP 121", "0060", "0000", "0000", "0000", "0030", "0000",
                "0000", "0000", "0000", "0000", "0000", "0120"));
        // Register 11 feeds channel 12, so progress 0x120, which is 288, marks the end of the
        // load.
        assertTrue(Start.runUntil(() -> bar(R.id.Ch12seekBar).getProgress() == 0x120, 20000));
        ((Spinner) activity.findViewById(R.id.GaugSpinner)).setSelection(2);
        // Spinner item 2 redraws the labels in centimetres; 96 shows as 34cm and 48 as 17cm, the
        // same ratio.
        assertTrue(Start.runUntil(() -> text(R.id.Ch1Val).equals("34cm"), 5000));
        assertEquals("17cm", text(R.id.Ch5Val));

        // 192 is four times 48, so the label shows four times 17cm, which is 68cm, and the count
        // goes out as hex 00C0 to register 04.
        drag(R.id.Ch5seekBar, 192);
        assertEquals("68cm", text(R.id.Ch5Val));
        assertEquals("> SET DSP 121 04 00C0", last());
    }

    @Test
    public void loadStopsAtTheFirstMissingAnswer() throws Exception {
        // Only registers 00 to 04 exist, so the request for 05 gets no answer.
        open(R.id.menuIstochniki, points("DSP 123", "00800000", "00400000", "00400000", "00400000", "00080000"));
        assertTrue(Start.runUntil(() -> board.log().contains("> GET DSP 123 05"), 20000));
        // Runs the looper for 2.5 s, so a loader that carried on past the missing answer would
        // have asked for 06 by now.
        Start.runUntil(() -> false, 2500);
        assertFalse(board.log().contains("> GET DSP 123 06"));
        assertEquals(46, bar(R.id.SpdifSeekBar).getProgress());
    }

    @Test
    public void crossoverLabelsFollowTheirSliders() throws Exception {
        // A prefix with no values gives an empty list, so the board holds no registers and the
        // labels change from the drags alone.
        open(R.id.menuCrossover, points(""));
        drag(R.id.GainLowSeekBar, 7);
        drag(R.id.FreqHighSeekBar, 12);
        assertEquals("7", text(R.id.GainLowValue));
        assertEquals("12", text(R.id.FreqHighValue));
    }

    @Test
    public void dacLoadsBlock101AndSpdifThenDragAndMuteSend() throws Exception {
        // Sixteen registers, 00 to 15, of block 101; points numbers them in decimal, so the last
        // three lines are "DSP 101 13 15", "DSP 101 14 01" and "DSP 101 15 08".
        List<String> regs = points("DSP 101", "00", "00", "64", "00", "00", "00", "00", "00", "00", "00",
                "00", "00", "00", "15", "01", "08");
        // The DAC screen also reads SPDIF from register 12 of the outputs block 122, so that line
        // is added by hand.
        regs.add("DSP 122 12 00400000");
        open(R.id.menuDac, regs);
        // The SPDIF value from block 122 is awaited before the block 101 values are checked.
        assertTrue(Start.runUntil(() -> bar(R.id.DAC_VolOutSpdifSeecbar).getProgress() == 64, 30000));
        assertEquals(42, bar(R.id.DAC_VolOut2Seecbar).getProgress());
        assertEquals(69, bar(R.id.DAC_VolOut12Seecbar).getProgress());
        assertFalse(((Switch) activity.findViewById(R.id.MasterMut)).isChecked());
        assertFalse(((Switch) activity.findViewById(R.id.VolOut1Mut)).isChecked());
        assertTrue(((Switch) activity.findViewById(R.id.VolOut2Mut)).isChecked());
        assertFalse(((Switch) activity.findViewById(R.id.VolOut12Mut)).isChecked());
        // Loading writes nothing back: both registers still hold the values from the file.
        assertEquals("00", board.get("DSP 101 12"));
        assertEquals("00400000", board.get("DSP 122 12"));

        drag(R.id.DAC_VolOut2Seecbar, 0);
        // Dragging the slider to 0 sends FF to register 02.
        assertEquals("> SET DSP 101 02 FF", last());
        activity.findViewById(R.id.VolOut3Mut).performClick();
        // Register 14 held 01; clicking output 3's mute sends 05, that value with 0x04 added.
        assertEquals("> SET DSP 101 14 05", last());
        drag(R.id.DAC_VolOutSpdifSeecbar, 50);
        // The DAC SPDIF slider writes to register 12 of block 122, with the same value the outputs
        // screen sends for 50.
        assertEquals("> SET DSP 122 12 000CCCCD", last());
    }

    /**
     * Each call installs a new board from the given lines and builds a new activity, so nothing
     * carries over from an earlier open.
     */
    private void open(int menuId, List<String> registers) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), registers);
        board = SerialManager.install(RuntimeEnvironment.getApplication(), file);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the information screen's first exchange, before the user picks the screen
        Start.runUntil(() -> board.log().contains("< 400 / READY"), 10000);
        shadowOf(activity).clickMenuItem(menuId);
        // Lets the looper run for 50 ms so the chosen screen is attached before the test reads its
        // views.
        Start.runUntil(() -> false, 50);
    }

    /** Register lines "prefix 00 v0", "prefix 01 v1", … */
    private static List<String> points(String prefix, String... values) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            // %02d pads the index in decimal, so index 3 becomes "03" and index 12 stays "12".
            lines.add(String.format("%s %02d %s", prefix, i, values[i]));
        }
        return lines;
    }

    /** A drag as the touch does it: start tracking, move, stop tracking. */
    private void drag(int id, int progress) throws Exception {
        SeekBar bar = bar(id);
        // The screen in the container must implement the listener, or this cast fails.
        SeekBar.OnSeekBarChangeListener screen = (SeekBar.OnSeekBarChangeListener)
                activity.getFragmentManager().findFragmentById(R.id.container);
        screen.onStartTrackingTouch(bar);
        // Set from code between the start and stop calls, as a finger would move it; the tests
        // read the SET right after the stop call.
        bar.setProgress(progress);
        screen.onStopTrackingTouch(bar);
    }

    /** The last request the board got, after the main looper has delivered what is sent. */
    private String last() {
        // Without this idle, a send still queued on the main looper would not yet be in the log.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> log = board.log();
        // Throws when the log is empty.
        return log.get(log.size() - 1);
    }

    private SeekBar bar(int id) {
        return (SeekBar) activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
