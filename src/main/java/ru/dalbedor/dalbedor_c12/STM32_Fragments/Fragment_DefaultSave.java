/*
 * Resets or stores groups of settings on a connected device by sending text commands through a
 * Transmitter, one at a time, each waiting for any incoming message before the next one goes out.
 * A spinner picks which group to act on, and three buttons pick whether to send default commands,
 * write commands, or both in that order. Each press starts a new LoadTask, whose background thread
 * sends a status query and then the chosen commands. Replies arrive through getReadyMessage and
 * getMessage, which raise a shared atomic flag that the task polls and clears. A non-cancelable
 * progress dialog stays up until the task ends.
 */
package ru.dalbedor.dalbedor_c12.STM32_Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.support.v7.app.AppCompatActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.dalbedor.dalbedor_c12.Client.ClientFragment;
import ru.dalbedor.dalbedor_c12.Client.Transmitter;
import ru.dalbedor.dalbedor_c12.R;

/**
 * Holds the state the background task reads: the chosen action in DefSaveSelect, the spinner index
 * in PointSelect, the reply flag and the transmitter. LoadTask is a non-static inner class, so it
 * reads these fields of the fragment instance that created it directly instead of receiving them
 * as parameters. It reads DefSaveSelect and PointSelect when it reaches each branch, not once at
 * start. While the dialog is up it covers the spinner and buttons, so the user cannot change
 * either field during a run.
 */
public class Fragment_DefaultSave extends ClientFragment {

    /**
     * Block numbers that isListenThisBlock accepts as this fragment's own. 410 is also the block
     * the task queries with sendGetStatusMessage before any command, and 411 is the only other
     * entry. The array is static, so every instance shares it. isListenThisBlock scans it
     * linearly, so adding a number here is enough for the check to accept that block.
     */
    private static final Integer[] listenBlocks = new Integer[]{410, 411};
    /**
     * Holds the most recent task. Each button press replaces it with a fresh LoadTask, because an
     * AsyncTask instance can be executed only once. Overwriting the field does not cancel an
     * earlier task. The non-cancelable dialog covers the buttons until onPostExecute dismisses it,
     * so a second press can only come after the previous run has ended.
     */
    Fragment_DefaultSave.LoadTask mt;

    private View DefaultSave;
    private Spinner DefSpinner;
    private Button DefSave;
    private Button Def;
    private Button Save;
    private TextView DefText;
    /**
     * Action set by the last button press. 1, from DefSave, sends the default commands and then
     * the write commands. 2, from Def, sends only the default commands. 3, from Save, sends only
     * the write commands. The starting value 0 matches neither phase in doInBackground, but the
     * three click listeners are the only places a task is created and each sets this field first,
     * so a task always sees 1, 2 or 3.
     */
    private int DefSaveSelect =0;
    /**
     * Zero-based spinner position, copied in onItemSelected. doInBackground maps 0 to the full
     * chain of commands, 1 to 31 to one or two commands each, and any other value to nothing. With
     * such a value a run sends only the status query and then ends with the dialog dismissed.
     */
    private int PointSelect =0;

    /**
     * Number of one-millisecond polls isReturnResult makes before giving up. Each Thread.sleep(1)
     * lasts at least a millisecond, so a wait that times out takes at least about 2000 ms. Action
     * 1 at position 0 has 1 + 46 + 46 = 93 waits, so a run in which every reply comes near the
     * limit takes over three minutes.
     */
    private static final int timeOut = 2000;
    /**
     * Handshake between the message callbacks and the task: the callbacks set it to true, and
     * isReturnResult consumes it by setting it back to false. It starts true, and onPreExecute
     * clears it so that a message that came earlier does not count as a reply. The task reads it
     * on its worker thread, and AtomicBoolean makes each set visible to that thread's next get.
     */
    private final AtomicBoolean resultRecive = new AtomicBoolean(true);
    /**
     * Transmitter that sends every command of a run. It comes from the one-argument constructor,
     * or from onCreate when the fragment was built without one. The task uses it only after a
     * button press, and buttons exist only after onCreate and onCreateView have run, so it is set
     * by then.
     */
    private Transmitter tr;

    /**
     * Any ready notification counts as a reply. The flag is raised without checking which command
     * is pending, so the next isReturnResult check in the task returns true.
     */
    @Override
    public void getReadyMessage() {
        resultRecive.set(true);
    }

    /**
     * Any incoming message, whatever its key and value, is taken as the reply to the command in
     * flight. The key and value are neither stored nor checked, so the task learns only that
     * something arrived within the timeout, not what it said.
     */
    @Override
    public void getMessage(String key, String value) {
        resultRecive.set(true);
    }

    /**
     * The no-argument constructor is the one the system uses when it re-creates the fragment;
     * onCreate then makes the transmitter from the activity.
     */
    public Fragment_DefaultSave() {
    }

    /**
     * Used when the caller already has a Transmitter. onCreate keeps this instance, because it
     * builds a new one only while tr is still null.
     */
    public Fragment_DefaultSave(Transmitter tr) {
        this.tr = tr;
    }

