/*
 * Shows and edits settings for four button channels (codes 301–304) exchanged with a device
 * through a Transmitter. On every resume the table is cleared and LoadTask, on a background
 * thread, sends a status request and then fifteen indexed reads per channel, waiting after each
 * send until resultRecive is raised by getReadyMessage or getMessage. getMessage parses each reply
 * into a table row. Tapping a row cell highlights that row and copies its values into the editors,
 * and the save button writes the editors back into that row and sends a SET RESBUT command.
 * Loading, editing and saving all rely on each row holding four TextViews in the order channel,
 * value, deviation, action.
 */
package ru.dalbedor.dalbedor_c12.STM32_Fragments;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.support.v7.app.AppCompatActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.dalbedor.dalbedor_c12.Client.ClientFragment;
import ru.dalbedor.dalbedor_c12.Client.IntefaceForReceiver;
import ru.dalbedor.dalbedor_c12.Client.Transmitter;
import ru.dalbedor.dalbedor_c12.R;

/**
 * Implements the receiver callbacks getReadyMessage, getMessage and isListenThisBlock alongside
 * the click listener shared by every table cell.
 */
public class Fragment_KeyRes extends ClientFragment implements View.OnClickListener, IntefaceForReceiver{

    private static final String DatsDsp = "DataDsp";
    /**
     * Number of millisecond ticks isReturnResult waits for a reply, so about 1.5 seconds per
     * request.
     */
    private static final int timeOut = 1500;
    private static final int COLOR_SELECTED = Color.rgb(51,153,255);

    private ArrayAdapter<CharSequence> adapterBtnActions;
    /**
     * Used index for index with adapterBtnActions: the same position gives an action's label in
     * one and its device code in the other.
     */
    private ArrayAdapter<CharSequence> adapterBtnActionsVals;

    private EditText edTxtValue;
    private EditText edTxtDeviation;
    private Spinner spnrBUttonAction;
    private Button btnSaveButtonCfg;
    private LinearLayout tableLayOut;
    /**
     * Row last tapped; it stays null until a cell is tapped, so the save button does nothing
     * before that.
     */
    private LinearLayout currentLayOut;
    /**
     * Background used to unhighlight rows; it stays 0, which is transparent, unless the value
     * editor's background is a plain color.
     */
    private int emptyColor = 0;

    /**
     * Handed between the receiver callbacks, which set it, and the loader, which waits for it and
     * clears it.
     */
    private final AtomicBoolean resultRecive = new AtomicBoolean(true);

    private View mainView;
    private Transmitter tr;
    private boolean SeecReadySend = false;
    LoadTask mt;

    public Fragment_KeyRes() {
    }

    /**
     * Keeps the given transmitter; the no-argument constructor leaves tr null, and onCreate then
     * builds one from the activity.
     */
    public Fragment_KeyRes(Transmitter tr){
        this.tr = tr;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (tr == null) tr = new Transmitter((AppCompatActivity) getActivity()); // фрагмент пересоздан системой
    }

    /**
     * Block 300 is the status request the loader sends first, and 301–304 are the channel codes;
     * isListenThisBlock accepts exactly these five.
     */
    private static final Integer listenBlocks[] = new Integer[] {300, 301,302,303,304};


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mainView = inflater.inflate(R.layout.fragment_btn_cfg, container, false);
        tableLayOut = (LinearLayout) mainView.findViewById(R.id.linTableTable);

        edTxtValue = (EditText) mainView.findViewById(R.id.value);
        // The user cannot type here; the field is filled only when a row is tapped and is sent
        // back unchanged on save.
        edTxtValue.setEnabled(false);
        edTxtDeviation = (EditText) mainView.findViewById(R.id.deviation);
        spnrBUttonAction = (Spinner) mainView.findViewById(R.id.actSpnr);
        adapterBtnActions = ArrayAdapter.createFromResource(mainView.getContext(),R.array.buttonActions
                ,android.R.layout.simple_spinner_item);
        adapterBtnActions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Not attached to any view; it only translates between spinner positions and action codes.
        adapterBtnActionsVals = ArrayAdapter.createFromResource(mainView.getContext(),R.array.buttonActionsVals
                ,android.R.layout.simple_spinner_item);

