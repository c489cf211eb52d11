/*
 * Has a single method, so a lambda can implement it.
 */
package com.le.video.camcorder;

/**
 * Receives the encoder's status codes.
 */
public interface StatusListener
{
	void onStatus(int status);
}
