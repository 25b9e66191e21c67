/*
 * Fragment with eight seek bars, each tied to one two-digit point, "00" through "07", of DSP block
 * 123. Dragging a bar updates its label and, only while a touch is in progress, sends the
 * converted value through the Transmitter. On every resume, LoadTask asks for the block status and
 * then reads each point in turn. The receiver callbacks getReadyMessage and getMessage set the
 * shared resultRecive flag, which the background task polls and clears between requests. Replies
 * move the bars with setProgress, and the touch gate keeps those changes from being sent back.
 */
package ru.dalbedor.dalbedor_c12.DSP_Fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.support.v7.app.AppCompatActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.dalbedor.dalbedor_c12.Client.ClientFragment;
import ru.dalbedor.dalbedor_c12.Client.IntefaceForReceiver;
import ru.dalbedor.dalbedor_c12.Client.Transmitter;
import ru.dalbedor.dalbedor_c12.Function.Calculations;
import ru.dalbedor.dalbedor_c12.Function.GetStringFromFloat;
import ru.dalbedor.dalbedor_c12.R;

public class Fragment_Istochniki extends ClientFragment implements  SeekBar.OnSeekBarChangeListener,IntefaceForReceiver{

    SeekBar DspMasterVolSeecbar;
    SeekBar UsbSeecBar;
    TextView UsbValue;
    SeekBar BluetoothSeecBar;
    TextView BluetoothValue;
    SeekBar AuxSeecBar;
    TextView AuxValue;
    SeekBar SpdifSeecBar;
    TextView SpdifValue;
    SeekBar MatrixSeecBar;
    TextView MatrixValue;
    SeekBar MicSeecBar;
    TextView MicValue;
    SeekBar BeepSeekBar;
    TextView BeepValue;

    TextView DspMasterVolValue;
    TextView IstochnikiText;

    /**
     * Block numbers accepted by isListenThisBlock. The load task and onProgressChanged hard-code
     * "123" separately, so all three must change together.
     */
    private static final Integer[] listenBlocks = {123};

    /**
     * Reply flag shared by the receiver callbacks and the LoadTask worker thread, hence atomic. It
     * starts true, but onPreExecute clears it before any request is sent.
     */
    private final AtomicBoolean resultRecive = new AtomicBoolean(true);
    private Transmitter tr;
    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch. Bar changes made by
     * setProgress in getMessage then update labels without sending a set message.
     */
    private boolean SeecReadySend = false;
    /**
     * Number of one-millisecond ticks isReturnResult waits for each reply, so each step waits
     * about 1.5 s.
     */
    private static final int timeOut = 1500;
    LoadTask mt;

    /**
     * Used when the system recreates the fragment; tr stays null until onCreate builds one.
     */
    public Fragment_Istochniki() {}

    @SuppressLint("ValidFragment")
    public Fragment_Istochniki(Transmitter tr) {
        this.tr = tr;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A Transmitter is built from the hosting activity, which must be an AppCompatActivity or
        // the cast throws.
        if (tr == null) tr = new Transmitter((AppCompatActivity) getActivity()); // фрагмент пересоздан системой

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dsp_istochniki, container, false);

        DspMasterVolValue = (TextView) rootView.findViewById(R.id.DspMasterVolValue);
        IstochnikiText= (TextView) rootView.findViewById(R.id.IstochnikiText);
        UsbValue = (TextView) rootView.findViewById(R.id.UsbValue);
        BluetoothValue = (TextView) rootView.findViewById(R.id.BluetoothValue);
        AuxValue = (TextView) rootView.findViewById(R.id.AuxValue);
        SpdifValue = (TextView) rootView.findViewById(R.id.SpdifValue);
        MatrixValue = (TextView) rootView.findViewById(R.id.MatrixValue);
        MicValue = (TextView) rootView.findViewById(R.id.MicValue);
        BeepValue = (TextView) rootView.findViewById(R.id.BeepValue);

        DspMasterVolSeecbar = (SeekBar) rootView.findViewById(R.id.DspMasterVolSeecbar);
        UsbSeecBar = (SeekBar) rootView.findViewById(R.id.UsbSeekBar);
        BluetoothSeecBar = (SeekBar) rootView.findViewById(R.id.BluetoothSeekBar);
        AuxSeecBar = (SeekBar) rootView.findViewById(R.id.AuxSeekBar);
        MatrixSeecBar = (SeekBar) rootView.findViewById(R.id.MatrixSeekBar);
        SpdifSeecBar = (SeekBar) rootView.findViewById(R.id.SpdifSeekBar);
        MicSeecBar = (SeekBar) rootView.findViewById(R.id.MicSeekBar);
        BeepSeekBar = (SeekBar) rootView.findViewById(R.id.BeepSeekBar);


