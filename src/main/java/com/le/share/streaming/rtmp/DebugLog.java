package com.le.share.streaming.rtmp;

/**
 * End point of the publisher's debug messages. The callers build each message and drop it, so
 * nothing is buffered and flush has nothing to write.
 */
final class DebugLog {
	private DebugLog() {
	}

	static void flush() {
	}
}
