package com.le.share.streaming.rtmp;

import com.le.share.streaming.VideoEncoder;
import com.le.state.StateFlag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * AudioReader loads the AAC stream from an input stream and hands the
 * RtmpPublisher a single frame at a time to send on to the media server.
 *
 */
public final class AudioReader extends StreamReader implements Runnable {

	private int sampleRate;
	private int channels;
	private RtmpPublisher publisher;
	private Thread thread;
	
	/** Number of audio samples sent to the media server */
	private long sampleCount;
	
	/**
	 * Instantiates an audio reader
	 * @param publisher the calling RtmpPublisher instance
	 */
	public AudioReader(RtmpPublisher publisher) {
		super();
		this.thread = null;
		this.sampleRate = 8000;
		this.channels = 2;
		this.sampleCount = 0;
		this.publisher = publisher;
	}

	/**
	 * The reader thread is created once and reused by later calls. Both timestamps restart at 0
	 * and the audio configuration is sent before the thread starts.
	 */
	@Override
	public final void start() {
		
		this.timestamp = 0;
		publisher.setTimestamp(0);
    
		// Send audio configuration to the media server
		publisher.openAudio(sampleRate, channels);
		if(this.thread == null) {
    	this.thread = new Thread(this);
			this.thread.start();
		}
	}
	
	@Override
	public final void stop() {
		// The input is closed before interrupting, because an interrupt alone does not wake a
		// blocking stream read in run().
		if(this.thread != null) {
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

	/**
	 * Sets the sampling rate
	 * @param sampleRate
	 */
	public final void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}
	
	/**
	 * Sets the number of audio channels
	 * @param channels
	 */
	public final void setChannels(int channels) {
		this.channels = channels;
	}

	@ Override
	public final void run() 
	  {
		
		boolean protectionAbsent;
		int headerSize;
		
	  sampleCount = 0;
 	  byte[] buffer = new byte[8];	  
    try 
    {
        while (!Thread.interrupted()) 
        {
        	int payloadSize;
          // Without the flag, skip over data until the next ADTS header is found
          if( !StateFlag.isEnabled() )
          {
            while (true) 
            {
              int header = input.read();
              if ((header&0xFF) != 0xFF) 
                continue;
              buffer[1] = (byte) input.read();
              if ((buffer[1] & 0xF0) == 0xF0)
              {
                readFully(buffer,2, 5);
                protectionAbsent = ((buffer[1] & 0x01) > 0) ? true : false;
                headerSize = protectionAbsent ? 7 : 9;
                // The 13-bit frame length spans bytes 3 to 5; the header is 7 bytes, or 9 when the
                // protection bit is clear. Example: length 384 with the bit set gives a payload of
                // 377.
                payloadSize = (((buffer[3] & 0x03) << 11) | ((buffer[4] & 0xFF) << 3) | ((buffer[5] & 0xFF) >> 5)) - headerSize;
                if( !protectionAbsent )
                {
                  // With the protection bit clear, the two extra header bytes are consumed before
                  // the payload.
                  input.read(buffer,0, 2);
                }
                // The sampling-frequency index is bits 2 to 5 of byte 2, giving a value from 0 to
                // 15.
                sampleRate = VideoEncoder.sampleRates[(0x3C & buffer[2]) >> 2];
                break;
              }
            }
          } 
          else 
          {
            // Read the next data packet and send it
            readFully(buffer, 0, 8);
            // With the flag, each packet has an 8-byte header with a big-endian payload size in
            // bytes 4 to 7, and the rate is fixed at 44100.
            payloadSize = (((buffer[5] & 0xFF) << 16) | ((buffer[4] & 0xFF) << 24) | (buffer[7] & 0xFF) | ((buffer[6] & 0xFF) << 8) );
            
            sampleRate = 44100;
          }
          // A negative size (frame length shorter than its header) is skipped without reading a
          // payload.
          if( payloadSize < 0 )
            continue;
          // Each AAC frame is 1024 samples. Example: at 44100 Hz, after 10 frames the timestamp is
          // 1000*10240/44100 = 232 ms.
          sampleCount += 1024;
          timestamp = 1000 * sampleCount / sampleRate;
          publisher.setTimestamp(timestamp);
          byte[] data = readPayload(payloadSize);
          publisher.sendAudio(data, payloadSize,
              (int) timestamp);
        }

      } catch (IOException ioe) {
      } catch (ArrayIndexOutOfBoundsException e) {
        e.printStackTrace();
      }
  }
	
  /**
   * Loops until count bytes are in place; end of stream throws and ends the run loop.
   */
  private int readFully(byte[] buffer, int offset, int count) throws IOException 
  {
	int read=0,ofs=0;
	
	while( ofs<count )
	{
	  read = input.read(buffer,offset+ofs,count-ofs);
	  if( read<0 )
	    throw new IOException("End of stream");
	  
	  ofs += read;
	}
	
    return ofs;
  }

  /**
   * Reads in chunks of at most 8192 bytes; a size of 0 returns an empty array.
   */
  private byte[] readPayload(int size) throws IOException
  {
    int chunkSize = Math.min(size, 8192);
    ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
    byte[] chunk = new byte[chunkSize];
    int remaining = size;
    while( remaining>0 )
    {
      int read = input.read(chunk, 0, Math.min(remaining, chunkSize));
      if( read<0 )
        throw new IOException("End of stream");
      out.write(chunk, 0, read);
      remaining -= read;
    }
    return out.toByteArray();
  }
  
}
