/*
 * Supplies a silent sound whose calls do nothing, and static helpers for the packed sample-format
 * codes. A format code packs the channel count minus one in bit 1 and the sample width in bit 0.
 * SoundBuffer, SoundVoice, SoundDecoder and SoundManager use these helpers to size buffers and
 * pick channel counts.
 */
package mojo.audio;

import mojo.SoundSource;

public class NullSound extends SoundSource
{
	
/**
 * Placeholder sound that plays nothing.
 */	

/*-------------------------------
	
	getChannels
	
-------------------------------*/
	
	public static int getChannels( int format )
	{
		// Bit 1 gives the channel count minus one. For example, FORMAT_STEREO16 (3) gives 2
		// channels.
		return ( format >> 1 ) + 1;
	}
	
/*-------------------------------
	
	getBytesPerChannel
	
-------------------------------*/
	
	public static int getBytesPerChannel( int format )
	{
		// Bit 0 selects 1 or 2 bytes per sample. FORMAT_MONO16 (1) gives 2 bytes.
		return ( format & 0x1 ) + 1;
	}
	
/*-------------------------------
	
	getStride
	
-------------------------------*/	
	
	public static int getStride( int format )
	{
		// Bytes per frame. For example, FORMAT_STEREO16 gives 2 × 2 = 4 bytes, and FORMAT_UNKNOWN
		// (-1) gives 0 channels and so a stride of 0.
		return NullSound.getChannels( format ) * NullSound.getBytesPerChannel( format );
	}
	
/*-------------------------------
	
	getFormat
	
-------------------------------*/
	
	public static int getFormat( int encoding, int channels )
	{
		if( encoding == NullSound.ENCODING_UBYTE || encoding == NullSound.ENCODING_SHORT )
		{
			// For example, ENCODING_SHORT with 2 channels gives (2-1)*2 + 1 = 3, which is
			// FORMAT_STEREO16. Any other encoding returns FORMAT_UNKNOWN.
			int format = ( channels - 1 ) * 2 + ( encoding == NullSound.ENCODING_UBYTE ? 0 : 1 );
			return format;
		}
		
		return NullSound.FORMAT_UNKNOWN;
	}
	
/*-------------------------------
	
	createInstance
	
-------------------------------*/
	
	@Override
	public SoundSource createInstance()
	{
		// No per-instance state exists, so the same object serves as every instance.
		return this;
	}
	
/*-------------------------------
	
	play
	
-------------------------------*/	
	
	@Override
	public void play( float attackTime, int attackCurve )
	{
		/* empty call */
	}	
	
/*-------------------------------
	
	stop
	
-------------------------------*/		
	
	@Override
	public void stop( float releaseTime, int releaseCurve )
	{
		/* empty call */
	}	
	
/*-------------------------------
	
	isPlaying
	
-------------------------------*/	

	@Override
	public boolean isPlaying()
	{
		return false;
	}
	
/*-------------------------------
	
	loadAsync
	
-------------------------------*/
	
	public void loadAsync()
	{
		/* empty call */
	}
		
/*-------------------------------
	
	fadeTo
	
-------------------------------*/
	
	@Override
	public void fadeTo( float value, int interval )
	{
		/* empty call */
	}

/*-------------------------------
	
	play
	
-------------------------------*/

	@Override
	public void play()
	{
		/* empty call */
	}

/*-------------------------------
	
	stop
	
-------------------------------*/

	@Override
	public void stop()
	{
		/* empty call */
	}
	
/*-------------------------------
	
	constants
	
-------------------------------*/

	public static final int ENCODING_UBYTE  = 1;	
	public static final int ENCODING_SHORT  = 2;
	
	public static final int FORMAT_UNKNOWN  = -1;
	public static final int FORMAT_MONO8    =  0;
	public static final int FORMAT_MONO16   =  1;
	public static final int FORMAT_STEREO8  =  2;
	public static final int FORMAT_STEREO16 =  3;
	
}
