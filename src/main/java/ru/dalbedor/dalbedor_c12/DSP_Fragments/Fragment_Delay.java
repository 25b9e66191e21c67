/*
 * Edits twelve per-channel delay values held in DSP block 121, talking to it through a
 * Transmitter. On each resume a background LoadTask asks for the block status and then reads
 * points 00 to 11 one at a time, waiting for an answer after each request. Answers arrive through
 * getMessage, which parses the hex value into the matching seek bar and raises the shared
 * resultRecive flag that the task polls. A bar change is written back as a set message only while
 * the user is touching a bar, so positions set by incoming answers outside a touch are not sent
 * back. setDisplay turns a bar position into the unit chosen in the spinner and writes it to that
 * channel's label.
 */
package ru.dalbedor.dalbedor_c12.DSP_Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.support.v7.app.AppCompatActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.dalbedor.dalbedor_c12.Client.ClientFragment;
import ru.dalbedor.dalbedor_c12.Client.IntefaceForReceiver;
import ru.dalbedor.dalbedor_c12.Client.Transmitter;
import ru.dalbedor.dalbedor_c12.Function.GetStringFromFloat;
import ru.dalbedor.dalbedor_c12.R;

public class Fragment_Delay extends ClientFragment implements SeekBar.OnSeekBarChangeListener, IntefaceForReceiver {
    TextView Ch1Val;
    TextView Ch2Val;
    TextView Ch3Val;
    TextView Ch4Val;
    TextView Ch5Val;
    TextView Ch6Val;
    TextView Ch7Val;
    TextView Ch8Val;
    TextView Ch9Val;
    TextView Ch10Val;
    TextView Ch11Val;
    TextView Ch12Val;
    /**
     * A new task is created on every resume, because an AsyncTask instance can run only once.
     */
    LoadTask mt;
    Spinner GaugSpinner;
    /**
     * Spinner position chosen by the user, read by setDisplay: 0 to 5 pick a unit, and any other
     * value leaves the label with empty text.
     */
    int DisplayGrap = 0;
    SeekBar Ch1seekBar;
    SeekBar Ch2seekBar;
    SeekBar Ch3seekBar;
    SeekBar Ch4seekBar;
    SeekBar Ch5seekBar;
    SeekBar Ch6seekBar;
    SeekBar Ch7seekBar;
    SeekBar Ch8seekBar;
    SeekBar Ch9seekBar;
    SeekBar Ch10seekBar;
    SeekBar Ch11seekBar;
    SeekBar Ch12seekBar;
    private final static String DatsDsp ="DataDsp";
    /**
     * Number of roughly one-millisecond steps isReturnResult waits, so each request gets about 1500
     * ms before loading stops.
     */
    private static final int timeOut = 1500;
    /**
     * Block numbers that isListenThisBlock accepts; only 121 is listed.
     */
    private final static Integer []listenBlocks ={121};
    /**
     * Handshake between the loader and incoming messages. onPreExecute clears it, getReadyMessage
     * and getMessage raise it, and isReturnResult consumes it by resetting it to false once seen.
     * It starts true.
     */
    private final AtomicBoolean resultRecive = new AtomicBoolean(true);
    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch; onProgressChanged sends a
     * value only while it is set.
     */
    private boolean SeecReadySend=false;
    private Transmitter tr;
/**
 * The system uses this constructor when it re-creates the fragment; tr is then built in onCreate.
 */
public Fragment_Delay(){}

