/*
 * Reads image files through BitmapFactory in two passes: get_image_para fills width and height
 * from the header alone, so the caller can size an int buffer and hand it to set_buffer before
 * get_image_data copies the ARGB pixels in.
 */
package com.le.video.camcorder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class PngDecoder {

	private int width = 0;
	private int height = 0;
	private int[] buffer = null;
	
	public int get_width()
	{
		return width;
	}
	
	public int get_height()
	{
		return height;
	}
	
	public void set_buffer(int[] buf)
	{
		buffer = buf;
	}
	
	public void get_image_para(String filename)
	{
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);
		width = options.outWidth;
		height = options.outHeight;
	}
	
	public void get_image_data(String filename)
	{
		final Bitmap map = BitmapFactory.decodeFile(filename, null);
		width = map.getWidth();
		height = map.getHeight();
		// The buffer needs at least width times height ints, row stride width: a 4x3 image needs
		// 12.
		map.getPixels(buffer, 0, width, 0, 0, width, height);
	}
}
