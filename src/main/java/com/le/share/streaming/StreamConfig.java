/*
 * Process-wide singleton that holds streaming settings set through chained setters, each returning
 * this. build() creates a MediaPipeline and sets its listener. It then installs a source chosen by
 * encoderType, followed by one chosen by sourceType. Finally it configures whichever video and
 * audio senders the pipeline exposes, using fixed ports 5006 and 5004.
 */
package com.le.share.streaming;

import android.content.Context;
import android.hardware.Camera;
import android.preference.PreferenceManager;

import com.le.share.streaming.rtmp.RtmpPublisher;

public class StreamConfig
{
	private VideoFormat     videoFormat = VideoFormat.DEFAULT;
	private Profile       profile= Profile.DEFAULT;
	private Context      context;
	// 1: camera encoder source, 2: camera preview source
	private int          sourceType = 2;
	// 3: default source, 5: configurable encoder
	private int          encoderType = 3;
	private Camera       camera;
	private int          bufferSize = 64;
	private int          retryCount = 0;
	private boolean      flagMode= false;
	private String       streamKey = null;
	
	private StreamListener listener = null;
	private RtmpPublisher publisher;
	
	/**
	 * Volatile, so the double-checked locking in getInstance sees a fully constructed object.
	 */
	private static volatile StreamConfig instance = null;
	
	private StreamConfig()
	{
	}
	
	public final static StreamConfig getInstance()
	{
		if ( instance == null )
		{
			synchronized ( StreamConfig.class )
			{
				if ( instance == null )
				{
					instance = new StreamConfig();
				}
			}
		}
		
		return instance;
	}
	
	public final MediaPipeline build()
	{
		MediaPipeline pipeline = new MediaPipeline();
		
		pipeline.setListener( listener );
		
        switch ( encoderType )
        {
        // Case 3 installs a DefaultSource. Case 5 installs a VideoEncoder bound to the publisher,
        // and gives it shared preferences only when a context has been set.
        case 3:
        	pipeline.setSource( new DefaultSource() );
        	break;
        	
        case 5:
        	VideoEncoder encoder = new VideoEncoder( publisher );
        	pipeline.setSource( encoder );
        	
        	if ( context != null )
        		encoder.setPreferences( PreferenceManager.getDefaultSharedPreferences( context ) );
        	
        	break;
        }
		
		// Runs after the encoder switch, so a second setSource call follows the first. With the
		// default sourceType of 2, a CameraPreviewSource on the configured camera is installed.
		switch ( sourceType )
		{
		case 1:
			CameraEncoderSource source = new CameraEncoderSource( camera, publisher );
			if ( context != null )
				source.setPreferences( PreferenceManager.getDefaultSharedPreferences( context ) );
			pipeline.setSource( source );
			break;
			
		case 2:
			pipeline.setSource( new CameraPreviewSource( camera ) );
			break;
		}
		
		if ( pipeline.getVideoSender() != null )
		{
			VideoSender videoSender = pipeline.getVideoSender();
			
			videoSender.setVideoFormat( this.videoFormat );
			videoSender.setRetryCount( this.retryCount );
			videoSender.setPort( 5006 );
			
			// The static init is called only after format, retry count and port are set on the
			// sender.
			VideoSender.init();
		}
		
		if ( pipeline.getAudioSender() != null )
		{
			AudioSender audioSender = pipeline.getAudioSender();
			audioSender.setProfile( this.profile );
			audioSender.setPort( 5004 );
		}
		
		return pipeline;
	}

	public final StreamConfig setContext( Context context )
	{
		this.context = context;
		return this;
	}
	
	public final StreamConfig useConfigurableEncoder()
	{
		this.encoderType = 5;
		
		return this;
	}
	
	public final StreamConfig setProfile( Profile profile )
	{
		// Stores profile.copy() instead of the argument itself; a null profile throws
		// NullPointerException.
		this.profile = profile.copy();
		
		return this;
	}
	
	public final StreamConfig useCameraEncoderSource()
	{
		this.sourceType = 1;
		
		return this;
	}
	
	public final StreamConfig setCamera( Camera camera )
	{
		this.camera = camera;
		
		return this;
	}

	public final StreamConfig setPublisher( RtmpPublisher publisher )
	{
		this.publisher = publisher;
		
		return this;
	}
	
	@Override
	public Object clone()
	{
		// Makes a new instance separate from the singleton. Camera and publisher are not carried
		// over. setProfile copies the profile and returns newInstance, so the context is assigned
		// on that new instance.
		StreamConfig newInstance = new StreamConfig();
		
		newInstance.streamKey = this.streamKey;
		newInstance.retryCount = this.retryCount;
		newInstance.videoFormat = this.videoFormat.copy();
		newInstance.sourceType = this.sourceType;
		newInstance.flagMode = this.flagMode;
		newInstance.bufferSize = this.bufferSize;
		newInstance.encoderType = this.encoderType;
		newInstance.setProfile( this.profile ).context = this.context;
		newInstance.listener = this.listener;
		
		return newInstance;
	}
}
