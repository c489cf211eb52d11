package com.le.share.streaming.rtmp;

import android.content.Context;
import android.hardware.Camera;
import android.os.HandlerThread;

import com.le.share.streaming.MediaPipeline;
import com.le.share.streaming.Profile;
import com.le.share.streaming.TimeSource;
import com.le.share.streaming.StreamConfig;
import com.le.state.StateFlag;
import com.le.video.camcorder.CameraPreviewView;
import com.media.util.time.clock.SessionClock;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;

/**
 * Publishes encoded audio and video to an RTMP server through native calls. Connect, disconnect,
 * start and stop requests are posted to a handler on a dedicated HandlerThread, so the status
 * changes some time after the public call returns.
 */
public class RtmpPublisher {
	private StreamConfig config;
	/** Send the audios & videos asynchronously */
	private HandlerThread handlerThread = null;
	private PublisherHandler handler = null;
	/** Current status */
	RtmpStatus status;
	/** Callback interface used by RtmpPublisher to pass status to the user of the library */
	RtmpListener listener;
	/** Source of the video timestamps when recording from the camera */
	private TimeSource sink;
	/** The current timestamp; updated by the video/audio readers */
	private long timestamp = 0;
	/** Queues of packets waiting to be sent */
	LinkedList<VideoPacket> videoQueue;
	LinkedList<AudioPacket> audioQueue;
	/** Bitrate calculator instance */
	BitrateCalculator videoStats;
	/** Counter for sending failures **/
	int sendFailCount;
	/** Queue delay limit in milliseconds, 0 sends packets immediately **/
	private int delayThreshold;
	/** All current settings */
	private Settings settings;
	/**
	 * The native send calls report success by returning 1; any other value counts as a send
	 * failure.
	 */
	static native int rtmpconnect(String url);
	static native void rtmpclose();
	private static native void openvideo(byte[] sps, int spsLength, byte[] pps, int ppsLength);
	static native int sendvideo(byte[] data, int size, boolean isIFrame, int time);
	private static native void openaudio(int sampleRate, int sampleSize, int channels);
	static native int sendaudio(byte[] data, int size, int timestamp);
	SessionClock sessionClock;
	StreamStats counters;
	// Thread sending the video packets
	private VideoSendThread videoSender;
	// Thread sending the audio packets
	private AudioSendThread audioSender;
	/** Period of the stats timer in ms */
	static int statsInterval = 20000;
	/**
	 * Guards the send threads' updates of sendFailCount, and the check and set of warned, so only
	 * one thread can see it false and call onCongested.
	 */
	Object lock;
	boolean warned;
	boolean pendingReset;
	Timer timer;
	
	/** Message types */
	static final int RTMP_MSG_CONNECT = 0;
	static final int RTMP_MSG_DISCONNECT = 1;
	static final int RTMP_MSG_START = 2;
	static final int RTMP_MSG_STOP = 3;
	static final int RTMP_MSG_NOTIFY = 4;
	static final int MSG_UPDATE_STATS = 5;

	/**
	 * Every instance owns a running HandlerThread from construction on, so messages can be posted
	 * as soon as the object exists.
	 */
	public RtmpPublisher() {
		this.settings = new Settings();
		this.videoStats = new BitrateCalculator();
		this.videoQueue = new LinkedList<VideoPacket>();
		this.audioQueue = new LinkedList<AudioPacket>();
		this.status = RtmpStatus.RTMP_STATUS_CLOSED;
		this.listener = null;
		this.sessionClock = new SessionClock();
		this.counters = new StreamStats();
		this.lock = new Object();
		this.timestamp = 0;
		this.sendFailCount = 0;
		this.delayThreshold = 0;
		this.warned = false;
		timer = null;

		config = null;
		
		// Sending operations are done asynchronously from the library client
		this.handlerThread = new HandlerThread("RtmpPublisher thread");
		this.handlerThread.start();
		this.handler = new PublisherHandler(this, handlerThread.getLooper());
		
		streamer = null;
		pendingReset = false;
	}

	MediaPipeline streamer;
	
