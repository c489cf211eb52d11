/*
 * If the pipeline still has frames pending, schedules a send after its send delay and reposts its
 * send task 500 ms later; otherwise it schedules a send with no delay.
 */
package com.le.share.streaming;

final class DelayedSendTask implements Runnable
{
	private MediaPipeline pipeline;
	
	DelayedSendTask( MediaPipeline pipeline )
	{
		this.pipeline = pipeline;
	}
	
	@Override
	public final void run()
	{
		if ( pipeline.hasPendingFrames() )
		{
			MediaPipeline.scheduleSend( pipeline, pipeline.getSendDelay() );
			
			pipeline.handler.postDelayed( pipeline.sendTask, 500 );
		}
		else
		{
			MediaPipeline.scheduleSend( pipeline, 0 );
		}
	}
}
