package com.le.share.streaming.rtmp;

/**
 * Holder that VideoReader creates next to its NAL buffer; it carries no data of its own.
 */
final class BufferHolder {
	BufferHolder() {
	}
}
