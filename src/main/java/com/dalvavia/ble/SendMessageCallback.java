package com.dalvavia.ble;

/**
 * Called with a message and the address it is meant for.
 */
public interface SendMessageCallback {
    void onMessage(String toAddress, String message);
}