	/**
	 * Only builds the pipeline while the status is CLOSED (index 0); in any other state this is a
	 * no-op.
	 */
	public final void startEncoder(Context context, Camera camera, CameraPreviewView preview, int rotation)
	{
		if(getStatusIndex() != 0)
			return;

		Profile profile = new Profile(44100, 64000);
		preview.setRotation(rotation);		
    
		config = StreamConfig.getInstance().
				setCamera(camera).
				setContext(context).
				setPublisher(this).
				useConfigurableEncoder().
				useCameraEncoderSource().
				setProfile(profile);
		 
		streamer = config.build();
		
		// The pipeline may build without a video or an audio source, so each source is started
		// only if it exists.
		if(streamer.getVideoSource() != null)
		{
			streamer.getVideoSource().start();
			streamer.getVideoSource().setPreview(preview);
		}
		
		if(streamer.getAudioSource() != null)
		{
			streamer.getAudioSource().start();
		}
	}
	
	private synchronized void setStatus(RtmpStatus newStatus) {
		status = newStatus;
	}
	
	/**
	 * Status to index: CLOSED 0, CONNECTING 1, CONNECTED 2, CLOSING 3, STREAMING 4, anything else
	 * -1.
	 */
	private synchronized int getStatusIndex() {
		switch(status) { 
		case RTMP_STATUS_CLOSED:
			return 0;
		case RTMP_STATUS_CONNECTING:
			return 1;
		case RTMP_STATUS_CONNECTED:
			return 2;
		case RTMP_STATUS_CLOSING:
			return 3;
		case RTMP_STATUS_STREAMING:
			return 4;
		default:
			return -1;
		}
	}

	// Public methods available when the library is running
	//
	
	/**
	 * Requests a connection to the media server
	 */
	public final synchronized void connect(String url) {
		// Only a CLOSED publisher can connect; repeated calls while connecting or connected post
		// no second request.
		if(status == RtmpStatus.RTMP_STATUS_CONNECTING) {
			return;
		} else if(status == RtmpStatus.RTMP_STATUS_CONNECTED) {
			return;
		} else if (status != RtmpStatus.RTMP_STATUS_CLOSED) {
			return;
		}

		// Sends the connect request to the message handler
		setStatus(RtmpStatus.RTMP_STATUS_CONNECTING);
		if(handler != null)
			handler.sendMessage(handler.obtainMessage(RTMP_MSG_CONNECT, url));
	}
	
	/**
	 * Disconnects from the media server
	 */
	public final synchronized void disconnect() {
		// Disconnect is accepted only from CONNECTED or STREAMING.
		if((status != RtmpStatus.RTMP_STATUS_CONNECTED) && (status != RtmpStatus.RTMP_STATUS_STREAMING)) {
			return;
		}
		
		// The senders are stopped and both queues emptied before the status becomes CLOSING and
		// the disconnect message is posted.
		if(videoSender != null) {
			videoSender.requestStop();
			videoSender = null;
		}
		
		synchronized(videoQueue) {
			videoQueue.clear();
		}
		
		if(audioSender != null) {
			audioSender.requestStop();
			audioSender = null;
		}
		synchronized(audioQueue) {
			audioQueue.clear();
		}

		// Sends the disconnect request to the message handler
		setStatus(RtmpStatus.RTMP_STATUS_CLOSING);
		if(handler != null)
			handler.sendMessage(handler.obtainMessage(RTMP_MSG_DISCONNECT));
	}
	
	/**
	 * Starts streaming, the publisher must be connected to the media server
	 */
	public final void startStreaming() {
		// Requires CONNECTED. The session clock starts here, before the handler processes the
		// START message.
		if(status != RtmpStatus.RTMP_STATUS_CONNECTED) {
			return;
		}
		sessionClock.start();
		
		// Sends the start request to the message handler
		if(handler != null)
			handler.sendMessage(handler.obtainMessage(RTMP_MSG_START));
	}
	
	/**
	 * Stops streaming
	 */
	public final void stopStreaming() {
		if(status != RtmpStatus.RTMP_STATUS_STREAMING) {
			return;
		}

		// Sends the stop request to the message handler
		if(handler != null)
			handler.sendMessage(handler.obtainMessage(RTMP_MSG_STOP));
	}
	
	/**
	 * Sets the listener interface used to get updates on the stream status
	 * @param l
	 */
	public final void setListener(RtmpListener l) {
		listener = l;
	}
	
	public final void setSink(TimeSource sink){
		this.sink = sink;
	}
	
