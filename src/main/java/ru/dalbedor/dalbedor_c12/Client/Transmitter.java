/*
 * Formats text commands and sends each as a broadcast through the activity given at construction,
 * with the command in the data extra of an intent with a fixed action. GET and SET commands
 * upper-case the device name; SET and raw SendData calls are also logged under the SendDataStm32
 * tag.
 */
package ru.dalbedor.dalbedor_c12.Client;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class Transmitter {
    private static final String ACTION_SERVIS = "kg.serial.manager.send";
    private static final String EXTRA_DATA = "data";
    private final static String SendDataStm32 = "SendDataStm32";
    private AppCompatActivity activity;
    /**
     * Every send reuses this single Intent; each call overwrites the data extra just before
     * broadcasting, so the extra holds the latest command.
     */
    private Intent intent = new Intent(ACTION_SERVIS);

    public Transmitter(AppCompatActivity _activity) {
        activity = _activity;
    }

    public void sendGetMessage(String deviceName, String sectionNum, String point) {
        // sendGetMessage with version, 400 and 00 builds GET VERSION 400 00; the section and point
        // are passed through as given, so any zero-padding is the caller's job.
        String resString = "GET " + deviceName.toUpperCase() + " " + sectionNum + " " + point;
        intent.putExtra(EXTRA_DATA, resString);
        activity.sendBroadcast(intent);
    }

    public void sendSetMessage(String deviceName, String sectionNum, String point, String value) {
        String resString = "SET " + deviceName.toUpperCase() + " " + sectionNum + " " + point + " " + value;//"SET DSP 000 000 0000"
        intent.putExtra(EXTRA_DATA, resString);
        activity.sendBroadcast(intent);
        Log.d(SendDataStm32, resString);
    }

    public void sendGetStatusMessage(int section) {
        String resString = "STATUS " + section;
        intent.putExtra(EXTRA_DATA, resString);
        activity.sendBroadcast(intent);
    }

    public void SendData(String SendData) {
        intent.putExtra(EXTRA_DATA, SendData);
        activity.sendBroadcast(intent);
        Log.d(SendDataStm32, SendData);
    }
}
