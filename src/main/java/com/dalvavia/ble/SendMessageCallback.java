package com.dalvavia.ble;

/**
 * Called with a message and the method it is meant for.
 */
public interface SendMessageCallback {
    void onMessage(String method, String message);
}
