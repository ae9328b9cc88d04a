/*
 * Builds a daemon thread that prepares a Looper, publishes it under this object's lock and then
 * loops. startLocked starts the thread and waits on the same monitor, so a Handler can be bound to
 * myLooper as soon as it returns.
 */
package com.elnonex.commonlib.utils;

import android.os.Looper;

/**
 * A thread running a Looper. startLocked returns once myLooper is set.
 */
public class ThreadLocked {
    public volatile Looper myLooper;
    private final Thread thread;

    public ThreadLocked(int priority, String name) {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                synchronized (ThreadLocked.this) {
                    myLooper = Looper.myLooper();
                    ThreadLocked.this.notifyAll();
                }
                Looper.loop();
            }
        }, name);
        thread.setPriority(priority);
        // Daemon, so this looper thread never keeps the process alive.
        thread.setDaemon(true);
    }

    public synchronized void startLocked() {
        // Starting a Thread twice throws, so startLocked may be called only once per instance.
        thread.start();
        // The loop guards against spurious wakeups. If the waiting thread is interrupted, it
        // restores the flag and returns with myLooper possibly still null.
        while (myLooper == null) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
