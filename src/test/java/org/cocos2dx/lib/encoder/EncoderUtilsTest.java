package org.cocos2dx.lib.encoder;

import static org.junit.Assert.assertArrayEquals;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncoderUtilsTest {
	@Test
	public void rgbaIsConvertedToPlanarYuv420() {
		System.loadLibrary("filter");
		// 4x2: red, green, blue, white on the top row; the bottom row is black.
		byte[] rgba = new byte[4 * 2 * 4];
		int[][] top = {{255, 0, 0}, {0, 255, 0}, {0, 0, 255}, {255, 255, 255}};
		for (int i = 0; i < 4; i++) {
			for (int c = 0; c < 3; c++) {
				rgba[i * 4 + c] = (byte) top[i][c];
			}
		}
		ByteBuffer yuv = ByteBuffer.allocate(4 * 2 * 3 / 2);
		EncoderUtils.convertRgbaBuffers(ByteBuffer.wrap(rgba), yuv, 4, 2);
		// Y plane (8), then U and V, one sample per 2x2 block taken at its top-left pixel.
		assertArrayEquals(new byte[] {82, (byte) 144, 41, (byte) 235, 16, 16, 16, 16, 90, (byte) 240, (byte) 240, 110}, yuv.array());
	}
}
