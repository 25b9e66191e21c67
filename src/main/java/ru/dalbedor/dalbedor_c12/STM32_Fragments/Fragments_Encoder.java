/*
 * Shows and edits the platform's encoder and button input settings as a table, talking to the
 * device through a Transmitter. On each resume a background task requests every settings slot in
 * turn and waits for a reply after each request. Replies arrive through getMessage, which parses
 * each into a butttonCfg, drops those already covered by an earlier entry and appends the rest as
 * table rows. Tapping a row selects it for the per-button settings dialog, and two buttons start
 * the same task in reset or save mode. StatusAsyng holds the mode shared by the task and
 * getMessage, while resultRecive is the flag that links incoming replies to the task's waits.
 */
package ru.dalbedor.dalbedor_c12.STM32_Fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.dalbedor.dalbedor_c12.Client.ClientFragment;
import ru.dalbedor.dalbedor_c12.Client.IntefaceForReceiver;
import ru.dalbedor.dalbedor_c12.Client.Transmitter;
import ru.dalbedor.dalbedor_c12.R;

/**
 * Serves as the click listener for every table cell and as the receiver for platform messages, so
 * taps and replies both land on this instance's fields.
 */
public class Fragments_Encoder extends ClientFragment implements View.OnClickListener, IntefaceForReceiver {
    /**
     * Log tag used by the lifecycle logging methods.
     */
    private final static String DatsDsp = "DataDsp";
    /**
     * Number of millisecond ticks isReturnResult counts before giving up, so each request waits
     * about one second for a reply.
     */
    private static final int timeOut = 1000;
    /**
     * Background of the selected table row; onClick resets the other rows to emptyColor.
     */
    private final static int COLOR_SELECTED = Color.rgb(0,153,204);
    /**
     * Block numbers for which isListenThisBlock answers true: the status block 300 that the task
     * sends first, the seven settings channels 301 to 307 that it requests, and 410 and 411.
     */
    private final static Integer listenBlocks[] = {300, 301, 302, 303, 304, 305, 306, 307, 411, 410};
    /**
     * Every entry accepted by getMessage during loading, including ones with value 4444 that get
     * no row. New replies are checked against this list for duplicates, and it is recreated empty
     * each time the view is created.
     */
    private ArrayList<butttonCfg> actionArray;
    /**
     * Action names loaded from the buttonActions array resource. A config's ClickAction is used as
     * an index into it for the action column, so it must lie within the array.
     */
    private ArrayAdapter<CharSequence> adapterBtnActions;
    private Button btnButtonCfg;
    private Button btnSaveButtonCfg;
    private Button btnResetAllValues;
    /**
     * Config of the row last tapped, taken from that row's tag. It is null until a row with a
     * config tag is tapped, and the settings button checks for that.
     */
    private butttonCfg selectedButtonCfg;
    /**
     * Container to which addNewValueInTable appends one horizontal row per config.
     */
    private LinearLayout tableLayOut;
    /**
     * Row last tapped; resetValueInTable rewrites its four cells after the settings dialog changes
     * the selected config.
     */
    private LinearLayout currentLayOut;
    private Fragments_Button_Conf Button_Conf;
    private Transmitter tr;
    private View mainView;
    /**
     * Mode shared by the task and getMessage: 0 loads settings, 1 resets them to defaults, 2
     * writes them. It must be set before a new LoadTask is executed, because onPreExecute and
     * doInBackground read it when they run.
     */
    private int StatusAsyng = 0;
    /**
     * Background for unselected rows; it stays 0 unless the save button's background is a plain
     * ColorDrawable.
     */
    private int emptyColor = 0;

    Context context;
    AlertDialog.Builder ad;
    LoadTask mt;

    /**
     * Reply handshake between the receiver callbacks and the background task. The callbacks set
     * it, isReturnResult consumes it by clearing it, and onPreExecute clears it before a run.
     */
    private final AtomicBoolean resultRecive = new AtomicBoolean(true);
    private boolean SeecReadySend = false;

    /**
     * No-argument constructor for when the system recreates the fragment; tr is then null, so
     * onCreate builds its own Transmitter.
     */
    public Fragments_Encoder() {
    }

