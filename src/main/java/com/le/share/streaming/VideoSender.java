/*
 * retryCount and port are only stored here. reader stays null until a subclass's start() sets it,
 * and stop() is package-private, so only this package can shut a sender down.
 */
package com.le.share.streaming;

import com.le.share.streaming.rtmp.StreamReader;
import com.le.video.camcorder.CameraPreviewView;

/**
 * Video source of a pipeline. start() prepares the source, setPreview() attaches the camera
 * view, and the pipeline starts and stops the reader that hands the frames to the publisher.
 */
public abstract class VideoSender
{
	protected VideoFormat videoFormat = VideoFormat.DEFAULT;
	protected int retryCount = 0;
	protected int port = 0;
	protected StreamReader reader = null;
	
	public static void init()
	{
	}
	
	public final void setVideoFormat( VideoFormat videoFormat )
	{
		// Keeps a copy, so later changes to the caller's VideoFormat do not reach this sender.
		this.videoFormat = videoFormat.copy();
	}
	
	public final void setRetryCount( int retryCount )
	{
		this.retryCount = retryCount;
	}
	
	public final void setPort( int port )
	{
		this.port = port;
	}
	
	public abstract void start();
	
	public abstract void setPreview( CameraPreviewView preview );
	
	/**
	 * 2: frames come from the camera view, whose encoder queues one pts per frame for the sink.
	 */
	public abstract int getSourceType();
	
	void stop()
	{
		if ( reader != null )
			reader.stop();
	}
}
