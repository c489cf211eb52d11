/*
 * Bytes written here come out of getInputStream() in order. Closing this stream closes only the
 * pipe's sink.
 */
package com.le.share.streaming;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;

/**
 * In-process pipe whose write end is a FileOutputStream, the type that CameraPreviewView takes.
 * The bytes go through a java.nio Pipe: a read blocks until data comes, and returns the end of
 * the stream once the write end is closed.
 */
final class PipeOutputStream extends FileOutputStream
{
	private final Pipe pipe;
	
	PipeOutputStream() throws IOException
	{
		// The FileDescriptor passed to the superclass is not opened. Every write overload below is
		// overridden to go to the pipe instead.
		super( new FileDescriptor() );
		pipe = Pipe.open();
	}
	
	final InputStream getInputStream()
	{
		// Each call wraps the same source channel, so all returned streams share one read
		// position.
		return Channels.newInputStream( pipe.source() );
	}
	
	@Override
	public final void write( int b ) throws IOException
	{
		write( new byte[] { (byte) b }, 0, 1 );
	}
	
	@Override
	public final void write( byte[] b ) throws IOException
	{
		write( b, 0, b.length );
	}
	
	@Override
	public final void write( byte[] b, int off, int len ) throws IOException
	{
		ByteBuffer buffer = ByteBuffer.wrap( b, off, len );
		// A channel write may take only part of the buffer, so the loop repeats until all len
		// bytes are in.
		while ( buffer.hasRemaining() )
			pipe.sink().write( buffer );
	}
	
	@Override
	public final void close() throws IOException
	{
		pipe.sink().close();
	}
}
