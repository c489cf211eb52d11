/*
 * The camera and view are only stored. getSourceType() reports 2, the same as the encoder source.
 */
package com.le.share.streaming;

import android.hardware.Camera;

import com.le.video.camcorder.CameraPreviewView;

/**
 * Video source that only shows the camera in its view; no frames go to the publisher.
 */
public final class CameraPreviewSource extends VideoSender
{
	private Camera camera;
	private CameraPreviewView preview;
	
	public CameraPreviewSource( Camera camera )
	{
		this.camera = camera;
	}
	
	/**
	 * Leaves reader null, so the pipeline starts and stops nothing for this source.
	 */
	@Override
	public final void start()
	{
	}
	
	@Override
	public final void setPreview( CameraPreviewView preview )
	{
		this.preview = preview;
	}
	
	@Override
	public final int getSourceType()
	{
		return 2;
	}
}
