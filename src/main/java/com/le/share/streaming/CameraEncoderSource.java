/*
 * Turns the camera view's encoded video into publisher input through an in-process pipe. The calls
 * run in order: start(), then setPreview(), then the pipeline's start and stop. stop() halts the
 * view's recording and closes the pipe, so the reader's blocking read returns.
 */
package com.le.share.streaming;

import android.content.SharedPreferences;
import android.hardware.Camera;

import com.le.share.streaming.rtmp.RtmpPublisher;
import com.le.share.streaming.rtmp.VideoReader;
import com.le.video.camcorder.CameraPreviewView;

import java.io.IOException;

/**
 * Video source fed by the H.264 encoder of the camera view. The view writes into one end of a
 * pipe; a VideoReader in start-code framing reads the other end and hands each NAL unit to the
 * publisher.
 */
public final class CameraEncoderSource extends VideoSender
{
	private Camera camera;
	private RtmpPublisher publisher;
	private SharedPreferences preferences = null;
	private CameraPreviewView preview = null;
	private PipeOutputStream output = null;
	
	public CameraEncoderSource( Camera camera, RtmpPublisher publisher )
	{
		this.camera = camera;
		this.publisher = publisher;
	}
	
	public final void setPreferences( SharedPreferences preferences )
	{
		this.preferences = preferences;
	}
	
	/**
	 * Opens the pipe and prepares its reader; the pipeline starts the reader.
	 */
	@Override
	public final void start()
	{
		try {
			// An IOException from opening the pipe becomes unchecked, so start() keeps the
			// abstract method's signature.
			output = new PipeOutputStream();
		} catch ( IOException e ) {
			throw new RuntimeException( e );
		}
		VideoReader videoReader = new VideoReader( publisher );
		videoReader.setMode( 1 );
		videoReader.setInput( output.getInputStream() );
		reader = videoReader;
	}
	
	/**
	 * The view's encoder writes into the pipe from now on.
	 */
	@Override
	public final void setPreview( CameraPreviewView preview )
	{
		this.preview = preview;
		// Needs start() to run first. Before it, output is null and the view receives no pipe.
		preview.setOutputStream( output );
	}
	
	@Override
	public final int getSourceType()
	{
		return 2;
	}
	
	@Override
	final void stop()
	{
		// A source that was never started has neither a pipe nor a reader to stop.
		if ( output == null )
			return;
		// Stops the writer before its pipe closes.
		if ( preview != null )
			preview.pauseRecording();
		// Closing the write end ends the reader's blocking read.
		try {
			output.close();
		} catch ( IOException e ) {}
		super.stop();
	}
}
