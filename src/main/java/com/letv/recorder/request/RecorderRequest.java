/*
 * Subclasses define the request itself; only cancellation is common to all.
 */
package com.letv.recorder.request;

/**
 * A request the publisher runs for its live activity. stop() cancels it.
 */
public abstract class RecorderRequest {

    public abstract void stop();
}