	/**
	 * Enables queued sending with a delay limit of one second
	 */
	public final void setDelayThreshold() {
		// Switches sendVideo and sendAudio from direct native sends to the queues; 1000 ms is the
		// largest gap allowed between the oldest queued packet and a new one.
		delayThreshold = 1000;
	}
	
	// Public methods used by the library
	//
	
	/**
	 * Sends a video decoder configuration to the media server
	 * @param sps
	 * @param pps
	 */
	public final synchronized void openVideo(byte[] sps, int spsLength, byte[] pps, int ppsLength) {
		// Accepted in CONNECTED or STREAMING; a VideoSendThread is created and started, unless one
		// runs already, before the decoder configuration goes to the native layer.
		if(status != RtmpStatus.RTMP_STATUS_STREAMING && status != RtmpStatus.RTMP_STATUS_CONNECTED) {
			return;
		}
		if(videoSender == null) {
			videoSender = new VideoSendThread(this);
			videoSender.start();
		}
		openvideo(sps, spsLength, pps, ppsLength);
	}
	
	/**
	 * Sends a video frame to the media server
	 * @param data
	 * @param size
	 * @param isIFrame
	 * @param timestamp
	 */
	public final synchronized void sendVideo(final byte[] data, final int size, final boolean isIFrame, int timestamp) {
		// Frames arriving outside STREAMING are dropped, and the shared bitrate window is cleared.
		if(status != RtmpStatus.RTMP_STATUS_STREAMING) {
	    videoStats.reset();
			return;
		}
		
		long videoTimeStamp = timestamp;
		// Source type 2 takes the video timestamp from the sink
		if(streamer.getVideoSource().getSourceType() == 2)
		{
			videoTimeStamp = sink.getTimestamp();
		}
		
		// Put the data in the RtmpPublisher's sending queue
		if(delayThreshold != 0) {
			synchronized(videoQueue) {
				
				// If there is more than one packet in the queue,
				// check delay between first packet and current packet
				if(videoQueue.size() > 1) {
					int delay = (int) (videoTimeStamp - videoQueue.element().timestamp);
					// Check if failure threshold is reached, but only if we got a keyframe
					if(delay > delayThreshold && isIFrame) {
						// Stats are gathered before the clear so that they describe the packets
						// being dropped; the videoQueue lock is re-entrant here.
						reportVideoStats(delay);
            // Adds the queue length, a packet count, not a byte total.
            counters.addBytesQueued(videoQueue.size());
            for(Packet packet : videoQueue) {
              counters.addBytesDropped(packet.size);
            }
            counters.incrementErrors();
						videoQueue.clear();
					}
				}
				
				videoQueue.add(new VideoPacket(data, size, isIFrame, (int)videoTimeStamp));
				counters.incrementFrames();
			}
			// Return, the packet will be sent at the next dequeue
			return;
		} 

		// Direct mode: a success resets the failure counter, and each failure increments it.
		if(sendvideo(data, size, isIFrame, (int)videoTimeStamp) != 1) {
			sendFailCount++;
		} else {
			videoStats.addSample(size, timestamp);
			videoStats.addFrame(timestamp);
			sendFailCount = 0;
		}

		synchronized(lock) {
			// sendFailCount is shared by audio and video, so failures on both add up and a success
			// on either resets it; the 51st consecutive failure triggers the warning.
			if(sendFailCount > 50 && listener != null && !warned) {
				listener.onCongested();
				warned = true;
			}
		}
	}

	/**
	 * Sends an audio decoder configuration to the media server
	 */
	public final synchronized void openAudio(int sampleRate, int channels) {
		if(status != RtmpStatus.RTMP_STATUS_STREAMING && status != RtmpStatus.RTMP_STATUS_CONNECTED) {
			return;
		}
		if(audioSender == null) {
			audioSender = new AudioSendThread(this);
			audioSender.start();
		}
		// The sample size is always passed as 16.
		openaudio(sampleRate, 16, channels);
	}
	
