/*
 * The fields are public and mutable, so copy() gives a holder its own instance. DEFAULT is one
 * shared object until setProfile replaces it.
 */
package com.le.share.streaming;

/**
 * Audio encoding profile: sampling rate in Hz and bit rate in bit/s.
 */
public final class Profile
{
	public static final Profile DEFAULT = new Profile( 8000, 32000 );
	
	public int sampleRate = 0;
	public int bitRate = 0;
	
	public Profile( int sampleRate, int bitRate )
	{
		this.sampleRate = sampleRate;
		this.bitRate = bitRate;
	}
	
	public final Profile copy()
	{
		return new Profile( this.sampleRate, this.bitRate );
	}
}
