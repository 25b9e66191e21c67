/*
 * Shows and edits the volume levels and mute switches of a DSP's outputs, keeping on-screen seek
 * bars and switches in step with values held in DSP blocks 101 and 122. Each time the fragment
 * resumes, an inner AsyncTask asks the Transmitter for block 101's status and then for each point
 * in turn. Before each next request it waits for getMessage or getReadyMessage to raise the shared
 * resultRecive flag. Replies arrive through getMessage, which converts them into seek-bar
 * positions and switch states. The firstInicialization flag is set only once the final block-122
 * reply is handled. Until then the seek-bar and switch listeners update labels but send nothing,
 * and onStart, onResume, onPause and onStop clear the flag again.
 */
package ru.dalbedor.dalbedor_c12.DAC_fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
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

/**
 * Acts as the listener for all fourteen seek bars and as the receiver for DSP replies through
 * getMessage, getReadyMessage and isListenThisBlock.
 */
public class Fragments_DAC_Settings extends ClientFragment implements SeekBar.OnSeekBarChangeListener, IntefaceForReceiver {
    /**
     * Log tag used by every Log.d call in this fragment.
     */
    private static final String DatsDsp = "DataDsp";
    /**
     * Time budget for isReturnResult, counted in elapsed milliseconds, so one unanswered request
     * stalls the loader for about a second and a half before it gives up.
     */
    private static final int timeOut = 1500;
    /**
     * One label, switch and seek bar per channel: the master, outputs 1 to 12 and S/PDIF; the
     * S/PDIF channel has a label and a bar but no mute switch.
     */
    TextView DacText1, DacText2, MasterValue, VolOut1Value, VolOut2Value, VolOut3Value, VolOut4Value, VolOut5Value, VolOut6Value, VolOut7Value, VolOut8Value, VolOut9Value, VolOut10Value, VolOut11Value, VolOut12Value, VolOutSpdifValue;
    Switch MasterMut,VolOut1Mut, VolOut2Mut, VolOut3Mut, VolOut4Mut, VolOut5Mut, VolOut6Mut, VolOut7Mut, VolOut8Mut, VolOut9Mut, VolOut10Mut, VolOut11Mut, VolOut12Mut;
    SeekBar MasterVolSeecbar, VolOut1Seecbar, VolOut2Seecbar, VolOut3Seecbar, VolOut4Seecbar, VolOut5Seecbar, VolOut6Seecbar, VolOut7Seecbar, VolOut8Seecbar, VolOut9Seecbar, VolOut10Seecbar, VolOut11Seecbar, VolOut12Seecbar, VolOutSpdifSeecbar;
    private BroadcastReceiver reciiver;
    /**
     * getMessage and getReadyMessage set this to true when a reply arrives, and isReturnResult,
     * polling from the AsyncTask's background thread, consumes it by setting it back to false; the
     * atomic type makes each write visible across those threads.
     */
    private final AtomicBoolean resultRecive = new AtomicBoolean(true);
    /**
     * A new loader is built on every onResume, since an AsyncTask instance can execute only once.
     */
    DacLoadTask mt;
    private ProgressDialog progressDialog;

    /**
     * Set by each block-101 seek bar in onProgressChanged, and cleared by the S/PDIF bar or by a
     * send; it chooses whether the outgoing message goes to block 101 or block 122.
     */
    private boolean SeecReadySend = false;
    private boolean SwitchReadySend = false;
    /**
     * Gate for every outgoing set message. It becomes true only when getMessage applies the
     * loader's last reply (block 122, point 12), and onCreateView and the lifecycle callbacks
     * clear it, so values pushed into the widgets during loading are not echoed back.
     */
    private boolean firstInicialization = false;

    /**
     * Blocks this fragment accepts replies for, checked by isListenThisBlock.
     */
    private static final Integer[]listenBlocks ={101, 122};

    /**
     * No-argument constructor that Android uses to re-create the fragment; tr is then null and
     * onCreate supplies one.
     */
    public Fragments_DAC_Settings() {
    }

    private Transmitter tr;

