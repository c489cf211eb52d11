/*
 * Builds a fixed GL filter chain that passes the input texture through normal, lighten, contrast,
 * multi-beauty and a swappable effect stage. The level setters only store values, and
 * updateFilters pushes all four stored levels into their filters on every call. When a different
 * effect name arrives, updateFilters also replaces the last stage.
 */
package com.le.video.gles;

public final class BeautyPipeline extends GlPipeline {
	private String effectName;
	private GLFilter effectFilter;
	private GLFilter lightenFilter;
	private GLFilter contrastFilter;
	private GLFilter beautyFilter;
	private int lightenLevel = 0;
	private int contrastLevel = 0;
	private int slimmingLevel = 0;
	private int slimmingDirection = 0;

	public BeautyPipeline(int texture, int inputwidth, int inputheight, int flags) {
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

		lightenFilter = new GLFilter("GLLiveLightenEffect");
		addFilter(lightenFilter);
		contrastFilter = new GLFilter("GLLiveContrastEffect");
		addFilter(contrastFilter);
		beautyFilter = new GLFilter("GLMultiBeautyFilter");
		addFilter(beautyFilter);
		effectName = "GLNormalEffect";
		effectFilter = new GLFilter(effectName);
		addFilter(effectFilter);

		// Links follow the order the filters were added, so the effect stage stays last and
		// receives the multi-beauty output.
		inputfilter.connect(normalFilter);
		normalFilter.connect(lightenFilter);
		lightenFilter.connect(contrastFilter);
		contrastFilter.connect(beautyFilter);
		beautyFilter.connect(effectFilter);
	}

	@Override
	protected final void updateFilters(String effect, String secondEffect, float strength, int beautyLevel, String resPath) {
		updateFrame(beautyLevel);
		// Values are re-sent on every call, so a level stored by a setter takes effect at the next
		// updateFilters call rather than at once.
		lightenFilter.setInt("percentage", lightenLevel);
		contrastFilter.setInt("percentage", contrastLevel);
		beautyFilter.setInt("slimming_level", slimmingLevel);
		beautyFilter.setInt("slimming_direction", slimmingDirection);
		// A null effect keeps the current stage, and a matching name skips rebuilding, so a new
		// GLFilter is made only when the name actually changes.
		if (effect != null && !effect.equals(effectName)) {
			GLFilter newEffect = new GLFilter(effect);
			replaceFilter(effectFilter.getHandle(), newEffect.getHandle());
			// The field and name are updated after the swap so the next call compares against the
			// effect now in the chain.
			effectFilter = newEffect;
			effectName = effect;
		}
	}

	@Override
	public final void setLightenLevel(int level) {
		lightenLevel = level;
	}

	@Override
	public final void resetContrastLevel() {
		contrastLevel = 0;
	}

	@Override
	public final void resetSlimmingLevel() {
		slimmingLevel = 0;
	}

	@Override
	public final void resetSlimmingDirection() {
		slimmingDirection = 0;
	}
}
