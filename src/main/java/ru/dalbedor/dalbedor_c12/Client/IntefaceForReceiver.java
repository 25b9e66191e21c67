/*
 * Callbacks through which Receiver delivers block messages to fragments.
 */
package ru.dalbedor.dalbedor_c12.Client;

public interface IntefaceForReceiver {
    boolean isListenThisBlock(int blockNum);
    void getReadyMessage();
    void getMessage(String key, String value);
}