    /**
     * Makes sure tr is set before any view or task can use it. The cast needs the hosting activity
     * to be an AppCompatActivity; with any other host the cast throws ClassCastException here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // tr can be null here only when the no-argument constructor was used, since no shown code
        // sets it back to null.
        if (tr == null) tr = new Transmitter((AppCompatActivity) getActivity()); // фрагмент пересоздан системой
    }

    /**
     * Builds the view, fills the spinner from the DataDefSafe string array and wires the three
     * buttons. The listeners only record choices in fields and start a task; all traffic to the
     * device happens inside LoadTask. The widgets are kept in fields so that the listeners and the
     * task can reach them after this method returns.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View DefaultSave = inflater.inflate(R.layout.fragment_default_save, container, false);
        DefSpinner = DefaultSave.findViewById(R.id.defSpinner);
        // Built from the same string array that onItemSelected reads, so spinner positions line up
        // one to one with indexes into that array. The closed spinner uses the platform's stock
        // item layout, and the next call sets the stock dropdown layout for the open list.
        ArrayAdapter<?> adapter =
                ArrayAdapter.createFromResource(DefaultSave.getContext(), R.array.DataDefSafe,
                        android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        DefText = DefaultSave.findViewById(R.id.DefText);
        DefSave = DefaultSave.findViewById(R.id.DefSave);
        Def = DefaultSave.findViewById(R.id.Def);
        Save = DefaultSave.findViewById(R.id.Save);
        DefSpinner.setAdapter(adapter);

        // A new selection only updates PointSelect and shows a toast. Nothing is sent to the
        // device until one of the three buttons is pressed.
        DefSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reloads the string array on each selection to label the toast. position comes
                // from an adapter built on the same array, so it is a valid index into choose.
                String[] choose = getResources().getStringArray(R.array.DataDefSafe);
                // Stored as the plain index. doInBackground compares it with the literal numbers 0
                // to 31, so reordering or inserting items in DataDefSafe changes which commands
                // each label sends.
                PointSelect = position;
                // Shows the chosen label followed by its index; picking the fourth item, for
                // example, shows that item's text followed by " = 3".
                Toast.makeText(getActivity().getApplicationContext(),
                        choose[position] + " = " + position, Toast.LENGTH_SHORT).show();
            }



            // Nothing is reset here, so PointSelect keeps the last selected position.
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Sets action 1, which sends the default commands and then the write commands for the
        // current spinner choice, and starts a task. A new LoadTask is built on every press,
        // because calling execute a second time on the same AsyncTask throws
        // IllegalStateException.
        DefSave.setOnClickListener(new View.OnClickListener() {@Override
        public void onClick(View v) {
            DefSaveSelect=1;
            mt = new Fragment_DefaultSave.LoadTask();
            // execute runs onPreExecute on the UI thread at once, which shows the dialog and
            // clears the reply flag, and then runs doInBackground on a worker thread.
            mt.execute(getContext());

        }
        });

        // Sets action 2: only the default commands for the current spinner choice are sent,
        // through the same task flow as the other buttons.
        Def.setOnClickListener(new View.OnClickListener() {@Override
        public void onClick(View v) {
            DefSaveSelect=2;
            mt = new Fragment_DefaultSave.LoadTask();
            mt.execute(getContext());
        }
        });

        // Sets action 3: only the write commands for the current spinner choice are sent. The
        // status query still comes first, as it does for every action.
        Save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DefSaveSelect=3;
                mt = new Fragment_DefaultSave.LoadTask();
                mt.execute(getContext());
            }
        });


        return DefaultSave;
    };

    /**
     * These lifecycle overrides only call their super methods. None of them cancels a running
     * LoadTask or touches the reply flag, so a task keeps sending commands through pause and stop.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Answers whether a block number belongs to this fragment by a linear scan of listenBlocks.
     * 410 matches the first entry and returns true at once; 411 matches the second; 412 runs
     * through both entries and returns false.
     */
    @Override
    public boolean isListenThisBlock(int blockNum) {
        boolean result = false;
        for (int val : listenBlocks) {
            if (val == blockNum) {
                result = true;
                break;
            }
        }
        return result;
    }
    /**
     * Carries out one button press. onPreExecute shows the dialog on the UI thread. doInBackground
     * sends the status query and then the commands for the chosen action and position, waiting for
     * a reply after each one, and publishProgress moves the dialog bar. As an inner class it uses
     * the fragment's tr, resultRecive, DefSaveSelect and PointSelect.
     */
    class LoadTask extends AsyncTask<Context, Integer, Void> {
        /**
         * Shown in onPreExecute and dismissed in onPostExecute, which also runs after an early
         * return.
         */
        private ProgressDialog progressDialog;
        /**
         * Carries success from one step to the next. It becomes true after the status reply; each
         * step clears it before sending and sets it again only after its own reply. A timed-out
         * wait returns from doInBackground at once, so every step that is reached finds it true.
         * It is an instance field, so each new task starts with false.
         */
        private boolean startNextStep = false;

