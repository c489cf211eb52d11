/*
 * Holds data, its byte count and a timestamp exactly as given; the constructor copies nothing.
 */
package com.le.share.streaming.rtmp;

/**
 * A frame waiting in one of the publisher's send queues.
 */
abstract class Packet {
	byte[] data;
	int size;
	int timestamp;

	Packet(byte[] data, int size, int timestamp) {
		this.data = data;
		this.size = size;
		this.timestamp = timestamp;
	}
}