        spnrBUttonAction.setAdapter(adapterBtnActions);


        btnSaveButtonCfg = (Button) mainView.findViewById(R.id.btnSaveButtonCfg);
        btnSaveButtonCfg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentLayOut != null) {
                    View chnlCell = currentLayOut.getChildAt(0);
                    // Any missing or non-TextView cell stops the save partway, before the command
                    // is sent, although cells before it may already be updated.
                    if ((chnlCell == null) || !(chnlCell instanceof TextView)) return;

                    View valueCell = currentLayOut.getChildAt(1);
                    if ((valueCell == null) || !(valueCell instanceof TextView)) return;
                    ((TextView) valueCell).setText(edTxtValue.getText());

                    View deviationCell = currentLayOut.getChildAt(2);
                    if ((deviationCell == null) || !(deviationCell instanceof TextView)) return;
                    ((TextView) deviationCell).setText(edTxtDeviation.getText());

                    View actionCell = currentLayOut.getChildAt(3);
                    if ((actionCell == null) || !(actionCell instanceof TextView)) return;
                    ((TextView) actionCell).setText(spnrBUttonAction.getSelectedItem().toString());

                    // Fallback action code, used if the lookup by the selected position throws.
                    String actionVal ="000";
                    try {
                        actionVal =  (String) adapterBtnActionsVals.getItem(spnrBUttonAction.getSelectedItemPosition());
                    }catch (Exception e){}


                    try {
                        // Pads the value to at least four characters and keeps the last four, so
                        // "75" becomes "0075" and "12345" becomes "2345".
                        String exVal = "0000"+edTxtValue.getText();
                        exVal = exVal.substring(exVal.length() - 4, exVal.length());

                        // Same rule for three characters, so "5" becomes "005".
                        String devVal = "000"+edTxtDeviation.getText();
                        devVal = devVal.substring(devVal.length() - 3, devVal.length());

                        // The row shows a channel label, so it is mapped back to its code; any
                        // other label leaves chnl empty in the command.
                        String chnl = "";
                        if (((TextView) chnlCell).getText().equals("Канал 1")) chnl = "301";
                        else if (((TextView) chnlCell).getText().equals("Канал 2")) chnl = "302";
                        else if (((TextView) chnlCell).getText().equals("Канал 3")) chnl = "303";
                        else if (((TextView) chnlCell).getText().equals("Канал 4")) chnl = "304";
                        // Only the on-screen row is updated beforehand; the command's outcome is
                        // not checked, and any exception while building or sending it is dropped.
                        tr.SendData("SET RESBUT "+chnl +" "+
                                exVal +" "+devVal +" " + actionVal);
                    } catch (Exception e){}


                }
            }
        });

        Drawable background = edTxtValue.getBackground();
        // Only a plain color background can be read back, which is why emptyColor may stay 0.
        if (background instanceof ColorDrawable) emptyColor = ((ColorDrawable) background).getColor();

        return mainView;
    }


    /**
     * Builds one table row from a parsed reply; rows whose value is 4444 are skipped, and nothing
     * is added once the view has no context.
     */
    private void addNewValueInTable(String sectinNum, int value, int deviation, String act ){

        // Inverse of the label-to-code mapping in the save handler; an unknown code is shown as it
        // came.
        if (sectinNum.equals("301")) sectinNum = "Канал 1";
        else if (sectinNum.equals("302")) sectinNum = "Канал 2";
        else if (sectinNum.equals("303")) sectinNum = "Канал 3";
        else if (sectinNum.equals("304")) sectinNum = "Канал 4";

        if (value != 4444) {
            Context curContext = mainView.getContext();

            if (curContext != null) {
                LinearLayout pointLayout = new LinearLayout(curContext);
                pointLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                pointLayout.setOrientation(LinearLayout.HORIZONTAL);

                ((LinearLayout.LayoutParams)pointLayout.getLayoutParams()).setMargins(5,5,0,0);

                TextView textViewChnl = new TextView(curContext);

                textViewChnl.setGravity(Gravity.CENTER_HORIZONTAL);
                textViewChnl.setText(sectinNum);
                textViewChnl.setOnClickListener(this);

                TextView textViewFreq = new TextView(curContext);
                textViewFreq.setGravity(Gravity.CENTER_HORIZONTAL);
                textViewFreq.setText(""+value);
                textViewFreq.setOnClickListener(this);

                TextView textViewDeviation = new TextView(curContext);
                textViewDeviation.setGravity(Gravity.CENTER_HORIZONTAL);
                textViewDeviation.setText(""+deviation);
                textViewDeviation.setOnClickListener(this);

                TextView textViewAction = new TextView(curContext);
                textViewAction.setGravity(Gravity.CENTER_HORIZONTAL);
                // A code not found in buttonActionsVals is shown with the label at position 6 of
                // buttonActions.
                int actionPos = adapterBtnActionsVals.getPosition(act);
                textViewAction.setText(adapterBtnActions.getItem((actionPos==-1) ? 6 : actionPos));
                textViewAction.setOnClickListener(this);

                // Weights 0.2, 0.2, 0.1 and 0.5 split the row width; the child order 0 to 3 is
                // what the save handler and onClick read back.
                pointLayout.addView(textViewChnl, new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,0.2f));
                pointLayout.addView(textViewFreq, new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,0.2f));
                pointLayout.addView(textViewDeviation, new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,0.1f));
                pointLayout.addView(textViewAction, new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,0.5f));

                tableLayOut.addView(pointLayout);

            }
        }
    }
    @Override
    public void onStart(){
        super.onStart();
        Log.d(DatsDsp,"Start");
    }
    @Override
    public void onPause(){
        super.onPause();
        Log.d(DatsDsp,"Pause");
    }
    @Override
    public void onResume(){
        super.onResume();
        Log.d(DatsDsp,"Resum");

        // Without clearing, every resume would append a second copy of each row, because the
        // loader requests all of them again.
        tableLayOut.removeAllViews(); // строки читаются заново
        mt = new LoadTask();
        // A new task is created each time because an AsyncTask instance can be executed only once.
        mt.execute(getContext());
    }
    @Override
    public void onStop(){
        super.onStop();
        Log.d(DatsDsp,"Stop");
    }

    // выполняем загрузку данных
    class LoadTask extends AsyncTask<Context, Integer, Void> {

        /**
         * Raised after each answered request; every failure returns at once, so the loops continue
         * only while it is true.
         */
        private boolean startNextStep = false;


        /**
         * Busy-waits on the background thread: i advances at most once per millisecond, so with
         * timeOut at 1500 it gives up after roughly 1.5 s. A raised flag is cleared before
         * returning true, so the next wait needs a fresh reply.
         */
        private boolean isReturnResult(){
            int i=0;
            boolean result = false;
            long startTms = System.currentTimeMillis();
            while (i<timeOut){
                if (resultRecive.get()){
                    resultRecive.set(false);
                    result = true;
                    break;
                }
                if (startTms <= System.currentTimeMillis()) {
                    i++;
                    startTms = System.currentTimeMillis() + 1;
                }
            }
            return result;
        }

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("Загружаю настройки кнопок");
            progressDialog.setMessage("Пожалуйста подождите ...");
            // The dialog cannot be dismissed by the user, so the screen stays blocked until
            // onPostExecute closes it.
            progressDialog.setCancelable(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
            // The flag starts true, so it is cleared here; otherwise the first wait would succeed
            // without any reply.
            resultRecive.set(false);
        }

        @Override
        protected Void doInBackground(Context... params) {

            // The first request, for block 300; any reply that raises the flag through
            // getReadyMessage or getMessage lets loading go on.
            tr.sendGetStatusMessage(listenBlocks[0]);

            // получаем ответ на запрос. Если да, то продолжаем загрузку списка
            if (isReturnResult()) {
                startNextStep = true;
            } else return null;

            // цикл запросов настроек каналов пока все не считает
            for (int i = 0; i < 15; i++) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.sendGetMessage("RESBUT","301",String.valueOf(i));
                    if (!isReturnResult()) return null;
                    publishProgress(i*1);
                    startNextStep = true;
                }
            }
            for (int i = 0; i < 15; i++) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.sendGetMessage("RESBUT","302",String.valueOf(i));
                    if (!isReturnResult()) return null;
                    publishProgress(i*1+25);
                    startNextStep = true;
                }
            }
            for (int i = 0; i < 15; i++) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.sendGetMessage("RESBUT","303",String.valueOf(i));
                    if (!isReturnResult()) return null;
                    publishProgress(i*1+50);
                    startNextStep = true;
                }
            }
            for (int i = 0; i < 15; i++) {
                if (startNextStep) {
                    startNextStep = false;
                    tr.sendGetMessage("RESBUT","304",String.valueOf(i));
                    if (!isReturnResult()) return null;
                    publishProgress(i*1+75);
                    startNextStep = true;
                }
            }

            // Reached only when all 60 channel reads were answered.
            publishProgress(100);
            startNextStep = true;
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog is dismissed on both success and timeout, because a null return still
            // reaches here.
            progressDialog.dismiss();
        }
    }

    @Override
    public void getReadyMessage() {
        // Raises the flag without adding a row, so an answer with no row data still lets the
        // loader continue.
        resultRecive.set(true);
    }

    @Override
    public void getMessage(String key, String value) {
        try {
            // The key goes through int and back to text, so "0301" becomes "301" before the label
            // mapping.
            int num = Integer.parseInt(key);
            // The value is expected as "value deviation action" separated by single spaces. If the
            // key or either number fails to parse, the flag stays down and the loader times out.
            // With only two fields, the flag is raised before arr[2] throws, and no row is added.
            String[] arr = value.split(" ");
            int freq = Integer.parseInt(arr[0]);
            int deviation = Integer.parseInt(arr[1]);
            resultRecive.set(true);
            // A deviation of 0 is shown and later saved as 20.
            addNewValueInTable(String.valueOf(num), freq, deviation == 0 ? 20 : deviation, arr[2]);
        }catch (Exception e){

        }
    }

    @Override
    public void onClick(View view) {
        // Cells are TextViews inside a row LinearLayout inside the table LinearLayout, so the
        // tapped cell's parent is the row to select.
        ViewParent parentRow = view.getParent();
        if ((parentRow == null) || !(parentRow instanceof LinearLayout)) return;
        currentLayOut = (LinearLayout) parentRow;
        ViewParent parentTable = parentRow.getParent();
        if ((parentTable == null) || !(parentTable instanceof LinearLayout)) return;
        // Пробегаем по всем строкам и делаем цвет фона по умолчанию
        for (int i=0;i<((LinearLayout) parentTable).getChildCount();i++){
            View row = ((LinearLayout) parentTable).getChildAt(i);
            if (!(row instanceof LinearLayout)) continue;
            row.setBackgroundColor(emptyColor);
        }

        currentLayOut.setBackgroundColor(COLOR_SELECTED);
        try {
            View valueCell = ((LinearLayout) parentRow).getChildAt(1);

            if ((valueCell == null) || !(valueCell instanceof TextView)) return;
            edTxtValue.setText(((TextView) valueCell).getText());

            View deviationCell = ((LinearLayout) parentRow).getChildAt(2);
            if ((deviationCell == null) || !(deviationCell instanceof TextView)) return;
            edTxtDeviation.setText(((TextView) deviationCell).getText());

            View actionCell = ((LinearLayout) parentRow).getChildAt(3);
            if ((actionCell == null) || !(actionCell instanceof TextView)) return;
            // The label shown in the row is turned back into its spinner position through the same
            // adapter that produced it.
            spnrBUttonAction.setSelection(adapterBtnActions.getPosition(((TextView) actionCell).getText()));

        } catch (Exception e){}

    }

    @Override
    public boolean isListenThisBlock(int blockNum) {
        // Linear scan of listenBlocks; only 300 to 304 return true.
        boolean result = false;
        for (int i: listenBlocks){
            if (i == blockNum) {
                result = true;
                break;
            }
        }
        return result;
    }
}
