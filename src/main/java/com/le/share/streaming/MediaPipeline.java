/*
 * Holds one video sender, one audio sender and a running flag that start() sets and stop() clears.
 * The senders' own start() must run first so their readers exist. start() then runs whichever
 * readers are set, and stop() hands each sender its own shutdown.
 */
package com.le.share.streaming;

import android.os.Handler;
import android.os.Looper;

/**
 * The video and audio sources of a stream. The sources are also its senders: StreamConfig hands
 * them the VideoFormat and the Profile. start() and stop() start and stop the sources' readers.
 */
public class MediaPipeline
{
	private VideoSender videoSource = null;
	private AudioSender audioSource = null;
	private StreamListener listener = null;
	private boolean running = false;
	private int sendDelay = 0;
	
	/** Handler on which DelayedSendTask (sendTask) reposts itself every 500 ms while frames are pending */
	Handler handler = new Handler( Looper.getMainLooper() );
	Runnable sendTask = new DelayedSendTask( this );
	
	public MediaPipeline()
	{
	}
	
	public final void setListener( StreamListener listener )
	{
		this.listener = listener;
	}
	
	public final void setSource( VideoSender source )
	{
		this.videoSource = source;
	}
	
	public final void setSource( AudioSender source )
	{
		this.audioSource = source;
	}
	
	public final VideoSender getVideoSource()
	{
		return videoSource;
	}
	
	public final AudioSender getAudioSource()
	{
		return audioSource;
	}
	
	/**
	 * These return the same fields as getVideoSource() and getAudioSource().
	 */
	public final VideoSender getVideoSender()
	{
		return videoSource;
	}
	
	public final AudioSender getAudioSender()
	{
		return audioSource;
	}
	
	/**
	 * Starts the readers; each one sends its decoder configuration to the publisher.
	 */
	public final void start()
	{
		// Null sources and sources without a reader, such as DefaultSource, are skipped.
		if ( videoSource != null && videoSource.reader != null )
			videoSource.reader.start();
		if ( audioSource != null && audioSource.reader != null )
			audioSource.reader.start();
		// Set even when no reader started, so hasPendingFrames() reports true after any start().
		running = true;
	}
	
	public final void stop()
	{
		// Cleared first, so hasPendingFrames() is already false while the senders shut down.
		running = false;
		if ( videoSource != null )
			videoSource.stop();
		if ( audioSource != null )
			audioSource.stop();
	}
	
	/**
	 * Frames keep coming while the readers run.
	 */
	final boolean hasPendingFrames()
	{
		return running;
	}
	
	/**
	 * The delay last scheduled, in milliseconds.
	 */
	final int getSendDelay()
	{
		return sendDelay;
	}
	
	/**
	 * Only records the delay for getSendDelay(); nothing is posted to the handler here.
	 */
	static void scheduleSend( MediaPipeline pipeline, int delay )
	{
		pipeline.sendDelay = delay;
	}
}
