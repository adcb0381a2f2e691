/*
 * Keeps each message the worker sends the host in a blocking queue, so test code can wait for the
 * next one and check which method it was for.
 */
package com.dalvavia.example;

import com.dalvavia.ble.SendMessageCallback;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The host app's side of the worker: keeps each message it sends, for the host to wait on.
 */
public class Host implements SendMessageCallback {
    /** Method and message of each call not yet awaited. */
    public final BlockingQueue<String[]> messages = new LinkedBlockingQueue<>();

    @Override
    public void onMessage(String method, String message) {
        // Each entry is a two-element array, method first. The queue has no set capacity, so add
        // does not block.
        messages.add(new String[] { method, message });
    }

    /** Waits for the next call, which must be for the named method, and returns its message. */
    public String await(String method) throws InterruptedException {
        // Waits ten seconds at most, and poll gives null on timeout. A message for another method
        // is taken off the queue and not put back.
        String[] next = messages.poll(10, TimeUnit.SECONDS);
        if (next == null || !next[0].equals(method)) {
            throw new AssertionError("expected " + method + ", got "
                + (next == null ? "nothing" : next[0] + " " + next[1]));
        }
        return next[1];
    }
}