        DspMasterVolSeecbar.setOnSeekBarChangeListener(this);
        UsbSeecBar.setOnSeekBarChangeListener(this);
        BluetoothSeecBar.setOnSeekBarChangeListener(this);
        AuxSeecBar.setOnSeekBarChangeListener(this);
        MatrixSeecBar.setOnSeekBarChangeListener(this);
        SpdifSeecBar.setOnSeekBarChangeListener(this);
        MicSeecBar.setOnSeekBarChangeListener(this);
        BeepSeekBar.setOnSeekBarChangeListener(this);



        return rootView;
    }
/**
 * Picks the label and point code from the bar's id, so UsbSeekBar gives "01" and BeepSeekBar gives
 * "07". An id outside the switch keeps the default "00". The raw progress is shown on the label,
 * while the DSP gets the value converted by getVolForDSP_0_70 and then get5_23HEXStringFromValue.
 */
@Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        String point = "00";
    switch (seekBar.getId()) {
        case R.id.DspMasterVolSeecbar:
            DspMasterVolValue.setText(""+progress);
            point="00";
            break;
            case R.id.UsbSeekBar:
                UsbValue.setText(""+progress );
                point="01";
                break;
        case R.id.BluetoothSeekBar:
            BluetoothValue.setText(""+progress);
            point="02";
            break;
            case R.id.AuxSeekBar:
                AuxValue.setText(""+progress);
                point="03";
                break;
            case R.id.SpdifSeekBar:
                SpdifValue.setText(""+progress);
                point="04";
                break;
            case R.id.MatrixSeekBar:
                MatrixValue.setText(""+progress);
                point="05";
                break;
            case R.id.MicSeekBar:
                MicValue.setText(""+progress);
                point="06";
                break;
            case R.id.BeepSeekBar:
                BeepValue.setText(""+progress);
                point="07";
                break;
        }
    // Skipped for programmatic changes, so replies applied in getMessage are not echoed back as
    // set messages.
    if(SeecReadySend) {
        tr.sendSetMessage("DSP", "123",point, GetStringFromFloat.get5_23HEXStringFromValue(Calculations.getVolForDSP_0_70(progress)));
        // Shows the last sent encoded value, recomputed from the same progress.
        IstochnikiText.setText(""+GetStringFromFloat.get5_23HEXStringFromValue(Calculations.getVolForDSP_0_70(progress)));
    }
}
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        SeecReadySend = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        SeecReadySend = false;
    }

    /**
     * onStart, onPause and onStop only delegate to the superclass.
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
    public void onResume(){
        super.onResume();


        // Each resume starts a fresh load, and mt keeps only the most recent task.
        mt = new LoadTask();
        mt.execute(getContext());
    }
    @Override
    public void onStop() {
        super.onStop();

    }
    /**
     * Ready replies count as an answer for whichever wait isReturnResult is doing, including the
     * initial status request.
     */
    @Override
    public void getReadyMessage() {
        resultRecive.set(true);
    }
    @Override
    public void getMessage(String key, String value) {

        String[] arr = key.split(" ");
        if(arr.length == 2) {
            int pointInClass = Integer.parseInt(arr[1]);
            Number num;
            // Values longer than two characters go through getValueFrom5_23HEXString; shorter
            // ones, such as "0A", go through getIntValueFromHEXString and are widened to float.
            if (value.length() > 2) {
                num = GetStringFromFloat.getValueFrom5_23HEXString(value);
            } else {
                num = (float) GetStringFromFloat.getIntValueFromHEXString(value);
            }

            // Only indexes 0 to 7 set the reply flag. Any other index is ignored, so a pending
            // isReturnResult keeps waiting until it times out.
            switch (pointInClass) {
                case 0:
                    resultRecive.set(true);
                    // The value is mapped back with getVolFromDSP_0_70 and rounded to the nearest
                    // int for the bar.
                    DspMasterVolSeecbar.setProgress(Math.round(Calculations.getVolFromDSP_0_70(num.floatValue())));
                    break;
                case 1:
                    resultRecive.set(true);
                    UsbSeecBar.setProgress(Math.round(Calculations.getVolFromDSP_0_70(num.floatValue())));
                    break;
                case 2:
                    resultRecive.set(true);
                    BluetoothSeecBar.setProgress(Math.round(Calculations.getVolFromDSP_0_70(num.floatValue())));
                    break;
                case 3:
                    resultRecive.set(true);
                    AuxSeecBar.setProgress(Math.round(Calculations.getVolFromDSP_0_70(num.floatValue())));
                    break;
                case 4:
                    resultRecive.set(true);
                    SpdifSeecBar.setProgress(Math.round(Calculations.getVolFromDSP_0_70(num.floatValue())));
                    break;
                case 5:
                    resultRecive.set(true);
                    MatrixSeecBar.setProgress(Math.round(Calculations.getVolFromDSP_0_70(num.floatValue())));
                    break;
                case 6:
                    resultRecive.set(true);
                    MicSeecBar.setProgress(Math.round(Calculations.getVolFromDSP_0_70(num.floatValue())));
                    break;
                case 7:
                    resultRecive.set(true);
                    BeepSeekBar.setProgress(Math.round(Calculations.getVolFromDSP_0_70(num.floatValue())));
                    break;
            }
        }
    }

    @Override
    public boolean isListenThisBlock(int blockNum) {
        boolean resultValueCompliances = false;
        // Only block 123 is listened to; this must match the status request sent at the start
        // of the load task.
        for (int listened : listenBlocks) {
            if (listened == blockNum) {
                resultValueCompliances = true;
                break;
            }
        }
        return resultValueCompliances;
    }




    /**
     * Runs the read sequence off the UI thread. startNextStep chains the steps, so a missing reply
     * to the status request skips every point read.
     */
    class LoadTask extends AsyncTask<Context, Integer, Void> {
        private ProgressDialog progressDialog;        //Создаем диалог
        /**
         * Set after each successful step and cleared before the next request. Because of this,
         * later steps run only when the previous one got a reply.
         */
        private boolean startNextStep = false;


        // Busy-waits about 1500 ms for a reply flag; consumes it if set
        private boolean isReturnResult() {
            long time = System.currentTimeMillis();
            boolean result = false;
            // Counts elapsed milliseconds rather than loop passes: i only advances when the clock
            // has moved past the last tick, so timeOut increments take about timeOut ms regardless
            // of CPU speed.
            for (int i = 0; i < timeOut; ) {
                if (resultRecive.get()) {
                    // Clearing the flag consumes this reply, so the next request must wait for a
                    // new one.
                    resultRecive.set(false);
                    result = true;
                    break;
                }
                if (time <= System.currentTimeMillis()) {
                    time = System.currentTimeMillis() + 1;
                    i++;
                }
            }
            return result;
        }

        /**
         * The dialog is not cancelable and stays up until onPostExecute, with progress on a 0 to
         * 100 scale.
         */
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("Загружаю настройки источников звука");
            progressDialog.setMessage("Пожалуйста подождите ...");
            progressDialog.setCancelable(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
            // Discards any earlier reply, including the field's initial true, so the status wait
            // needs a real answer.
            resultRecive.set(false);
        }

        @Override
        protected Void doInBackground(Context... params) {
            tr.sendGetStatusMessage(123);
            // No status reply publishes 200. onProgressUpdate treats that as the no-connection
            // signal, and the task then ends without reading any point.
            if (isReturnResult()) {
                startNextStep = true;
            } else {
                publishProgress(200);
            }
            if (startNextStep) {
                startNextStep = false;
                tr.sendGetMessage("DSP", "123", "00");
                // A missing point reply ends the task silently. The dialog closes with the bars
                // only partly loaded and no toast is shown.
                if (!isReturnResult()) {
                    return null;
                }
                // Progress steps 11, 25, 37, 50, 65, 80, 90 and 100 follow points 00 to 07 in
                // order.
                publishProgress(11);
                startNextStep = true;
            }
            if (startNextStep) {
                startNextStep = false;
                tr.sendGetMessage("DSP", "123", "01");
                if (!isReturnResult()) {
                    return null;
                }
                publishProgress(25);
                startNextStep = true;
            }
            if (startNextStep) {
                startNextStep = false;
                tr.sendGetMessage("DSP", "123", "02");
                if (!isReturnResult()) {
                    return null;
                }
                publishProgress(37);
                startNextStep = true;
            }
            // If every reply arrives just before its timeout, the nine waits take up to about 13.5
            // s in total.
            if (startNextStep) {
                startNextStep = false;
                tr.sendGetMessage("DSP", "123", "03");
                if (!isReturnResult()) {
                    return null;
                }
                publishProgress(50);
                startNextStep = true;
            }
            if (startNextStep) {
                startNextStep = false;
                tr.sendGetMessage("DSP", "123", "04");
                if (!isReturnResult()) {
                    return null;
                }
                publishProgress(65);
                startNextStep = true;
            }
            if (startNextStep) {
                startNextStep = false;
                tr.sendGetMessage("DSP", "123", "05");
                if (!isReturnResult()) {
                    return null;
                }
                publishProgress(80);
                startNextStep = true;
            }
            if (startNextStep) {
                startNextStep = false;
                tr.sendGetMessage("DSP", "123", "06");
                if (!isReturnResult()) {
                    return null;
                }
                publishProgress(90);
                startNextStep = true;
            }
            if (startNextStep) {
                startNextStep = false;

                tr.sendGetMessage("DSP", "123", "07");

                // The last step has no early return, because the task ends here either way.
                if (isReturnResult()) {
                    publishProgress(100);
                    startNextStep = true;
                }
            }
            return null;
        }

        /**
         * Values below 150 are progress percentages. Anything else, such as the 200 sent after a
         * failed status request, shows the "no connection to the platform" toast instead.
         */
        protected void onProgressUpdate(Integer... values) {
            if (values[0] < 150) {
                progressDialog.setProgress(values[0]);
            } else {
                Toast.makeText(getActivity(), "Нет связи с платформой!", Toast.LENGTH_LONG).show();

            }
        }

        protected void onPostExecute(Void result) {

            // The dialog is dismissed, and a new one is created on the next resume.
            progressDialog.dismiss();

        }

    }





}
