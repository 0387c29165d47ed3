/*
 * Wraps a native audio buffer handle together with its frame count, format and looping flag.
 * SoundSystem.createBuffer allocates it, SoundDecoder fills it, and SoundVoice plays or queues it.
 */
package mojo.audio;

import dalvik.annotation.optimization.FastNative;

class SoundBuffer
{

/**
 * Native implementation for audio buffers.
 */

/*-------------------------------
	
	fields
	
-------------------------------*/

	public long handle;
	
	public int frames;
	public int format;
	public boolean looping;
	
/*-------------------------------
	
	audio buffer
	
-------------------------------*/

	public final void allocate( int frameCount, int frameFormat )
	{
		this.frames = frameCount;
		this.format = frameFormat;
		// The native size is frameCount frames of getStride bytes each. For example, 1000 frames
		// of FORMAT_MONO16 gives 1000 two-byte frames.
		this.handle = SoundBuffer.Create( frameCount, NullSound.getStride( frameFormat ) );
	}

	public final void release()
	{
		SoundBuffer.Destroy( this.handle );
		// The handle is set to -1 after destruction.
		this.handle = -1;
	}
	
	
/*-------------------------------

	native methods
	
-------------------------------*/
	
	public static native void RegisterNatives();	
	
	@FastNative
	private static long Create( int frameCount, int frameSize ) { return AudioDevice.createBuffer( frameCount, frameSize ); }
	@FastNative
	private static void Destroy( long buffer ) { AudioDevice.destroy( buffer ); }	
	
}
