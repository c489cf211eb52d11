package com.le.video.camcorder;

/**
 * Zoom support of the camera the preview was started with.
 */
final class ZoomInfo
{
	boolean zoomSupported;
	int maxZoom;
}