        // Waits up to timeOut milliseconds for the device to answer the last command
        private boolean isReturnResult () {
            // Polls about once per millisecond for up to timeOut checks. If the reply lands after
            // 5 ms, roughly the fifth check sees true, clears the flag and returns true. If
            // nothing arrives during 2000 checks, the loop ends and false comes back. The first
            // check follows a sleep, so even an early reply takes about a millisecond to be seen.
            boolean result = false;
            for (int i = 0; i < timeOut; i++) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // An interrupt only ends the current sleep early and gets logged. The loop
                    // keeps counting, so interrupting the thread does not end the wait.
                    e.printStackTrace();
                }
                if (resultRecive.get()) {
                    // Consuming the flag here is what makes each wait need a message of its own.
                    // Without the reset, the reply to one command would also satisfy every later
                    // wait.
                    resultRecive.set(false);
                    result = true;
                    break;
                }
            }
            return result;
        }



        /**
         * Runs on the UI thread before doInBackground. The dialog is built on the fragment's
         * activity, so the fragment must still be attached when a button is pressed.
         */
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("Обработка настроек");
            progressDialog.setMessage("Пожалуйста подождите ...");
            // Back presses and touches outside do not dismiss the dialog, so it stays up until
            // onPostExecute and blocks the buttons and spinner for the whole run.
            progressDialog.setCancelable(false);
            // The bar runs from 0 to 100. Every value the task publishes lies between 2 and 100,
            // and 100 marks the last command of whichever branch runs.
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
            // Clears any reply left from earlier traffic or an earlier task, so only a message
            // that arrives after this point can answer the status query.
            resultRecive.set(false);
        }

        /**
         * Returns null in every case; how the run went shows only in how far the bar got. The
         * order is: status query, then the default commands for actions 1 and 2, then the write
         * commands for actions 1 and 3. The first wait that times out returns at once, so no later
         * command of the run is sent.
         */
        @Override
        protected Void doInBackground(Context... params) {
            // The status query on block 410 comes first for every action. Its reply gates
            // everything after it, so a device that does not answer within timeOut gets no setting
            // command at all.
            tr.sendGetStatusMessage(410);
            // First wait of the run, consuming the flag cleared in onPreExecute. Success sets
            // startNextStep so that the first step of the chosen branch may run.
            if (isReturnResult()) {
                startNextStep = true;
            } else {
                return null;
            }
            // Default phase for actions 1 and 2. Position 0 sends the full chain, and positions 1
            // to 31 send one or two commands each. The branches test PointSelect against distinct
            // values, so at most one of them runs.
            if (DefSaveSelect==2||DefSaveSelect==1) {

                // Full chain of 46 default commands in a fixed order: DSP 101 to 123, then ANDROID
                // 202, 203, 204 and 207 to 218, then DEFAULT 301 to 307 and 310. Each command
                // waits for a reply before the next one is sent, and the bar moves up by 2 or 3
                // per reply.
                if (PointSelect == 0) {
                    // Every step repeats this pattern: check the flag, clear it, send one command
                    // and wait. On a reply the step publishes a percentage and sets the flag
                    // again; otherwise it leaves doInBackground. When adding or removing a step,
                    // copy the whole block so that the clear, send, wait and set stay together and
                    // the percentages keep rising.
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET DSP 101 DEFAULT");
                        if (isReturnResult()) {
                            // First of 23 DSP steps. The values climb by 2 or 3 per reply, 2, 4,
                            // 7, 10 and 12 for the first five, so the bar roughly follows the
                            // share of the 46 commands done.
                            publishProgress(2);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET DSP 102 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(4);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET DSP 103 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(7);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET DSP 104 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(10);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    // Fifth DSP step, DSP 105, which brings the bar to 12. If the wait times out
                    // here, DSP 101 to 104 have already been sent and answered, and none of the
                    // later commands is sent.
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET DSP 105 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(12);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET DSP 106 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(15);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET DSP 107 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(17);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET DSP 108 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(20);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET DSP 109 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(22);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    // Tenth step, DSP 110, which brings the bar to 24, just under a quarter of the
                    // way through 46 commands.
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET DSP 110 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(24);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET DSP 111 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(27);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET DSP 112 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(29);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET DSP 113 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(31);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET DSP 114 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(34);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET DSP 115 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(36);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET DSP 116 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(38);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET DSP 117 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(40);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET DSP 118 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(42);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET DSP 119 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(44);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET DSP 120 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(46);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET DSP 121 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(48);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET DSP 122 DEFAULT");
                        if (isReturnResult()) {
                            // The reply to DSP 122, the 22nd command, brings the bar to 50. DSP
                            // 123 follows at 52 and closes the DSP group.
                            publishProgress(50);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET DSP 123 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(52);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    // The ANDROID group starts here: 15 commands for 202, 203, 204 and 207 to 218,
                    // taking the bar from 54 to 85. The numbers 205 and 206 are not in this chain.
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET ANDROID 202 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(54);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET ANDROID 203 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(56);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET ANDROID 204 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(58);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET ANDROID 207 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(60);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET ANDROID 208 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(63);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET ANDROID 209 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(65);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET ANDROID 210 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(68);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET ANDROID 211 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(70);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET ANDROID 212 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(72);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET ANDROID 213 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(74);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET ANDROID 214 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(76);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET ANDROID 215 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(79);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET ANDROID 216 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(81);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET ANDROID 217 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(83);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET ANDROID 218 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(85);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    // DEFAULT group: eight commands, 301 to 307 and 310, taking the bar from 87 to
                    // 100. These use the form SET DEFAULT n, unlike the DSP and ANDROID commands,
                    // which end with DEFAULT.
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET DEFAULT 301");
                        if (isReturnResult()) {
                            publishProgress(87);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET DEFAULT 302");
                        if (isReturnResult()) {
                            publishProgress(90);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET DEFAULT 303");
                        if (isReturnResult()) {
                            publishProgress(92);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET DEFAULT 304");
                        if (isReturnResult()) {
                            publishProgress(94);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET DEFAULT 305");
                        if (isReturnResult()) {
                            publishProgress(96);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET DEFAULT 306");
                        if (isReturnResult()) {
                            publishProgress(98);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET DEFAULT 307");
                        if (isReturnResult()) {
                            // The reply to DEFAULT 307, the 45th command, already brings the bar
                            // to 100.
                            publishProgress(100);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    // The 46th and last command publishes 100 again, so the bar already shows full
                    // while the reply to DEFAULT 310 is awaited. After this step the default phase
                    // ends, and with action 1 the write phase begins.
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET DEFAULT 310");
                        if (isReturnResult()) {
                            publishProgress(100);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                }

            // Positions 1 to 5 each send one DSP default: 1 sends 101, 2 sends 123, 3 sends 106, 4
            // sends 122 and 5 sends 120. With one command, the bar jumps from empty to 100 on its
            // reply.
            if (PointSelect == 1) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET DSP 101 DEFAULT");
                    if (isReturnResult()) {
                        publishProgress(100);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
            }

            // Position 2 sends DSP 123, so the order of labels in DataDefSafe does not follow the
            // order of command numbers.
            if (PointSelect == 2) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET DSP 123 DEFAULT");
                    if (isReturnResult()) {
                        publishProgress(100);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
                }
            // Position 3 sends DSP 106, the sixth command of the full chain.
            if (PointSelect == 3) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET DSP 106 DEFAULT");
                    if (isReturnResult()) {
                        publishProgress(100);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
            }

            // Position 4 sends DSP 122 and position 5 below sends DSP 120; both are single-step
            // branches like the three above.
            if (PointSelect == 4) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET DSP 122 DEFAULT");
                    if (isReturnResult()) {
                        publishProgress(100);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
            }
            if (PointSelect == 5) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET DSP 120 DEFAULT");
                    if (isReturnResult()) {
                        publishProgress(100);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
            }

                // Positions 6 to 21 each send a DSP command and then an ANDROID command. The bar
                // shows 50 after the first reply and 100 after the second, and if the first reply
                // times out the ANDROID command is not sent. Position 6 pairs DSP 103 with ANDROID
                // 203.
                if (PointSelect == 6) {
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET DSP 103 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(50);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET ANDROID 203 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(100);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                }
                // Position 7 pairs DSP 105 with ANDROID 205. The number 205 is sent only in this
                // pair, not in the position 0 chain.
                if (PointSelect == 7) {
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET DSP 105 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(50);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET ANDROID 205 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(100);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                }
                // Position 8 pairs DSP 104 with ANDROID 204, and position 9 below pairs DSP 102
                // with ANDROID 202. From position 10 on, the two numbers rise together.
                if (PointSelect == 8) {
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET DSP 104 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(50);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET ANDROID 204 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(100);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                }
                if (PointSelect == 9) {
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET DSP 102 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(50);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET ANDROID 202 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(100);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                }
                // Position 10 sends DSP 107 and then ANDROID 207. Each later position adds one to
                // both numbers, so position p pairs DSP 97 + p with ANDROID 197 + p, up to p = 21.
                if (PointSelect == 10) {
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET DSP 107 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(50);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET ANDROID 207 DEFAULT");
                        if (isReturnResult()) {
                            publishProgress(100);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                }
                    // Position 11 sends DSP 108 and ANDROID 208, following the rule above: 97 + 11
                    // and 197 + 11.
                    if (PointSelect == 11) {
                        if (startNextStep) {
                            startNextStep = false;
                            tr.SendData("SET DSP 108 DEFAULT");
                            if (isReturnResult()) {
                                publishProgress(50);
                                startNextStep = true;
                            } else {
                                return null;
                            }
                        }
                        if (startNextStep) {
                            startNextStep = false;
                            tr.SendData("SET ANDROID 208 DEFAULT");
                            if (isReturnResult()) {
                                publishProgress(100);
                                startNextStep = true;
                            } else {
                                return null;
                            }
                        }
                    }
                    if (PointSelect == 12) {
                        if (startNextStep) {
                            startNextStep = false;
                            tr.SendData("SET DSP 109 DEFAULT");
                            if (isReturnResult()) {
                                publishProgress(50);
                                startNextStep = true;
                            } else {
                                return null;
                            }
                        }
                        if (startNextStep) {
                            startNextStep = false;
                            tr.SendData("SET ANDROID 209 DEFAULT");
                            if (isReturnResult()) {
                                publishProgress(100);
                                startNextStep = true;
                            } else {
                                return null;
                            }
                        }
                    }
                    if (PointSelect == 13) {
                        if (startNextStep) {
                            startNextStep = false;
                            tr.SendData("SET DSP 110 DEFAULT");
                            if (isReturnResult()) {
                                publishProgress(50);
                                startNextStep = true;
                            } else {
                                return null;
                            }
                        }
                        if (startNextStep) {
                            startNextStep = false;
                            tr.SendData("SET ANDROID 210 DEFAULT");
                            if (isReturnResult()) {
                                publishProgress(100);
                                startNextStep = true;
                            } else {
                                return null;
                            }
                        }
                    }

                    // Position 14 sends DSP 111 and ANDROID 211. The bar reaches 50 after the DSP
                    // reply and 100 after the ANDROID reply.
                    if (PointSelect == 14) {
                        if (startNextStep) {
                            startNextStep = false;
                            tr.SendData("SET DSP 111 DEFAULT");
                            if (isReturnResult()) {
                                publishProgress(50);
                                startNextStep = true;
                            } else {
                                return null;
                            }
                        }
                        if (startNextStep) {
                            startNextStep = false;
                            tr.SendData("SET ANDROID 211 DEFAULT");
                            if (isReturnResult()) {
                                publishProgress(100);
                                startNextStep = true;
                            } else {
                                return null;
                            }
                        }
                    }
                    if (PointSelect == 15) {
                        if (startNextStep) {
                            startNextStep = false;
                            tr.SendData("SET DSP 112 DEFAULT");
                            if (isReturnResult()) {
                                publishProgress(50);
                                startNextStep = true;
                            } else {
                                return null;
                            }
                        }
                        if (startNextStep) {
                            startNextStep = false;
                            tr.SendData("SET ANDROID 212 DEFAULT");
                            if (isReturnResult()) {
                                publishProgress(100);
                                startNextStep = true;
                            } else {
                                return null;
                            }
                        }
                    }
                    if (PointSelect == 16) {
                        if (startNextStep) {
                            startNextStep = false;
                            tr.SendData("SET DSP 113 DEFAULT");
                            if (isReturnResult()) {
                                publishProgress(50);
                                startNextStep = true;
                            } else {
                                return null;
                            }
                        }
                        if (startNextStep) {
                            startNextStep = false;
                            tr.SendData("SET ANDROID 213 DEFAULT");
                            if (isReturnResult()) {
                                publishProgress(100);
                                startNextStep = true;
                            } else {
                                return null;
                            }
                        }
                    }
                    if (PointSelect == 17) {
                        if (startNextStep) {
                            startNextStep = false;
                            tr.SendData("SET DSP 114 DEFAULT");
                            if (isReturnResult()) {
                                publishProgress(50);
                                startNextStep = true;
                            } else {
                                return null;
                            }
                        }
                        if (startNextStep) {
                            startNextStep = false;
                            tr.SendData("SET ANDROID 214 DEFAULT");
                            if (isReturnResult()) {
                                publishProgress(100);
                                startNextStep = true;
                            } else {
                                return null;
                            }
                        }
                    }
                    // Position 18 sends DSP 115 and then ANDROID 215, as 97 + 18 and 197 + 18.
                    if (PointSelect == 18) {
                        if (startNextStep) {
                            startNextStep = false;
                            tr.SendData("SET DSP 115 DEFAULT");
                            if (isReturnResult()) {
                                publishProgress(50);
                                startNextStep = true;
                            } else {
                                return null;
                            }
                        }
                        if (startNextStep) {
                            startNextStep = false;
                            tr.SendData("SET ANDROID 215 DEFAULT");
                            if (isReturnResult()) {
                                publishProgress(100);
                                startNextStep = true;
                            } else {
                                return null;
                            }
                        }
                    }
                    if (PointSelect == 19) {
                        if (startNextStep) {
                            startNextStep = false;
                            tr.SendData("SET DSP 116 DEFAULT");
                            if (isReturnResult()) {
                                publishProgress(50);
                                startNextStep = true;
                            } else {
                                return null;
                            }
                        }
                        if (startNextStep) {
                            startNextStep = false;
                            tr.SendData("SET ANDROID 216 DEFAULT");
                            if (isReturnResult()) {
                                publishProgress(100);
                                startNextStep = true;
                            } else {
                                return null;
                            }
                        }
                    }
                    if (PointSelect == 20) {
                        if (startNextStep) {
                            startNextStep = false;
                            tr.SendData("SET DSP 117 DEFAULT");
                            if (isReturnResult()) {
                                publishProgress(50);
                                startNextStep = true;
                            } else {
                                return null;
                            }
                        }
                        if (startNextStep) {
                            startNextStep = false;
                            tr.SendData("SET ANDROID 217 DEFAULT");
                            if (isReturnResult()) {
                                publishProgress(100);
                                startNextStep = true;
                            } else {
                                return null;
                            }
                        }
                    }
                    // Position 21 sends DSP 118 and ANDROID 218, the last pair. 218 is also the
                    // last ANDROID number in the full chain.
                    if (PointSelect == 21) {
                        if (startNextStep) {
                            startNextStep = false;
                            tr.SendData("SET DSP 118 DEFAULT");
                            if (isReturnResult()) {
                                publishProgress(50);
                                startNextStep = true;
                            } else {
                                return null;
                            }
                        }
                        if (startNextStep) {
                            startNextStep = false;
                            tr.SendData("SET ANDROID 218 DEFAULT");
                            if (isReturnResult()) {
                                publishProgress(100);
                                startNextStep = true;
                            } else {
                                return null;
                            }
                        }
                    }
                    // Positions 22 and 23 send one DSP command each, 119 and 121, with no ANDROID
                    // partner, so the bar goes straight to 100.
                    if (PointSelect == 22) {
                        if (startNextStep) {
                            startNextStep = false;
                            tr.SendData("SET DSP 119 DEFAULT");
                            if (isReturnResult()) {
                                publishProgress(100);
                                startNextStep = true;
                            } else {
                                return null;
                            }
                        }
                    }
                    if (PointSelect == 23) {
                        if (startNextStep) {
                            startNextStep = false;
                            tr.SendData("SET DSP 121 DEFAULT");
                            if (isReturnResult()) {
                                publishProgress(100);
                                startNextStep = true;
                            } else {
                                return null;
                            }
                        }
                    }
                    // Positions 24 to 31 each send one DEFAULT command. Positions 24 to 30 send
                    // 301 to 307, which is 277 + p; for example, 26 sends 303. Position 31 sends
                    // 310.
                    if (PointSelect == 24) {
                        if (startNextStep) {
                            startNextStep = false;
                            tr.SendData("SET DEFAULT 301");
                            if (isReturnResult()) {
                                publishProgress(100);
                                startNextStep = true;
                            } else {
                                return null;
                            }
                        }
                    }
                    if (PointSelect == 25) {
                        if (startNextStep) {
                            startNextStep = false;
                            tr.SendData("SET DEFAULT 302");
                            if (isReturnResult()) {
                                publishProgress(100);
                                startNextStep = true;
                            } else {
                                return null;
                            }
                        }
                    }
                    if (PointSelect == 26) {
                        if (startNextStep) {
                            startNextStep = false;
                            tr.SendData("SET DEFAULT 303");
                            if (isReturnResult()) {
                                publishProgress(100);
                                startNextStep = true;
                            } else {
                                return null;
                            }
                        }
                    }
                    if (PointSelect == 27) {
                        if (startNextStep) {
                            startNextStep = false;
                            tr.SendData("SET DEFAULT 304");
                            if (isReturnResult()) {
                                publishProgress(100);
                                startNextStep = true;
                            } else {
                                return null;
                            }
                        }
                    }
                    if (PointSelect == 28) {
                        if (startNextStep) {
                            startNextStep = false;
                            tr.SendData("SET DEFAULT 305");
                            if (isReturnResult()) {
                                publishProgress(100);
                                startNextStep = true;
                            } else {
                                return null;
                            }
                        }
                    }
                    if (PointSelect == 29) {
                        if (startNextStep) {
                            startNextStep = false;
                            tr.SendData("SET DEFAULT 306");
                            if (isReturnResult()) {
                                publishProgress(100);
                                startNextStep = true;
                            } else {
                                return null;
                            }
                        }
                    }
                    if (PointSelect == 30) {
                        if (startNextStep) {
                            startNextStep = false;
                            tr.SendData("SET DEFAULT 307");
                            if (isReturnResult()) {
                                publishProgress(100);
                                startNextStep = true;
                            } else {
                                return null;
                            }
                        }
                    }
                    // Last single-command default branch. After it the default phase ends and
                    // control reaches the write phase check, which is false for action 2, so that
                    // run ends here.
                    if (PointSelect == 31) {
                        if (startNextStep) {
                            startNextStep = false;
                            tr.SendData("SET DEFAULT 310");
                            if (isReturnResult()) {
                                publishProgress(100);
                                startNextStep = true;
                            } else {
                                return null;
                            }
                    }
                }
            }
            // Write phase for actions 1 and 3. With action 1 it runs only if every default command
            // above got a reply, because a timeout there has already returned. With action 3
            // startNextStep is still true from the status query, so the first write command goes
            // out directly.
            if (DefSaveSelect==3||DefSaveSelect==1) {

                // Full write chain, matching the default chain number for number: WRITE SETTINGS
                // 101 to 123, 202 to 204, 207 to 218, 301 to 307 and 310, with the same
                // percentages. With action 1 the bar drops from 100 back to 2 at the first reply
                // here, because setProgress takes the new, lower value.
                if (PointSelect == 0) {
                    if (startNextStep) {
                        startNextStep = false;
                        // Every write command has the form SET WRITE SETTINGS n, with the same n
                        // the default phase used for the same position. Editing one list without
                        // the other breaks that pairing.
                        tr.SendData("SET WRITE SETTINGS 101");
                        if (isReturnResult()) {
                            publishProgress(2);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 102");
                        if (isReturnResult()) {
                            publishProgress(4);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 103");
                        if (isReturnResult()) {
                            publishProgress(7);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 104");
                        if (isReturnResult()) {
                            publishProgress(10);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    // Fifth write step, number 105, which brings the bar to 12. A timeout here
                    // leaves 101 to 104 written and answered, and nothing later is sent.
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 105");
                        if (isReturnResult()) {
                            publishProgress(12);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 106");
                        if (isReturnResult()) {
                            publishProgress(15);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 107");
                        if (isReturnResult()) {
                            publishProgress(17);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 108");
                        if (isReturnResult()) {
                            publishProgress(20);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 109");
                        if (isReturnResult()) {
                            publishProgress(22);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 110");
                        if (isReturnResult()) {
                            publishProgress(24);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 111");
                        if (isReturnResult()) {
                            publishProgress(27);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 112");
                        if (isReturnResult()) {
                            publishProgress(29);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 113");
                        if (isReturnResult()) {
                            publishProgress(31);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 114");
                        if (isReturnResult()) {
                            publishProgress(34);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 115");
                        if (isReturnResult()) {
                            publishProgress(36);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 116");
                        if (isReturnResult()) {
                            publishProgress(38);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 117");
                        if (isReturnResult()) {
                            publishProgress(40);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 118");
                        if (isReturnResult()) {
                            publishProgress(42);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 119");
                        if (isReturnResult()) {
                            publishProgress(44);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 120");
                        if (isReturnResult()) {
                            publishProgress(46);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 121");
                        if (isReturnResult()) {
                            publishProgress(48);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    // Writing 122, the 22nd command, brings the bar to 50. Writing 123 follows at
                    // 52 and ends the 100 range.
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 122");
                        if (isReturnResult()) {
                            publishProgress(50);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 123");
                        if (isReturnResult()) {
                            publishProgress(52);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    // The write side of the ANDROID range starts here, with 202 to 204 and 207 to
                    // 218 (205 and 206 are not sent), taking the bar from 54 to 85.
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 202");
                        if (isReturnResult()) {
                            publishProgress(54);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 203");
                        if (isReturnResult()) {
                            publishProgress(56);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 204");
                        if (isReturnResult()) {
                            publishProgress(58);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 207");
                        if (isReturnResult()) {
                            publishProgress(60);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 208");
                        if (isReturnResult()) {
                            publishProgress(63);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 209");
                        if (isReturnResult()) {
                            publishProgress(65);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 210");
                        if (isReturnResult()) {
                            publishProgress(68);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 211");
                        if (isReturnResult()) {
                            publishProgress(70);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 212");
                        if (isReturnResult()) {
                            publishProgress(72);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 213");
                        if (isReturnResult()) {
                            publishProgress(74);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 214");
                        if (isReturnResult()) {
                            publishProgress(76);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 215");
                        if (isReturnResult()) {
                            publishProgress(79);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 216");
                        if (isReturnResult()) {
                            publishProgress(81);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 217");
                        if (isReturnResult()) {
                            publishProgress(83);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 218");
                        if (isReturnResult()) {
                            publishProgress(85);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    // Writes 301 to 307 and 310 close the chain, from 87 to 100. As in the default
                    // chain, 307 already brings the bar to 100.
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 301");
                        if (isReturnResult()) {
                            publishProgress(87);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 302");
                        if (isReturnResult()) {
                            publishProgress(90);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 303");
                        if (isReturnResult()) {
                            publishProgress(92);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 304");
                        if (isReturnResult()) {
                            publishProgress(94);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 305");
                        if (isReturnResult()) {
                            publishProgress(96);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 306");
                        if (isReturnResult()) {
                            publishProgress(98);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 307");
                        if (isReturnResult()) {
                            publishProgress(100);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                    // Last write of the chain. Its reply is the final wait of a position 0 run
                    // with action 1 or 3; after it doInBackground returns and onPostExecute closes
                    // the dialog.
                    if (startNextStep) {
                        startNextStep = false;
                        tr.SendData("SET WRITE SETTINGS 310");
                        if (isReturnResult()) {
                            publishProgress(100);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                }

            // Positions 1 to 5 write one setting each, 101, 123, 106, 122 and 120, matching the
            // default branches position for position.
            if (PointSelect == 1) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 101");
                    if (isReturnResult()) {
                        publishProgress(100);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
            }

            // Position 2 writes 123, the same number its default branch sends.
            if (PointSelect == 2) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 123");
                    if (isReturnResult()) {
                        publishProgress(100);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
            }
            if (PointSelect == 3) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 106");
                    if (isReturnResult()) {
                        publishProgress(100);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
            }

            if (PointSelect == 4) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 122");
                    if (isReturnResult()) {
                        publishProgress(100);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
            }
            if (PointSelect == 5) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 120");
                    if (isReturnResult()) {
                        publishProgress(100);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
            }

            // Positions 6 to 21 write a pair, showing 50 after the first reply and 100 after the
            // second. Position 6 writes 103 and 203.
            if (PointSelect == 6) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 103");
                    if (isReturnResult()) {
                        publishProgress(50);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 203");
                    if (isReturnResult()) {
                        publishProgress(100);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
            }
            // Position 7 writes 105 and 205, the same pair its default branch sends.
            if (PointSelect == 7) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 105");
                    if (isReturnResult()) {
                        publishProgress(50);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 205");
                    if (isReturnResult()) {
                        publishProgress(100);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
            }
            // Position 8 writes 104 and 204, and position 9 below writes 102 and 202.
            if (PointSelect == 8) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 104");
                    if (isReturnResult()) {
                        publishProgress(50);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 204");
                    if (isReturnResult()) {
                        publishProgress(100);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
            }
            if (PointSelect == 9) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 102");
                    if (isReturnResult()) {
                        publishProgress(50);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 202");
                    if (isReturnResult()) {
                        publishProgress(100);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
            }
            // Position p from 10 to 21 writes 97 + p and then 197 + p; for example, 15 writes 112
            // and 212.
            if (PointSelect == 10) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 107");
                    if (isReturnResult()) {
                        publishProgress(50);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 207");
                    if (isReturnResult()) {
                        publishProgress(100);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
            }
            if (PointSelect == 11) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 108");
                    if (isReturnResult()) {
                        publishProgress(50);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 208");
                    if (isReturnResult()) {
                        publishProgress(100);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
            }
            if (PointSelect == 12) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 109");
                    if (isReturnResult()) {
                        publishProgress(50);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 209");
                    if (isReturnResult()) {
                        publishProgress(100);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
            }
            if (PointSelect == 13) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 110");
                    if (isReturnResult()) {
                        publishProgress(50);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 210");
                    if (isReturnResult()) {
                        publishProgress(100);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
            }

            // Position 14 writes 111 and 211. If the reply to 111 times out, 211 is not written.
            if (PointSelect == 14) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 111");
                    if (isReturnResult()) {
                        publishProgress(50);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 211");
                    if (isReturnResult()) {
                        publishProgress(100);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
            }
            if (PointSelect == 15) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 112");
                    if (isReturnResult()) {
                        publishProgress(50);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 212");
                    if (isReturnResult()) {
                        publishProgress(100);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
            }
            if (PointSelect == 16) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 113");
                    if (isReturnResult()) {
                        publishProgress(50);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 213");
                    if (isReturnResult()) {
                        publishProgress(100);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
            }
            if (PointSelect == 17) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 114");
                    if (isReturnResult()) {
                        publishProgress(50);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 214");
                    if (isReturnResult()) {
                        publishProgress(100);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
            }
            // Position 18 writes 115 and 215, as 97 + 18 and 197 + 18.
            if (PointSelect == 18) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 115");
                    if (isReturnResult()) {
                        publishProgress(50);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 215");
                    if (isReturnResult()) {
                        publishProgress(100);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
            }
            if (PointSelect == 19) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 116");
                    if (isReturnResult()) {
                        publishProgress(50);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 216");
                    if (isReturnResult()) {
                        publishProgress(100);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
            }
            if (PointSelect == 20) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 117");
                    if (isReturnResult()) {
                        publishProgress(50);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 217");
                    if (isReturnResult()) {
                        publishProgress(100);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
            }
            if (PointSelect == 21) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 118");
                    if (isReturnResult()) {
                        publishProgress(50);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 218");
                    if (isReturnResult()) {
                        publishProgress(100);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
            }
            // Positions 22 and 23 write 119 and 121 on their own, going straight to 100.
            if (PointSelect == 22) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 119");
                    if (isReturnResult()) {
                        publishProgress(100);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
            }
            if (PointSelect == 23) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 121");
                    if (isReturnResult()) {
                        publishProgress(100);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
            }
            // Positions 24 to 31 write 301 to 307 and then 310. Position 31 writes 310 rather than
            // 308, so the 277 + p rule holds only up to 30.
            if (PointSelect == 24) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 301");
                    if (isReturnResult()) {
                        publishProgress(100);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
            }
            if (PointSelect == 25) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 302");
                    if (isReturnResult()) {
                        publishProgress(100);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
            }
            if (PointSelect == 26) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 303");
                    if (isReturnResult()) {
                        publishProgress(100);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
            }
            if (PointSelect == 27) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 304");
                    if (isReturnResult()) {
                        publishProgress(100);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
            }
            if (PointSelect == 28) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 305");
                    if (isReturnResult()) {
                        publishProgress(100);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
            }
            if (PointSelect == 29) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 306");
                    if (isReturnResult()) {
                        publishProgress(100);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
            }
            if (PointSelect == 30) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 307");
                    if (isReturnResult()) {
                        publishProgress(100);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
            }
            // Last branch of the write phase. A position above 31 matches nothing in either phase,
            // so for it only the status query was sent.
            if (PointSelect == 31) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 310");
                    if (isReturnResult()) {
                        publishProgress(100);
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
            }
        }
        // Reached when every chosen command got a reply, or when the action and position chose no
        // command. A timeout has already returned null earlier, so onPostExecute receives the same
        // value in every case.
        return null;
        }

        /**
         * Runs on the UI thread for each publishProgress call. Only the first value is read, and
         * the task publishes a single value per call.
         */
        protected void onProgressUpdate (Integer...values){

            // setProgress takes the value as given, so a lower value moves the bar back, as
            // happens at the start of the write phase with action 1.
            progressDialog.setProgress(values[0]);

        }

        /**
         * Dismisses the dialog on both success and early exit. Nothing here tells the user which of
         * the two happened.
         */
        protected void onPostExecute (Void result){
            // After dismissal the task is finished. The next button press builds a new task with
            // its own dialog, so this dialog is never shown again.
            progressDialog.dismiss();
        }
    }
    };
