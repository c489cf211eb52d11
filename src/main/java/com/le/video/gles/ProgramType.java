/*
 * TextureProgram picks its fragment shader from this value; only TEXTURE_EXT also binds the
 * external texture target, and all others use 2D.
 */
package com.le.video.gles;

/**
 * Texture types a TextureProgram can sample: a 2D texture, the camera's external (OES) texture, a
 * 2D texture through a 3x3 kernel, a 2D texture with a logo blended over it, and a 2D texture
 * drawn upside down (for glReadPixels, which starts at the bottom row).
 */
public enum ProgramType {
	TEXTURE_2D, TEXTURE_EXT, TEXTURE_2D_FILT, TEXTURE_2D_OVERLAY, TEXTURE_2D_UPDOWN_FLIP
}
