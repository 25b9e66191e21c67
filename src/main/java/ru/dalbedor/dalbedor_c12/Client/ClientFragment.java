/*
 * Gives each IntefaceForReceiver callback a no-op default, so subclasses override only what they
 * need; isListenThisBlock answers false.
 */
package ru.dalbedor.dalbedor_c12.Client;

import android.support.v4.app.Fragment;

public class ClientFragment extends Fragment implements IntefaceForReceiver {
    @Override
    public boolean isListenThisBlock(int blockNum) {
        return false;

    }

    @Override
    public void getReadyMessage() {

    }

    @Override
    public void getMessage(String key, String value) {

    }
}
