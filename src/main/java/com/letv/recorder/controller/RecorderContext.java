/*
 * Holds two capture options, with stream utils on and landscape off by default; each setter
 * returns this, so settings can be chained.
 */
package com.letv.recorder.controller;

/**
 * Recorder的上下文
 */
public class RecorderContext {

    private boolean isUseStreamUtils = true;
    private boolean isUseLanscape = false;

    public boolean isUseStreamUtils() {
        return isUseStreamUtils;
    }

    public RecorderContext setUseStreamUtils(boolean isUseStreamUtils) {
        this.isUseStreamUtils = isUseStreamUtils;
        return this;
    }

    public boolean isUseLanscape() {
        return isUseLanscape;
    }

    public RecorderContext setUseLanscape(boolean useLanscape) {
        isUseLanscape = useLanscape;
        return this;
    }
}
