/*
 * Keeps twelve DSP output volume sliders and an S/PDIF slider in step with parameter block 122 on
 * the device, through the Transmitter. When the user drags a slider, onProgressChanged turns its
 * position into a 5.23 hex string and sends it as a SET for that slider's point, 00 to 12. On
 * every resume, DspLoadTask runs on a background thread and asks for each point in turn, waiting
 * each time for the resultRecive flag. getReadyMessage and getMessage raise that flag when the
 * device replies, and getMessage moves the matching slider to the value it received.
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.support.v7.app.AppCompatActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.dalbedor.dalbedor_c12.Client.ClientFragment;
import ru.dalbedor.dalbedor_c12.Client.IntefaceForReceiver;
import ru.dalbedor.dalbedor_c12.Client.Transmitter;
import ru.dalbedor.dalbedor_c12.Function.Calculations;
import ru.dalbedor.dalbedor_c12.Function.GetStringFromFloat;
import ru.dalbedor.dalbedor_c12.R;

/**
 * Acts as the listener for every slider, and as the receiver that the client layer asks through
 * isListenThisBlock and then feeds through getReadyMessage and getMessage.
 */
public class Fragment_Out_Vol extends ClientFragment implements SeekBar.OnSeekBarChangeListener, IntefaceForReceiver {
    private Transmitter tr;

    /**
     * Slider i controls point i-1, so VolOut1Seecbar is point 00, and the S/PDIF slider is point
     * 12, in both the send path and the receive path.
     */
    SeekBar MasterVolSeecbar;
    SeekBar VolOut1Seecbar;
    SeekBar VolOut2Seecbar;
    SeekBar VolOut3Seecbar;
    SeekBar VolOut4Seecbar;
    SeekBar VolOut5Seecbar;
    SeekBar VolOut6Seecbar;
    SeekBar VolOut7Seecbar;
    SeekBar VolOut8Seecbar;
    SeekBar VolOut9Seecbar;
    SeekBar VolOut10Seecbar;
    SeekBar VolOut11Seecbar;
    SeekBar VolOut12Seecbar;
    SeekBar DSP_VolOutSPDIFseecbar;

    TextView MasterValue;
    TextView DacText1;
    TextView DacText2;

    TextView VolOut1Value;
    TextView VolOut2Value;
    TextView VolOut3Value;
    TextView VolOut4Value;
    TextView VolOut5Value;
    TextView VolOut6Value;
    TextView VolOut7Value;
    TextView VolOut8Value;
    TextView VolOut9Value;
    TextView VolOut10Value;
    TextView VolOut11Value;
    TextView VolOut12Value;
    TextView DSP_VolOutSPDIFvalue;

    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch, so only a drag by the user's
     * finger sends values; setProgress calls made by getMessage while loading update the labels
     * without echoing a SET back.
     */
    private boolean SeecReadySend = false;
    /**
     * Log tag shared by the send and receive log lines.
     */
    private static final String DatsDsp = "DataDsp";

    /**
     * Handshake between the load task and the reply callbacks: a callback sets it true, and
     * isReturnResult takes that true and resets it to false. It starts as true, which onPreExecute
     * clears before the first request.
     */
    private final AtomicBoolean resultRecive = new AtomicBoolean(true);
    /**
     * Number of 1 ms polls isReturnResult makes per request, so each step waits at least about 1.5
     * seconds before it gives up.
     */
    private static final int timeOut = 1500;

    /**
     * Only block 122 is listened for; isListenThisBlock scans this array.
     */
    private static final Integer[] listenBlocks={122};

    public Fragment_Out_Vol() {
    }

