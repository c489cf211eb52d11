package com.le.share.streaming.rtmp;

/**
 * Settings of a publisher.
 */
final class Settings {
	/** Factor applied to the captured audio samples; 1 leaves them unchanged */
	float gain = 1.0f;
}
