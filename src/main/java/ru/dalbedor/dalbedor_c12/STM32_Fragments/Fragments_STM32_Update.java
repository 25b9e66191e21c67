/*
 * Firmware update screen for the main controller, listening to block 400. On view creation it
 * starts a background HTTP fetch of a JSON file and shows the newest version that file names. On
 * each start it connects a Usb helper to the USB attach, detach and permission broadcasts for the
 * STM32 DFU loader, and it releases the helper on stop. The flash-mode button asks the host to
 * switch the device into DFU mode. Once the loader appears, onUsbConnected hands the Usb to dfu,
 * and the update button erases and programs the device on a worker thread, with progress shown in
 * a dialog through onStatusVal.
 */
package ru.dalbedor.dalbedor_c12.STM32_Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.support.v7.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalbedor.dalbedor_c12.Client.ClientFragment;
import ru.dalbedor.dalbedor_c12.Client.Transmitter;
import ru.dalbedor.dalbedor_c12.R;
import ru.dalbedor.dalbedor_c12.STM32_Fragments.DFU.Dfu;
import ru.dalbedor.dalbedor_c12.STM32_Fragments.DFU.Usb;

public class Fragments_STM32_Update extends ClientFragment implements View.OnClickListener, Handler.Callback, Usb.OnUsbChangeListener, Dfu.DfuListener{
    private static final int timeOut = 100;
    private Transmitter tr;
    private TextView NewFrimware; // Отображение версии доступного обновления
    private TextView textInformer; // Отображение информации о проверке обновления или ошибке
    private TextView statusDfu;
    private TextView DalbedorFrimware;
    private Button download;
    private Button flashMode;
    private Button Update;
    private Button NormalMode;
    private Usb usb;
    private Dfu dfu;
    private final AtomicBoolean resultRecive = new AtomicBoolean(true);
    public ProgressDialog progressDialog;

    public static String LOG_TAG = "my_log";

    /**
     * Android requires this no-argument constructor to recreate the fragment; tr stays null until
     * onCreate builds a Transmitter.
     */
    public Fragments_STM32_Update(){
    }


    public Fragments_STM32_Update(Transmitter transmitter){
        this.tr = transmitter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (tr == null) tr = new Transmitter((AppCompatActivity) getActivity()); // фрагмент пересоздан системой
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        dfu = new Dfu(0x483, 0xDF11); // VID/PID загрузчика STM32 DFU
        dfu.setListener(this);
        // The fetch starts before the views exist, but its onPostExecute runs on the main thread
        // only after onCreateView returns, so textInformer and NewFrimware are set by then.
        new ParseTask().execute(); // Проверяем обновление на сервере.

        View rootView = inflater.inflate(R.layout.fragment_stm32_update, container, false);
        download = (Button) rootView.findViewById(R.id.download);
        flashMode = (Button) rootView.findViewById(R.id.flashMode);
        Update = (Button) rootView.findViewById(R.id.Update);
        NormalMode = (Button) rootView.findViewById(R.id.NormalMode);
        textInformer = (TextView) rootView.findViewById(R.id.textInformer);
        statusDfu = (TextView) rootView.findViewById(R.id.statusDfu);
        NewFrimware = (TextView) rootView.findViewById(R.id.NewFrimware);
        DalbedorFrimware = (TextView) rootView.findViewById(R.id.DalbedorFrimware);
        // The update button replaces this dialog with a new one for each run.
        progressDialog = new ProgressDialog(getActivity());


        // Called with the root view only to install the four button listeners; onClick does not
        // use its argument.
        onClick(rootView); // Ставим обработчики кнопок

        return rootView;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false marks every message as not handled by this callback.
        return false;
    }

    @Override
    public void onUsbConnected() {
        // Shows the connected device and gives dfu its Usb handle; within this class this is the
        // only place dfu receives it, so programming needs this callback to have run first.
        String deviceInfo = usb.getDeviceInfo(usb.getUsbDevice());
            statusDfu.setText(deviceInfo);
        dfu.setUsb(usb);
    }

    @Override
    public void onStatusMsg(String msg) {

    }

    @Override
    public void getReadyMessage() {
        // Called when the link to the host is ready, and asks for the BASEVER value of block 400.
        resultRecive.set(true);
        tr.sendGetMessage("BASEVER", "400", "00");
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new Usb helper and receiver are set up on every start and torn down in onStop, so
        // registration is paired with the visible lifetime.
        usb = new Usb(getActivity());
        usb.setUsbManager((UsbManager) getActivity().getSystemService(Context.USB_SERVICE));
        usb.setOnUsbChangeListener(this);
        IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        getActivity().registerReceiver(usb.getmUsbReceiver(), filter);
        // Requests permission for the device with the DFU loader's ids, the same pair that was
        // given to Dfu.
        usb.requestPermission(getActivity(), 0x483, 0xDF11);
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume asks the host for the status of block 400.
        tr.sendGetStatusMessage(400);
    }

