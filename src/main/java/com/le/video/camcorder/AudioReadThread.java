/*
 * Pulls PCM chunks from the shared AudioRecorder's AudioRecord on its own thread and passes each
 * chunk, its byte count and its length in microseconds to the recorder's callback through
 * encodeAudio. The loop runs while the recorder's recording flag is true. AudioRecorder.start sets
 * that flag and stop clears it. When a read yields nothing or there is no recorder, a zeroed chunk
 * of bufferSize bytes is sent in its place.
 */
package com.le.video.camcorder;

final class AudioReadThread extends Thread {
    private AudioRecorder recorder;

    AudioReadThread(AudioRecorder recorder) {
        this.recorder = recorder;
    }

    public final void run() {
        byte[] data = new byte[this.recorder.bufferSize];
        // Never written, so it stays all zeros and serves as the silence source.
        byte[] emptyData = new byte[this.recorder.bufferSize];

        int byteRead;
        this.recorder.startTime = System.nanoTime();

        while (this.recorder.recording) {
            byteRead = 0;
            if (this.recorder.recorder != null) {
                byteRead = this.recorder.recorder.read(data, 0, this.recorder.bufferSize);
            }

            long duration;
            if (byteRead > 0) {
                duration = AudioRecorder.bytesToDuration(byteRead, this.recorder.config);
            } else {
                // nothing read: feed silence and pace it to real time
                System.arraycopy(emptyData, 0, data, 0, this.recorder.bufferSize);
                byteRead = this.recorder.bufferSize;
                duration = AudioRecorder.bytesToDuration(byteRead, this.recorder.config);
                // Microseconds still to wait: the chunk's duration minus the elapsed nanoseconds
                // divided by 1000. For example, 4096 bytes is 46439 µs; if 10 ms have passed, the
                // result is 36439 µs.
                long sleep = duration - (System.nanoTime() - this.recorder.startTime) / 1000L;
                // Caps one wait at 1,000,000 µs, which is one second.
                if (sleep > 1000000L) {
                    sleep = 1000000L;
                }

                if (sleep > 0L) {
                    try {
                        // Converts to milliseconds for Thread.sleep, so 36439 µs becomes 36 ms.
                        Thread.sleep(sleep / 1000L);
                    } catch (Exception e) {
                        ;
                    }
                }

                // Restarts the pacing clock, so the next silent chunk is timed from this point.
                this.recorder.startTime = System.nanoTime();
            }

            this.recorder.callback.encodeAudio(data, byteRead, duration);
        }

    }
}
