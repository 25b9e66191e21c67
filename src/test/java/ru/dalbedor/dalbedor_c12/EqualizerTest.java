package ru.dalbedor.dalbedor_c12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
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
import java.util.ArrayList;
import java.util.List;

import ru.dalbedor.dalbedor_c12.Client.Filter.FilterPoint;
import ru.dalbedor.dalbedor_c12.DSP_Fragments.FragmentEqualizer;
import ru.dalbedor.dalbedor_c12.charting.charts.LineChart;
import ru.dalbedor.dalbedor_c12.charting.data.Entry;
import ru.dalbedor.dalbedor_c12.standin.SerialManager;

/** The equalizer against the serial-manager stand-in; edits are read back by a new load. */
@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {
    // boost, Q (IEEE floats), frequency, type, state
    private static final String OFF = "000000003F80000000140000";
    private static final String P1000 = "40C000003F80000003E80001";   // +6 dB, Q 1, 1000 Hz, on
    private static final String P100 = "C0800000400000000064" + "0001";  // -4 dB, Q 2, 100 Hz, on
    private static final String P3000 = "414000003F8000000BB80000";   // +12 dB, Q 1, 3000 Hz, off
    private static final String P10K = "404000003F33333327100001";    // +3 dB, Q 0.7, 10 kHz, on
    // low-pass 5000 Hz BUTTERWORTH order 4 on, high-pass 80 Hz BESSEL order 2 on
    private static final String CROSS = "1388" + "0050" + "0102" + "0402" + "0101" + "0101";

    /**
     * Holds this test's register file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SerialManager board;
    private MainActivity activity;

    @Test
    public void loadsPointsTableAndChartAndEditsLoadBack() throws Exception {
        // Block 202 gets 15 points, 00 to 14, and block 207 gets 11 records, 00 to 10, with CROSS
        // only at 10.
        List<String> regs = new ArrayList<>();
        for (int i = 0; i < 15; i++) {
            // Points 0, 1, 5 and 14 carry the values checked below; every other point is OFF.
            String v = i == 0 ? P1000 : i == 1 ? P100 : i == 5 ? P3000 : i == 14 ? P10K : OFF;
            regs.add(String.format("ANDROID 202 %02d %s", i, v));
            if (i < 11) {
                regs.add(String.format("ANDROID 207 %02d %s", i, i == 10 ? CROSS : OFF));
            }
        }
        File file = tmp.newFile();
        Files.write(file.toPath(), regs);
        board = SerialManager.install(RuntimeEnvironment.getApplication(), file);
        FragmentEqualizer eq = openEqualizer();

        // As the asserts below show, row 1 of a column is the frequency, row 2 the Q, row 3 the
        // boost and child 0 the on/off box.
        assertEquals("10000", column(14, 1));
        assertEquals(1000, eq.mainEQPoints[0].getPointFreq());
        assertEquals(-4f, eq.mainEQPoints[1].getPointBoost(), 0);
        assertEquals("1.0", column(0, 2));
        assertEquals("6.0", column(0, 3));
        assertTrue(((CheckBox) col(0).getChildAt(0)).isChecked());
        assertFalse(((CheckBox) col(5).getChildAt(0)).isChecked());
        // Each curve check allows 0.5 either side, since curveAt returns the sample nearest the
        // frequency rather than an exact value.
        assertEquals(6, curveAt(1000), 0.5);    // the peak at 1 kHz
        assertEquals(-4, curveAt(100), 0.5);    // the cut at 100 Hz
        assertTrue(curveAt(3000) < 3);          // the disabled +12 dB point adds nothing

        // peak editor: the frequency field and the boost slider
        col(0).getChildAt(1).performClick();
        // The editor opens on the looper, so the looper runs briefly before the editor's fields
        // are looked up.
        Start.runUntil(() -> false, 50);
        ((EditText) activity.findViewById(R.id.editFreqPoint)).setText("250");
        ((SeekBar) activity.findViewById(R.id.seekBoost)).setProgress(150);
        Start.runUntil(() -> false, 50);
        // The whole record of point 00 is sent: 41200000 is the float 10.0, the Q keeps 3F800000,
        // 250 Hz appears as 00FA, and the type and state stay 0001.
        assertEquals("> SET ANDROID 202 00 412000003F80000000FA0001", last());
        assertEquals("250", column(0, 1));
        assertEquals(10, curveAt(250), 0.5);

        // crossover editor of channel 1: the low-pass order and frequency slider
        ((Spinner) activity.findViewById(R.id.channelSpnr)).setSelection(1);
        assertTrue(Start.runUntil(() -> "BUTTERWORTH".equals(column(11, 2)), 20000));
        col(11).getChildAt(1).performClick();
        Start.runUntil(() -> false, 50);
        ((Spinner) activity.findViewById(R.id.spinnerOrder)).setSelection(7);
        Start.runUntil(() -> false, 50);
        ((SeekBar) activity.findViewById(R.id.seekFreq)).setProgress(150);
        Start.runUntil(() -> false, 50);
        // Register 10 holds both filters: the low-pass frequency 0x071B, which is 1819, comes
        // first, the 80 Hz high-pass 0050 is unchanged, and the low-pass order byte goes from 04
        // to 08.
        assertEquals("> SET ANDROID 207 10 071B005001020802" + "01010101", last());
        col(11).getChildAt(1).performClick();   // the reopened slider stands where it was left
        Start.runUntil(() -> false, 50);
        assertEquals(150, ((SeekBar) activity.findViewById(R.id.seekFreq)).getProgress());

        FragmentEqualizer again = openEqualizer();
        FilterPoint p0 = again.mainEQPoints[0];
        assertEquals(250, p0.getPointFreq());
        assertEquals(10f, p0.getPointBoost(), 0);
        assertEquals(1f, p0.getPointQ(), 0);
        assertTrue(p0.getPointState());
        ((Spinner) activity.findViewById(R.id.channelSpnr)).setSelection(1);
        // The crossover columns fill only after channel 1 is picked again; 1819 is the low-pass
        // frequency set above.
        assertTrue(Start.runUntil(() -> "1819".equals(column(11, 1)), 20000));
        assertEquals("8", again.channelPoints[11].getCrossoverOrder());
        assertEquals("BUTTERWORTH", again.channelPoints[11].getCrossoverType());
        // Column 10 holds the high-pass filter, which the edits left as it was loaded.
        assertEquals(80, again.channelPoints[10].getPointFreq());
        assertEquals("BESSEL", again.channelPoints[10].getCrossoverType());
        assertEquals("2", again.channelPoints[10].getCrossoverOrder());
    }

    /** A new activity opens the equalizer from the menu and waits until channel 0 is loaded. */
    private FragmentEqualizer openEqualizer() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menuEqualizer);
        // column returns "" until the table exists, so this wait simply polls.
        assertTrue(Start.runUntil(() -> column(14, 1).equals("10000"), 20000));
        return (FragmentEqualizer) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Column i of the point table. */
    private ViewGroup col(int i) {
        ViewGroup filters = (ViewGroup) activity.findViewById(R.id.loutFilters);
        // Walks a fixed nesting under loutFilters, where the first child's first child holds one
        // child per column, so this path must follow the layout.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) filters.getChildAt(0)).getChildAt(0)).getChildAt(i);
    }

    private String column(int i, int row) {
        try {
            // Before the table is built, a missing view or a view of another type throws, and
            // column answers "" so that polling goes on.
            return ((TextView) col(i).getChildAt(row)).getText().toString();
        } catch (RuntimeException notYet) {
            return "";
        }
    }

    /** The EQ curve at the sample nearest to hz. */
    private float curveAt(double hz) {
        LineChart chart = (LineChart) activity.findViewById(R.id.ChartEQCentr);
        Entry best = null;
        for (Entry e : chart.getData().getDataSets().get(0).getEntries()) {
            // The chart's x axis is the base-100 log of the frequency, so 1000 Hz sits at 1.5 and
            // 10 kHz at 2; the closest entry wins, and on a tie the first one is kept.
            if (best == null || Math.abs(e.getX() - Math.log(hz) / Math.log(100)) < Math.abs(best.getX() - Math.log(hz) / Math.log(100))) {
                best = e;
            }
        }
        // Throws when the chart has no entries, because best is still null.
        return best.getY();
    }

    private String last() {
        // Unlike the DSP test's version, this does not idle the looper itself; callers run
        // Start.runUntil first.
        List<String> log = board.log();
        return log.get(log.size() - 1);
    }
}
