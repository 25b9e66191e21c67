/*
 * Shows and edits the settings of two controller blocks, 310 and 311, through switches, spinners
 * and seek bars, and sends each change as a text command through the Transmitter. On resume a
 * LoadTask walks the block items one request at a time, waiting on a shared flag for each reply.
 * getMessage parses each reply and sets the matching widget. Because setting a widget fires its
 * listener, the firstInicialization flag stays false while values are loaded or applied, and
 * SndMes sends nothing until it becomes true again. The same task also runs the factory reset and
 * save commands, chosen by StatusAsyng.
 */
package ru.dalbedor.dalbedor_c12.STM32_Fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.support.v7.app.AppCompatActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.dalbedor.dalbedor_c12.Client.ClientFragment;
import ru.dalbedor.dalbedor_c12.Client.IntefaceForReceiver;
import ru.dalbedor.dalbedor_c12.Client.Transmitter;
import ru.dalbedor.dalbedor_c12.R;

/**
 * Registered as the one seek-bar listener for all seven bars and as the receiver that filters and
 * handles incoming block messages.
 */
public class Fragment_Power extends ClientFragment implements SeekBar.OnSeekBarChangeListener, IntefaceForReceiver {
    private View mainView;
    private Switch OledLCDSwith;
    private Switch TextLCDSwith;
    private Switch DspDownloadSwith;
    private Switch SelfbootSwith;
    private Switch WakeUpStateSwitch;
    private Spinner Usb3Spinner;
    private Spinner SleepSpinner;
    private Switch WakeUpPlaySwith;
    private Switch WakeUpPauseSwith;
    private SeekBar WakeUpChangeTimSeec;
    private SeekBar WakeUpPlaySeec;
    private TextView WakeUpChangeVal;
    private TextView WakeUpPlayVal;
    private Button buttonSave;
    private Button buttonDefault;
    private Spinner USB4spinner;
    private TextView SleepVal;
    private SeekBar SleepSeec;
    private SeekBar USB3timSeec;
    private TextView USB3timVal;
    private SeekBar USB4timSeec;
    private TextView USB4timVal;
    private Switch SleepSwitch;
    private TextView WakeUpOtgVal;
    private SeekBar WakeUpOtgTimSeec;
    private TextView WakeUpStmVal;
    private SeekBar WakeUpStmTimSeec;
    /**
     * Send gate read by SndMes: while false, widget changes only update the screen, so values set
     * in code are not echoed back to the controller; LoadTask.onPostExecute and the reset handler
     * set it to true.
     */
    private boolean firstInicialization = false;
    /**
     * Mode of the next LoadTask and of getMessage: 0 reads all settings, 1 resets to defaults, 2
     * writes settings; set just before a task is started.
     */
    private int StatusAsyng = 0;
    private Transmitter tr;
    /**
     * Number of roughly one-millisecond ticks isReturnResult waits for a reply, so about 1.5
     * seconds per step.
     */
    private static final int timeOut = 1500;
    /**
     * Outgoing commands are Menu + block + item + value, for example "SET SETTINGS" + " 310 " + "7
     * " + 1 gives "SET SETTINGS 310 7 1".
     */
    String Menu = "SET SETTINGS";
    String Stuct310 = " 310 ";
    String Stuct311 = " 311 ";
    private int PointSelect = 0;
    LoadTask mt;
    Context context;
    AlertDialog.Builder ad;
    /**
     * Handshake flag shared by the background wait loop and the message callbacks: a callback sets
     * it to true, and isReturnResult sees it and clears it to false for the next step.
     */
    private final AtomicBoolean resultRecive = new AtomicBoolean(true);
    /**
     * Block numbers this fragment accepts, checked by isListenThisBlock.
     */
    private static final Integer[] listenBlocks = {310, 311, 411, 410};

    public Fragment_Power() {
    }

