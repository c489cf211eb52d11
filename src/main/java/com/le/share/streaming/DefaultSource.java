/*
 * reader stays null, so the pipeline's start and stop pass over it.
 */
package com.le.share.streaming;

/**
 * Audio source of a pipeline built without an encoder: it captures and sends nothing.
 */
public final class DefaultSource extends AudioSender
{
	public DefaultSource()
	{
	}
	
	@Override
	public final void start()
	{
	}
}
