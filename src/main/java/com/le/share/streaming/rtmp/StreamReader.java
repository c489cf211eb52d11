package com.le.share.streaming.rtmp;

import java.io.InputStream;
import java.util.Random;

/**
 * Base class of the readers that take encoded audio or video data from an
 * input stream and pass it on to the publisher.
 */
public abstract class StreamReader {
	
	protected InputStream input;
	protected long timestamp;
	/**
	 * In VideoReader, mode 0 selects length-prefixed input; any other value selects start-code
	 * framing.
	 */
	protected int mode;
	
	/**
	 * Instantiates a new stream reader
	*/
	public StreamReader() {
		input = null;
		timestamp = 0;
		mode = 0;

		// Leaves timestamp at a random int; subclasses set it to 0 in start() or run() before use.
		Random random = new Random();
		this.timestamp = random.nextInt();
	}
	
	/**
	 * Sets the source input stream
	 */
	public final void setInput(InputStream inputStream) {
		this.input = inputStream;
	}
	
	public final void setMode(int mode) {
		this.mode = mode;
	}
	
	/**
	 * Starts the reader thread and sends the decoder configuration
	 */
	public abstract void start();
	
	/**
     * Stops the reader thread.
	 */
	public abstract void stop();	
}
