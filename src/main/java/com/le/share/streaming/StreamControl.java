/*
 * Contract for a stream component that can be started, stopped and queried for running state.
 */
package com.le.share.streaming;

public interface StreamControl
{
    void start();

    void stop();

    boolean isRunning();
}