	/**
	 * Sends an audio packet to the media server
	 * @param data
	 * @param size
	 * @param timestamp
	 */
	public final synchronized void sendAudio(byte[] data, int size, int timestamp) {
		// Like sendVideo: audio outside STREAMING is dropped, and the shared videoStats window is
		// cleared.
		if(status != RtmpStatus.RTMP_STATUS_STREAMING) {
		  videoStats.reset();
			return;
		}
		// If there is more than one packet in the queue,
		// check delay between first packet and current packet
		// Put the data in the RtmpPublisher's sending queue
		if(delayThreshold != 0) {
			synchronized(audioQueue) {
				// Unlike video, audio purges on any packet once the delay exceeds the threshold;
				// no keyframe is needed. Example: oldest at 500 ms, new at 1600 ms, delay 1100, so
				// purge.
				if(audioQueue.size() > 1) {
				  
					int delay = timestamp - audioQueue.element().timestamp;
					if (delay > delayThreshold) {
					  // Failure threshold is reached
						// Audio stats are posted as MSG_UPDATE_STATS, not RTMP_MSG_NOTIFY.
						reportAudioStats(delay);
				    for(Packet packet : audioQueue) {
		          counters.addBytesDropped(packet.size);
		        }
						audioQueue.clear();
					}
				}
				audioQueue.add(new AudioPacket(data, size, timestamp));
			}

			// Return, the packet will be sent at the next dequeue
			return;
		} 
		if(sendaudio(data, size, timestamp) != 1) {
			sendFailCount++;
		} else {
			sendFailCount = 0;
			// Audio bytes go into the same calculator as video, so the bitrate covers both
			// streams.
			videoStats.addSample(size, timestamp);
		}

		synchronized(lock) {
			if(sendFailCount > 50 && listener != null && !warned) {
				listener.onCongested();
				warned = true;
			}
		}
	}
	
	/**
	 * Sets the user session timestamp
	 */
	public final void setTimestamp(final long _timestamp) {
		timestamp = _timestamp;
	}
	
	/**
	 * Gets the user session timestamp
	 */
	public final long getTimestamp() {
		return timestamp;
	}

	/** Sets the gain setting
	 * 
	 * @param gain
	 */
	public final void setGain(float gain){
		settings.gain = gain;
	}

	public final float getGain(){
		return settings.gain;
	}

	/**
	 * Selects the audio framing: an 8-byte header with the payload size when enabled, ADTS otherwise
	 * @param enable
	 */
	public static void setSizePrefixedAudio(boolean enable) {
		StateFlag.setEnabled(enable);
	}
	
	/**
	 * Prepares video statistics and communicates them with the listener
	 * @param delay : media server delay in milliseconds
	 */
	private void reportVideoStats(int delay) {
		long size = 0;
		int frames = 0;
		synchronized(videoQueue) {
			Iterator<VideoPacket> videos = videoQueue.iterator();
			while(videos.hasNext()) {
				VideoPacket video = videos.next();
				frames += 1;
				size += video.size;
			}
		}
		
		if(handler != null)
			handler.sendMessage(handler.obtainMessage(RTMP_MSG_NOTIFY, new RtmpFrame(frames, size, delay)));
	}
	
	/**
	 * Prepares audio statistics and communicates them with the listener
	 * @param delay : media server delay in milliseconds
	 */
	private void reportAudioStats(int delay) {
		long size = 0;
		int frames = 0;
		synchronized(audioQueue) {
			Iterator<AudioPacket> audios = audioQueue.iterator();
			while(audios.hasNext()) {
				AudioPacket audio = audios.next();
				frames += 1;
				size += audio.size;
			}
		}
		
		if(handler != null)
			handler.sendMessage(handler.obtainMessage(MSG_UPDATE_STATS, new RtmpFrame(frames, size, delay)));
	}

	static void updateStatus(RtmpPublisher publisher, RtmpStatus newStatus) {
		publisher.setStatus(newStatus);
	}

	static void clearPendingReset(RtmpPublisher publisher) {
		publisher.pendingReset = false;
	}

	/**
	 * Resets the stream counters while streaming
	 */
	static void resetStats(RtmpPublisher publisher) {
		// Only while STREAMING, so each interval of the timer starts the counters from zero.
		if(publisher.status == RtmpStatus.RTMP_STATUS_STREAMING) {
			publisher.counters.reset();
		}
	}

	static void notifyVideoStats(RtmpPublisher publisher, RtmpFrame frame) {
		if(publisher.listener != null) {
			publisher.listener.onVideoStats(frame.frames, frame.size, frame.delay);
		}
	}

	static void notifyAudioStats(RtmpPublisher publisher, RtmpFrame frame) {
		if(publisher.listener != null) {
			publisher.listener.onAudioStats(frame.frames, frame.size, frame.delay);
		}
	}
}
