/*
 * Runs a polling loop that drains the publisher's audio queue and sends each packet natively while
 * the publisher is streaming; packets taken in any other status are dropped. Consecutive send
 * failures are counted under publisher.lock, and past 50 the listener hears of congestion once
 * until warned is cleared.
 */
package com.le.share.streaming.rtmp;

final class AudioSendThread extends Thread
{
	private RtmpPublisher publisher;
	private volatile boolean running = true;
	
	public AudioSendThread(RtmpPublisher publisher) {
		super();
		this.publisher = publisher;
	}
	
	@Override
	public final void run()
	{
		super.run();
		while(running)
		{
			int qsize;
			synchronized(publisher.audioQueue)
			{
				qsize = publisher.audioQueue.size();
			}
			if(qsize > 0)
			{
				AudioPacket packet;
				synchronized(publisher.audioQueue)
				{
					packet = publisher.audioQueue.remove();
				}
				// A packet removed while the status is not streaming is discarded, not put back.
				if (publisher.status == RtmpStatus.RTMP_STATUS_STREAMING)
				{
					int rtmpret = RtmpPublisher.sendaudio(packet.data, packet.size, packet.timestamp);
					publisher.counters.addBytesSent(packet.size);
					synchronized(publisher.lock)
					{
						// A return of 1 is success and ends the failure streak; any other value
						// extends it.
						if(rtmpret != 1)
						{
							publisher.sendFailCount++;
						} else {
							publisher.videoStats.addSample(packet.size, packet.timestamp);
							publisher.sendFailCount = 0;
						}
					}
				}
				else
				{
					continue;
				}
				synchronized(publisher.lock)
				{
					// Fires at the 51st consecutive failure; warned keeps it to one call until
					// handleStartStreaming clears it.
					if (publisher.sendFailCount > 50 && publisher.listener != null){
						if(!publisher.warned) {
							publisher.listener.onCongested();
							publisher.warned = true;
						}
					}
				}
			} else {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public final void requestStop()
	{
		running = false;
		publisher.videoStats.reset();
		try {
			// Waits at most one second; the loop's current pass, including any send, finishes
			// first.
			join(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
