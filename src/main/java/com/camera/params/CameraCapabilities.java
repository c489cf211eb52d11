/*
 * Records which features a camera reports through its Camera.Parameters (torch flash mode, auto
 * focus mode, zoom with its maximum, smooth zoom) as flags. Callers can later lower or override
 * these flags with the disable and set methods. Continuous focus and the exposure and white
 * balance lock flags start true and change only through their setters, while the flash and focus
 * mode strings are only stored.
 */
package com.camera.params;

import android.hardware.Camera;

import java.io.Serializable;
import java.util.List;

public final class CameraCapabilities implements Serializable
{
	private boolean torchSupported = false;
	private boolean autoFocusSupported = false;
	
	private boolean zoomSupported = false;
	private boolean smoothZoomSupported = false;
	
	/**
	 * Assigned only when the parameters report zoom support; otherwise it keeps the default 0.
	 */
	private int maxZoom;
	
	private boolean continuousFocus = true;
	private boolean exposureLockable = true;
	private boolean whiteBalanceLockable = true;
	
	@SuppressWarnings("unused")
	private String flashMode;
	@SuppressWarnings("unused")
	private String focusMode;
	
	public CameraCapabilities( Camera.Parameters params )
	{
		// Determine whether torch is supported.
		torchSupported = containsMode( Camera.Parameters.FLASH_MODE_TORCH, params.getSupportedFlashModes() );

		// Determine whether auto focus is supported.
		autoFocusSupported = containsMode( Camera.Parameters.FOCUS_MODE_AUTO, params.getSupportedFocusModes() );
	
		// Determine whether zoom is supported.
		if ( params.isZoomSupported() )
		{
			maxZoom = params.getMaxZoom();
			
			zoomSupported = true;
		}
		
		smoothZoomSupported = params.isSmoothZoomSupported();
	}
	
	private static boolean
			containsMode( String mode, List< String > values )
	{
		// A null list, meaning the camera reports no modes of that kind, gives false instead of
		// throwing.
		return values != null && values.indexOf( mode ) >= 0;
	}
	
	public final void disableTorch()
	{
		torchSupported = false;
	}
	
	public final void setAutoFocusSupported( boolean supported )
	{
		autoFocusSupported = supported;
	}

	public final void disableZoom()
	{
		zoomSupported = false;
	}
	
	public final void disableSmoothZoom()
	{
		smoothZoomSupported = false;
	}
	
	public final void disableContinuousFocus()
	{
		continuousFocus = false;
	}

	public final void setExposureLockable( boolean lockable )
	{
		exposureLockable = lockable;
	}

	public final void setWhiteBalanceLockable( boolean lockable )
	{
		whiteBalanceLockable = lockable;
	}

	public final void setFlashMode( String mode )
	{
		flashMode = mode;
	}
	
	public final void setFocusMode( String mode )
	{
		focusMode = mode;
	}
}
