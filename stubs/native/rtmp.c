/*
 * Stand-in for the native RTMP client library "rtmp" (System.loadLibrary("rtmp") in LiveStreamer)
 * behind the static native methods of com.le.share.streaming.rtmp.RtmpPublisher. It hands the
 * work to Debian's librtmp: rtmpconnect connects and publishes the URL (0 on success), openvideo
 * and openaudio send the AVC and AAC sequence headers, sendvideo and sendaudio send one frame as
 * an FLV video or audio message with its timestamp (1 on success), rtmpclose closes.
 * One connection per process; a mutex serialises the calls of the two send threads.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <librtmp/rtmp.h>

static RTMP *rtmp = NULL;
/* librtmp keeps pointers into the URL, so its copy lives as long as the connection. */
static char *url_copy = NULL;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static const int rates[] = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };

static void close_connection(void)
{
	if (rtmp != NULL) {
		RTMP_Close(rtmp);
		RTMP_Free(rtmp);
		rtmp = NULL;
	}
	free(url_copy);
	url_copy = NULL;
}

/* Sends one message body on the publishing stream; 1 on success. Call with the lock held. */
static int send_message(int type, const unsigned char *body, int size, uint32_t time)
{
	RTMPPacket packet;
	int ret;

	if (rtmp == NULL || !RTMP_IsConnected(rtmp))
		return 0;
	RTMPPacket_Reset(&packet);
	if (!RTMPPacket_Alloc(&packet, size))
		return 0;
	memcpy(packet.m_body, body, size);
	packet.m_packetType = type;
	packet.m_nChannel = type == RTMP_PACKET_TYPE_AUDIO ? 0x04 : 0x05;
	packet.m_headerType = RTMP_PACKET_SIZE_LARGE;
	packet.m_nTimeStamp = time;
	packet.m_hasAbsTimestamp = 0;
	packet.m_nInfoField2 = rtmp->m_stream_id;
	packet.m_nBodySize = size;
	ret = RTMP_SendPacket(rtmp, &packet, FALSE);
	RTMPPacket_Free(&packet);
	return ret ? 1 : 0;
}

/* Length of the start code (00 00 01 or 00 00 00 01) at p, or 0. */
static int start_code(const unsigned char *p, const unsigned char *end)
{
	if (end - p >= 3 && p[0] == 0 && p[1] == 0 && p[2] == 1)
		return 3;
	if (end - p >= 4 && p[0] == 0 && p[1] == 0 && p[2] == 0 && p[3] == 1)
		return 4;
	return 0;
}

/* Skips leading start codes. */
static const unsigned char *skip_start_codes(const unsigned char *p, const unsigned char *end)
{
	int n;
	while ((n = start_code(p, end)) > 0)
		p += n;
	return p;
}