    @Override
    public void onStop(){
        super.onStop();
        if(usb != null) {
            usb.release();
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered, and that case is ignored.
                getActivity().unregisterReceiver(usb.getmUsbReceiver());
            }catch (IllegalArgumentException ex){

            }
        }
    }



    @Override
    public void onClick(View view) {
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://updates.example/3-update-and-firmware/1-main-microcontroller"));
                startActivity(browserIntent);
            }

        });
        flashMode.setOnClickListener(new View.OnClickListener() {// Войти в режим прошивки
            @Override
            public void onClick(View v) {
                textInformer.setText("Переход в режим прошивки");
                // Only the command is sent; when the loader appears on USB, the receiver
                // registered in onStart picks it up and reports it through onUsbConnected.
                tr.SendData("SET DFU MODE");

            }

        });
        Update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new non-cancelable horizontal dialog on a 0–100 scale, which matches the
                // percentages that onStatusVal passes to setProgress.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setTitle("Загружаю прошивку в платформу ...");
                progressDialog.setMessage("Пожалуйста подождите ...");
                progressDialog.setCancelable(false);
                progressDialog.setMax(100);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.show();
                mt = new LoadTask();
                mt.execute(getContext());
            }

        });
        NormalMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }

        });
    }

    public class LoadTask extends AsyncTask<Context, Integer, Void> { // Поток выполнение.
        protected void onPreExecute() {
        }

        protected Void doInBackground(Context... urls) {

            // Runs off the main thread: the whole flash is erased first, then programmed. Progress
            // reaches the UI through the Dfu listener's onStatusVal, not through publishProgress.
            dfu.massErase();
            dfu.program();

            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Void result) {

            // The dismissed dialog object stays, so later onStatusVal progress updates still have a
            // target.
            progressDialog.dismiss();
        }
    }
    private LoadTask mt;



    private class ParseTask extends AsyncTask<Void, Void, String> {
        /**
         * Kept as fields so the finally block can close whatever was opened before a failure.
         */
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        String resultJson = "";

        /**
         * On any network or read failure the result stays "", which makes the JSON parse in
         * onPostExecute fail and be reported there.
         */
        @Override
        protected String doInBackground(Void... params) {
            try {
                URL url = new URL("http://updates.example/Software/Version/frimware.json");

                // создаем запрос на сервер
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                // получаем данные
                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();

                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                // Lines are joined without separators, which JSON parsing tolerates.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                resultJson = buffer.toString();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (reader != null) reader.close();
                } catch (IOException ignored) {
                }
                if (urlConnection != null) urlConnection.disconnect();
            }

            return resultJson;
        }

        @Override
        protected void onPostExecute(String strJson) {
            super.onPostExecute(strJson);
            Log.d(LOG_TAG, strJson);
            textInformer.setText("Проверка обновления на сервере...");
            JSONObject dataJsonObj = null;

            try {
                dataJsonObj = new JSONObject(strJson);
                // Expects an object with a NewVersion array whose first element holds
                // FrimwareMainNew as a string; a missing key or an empty array throws
                // JSONException and shows the failure text.
                String Version = dataJsonObj.getJSONArray("NewVersion").getJSONObject(0).getString("FrimwareMainNew");
                NewFrimware.setText(Version);
                textInformer.setText("Доступно версия: " + Version);

            } catch (JSONException e) {
                e.printStackTrace();
                textInformer.setText("Не удалось проверить обновление");
            }
        }
    }

    @Override
    public void onStatusVal(int msg) {
        // STATUS_PROGRAMMED means the update succeeded. Values below 200 are treated as progress
        // percentages for the 0–100 dialog.
        if (msg == Dfu.STATUS_PROGRAMMED){
            textInformer.setText("Платформа успешна обновлена!");
        }
        if(msg < 200) {
            // For example, a value of 45 fills 45 of the dialog's 100 steps.
            progressDialog.setProgress(msg);
        }
    }

    private static final Integer[] listenBlocks = {400}; // Задаем блоки которые ловит это активити

    @Override
    public boolean isListenThisBlock(int blockNum) {
        // Linear scan of listenBlocks: 400 gives true, and any other block number gives false.
        for (int val : listenBlocks){
            if (val == blockNum){
                return true;
            }
        }
        return false;
    }



}