    /**
     * Takes a ready Transmitter, so onCreate does not create one; every request the task sends
     * goes through it.
     */
    public Fragments_Encoder(Transmitter tr){
        this.tr = tr;
    }

    /**
     * Builds the reset confirmation dialog once, and the reset button shows this same builder on
     * each tap. Confirming switches to mode 1 and starts a new task; declining or cancelling only
     * shows a toast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (tr == null) tr = new Transmitter((AppCompatActivity) getActivity()); // фрагмент пересоздан системой
        context = getActivity();

        String title = "Сброс настроек";
        String message = "Все настройки относящийся к энкодерам будут стёрты с платформы!";
        String button1String = "<Стереть всё>";
        String button2String = "<Отмена>";

        ad = new AlertDialog.Builder(context);
        ad.setTitle(title);
        ad.setMessage(message);

        ad.setPositiveButton(button1String, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The mode is set before execute so that onPreExecute titles the progress dialog
                // as a reset and doInBackground runs the SET DEFAULT sequence.
                StatusAsyng = 1;
                // Creates a fresh task each time, since an AsyncTask instance can be executed only
                // once.
                mt = new LoadTask();
                mt.execute(getContext());
            }
        });

        // Declining sends nothing to the platform and only tells the user the reset was cancelled.
        ad.setNegativeButton(button2String, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Toast.makeText(context, "Сброс настроек отменён", Toast.LENGTH_SHORT).show();
            }
        });
        ad.setCancelable(true);

        // Cancelling the dialog, which setCancelable allows, also leaves the settings untouched
        // and only shows a toast.
        ad.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                Toast.makeText(context, "Определись уже ;)", Toast.LENGTH_SHORT).show();
            }
        });

    }


    /**
     * Inflates the layout and wires the three buttons. actionArray is recreated here, so the
     * duplicate check in getMessage covers only entries received since this view was built.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_stm32_encoder, container, false);
        tableLayOut = (LinearLayout) mainView.findViewById(R.id.linTableTable);
        actionArray = new ArrayList<>();

        adapterBtnActions = ArrayAdapter.createFromResource(mainView.getContext(), R.array.buttonActions, android.R.layout.simple_spinner_item);
        btnButtonCfg = (Button) mainView.findViewById(R.id.btnButtonCfg);
        btnButtonCfg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no row tapped there is nothing to edit, so only a toast is shown.
                if(selectedButtonCfg == null){
                    Toast.makeText(getActivity(), "Не выбрана кнопка для настройки", Toast.LENGTH_SHORT).show();
                }else {
                    // The dialog subclass overrides resetValueInTable to write the edited config
                    // back into the selected row. Its channel-label mapping matches the one in
                    // addNewValueInTable, so a refreshed row reads the same as a newly added one.
                    Button_Conf = new Fragments_Button_Conf() {
                        @Override
                        public void resetValueInTable() {
                            try {
                                String chnl = "";
                                // Channels 301 to 306 map directly to a label. Channel 307 is
                                // labelled by its value (100, 200, 300 or 400), and any other 307
                                // value or unknown channel leaves the label empty.
                                if (selectedButtonCfg.channel == 305){
                                    chnl = "Энкодер-2 Кнопка";
                                }else if (selectedButtonCfg.channel == 306){
                                    chnl = "Энкодер-1 Кнопка";
                                }else if (selectedButtonCfg.channel == 301){
                                    chnl = "Канал-1";
                                }else if (selectedButtonCfg.channel == 302){
                                    chnl = "Канал-2";
                                }else if (selectedButtonCfg.channel == 303){
                                    chnl = "Канал-3";
                                }else if (selectedButtonCfg.channel == 304){
                                    chnl = "Канал-4";
                                }else if (selectedButtonCfg.channel == 307){
                                    if(selectedButtonCfg.value == 100){
                                        chnl = "Энкодер-1 A";
                                    }else if(selectedButtonCfg.value == 200){
                                        chnl = "Энкодер-1 B";
                                    }else if(selectedButtonCfg.value == 300){
                                        chnl = "Энкодер-2 A";
                                    }else if(selectedButtonCfg.value == 400){
                                        chnl = "Энкодер-2 B";
                                    }
                                }
                                // Cells are rewritten in the order addNewValueInTable added them:
                                // label, value, deviation, action. Each step is skipped if the
                                // child is missing or not a TextView, and any exception, such as
                                // an out-of-range action index, is caught and ends the refresh
                                // quietly.
                                View cell = currentLayOut.getChildAt(0);
                                if (cell != null) {
                                    if (cell instanceof TextView) {
                                        ((TextView) cell).setText("" + chnl);
                                        cell = currentLayOut.getChildAt(1);
                                        if (cell != null) {
                                            if (cell instanceof TextView) {
                                                ((TextView) cell).setText("" + selectedButtonCfg.value);

                                                cell = currentLayOut.getChildAt(2);
                                                if (cell != null) {
                                                    if (cell instanceof TextView) {
                                                        ((TextView) cell).setText("+/- " + selectedButtonCfg.deviation);

                                                        // The action cell shows the name at index
                                                        // ClickAction in the buttonActions array.
                                                        cell = currentLayOut.getChildAt(3);
                                                        if (cell != null) {
                                                            if (cell instanceof TextView) {
                                                                ((TextView) cell).setText(adapterBtnActions.getItem(selectedButtonCfg.ClickAction));
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {

                            }
                        }
                    };
                    // The Transmitter and the selected config are handed to the dialog before it
                    // is shown.
                    Button_Conf.setTransmitter(tr);
                    Button_Conf.setConfig(selectedButtonCfg);
                    Button_Conf.show(getActivity().getFragmentManager(), "Settings");
                }
            }
        });

        btnSaveButtonCfg= (Button) mainView.findViewById(R.id.btnSaveButtonCfg);
        btnSaveButtonCfg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mode 2 makes the new task send the SET WRITE SETTINGS sequence.
                StatusAsyng = 2;
                mt = new LoadTask();
                mt.execute(getContext());
            }
        });

        btnResetAllValues = (Button) mainView.findViewById(R.id.btnButtonResetAll);
        btnResetAllValues.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Only shows the confirmation; the reset itself starts from the dialog's positive
                // button.
                ad.show();
            }
        });

        // Uses the save button's colour as the background for unselected rows; other drawable
        // types leave emptyColor at 0.
        Drawable background = btnSaveButtonCfg.getBackground();
        if (background instanceof ColorDrawable)
            emptyColor = ((ColorDrawable) background).getColor();


        return mainView;
    }

    /**
     * Appends one row to the table for a config: a horizontal LinearLayout tagged with the config,
     * holding four TextViews whose clicks all go to onClick. Example: channel 302, value 1500,
     * deviation 25 and ClickAction 0 give the cells "Канал-2", 1500, "+/- 25" and the first name
     * in the actions array.
     */
    private void addNewValueInTable(butttonCfg newValue){
        String chnl = "";
        if (newValue.channel == 305){
            chnl = "Энкодер-2 Кнопка";
        }else if (newValue.channel == 301){
            chnl = "Канал-1";
        }else if (newValue.channel == 302){
            chnl = "Канал-2";
        }else if (newValue.channel == 303){
            chnl = "Канал-3";
        }else if (newValue.channel == 304){
            chnl = "Канал-4";
        }else if (newValue.channel == 306){
            chnl = "Энкодер-1 Кнопка";
        }else if (newValue.channel == 307){
            // Encoder halves all share channel 307 and are told apart by value: 100 and 200 for
            // the first encoder, 300 and 400 for the second. Any other value leaves the label
            // empty.
            if(newValue.value == 100){
                chnl = "Энкодер-1 A";
            }else if(newValue.value == 200){
                chnl = "Энкодер-1 B";
            }else if(newValue.value == 300){
                chnl = "Энкодер-2 A";
            }else if(newValue.value == 400){
                chnl = "Энкодер-2 B";
            }
        }


        // A value of 4444 gets no row. The config still stays in actionArray, because getMessage
        // adds it before calling here.
        if (newValue.value != 4444){
            Context curContext = mainView.getContext();
            if (curContext != null){
                LinearLayout pointLayout = new LinearLayout(curContext);
                pointLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                pointLayout.setOrientation(LinearLayout.HORIZONTAL);
                // The tag lets onClick recover the config from whichever cell was tapped, by way
                // of the cell's parent row.
                pointLayout.setTag(newValue);

                ((LinearLayout.LayoutParams)pointLayout.getLayoutParams()).setMargins(5, 5, 0, 0);

                TextView textViewChnl = new TextView(curContext);
                textViewChnl.setGravity(Gravity.CENTER_HORIZONTAL);
                textViewChnl.setText(chnl);
                textViewChnl.setOnClickListener(this);

                TextView textViewFreq = new TextView(curContext);
                textViewFreq.setGravity(Gravity.CENTER_HORIZONTAL);
                textViewFreq.setText("" + newValue.value);
                textViewFreq.setOnClickListener(this);

                TextView textViewDeviation = new TextView(curContext);
                textViewDeviation.setGravity(Gravity.CENTER_HORIZONTAL);
                textViewDeviation.setText("+/- " + newValue.deviation);
                textViewDeviation.setOnClickListener(this);

                TextView textViewAction = new TextView(curContext);
                textViewAction.setGravity(Gravity.CENTER_HORIZONTAL);
                textViewAction.setText(adapterBtnActions.getItem(newValue.ClickAction));
                textViewAction.setOnClickListener(this);

                // Each cell has zero base width and takes its width from its weight: 20% label,
                // 20% value, 10% deviation, 50% action.
                pointLayout.addView(textViewChnl, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.20f));
                pointLayout.addView(textViewFreq, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.20f));
                pointLayout.addView(textViewDeviation, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.10f));
                pointLayout.addView(textViewAction, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.50f));
                tableLayOut.addView(pointLayout);
            }


        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(DatsDsp, "Start");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(DatsDsp, "Pause");
    }

    /**
     * Every resume starts a load in mode 0, so returning to the screen requests all slots again.
     * Replies already covered by an entry in actionArray are dropped in getMessage rather than
     * added twice.
     */
    @Override
    public void onResume() {
        super.onResume();
        StatusAsyng = 0;
        mt = new LoadTask();
        mt.execute(getContext());
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(DatsDsp, "Stop");
    }

    /**
     * Signals that the platform answered without data, which releases the current wait in
     * isReturnResult.
     */
    @Override
    public void getReadyMessage() {
        resultRecive.set(true);

    }

    /**
     * Handles one reply, where key is the channel number and value is space-separated integers. It
     * marks the reply as received first, so the background task moves on even if parsing fails. In
     * load mode it then builds a butttonCfg and adds it unless an entry on the same channel
     * already covers its value; in modes 1 and 2 the switch matches nothing.
     */
    @Override
    public void getMessage(String key, String value) {
        resultRecive.set(true);
        butttonCfg newValue;
        try {
            switch (StatusAsyng) {
                case 0:
                    // Splitting on a single space means two spaces in a row produce an empty
                    // token, which then fails to parse.
                    String[] arrValues = value.split(" ");
                    // Short replies carry only the value, and the rest is filled with defaults:
                    // deviation 25, all actions 0, TimeDelayClick 40, and TimeDoubleClick 20 (0
                    // for channel 307). Example: key 301 with value "1500" gives butttonCfg(301,
                    // 1500, 25, 0, 0, 0, 40, 20, 0, 0, 0).
                    if(arrValues.length < 10) {
                        if (key.equals("307")) {
                            newValue = new butttonCfg(Integer.valueOf(key), Integer.valueOf(arrValues[0]), 25, 0, 0, 0, 40, 0, 0, 0,0);
                        } else {
                            newValue = new butttonCfg(Integer.valueOf(key), Integer.valueOf(arrValues[0]), 25, 0, 0, 0, 40, 20, 0, 0,0);
                        }
                    }else {
                        // Full replies give the ten fields after the channel in constructor order,
                        // and tokens beyond the tenth are ignored. A non-numeric token throws; the
                        // exception is caught below, so nothing is added.
                        newValue = new butttonCfg(Integer.valueOf(key), Integer.valueOf(arrValues[0]), Integer.valueOf(arrValues[1]), Integer.valueOf(arrValues[2]), Integer.valueOf(arrValues[3]), Integer.valueOf(arrValues[4]), Integer.valueOf(arrValues[5]), Integer.valueOf(arrValues[6]), Integer.valueOf(arrValues[7]), Integer.valueOf(arrValues[8]), Integer.valueOf(arrValues[9]));
                    }
                    // Duplicate check: a value within an existing entry's range (value ±
                    // deviation) on the same channel is dropped. Example: an entry 301/1500/25
                    // covers 1475 to 1525, so a reply of 1510 on 301 is ignored while 1530 is
                    // added.
                    for (butttonCfg checkValue : actionArray) {
                        if (checkValue.channel == newValue.channel){
                            if((newValue.value <= (checkValue.value + checkValue.deviation)) && (newValue.value >= (checkValue.value - checkValue.deviation))){
                                return;
                            }
                        }
                    }
                    // The entry joins the list before its row is built, so later replies are
                    // checked against it.
                    actionArray.add(newValue);
                    addNewValueInTable(newValue);
                    break;
            }
        }catch (Exception exc){

        }
    }


    /**
     * Selects the row of the tapped cell. It stores the row and its config tag, paints every
     * LinearLayout row in the table with emptyColor, then paints the tapped row with
     * COLOR_SELECTED.
     */
    @Override
    public void onClick(View v) {
        ViewParent parentRow = v.getParent();
        if (parentRow != null){
            if (parentRow instanceof LinearLayout){
                currentLayOut = (LinearLayout) parentRow;
                // The selection is cleared first, so a row without a config tag leaves nothing
                // selected for the settings button.
                selectedButtonCfg = null;
                if (currentLayOut.getTag() instanceof butttonCfg)
                    selectedButtonCfg = (butttonCfg)currentLayOut.getTag();

                ViewParent parentTable = parentRow.getParent();

                if (parentTable != null){
                    if (parentTable instanceof LinearLayout){
                        // Only LinearLayout children are repainted, so other views in the table
                        // keep their background.
                        for (int i=0;i<((LinearLayout) parentTable).getChildCount();i++){
                            View vw = ((LinearLayout) parentTable).getChildAt(i);
                            if (vw instanceof LinearLayout){
                                vw.setBackgroundColor(emptyColor);
                            }
                        }
                        currentLayOut.setBackgroundColor(COLOR_SELECTED);
                    }
                }
            }
        }
    }

    /**
     * Reports true only for block numbers found in listenBlocks, checked by a linear scan.
     */
    @Override
    public boolean isListenThisBlock(int blockNum) {
        for (int val: Fragments_Encoder.listenBlocks) {
            if (val == blockNum)
                return true;
        }
        return false;
    }


    // Ждём ответа от платформы примерно timeOut миллисекунд
    private boolean isReturnResult(){
        // The counter advances at most once per millisecond: after each advance startTime is set
        // one millisecond ahead, and the next advance waits until the clock reaches it. With
        // timeOut 1000 the loop gives up after about 1000 ticks, roughly one second, and it polls
        // the flag the whole time without sleeping.
        int TimeOutCounter = 0;
        long startTime = System.currentTimeMillis();

        while (TimeOutCounter < timeOut){
            if (resultRecive.get()){
                // Clearing the flag consumes the reply, so the next request waits for a new one.
                resultRecive.set(false);
                return true;
            }
            if (startTime <= System.currentTimeMillis()){
                TimeOutCounter++;
                startTime = System.currentTimeMillis() + 1;
            }
        }
        return false;
    }


    /**
     * Runs one mode of the exchange off the UI thread. Each step sends one request, waits through
     * isReturnResult and then publishes progress. startNextStep chains the steps, so a missed
     * reply ends the run.
     */
    class LoadTask extends AsyncTask<Context, Integer, Void> {
        private ProgressDialog progressDialog;
        /**
         * True while the previous step got its reply; each step clears it before sending and sets
         * it again only on success.
         */
        private boolean startNextStep = false;

        @Override
        protected void onPreExecute() {
            // The title follows StatusAsyng as it stands when the task starts. The user cannot
            // dismiss the dialog; it is closed in onPostExecute.
            progressDialog = new ProgressDialog(getActivity());
            if (StatusAsyng == 0) {
                progressDialog.setTitle("Загружаю настройки энкодеров");
            }
            if (StatusAsyng == 1) {
                progressDialog.setTitle("Сбрасываю настройки энкодеров");
            }
            if (StatusAsyng == 2) {
                progressDialog.setTitle("Сохраняю настройки энкодеров");
            }
            progressDialog.setMessage("Пожалуйста подождите ...");
            progressDialog.setCancelable(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
            // Cleared on the UI thread before doInBackground starts, so an earlier reply is not
            // taken as the answer to the first request.
            resultRecive.set(false);
        }

        @Override
        protected Void doInBackground(Context ... params) {
            // Every mode starts with a status request for block 300 as a connection check. If it
            // gets no answer, progress 200 is published, which onProgressUpdate turns into a
            // no-connection toast, and nothing else is sent.
            tr.sendGetStatusMessage(300);
            if(isReturnResult()) {
                startNextStep = true;
            }else {
                publishProgress(200);
                return null;
            }
            // Load mode uses RESBUT to request slots 0 to 14 of each channel from 301 to 306 and
            // slots 0 to 3 of channel 307, 94 requests in all. Replies are handled by getMessage
            // on the receiver side while this loop waits.
            if (StatusAsyng == 0) {
                for (int i = 0; i < 15; i++) {
                    if (startNextStep) {
                        startNextStep = false;
                        tr.sendGetMessage("RESBUT", "301", String.valueOf(i));
                        if (isReturnResult()) {
                            // Progress for channels 301 to 304 runs 0 to 14, 25 to 39, 50 to 64
                            // and 75 to 89.
                            publishProgress(i * 1);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                }

                for (int i = 0; i < 15; i++) {
                    if (startNextStep) {
                        startNextStep = false;
                        tr.sendGetMessage("RESBUT", "302", String.valueOf(i));
                        if (isReturnResult()) {
                            publishProgress(i * 1 + 25);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                }

                for (int i = 0; i < 15; i++) {
                    if (startNextStep) {
                        startNextStep = false;
                        tr.sendGetMessage("RESBUT", "303", String.valueOf(i));
                        if (isReturnResult()) {
                            publishProgress(i * 1 + 50);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                }

                for (int i = 0; i < 15; i++) {
                    if (startNextStep) {
                        startNextStep = false;
                        tr.sendGetMessage("RESBUT", "304", String.valueOf(i));
                        if (isReturnResult()) {
                            publishProgress(i * 1 + 75);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                }

                for (int i = 0; i < 15; i++) {
                    if (startNextStep) {
                        startNextStep = false;
                        tr.sendGetMessage("RESBUT", "305", String.valueOf(i));
                        if (isReturnResult()) {
                            // Channels 305 and 306 step by 2, giving 0 to 28 and 33 to 61; channel
                            // 307 then gives 66, 74, 82 and 90.
                            publishProgress(i * 2);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                }

                for (int i = 0; i < 15; i++) {
                    if (startNextStep) {
                        startNextStep = false;
                        tr.sendGetMessage("RESBUT", "306", String.valueOf(i));
                        if (isReturnResult()) {
                            publishProgress(i * 2 + 33);
                            startNextStep = true;
                        } else {
                            return null;
                        }
                    }
                }

                for (int i = 0; i < 4; i++) {
                    if (startNextStep) {
                        startNextStep = false;
                        tr.sendGetMessage("RESBUT", "307", String.valueOf(i));
                        if (isReturnResult()){
                            publishProgress(i * 8 + 66);
                            startNextStep = true;
                        }else {
                            return null;
                        }
                    }
                }
                // Reached only when every request was answered, since a missed reply returns
                // earlier.
                publishProgress(100);
                startNextStep = true;
            }

            // Reset mode sends SET DEFAULT for channels 301 to 307 in order and waits for a reply
            // after each; the first unanswered command stops the rest. Progress goes 20, 30, 50,
            // 60, 70, 90, 100.
            if (StatusAsyng == 1) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET DEFAULT 301");
                    if(isReturnResult()){
                        publishProgress(20);
                        startNextStep = true;
                    }else {
                        return null;
                    }
                }

                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET DEFAULT 302");
                    if(isReturnResult()){
                        publishProgress(30);
                        startNextStep = true;
                    }else {
                        return null;
                    }

                }

                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET DEFAULT 303");
                    if(isReturnResult()){
                        publishProgress(50);
                        startNextStep = true;
                    }else {
                        return null;
                    }

                }

                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET DEFAULT 304");
                    if(isReturnResult()){
                        publishProgress(60);
                        startNextStep = true;
                    }else {
                        return null;
                    }

                }

                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET DEFAULT 305");
                    if(isReturnResult()){
                        publishProgress(70);
                        startNextStep = true;
                    }else {
                        return null;
                    }

                }

                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET DEFAULT 306");
                    if(isReturnResult()){
                        publishProgress(90);
                        startNextStep = true;
                    }else {
                        return null;
                    }

                }

                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET DEFAULT 307");
                    if(isReturnResult()){
                        publishProgress(100);
                        startNextStep = true;
                    }else {
                        return null;
                    }

                }
            }

            // Save mode sends SET WRITE SETTINGS for channels 301 to 307, with the same waits,
            // stop-on-timeout rule and progress steps as the reset sequence.
            if (StatusAsyng == 2) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 301");
                    if(isReturnResult()){
                        publishProgress(20);
                        startNextStep = true;
                    }else {
                        return null;
                    }

                }

                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 302");
                    if(isReturnResult()){
                        publishProgress(30);
                        startNextStep = true;
                    }else {
                        return null;
                    }
                }

                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 303");
                    if(isReturnResult()){
                        publishProgress(50);
                        startNextStep = true;
                    }else {
                        return null;
                    }
                }

                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 304");
                    if(isReturnResult()){
                        publishProgress(60);
                        startNextStep = true;
                    }else {
                        return null;
                    }
                }

                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 305");
                    if(isReturnResult()){
                        publishProgress(70);
                        startNextStep = true;
                    }else {
                        return null;
                    }
                }

                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 306");
                    if(isReturnResult()){
                        publishProgress(90);
                        startNextStep = true;
                    }else {
                        return null;
                    }
                }

                if (startNextStep) {
                    startNextStep = false;
                    tr.SendData("SET WRITE SETTINGS 307");
                    if(isReturnResult()){
                        publishProgress(100);
                        startNextStep = true;
                    }else {
                        return null;
                    }
                }
            }
            // Every path returns null; the outcome reaches the user only through published
            // progress.
            return null;
        }

        /**
         * Values below 150 move the bar; the 200 sentinel from the failed status check shows the
         * no-connection toast instead.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {

            if(values[0] < 150){
                progressDialog.setProgress(values[0]);
            }else {
                Toast.makeText(getActivity(), "Нет связи с платформой!", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog is dismissed on every exit path, including timeouts, so the
            // non-cancelable dialog never blocks the screen.
            progressDialog.dismiss();
        }
    }

    /**
     * Settings for one input slot as read from the platform. The constructor takes the fields in
     * the same order as the ten numbers of a full reply, after the channel.
     */
    public static class butttonCfg{
        int channel;        // Канал на который надо назначить. Определяет с каким устройством будем работать
        int value;          // Значение в второй координате: частота или индекс установки для примера.
        int deviation;      // Погрешность.
        int ClickAction;        // Действие при клике
        int ClickDdelayAction;  // Действие при удержании
        int ClickDoubleAction;  // Действие при двойном клике
        int TimeDelayClick;     // Время до реагирования на удержание
        int TimeDoubleClick;    // время до реагирования на двойной клик
        int ClickAction2;        // Действие при клике
        int ClickDdelayAction2;  // Действие при удержании
        int ClickDoubleAction2;  // Действие при двойном клике

        public butttonCfg(int channel, int value, int deviation, int ClickAction, int ClickDdelayAction, int ClickDoubleAction, int TimeDelayClick, int TimeDoubleClick,int ClickAction2, int ClickDdelayAction2, int ClickDoubleAction2) {
            this.channel = channel;
            this.value = value;
            this.deviation = deviation;
            this.ClickAction = ClickAction;
            this.ClickDdelayAction = ClickDdelayAction;
            this.ClickDoubleAction = ClickDoubleAction;
            this.TimeDelayClick = TimeDelayClick;
            this.TimeDoubleClick = TimeDoubleClick;
            this.ClickAction2 = ClickAction2;
            this.ClickDdelayAction2 = ClickDdelayAction2;
            this.ClickDoubleAction2 = ClickDoubleAction2;
        }
    }
}
