/*
 * Records microphone PCM at the profile's rate and encodes it to mono AAC LC at the profile's bit
 * rate, using two threads that start() launches. The feeder fills the codec, and run() empties it.
 * stop() joins both threads before it releases the codec and microphone, and only then closes the
 * pipe. gainSource is static, so the publisher of the encoder started last sets the gain for every
 * writeChunk call.
 */
package com.le.share.streaming;

import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import com.le.share.streaming.rtmp.AudioReader;
import com.le.share.streaming.rtmp.RtmpPublisher;
import com.le.state.StateFlag;
import com.media.util.time.clock.SessionClock;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AAC source of the pipeline. The microphone is recorded with AudioRecord; EncoderFeeder hands
 * the PCM, scaled by the publisher's gain, to a MediaCodec AAC encoder, and this thread writes
 * the encoded frames into a pipe that an AudioReader reads: as ADTS frames, or with the
 * StateFlag set as 00 00 00 01, the 4-byte size and the frame.
 */
public final class VideoEncoder extends AudioSender implements Runnable
{
	/** AAC sampling frequencies by index, as in the ADTS header; 13 to 15 are reserved */
	public static final int[] sampleRates = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350, 0, 0, 0 };
	
	/** Publisher whose gain writeChunk applies */
	private static RtmpPublisher gainSource = null;
	
	MediaCodec codec;
	AudioRecord input;
	SessionClock clock = new SessionClock();
	
	private RtmpPublisher publisher;
	private SharedPreferences preferences = null;
	private PipeOutputStream output;
	private Thread feeder;
	private Thread drainer;
	
	public VideoEncoder( RtmpPublisher publisher )
	{
		this.publisher = publisher;
	}
	
	public final void setPreferences( SharedPreferences preferences )
	{
		this.preferences = preferences;
	}
	
	/**
	 * Scales the 16-bit little-endian samples of a captured chunk by the publisher's gain.
	 */
	static void writeChunk( byte[] chunk, long time )
	{
		// Needs start() to have set gainSource first. A gain of exactly 1 returns at once and
		// leaves the chunk untouched.
		float gain = gainSource.getGain();
		if ( gain == 1.0F )
			return;
		// An odd trailing byte is left as it is.
		for ( int i = 0; i + 1 < chunk.length; i += 2 )
		{
			// The low byte is read unsigned and the high byte signed, then cast to short: bytes
			// 0x30 0xF8 decode to 0xF830, which is -2000, and a gain of 2 gives -4000.
			int sample = (int) ( (short) ( ( chunk[ i ] & 0xFF ) | ( chunk[ i + 1 ] << 8 ) ) * gain );
			// Clamps instead of wrapping: 20000 at a gain of 2 is 40000, stored as 32767.
			sample = Math.max( -32768, Math.min( 32767, sample ) );
			chunk[ i ] = (byte) sample;
			chunk[ i + 1 ] = (byte) ( sample >> 8 );
		}
	}
	
	/**
	 * Opens the pipe and its reader (started by the pipeline), the microphone and the encoder, and
	 * starts the feeding and draining threads.
	 */
	@Override
	public final void start()
	{
		// Every later writeChunk call, from any encoder, reads this publisher's gain.
		gainSource = publisher;
		try {
			output = new PipeOutputStream();
			codec = MediaCodec.createEncoderByType( "audio/mp4a-latm" );
		} catch ( IOException e ) {
			throw new RuntimeException( e );
		}
		AudioReader audioReader = new AudioReader( publisher );
		// The reader gets the same rate and the single channel that the codec and microphone are
		// set up with below.
		audioReader.setSampleRate( profile.sampleRate );
		audioReader.setChannels( 1 );
		audioReader.setInput( output.getInputStream() );
		reader = audioReader;
		
		// One AAC frame holds 1024 samples, 2048 bytes of mono 16-bit PCM.
		int chunkSize = 2048;
		// Twice the larger of the platform minimum and one chunk. With a minimum of 1280 bytes,
		// the buffer is 2048*2 = 4096 bytes.
		int bufferSize = Math.max( AudioRecord.getMinBufferSize( profile.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT ), chunkSize ) * 2;
		input = new AudioRecord( MediaRecorder.AudioSource.MIC, profile.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize );
		
		MediaFormat format = MediaFormat.createAudioFormat( "audio/mp4a-latm", profile.sampleRate, 1 );
		format.setInteger( MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC );
		format.setInteger( MediaFormat.KEY_BIT_RATE, profile.bitRate );
		// An input buffer needs to hold no more than one chunk, which is what the feeder hands
		// over.
		format.setInteger( MediaFormat.KEY_MAX_INPUT_SIZE, chunkSize );
		codec.configure( format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE );
		// The codec is running before recording starts, and the clock starts last, so the threads
		// begin with all three ready.
		codec.start();
		input.startRecording();
		clock.start();
		
		// The feeder gets the codec's input buffers and one reusable chunk-sized array; this
		// object serves as the drainer's Runnable.
		feeder = new Thread( new EncoderFeeder( this, codec.getInputBuffers(), new byte[ chunkSize ], chunkSize ) );
		drainer = new Thread( this );
		feeder.start();
		drainer.start();
	}
	
	/**
	 * Drains the encoder and writes each AAC frame in the reader's framing.
	 */
	@Override
	public final void run()
	{
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		ByteBuffer[] outputBuffers = codec.getOutputBuffers();
		// Grown to the largest frame seen so far and reused, so each write uses only its first
		// length bytes.
		byte[] frame = new byte[ 0 ];
		int frequency = 0;
		// Finds the ADTS frequency index: 8000 Hz is 11 and 44100 Hz is 4. profile.sampleRate must
		// be one of the rates in the table.
		while ( sampleRates[ frequency ] != profile.sampleRate )
			frequency++;
		// A failed pipe write, such as one after the reading side is closed, ends this thread.
		try
		{
			while ( ! Thread.interrupted() )
			{
				// Waits at most 10 ms, so the loop tests for an interrupt at least that often.
				int index = codec.dequeueOutputBuffer( info, 10000 );
				if ( index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED )
					outputBuffers = codec.getOutputBuffers();
				// Negative codes, including the buffers-changed code handled above, carry no
				// buffer to release.
				if ( index < 0 )
					continue;
				// The codec-config buffer is the AudioSpecificConfig, not a frame.
				if ( ( info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG ) == 0 && info.size > 0 )
				{
					int header = StateFlag.isEnabled() ? 8 : 7;
					int length = info.size + header;
					if ( frame.length < length )
						frame = new byte[ length ];
					if ( StateFlag.isEnabled() )
					{
						frame[ 0 ] = 0; frame[ 1 ] = 0; frame[ 2 ] = 0; frame[ 3 ] = 1;
						// The payload size is written big-endian: 300 bytes give 00 00 01 2C after
						// the start code.
						frame[ 4 ] = (byte) ( info.size >>> 24 );
						frame[ 5 ] = (byte) ( info.size >> 16 );
						frame[ 6 ] = (byte) ( info.size >> 8 );
						frame[ 7 ] = (byte) info.size;
					}
					else
					{
						// ADTS without CRC: MPEG-4, AAC LC, one channel, 13-bit frame length.
						frame[ 0 ] = (byte) 0xFF;
						frame[ 1 ] = (byte) 0xF1;
						// With 44100 Hz (index 4) and a 200-byte payload, length is 207 and the
						// header is FF F1 50 40 19 FF FC. The 13-bit length field limits a frame
						// to 8191 bytes.
						frame[ 2 ] = (byte) ( 0x40 | ( frequency << 2 ) );
						frame[ 3 ] = (byte) ( 0x40 | ( length >> 11 ) );
						frame[ 4 ] = (byte) ( length >> 3 );
						frame[ 5 ] = (byte) ( ( ( length & 7 ) << 5 ) | 0x1F );
						frame[ 6 ] = (byte) 0xFC;
					}
					ByteBuffer buffer = outputBuffers[ index ];
					buffer.position( info.offset );
					// Copies the payload in after the header, starting at the codec's offset.
					buffer.get( frame, header, info.size );
					output.write( frame, 0, length );
				}
				// Config and empty buffers are released as well, so the codec always gets its
				// buffers back.
				codec.releaseOutputBuffer( index, false );
			}
		}
		catch ( IOException e )
		{
		}
	}
	
	/**
	 * Stops the threads, the encoder and the microphone, then closes the pipe so that the reader
	 * ends. Later calls do nothing.
	 */
	@Override
	final void stop()
	{
		if ( feeder == null )
			return;
		// Both threads are interrupted, then joined, so neither touches the codec or the pipe once
		// release begins.
		feeder.interrupt();
		drainer.interrupt();
		try {
			feeder.join();
			drainer.join();
		} catch ( InterruptedException e ) {}
		// The codec is released before the microphone, and both only after the joins.
		codec.stop();
		codec.release();
		input.stop();
		input.release();
		// Nulled after the joins; this is the field the early return tests.
		feeder = null;
		try {
			// The pipe closes only after the drainer, its sole writer, has ended. The reader then
			// reaches the end of the stream before super.stop() stops it.
			output.close();
		} catch ( IOException e ) {}
		super.stop();
	}
}
