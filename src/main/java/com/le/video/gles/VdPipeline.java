/*
 * Builds a GL filter chain of input, normal, an optional video-decoration stage and a swappable
 * effect stage. The decoration stage exists only when flags has the value-2 bit set. It starts
 * disabled, and each updateFilters call enables it for a non-empty resource path and disables it
 * again for a null or empty one. A new, non-null effect name replaces the last stage.
 */
package com.le.video.gles;

public final class VdPipeline extends GlPipeline {
    private String effectName;
    private GLFilter effectFilter;
    private GLFilter vdFilter = null;
    private String resourcePath = null;

    public VdPipeline(int texture, int inputwidth, int inputheight, int flags) {
        super(texture, inputwidth, inputheight, flags);

        pipeline = GLFilterBridge.createrenderpipeline();

        GLFilter inputfilter = new GLFilter("glInputFilter");
        inputfilter.setInt("tex0", inputTexture);
        inputfilter.setInt("input_width", inputWidth);
        inputfilter.setInt("input_height", inputHeight);
        inputfilter.setInt("frame_type", 3);
        addFilter(inputfilter);

        normalFilter = new GLFilter("GLNormalEffect");
        addFilter(normalFilter);

        // flag bit 2 enables the video decoration filter
        boolean isVideoDecorate = (this.flags & 2) != 0;
        if (isVideoDecorate) {
            vdFilter = new GLFilter("GLVdFilter");
            vdFilter.setInt("disabled", 1);
            addFilter(vdFilter);
        }

        effectName = "GLNormalEffect";
        effectFilter = new GLFilter(effectName);
        addFilter(effectFilter);

        inputfilter.connect(normalFilter);
        // The wiring mirrors the construction choice: without the flag, normal links straight to
        // the effect stage.
        if (isVideoDecorate) {
            normalFilter.connect(vdFilter);
            vdFilter.connect(effectFilter);
        } else {
            normalFilter.connect(effectFilter);
        }
    }

    @Override
    protected final void updateFilters(String effect, String secondEffect, float strength, int beautyLevel, String resPath) {
        updateFrame(beautyLevel);
        // Both checks guard the decoration filter, which is null when the flag was clear at
        // construction.
        if ((flags & 2) != 0 && vdFilter != null) {
            resourcePath = resPath;
            // The state is reset on every call, so omitting the path in a later call turns
            // decoration off again.
            if (resourcePath == null || resourcePath.isEmpty()) {
                vdFilter.setInt("disabled", 1);
            } else {
                vdFilter.setInt("disabled", 0);
                vdFilter.setString("resource_path", resourcePath);
            }
        }
        // A null or unchanged effect name keeps the current stage; only a new name builds and
        // swaps in a filter.
        if (effect != null && !effect.equals(effectName)) {
            GLFilter newEffect = new GLFilter(effect);
            replaceFilter(effectFilter.getHandle(), newEffect.getHandle());
            effectFilter = newEffect;
            effectName = effect;
        }
    }
}
