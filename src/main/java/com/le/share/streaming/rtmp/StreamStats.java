package com.le.share.streaming.rtmp;

/**
 * Counters for the packets handled by the publisher
 *
 */
public final class StreamStats {
	/** Frames added to the video queue */
	private int framesQueued;
  /** Queue sizes counted when the video queue was purged */
  private int bytesQueued;
  /** Bytes sent */
  private int bytesSent;
	/** Bytes dropped from purged queues */
  private int bytesDropped;
	/** Number of video queue purges */
	private int errorCount;
	
	public StreamStats() {
		framesQueued = 0;
		bytesQueued = 0;
    bytesSent = 0;
    bytesDropped = 0;
		errorCount = 0;
	}
	
	/**
	 * Every access is synchronized, so the send and log threads can share the counters. Reset
	 * zeroes all of them for the next interval.
	 */
	public final synchronized void reset() {
    framesQueued = 0;
    bytesQueued = 0;
    bytesSent = 0;
    bytesDropped = 0;
		errorCount = 0;
	}

	public final synchronized void incrementFrames() {
    framesQueued++;
  }

  /**
   * Adds whatever count it is given; RtmpPublisher passes the queue length when it purges.
   */
  public final synchronized void addBytesQueued(int count) {
    bytesQueued += count;
  }

	public final synchronized void addBytesSent(int count) {
    bytesSent += count;
  }

  public final synchronized void addBytesDropped(int count) {
    bytesDropped += count;
  }

  public final synchronized void incrementErrors() {
    errorCount++;
  }

  public final synchronized int getFramesQueued() {
    return framesQueued;
  }

  public final synchronized int getBytesQueued() {
    return bytesQueued;
  }

  public final synchronized int getBytesSent() {
    return bytesSent;
  }

  public final synchronized int getBytesDropped() {
    return bytesDropped;
  }

  public final synchronized int getErrorCount() {
    return errorCount;
  }
}
