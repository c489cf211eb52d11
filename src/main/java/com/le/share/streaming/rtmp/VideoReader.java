package com.le.share.streaming.rtmp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.util.Arrays;

/**
 * VideoReader extracts H.264 NAL units from an input stream
 * and hands the RtmpPublisher a single frame at a time to send on to the media server.
 *
 */
public final class VideoReader extends StreamReader implements Runnable {

	private RtmpPublisher publisher;
	private Thread thread;
	
	/** Size of current NAL */
	private int nalSize; 
	
	/**
	 * Instantiates a video reader
	 * @param _publisher the calling RtmpPublisher instance
	 */
	public VideoReader(RtmpPublisher _publisher) {
		super();
		
		thread = null;
		nalSize = 0;
		publisher = _publisher;
	}

	/**
	 * Sends the decoder configuration, then starts the reader thread
	 */
	@Override
	public final void start() {
		publisher.setTimestamp(0);
		
		if(mode == 0) {		
			// Send the decoder configuration to the media server
			publisher.openVideo(sps, sps.length, pps, pps.length);
		}
    
		if(thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}
	
	@Override
	public final void stop() {
		if(thread != null) {
			
			try {
				input.close();
			} catch (IOException e) {}
	        
			thread.interrupt();

			try {
				thread.join();
			} catch (InterruptedException e) {}
			thread = null;
		}
	}

	private byte[] pps = null, sps = null;
	private byte[] avcConfig = null;
	/**
	 * The pps argument comes first. Layout: 0x18, 2-byte big-endian SPS length, SPS, 2-byte PPS
	 * length, PPS. Example: SPS 10 and PPS 4 give 19 bytes, with the PPS at index 15.
	 */
	public final void setSpsPps(byte[] _pps, byte[] _sps)
	{
		pps = _pps;
		sps = _sps;		
		
		if( null != pps && null != sps )
		{
			avcConfig = new byte[sps.length + pps.length + 5];
			avcConfig[0] = 0x18;
			avcConfig[1] = (byte) (sps.length >> 8 );
			avcConfig[2] = (byte)(sps.length);
			avcConfig[sps.length+3] = (byte)(pps.length >> 8);
			avcConfig[sps.length+4] = (byte)(pps.length);

			System.arraycopy( sps, 0, avcConfig, 3, sps.length );
			System.arraycopy( pps, 0, avcConfig, 3+2+sps.length, pps.length );			
		}			
	}
	
	@Override
	/**
	 * Main thread
	 */
	public final void run() {
		
		timestamp = 0;
				
		try {
				while (!Thread.interrupted()) {
					int frameTimestamp;

					// Calculate the NAL size (minus the headers)
					
					if( mode == 0)
					{						
						// Mode 0 frames each NAL with a 4-byte big-endian length. An out-of-range
						// length triggers resync, which sets nalSize from the header it finds.
						readFully(lengthBuf,4);					
						nalSize = (lengthBuf[3] & 0xFF) | ((lengthBuf[2] & 0xFF) << 8) | ((lengthBuf[1] & 0xFF) << 16) | ((lengthBuf[0] & 0xFF) << 24);

						if(nalSize > 1000000 || nalSize < 0) {
							resync();
						}            
            frameTimestamp = (int) publisher.getTimestamp();
					}
					else
					{
						// Other modes expect 00 00 00 01, then 8 bytes with the size in bytes 4 to
						// 7, then 4 more bytes that the size includes.
						readFully(lengthBuf,4);
						if(lengthBuf[0] != 0 || lengthBuf[1] != 0 || lengthBuf[2] != 0 || lengthBuf[3] != 1) {
							resync();
						}
				
						// Parse the NAL size
						readFully(lengthBuf,8);
           
            frameTimestamp = (int) publisher.getTimestamp();
            
            nalSize = (lengthBuf[7] & 0xFF) | ((lengthBuf[6] & 0xFF) << 8) | ((lengthBuf[5] & 0xFF) << 16) | ((lengthBuf[4] & 0xFF) << 24);

						// Here an oversized or negative size skips to the next loop without a
						// resync.
						if(nalSize > 1000000 || nalSize < 0) {
							continue;
						}
			            
						readFully(lengthBuf,4);
						
						nalSize -= 4;
					}

					// Enlarge the buffer if necessary	
          if( null == nalBuffer || nalBuffer.length < nalSize )
            nalBuffer = new byte[nalSize];

					readFully(nalBuffer,nalSize);
					
					// The NAL type is the low 5 bits: 7 is SPS, 8 is PPS, 5 is IDR.
					int nalType = nalBuffer[0] & 0x1F;
					if(nalType == 7 || nalType == 8)
					{
						// SPS/PPS: split at the start code and send the decoder configuration
						int ofs;
						// SPS is everything before the first 00 00 00 01; PPS is everything after
						// those 4 bytes. A unit without one is a lone SPS or PPS: it is kept, and the
						// configuration is sent when the PPS comes.
						for(ofs=0;ofs+3<nalSize;ofs++)
						{
							if ( nalBuffer[ofs+0] == 0 && nalBuffer[ofs+1] == 0 && nalBuffer[ofs+2] == 0 && nalBuffer[ofs+3] == 1) 
								break;            
						}
						if(ofs+3 >= nalSize)
						{
							if(nalType == 7)
								sps = Arrays.copyOf(nalBuffer, nalSize);
							else
								pps = Arrays.copyOf(nalBuffer, nalSize);
							if(nalType == 8 && sps != null)
								publisher.openVideo(sps, sps.length, pps, pps.length);
							continue;
						}
						sps = new byte[ofs];
						System.arraycopy( nalBuffer, 0, sps, 0, ofs );
						for(;ofs<nalSize;ofs++)
						{
							if ( nalBuffer[ofs+0] == 0 && nalBuffer[ofs+1] == 0 && nalBuffer[ofs+2] == 0 && nalBuffer[ofs+3] == 1) 
									break;            
						}
						pps = new byte[nalSize - sps.length - 4];						
						System.arraycopy( nalBuffer, sps.length+4, pps, 0, pps.length );

						publisher.openVideo(sps, sps.length, pps, pps.length);
					}
					else
					{
						boolean keyframe = (nalType == 5)?true:false;  
						publisher.sendVideo(nalBuffer, nalSize, keyframe, frameTimestamp);
					}
				}
		} catch (IOException ioe) {
		}
	}

  private byte[] nalBuffer = null;
	private byte[] lengthBuf = new byte[8];
  /**
   * Always fills from index 0, up to count bytes.
   */
  private int  readFully(byte[] buffer, int count) throws IOException
  {
   int offset = 0;
	while( offset<count )
	{
	  int read = input.read(buffer,0+offset,count-offset);
	  if( read<0 )
	    throw new IOException("End of stream");
	  
	  offset += read;
	}
	
    return offset;
  }
  
	/**
	 * Parses the input stream until a NAL header or start code is found.
	 */
	private void resync() throws IOException 
	{
		// Slides a 5-byte window and accepts it when the last byte is NAL type 5 or 1 and the four
		// bytes before it give a length from 1 to 99999.
		if(mode == 0) {
			while (true) {
				
				lengthBuf[0] = lengthBuf[1];
				lengthBuf[1] = lengthBuf[2];
				lengthBuf[2] = lengthBuf[3];
				lengthBuf[3] = lengthBuf[4];		  
				int next = input.read();
				if( next<0 )
					throw new IOException("End of stream");
				lengthBuf[4] = (byte) next;
				
				// Detect H.264 NAL units in the stream
				int nalType = lengthBuf[4] & 0x1F;
				if(nalType != 5 && nalType != 1)
					continue;
				
				// Found a NAL unit header (5 = IDR, 1 = other frames)
				// Parse NAL size (Big Endian)
				nalSize = (lengthBuf[3] & 0xFF) | ((lengthBuf[2] & 0xFF) << 8) | ((lengthBuf[1] & 0xFF) << 16) | ((lengthBuf[0] & 0xFF) << 24);
				
				// Sanity check
				if (nalSize > 0 && nalSize < 100000)
					break;
				if (nalSize == 0)
					continue;
			}
			// The NAL header byte was read into the window; hand it back so the NAL is read whole.
			input = new SequenceInputStream(new ByteArrayInputStream(new byte[] { lengthBuf[4] }), input);
		} else {
			// Shifts in one byte at a time until the last four bytes are 00 00 00 01.
			while (true) {
				lengthBuf[0] = lengthBuf[1];
				lengthBuf[1] = lengthBuf[2];
				lengthBuf[2] = lengthBuf[3];
				int next = input.read();
				if( next<0 )
					throw new IOException("End of stream");
				lengthBuf[3] = (byte) next;

				// Did we find the 4 bytes 0x00000001 ?
				if (lengthBuf[0] == 0 && lengthBuf[1] == 0 && lengthBuf[2] == 0 && lengthBuf[3] == 1)
					break;
			}
		}
	}
}
