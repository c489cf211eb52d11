/*
 * A single-method interface, so a lambda can supply the timestamps.
 */
package com.le.share.streaming;

/**
 * Supplies the timestamp of the next video frame, in milliseconds; the publisher's sink.
 */
public interface TimeSource
{
	long getTimestamp();
}
