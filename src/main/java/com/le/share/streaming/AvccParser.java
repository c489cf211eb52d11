/*
 * Pulls the H.264 sequence and picture parameter sets out of an avcC record in a file and exposes
 * them as Base64 strings and a profile-level hex string. The constructor must call findAvcC before
 * readParameterSets, because reading continues from the file position left just after the "avcC"
 * tag.
 */
package com.le.share.streaming;

import android.util.Base64;

import java.io.IOException;
import java.io.RandomAccessFile;

final class AvccParser
{
	private RandomAccessFile file;
    private byte[] scratch = new byte[ 4 ];
    private byte[] sps;
    private byte[] pps;
    private long   offset = 0;

    private int spsLength;
    private int ppsLength;
    
    public AvccParser( RandomAccessFile file, long offset )
    {
        this.file = file;
        this.offset = offset;

        findAvcC();
        readParameterSets();
    }

    /**
     * Joins SPS bytes 1 to 3 (profile, constraint flags, level), each masked to unsigned and
     * zero-padded to two hex digits. For example, 0x42, 0x00, 0x1f gives "42001f". The SPS must be
     * at least 4 bytes long.
     */
    public final String getProfileLevelHex()
    {
        StringBuilder builder = new StringBuilder();
        
        for ( int i = 1; i < 4; i++ )
        {
	        String part = Integer.toHexString( 0xFF & sps[ i ] );
	        builder.append( part.length() < 2 ? ( "0" + part ) : part );
        }
        
        return builder.toString();
    }

    public final String getPpsBase64()
    {
        return Base64.encodeToString( pps, 0, ppsLength, Base64.NO_WRAP );
    }

    public final String getSpsBase64()
    {
        return Base64.encodeToString( sps, 0, spsLength, Base64.NO_WRAP );
    }

    private boolean readParameterSets()
    {
        try
        {
            // Skips the version, profile, compatibility, level and length-size bytes, the SPS
            // count byte and the high byte of the 16-bit SPS length. Only the low byte is read, so
            // the length is 0 to 255.
            file.skipBytes( 7 );

            spsLength = file.readByte() & 0xff;
            sps = new byte[ spsLength ];
            
            file.read( sps, 0, sps.length );
            // Skips the PPS count byte and the high byte of the PPS length.
            file.skipBytes( 2 );

            ppsLength = file.readByte() & 0xff;
            pps = new byte[ ppsLength ];
            
            file.read( pps, 0, pps.length );
            
            return true;
        }
        catch ( IOException e )
        {
        }
        
        return false;
    }

    private boolean findAvcC()
    {
        try
        {
            // The scan starts 8 bytes past offset and reads one byte at a time until it finds 'a'
            // followed by "vcC", returning false at end of file.
            file.seek( offset + 8 );
            while ( true )
            {
                int value = file.read();
                // end of file reached without finding the box
                if ( value == -1 )
                    return false;
                if ( value == 'a' )
                {
                    file.read( scratch, 0, 3 );
                    if( scratch[ 0 ] == 'v' && scratch[ 1 ] == 'c' && scratch[ 2 ] == 'C' )
                        break;
                }
            }
            return true;
        }
        catch ( IOException e )
        {
        }
        
        return false;
    }
}
