package com.le.share.streaming;

/**
 * Listener of a stream, handed to the pipeline and the encoders.
 */
public interface StreamListener
{
}
