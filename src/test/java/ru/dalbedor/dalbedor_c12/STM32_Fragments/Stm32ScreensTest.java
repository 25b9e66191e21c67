/*
 * Opens the power, encoder, resistive-key and default-save screens from MainActivity's menu, with
 * SerialManager loaded from the given register lines. Each test checks what the screen shows from
 * those lines and which commands it sends for each action. open builds a fresh board, server and
 * activity, and @After closes that server. The screens' AsyncTask field mt is polled through done
 * until it is FINISHED. sent, tail and last read request lines from board.log() and drop any line
 * containing " 400", so those requests never take a place in tail.
 */
package ru.dalbedor.dalbedor_c12.STM32_Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import ru.dalbedor.dalbedor_c12.MainActivity;
import ru.dalbedor.dalbedor_c12.R;
import ru.dalbedor.dalbedor_c12.Start;
import ru.dalbedor.dalbedor_c12.standin.SerialManager;
import ru.dalbedor.dalbedor_c12.standin.UpdateServer;

/** Power, encoders and buttons, resistive keys, defaults and saving, from the menu against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Stm32ScreensTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SerialManager board;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private UpdateServer server;

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void powerLoadsSettingsThenSwitchSaveAndDefaultSend() throws Exception {
        // Lines read "SETTINGS register index value"; the power screen is given 310 indices 0 to
        // 10 and 311 indices 0 to 6.
        Fragment_Power f = open(R.id.menuPower, "SETTINGS 310 0 1", "SETTINGS 310 1 0", "SETTINGS 310 2 0",
                "SETTINGS 310 3 1", "SETTINGS 310 4 1", "SETTINGS 310 5 2", "SETTINGS 310 6 1", "SETTINGS 310 7 1",
                "SETTINGS 310 8 1", "SETTINGS 310 9 0", "SETTINGS 310 10 1", "SETTINGS 311 0 3", "SETTINGS 311 1 20",
                "SETTINGS 311 2 6", "SETTINGS 311 3 15", "SETTINGS 311 4 10", "SETTINGS 311 5 12", "SETTINGS 311 6 8");
        // Loading counts as finished once mt reaches FINISHED, within 20 s.
        assertTrue(Start.runUntil(() -> done(() -> f.mt), 20000));
        // SleepSwitch follows SETTINGS 310 7 and WakeUpPauseSwith follows 310 1, as the click
        // below and the short-load test show.
        assertTrue(sw(R.id.SleepSwitch).isChecked());
        assertFalse(sw(R.id.WakeUpPauseSwith).isChecked());
        assertTrue(sw(R.id.OledLCDSwith).isChecked());
        assertEquals(2, ((Spinner) activity.findViewById(R.id.Usb3Spinner)).getSelectedItemPosition());
        assertEquals(20, ((SeekBar) activity.findViewById(R.id.WakeUpPlaySeec)).getProgress());
        assertEquals("60сек", text(R.id.SleepVal));
        // Filling the views only reads, so no SET command may be sent while loading.
        assertTrue(sent().stream().noneMatch(l -> l.startsWith("> SET")));

        // A switch click sends its SET at once and the board stores the new value, with no save
        // step.
        sw(R.id.SleepSwitch).performClick();
        assertEquals("> SET SETTINGS 310 7 0", last());
        assertEquals("0", board.get("SETTINGS 310 7"));

        // Save runs as mt again: a STATUS 310 request, then the write command for 310.
        activity.findViewById(R.id.buttonSave).performClick();
        assertTrue(Start.runUntil(() -> done(() -> f.mt), 10000));
        assertEquals(Arrays.asList("> STATUS 310", "> SET WRITE SETTINGS 310"), tail(2));

        activity.findViewById(R.id.buttonDefault).performClick();
        // Default needs confirmation; after DEFAULT 310 the screen reads the board again, and
        // WakeUpPauseSwith now shows checked where it was unchecked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Start.runUntil(() -> done(() -> f.mt), 10000));
        assertTrue(sent().contains("> SET DEFAULT 310"));
        assertTrue(sw(R.id.WakeUpPauseSwith).isChecked());
    }

    @Test
    public void powerLoadStopsAtTheFirstMissingAnswer() throws Exception {
        // Only indices 0, 1 and 7 exist, so loading stops at index 2: that GET is the last
        // request, index 7 is never read, and SleepSwitch stays off.
        Fragment_Power f = open(R.id.menuPower, "SETTINGS 310 0 1", "SETTINGS 310 1 1", "SETTINGS 310 7 1");
        assertTrue(Start.runUntil(() -> done(() -> f.mt), 20000));
        assertEquals("> GET SETTINGS 310 2", last());
        assertTrue(sw(R.id.WakeUpPauseSwith).isChecked());
        assertFalse(sw(R.id.SleepSwitch).isChecked());
    }

    @Test
    public void encoderTableFiltersRowsAndButtonDialogSendsRow() throws Exception {
        // Channel rows carry a value, a deviation and an action; the 305 line holds the ten fields
        // of a button row.
        Fragments_Encoder f = open(R.id.menuEncoder, "RESBUT 301 0 0250 025 001", "RESBUT 301 1 0270 025 001",
                "RESBUT 301 2 0900 030 002", "RESBUT 302 0 0260 020 005", "RESBUT 305 0 1 0 5 7 8 40 20 0 0 0");
        assertTrue(Start.runUntil(() -> done(() -> f.mt), 20000));
        // rows gives columns 0 and 1 of each row, joined by a space.
        LinearLayout table = activity.findViewById(R.id.linTableTable);
        // 270 lies within 250 +/- 25 of the same channel and is dropped; 260 on 302 is kept; empty rows get none
        assertEquals(Arrays.asList("Канал-1 250", "Канал-1 900", "Канал-2 260", "Энкодер-2 Кнопка 1"),
                rows(table));
        // Column 3 of the button row shows its action as text.
        assertEquals("Воспроизведение / пауза", cell(table, 3, 3));

        ((LinearLayout) table.getChildAt(3)).getChildAt(1).performClick();
        // Clicking column 1 of row 3 selects that row, and btnButtonCfg then opens its dialog
        // under the tag "Settings".
        activity.findViewById(R.id.btnButtonCfg).performClick();
        Start.runUntil(() -> false, 300);
        // After a switch to landscape, the dialog found by tag must still show the row's sixth
        // field, 40, on SeecTimerDelay.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("Settings");
        assertEquals(40, ((SeekBar) dialog.getDialog().findViewById(R.id.SeecTimerDelay)).getProgress());
        ((Spinner) dialog.getDialog().findViewById(R.id.Action1)).setSelection(7);
        // Changing Action1 sends the register and all ten fields at once, with the third field
        // changed from 5 to 7; the board stores them under index 0.
        assertEquals("> SET RESBUT 305 1 0 7 7 8 40 20 0 0 0", last());
        assertEquals("1 0 7 7 8 40 20 0 0 0", board.get("RESBUT 305 0"));
        dialog.getDialog().findViewById(R.id.ButtonClose).performClick();
        Start.runUntil(() -> false, 100);
        // Closing the dialog rewrites the row's action cell.
        assertEquals("Без звука", cell(table, 3, 3));

        ((LinearLayout) table.getChildAt(0)).getChildAt(1).performClick();
        // Row 0 is channel 301 with value 250; the dialog's default keeps 250 and deviation 25 and
        // fills the remaining fields.
        activity.findViewById(R.id.btnButtonCfg).performClick();
        Start.runUntil(() -> false, 300);
        dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("Settings");
        dialog.getDialog().findViewById(R.id.ButtinDefault).performClick();
        assertEquals("> SET RESBUT 301 250 25 0 0 0 25 20 0 0 0", last());
        dialog.getDialog().findViewById(R.id.ButtonClose).performClick();

        // Reset all asks for confirmation, then sends STATUS 300 followed by DEFAULT for each
        // register from 301 to 307, in order.
        activity.findViewById(R.id.btnButtonResetAll).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Start.runUntil(() -> done(() -> f.mt), 10000));
        assertEquals(Arrays.asList("> STATUS 300", "> SET DEFAULT 301", "> SET DEFAULT 302", "> SET DEFAULT 303",
                "> SET DEFAULT 304", "> SET DEFAULT 305", "> SET DEFAULT 306", "> SET DEFAULT 307"), tail(8));
    }

    @Test
    public void keyResLoadsRowsAndSavesPaddedRow() throws Exception {
        // Key rows store value, deviation and action zero-padded to 4, 3 and 3 digits.
        Fragment_KeyRes f = open(R.id.menuKeyRes, "RESBUT 301 0 0025 007 003", "RESBUT 302 0 1800 030 005");
        assertTrue(Start.runUntil(() -> done(() -> f.mt), 20000));
        LinearLayout table = activity.findViewById(R.id.linTableTable);
        // The table drops the padding, so 0025 shows as 25.
        assertEquals(Arrays.asList("Канал 1 25", "Канал 2 1800"), rows(table));
        assertEquals("Следующий трек", cell(table, 0, 3));
        // After pause and resume the screen loads again and rebuilds the table instead of adding
        // to it, so it still has two rows.
        controller.pause().resume();
        assertTrue(Start.runUntil(() -> done(() -> f.mt), 20000));
        assertEquals(Arrays.asList("Канал 1 25", "Канал 2 1800"), rows(table));

        ((LinearLayout) table.getChildAt(0)).getChildAt(0).performClick();
        // Clicking row 0 fills the editor with that row's value.
        assertEquals("25", ((EditText) activity.findViewById(R.id.value)).getText().toString());
        ((EditText) activity.findViewById(R.id.deviation)).setText("9");
        ((Spinner) activity.findViewById(R.id.actSpnr)).setSelection(12);
        activity.findViewById(R.id.btnSaveButtonCfg).performClick();
        // Save pads the fields again (9 becomes 009, 12 becomes 012); the row index is not in the
        // command, and the board stores the row under RESBUT 301 0.
        assertEquals("> SET RESBUT 301 0025 009 012", last());
        assertEquals("0025 009 012", board.get("RESBUT 301 0"));
        // The table cell changes to the new action without a reload.
        assertEquals("Ответить на звонок", cell(table, 0, 3));
    }

    @Test
    public void defaultSaveRunsTheChosenGroupCommandByCommand() throws Exception {
        // No register lines: this screen's commands need no stored values.
        Fragment_DefaultSave f = open(R.id.menuDefaultSave);
        Spinner groups = activity.findViewById(R.id.defSpinner);
        // Positions are indices into the spinner's groups; the 100 ms wait lets the selection take
        // effect before the click.
        groups.setSelection(10);
        Start.runUntil(() -> false, 100);
        activity.findViewById(R.id.DefSave).performClick();
        assertTrue(Start.runUntil(() -> done(() -> f.mt), 20000));
        // DefSave sends STATUS 410, each default in the group, then a write for each register in
        // the same order.
        assertEquals(Arrays.asList("> STATUS 410", "> SET DSP 107 DEFAULT", "> SET ANDROID 207 DEFAULT",
                "> SET WRITE SETTINGS 107", "> SET WRITE SETTINGS 207"), tail(5));

        groups.setSelection(23);
        Start.runUntil(() -> false, 100);
        // For group 23, Def sends STATUS 410 and then the single default, with no write after it.
        activity.findViewById(R.id.Def).performClick();
        assertTrue(Start.runUntil(() -> done(() -> f.mt), 20000));
        assertEquals(Arrays.asList("> STATUS 410", "> SET DSP 121 DEFAULT"), tail(2));
    }

    /**
     * Writes the register lines, installs a fresh board and server, builds the activity, clicks
     * the menu and idles the looper. It returns the container fragment cast to the caller's type,
     * so a wrong type fails with ClassCastException at the assignment.
     */
    @SuppressWarnings("unchecked")
    private <T> T open(int menuId, String... registers) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), Arrays.asList(registers));
        board = SerialManager.install(RuntimeEnvironment.getApplication(), file);
        server = UpdateServer.start(tmp.newFolder());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(activity).clickMenuItem(menuId);
        shadowOf(Looper.getMainLooper()).idle();
        return (T) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    private static boolean done(Supplier<AsyncTask<?, ?, ?>> task) {
        // False while mt is still null, so a task that has not been created yet never counts as
        // finished.
        return task.get() != null && task.get().getStatus() == AsyncTask.Status.FINISHED;
    }

    private List<String> sent() {
        // Idling first makes sure posted sends are in the log before it is filtered.
        shadowOf(Looper.getMainLooper()).idle();
        return board.log().stream().filter(l -> l.startsWith("> ") && !l.contains(" 400")).collect(Collectors.toList());
    }

    private List<String> tail(int n) {
        List<String> s = sent();
        // Copies the last n request lines; the subList call throws if fewer than n have been sent.
        return new ArrayList<>(s.subList(s.size() - n, s.size()));
    }

    private String last() {
        return tail(1).get(0);
    }

    private Switch sw(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String cell(LinearLayout table, int row, int col) {
        // Row index first, then column index, within the table's LinearLayout rows.
        return ((TextView) ((LinearLayout) table.getChildAt(row)).getChildAt(col)).getText().toString();
    }

    private static List<String> rows(LinearLayout table) {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            r.add(cell(table, i, 0) + " " + cell(table, i, 1));
        }
        return r;
    }
}
