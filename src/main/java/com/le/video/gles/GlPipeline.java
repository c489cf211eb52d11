/*
 * Base of the effect chains that GLFilterBridge drives. It keeps the native pipeline handle, the
 * input texture and its size, and a flags word. It also wraps the bridge's addfilter,
 * replacefilter and updateframe natives for subclasses. pipeline holds 0 until a subclass assigns
 * it, and every helper passes it to the native side as is.
 */
package com.le.video.gles;

/**
 * A chain of native effect filters reading one input texture. Subclasses build the chain and
 * push their settings in updateFilters; the level setters do nothing unless a subclass has
 * such a level.
 */
public abstract class GlPipeline {
	protected long pipeline;
	protected int inputTexture;
	protected int inputWidth;
	protected int inputHeight;
	protected int flags;
	protected GLFilter normalFilter;

	public GlPipeline(int texture, int width, int height, int flags) {
		this.inputTexture = texture;
		this.inputWidth = width;
		this.inputHeight = height;
		this.flags = flags;
	}

	/**
	 * Only the filter's native handle is passed on; a filter built from a TextureProgram has
	 * handle 0.
	 */
	protected final void addFilter(GLFilter filter) {
		GLFilterBridge.addfilter(pipeline, filter.getHandle());
	}

	/**
	 * Puts newFilter where oldFilter was, keeping its links; oldFilter is freed.
	 */
	protected final void replaceFilter(long oldFilter, long newFilter) {
		GLFilterBridge.replacefilter(pipeline, oldFilter, newFilter);
	}

	protected final void updateFrame(int value) {
		GLFilterBridge.updateframe(pipeline, value);
	}

	protected abstract void updateFilters(String effect, String secondEffect, float strength, int beautyLevel, String resPath);

	public void setLightenLevel(int level) {
	}

	public void resetContrastLevel() {
	}

	public void resetSlimmingLevel() {
	}

	public void resetSlimmingDirection() {
	}
}
