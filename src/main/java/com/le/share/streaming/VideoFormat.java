/*
 * Mutable video encoding parameters (width, height, frame rate, bit rate), with a shared default,
 * field-by-field comparison, copying and a readable summary.
 */
package com.le.share.streaming;

public final class VideoFormat
{
	public static final VideoFormat DEFAULT = new VideoFormat( 176, 144, 20, 500000 );
	
	public int frameRate = 0;
	public int bitRate = 0;
	public int width = 0;
	public int height = 0;
	
	public VideoFormat()
	{
	}
	
	private VideoFormat( int width, int height, int frameRate, int bitRate )
	{
		this.frameRate = frameRate;
		this.bitRate = bitRate;
		
		this.width = width;
		this.height = height;
	}
	
	public final boolean matches( VideoFormat other )
	{
		if ( other == null )
			return false;
		
		// All four fields must be equal for true; a null argument gives false.
		return this.width == other.width &
		this.height == other.height &
		this.frameRate == other.frameRate &
		this.bitRate == other.bitRate;
	}
	
	public final VideoFormat copy()
	{
		return new VideoFormat( this.width, this.height, this.frameRate, this.bitRate );
	}

	@Override
	public final String toString()
	{
		// For example, DEFAULT prints "176x144 px, 20 fps, 500 kbps"; the bit rate is divided by
		// 1000 using integer division.
		return new StringBuilder( String.valueOf( this.width ) ).

			append( "x" ).
			append( this.height ).
			append( " px, " ).
			append( this.frameRate ).
			append( " fps, " ).
			append( this.bitRate / 1000 ).
			append( " kbps" ).
			
			toString();
	}

	@Override
	public final Object clone()
	{
		return copy();
	}
}