    /**
     * Takes the Transmitter used for every get and set message this fragment sends.
     */
    public Fragments_DAC_Settings(Transmitter tr) {
        this.tr=tr;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (tr == null) tr = new Transmitter((AppCompatActivity) getActivity()); // фрагмент пересоздан системой
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sends stay off while the new widgets are wired up, and until a later load finishes.
        firstInicialization=false;
        View rootView = inflater.inflate(R.layout.fragment_dac_setings, container, false);
        Log.d(DatsDsp, "Найден текс");
        DacText1 = (TextView) rootView.findViewById(R.id.DacText1);
        DacText2 = (TextView) rootView.findViewById(R.id.DacText2);

        MasterValue = (TextView) rootView.findViewById(R.id.DAC_MasterValue);
        VolOut1Value = (TextView) rootView.findViewById(R.id.DAC_VolOut1Value);
        VolOut2Value = (TextView) rootView.findViewById(R.id.DAC_VolOut2Value);
        VolOut3Value = (TextView) rootView.findViewById(R.id.DAC_VolOut3Value);
        VolOut4Value = (TextView) rootView.findViewById(R.id.DAC_VolOut4Value);
        VolOut5Value = (TextView) rootView.findViewById(R.id.DAC_VolOut5Value);
        VolOut6Value = (TextView) rootView.findViewById(R.id.DAC_VolOut6Value);
        VolOut7Value = (TextView) rootView.findViewById(R.id.DAC_VolOut7Value);
        VolOut8Value = (TextView) rootView.findViewById(R.id.DAC_VolOut8Value);
        VolOut9Value = (TextView) rootView.findViewById(R.id.DAC_VolOut9Value);
        VolOut10Value = (TextView) rootView.findViewById(R.id.DAC_VolOut10Value);
        VolOut11Value = (TextView) rootView.findViewById(R.id.DAC_VolOut11Value);
        VolOut12Value = (TextView) rootView.findViewById(R.id.DAC_VolOut12Value);
        VolOutSpdifValue = (TextView) rootView.findViewById(R.id.DAC_VolOutSpdifValue);


        MasterVolSeecbar = (SeekBar) rootView.findViewById(R.id.DAC_MasterVolSeecbar);
        VolOut1Seecbar = (SeekBar) rootView.findViewById(R.id.DAC_VolOut1Seecbar);
        VolOut2Seecbar = (SeekBar) rootView.findViewById(R.id.DAC_VolOut2Seecbar);
        VolOut3Seecbar = (SeekBar) rootView.findViewById(R.id.DAC_VolOut3Seecbar);
        VolOut4Seecbar = (SeekBar) rootView.findViewById(R.id.DAC_VolOut4Seecbar);
        VolOut5Seecbar = (SeekBar) rootView.findViewById(R.id.DAC_VolOut5Seecbar);
        VolOut6Seecbar = (SeekBar) rootView.findViewById(R.id.DAC_VolOut6Seecbar);
        VolOut7Seecbar = (SeekBar) rootView.findViewById(R.id.DAC_VolOut7Seecbar);
        VolOut8Seecbar = (SeekBar) rootView.findViewById(R.id.DAC_VolOut8Seecbar);
        VolOut9Seecbar = (SeekBar) rootView.findViewById(R.id.DAC_VolOut9Seecbar);
        VolOut10Seecbar = (SeekBar) rootView.findViewById(R.id.DAC_VolOut10Seecbar);
        VolOut11Seecbar = (SeekBar) rootView.findViewById(R.id.DAC_VolOut11Seecbar);
        VolOut12Seecbar = (SeekBar) rootView.findViewById(R.id.DAC_VolOut12Seecbar);
        VolOutSpdifSeecbar = (SeekBar) rootView.findViewById(R.id.DAC_VolOutSpdifSeecbar);

        MasterMut= (Switch) rootView.findViewById(R.id.MasterMut);
        VolOut1Mut = (Switch) rootView.findViewById(R.id.VolOut1Mut);
        VolOut2Mut= (Switch) rootView.findViewById(R.id.VolOut2Mut);
        VolOut3Mut= (Switch) rootView.findViewById(R.id.VolOut3Mut);
        VolOut4Mut= (Switch) rootView.findViewById(R.id.VolOut4Mut);
        VolOut5Mut= (Switch) rootView.findViewById(R.id.VolOut5Mut);
        VolOut6Mut= (Switch) rootView.findViewById(R.id.VolOut6Mut);
        VolOut7Mut= (Switch) rootView.findViewById(R.id.VolOut7Mut);
        VolOut8Mut= (Switch) rootView.findViewById(R.id.VolOut8Mut);
        VolOut9Mut= (Switch) rootView.findViewById(R.id.VolOut9Mut);
        VolOut10Mut= (Switch) rootView.findViewById(R.id.VolOut10Mut);
        VolOut11Mut= (Switch) rootView.findViewById(R.id.VolOut11Mut);
        VolOut12Mut= (Switch) rootView.findViewById(R.id.VolOut12Mut);


        // The fragment itself handles every seek bar and tells them apart by view id in
        // onProgressChanged.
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
        VolOutSpdifSeecbar.setOnSeekBarChangeListener(this);

        // Master mute writes register 13 directly with a fixed bit pattern. The two patterns
        // differ only in their last character: 0 when the switch is on, 1 when it is muted, the
        // same bit getMessage reads back at index 7 for point 13.
        MasterMut.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    MasterMut.setText("On");
                    MuteSetByte(0,"00010100");
                }
                else{
                    MasterMut.setText("Mute");
                    MuteSetByte(0,"00010101");
                }

            }
        });
        // Both branches of each per-output listener send the same register, because MuteSetByte
        // rebuilds the whole register from the current state of every switch in the group. The
        // switch has already changed state when the listener runs, so only the label differs;
        // outputs 1 to 8 use register 14.
        VolOut1Mut.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    VolOut1Mut.setText("On");
                   MuteSetByte(1,"14");
                }
                else{
                    VolOut1Mut.setText("Mute");
                    MuteSetByte(1,"14");
                }

            }
        });
        VolOut2Mut.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    VolOut2Mut.setText("On");
                    MuteSetByte(1,"14");
                }
                else{
                    VolOut2Mut.setText("Mute");
                    MuteSetByte(1,"14");
                }

            }
        });
        VolOut3Mut.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    VolOut3Mut.setText("On");
                    MuteSetByte(1,"14");
                }
                else{
                    VolOut3Mut.setText("Mute");
                    MuteSetByte(1,"14");
                }

            }
        });
        VolOut4Mut.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    VolOut4Mut.setText("On");
                    MuteSetByte(1,"14");
                }
                else{
                    VolOut4Mut.setText("Mute");
                    MuteSetByte(1,"14");
                }

            }
        });
        VolOut5Mut.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    VolOut5Mut.setText("On");
                    MuteSetByte(1,"14");
                }
                else{
                    VolOut5Mut.setText("Mute");
                    MuteSetByte(1,"14");
                }

            }
        });
        VolOut6Mut.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    VolOut6Mut.setText("On");
                    MuteSetByte(1,"14");
                }
                else{
                    VolOut6Mut.setText("Mute");
                    MuteSetByte(1,"14");
                }

            }
        });
        VolOut7Mut.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    VolOut7Mut.setText("On");
                    MuteSetByte(1,"14");
                }
                else{
                    VolOut7Mut.setText("Mute");
                    MuteSetByte(1,"14");
                }

            }
        });
        VolOut8Mut.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    VolOut8Mut.setText("On");
                    MuteSetByte(1,"14");
                }
                else{
                    VolOut8Mut.setText("Mute");
                    MuteSetByte(1,"14");
                }

            }
        });
        // Outputs 9 to 12 share register 15, so their listeners pass "15" and MuteSetByte builds
        // the four-switch pattern from getMutesAsString2.
        VolOut9Mut.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    VolOut9Mut.setText("On");
                    MuteSetByte(1,"15");
                }
                else{
                    VolOut9Mut.setText("Mute");
                    MuteSetByte(1,"15");
                }

            }
        });
        VolOut10Mut.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    VolOut10Mut.setText("On");
                    MuteSetByte(1,"15");
                }
                else{
                    VolOut10Mut.setText("Mute");
                    MuteSetByte(1,"15");
                }

            }
        });
        VolOut11Mut.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    VolOut11Mut.setText("On");
                    MuteSetByte(1,"15");
                }
                else{
                    VolOut11Mut.setText("Mute");
                    MuteSetByte(1,"15");
                }

            }
        });
        VolOut12Mut.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    VolOut12Mut.setText("On");
                    MuteSetByte(1,"15");
                }
                else{
                    VolOut12Mut.setText("Mute");
                    MuteSetByte(1,"15");
                }

            }
        });

        return rootView;
    }

    /**
     * Sends one mute register to block 101, and only after loading has finished. Group 0 sends the
     * given bit string as point 13; group 1 uses muteREG as the point number and builds the bit
     * string from the switches; any other group sends nothing.
     */
    void MuteSetByte(int muteGroup, String muteREG){
        if (firstInicialization) {
            switch (muteGroup) {
                case 0:
                    tr.sendSetMessage("DSP", "101", "13", Calculations.getByteFromBitArr(muteREG));
                    break;
                // For example, with every output switch on except output 2, register 14 is sent as
                // the pattern 00000010.
                case 1:
                    // register 14 holds outputs 1-8, register 15 holds outputs 9-12
                    tr.sendSetMessage("DSP", "101", muteREG, Calculations.getByteFromBitArr("15".equals(muteREG) ? getMutesAsString2() : getMutesAsString()));
                    break;
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Used only for the text shown in DacText1 and the log line; the message itself goes
        // through tr.sendSetMessage.
        StringBuilder section = new StringBuilder();
        section.append("SET DSP 101 ");
        String point;
        // Maps the bar's view id to its two-digit point and echoes the progress into the matching
        // label. This runs for programmatic setProgress calls as well as for user drags, since
        // fromUser is not checked.
        switch (seekBar.getId()){
            case R.id.DAC_MasterVolSeecbar:
                MasterValue.setText("" + progress);
                point = "00";
                SeecReadySend =true;
                break;
            case R.id.DAC_VolOut1Seecbar:
                VolOut1Value.setText("" + progress);
                point = "01";
                SeecReadySend =true;
                break;
            case R.id.DAC_VolOut2Seecbar:
                VolOut2Value.setText("" + progress);
                point = "02";
                SeecReadySend=true;
                break;
            case R.id.DAC_VolOut3Seecbar:
                VolOut3Value.setText("" + progress);
                point = "03";
                SeecReadySend=true;
                break;
            case R.id.DAC_VolOut4Seecbar:
                VolOut4Value.setText("" + progress);
                point = "04";
                SeecReadySend =true;
                break;
            case R.id.DAC_VolOut5Seecbar:
                VolOut5Value.setText("" + progress);
                point = "05";
                SeecReadySend =true;
                break;
            case R.id.DAC_VolOut6Seecbar:
                VolOut6Value.setText("" + progress);
                point = "06";
                SeecReadySend =true;
                break;
            case R.id.DAC_VolOut7Seecbar:
                VolOut7Value.setText("" + progress);
                point = "07";
                SeecReadySend =true;
                break;
            case R.id.DAC_VolOut8Seecbar:
                VolOut8Value.setText("" + progress);
                point = "08";
                SeecReadySend =true;
                break;
            case R.id.DAC_VolOut9Seecbar:
                VolOut9Value.setText("" + progress);
                point = "09";
                SeecReadySend =true;
                break;
            case R.id.DAC_VolOut10Seecbar:
                VolOut10Value.setText("" + progress);
                point = "10";
                SeecReadySend =true;
                break;
            case R.id.DAC_VolOut11Seecbar:
                VolOut11Value.setText("" + progress);
                point = "11";
                SeecReadySend =true;
                break;
            case R.id.DAC_VolOut12Seecbar:
                VolOut12Value.setText("" + progress);
                point = "12";
                SeecReadySend =true;
                break;
            case R.id.DAC_VolOutSpdifSeecbar:
                VolOutSpdifValue.setText("" + progress);
                // S/PDIF shares point "12" with output 12, but it clears SeecReadySend (which a
                // loaded block-101 bar may have left set), so it is sent to block 122 instead of 101.
                point = "12";
                SeecReadySend = false;
                break;
            // Views other than the fourteen bars are ignored, which also guarantees point is
            // assigned below.
            default: return;
        }



        // Block 101 takes a step count where larger means quieter: (progress - 69) / -0.27,
        // truncated to int. Progress 69 gives 0, and progress 0 gives 255.55, truncated to 255;
        // getMessage inverts this with 69 - 0.27 * value.
        if(SeecReadySend & firstInicialization) {
            // Cleared before sending, so only a block-101 bar that sets it again on its next
            // change goes to block 101.
            SeecReadySend =false;
            tr.sendSetMessage("DSP", "101", point, GetStringFromFloat.getIntHEXStringFromIntValue((int) ((progress - 69) / -.27f)));
        DacText1.setText(section.toString() + " " + point + " " + GetStringFromFloat.getIntHEXStringFromIntValue((int) ((progress - 69) / -.27f)));
            Log.d(DatsDsp, section.toString() + " " + point + " " + GetStringFromFloat.getIntHEXStringFromIntValue((int) ((progress - 69) / -.27f)));
        }
        else if(firstInicialization) {
            tr.sendSetMessage("DSP", "122", point, GetStringFromFloat.get5_23HEXStringFromValue(Calculations.getVolForDSP_0_70(progress)));

        }
    }

    /**
     * Dragging needs no start or stop handling, because each progress change is sent on its own
     * from onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Clears the send gate before the view becomes visible; the onResume that follows starts the
     * load that sets it again.
     */
    @Override
    public void onStart() {
        firstInicialization=false;
        super.onStart();
        Log.d(DatsDsp, "DAC_Start");
    }

    /**
     * Stops sends while the fragment is paused, so a widget change during that time is not written
     * to the DSP.
     */
    @Override
    public void onPause() {
        firstInicialization=false;
        super.onPause();
        Log.d(DatsDsp, "DAC_Pause");
    }

    /**
     * Every resume reloads all values from the DSP before sends are enabled again; the flag is
     * cleared both before and after the superclass call.
     */
    @Override
    public void onResume() {
        firstInicialization=false;
        super.onResume();
        Log.d(DatsDsp, "DAC_Resume");
        firstInicialization=false;
        mt=new DacLoadTask();
        mt.execute(getContext());
    }

    /**
     * Keeps sends disabled after the fragment leaves the screen.
     */
    @Override
    public void onStop() {
        firstInicialization=false;
        super.onStop();
        Log.d(DatsDsp, "DAC_Stop");
    }

    /**
     * Builds the 8-character bit string for register 14, with output 8 first and output 1 last,
     * writing 0 for a switch that is on and 1 for a muted one. With outputs 3 and 8 muted, for
     * example, it gives 10000100.
     */
    private String getMutesAsString(){
        StringBuilder sb = new StringBuilder();
        sb.append(VolOut8Mut.isChecked()?"0":"1");
        sb.append(VolOut7Mut.isChecked()?"0":"1");
        sb.append(VolOut6Mut.isChecked()?"0":"1");
        sb.append(VolOut5Mut.isChecked()?"0":"1");
        sb.append(VolOut4Mut.isChecked()?"0":"1");
        sb.append(VolOut3Mut.isChecked()?"0":"1");
        sb.append(VolOut2Mut.isChecked()?"0":"1");
        sb.append(VolOut1Mut.isChecked()?"0":"1");
        return sb.toString();
    }
    /**
     * Builds the 8-character bit string for register 15: four fixed leading zeros, then outputs 12
     * down to 9 with the same 0-on, 1-muted rule. With only output 9 muted it gives 00000001.
     */
    private String getMutesAsString2(){
        StringBuilder sb = new StringBuilder();
        sb.append("0");
        sb.append("0");
        sb.append("0");
        sb.append("0");
        sb.append(VolOut12Mut.isChecked()?"0":"1");
        sb.append(VolOut11Mut.isChecked()?"0":"1");
        sb.append(VolOut10Mut.isChecked()?"0":"1");
        sb.append(VolOut9Mut.isChecked()?"0":"1");
        return sb.toString();
    }

    /**
     * A reply that carries no value still counts as an answer to the loader's current request.
     */
    @Override
    public void getReadyMessage() {
        resultRecive.set(true);
    }

    /**
     * Applies one reply to the widgets. The key holds block and point separated by a space, such
     * as "101 05"; every handled point also raises resultRecive so the loader can send its next
     * request.
     */
    @Override
    public void getMessage(String key, String value) {
        // A key that does not split into exactly two parts is ignored entirely, and a non-numeric
        // part makes Integer.parseInt throw NumberFormatException.
        String[] arr = key.split(" ");
        if (arr.length == 2) {
            int pointInClass = Integer.parseInt(arr[1]);
            int sectionNam = Integer.parseInt(arr[0]);
            // Values longer than two characters are decoded from 5.23 hex and shorter ones as a
            // plain hex integer; both are held as a Number, so each case below picks floatValue or
            // intValue.
            Number numValue;
            if(value.length()>2)
                numValue = GetStringFromFloat.getValueFrom5_23HEXString(value);
            else
                numValue = (float) GetStringFromFloat.getIntValueFromHEXString(value);

            // The S/PDIF level is the only block-122 value shown. It uses the 5.23 volume
            // conversion, not the 0.27 step scale used for block 101. It is the last point read
            // during loading, so sends are enabled only after it; earlier, the load's setChecked
            // and setProgress calls would write the loaded values straight back to the device.
            if (pointInClass == 12 & sectionNam == 122) {resultRecive.set(true);VolOutSpdifSeecbar.setProgress(Math.round(Calculations.getVolFromDSP_0_70(numValue.floatValue())));firstInicialization=true;}
            if (sectionNam == 101) {
                // Points outside 0 to 15 match no case and leave resultRecive untouched, so the
                // loader would wait out its timeout for them.
                switch (pointInClass){
                    // Inverse of the send formula: a stored 0 gives progress 69, and 255 gives 69
                    // - 68.85 = 0.15, rounded to 0. Points 0 to 12 are the master and then outputs
                    // 1 to 12 in order.
                    case 0: resultRecive.set(true); MasterVolSeecbar.setProgress(Math.round(69 - 0.27f * numValue.intValue())); break;
                    case 1: resultRecive.set(true); VolOut1Seecbar.setProgress(Math.round(69 - 0.27f * numValue.intValue())); break;
                    case 2: resultRecive.set(true); VolOut2Seecbar.setProgress(Math.round( 69 - 0.27f * numValue.intValue())); break;
                    case 3: resultRecive.set(true); VolOut3Seecbar.setProgress(Math.round(69 - 0.27f * numValue.intValue())); break;
                    case 4: resultRecive.set(true); VolOut4Seecbar.setProgress(Math.round( 69 - 0.27f * numValue.intValue())); break;
                    case 5: resultRecive.set(true); VolOut5Seecbar.setProgress(Math.round(69 - 0.27f * numValue.intValue())); break;
                    case 6: resultRecive.set(true); VolOut6Seecbar.setProgress(Math.round(69 - 0.27f * numValue.intValue())); break;
                    case 7: resultRecive.set(true); VolOut7Seecbar.setProgress(Math.round(69 - 0.27f * numValue.intValue()));break;
                    case 8: resultRecive.set(true); VolOut8Seecbar.setProgress(Math.round(69 - 0.27f * numValue.intValue()));break;
                    case 9: resultRecive.set(true); VolOut9Seecbar.setProgress(Math.round(69 - 0.27f * numValue.intValue()));break;
                    case 10: resultRecive.set(true); VolOut10Seecbar.setProgress(Math.round(69 - 0.27f * numValue.intValue()));break;
                    case 11: resultRecive.set(true); VolOut11Seecbar.setProgress(Math.round(69 - 0.27f * numValue.intValue()));break;
                    case 12: resultRecive.set(true); VolOut12Seecbar.setProgress(Math.round(69 - 0.27f * numValue.intValue()));break;
                    case 13:
                        resultRecive.set(true);
                        // Only the bit at index 7 is used for the master switch, and 0 there means
                        // on.
                        byte[] masterMuteBits =Calculations.getBitArrFromByteString(numValue.intValue());
                        MasterMut.setChecked(masterMuteBits[7]==0?true:false);
                        break;
                    // Reads output 1 from index 7 through output 8 from index 0, the same
                    // positions getMutesAsString writes them to; a 0 bit turns the switch on.
                    case 14:
                        resultRecive.set(true);
                        byte[] outMuteBits1to8 =Calculations.getBitArrFromByteString(numValue.intValue());
                        VolOut1Mut.setChecked(outMuteBits1to8[7]==0?true:false);
                        VolOut2Mut.setChecked(outMuteBits1to8[6]==0?true:false);
                        VolOut3Mut.setChecked(outMuteBits1to8[5]==0?true:false);
                        VolOut4Mut.setChecked(outMuteBits1to8[4]==0?true:false);
                        VolOut5Mut.setChecked(outMuteBits1to8[3]==0?true:false);
                        VolOut6Mut.setChecked(outMuteBits1to8[2]==0?true:false);
                        VolOut7Mut.setChecked(outMuteBits1to8[1]==0?true:false);
                        VolOut8Mut.setChecked(outMuteBits1to8[0]==0?true:false);
                        break;
                    // Only indexes 7 down to 4 are read, for outputs 9 to 12, matching the last
                    // four positions of getMutesAsString2; the leading bits are skipped.
                    case 15:
                        resultRecive.set(true);
                        byte[] outMuteBits9to12 =Calculations.getBitArrFromByteString(numValue.intValue());
                        VolOut9Mut.setChecked(outMuteBits9to12[7]==0?true:false);
                        VolOut10Mut.setChecked(outMuteBits9to12[6]==0?true:false);
                        VolOut11Mut.setChecked(outMuteBits9to12[5]==0?true:false);
                        VolOut12Mut.setChecked(outMuteBits9to12[4]==0?true:false);
                        break;
                }
            }

        }
    }

    /**
     * Returns true only for 101 and 122, the two blocks the loader reads.
     */
    @Override
    public boolean isListenThisBlock(int blockNum) {
        boolean result =false;
        for (int val: listenBlocks) {
            if(val==blockNum){result=true;break;}
        }return result;
    }


    /**
     * Reads every volume and mute value from the DSP one request at a time behind a modal progress
     * dialog, and waits for each reply before sending the next request.
     */
    class DacLoadTask extends AsyncTask<Context, Integer, Void> {

        /**
         * The dialog this task shows and dismisses; it is separate from the fragment's own
         * progressDialog field.
         */
        private ProgressDialog progressDialog;
        /**
         * Passes success from one step to the next: each step clears it before sending and sets it
         * again only when isReturnResult sees a reply.
         */
        private boolean startNextStep = false;

        /**
         * Runs on the UI thread before doInBackground, so the non-cancelable dialog is up before
         * the first request goes out.
         */
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("Загружаю настройки громкости");
            progressDialog.setMessage("Пожалуйста подождите ...");
            progressDialog.setCancelable(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
            // Clearing the flag here makes isReturnResult wait for a reply to the first request
            // rather than accept the flag's starting value of true.
            resultRecive.set(false);
        }

        /**
         * Sends a status request for block 101, then points 00 to 15 of block 101, then point 12
         * of block 122, in that order. A timeout at any step ends the task with null;
         * onPostExecute still dismisses the dialog, but firstInicialization stays false, so widget
         * changes are not sent until a later load completes.
         */
        @Override
        protected Void doInBackground(Context... params) {
            tr.sendGetStatusMessage(101);
            if (isReturnResult()){startNextStep=true;}//при этом resultRecive =false
            else{
                // Only a failed status request reports 200, which onProgressUpdate turns into a
                // no-connection toast; later timeouts end without a message.
                publishProgress(200);return null;}
            // Each step has the same shape: send one get request, wait, report its percentage and
            // hand over to the next step. The percentages run from 2 to 100 and are not evenly
            // spaced.
            if (startNextStep) {
                startNextStep=false;
                tr.sendGetMessage("DSP","101", "00");
                if (isReturnResult()){publishProgress(2);startNextStep=true;}//при этом resultRecive =false
                else {return null;}}
            if (startNextStep) {
                startNextStep=false;
                tr.sendGetMessage("DSP","101", "01");
                if (isReturnResult()){publishProgress(7);startNextStep=true;}//при этом resultRecive =false
                else {return null;}}
            if (startNextStep) {
                startNextStep=false;
                tr.sendGetMessage("DSP","101", "02");
                if (isReturnResult()){publishProgress(14);startNextStep=true;}//при этом resultRecive =false
                else {return null;}}

            if (startNextStep) {
                startNextStep=false;
                tr.sendGetMessage("DSP","101", "03");
                if (isReturnResult()){publishProgress(21);startNextStep=true;}//при этом resultRecive =false
                else {return null;}}
            if (startNextStep) {
                startNextStep=false;
                tr.sendGetMessage("DSP","101", "04");
                if (isReturnResult()){publishProgress(28);startNextStep=true;}//при этом resultRecive =false
                else {return null;}}
            if (startNextStep) {
                startNextStep=false;
                tr.sendGetMessage("DSP","101", "05");
                if (isReturnResult()){publishProgress(35);startNextStep=true;}//при этом resultRecive =false
                else {return null;}}
            if (startNextStep) {
                startNextStep=false;
                tr.sendGetMessage("DSP","101", "06");
                if (isReturnResult()){publishProgress(42);startNextStep=true;}//при этом resultRecive =false
                else {return null;}}
            if (startNextStep) {
                startNextStep=false;
                tr.sendGetMessage("DSP","101", "07");
                if (isReturnResult()){publishProgress(49);startNextStep=true;}//при этом resultRecive =false
                else {return null;}}
            if (startNextStep) {
                startNextStep=false;
                tr.sendGetMessage("DSP","101", "08");
                if (isReturnResult()){publishProgress(63);startNextStep=true;}//при этом resultRecive =false
                else {return null;}}
            if (startNextStep) {
                startNextStep=false;
                tr.sendGetMessage("DSP","101", "09");
                if (isReturnResult()){publishProgress(70);startNextStep=true;}//при этом resultRecive =false
                else {return null;}}
            if (startNextStep) {
                startNextStep=false;
                tr.sendGetMessage("DSP","101", "10");
                if (isReturnResult()){publishProgress(77);startNextStep=true;}//при этом resultRecive =false
                else {return null;}}
            if (startNextStep) {
                startNextStep=false;
                tr.sendGetMessage("DSP","101", "11");
                if (isReturnResult()){publishProgress(84);startNextStep=true;}//при этом resultRecive =false
                else {return null;}}
            if (startNextStep) {
                startNextStep=false;
                tr.sendGetMessage("DSP","101", "12");
                if (isReturnResult()){publishProgress(91);startNextStep=true;}//при этом resultRecive =false
                else {return null;}}
            if (startNextStep) {
                startNextStep=false;
                tr.sendGetMessage("DSP","101", "13");
                if (isReturnResult()){publishProgress(93);startNextStep=true;}//при этом resultRecive =false
                else {return null;}}
            if (startNextStep) {
                startNextStep=false;
                tr.sendGetMessage("DSP","101", "14");
                if (isReturnResult()){publishProgress(97);startNextStep=true;}//при этом resultRecive =false
                else {return null;}}
            if (startNextStep) {
                startNextStep=false;
                tr.sendGetMessage("DSP","101", "15");
                if (isReturnResult()){publishProgress(100);startNextStep=true;}//при этом resultRecive =false
                else {return null;}}
            // Block 122 point 12 comes last, because its reply sets firstInicialization in
            // getMessage. Any step placed after it would have its reply echoed back to the DSP as
            // a set message.
            if (startNextStep) {
                startNextStep=false;
                tr.sendGetMessage("DSP","122", "12");
                if (isReturnResult()){publishProgress(100);startNextStep=true;}//при этом resultRecive =false
                else {return null;}}


            return null;
        }


        /**
         * Runs on the UI thread. Values below 150 are dialog percentages; anything higher is the
         * failure signal from doInBackground.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            if (values[0]<150) {
                progressDialog.setProgress(values[0]);
            }
            else {
                Toast.makeText(getActivity(), "Нет связи с платформой!", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Dismisses the dialog whether loading finished or stopped at a timeout, since
         * doInBackground returns null in both cases.
         */
        @Override
        protected void onPostExecute(Void result) {progressDialog.dismiss();}

        // busy-waits about timeOut milliseconds for a reply, consuming the flag if one arrives
        private boolean isReturnResult(){
            // elapsed counts milliseconds, not loop passes. It rises by one only when the clock
            // has reached startTime, which is then moved one millisecond ahead, so 1500 steps take
            // about 1.5 seconds however fast the loop spins.
            long startTime = System.currentTimeMillis();
            int elapsed=0;
            while (elapsed<timeOut){
                // Resetting the flag on success means the next request must get its own reply
                // before it counts.
                if(resultRecive.get()){
                    resultRecive.set(false);
                    return true;}
                if(startTime<=System.currentTimeMillis()){elapsed++; startTime=(System.currentTimeMillis())+1;}
            }
            return false;
        }
    }



}
