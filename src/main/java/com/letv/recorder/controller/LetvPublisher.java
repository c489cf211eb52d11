/*
 * Adds nothing to Publisher; the protected constructor limits creation to this package and to
 * subclasses.
 */
package com.letv.recorder.controller;

/**
 * The Publisher that Publisher.getInstance() creates, so the one RecorderMessageDispose watches
 * (isRecording, stopPublish) is the one the app publishes with.
 */
public class LetvPublisher extends Publisher {

    protected LetvPublisher() {
        super();
    }
}
