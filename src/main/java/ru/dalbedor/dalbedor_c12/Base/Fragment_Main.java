/*
 * Shows the device's reported identity and firmware versions beside the newest versions fetched as
 * JSON over HTTP, and opens the app download link from a button. onCreateView starts ParseTask and
 * binds the views. onResume sends a STATUS request for section 400 through the Transmitter, and a
 * READY reply routed here calls getReadyMessage, which asks for VERSION 400 00. Replies reach
 * getMessage with a key made of block and index, and the index picks the field that shows the
 * value.
 */
package ru.dalbedor.dalbedor_c12.Base;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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

public class Fragment_Main extends ClientFragment implements View.OnClickListener {

    /**
     * Fields without the New suffix show values reported through getMessage or getData; the New
     * fields and MainInformation show what ParseTask parsed from the download.
     */
    TextView
            KeyVal,
            AppVal,
            SNVal,
            RevPCBVal,
            FrimwareMainVal,
            FrimwareDSPVal,
            FrimwareWiFiVal,
            FrimwareBluetoothVal,
            MainInformation,
            KeyValNew,
            AppValNew,
            SNValNew,
            RevPCBValNew,
            FrimwareMainValNew,
            FrimwareDSPValNew,
            FrimwareWiFiValNew,
            FrimwareBluetoothValNew;
    private Button AppDownload;

    private static final int timeOut = 100;
    /**
     * Block numbers this fragment accepts; isListenThisBlock scans this array, so adding a number
     * here widens what it answers true for.
     */
    private static final Integer[] listenBlocks = {400};

    private final AtomicBoolean resultRecive = new AtomicBoolean(true);

    /**
     * Sender for outgoing requests; onResume and getReadyMessage dereference it, so the
     * constructor or onCreate must set it before the fragment resumes.
     */
    private Transmitter tr;

    /**
     * Public no-argument constructor that Android uses when it re-creates the fragment; tr stays
     * null until onCreate builds one.
     */
    public Fragment_Main() {
    }

    public Fragment_Main(Transmitter tr) {
        this.tr = tr;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host activity to be an AppCompatActivity, otherwise it throws
        // ClassCastException.
        if (tr == null) tr = new Transmitter((AppCompatActivity) getActivity()); // фрагмент пересоздан системой
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Starting the task before the views are bound works because onPostExecute is posted to
        // the main thread, so it runs only after this method returns.
        new ParseTask().execute();
        View rootView = inflater.inflate(
                R.layout.fragment_main, container, false);
        AppDownload = (Button) rootView.findViewById(R.id.AppDownload);
        AppDownload.setOnClickListener(this);
        KeyVal = (TextView) rootView.findViewById(R.id.KeyVal);
        AppVal = (TextView) rootView.findViewById(R.id.AppVal);
        SNVal = (TextView) rootView.findViewById(R.id.SNVal);
        RevPCBVal = (TextView) rootView.findViewById(R.id.RevPCBVal);
        FrimwareMainVal = (TextView) rootView.findViewById(R.id.FrimwareMainVal);
        FrimwareDSPVal = (TextView) rootView.findViewById(R.id.FrimwareDSPVal);
        FrimwareWiFiVal = (TextView) rootView.findViewById(R.id.FrimwareWiFiVal);
        FrimwareBluetoothVal = (TextView) rootView.findViewById(R.id.FrimwareBluetoothVal);
        MainInformation = (TextView) rootView.findViewById(R.id.MainInformation);

        KeyValNew = (TextView) rootView.findViewById(R.id.KeyValNew);
        AppValNew = (TextView) rootView.findViewById(R.id.AppValNew);
        SNValNew = (TextView) rootView.findViewById(R.id.SNValNew);
        RevPCBValNew = (TextView) rootView.findViewById(R.id.RevPCBValNew);
        FrimwareMainValNew = (TextView) rootView.findViewById(R.id.FrimwareMainValNew);
        FrimwareDSPValNew = (TextView) rootView.findViewById(R.id.FrimwareDSPValNew);
        FrimwareWiFiValNew = (TextView) rootView.findViewById(R.id.FrimwareWiFiValNew);
        FrimwareBluetoothValNew = (TextView) rootView.findViewById(R.id.FrimwareBluetoothValNew);
        return rootView;
    }

