/*
 * Life cycle of a capture device: start reports success, isRecording reflects it, and stop, reset
 * and release end it.
 */
package com.letv.recorder.controller;

/**
 * 采集设备
 */
public abstract class RecordDevices {

    /**
     * @return true when the device has started
     */
    public abstract boolean start();

    public abstract void stop();

    public abstract boolean isRecording();

    public abstract void reset();

    public abstract void release();
}
