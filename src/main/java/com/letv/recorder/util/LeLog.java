/*
 * Thin wrappers over android.util.Log at debug, warning and error levels, with every message under
 * the tag below.
 */
package com.letv.recorder.util;

import android.util.Log;

/**
 * SDK log, written under one tag.
 */
public class LeLog {

    private static final String TAG = "LeRecorder";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}
