/*
 * Has a single method, so a lambda can implement it.
 */
package com.le.video.camcorder;

/**
 * Receives the value the view's handler delivers for a frame.
 */
public interface FrameCallback
{
	void onFrame(int value);
}
