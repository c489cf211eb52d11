/*
 * Declaration order fixes each constant's ordinal(), starting with CLOSED at 0.
 */
package com.le.share.streaming.rtmp;

/**
 * Connection states of the RtmpPublisher.
 */
public enum RtmpStatus {
	RTMP_STATUS_CLOSED,
	RTMP_STATUS_CONNECTING,
	RTMP_STATUS_CONNECTED,
	RTMP_STATUS_CLOSING,
	RTMP_STATUS_STREAMING
}
