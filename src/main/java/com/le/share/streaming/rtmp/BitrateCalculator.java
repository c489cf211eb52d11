package com.le.share.streaming.rtmp;

import java.util.LinkedList;

/**
 * Utility class to calculate stream bitrates
 */
public final class BitrateCalculator {
	/** Current average (bit/sec) */
	private static long bitrate;
	/**
	 * bitrate and frameRate are static, so all instances share them, and reset() on any instance
	 * clears both.
	 */
	private static long frameRate = 0;
  /** Current frame count */
	private int frameCount;
	/** Current byte count */
	private int byteCount;
	/** Size of the sampling buffer in milliseconds */
	private int bitrateWindowMs;
	/** Linked list of all samples (sample size,timestamp) */
	private LinkedList<Sample> sampleWindow;

	/** Linked list of all frames (1,timestamp) */
  private LinkedList<Sample> frameWindow;

	public BitrateCalculator() {
		this.byteCount = 0;
		this.frameCount = 0;
        this.bitrateWindowMs = 5000;
		this.sampleWindow = new LinkedList<Sample>();
		this.frameWindow = new LinkedList<Sample>();
	}
	
	/**
	 * Adds a new sample to the ones used to calculate the bitrate
	 * @param sampleSize
	 * @param sampleTime
	 */
	public final synchronized void addSample(final int sampleSize, long sampleTime) {
		long timeInterval;
		Sample sample = new Sample(sampleSize, sampleTime);
		Sample first;
		
		// Start by adding the latest sample
		if(sampleWindow.isEmpty()) {
			if(sampleTime < bitrateWindowMs) {
				// If we have recently started sample list is not complete
				sampleWindow.addLast(sample);
				byteCount += sampleSize;
				return;
			}
			// Calculate the bitrate without removing any samples
			sampleWindow.addLast(sample);
			byteCount += sampleSize;
			// The first sample at or after 5000 ms is measured against absolute time, since there
			// is no earlier sample.
			bitrate = (long) ((byteCount<<3)/(sampleTime/1000.0));
			return;
		} else {
			first = sampleWindow.getFirst();
			timeInterval = sampleTime-first.time;
			if(timeInterval < bitrateWindowMs) {
				sampleWindow.addLast(sample);
				byteCount += sampleSize;
				return;
			}
		}
		// Calculate the bitrate after replacing the first sample
		sampleWindow.addLast(sample);
		byteCount += sampleSize;

		byteCount -= first.size;
		sampleWindow.removeFirst();
		bitrate = (long) ((byteCount<<3)/(timeInterval/1000.0));
	}

	public final synchronized void reset() {
    bitrate = 0;
    byteCount = 0;
    sampleWindow.clear();
    frameWindow.clear();
    frameCount = 0;
    frameRate = 0;
	}

  private int frameWindowMs = 3000;
  /**
   * Adds a new frame to the ones used to calculate the frame rate
   * @param sampleTime
   */
  public final synchronized void addFrame(long sampleTime) {
    long timeInterval;
    Sample sample = new Sample(1, sampleTime);
    Sample first;
    
    // Start by adding the latest sample
    if(frameWindow.isEmpty()) {
      if(sampleTime < frameWindowMs) {
        // If we have recently started sample list is not complete
        frameWindow.addLast(sample);
        frameCount++;
        return;
      }
      // Calculate the frame rate without removing any samples
      frameWindow.addLast(sample);
      frameCount++;
      frameRate = (long) (frameCount/(sampleTime/1000.0));
      return;
    } else {
      first = frameWindow.getFirst();
      timeInterval = sampleTime-first.time;
      if(timeInterval < frameWindowMs) {
        frameWindow.addLast(sample);
        frameCount++;
        return;
      }
    }
    // Calculate the frame rate after replacing the first sample
    
    frameWindow.addLast(sample);
    frameWindow.removeFirst();

    frameRate = (long) (frameCount/(timeInterval/1000.0));
  }

}
