/*
 * Runs until its thread is interrupted. It takes free codec input buffers, fills each with one
 * read of up to chunkSize bytes from the owner's input, and queues it with a microsecond timestamp
 * taken from System.nanoTime. Each good chunk also goes to VideoEncoder.writeChunk with the
 * owner's clock time before it is copied into the buffer.
 */
package com.le.share.streaming;

import android.media.AudioRecord;

import java.nio.ByteBuffer;

final class EncoderFeeder implements Runnable
{
	private VideoEncoder owner; 
	
	private final byte[] chunk;
	private final int    chunkSize;
	private final ByteBuffer[] inputBuffers;
	
	EncoderFeeder( VideoEncoder encoder, ByteBuffer[] inputBuffers, byte[] chunk, int chunkSize )
	{
		this.owner = encoder;
		
		this.inputBuffers = inputBuffers;
		this.chunk = chunk;
		this.chunkSize = chunkSize;
	}

	@Override
	public final void run()
	{
		try
		{
			while ( ! Thread.interrupted() )
			{
				int inputBufferIndex;
				
				// Waits up to 10000 µs for a free buffer; a negative index means none was free,
				// and the loop simply tries again.
				if ( ( inputBufferIndex = owner.codec.dequeueInputBuffer( 10000 ) ) >= 0 )
				{
					inputBuffers[ inputBufferIndex ].clear();
					
					int length = owner.input.read( chunk, 0, chunkSize );
					
					// skip reads that reported an error code, handing the buffer back empty
					if ( length == AudioRecord.ERROR_INVALID_OPERATION
							||
							length == AudioRecord.ERROR_BAD_VALUE )
					{
						owner.codec.queueInputBuffer( inputBufferIndex, 0, 0, System.nanoTime() / 1000, 0 );
						continue;
					}
					
					// Passes the whole chunk array, not just the length bytes read this time.
					VideoEncoder.writeChunk( chunk, owner.clock.getTime() );
					
					inputBuffers[ inputBufferIndex ].position( 0 );
					inputBuffers[ inputBufferIndex ].put( chunk, 0, length );
					
					owner.codec.queueInputBuffer( inputBufferIndex, 0, length, System.nanoTime() / 1000, 0 );
				}
			}
		}
		catch ( RuntimeException e )
		{
			e.printStackTrace();
		}
	}
}
