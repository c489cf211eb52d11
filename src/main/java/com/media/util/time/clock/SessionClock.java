package com.media.util.time.clock;

/**
 * Measures the time of a streaming session in milliseconds.
 */
public final class SessionClock {
	private long startTime = System.nanoTime();

	public final void start() {
		startTime = System.nanoTime();
	}

	/**
	 * Restarts the measurement from now.
	 */
	public final void reset() {
		startTime = System.nanoTime();
	}

	/**
	 * Milliseconds since start or reset.
	 */
	public final float elapsed() {
		return (System.nanoTime() - startTime) / 1000000.0F;
	}

	/**
	 * Whole milliseconds since start or reset.
	 */
	public final long getTime() {
		return (System.nanoTime() - startTime) / 1000000L;
	}
}
