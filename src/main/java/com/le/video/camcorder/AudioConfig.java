/*
 * Plain package-private fields that default to zero; nothing here checks their values.
 */
package com.le.video.camcorder;

/**
 * Capture settings of the AudioRecord, read by the AAC encoder.
 */
public final class AudioConfig
{
	int sampleRate;
	int audioFormat;
	int channelConfig;
	int bufferSize;
	int maxInputSize;
}
