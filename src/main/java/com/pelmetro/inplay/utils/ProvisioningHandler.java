/*
 * Lets a caller run a RunnableValue on a Handler's thread and then block until it is done: post
 * runs the runnable at once or queues it, and get waits on a one-shot latch that the runnable's
 * completion releases, then returns the value the runnable stored.
 */
package com.pelmetro.inplay.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * Runs a runnable on a handler's thread and hands its value back to the caller.
 */
public class ProvisioningHandler {

    public static abstract class RunnableValue<T> implements Runnable {
        /**
         * Set by run(); get() returns it as Object, for the caller to cast.
         */
        public T value;
    }

    private final RunnableValue<?> runnable;
    private final CountDownLatch done = new CountDownLatch(1);

    private ProvisioningHandler(RunnableValue<?> runnable) {
        this.runnable = runnable;
    }

    /**
     * Runs at once when already on the handler's thread, so a caller on that thread does not wait
     * on itself.
     */
    public static ProvisioningHandler post(Handler handler, final RunnableValue<?> runnable) {
        final ProvisioningHandler result = new ProvisioningHandler(runnable);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    // Counted down in finally, so get returns even when run throws.
                    result.done.countDown();
                }
            }
        };
        if (Looper.myLooper() == handler.getLooper())
            task.run();
        else
            handler.post(task);
        return result;
    }

    /**
     * The runnable's value, once it has run.
     */
    public Object get() {
        try {
            // The latch orders countDown before await returns, so the value written on the
            // handler's thread is visible here.
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return runnable.value;
    }
}
