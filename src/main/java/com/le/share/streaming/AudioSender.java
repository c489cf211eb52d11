/*
 * The reader stays null until a subclass's start() sets it, and until then stop() does nothing.
 * profile starts as the shared DEFAULT of 8000 Hz and 32000 bit/s.
 */
package com.le.share.streaming;

import com.le.share.streaming.rtmp.StreamReader;

/**
 * Audio source of a pipeline. start() begins the capture, and the pipeline starts and stops the
 * reader that hands the frames to the publisher.
 */
public abstract class AudioSender
{
	protected Profile profile = Profile.DEFAULT;
	protected int port = 0;
	protected StreamReader reader = null;
	
	public final void setProfile( Profile profile )
	{
		this.profile = profile;
	}
	
	public final void setPort( int port )
	{
		this.port = port;
	}
	
	public abstract void start();
	
	void stop()
	{
		if ( reader != null )
			reader.stop();
	}
}