    /**
     * The menu passes the transmitter here; when the system re-creates the fragment through the
     * no-argument constructor, onCreate makes it from the activity.
     */
    public  Fragment_Out_Vol(Transmitter tr){
        this.tr = tr;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (tr == null) tr = new Transmitter((AppCompatActivity) getActivity()); // фрагмент пересоздан системой

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dsp_outvol, container, false);
        // Only rootView is returned, so this second inflated tree is used only to look up the
        // master slider from the sources layout.
        View istochnikiView = inflater.inflate(R.layout.fragment_dsp_istochniki, container, false);
        DacText1 = (TextView) rootView.findViewById(R.id.DacText1);
        DacText2 = (TextView) rootView.findViewById(R.id.DacText2);
        MasterValue = (TextView) rootView.findViewById(R.id.DSP_MasterValue);
        VolOut1Value = (TextView) rootView.findViewById(R.id.DSP_VolOut1Value);
        VolOut2Value = (TextView) rootView.findViewById(R.id.DSP_VolOut2Value);
        VolOut3Value = (TextView) rootView.findViewById(R.id.DSP_VolOut3Value);
        VolOut4Value = (TextView) rootView.findViewById(R.id.DSP_VolOut4Value);
        VolOut5Value = (TextView) rootView.findViewById(R.id.DSP_VolOut5Value);
        VolOut6Value = (TextView) rootView.findViewById(R.id.DSP_VolOut6Value);
        VolOut7Value = (TextView) rootView.findViewById(R.id.DSP_VolOut7Value);
        VolOut8Value = (TextView) rootView.findViewById(R.id.DSP_VolOut8Value);
        VolOut9Value = (TextView) rootView.findViewById(R.id.DSP_VolOut9Value);
        VolOut10Value = (TextView) rootView.findViewById(R.id.DSP_VolOut10Value);
        VolOut11Value = (TextView) rootView.findViewById(R.id.DSP_VolOut11Value);
        VolOut12Value = (TextView) rootView.findViewById(R.id.DSP_VolOut12Value);
        DSP_VolOutSPDIFvalue = (TextView) rootView.findViewById(R.id.DSP_VolOutSPDIFvalue);


        // The master slider comes from istochnikiView, not rootView; its id has no case in
        // onProgressChanged, so moving it reaches the default branch and sends nothing.
        MasterVolSeecbar = (SeekBar) istochnikiView.findViewById(R.id.UsbSeekBar);
        VolOut1Seecbar = (SeekBar) rootView.findViewById(R.id.DSP_VolOut1Seecbar);
        VolOut2Seecbar = (SeekBar) rootView.findViewById(R.id.DSP_VolOut2Seecbar);
        VolOut3Seecbar = (SeekBar) rootView.findViewById(R.id.DSP_VolOut3Seecbar);
        VolOut4Seecbar = (SeekBar) rootView.findViewById(R.id.DSP_VolOut4Seecbar);
        VolOut5Seecbar = (SeekBar) rootView.findViewById(R.id.DSP_VolOut5Seecbar);
        VolOut6Seecbar = (SeekBar) rootView.findViewById(R.id.DSP_VolOut6Seecbar);
        VolOut7Seecbar = (SeekBar) rootView.findViewById(R.id.DSP_VolOut7Seecbar);
        VolOut8Seecbar = (SeekBar) rootView.findViewById(R.id.DSP_VolOut8Seecbar);
        VolOut9Seecbar = (SeekBar) rootView.findViewById(R.id.DSP_VolOut9Seecbar);
        VolOut10Seecbar = (SeekBar) rootView.findViewById(R.id.DSP_VolOut10Seecbar);
        VolOut11Seecbar = (SeekBar) rootView.findViewById(R.id.DSP_VolOut11Seecbar);
        VolOut12Seecbar = (SeekBar) rootView.findViewById(R.id.DSP_VolOut12Seecbar);
        DSP_VolOutSPDIFseecbar = (SeekBar) rootView.findViewById(R.id.DSP_VolOutSPDIFseecbar);


        // All sliders share this fragment as their listener, and onProgressChanged tells them
        // apart by view id.
        MasterVolSeecbar.setOnSeekBarChangeListener(this);
        VolOut1Seecbar.setOnSeekBarChangeListener(this);
        VolOut2Seecbar.setOnSeekBarChangeListener(this);
        VolOut3Seecbar.setOnSeekBarChangeListener(this);
        VolOut4Seecbar.setOnSeekBarChangeListener(this);
        VolOut5Seecbar.setOnSeekBarChangeListener(this);
        VolOut6Seecbar.setOnSeekBarChangeListener(this);
        VolOut7Seecbar.setOnSeekBarChangeListener(this);
        VolOut8Seecbar.setOnSeekBarChangeListener(this);
        VolOut9Seecbar.setOnSeekBarChangeListener(this);
        VolOut10Seecbar.setOnSeekBarChangeListener(this);
        VolOut11Seecbar.setOnSeekBarChangeListener(this);
        VolOut12Seecbar.setOnSeekBarChangeListener(this);
        DSP_VolOutSPDIFseecbar.setOnSeekBarChangeListener(this);

