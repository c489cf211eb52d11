/*
 * Calls startRecording on the shared AudioRecord from its own thread. It returns at once when
 * prepare found no recorder, and prints any exception instead of rethrowing it.
 */
package com.le.video.camcorder;

final class RecordingThread extends Thread {
    private AudioRecorder recorder;

    RecordingThread(AudioRecorder recorder) {
        this.recorder = recorder;
    }

    public final void run() {
        try {
            if(this.recorder.recorder == null) {
                return;
            }

            this.recorder.recorder.startRecording();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
