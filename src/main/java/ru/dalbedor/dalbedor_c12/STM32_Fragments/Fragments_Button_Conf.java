/*
 * Dialog that edits one button's settings: six action spinners and three sliders, all writing into
 * a private working copy of the config handed in by setConfig. Each change is copied back into the
 * caller's config object and sent to the host as one SET RESBUT command through the Transmitter
 * given by setTransmitter. setConfig must run before the view is created, because onCreateView
 * reads the working copy to set the initial positions. Spinner changes are sent on selection once
 * the Rady gate is open, slider changes are sent when the user lets go, and the default button
 * resets everything and sends once.
 */
package ru.dalbedor.dalbedor_c12.STM32_Fragments;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import ru.dalbedor.dalbedor_c12.Client.Transmitter;
import ru.dalbedor.dalbedor_c12.R;

public class Fragments_Button_Conf extends DialogFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private final static String Dalbedor = "AppLog";
    /**
     * Send gate: 0 while the spinners deliver their selection callbacks after creation, and set to
     * 1 at the end of the first DoublAction2 callback, so selections reported before that point
     * only update the working copy.
     */
    private int Rady = 0;
    /*  Шаблон для коммуникации между формами и таблицей конфигурации */
    private View ButtonConf; // Форма таблицы настройки
    private Transmitter tr; // Передатчик для связи с хостом
    private Fragments_Encoder.butttonCfg cfg; // Конфиг принимаемый из обьекта настройки
    private Fragments_Encoder.butttonCfg cfgInThisFragment; // Конфиг используемый в этой фугменте
    private Spinner Action1;
    private Spinner DelayAction1;
    private Spinner DoublAction1;
    private Spinner Action2;
    private Spinner DelayAction2;
    private Spinner DoublAction2;
    private TextView ValTimerDoubl;
    private TextView ValTimerDelay;
    private TextView ValDeviation;
    private SeekBar SeecTimerSeec;
    private SeekBar SeecTimerDelay;
    private SeekBar SeekDeviation;





    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ButtonConf = inflater.inflate(R.layout.fragment_stm32_button_conf, container, false);
        // One adapter over the buttonActions array is shared by all six spinners, so a stored
        // action code is simply the row index in that array; 0 is the first entry, which the
        // default button selects.
        ArrayAdapter adapter = ArrayAdapter.createFromResource(ButtonConf.getContext(), R.array.buttonActions, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);



        ValTimerDoubl = (TextView) ButtonConf.findViewById(R.id.ValTimerDoubl);
        ValTimerDelay = (TextView) ButtonConf.findViewById(R.id.ValTimerDelay);
        ValDeviation = (TextView) ButtonConf.findViewById(R.id.ValDeviation);
        SeecTimerSeec = (SeekBar) ButtonConf.findViewById(R.id.SeecTimerSeec);
        SeecTimerDelay = (SeekBar) ButtonConf.findViewById(R.id.SeecTimerDelay);
        SeekDeviation = (SeekBar) ButtonConf.findViewById(R.id.SeecDeviation);
        Action1 = (Spinner) ButtonConf.findViewById(R.id.Action1);
        DelayAction1 = (Spinner) ButtonConf.findViewById(R.id.DelayAction1);
        DoublAction1 = (Spinner) ButtonConf.findViewById(R.id.DoublAction1);
        Action2 = (Spinner) ButtonConf.findViewById(R.id.Action2);
        DelayAction2 = (Spinner) ButtonConf.findViewById(R.id.DelayAction2);
        DoublAction2 = (Spinner) ButtonConf.findViewById(R.id.DoublAction2);





        // The fragment handles all three sliders itself and tells them apart by view id in
        // onProgressChanged.
        SeecTimerSeec.setOnSeekBarChangeListener(this);
        SeecTimerDelay.setOnSeekBarChangeListener(this);
        SeekDeviation.setOnSeekBarChangeListener(this);



        // Both buttons go to this fragment's onClick, which switches on the view id.
        ButtonConf.findViewById(R.id.ButtinDefault).setOnClickListener(this);
        ButtonConf.findViewById(R.id.ButtonClose).setOnClickListener(this);



        Action1.setAdapter(adapter);
        Action1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The position goes straight into the working copy; the caller's cfg and the host are
            // only updated through saveData.
            cfgInThisFragment.ClickAction = position;
                if(Rady == 1) {
                    saveData();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        DelayAction1.setAdapter(adapter);
        DelayAction1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            cfgInThisFragment.ClickDdelayAction = position;
                if(Rady == 1) {
                    saveData();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        DoublAction1.setAdapter(adapter);
        DoublAction1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            cfgInThisFragment.ClickDoubleAction = position;
                if(Rady == 1) {
                    saveData();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        Action2.setAdapter(adapter);
        Action2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            cfgInThisFragment.ClickAction2 = position;
                if(Rady == 1) {
                    saveData();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        DelayAction2.setAdapter(adapter);
        DelayAction2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            cfgInThisFragment.ClickDdelayAction2 = position;
                if(Rady == 1) {
                    saveData();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        DoublAction2.setAdapter(adapter);
        DoublAction2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Same as the other spinners, but this listener also opens the Rady gate after its
            // check, so its own first callback never sends and every later selection on any
            // spinner does.
            cfgInThisFragment.ClickDoubleAction2 = position;
                if(Rady == 1) {
                    saveData();
                }Rady = 1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The listeners are already installed, so each spinner later reports this initial position
        // through onItemSelected, which writes the same value back into the working copy.
        Action1.setSelection(cfgInThisFragment.ClickAction);
        DelayAction1.setSelection(cfgInThisFragment.ClickDdelayAction);
        DoublAction1.setSelection(cfgInThisFragment.ClickDoubleAction);

        Action2.setSelection(cfgInThisFragment.ClickAction2);
        DelayAction2.setSelection(cfgInThisFragment.ClickDdelayAction2);
        DoublAction2.setSelection(cfgInThisFragment.ClickDoubleAction2);

        // Both timers count in steps of 10 ms; setProgress calls onProgressChanged when the value
        // differs from the current one, which also fills the labels, e.g. TimeDelayClick 25 shows
        // 250 мс.
        SeecTimerSeec.setProgress(cfgInThisFragment.TimeDoubleClick);
        SeecTimerDelay.setProgress(cfgInThisFragment.TimeDelayClick);
        SeekDeviation.setProgress(cfgInThisFragment.deviation);

    return ButtonConf;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The dialog window exists by onResume, so its size can be set here: full screen width
        // less 50 pixels, e.g. 1080 becomes 1030, with the height wrapping the content.
        Window window = getDialog().getWindow();
        window.setLayout(getScreenWidth() - 50, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        resetValueInTable();
    }

    /**
     * Keeps the caller's object in cfg and edits a field-by-field copy, so the caller's values
     * change only when saveData copies them back.
     */
    public void setConfig(Fragments_Encoder.butttonCfg cfg) {
        this.cfg = cfg;
        cfgInThisFragment = new Fragments_Encoder.butttonCfg(cfg.channel, cfg.value, cfg.deviation,
                cfg.ClickAction, cfg.ClickDdelayAction, cfg.ClickDoubleAction,
                cfg.TimeDelayClick, cfg.TimeDoubleClick,
                cfg.ClickAction2, cfg.ClickDdelayAction2, cfg.ClickDoubleAction2);
    }

    public void setTransmitter(Transmitter tr) {
        this.tr = tr;
    }

    /**
     * Copies every field of the working copy into the caller's cfg, including channel and value,
     * which this dialog never edits, then sends them in a fixed order.
     */
    private void saveData() {
        // Any exception in the copy or the send is caught and dropped, so callers never see a
        // failure; fields already copied stay in cfg.
        try{
            cfg.channel = cfgInThisFragment.channel;
            cfg.value = cfgInThisFragment.value;
            cfg.deviation = cfgInThisFragment.deviation;

            cfg.ClickAction = cfgInThisFragment.ClickAction;
            cfg.ClickDdelayAction = cfgInThisFragment.ClickDdelayAction;
            cfg.ClickDoubleAction = cfgInThisFragment.ClickDoubleAction;

            cfg.TimeDelayClick = cfgInThisFragment.TimeDelayClick;
            cfg.TimeDoubleClick = cfgInThisFragment.TimeDoubleClick;

            cfg.ClickAction2 = cfgInThisFragment.ClickAction2;
            cfg.ClickDdelayAction2 = cfgInThisFragment.ClickDdelayAction2;
            cfg.ClickDoubleAction2 = cfgInThisFragment.ClickDoubleAction2;

            // Field order is channel, value, deviation, the three first-set actions, delay time,
            // double-click time, then the three second-set actions; after the default button with
            // channel 1 and value 2 the line is SET RESBUT 1 2 25 0 0 0 25 20 0 0 0.
            tr.SendData("SET RESBUT " + cfg.channel + " " + cfg.value + " " + cfg.deviation + " " +
                    cfg.ClickAction + " " + cfg.ClickDdelayAction + " " + cfg.ClickDoubleAction + " " +
                    cfg.TimeDelayClick + " " + cfg.TimeDoubleClick + " " + cfg.ClickAction2 + " " +
                    cfg.ClickDdelayAction2 + " " + cfg.ClickDoubleAction2);
        }catch(Exception ex){
        }
    }

    /**
     * Width in pixels of the whole display from the system resources, not of this dialog's window.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Spinner resets reach the host through the selection listeners, since Rady is already
            // 1, but only for a spinner that was not at 0. setProgress from code does not call
            // onStopTrackingTouch, so the defaults are copied into cfg and sent here.
            case R.id.ButtinDefault:{ // Тут значения по-умолчанию!!!
                Action1.setSelection(0);
                DelayAction1.setSelection(0);
                DoublAction1.setSelection(0);
                Action2.setSelection(0);
                DelayAction2.setSelection(0);
                DoublAction2.setSelection(0);
                // With the 10 ms step used in onProgressChanged, the defaults are a 200 ms
                // double-click window, a 250 ms delay and a deviation of +/- 25.
                SeecTimerSeec.setProgress(20);
                SeecTimerDelay.setProgress(25);
                SeekDeviation.setProgress(25);

                // saveData runs right after setProgress, whose onProgressChanged callbacks have
                // already updated the working copy synchronously; it copies that into cfg and sends.
                saveData();
                break;
            }
            case R.id.ButtonClose:
                // Closing leads to onDismiss; nothing is sent here, because each change was
                // already sent when it was made.
                dismiss();
                break;
        }
    }

    public void resetValueInTable() {
    }



    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only the working copy and the labels change here, on every step of a drag; the host is
        // updated once, in onStopTrackingTouch.
        switch (seekBar.getId()) {
            case R.id.SeecTimerDelay: // Значения кеприрует регулятор
                cfgInThisFragment.TimeDelayClick = progress;
                // Progress counts 10 ms units, so progress 20 reads 200 мс.
                ValTimerDelay.setText(cfgInThisFragment.TimeDelayClick * 10 + " мс");
                break;
            case R.id.SeecTimerSeec:
                cfgInThisFragment.TimeDoubleClick = progress;
                ValTimerDoubl.setText(cfgInThisFragment.TimeDoubleClick * 10 + " мс");
                break;
            case R.id.SeecDeviation:
                cfgInThisFragment.deviation = progress;
                ValDeviation.setText("+/- " + cfgInThisFragment.deviation);
            break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Fires only for user drags, once when the finger lifts, so a drag through many values
        // sends one command carrying the final value.
        saveData();
    }
}