    /**
     * Takes the transmitter used for every send; the no-argument constructor leaves it null, and
     * onCreate then creates one.
     */
    public Fragment_Power(Transmitter tr) {
        this.tr = tr;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host activity to be an AppCompatActivity; any other host throws
        // ClassCastException here.
        if (tr == null) tr = new Transmitter((AppCompatActivity) getActivity()); // фрагмент пересоздан системой
        context = getActivity();
        // заголовок
        String title = "Сброс настроек";
// сообщение
        String message = "Все системные настройки платформы будут сброшены на стандартные!";
// кнопка позитивного ответа
        String button1String = "<Продолжить>";
// кнопка негативного ответа
        String button2String = "<Отмена>";
        // The reset dialog is built once per fragment and shown by the default button; its
        // handlers touch widget fields that exist only after onCreateView has run.
        ad = new AlertDialog.Builder(context);
        ad.setTitle(title); // заголовок
        ad.setMessage(message); // сообщение
        ad.setPositiveButton(button1String, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Lowering the gate first keeps each setChecked and setProgress below from firing
                // its own send through the listeners; the controller gets one reset command from
                // the task instead.
                firstInicialization = false;
                WakeUpPlaySwith.setChecked(true);
                WakeUpPauseSwith.setChecked(true);
                SelfbootSwith.setChecked(false);
                DspDownloadSwith.setChecked(true);
                WakeUpStateSwitch.setChecked(true);
                SleepSwitch.setChecked(true);

                // Spinner positions index the resource arrays; position 1 for USB3 leaves its time
                // bar disabled, because only position 2 enables it.
                Usb3Spinner.setSelection(1);
                USB4spinner.setSelection(3);

                // Raw progress units, shown by onProgressChanged as scaled labels: SleepSeec 3
                // reads 30сек, the OTG and STM bars at 10 read 1.0сек.
                WakeUpChangeTimSeec.setProgress(3);
                WakeUpPlaySeec.setProgress(20);
                SleepSeec.setProgress(3);
                USB3timSeec.setProgress(10);
                USB4timSeec.setProgress(10);
                SleepSpinner.setSelection(0);
                WakeUpOtgTimSeec.setProgress(10);
                WakeUpStmTimSeec.setProgress(10);
                // Reopens the gate, then runs the task in reset mode, which sends the default
                // command to block 310.
                firstInicialization = true;
                StatusAsyng = 1;
                mt = new LoadTask();
                mt.execute(getContext());
                Toast.makeText(context, "Все настройки восстановлены на стандартные", Toast.LENGTH_SHORT).show();

            }
        });
        ad.setNegativeButton(button2String, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(context, "Сброс настроек отменён", Toast.LENGTH_SHORT).show();

            }
        });
        ad.setCancelable(true);
        // Because the dialog is cancelable, back or a touch outside ends here instead of in the
        // negative button handler.
        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Toast.makeText(context, "Определись уже ;)",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Старт работы фрагментов
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The view is rebuilt on each call, so every widget field below is reassigned to the new
        // layout.
        mainView = inflater.inflate(R.layout.fragment_stm32_power,
                container, false);
        // ставим флаг, что первая инициализация еще не завершена.
        firstInicialization = false;


        SleepSpinner = (Spinner) mainView.findViewById(R.id.SleepSpinner);
        Usb3Spinner = (Spinner) mainView.findViewById(R.id.Usb3Spinner);
        USB4spinner = (Spinner) mainView.findViewById(R.id.USB4spinner);


// адаптер
        ArrayAdapter<?> adapter =
                ArrayAdapter.createFromResource(mainView.getContext(), R.array.USBsettings, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // The sleep spinner uses a separate list; its position is sent as item 8 of block 310.
        ArrayAdapter<?> adapter2 =
                ArrayAdapter.createFromResource(mainView.getContext(), R.array.AntiSleepCommand, android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);



        SleepVal = (TextView) mainView.findViewById(R.id.SleepVal);
        WakeUpChangeVal = (TextView) mainView.findViewById(R.id.WakeUpChangeVal);
        WakeUpPlayVal = (TextView) mainView.findViewById(R.id.WakeUpPlayVal);
        USB3timVal = (TextView) mainView.findViewById(R.id.USB3timVal);
        USB4timVal = (TextView) mainView.findViewById(R.id.USB4timVal);
        WakeUpOtgVal = (TextView) mainView.findViewById(R.id.WakeUpOtgVal);
        WakeUpStmVal = (TextView) mainView.findViewById(R.id.WakeUpStmVal);

        SleepSeec = (SeekBar) mainView.findViewById(R.id.SleepSeec);
        WakeUpChangeTimSeec = (SeekBar) mainView.findViewById(R.id.WakeUpChangeTimSeec);
        WakeUpPlaySeec = (SeekBar) mainView.findViewById(R.id.WakeUpPlaySeec);
        USB3timSeec = (SeekBar) mainView.findViewById(R.id.USB3timSeec);
        USB4timSeec = (SeekBar) mainView.findViewById(R.id.USB4timSeec);
        WakeUpOtgTimSeec = (SeekBar) mainView.findViewById(R.id.WakeUpOtgTimSeec);
        WakeUpStmTimSeec = (SeekBar) mainView.findViewById(R.id.WakeUpStmTimSeec);

        SleepSwitch = (Switch) mainView.findViewById(R.id.SleepSwitch);
        WakeUpStateSwitch = (Switch) mainView.findViewById(R.id.WakeUpStateSwitch);
        WakeUpPauseSwith = (Switch) mainView.findViewById(R.id.WakeUpPauseSwith);
        WakeUpPlaySwith = (Switch) mainView.findViewById(R.id.WakeUpPlaySwith);
        SelfbootSwith = (Switch) mainView.findViewById(R.id.SelfbootSwith);
        DspDownloadSwith = (Switch) mainView.findViewById(R.id.DspDownloadSwith);

        TextLCDSwith = (Switch) mainView.findViewById(R.id.TextLCDSwith);
        OledLCDSwith = (Switch) mainView.findViewById(R.id.OledLCDSwith);

        // Save sets mode 2 before creating the task, because onPreExecute and doInBackground read
        // StatusAsyng to choose their title and commands.
        buttonSave = (Button) mainView.findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatusAsyng = 2;
                mt = new LoadTask();
                mt.execute(getContext());
            }
        });

        // Reset does not run at once; it shows the confirmation dialog built in onCreate, whose
        // positive button does the work.
        buttonDefault = (Button) mainView.findViewById(R.id.buttonDefault);
        buttonDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ad.show();
            }
        });
        // Слушатель изменения положения ползунков


        SleepSeec.setOnSeekBarChangeListener(this);
        // All seven bars share this fragment as their listener; onProgressChanged tells them apart
        // by view id.
        WakeUpChangeTimSeec.setOnSeekBarChangeListener(this);
        WakeUpPlaySeec.setOnSeekBarChangeListener(this);
        USB3timSeec.setOnSeekBarChangeListener(this);
        USB4timSeec.setOnSeekBarChangeListener(this);
        WakeUpOtgTimSeec.setOnSeekBarChangeListener(this);
        WakeUpStmTimSeec.setOnSeekBarChangeListener(this);


        // Initial labels are set before the change listeners are attached, so these calls send
        // nothing.
        DspDownloadSwith.setText("Отключен");
        SleepSwitch.setText("Отключен");
        WakeUpStateSwitch.setText("Отключен");
        WakeUpPauseSwith.setText("Отключен");
        SelfbootSwith.setText("Отключен");
        WakeUpPlaySwith.setText("Отключен");
        TextLCDSwith.setText("Отключен");
        OledLCDSwith.setText("Отключен");
        // Both USB time bars start disabled and are turned on only when their spinner sits at
        // position 2.
        USB4timSeec.setEnabled(false);
        USB3timSeec.setEnabled(false);

        // Each switch listener relabels itself and sends 1 or 0 for its item of block 310; turning
        // this one on sends "SET SETTINGS 310 7 1" when the gate is open.
        SleepSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SleepSwitch.setText("Включен");
                    SndMes(Stuct310, "7 ", 1);
                } else {
                    SleepSwitch.setText("Отключен");
                    SndMes(Stuct310, "7 ", 0);

                }
            }
        });

        // Item 4 of block 310; getMessage case 4 sets this switch back from a reply.
        WakeUpStateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    WakeUpStateSwitch.setText("Включен");
                    SndMes(Stuct310, "4 ", 1);
                } else {
                    WakeUpStateSwitch.setText("Отключен");
                    SndMes(Stuct310, "4 ", 0);

                }
            }
        });

        // Item 1 of block 310, matched by getMessage case 1.
        WakeUpPauseSwith.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    WakeUpPauseSwith.setText("Включен");
                    SndMes(Stuct310, "1 ", 1);
                } else {
                    WakeUpPauseSwith.setText("Отключен");
                    SndMes(Stuct310, "1 ", 0);

                }
            }
        });

        // Item 0 of block 310, matched by getMessage case 0.
        WakeUpPlaySwith.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    WakeUpPlaySwith.setText("Включен");
                    SndMes(Stuct310, "0 ", 1);
                } else {
                    WakeUpPlaySwith.setText("Отключен");
                    SndMes(Stuct310, "0 ", 0);

                }
            }
        });

        // Item 2 of block 310, matched by getMessage case 2.
        SelfbootSwith.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SelfbootSwith.setText("Включен");
                    SndMes(Stuct310, "2 ", 1);
                } else {
                    SelfbootSwith.setText("Отключен");
                    SndMes(Stuct310, "2 ", 0);

                }
            }
        });

        // Item 3 of block 310, matched by getMessage case 3.
        DspDownloadSwith.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    DspDownloadSwith.setText("Включен");
                    SndMes(Stuct310, "3 ", 1);
                } else {
                    DspDownloadSwith.setText("Отключен");
                    SndMes(Stuct310, "3 ", 0);

                }
            }
        });
        // Item 9 of block 310, matched by getMessage case 9.
        TextLCDSwith.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    TextLCDSwith.setText("Включен");
                    SndMes(Stuct310, "9 ", 1);
                } else {
                    TextLCDSwith.setText("Отключен");
                    SndMes(Stuct310, "9 ", 0);

                }
            }
        });
        // Item 10 of block 310; the point string carries the trailing space like the one-digit
        // items, giving "SET SETTINGS 310 10 1".
        OledLCDSwith.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    OledLCDSwith.setText("Включен");
                    SndMes(Stuct310, "10 ", 1);
                } else {
                    OledLCDSwith.setText("Отключен");
                    SndMes(Stuct310, "10 ", 0);

                }
            }
        });


