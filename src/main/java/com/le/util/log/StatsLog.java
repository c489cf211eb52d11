package com.le.util.log;

/**
 * End point of the publisher's statistics lines. The callers build each line and drop it, so
 * nothing is buffered and flush has nothing to write.
 */
public final class StatsLog {
	private StatsLog() {
	}

	public static void flush() {
	}
}