        return rootView;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Used only as the prefix of the log line; the message itself is sent through
        // tr.sendSetMessage.
        StringBuilder sb = new StringBuilder("SET DSP 122 ");
        String point;
        // Maps the slider id to its value label and its two-digit point string. For example,
        // VolOut5Seecbar at progress 35 shows "35" and picks point "04".
        switch (seekBar.getId()) {
            case (R.id.DSP_VolOut1Seecbar):
                VolOut1Value.setText("" + progress);
                point="00";
                break;
            case (R.id.DSP_VolOut2Seecbar):
                VolOut2Value.setText("" + progress);
                point="01";
                break;
            case (R.id.DSP_VolOut3Seecbar):
                VolOut3Value.setText("" + progress);
                point="02";
                break;
            case (R.id.DSP_VolOut4Seecbar):
                VolOut4Value.setText("" + progress);
                point="03";
                break;
            case (R.id.DSP_VolOut5Seecbar):
                VolOut5Value.setText("" + progress);
                point="04";
                break;
            case (R.id.DSP_VolOut6Seecbar):
                VolOut6Value.setText("" + progress);
                point="05";
                break;
            case (R.id.DSP_VolOut7Seecbar):
                VolOut7Value.setText("" + progress);
                point="06";
                break;
            case (R.id.DSP_VolOut8Seecbar):
                VolOut8Value.setText("" + progress);
                point="07";
                break;
            case (R.id.DSP_VolOut9Seecbar):
                VolOut9Value.setText("" + progress);
                point="08";
                break;
            case (R.id.DSP_VolOut10Seecbar):
                VolOut10Value.setText("" + progress);
                point="09";
                break;
            case (R.id.DSP_VolOut11Seecbar):
                VolOut11Value.setText("" + progress);
                point="10";
                break;
            case (R.id.DSP_VolOut12Seecbar):
                VolOut12Value.setText("" + progress);
                point="11";
                break;
            case (R.id.DSP_VolOutSPDIFseecbar):
                DSP_VolOutSPDIFvalue.setText("" + progress);
                point="12";
                break;
            // Any slider not listed here, such as the master slider, returns before anything is
            // sent.
            default:
                return;
        }
        // Labels are updated on every change above, but a message goes out only while the user is
        // touching a slider; see SeecReadySend.
        if(SeecReadySend) {
            // The progress is converted with Calculations.getVolForDSP_0_70 and formatted as a
            // 5.23 hex string, then sent as a SET on block 122 at the chosen point. A drag sends
            // one message for each progress step it passes through.
            tr.sendSetMessage("DSP", "122", point, GetStringFromFloat.get5_23HEXStringFromValue(Calculations.getVolForDSP_0_70(progress)));
            // Shows the point and hex value just sent in DacText1, as feedback on screen.
            DacText1.setText("DSP 101"+" "+point + " " + GetStringFromFloat.get5_23HEXStringFromValue(Calculations.getVolForDSP_0_70(progress)));
            Log.d(DatsDsp, sb.toString() + " "+point + " " + GetStringFromFloat.get5_23HEXStringFromValue(Calculations.getVolForDSP_0_70(progress)) + " " + progress);
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        // Opens the send window for onProgressChanged.
        SeecReadySend = true;
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        // Closes the send window, so later changes made by code, such as a reload on resume, are
        // not sent back.
        SeecReadySend= false;
    }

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
        // A new load task is started every time the fragment resumes, and it reads all volume
        // parameters back from the device.
        super.onResume();
        // запускаем процесс загрузки настроек
        mt = new DspLoadTask();
        // A new DspLoadTask is created for each resume, because an AsyncTask can be executed only
        // once; doInBackground ignores the Context it is passed.
        mt.execute(getContext());
    }

    @Override
    public void onStop() {
        super.onStop();
    }



    /**
     * Sends a status request, then a GET for each of points 00 to 12 in order. Each step starts
     * only after the previous one got a reply, and the progress dialog stays open until the chain
     * ends or a step times out.
     */
    class DspLoadTask extends AsyncTask<Context, Integer, Void> {

        // объявим диалог
        private ProgressDialog progressDialog;

        /**
         * Polls resultRecive once per millisecond, up to timeOut times. It returns true as soon as
         * it sees the flag set, and it resets the flag so the next request needs a fresh reply.
         * For example, a reply after about 300 ms ends the loop near i=300 with true; with no
         * reply in 1500 polls it returns false.
         */
        private boolean isReturnResult(){
            boolean isResult=false;
            for (int i = 0; i < timeOut; i++) {
                try {
                    // An interrupt is only printed, and polling goes on for the rest of the
                    // iterations.
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Reading and clearing are two separate calls; a reply that arrives between them
                // is cleared along with this one.
                if (resultRecive.get()) {
                    resultRecive.set(false);
                    isResult=true;
                    break;
                }
            }
            return  isResult;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // СОЗДАЕМ и НАСТРАИВАЕМ диалог
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("Загружаю настройки громкости ...");
            progressDialog.setMessage("Пожалуйста подождите ...");
            // The dialog cannot be dismissed by the user; it closes only in onPostExecute.
            progressDialog.setCancelable(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            // запускаем диалог
            progressDialog.show();
            // Clears the initial true value, or a leftover one, so that the first wait is not
            // satisfied before the status request is even sent.
            resultRecive.set(false);
        }

        // переходим в параллельный поток и там кликаем загрузку блоков
        @Override
        protected Void doInBackground(Context... params) {
            boolean startNextStep=false;
            // Status request for block 122; without a reply, startNextStep stays false, all
            // thirteen GET steps are skipped, and the task ends.
            tr.sendGetStatusMessage(122);
            if (isReturnResult())
                startNextStep=true;

            if(startNextStep) { // группа основных запросов
                startNextStep=false;
                // Each step below follows the same pattern: request one point, wait in
                // isReturnResult, publish a percentage on success, or return at once on timeout.
                // The percentages are fixed per step and run from 2 up to 100.
                tr.sendGetMessage("DSP", "122", "00");
                if (isReturnResult())
                    publishProgress(2);
                else return null;
                startNextStep=true;
            }

            if(startNextStep) { // группа основных запросов
                startNextStep=false;
                tr.sendGetMessage("DSP", "122", "01");
                if (isReturnResult())
                    publishProgress(7);
                else return null;
                startNextStep=true;
            }

            if(startNextStep) { // группа основных запросов
                startNextStep=false;
                tr.sendGetMessage("DSP", "122", "02");
                if (isReturnResult())
                    publishProgress(14);
                else return null;
                startNextStep=true;
            }

            if(startNextStep) { // группа основных запросов
                startNextStep=false;
                tr.sendGetMessage("DSP", "122", "03");
                if (isReturnResult())
                    publishProgress(21);
                else return null;
                startNextStep=true;
            }

            if(startNextStep) { // группа основных запросов
                startNextStep=false;
                tr.sendGetMessage("DSP", "122", "04");
                if (isReturnResult())
                    publishProgress(28);
                else return null;
                startNextStep=true;
            }

            if(startNextStep) { // группа основных запросов
                startNextStep=false;
                tr.sendGetMessage("DSP", "122", "05");
                if (isReturnResult())
                    publishProgress(35);
                else return null;
                startNextStep=true;
            }

            if(startNextStep) { // группа основных запросов
                startNextStep=false;
                tr.sendGetMessage("DSP", "122", "06");
                if (isReturnResult())
                    publishProgress(42);
                else return null;
                startNextStep=true;
            }

            if(startNextStep) { // группа основных запросов
                startNextStep=false;
                tr.sendGetMessage("DSP", "122", "07");
                if (isReturnResult())
                    publishProgress(49);
                else return null;
                startNextStep=true;
            }

            if(startNextStep) { // группа основных запросов
                startNextStep=false;
                tr.sendGetMessage("DSP", "122", "08");
                if (isReturnResult())
                    publishProgress(63);
                else return null;
                startNextStep=true;
            }

            if(startNextStep) { // группа основных запросов
                startNextStep=false;
                tr.sendGetMessage("DSP", "122", "09");
                if (isReturnResult())
                    publishProgress(70);
                else return null;
                startNextStep=true;
            }

            if(startNextStep) { // группа основных запросов
                startNextStep=false;
                tr.sendGetMessage("DSP", "122", "10");
                if (isReturnResult())
                    publishProgress(77);
                else return null;
                startNextStep=true;
            }

            if(startNextStep) { // группа основных запросов
                startNextStep=false;
                tr.sendGetMessage("DSP", "122", "11");
                if (isReturnResult())
                    publishProgress(90);
                else return null;
                startNextStep=true;
            }

            if(startNextStep) { // группа основных запросов
                startNextStep=false;
                // The last step, the S/PDIF point 12, is the only one that reports 100 when it
                // succeeds.
                tr.sendGetMessage("DSP", "122", "12");
                if (isReturnResult())
                    publishProgress(100);
                else return null;
                startNextStep=true;
            }
            // Reached only after every step succeeded, or straight after a failed status request;
            // a timeout returns earlier.
            return null;
        }

        // в основном потоке обновляем progressDialog
        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread with the single value from publishProgress.
            progressDialog.setProgress(values[0]);
        }

        // по окончанию загрузки данных закрываем диалог
        @Override
        protected void onPostExecute(Void result) {
            // Runs after either way of leaving doInBackground, so a timeout also closes the
            // dialog; the sliders keep whatever values arrived before the timeout.
            progressDialog.dismiss();
        }
    }

    /**
     * The load task started by the most recent onResume.
     */
    DspLoadTask mt;


    @Override
    public void getReadyMessage() {
        // Raises the handshake flag for a reply that carries no value, such as the answer to the
        // status request in doInBackground.
        resultRecive.set(true);
    }

    @Override
    public void getMessage(String key, String value) {
        // The key must split into exactly two space-separated tokens, with the point number
        // second; any other shape is ignored and does not raise the handshake flag.
        String arr[] = key.split(" ");  //Arr[1] номер параметра ТОЛЬКО ЧИСЛО
        if (arr.length==2){
            // A second token that is not a number makes Integer.parseInt throw a
            // NumberFormatException. A token of "07" parses to 7, which selects VolOut8Seecbar.
            int pointInClass = Integer.parseInt(arr[1]);
            Number val;

            // Values longer than two characters are decoded as 5.23 hex; shorter ones are read as
            // a plain hex integer and widened to float, so both reach the same float conversion
            // below.
            if (value.length() > 2) {
                val = GetStringFromFloat.getValueFrom5_23HEXString(value);
            } else {
                val = (float) GetStringFromFloat.getIntValueFromHEXString(value);
            }

            // Points 0 to 12 raise the handshake flag and move their slider to the rounded result
            // of Calculations.getVolFromDSP_0_70. Other numbers match no case, so they leave the
            // flag unchanged.
            switch(pointInClass){

                case 0:
                    resultRecive.set(true);
                    // setProgress calls onProgressChanged, which refreshes the value label; no SET
                    // is sent back unless the user is touching a slider at that moment.
                    VolOut1Seecbar.setProgress(Math.round(Calculations.getVolFromDSP_0_70(val.floatValue())));
                    break;
                case 1:
                    resultRecive.set(true);
                    VolOut2Seecbar.setProgress(Math.round(Calculations.getVolFromDSP_0_70(val.floatValue())));
                    break;
                case 2:
                    resultRecive.set(true);
                    VolOut3Seecbar.setProgress(Math.round(Calculations.getVolFromDSP_0_70(val.floatValue())));
                    break;
                case 3:
                    resultRecive.set(true);
                    VolOut4Seecbar.setProgress(Math.round(Calculations.getVolFromDSP_0_70(val.floatValue())));
                    break;
                case 4:
                    resultRecive.set(true);
                    VolOut5Seecbar.setProgress(Math.round(Calculations.getVolFromDSP_0_70(val.floatValue())));
                    break;
                case 5:
                    resultRecive.set(true);
                    VolOut6Seecbar.setProgress(Math.round(Calculations.getVolFromDSP_0_70(val.floatValue())));
                    break;
                case 6:
                    resultRecive.set(true);
                    VolOut7Seecbar.setProgress(Math.round(Calculations.getVolFromDSP_0_70(val.floatValue())));
                    break;
                case 7:
                    resultRecive.set(true);
                    VolOut8Seecbar.setProgress(Math.round(Calculations.getVolFromDSP_0_70(val.floatValue())));
                    break;
                case 8:
                    resultRecive.set(true);
                    VolOut9Seecbar.setProgress(Math.round(Calculations.getVolFromDSP_0_70(val.floatValue())));
                    break;
                case 9:
                    resultRecive.set(true);
                    VolOut10Seecbar.setProgress(Math.round(Calculations.getVolFromDSP_0_70(val.floatValue())));
                    break;
                case 10:
                    resultRecive.set(true);
                    VolOut11Seecbar.setProgress(Math.round(Calculations.getVolFromDSP_0_70(val.floatValue())));
                    break;
                case 11:
                    resultRecive.set(true);
                    VolOut12Seecbar.setProgress(Math.round(Calculations.getVolFromDSP_0_70(val.floatValue())));
                    break;
                case 12:
                    resultRecive.set(true);
                    DSP_VolOutSPDIFseecbar.setProgress(Math.round(Calculations.getVolFromDSP_0_70(val.floatValue())));
                    break;
            } // END of SWITCH
            // Logged for any point number, including ones that matched no case.
            Log.d(DatsDsp, "STM data " + " " + pointInClass + " " + value +  " "+ Math.round(Calculations.getVolFromDSP_0_70(val.floatValue())));
        }
    }

    @Override
    public boolean isListenThisBlock(int blockNum) {
        boolean isListen = false;
        // Linear search of listenBlocks; it returns true only for a number that appears there,
        // which here means 122 alone.
        for (int listen : listenBlocks
             ) {
            if (listen == blockNum) {
                isListen = true;
                break;
            }
        }
        return  isListen;
    }

}
