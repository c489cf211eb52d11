/*
 * Drains publisher.videoQueue in a polling loop and sends each packet natively, with its key-frame
 * flag, only while the publisher is streaming; packets taken in other statuses are dropped. It
 * shares publisher.lock, sendFailCount and warned with the audio sender, so failures of either
 * stream build one streak and only one congestion warning fires per start.
 */
package com.le.share.streaming.rtmp;

final class VideoSendThread extends Thread
{
	private RtmpPublisher publisher;
	private volatile boolean running = true;
	
	public VideoSendThread(RtmpPublisher publisher) {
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
			synchronized(publisher.videoQueue)
			{
				qsize = publisher.videoQueue.size();
			}
			if(qsize > 0)
			{
				VideoPacket packet;
				synchronized(publisher.videoQueue)
				{
					// The size was read in an earlier lock block, so emptiness is checked again
					// before remove.
					if(publisher.videoQueue.isEmpty())
					{
						continue;
					}
					packet = publisher.videoQueue.remove();
				}
				if (publisher.status == RtmpStatus.RTMP_STATUS_STREAMING)
				{
					int sendRet = RtmpPublisher.sendvideo(packet.data, packet.size, packet.keyFrame, packet.timestamp);
					publisher.counters.addBytesSent(packet.size);
					synchronized(publisher.lock)
					{
						// A return of 1 is success and resets the shared streak; any other value
						// extends it.
						if(sendRet != 1)
						{
							publisher.sendFailCount++;
						} else {
							publisher.videoStats.addSample(packet.size, packet.timestamp);
							// Successful sends also record a frame at the packet's timestamp.
							publisher.videoStats.addFrame(packet.timestamp);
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
					// Fires at the 51st consecutive failure of either sender, once until warned is
					// cleared.
					if (publisher.sendFailCount > 50 && publisher.listener != null) {
						if(!publisher.warned) {
							publisher.listener.onCongested();
							publisher.warned = true;
						}
					}
				}
			} else {
				try {
					// Idle wait of 50 ms when the queue is empty, so the loop does not spin.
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
			// Waits at most one second for the loop to finish its current pass.
			join(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
