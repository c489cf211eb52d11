/*
 * A lazily built singleton whose tick runnable reads the wall clock, calls every listener, then
 * reposts itself one period later on a main-looper handler. start removes any pending tick before
 * posting, so only one chain ever runs, and stop removes it. The copy-on-write list lets a
 * listener add or remove listeners inside onSystemTimer without breaking the loop.
 */
package com.letv.recorder.util;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 系统计时器。Once started, ticks every listener once a second on the main thread with the
 * current time in milliseconds, until stop().
 */
public class SystemTimerManager {

    private static final long PERIOD = 1000;
    private static SystemTimerManager instance;
    private final List<SystemTimerListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long time = System.currentTimeMillis();
            for (SystemTimerListener listener : listeners) {
                listener.onSystemTimer(time);
            }
            // The repost happens after the listeners return, so each gap is one second plus their
            // run time and the ticks drift.
            handler.postDelayed(this, PERIOD);
        }
    };

    public static synchronized SystemTimerManager getInstance() {
        if (instance == null) {
            instance = new SystemTimerManager();
        }
        return instance;
    }

    /**
     * A repeated start restarts the count; ticks never run twice.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PERIOD);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }

    public void addListener(SystemTimerListener listener) {
        // Duplicates are skipped, so each listener is called once per tick.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SystemTimerListener listener) {
        listeners.remove(listener);
    }
}