    public Fragment_Delay(Transmitter tr){
        this.tr=tr;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the hosting activity to be an AppCompatActivity; any other host throws
        // ClassCastException here.
        if (tr == null) tr = new Transmitter((AppCompatActivity) getActivity()); // фрагмент пересоздан системой

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_dsp_delay, container, false);
        GaugSpinner=(Spinner)rootView.findViewById(R.id.GaugSpinner);
        // Item positions in R.array.DelayDisplay must line up with the DisplayGrap cases 0 to 5 in
        // setDisplay, or labels show the wrong unit.
        ArrayAdapter<?> adapter =
                ArrayAdapter.createFromResource(rootView.getContext(), R.array.DelayDisplay, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Ch1Val = (TextView) rootView.findViewById(R.id.Ch1Val);
        Ch2Val = (TextView) rootView.findViewById(R.id.Ch2Val);
        Ch3Val = (TextView) rootView.findViewById(R.id.Ch3Val);
        Ch4Val = (TextView) rootView.findViewById(R.id.Ch4Val);
        Ch5Val = (TextView) rootView.findViewById(R.id.Ch5Val);
        Ch6Val = (TextView) rootView.findViewById(R.id.Ch6Val);
        Ch7Val = (TextView) rootView.findViewById(R.id.Ch7Val);
        Ch8Val = (TextView) rootView.findViewById(R.id.Ch8Val);
        Ch9Val = (TextView) rootView.findViewById(R.id.Ch9Val);
        Ch10Val = (TextView) rootView.findViewById(R.id.Ch10Val);
        Ch11Val = (TextView) rootView.findViewById(R.id.Ch11Val);
        Ch12Val = (TextView) rootView.findViewById(R.id.Ch12Val);

        Ch1seekBar = (SeekBar) rootView.findViewById(R.id.Ch1seekBar);
        Ch2seekBar = (SeekBar) rootView.findViewById(R.id.Ch2seekBar);
        Ch3seekBar = (SeekBar) rootView.findViewById(R.id.Ch3seekBar);
        Ch4seekBar = (SeekBar) rootView.findViewById(R.id.Ch4seekBar);
        Ch5seekBar = (SeekBar) rootView.findViewById(R.id.Ch5seekBar);
        Ch6seekBar = (SeekBar) rootView.findViewById(R.id.Ch6seekBar);
        Ch7seekBar = (SeekBar) rootView.findViewById(R.id.Ch7seekBar);
        Ch8seekBar = (SeekBar) rootView.findViewById(R.id.Ch8seekBar);
        Ch9seekBar = (SeekBar) rootView.findViewById(R.id.Ch9seekBar);
        Ch10seekBar = (SeekBar) rootView.findViewById(R.id.Ch10seekBar);
        Ch11seekBar = (SeekBar) rootView.findViewById(R.id.Ch11seekBar);
        Ch12seekBar = (SeekBar) rootView.findViewById(R.id.Ch12seekBar);

        Ch1seekBar.setOnSeekBarChangeListener(this);
        Ch2seekBar.setOnSeekBarChangeListener(this);
        Ch3seekBar.setOnSeekBarChangeListener(this);
        Ch4seekBar.setOnSeekBarChangeListener(this);
        Ch5seekBar.setOnSeekBarChangeListener(this);
        Ch6seekBar.setOnSeekBarChangeListener(this);
        Ch7seekBar.setOnSeekBarChangeListener(this);
        Ch8seekBar.setOnSeekBarChangeListener(this);
        Ch9seekBar.setOnSeekBarChangeListener(this);
        Ch10seekBar.setOnSeekBarChangeListener(this);
        Ch11seekBar.setOnSeekBarChangeListener(this);
        Ch12seekBar.setOnSeekBarChangeListener(this);

        // The adapter and listener are attached only after every label and bar is looked up,
        // because onItemSelected reads all twelve of them.
        GaugSpinner.setAdapter(adapter);
        GaugSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing the unit redraws all twelve labels from the bars' current positions and
                // sends nothing to the DSP.
                DisplayGrap=position;
                setDisplay(1,Ch1seekBar.getProgress());
                setDisplay(2,Ch2seekBar.getProgress());
                setDisplay(3,Ch3seekBar.getProgress());
                setDisplay(4,Ch4seekBar.getProgress());
                setDisplay(5,Ch5seekBar.getProgress());
                setDisplay(6,Ch6seekBar.getProgress());
                setDisplay(7,Ch7seekBar.getProgress());
                setDisplay(8,Ch8seekBar.getProgress());
                setDisplay(9,Ch9seekBar.getProgress());
                setDisplay(10,Ch10seekBar.getProgress());
                setDisplay(11 ,Ch11seekBar.getProgress());
                setDisplay(12,Ch12seekBar.getProgress());
            }
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return rootView;
    }



    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


        // Point index inside block 121 is the channel number minus one, as two digits: Ch1 is "00"
        // and Ch12 is "11".
        String point="00";
        switch (seekBar.getId()) {
            case R.id.Ch3seekBar:
                setDisplay(3,progress);
                point="02";
                break;
            case R.id.Ch7seekBar:
                setDisplay(7,progress);
                point="06";
                break;
            case R.id.Ch6seekBar:
                setDisplay(6,progress);
                point="05";
                break;
            case R.id.Ch2seekBar:
                setDisplay(2,progress);
                point="01";
                break;
            case R.id.Ch1seekBar:
                setDisplay(1,progress);
                point="00";
                break;
            case R.id.Ch5seekBar:
                setDisplay(5,progress);
                point="04";
                break;
            case R.id.Ch4seekBar:
                setDisplay(4,progress);
                point="03";
                break;
            case R.id.Ch8seekBar:
                setDisplay(8,progress);
                point="07";
                break;
            case R.id.Ch12seekBar:
                setDisplay(12,progress);
                point="11";
                break;
            case R.id.Ch11seekBar:
                setDisplay(11 ,progress);
                point="10";
                break;
            case R.id.Ch10seekBar:
                setDisplay(10,progress);
                point="09";
                break;
            case R.id.Ch9seekBar:
                setDisplay(9,progress);
                point="08";
                break;
        }
        // The check runs on every change, so each intermediate position during a drag is sent.
        // Example: dragging Ch3 to 255 sends "DSP", "121", "02" and GetIntToHex of 255.
        if (SeecReadySend)
            tr.sendSetMessage("DSP","121",point,GetStringFromFloat.GetIntToHex(progress));


    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        SeecReadySend=true;

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        SeecReadySend=false;

    }






    /**
     * The conversions treat the bar position as a count at 96000 per second, with sound at 340 per
     * second in metres. Example with progress 96: unit 0 gives 96/96000*1000 = "1.00"
     * milliseconds; 1 gives 340 mm; 2 gives 34 cm; 3 gives 0.34 m; 4 gives 0.34*39.37 = 13.39 in;
     * 5 shows the raw "96". String.format uses the default locale, so the decimal separator may be
     * a comma.
     */
    void setDisplay(int ch,int progress){
        String Grap="";
        double SetProgress=progress;
        String SetDisplay="";

        // The unit checks are separate ifs, not else-ifs, but DisplayGrap matches at most one of
        // them.
        if (DisplayGrap==0)
        {
            Grap="m\u0441";
            SetDisplay=String.format("%.2f", SetProgress/96000*1000);

        }
        if (DisplayGrap==1)
        {
            Grap="mm";
            SetDisplay=String.format("%.0f", SetProgress/96000*340* 1000);
        }
        if (DisplayGrap==2)
        {
            Grap="cm";
            SetDisplay=String.format("%.0f", SetProgress/96000*340* 100);
        }
        if (DisplayGrap==3)
        {
            Grap="m";
            SetDisplay=String.format("%.2f", SetProgress/96000*340);
        }
        if (DisplayGrap==4)
        {
            Grap="in";
            SetDisplay=String.format("%.2f", SetProgress/96000*340* 39.37);
        }
        if (DisplayGrap==5)
        {
            Grap="c";
            // Unit 5 skips every conversion and prints the bar position as an integer.
            SetDisplay=String.format("%d", progress);
        }
        // A channel outside 1 to 12 updates no label.
        switch (ch) {
            case 1:
                Ch1Val.setText(SetDisplay+Grap);
                break;
            case 2:
                Ch2Val.setText(SetDisplay+Grap);
                break;
            case 3:
                Ch3Val.setText(SetDisplay+Grap);
                break;
            case 4:
                Ch4Val.setText(SetDisplay+Grap);
                break;
            case 5:
                Ch5Val.setText(SetDisplay+Grap);
                break;
            case 6:
                Ch6Val.setText(SetDisplay+Grap);
                break;
            case 7:
                Ch7Val.setText(SetDisplay+Grap);
                break;
            case 8:
                Ch8Val.setText(SetDisplay+Grap);
                break;
            case 9:
                Ch9Val.setText(SetDisplay+Grap);
                break;
            case 10:
                Ch10Val.setText(SetDisplay+Grap);
                break;
            case 11:
                Ch11Val.setText(SetDisplay+Grap);
                break;
            case 12:
                Ch12Val.setText(SetDisplay+Grap);
                break;
        }
    }

     @Override
    public void onStart(){
        super.onStart();

         Log.d(DatsDsp,"Start");
    }



    @Override
    public void onPause() {
        super.onPause();
        Log.d(DatsDsp,"Pause");

    }

    /**
     * Every resume reloads all twelve values from the DSP behind a non-cancelable dialog, so
     * values changed elsewhere while the fragment was paused are picked up.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(DatsDsp,"Resum");
        mt = new LoadTask();
        mt.execute(getContext());
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(DatsDsp,"Stop");

    }

    @Override
    public void getReadyMessage() {
        // Raising the flag lets the status wait in doInBackground finish successfully.
        resultRecive.set(true);
    }

    @Override
    public void getMessage(String key, String value) {

        // The key must split into exactly two words, the second a decimal point index; other keys
        // are ignored. Example: key "x 3" with value "1F" sets Ch4seekBar to 31.
        String[] arr = key.split(" ");

        if (arr.length == 2) {

            // A non-numeric index or value throws NumberFormatException here, or at the hex parse
            // below.
            int pointInClass = Integer.parseInt(arr[1]);


            switch (pointInClass) {
                case 0:
                    // Setting the bar also fires onProgressChanged, which redraws the label; the
                    // value is not sent back unless a touch is in progress.
                    resultRecive.set(true);
                    Ch1seekBar.setProgress(Integer.parseInt(value,16));
                    break;
                case 1:
                    resultRecive.set(true);
                    Ch2seekBar.setProgress(Integer.parseInt(value,16));
                    break;
                case 2:
                    resultRecive.set(true);
                    Ch3seekBar.setProgress(Integer.parseInt(value,16));
                    break;
                case 3:
                    resultRecive.set(true);
                    Ch4seekBar.setProgress(Integer.parseInt(value,16));
                    break;
                case 4:
                    resultRecive.set(true);
                    Ch5seekBar.setProgress(Integer.parseInt(value,16));
                    break;
                case 5:
                    resultRecive.set(true);
                    Ch6seekBar.setProgress(Integer.parseInt(value,16));
                    break;
                case 6:
                    resultRecive.set(true);
                    Ch7seekBar.setProgress(Integer.parseInt(value,16));
                    break;
                case 7:
                    resultRecive.set(true);
                    Ch8seekBar.setProgress(Integer.parseInt(value,16));
                    break;
                case 8:
                    resultRecive.set(true);
                    Ch9seekBar.setProgress(Integer.parseInt(value,16));
                    break;
                case 9:
                    resultRecive.set(true);
                    Ch10seekBar.setProgress(Integer.parseInt(value,16));
                    break;
                case 10:
                    resultRecive.set(true);
                    Ch11seekBar.setProgress(Integer.parseInt(value,16));
                    break;
                case 11:
                    resultRecive.set(true);
                    Ch12seekBar.setProgress(Integer.parseInt(value,16));
                    break;
                // Points outside 0 to 11 do not raise the flag, so the loader keeps waiting until
                // it times out.
                default:
                    break;
            }

        }

    }

    @Override
    public boolean isListenThisBlock(int blockNum) {
        boolean isListen = false;

        // Linear scan: 121 gives true and every other block gives false.
        for (int val : listenBlocks) {
            if (val == blockNum) {
                isListen = true;
                break;
            }
        }

        return isListen;
    }
    /**
     * doInBackground runs off the UI thread and does the request-and-wait sequence. onPreExecute,
     * onProgressUpdate and onPostExecute run on the UI thread and drive the dialog.
     */
    class LoadTask extends AsyncTask<Context, Integer, Void> {

        private ProgressDialog progressDialog;
        /**
         * Links the steps: each step runs only when the one before it finished with an answer.
         */
        private boolean startNextStep = false;

        // Polls for an answer, counting one step per elapsed millisecond, up to timeOut steps
        private boolean isReturnResult() {
            // The wait spins without sleeping and returns true as soon as the flag is up.
            // Resetting the flag makes the next wait need a fresh answer; any call that raises it
            // counts, not only the reply for the point just requested.
            long wait = System.currentTimeMillis();
            boolean isReturn = false;
            int i = 0;
            while (i < timeOut) {
                if (resultRecive.get()) {
                    isReturn = true;
                    resultRecive.set(false);
                    break;
                }
                // wait starts at the current time, so the first pass counts a step at once; after
                // that i advances at most once per clock millisecond.
                if (wait <= System.currentTimeMillis()) {
                    i++;
                    wait = System.currentTimeMillis() + 1;
                }
            }

            return isReturn;
        }

        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("Загружаю настройки задержек");
            progressDialog.setMessage("Пожалуйста подождите ...");
            progressDialog.setCancelable(false);
            progressDialog.setMax(100);

            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
            // Clearing the flag here stops its initial true value, or a stale answer, from
            // satisfying the status wait.
            resultRecive.set(false);

        }

        protected Void doInBackground(Context... ctx) {
            // If the status answer does not arrive in time, no point is read and the task goes
            // straight to onPostExecute.
            tr.sendGetStatusMessage(121);
            if (isReturnResult()) {
                startNextStep = true;
                // Each step sends a read for one point, waits for an answer, then reports a fixed
                // percentage: 10, 21, 31 and so on up to 100. A timeout returns at once, so later
                // bars keep their old positions.
                if (startNextStep) {
                    startNextStep = false;
                    tr.sendGetMessage("DSP","121","00");
                    if (!isReturnResult()) {
                        return null;
                    }
                    publishProgress(10);
                    startNextStep = true;
                }
                if (startNextStep) {
                    startNextStep = false;
                    tr.sendGetMessage("DSP","121","01");
                    if (!isReturnResult()) {
                        return null;
                    }
                    publishProgress(21);
                    startNextStep = true;
                }
                if (startNextStep){
                    startNextStep = false;
                    tr.sendGetMessage("DSP","121","02");
                    if (!isReturnResult()) {
                        return null;
                    }
                    publishProgress(31);
                    startNextStep = true;
                }
                if (startNextStep){
                    startNextStep = false;
                    tr.sendGetMessage("DSP","121","03");
                    if (!isReturnResult()) {
                        return null;
                    }
                    publishProgress(41);
                    startNextStep = true;
                }
                if (startNextStep){
                    startNextStep = false;
                    tr.sendGetMessage("DSP","121","04");
                    if (!isReturnResult()) {
                        return null;
                    }
                    publishProgress(51);
                    startNextStep = true;
                }
                if (startNextStep){
                    startNextStep = false;
                    tr.sendGetMessage("DSP","121","05");
                    if (!isReturnResult()) {
                        return null;
                    }
                    publishProgress(61);
                    startNextStep = true;
                }
                if (startNextStep){
                    startNextStep = false;
                    tr.sendGetMessage("DSP","121","06");
                    if (!isReturnResult()) {
                        return null;
                    }
                    publishProgress(75);
                    startNextStep = true;
                }
                if (startNextStep){
                    startNextStep = false;
                    tr.sendGetMessage("DSP","121","07");
                    if (!isReturnResult()) {
                        return null;
                    }
                    publishProgress(79);
                    startNextStep = true;
                }
                if (startNextStep){
                    startNextStep = false;
                    tr.sendGetMessage("DSP","121","08");
                    if (!isReturnResult()) {
                        return null;
                    }
                    publishProgress(85);
                    startNextStep = true;
                }
                if (startNextStep){
                    startNextStep = false;
                    tr.sendGetMessage("DSP","121","09");
                    if (!isReturnResult()) {
                        return null;
                    }
                    publishProgress(90);
                    startNextStep = true;
                }
                if (startNextStep){
                    startNextStep = false;
                    tr.sendGetMessage("DSP","121","10");
                    if (!isReturnResult()) {
                        return null;
                    }
                    publishProgress(95);
                    startNextStep = true;
                }
                if (startNextStep){
                    startNextStep = false;
                    tr.sendGetMessage("DSP","121","11");
                    if (!isReturnResult()) {
                        return null;
                    }
                    publishProgress(100);
                    startNextStep = true;
                }

            }


            return null;
        }


        /**
         * Only the first value is used; each publishProgress call passes exactly one.
         */
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }


        /**
         * Runs after success and after early timeout returns alike, so the dialog is always
         * closed.
         */
        protected void onPostExecute(Void result) {

            progressDialog.dismiss();

        }
    }
}
