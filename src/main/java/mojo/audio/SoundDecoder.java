/*
 * Wraps a native decoder handle that reads an audio asset and writes its frames into a
 * SoundBuffer. Call open first, which fills format, frameCount and sampleRate, then decode,
 * optionally rewind, and finally close.
 */
package mojo.audio;

import dalvik.annotation.optimization.FastNative;

import mojo.AssetFile;
import mojo.DataAssetFile;

public class SoundDecoder
{

/**
 * Native audio decoder.
 * <p>Decodes audio assets into {@link SoundBuffer sound buffers}. The native handle of the
 * asset pack is passed along with the asset file data when available.</p>
 * 
 */
	
/*-------------------------------
	
	fields
	
-------------------------------*/

	public long handle;
	
	/**
	 * Output array for the native open call. It receives the encoding, channel count, frame count
	 * and sample rate, in that order.
	 */
	public final int[] info;
	public int format, frameCount, sampleRate;
	
/*-------------------------------
	
	SoundDecoder
	
-------------------------------*/

	public SoundDecoder()
	{
		this.info = new int[ 4 ];
	}

/*-------------------------------
	
	decode
	
-------------------------------*/
	
	public final int decode( SoundBuffer buffer, int size )
	{
		// Returns -1 without decoding when the buffer holds fewer than size frames or its format
		// differs from the decoder's.
		return (buffer.frames >= size && buffer.format == this.format ) ? SoundDecoder.Decode( this.handle, buffer.handle, size ) : -1;
	}
	
/*-------------------------------
	
	rewind
	
-------------------------------*/
	
	public final void rewind()
	{
		SoundDecoder.Rewind( this.handle );
	}

/*-------------------------------
	
	close
	
-------------------------------*/
	
	public final void close()
	{
		// A zero handle means nothing is open, so repeated close calls do nothing.
		if( this.handle != 0 )
		{
			SoundDecoder.Close( this.handle );
			this.handle = 0;
		}
	
	}

/*-------------------------------
	
	open
	
-------------------------------*/
	
	public final void open( AssetFile asset )
	{
		// Assets without a pack pass a source handle of 0. The cast assumes every asset is a
		// DataAssetFile.
		long sourceHandle = ( ( DataAssetFile ) asset ).pack == null ? 0 : ( ( DataAssetFile ) asset ).pack.nativeHandle;
		this.handle = SoundDecoder.Open( this.info, sourceHandle, asset.folder, asset.basename, asset.suffix, asset.offset, asset.length, ( ( DataAssetFile ) asset ).layerCount );		
		// If the open fails and returns 0, format, frameCount and sampleRate keep their previous
		// values.
		if( this.handle != 0 )
		{
			int nn = this.info[ 0 ];
			int nc = this.info[ 1 ];
			this.frameCount = this.info[ 2 ];
			this.sampleRate = this.info[ 3 ];
			this.format = NullSound.getFormat( nn, nc );
		}
	}

/*-------------------------------
	
	native methods
	
-------------------------------*/
	
	public static native void RegisterNatives();	
	
	@FastNative
	private static int Decode( long decoder, long buffer, int size ) { return AudioDevice.decode( decoder, buffer, size ); }	
	
	@FastNative
	private static void Close( long decoder ) { AudioDevice.destroy( decoder ); }
	@FastNative
	private static void Rewind( long decoder ) { AudioDevice.rewind( decoder ); }
	
	/**
	 * Only the info array, the source handle, the offset and the length reach AudioDevice.open.
	 * The folder, name, suffix and layer count are accepted but not passed on.
	 */
	private static long Open( int[] stream, long source, String rootDirectory, String basename, String tmpCache, int layerOffset, int layerSlot, int layerCount ) { return AudioDevice.open( stream, source, layerOffset, layerSlot ); }
	private static native long OpenFile( int[] stream, String filepath );

}
