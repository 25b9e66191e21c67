/*
 * Turns broadcast intents with key and value extras into fragment callbacks. The first
 * space-separated token of key is parsed as the block number, and getFragmentById, supplied by a
 * subclass, names the fragments for that block. A value of READY goes to each fragment's
 * getReadyMessage, anything else to getMessage with the full key. A null array from
 * getFragmentById drops the message.
 */
package ru.dalbedor.dalbedor_c12.Client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class Receiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {


        String key = intent.getStringExtra("key");
        String[] keyArr = key.split(" ");
        String value = intent.getStringExtra("value");



        int length = keyArr.length;
        try
        {
            if (length > 0) {
                // For key 400 3 and value 1.2 the block is 400, and getMessage passes on the full
                // key 400 3, so fragments parse the index themselves.
                int mainClass = Integer.parseInt(keyArr[0]);
                if(value.equals("READY")) {
                    getReadyMessage(mainClass);
                } else {
                    getMessage(mainClass, key, value);
                }
            }
        }
        catch (Exception e){
            // malformed messages are ignored
        }
    }

    private void getReadyMessage(int mainPoint)
    {
        ClientFragment[] cfArr = getFragmentById(mainPoint);
        if(cfArr != null) {
            for (ClientFragment oneFramnt : cfArr) {
                oneFramnt.getReadyMessage();
            }
        }
    }

    private void getMessage(int mainPoint, String key, String value)
    {
        ClientFragment[] cfArr = getFragmentById(mainPoint);
        if(cfArr != null) {
            for (ClientFragment oneFramnt : cfArr) {
                oneFramnt.getMessage(key, value);
            }
        }
    }

    public abstract ClientFragment[] getFragmentById(int numBlock);
}