    /**
     * Puts the key into AppVal and the value into SNVal, without the index mapping that getMessage
     * applies.
     */
    public void getData(String key, String value)  {
        AppVal.setText(key);
        SNVal.setText(value);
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
        super.onResume();
        // Requests status for section 400 on every resume, so the version request chain restarts
        // each time the fragment returns to the foreground.
        tr.sendGetStatusMessage(400);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void getReadyMessage() {
        resultRecive.set(true);
        // Transmitter upper-cases the name, so this sends GET VERSION 400 00.
        tr.sendGetMessage("VERSION","400","00");
    }

    @Override
    public void getMessage(String key, String value) {
        // The key is block and index separated by one space; for key 400 3 the array is 400 and 3,
        // the index is 3, and the value lands in FrimwareDSPVal. Keys with any other token count
        // are ignored, and a non-numeric index throws NumberFormatException, which the catch in
        // Receiver absorbs.
        String arr[] =  key.split(" ");
        if(arr.length == 2){
            int pointInClass = Integer.parseInt(arr[1]);
            // Indices 0 to 6 each map to one field; any other index changes nothing.
            switch (pointInClass)
            {
                case 0:
                    resultRecive.set(true);
                    SNVal.setText(value);
                    break;
                case 1:
                    resultRecive.set(true);
                    KeyVal.setText(value);
                    break;
                case 2:
                    resultRecive.set(true);
                    RevPCBVal.setText(value);
                    break;
                case 3:
                    resultRecive.set(true);
                    FrimwareDSPVal.setText(value);
                    break;
                case 4:
                    resultRecive.set(true);
                    FrimwareMainVal.setText(value);
                    break;
                case 5:
                    resultRecive.set(true);
                    FrimwareWiFiVal.setText(value);
                    break;
                case 6:
                    resultRecive.set(true);
                    FrimwareBluetoothVal.setText(value);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.AppDownload:
                String url = "http://updates.example/Software/Version/Android/app.apk";
                // ACTION_VIEW with an http URI leaves the choice of app to the system; if no
                // activity can handle it, startActivity throws ActivityNotFoundException.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean isListenThisBlock(int blockNum) {
        boolean ret = false;
        for (int val : listenBlocks) {
            if (val == blockNum) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    // Loads the latest available versions and shows them next to the current ones
    private class ParseTask extends AsyncTask<Void, Void, String> {

        /**
         * Kept as fields so the finally block can close them; resultJson stays empty unless the
         * whole body was read.
         */
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        String resultJson = "";

        @Override
        protected String doInBackground(Void... params) {
            try {
                URL url = new URL("http://updates.example/Software/Version/frimware.json");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;

                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                resultJson = buffer.toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The reader is closed before the connection is released, and an IOException from
                // closing is ignored so that disconnect still runs.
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
            try {
                // Expects an object whose NewVersion array holds the versions in its first
                // element. An empty string from a failed download, or a missing array or key,
                // throws JSONException. Every getString runs before any setText, so such a failure
                // leaves all fields with their previous text.
                JSONObject newVersion = new JSONObject(strJson).getJSONArray("NewVersion").getJSONObject(0);
                String
                        AndroidAppNew = newVersion.getString("AndroidAppNew"),
                        FrimwareMainNew = newVersion.getString("FrimwareMainNew"),
                        FrimwareDSPNew = newVersion.getString("FrimwareDSPNew"),
                        FrimwareWiFiNew = newVersion.getString("FrimwareWiFiNew"),
                        FrimwareBluetoothNew = newVersion.getString("FrimwareBluetoothNew"),
                        Information = newVersion.getString("Information");
                // onPostExecute runs on the main thread, so the views can be updated directly.
                AppValNew.setText(AndroidAppNew);
                FrimwareMainValNew.setText(FrimwareMainNew);
                FrimwareDSPValNew.setText(FrimwareDSPNew);
                FrimwareWiFiValNew.setText(FrimwareWiFiNew);
                FrimwareBluetoothValNew.setText(FrimwareBluetoothNew);
                FrimwareBluetoothValNew.setText(FrimwareBluetoothNew);
                MainInformation.setText(Information);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