static void put32(unsigned char *p, uint32_t v)
{
	p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

JNIEXPORT jint JNICALL Java_com_le_share_streaming_rtmp_RtmpPublisher_rtmpconnect(JNIEnv *env, jclass cls, jstring url)
{
	const char *chars = (*env)->GetStringUTFChars(env, url, NULL);
	int ret = -1;

	pthread_mutex_lock(&lock);
	close_connection();
	url_copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, url, chars);
	rtmp = RTMP_Alloc();
	RTMP_Init(rtmp);
	if (RTMP_SetupURL(rtmp, url_copy)) {
		RTMP_EnableWrite(rtmp);
		if (RTMP_Connect(rtmp, NULL) && RTMP_ConnectStream(rtmp, 0))
			ret = 0;
	}
	if (ret != 0)
		close_connection();
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT void JNICALL Java_com_le_share_streaming_rtmp_RtmpPublisher_rtmpclose(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	close_connection();
	pthread_mutex_unlock(&lock);
}

/* AVC sequence header: the AVCDecoderConfigurationRecord built from the SPS and PPS. */
JNIEXPORT void JNICALL Java_com_le_share_streaming_rtmp_RtmpPublisher_openvideo(JNIEnv *env, jclass cls, jbyteArray spsArray, jint spsLength, jbyteArray ppsArray, jint ppsLength)
{
	jbyte *spsData = (*env)->GetByteArrayElements(env, spsArray, NULL);
	jbyte *ppsData = (*env)->GetByteArrayElements(env, ppsArray, NULL);
	const unsigned char *sps = skip_start_codes((unsigned char *) spsData, (unsigned char *) spsData + spsLength);
	const unsigned char *pps = skip_start_codes((unsigned char *) ppsData, (unsigned char *) ppsData + ppsLength);
	int spsSize = (unsigned char *) spsData + spsLength - sps;
	int ppsSize = (unsigned char *) ppsData + ppsLength - pps;
	unsigned char *body = malloc(16 + spsSize + ppsSize);
	int n = 0;

	if (spsSize >= 4) {
		body[n++] = 0x17;          /* key frame, AVC */
		body[n++] = 0x00;          /* sequence header */
		body[n++] = 0; body[n++] = 0; body[n++] = 0;
		body[n++] = 0x01;          /* configurationVersion */
		body[n++] = sps[1];        /* profile, compatibility, level */
		body[n++] = sps[2];
		body[n++] = sps[3];
		body[n++] = 0xFF;          /* 4-byte NAL lengths */
		body[n++] = 0xE1;          /* one SPS */
		body[n++] = spsSize >> 8;
		body[n++] = spsSize;
		memcpy(body + n, sps, spsSize);
		n += spsSize;
		body[n++] = 0x01;          /* one PPS */
		body[n++] = ppsSize >> 8;
		body[n++] = ppsSize;
		memcpy(body + n, pps, ppsSize);
		n += ppsSize;
		pthread_mutex_lock(&lock);
		send_message(RTMP_PACKET_TYPE_VIDEO, body, n, 0);
		pthread_mutex_unlock(&lock);
	}
	free(body);
	(*env)->ReleaseByteArrayElements(env, spsArray, spsData, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, ppsArray, ppsData, JNI_ABORT);
}

/* One frame: its NAL units, split at the Annex-B start codes, each with a 4-byte length. */
JNIEXPORT jint JNICALL Java_com_le_share_streaming_rtmp_RtmpPublisher_sendvideo(JNIEnv *env, jclass cls, jbyteArray array, jint size, jboolean isIFrame, jint time)
{
	jbyte *data = (*env)->GetByteArrayElements(env, array, NULL);
	const unsigned char *p = (unsigned char *) data, *end = p + size;
	unsigned char *body = malloc(5 + 2 * size + 4);
	int n = 5, ret;

	body[0] = isIFrame ? 0x17 : 0x27;
	body[1] = 0x01;                /* NAL units */
	body[2] = 0; body[3] = 0; body[4] = 0;
	p = skip_start_codes(p, end);
	while (p < end) {
		const unsigned char *q = p;
		while (q < end && start_code(q, end) == 0)
			q++;
		put32(body + n, q - p);
		memcpy(body + n + 4, p, q - p);
		n += 4 + (q - p);
		p = skip_start_codes(q, end);
	}
	pthread_mutex_lock(&lock);
	ret = send_message(RTMP_PACKET_TYPE_VIDEO, body, n, time);
	pthread_mutex_unlock(&lock);
	free(body);
	(*env)->ReleaseByteArrayElements(env, array, data, JNI_ABORT);
	return ret;
}

/* AAC sequence header: the AudioSpecificConfig of AAC LC at the given rate and channels. */
JNIEXPORT void JNICALL Java_com_le_share_streaming_rtmp_RtmpPublisher_openaudio(JNIEnv *env, jclass cls, jint sampleRate, jint sampleSize, jint channels)
{
	unsigned char body[4];
	int index = 0;

	while (index < 12 && rates[index] != sampleRate)
		index++;
	body[0] = 0xAF;                /* AAC, 44 kHz, 16 bit, stereo: fixed for AAC */
	body[1] = 0x00;                /* sequence header */
	body[2] = (2 << 3) | (index >> 1);
	body[3] = ((index & 1) << 7) | (channels << 3);
	pthread_mutex_lock(&lock);
	send_message(RTMP_PACKET_TYPE_AUDIO, body, 4, 0);
	pthread_mutex_unlock(&lock);
}

/* One raw AAC frame; an ADTS header in front of it is dropped. */
JNIEXPORT jint JNICALL Java_com_le_share_streaming_rtmp_RtmpPublisher_sendaudio(JNIEnv *env, jclass cls, jbyteArray array, jint size, jint time)
{
	jbyte *data = (*env)->GetByteArrayElements(env, array, NULL);
	const unsigned char *p = (unsigned char *) data;
	unsigned char *body;
	int ret;

	if (size >= 7 && p[0] == 0xFF && (p[1] & 0xF0) == 0xF0) {
		int header = (p[1] & 0x01) ? 7 : 9;
		p += header;
		size -= header;
	}
	body = malloc(size + 2);
	body[0] = 0xAF;
	body[1] = 0x01;                /* raw frame */
	memcpy(body + 2, p, size);
	pthread_mutex_lock(&lock);
	ret = send_message(RTMP_PACKET_TYPE_AUDIO, body, size + 2, time);
	pthread_mutex_unlock(&lock);
	free(body);
	(*env)->ReleaseByteArrayElements(env, array, data, JNI_ABORT);
	return ret;
}
