/*
 * Holds the publish gain and whether it is applied. The flag starts false and turns true on the
 * first setVolumeGain, so even setting 1.0 turns gain on.
 */
package com.letv.recorder.bean;

/**
 * 麦克风参数
 */
public class AudioParams {

    /**
     * Gain applied to the published audio. Gain is on once a value is set.
     */
    private float volumeGain = 1.0f;
    private boolean enableVolumeGain = false;

    public float getVolumeGain() {
        return volumeGain;
    }

    public void setVolumeGain(float volumeGain) {
        this.volumeGain = volumeGain;
        this.enableVolumeGain = true;
    }

    public boolean isEnableVolumeGain() {
        return enableVolumeGain;
    }
}
