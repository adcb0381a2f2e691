package com.dalvavia.example;

import com.dalvavia.ble.SendMessageCallback;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The host app's side of the worker: keeps each message it sends, for the host to wait on.
 */
public class Host implements SendMessageCallback {
    /** Handler name and payload of each message not yet awaited. */
    public final BlockingQueue<String[]> messages = new LinkedBlockingQueue<>();

    @Override
    public void onMessage(String handlerName, String payload) {
        messages.add(new String[] { handlerName, payload });
    }

    /** Waits for the next message, which must be the named one, and returns its payload. */
    public String await(String handlerName) throws InterruptedException {
        String[] message = messages.poll(10, TimeUnit.SECONDS);
        if (message == null || !message[0].equals(handlerName)) {
            throw new AssertionError("expected " + handlerName + ", got "
                + (message == null ? "nothing" : message[0] + " " + message[1]));
        }
        return message[1];
    }
}
