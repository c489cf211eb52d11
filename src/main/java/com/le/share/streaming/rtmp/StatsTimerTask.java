/*
 * Runs on the Timer thread once per stats period and calls RtmpPublisher.resetStats for the
 * owner's publisher.
 */
package com.le.share.streaming.rtmp;

import java.util.TimerTask;

final class StatsTimerTask extends TimerTask
{
	private PublisherHandler owner;
	
	StatsTimerTask(PublisherHandler owner)
	{
		super();
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		RtmpPublisher.resetStats(owner.publisher);
	}
}