// Присваиваем адаптер и обработчик спиннеру
        Usb3Spinner .setAdapter(adapter);
        // Item 5 of block 310; the selected position itself is the value sent, and getMessage case
        // 5 restores it with setSelection.
        Usb3Spinner .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                /*
                 parent — это адаптер спинера с данными,
                 view — это TextView с данными,
                 position — это номер выбранного элемента начиная с 0
                 id — это номер выбранной строки.
                */

                String[] items = getResources().getStringArray(R.array.USBsettings);
                // Only position 2 makes the USB3 time bar editable; any other position disables it
                // without changing its progress.
                if (position == 2) {
                    USB3timSeec.setEnabled(true);
                } else {
                    USB3timSeec.setEnabled(false);
                }
                // Sent only while the gate is open, so selections made by getMessage during
                // loading do not go back out.
                SndMes(Stuct310, "5 ", position);
                Toast.makeText(getActivity().getApplicationContext(),
                        items[position] + " = " + position, Toast.LENGTH_SHORT);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // Присваиваем адаптер и обработчик спиннеру
        USB4spinner .setAdapter(adapter);
        // Item 6 of block 310, same scheme as the USB3 spinner but driving the USB4 time bar.
        USB4spinner .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                /*
                 parent — это адаптер спинера с данными,
                 view — это TextView с данными,
                 position — это номер выбранного элемента начиная с 0
                 id — это номер выбранной строки.
                */

                String[] items = getResources().getStringArray(R.array.USBsettings);
                // Position 2 enables the USB4 time bar; every other position disables it.
                if (position == 2) {
                    USB4timSeec.setEnabled(true);
                } else {
                    USB4timSeec.setEnabled(false);
                }
                SndMes(Stuct310, "6 ", position);
                Toast.makeText(getActivity().getApplicationContext(),
                        items[position] + " = " + position, Toast.LENGTH_SHORT);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // Item 8 of block 310; the position is sent as is, and getMessage case 8 sets it back.
        SleepSpinner .setAdapter(adapter2);
        SleepSpinner .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                /*
                 parent — это адаптер спинера с данными,
                 view — это TextView с данными,
                 position — это номер выбранного элемента начиная с 0
                 id — это номер выбранной строки.
                */

                String[] items = getResources().getStringArray(R.array.AntiSleepCommand);

                SndMes(Stuct310, "8 ", position);
                Toast.makeText(getActivity().getApplicationContext(),
                        items[position] + " = " + position, Toast.LENGTH_SHORT);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Returned view becomes the fragment layout; the widget fields now point into it.
        return mainView;


    }


    /**
     * Listener method invoked when a SeekBar progress is changed.
     */

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Zero is raised to 1 before both the label and the send, so the controller never receives
        // 0 from a bar; a bar dragged to 0 sends 1 and shows "1сек".
        if (progress < 1) {
            progress = 1;
        }
        // Kept as a double so the two tenth-second labels divide without integer truncation.
        double SetProgress = progress;
        switch (seekBar.getId()) {
            case R.id.SleepSeec:
                // Sleep label is scaled by ten while the raw value is sent: progress 3 shows
                // "30сек" and sends "SET SETTINGS 311 2 3".
                SleepVal.setText(progress * 10 + "сек");
                SndMes(Stuct311, "2 ", progress);

                break;
            case R.id.WakeUpChangeTimSeec:
                WakeUpChangeVal.setText(progress + "сек");
                SndMes(Stuct311, "0 ", progress);
                break;
            case R.id.WakeUpOtgTimSeec:
                // Shown in tenths of a second with one decimal: progress 15 gives 1.5 and
                // "1.5сек", though the decimal mark follows the default locale; the raw 15 is
                // sent.
                WakeUpOtgVal.setText(String.format("%.1f", SetProgress / 10) + "сек");
                SndMes(Stuct311, "5 ", progress);
                break;
            case R.id.WakeUpStmTimSeec:
                WakeUpStmVal.setText(String.format("%.1f", SetProgress / 10) + "сек");
                SndMes(Stuct311, "6 ", progress);
                break;
            case R.id.WakeUpPlaySeec:
                WakeUpPlayVal.setText(progress + "сек");
                SndMes(Stuct311, "1 ", progress);
                break;
            case R.id.USB3timSeec:
                USB3timVal.setText(progress + "сек");
                SndMes(Stuct311, "3 ", progress);
                break;

            case R.id.USB4timSeec:
                USB4timVal.setText(progress + "сек");
                SndMes(Stuct311, "4 ", progress);
                break;
        }

    }

    /**
     * Builds and sends one set command; data is appended as a decimal integer, so a switch sends 1
     * or 0 and a spinner sends its position.
     */
    void SndMes(String stuct, String point, int data) {
        // Drops the change while the gate is closed, which is what keeps loads and resets from
        // echoing every widget update back to the controller.
        if (firstInicialization == true) {
            tr.SendData(Menu + stuct + point + data);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Do nothing.
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Do nothing.
    }

    /**
     * Проверка, обрабатывает ли фрагмент посылки указанного блока
     *
     * @param portNumber номер блока
     */
    @Override
    public boolean isListenThisBlock(int portNumber) {
        // Linear scan over the four listed block numbers; any other number returns false.
        for (int listenPort : listenBlocks) {
            if (listenPort == portNumber) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closing the gate at each lifecycle step keeps widget restores by the framework from being
     * sent; only a finished LoadTask or the reset handler opens it again.
     */
    @Override
    public void onStart() {
        super.onStart();
        firstInicialization = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        firstInicialization = false;
    }

    /**
     * Every resume rereads the settings: mode 0 is set before the task starts, because the task
     * reads it in onPreExecute and doInBackground.
     */
    @Override
    public void onResume() {
        super.onResume();
        firstInicialization = false;
        StatusAsyng = 0;
        mt = new LoadTask();
        mt.execute(getContext());
    }

    @Override
    public void onStop() {
        super.onStop();
        firstInicialization = false;
    }

    /**
     * Marks a reply as arrived so the pending isReturnResult wait ends successfully.
     */
    @Override
    public void getReadyMessage() {
        resultRecive.set(true);
    }


    /**
     * Handles one incoming message: in reset or save mode it only ends the pending wait, and in
     * read mode it parses a block item and updates its widget.
     */
    @Override
    public void getMessage(String MessageID, String Messagedata) {
        // Any message while resetting or saving counts as the reply, whatever its content.
        if (StatusAsyng == 1 || StatusAsyng == 2) {
            resultRecive.set(true);
        }
        if (StatusAsyng == 0) {
            // The first space-separated token of the id is the block number; data is "item value",
            // so id "310" with data "7 1" checks SleepSwitch.
            String[] result = MessageID.split(" ");
            if (result.length >= 1) {
                // A non-numeric first token throws NumberFormatException, and data without a space
                // throws ArrayIndexOutOfBoundsException on the second element.
                int mainPoint = Integer.parseInt(result[0]);
                String[] pointAndValue = Messagedata.split(" ");
                String pointText = pointAndValue[0];
                String setText = pointAndValue[1];
                int SysPnt = Integer.parseInt(pointText);
                int SysSet = Integer.parseInt(setText);
                // Block 310 items map one to one onto the outgoing item numbers; setChecked fires
                // the switch listener, but the gate is closed during loading, so only the label
                // changes.
                if (mainPoint == 310) {
                    switch (SysPnt) {
                        case 0:
                            resultRecive.set(true);
                            if (SysSet == 1) {
                                WakeUpPlaySwith.setChecked(true);
                            } else {
                                WakeUpPlaySwith.setChecked(false);
                            }
                            break;
                        case 1:
                            resultRecive.set(true);
                            if (SysSet == 1) {
                                WakeUpPauseSwith.setChecked(true);
                            } else {
                                WakeUpPauseSwith.setChecked(false);
                            }
                            break;
                        case 2:
                            resultRecive.set(true);
                            if (SysSet == 1) {
                                SelfbootSwith.setChecked(true);
                            } else {
                                SelfbootSwith.setChecked(false);
                            }
                            break;
                        case 3:
                            resultRecive.set(true);
                            if (SysSet == 1) {
                                DspDownloadSwith.setChecked(true);
                            } else {
                                DspDownloadSwith.setChecked(false);
                            }
                            break;
                        case 4:
                            resultRecive.set(true);
                            if (SysSet == 1) {
                                WakeUpStateSwitch.setChecked(true);
                            } else {
                                WakeUpStateSwitch.setChecked(false);
                            }
                            break;
                        case 5:
                            // The value is used directly as a spinner position; selecting it also
                            // enables or disables the USB3 time bar through the spinner listener.
                            resultRecive.set(true);
                            Usb3Spinner.setSelection(SysSet);
                            break;
                        case 6:
                            resultRecive.set(true);
                            USB4spinner.setSelection(SysSet);
                            break;
                        case 7:
                            resultRecive.set(true);
                            if (SysSet == 1) {
                                SleepSwitch.setChecked(true);
                            } else {
                                SleepSwitch.setChecked(false);
                            }
                            break;
                        case 8:
                            resultRecive.set(true);
                            SleepSpinner.setSelection(SysSet);
                            break;
                        case 9:
                            resultRecive.set(true);
                            if (SysSet == 1) {
                                TextLCDSwith.setChecked(true);
                            } else {
                                TextLCDSwith.setChecked(false);
                            }
                            break;
                        case 10:
                            resultRecive.set(true);
                            if (SysSet == 1) {
                                OledLCDSwith.setChecked(true);
                            } else {
                                OledLCDSwith.setChecked(false);
                            }
                            break;
                    }
                }
                // Block 311 values go straight into the seek bars; setProgress fires
                // onProgressChanged, which refreshes the scaled label while SndMes stays gated.
                if (mainPoint == 311) {
                    switch (SysPnt) {
                        case 0:
                            resultRecive.set(true);
                            WakeUpChangeTimSeec.setProgress(SysSet);

                            break;
                        case 1:
                            resultRecive.set(true);
                            WakeUpPlaySeec.setProgress(SysSet);
                            break;
                        case 2:
                            resultRecive.set(true);
                            SleepSeec.setProgress(SysSet);
                            break;
                        case 3:
                            resultRecive.set(true);
                            USB3timSeec.setProgress(SysSet);
                            break;
                        case 4:
                            resultRecive.set(true);
                            USB4timSeec.setProgress(SysSet);
                            break;
                        case 5:
                            resultRecive.set(true);
                            WakeUpOtgTimSeec.setProgress(SysSet);
                            break;
                        case 6:
                            resultRecive.set(true);
                            WakeUpStmTimSeec.setProgress(SysSet);
                            break;

                    }
                }

            }
        }
    }

    /**
     * Объект для работы с обменом данными
     */
    class LoadTask extends AsyncTask<Context, Integer, Void> {

        /**
         * Диалог загрузки
         */
        private ProgressDialog progressDialog;
        /**
         * Стоит ли выполнять следующий шаг загрузки
         */
        private boolean startNextStep = false;

        /**
         * Инициализация загрузки
         * Создаем окно с информацией о том, что идет загрузка
         */
        @Override
        protected void onPreExecute() {
            // Создаем диалог
            progressDialog = new ProgressDialog(getActivity());
            // Title depends on the mode set before execute; each run creates its own dialog, which
            // onPostExecute dismisses.
            if (StatusAsyng == 0) {
                progressDialog.setTitle("Загружаю настройки платформы");
            }
            if (StatusAsyng == 1) {
                progressDialog.setTitle("Сбрасываю настройки на заводские");
            }
            if (StatusAsyng == 2) {
                progressDialog.setTitle("Сохраняю настройки");
            }
            progressDialog.setMessage("Пожалуйста подождите ...");
            // Not cancelable, so the dialog stays up until onPostExecute, however long the steps
            // take.
            progressDialog.setCancelable(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Отображаем диалог
            progressDialog.show();
            // Запрещаем обрабатывать посылки на этом шаге
            resultRecive.set(false);
        }

        /**
         * Выполняем загрузку данных
         */
        @Override
        protected Void doInBackground(Context... params) {

            // запрашиваем статус блока
            tr.sendGetStatusMessage(310);
            // Ожидаем ответа
            if (isReturnResult()) {
                // First step in every mode asks for the status of block 310; a reply here opens
                // the chain of later steps.
                startNextStep = true;
            } else {
                // нет связи с платформой
                publishProgress(200);
                // 200 is above the 150 threshold in onProgressUpdate, so it shows the
                // no-connection toast instead of moving the bar.
                return null;
            }
            // Reset mode sends the default command and waits once; a timeout ends the task with no
            // message.
            if (StatusAsyng == 1 && startNextStep) {
                // Выключаем возможность разрешения посылки
                startNextStep = false;
                // сбрасываем настройки на заводские
                tr.SendData("SET DEFAULT 310");
                // Ожидаем ответа
                if (isReturnResult()) {
                    // Отображаем состояние
                    publishProgress(100);
                    // Разрешаем следующий шаг
                    startNextStep = true;
                } else {
                    return null;
                }
            }
            // Save mode sends the write command and waits once, like reset.
            if (StatusAsyng == 2 && startNextStep) {
                // Выключаем возможность разрешения посылки
                startNextStep = false;
                // сохраняем настройки
                tr.SendData("SET WRITE SETTINGS 310");
                // Ожидаем ответа
                if (isReturnResult()) {
                    // Отображаем состояние
                    publishProgress(100);
                    // Разрешаем следующий шаг
                    startNextStep = true;
                } else {
                    return null;
                }
            }

            // Read mode requests items 0 to 10 of block 310, then 0 to 6 of block 311, each only
            // after the previous reply; the first timeout returns, and the later items are not
            // requested.
            if (StatusAsyng == 0) {
                if (startNextStep) {
                    // Выключаем возможность разрешения посылки
                    startNextStep = false;
                    // запрашиваем параметр настроек
                    tr.sendGetMessage("SETTINGS", "310", "0");
                    // Ожидаем ответа
                    if (isReturnResult()) {
                        // Отображаем состояние
                        publishProgress(9);
                        // Разрешаем следующий шаг
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
                if (startNextStep) {
                    // Выключаем возможность разрешения посылки
                    startNextStep = false;
                    // запрашиваем параметр настроек
                    tr.sendGetMessage("SETTINGS", "310", "1");
                    // Ожидаем ответа
                    if (isReturnResult()) {
                        // Отображаем состояние
                        publishProgress(18);
                        // Разрешаем следующий шаг
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
                if (startNextStep) {
                    // Выключаем возможность разрешения посылки
                    startNextStep = false;
                    // запрашиваем параметр настроек
                    tr.sendGetMessage("SETTINGS", "310", "2");
                    // Ожидаем ответа
                    if (isReturnResult()) {
                        // Отображаем состояние
                        publishProgress(27);
                        // Разрешаем следующий шаг
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
                if (startNextStep) {
                    // Выключаем возможность разрешения посылки
                    startNextStep = false;
                    // запрашиваем параметр настроек
                    tr.sendGetMessage("SETTINGS", "310", "3");
                    // Ожидаем ответа
                    if (isReturnResult()) {
                        // Отображаем состояние
                        publishProgress(36);
                        // Разрешаем следующий шаг
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
                if (startNextStep) {
                    // Выключаем возможность разрешения посылки
                    startNextStep = false;
                    // запрашиваем параметр настроек
                    tr.sendGetMessage("SETTINGS", "310", "4");
                    // Ожидаем ответа
                    if (isReturnResult()) {
                        // Отображаем состояние
                        publishProgress(45);
                        // Разрешаем следующий шаг
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
                if (startNextStep) {
                    // Выключаем возможность разрешения посылки
                    startNextStep = false;
                    // запрашиваем параметр настроек
                    tr.sendGetMessage("SETTINGS", "310", "5");
                    // Ожидаем ответа
                    if (isReturnResult()) {
                        // Отображаем состояние
                        publishProgress(54);
                        // Разрешаем следующий шаг
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
                if (startNextStep) {
                    // Выключаем возможность разрешения посылки
                    startNextStep = false;
                    // запрашиваем параметр настроек
                    tr.sendGetMessage("SETTINGS", "310", "6");
                    // Ожидаем ответа
                    if (isReturnResult()) {
                        // Отображаем состояние
                        publishProgress(63);
                        // Разрешаем следующий шаг
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
                if (startNextStep) {
                    // Выключаем возможность разрешения посылки
                    startNextStep = false;
                    // запрашиваем параметр настроек
                    tr.sendGetMessage("SETTINGS", "310", "7");
                    // Ожидаем ответа
                    if (isReturnResult()) {
                        // Отображаем состояние
                        publishProgress(63);
                        // Разрешаем следующий шаг
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
                if (startNextStep) {
                    // Выключаем возможность разрешения посылки
                    startNextStep = false;
                    // запрашиваем параметр настроек
                    tr.sendGetMessage("SETTINGS", "310", "8");
                    // Ожидаем ответа
                    if (isReturnResult()) {
                        // Отображаем состояние
                        publishProgress(63);
                        // Разрешаем следующий шаг
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
                if (startNextStep) {
                    // Выключаем возможность разрешения посылки
                    startNextStep = false;
                    // запрашиваем параметр настроек
                    tr.sendGetMessage("SETTINGS", "310", "9");
                    // Ожидаем ответа
                    if (isReturnResult()) {
                        // Отображаем состояние
                        publishProgress(63);
                        // Разрешаем следующий шаг
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
                if (startNextStep) {
                    // Выключаем возможность разрешения посылки
                    startNextStep = false;
                    // запрашиваем параметр настроек
                    tr.sendGetMessage("SETTINGS", "310", "10");
                    // Ожидаем ответа
                    if (isReturnResult()) {
                        // Отображаем состояние
                        publishProgress(63);
                        // Разрешаем следующий шаг
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }

                if (startNextStep) {
                    // Выключаем возможность разрешения посылки
                    startNextStep = false;
                    // запрашиваем параметр настроек
                    tr.sendGetMessage("SETTINGS", "311", "0");
                    // Ожидаем ответа
                    if (isReturnResult()) {
                        // Отображаем состояние
                        publishProgress(72);
                        // Разрешаем следующий шаг
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
                if (startNextStep) {
                    // Выключаем возможность разрешения посылки
                    startNextStep = false;
                    // запрашиваем параметр настроек
                    tr.sendGetMessage("SETTINGS", "311", "1");
                    // Ожидаем ответа
                    if (isReturnResult()) {
                        // Отображаем состояние
                        publishProgress(81);
                        // Разрешаем следующий шаг
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
                if (startNextStep) {
                    // Выключаем возможность разрешения посылки
                    startNextStep = false;
                    // запрашиваем параметр настроек
                    tr.sendGetMessage("SETTINGS", "311", "2");
                    // Ожидаем ответа
                    if (isReturnResult()) {
                        // Отображаем состояние
                        publishProgress(87);
                        // Разрешаем следующий шаг
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
                if (startNextStep) {
                    // Выключаем возможность разрешения посылки
                    startNextStep = false;
                    // запрашиваем параметр настроек
                    tr.sendGetMessage("SETTINGS", "311", "3");
                    // Ожидаем ответа
                    if (isReturnResult()) {
                        // Отображаем состояние
                        publishProgress(95);
                        // Разрешаем следующий шаг
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
                if (startNextStep) {
                    // Выключаем возможность разрешения посылки
                    startNextStep = false;
                    // запрашиваем параметр настроек
                    tr.sendGetMessage("SETTINGS", "311", "4");
                    // Ожидаем ответа
                    if (isReturnResult()) {
                        // Отображаем состояние
                        publishProgress(96);
                        // Разрешаем следующий шаг
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
                if (startNextStep) {
                    // Выключаем возможность разрешения посылки
                    startNextStep = false;
                    // запрашиваем параметр настроек
                    tr.sendGetMessage("SETTINGS", "311", "5");
                    // Ожидаем ответа
                    if (isReturnResult()) {
                        // Отображаем состояние
                        publishProgress(97);
                        // Разрешаем следующий шаг
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }
                if (startNextStep) {
                    // Выключаем возможность разрешения посылки
                    startNextStep = false;
                    // запрашиваем параметр настроек
                    tr.sendGetMessage("SETTINGS", "311", "6");
                    // Ожидаем ответа
                    if (isReturnResult()) {
                        // Отображаем состояние
                        publishProgress(100);
                        // Разрешаем следующий шаг
                        startNextStep = true;
                    } else {
                        return null;
                    }
                }

            }
            // Reached after the last step of any mode; onPostExecute then runs whether the chain
            // finished or stopped early.
            return null;
        }

        /**
         * Обновляем данные на экране загрузки
         */
        @Override
        protected void onProgressUpdate(Integer... param) {
            // Values below 150 are progress percentages for the bar; larger values are the
            // no-connection signal.
            if (param[0] < 150) {
                progressDialog.setProgress(param[0]);
            } else {
                Toast.makeText(getActivity(), "Нет связи с платформой!", Toast.LENGTH_LONG).show();

            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Each run creates a new dialog in onPreExecute, so this one is dismissed.
            progressDialog.dismiss();
            // Opening the gate after loading means user changes from now on are sent, including
            // after a load that stopped on a timeout.
            firstInicialization = true;

        }

        /**
         * Метод ожидания ответа от контроллера
         *
         * @return true, если ответ получен до истечения таймаута
         */
        private boolean isReturnResult() {
            // Busy-waits for the shared flag, counting one tick each time the clock passes
            // startTime and then moving startTime one millisecond ahead, so 1500 ticks take at
            // least about 1.5 seconds.
            boolean res = false;
            long startTime = System.currentTimeMillis();
            int elapsed = 0;
            // активно ожидаем ответ, отсчитывая миллисекунды до таймаута
            while (elapsed < timeOut) {
                if (resultRecive.get()) {
                    // Clearing the flag consumes this reply, so the next step has to wait for a
                    // fresh message.
                    resultRecive.set(false);
                    res = true;
                    break;
                }
                // A tick is counted only when the clock reaches startTime, so the loop spins many
                // times per millisecond without moving the count.
                if (startTime <= System.currentTimeMillis()) {
                    elapsed++;
                    startTime = System.currentTimeMillis() + 1L;
                }
            }
            return res;
        }
    }

}
