/*
 * Wraps a native voice handle with cached gain, pitch, panning and play state. The setters skip
 * native calls when the value is unchanged, and start, stop, pause, resume and restart are guarded
 * by the started flag. update unpacks the native status word into playing and buffersConsumed,
 * which EffectSound and SoundManager read each tick.
 */
package mojo.audio;

import dalvik.annotation.optimization.FastNative;

class SoundVoice
{

/*-------------------------------

	native methods
	
-------------------------------*/
	
	public static native void RegisterNatives();

	@FastNative
	private static long Create( int usage, int channels, int sampleRate ) { return AudioDevice.createVoice( usage, channels, sampleRate ); }
	@FastNative
	private static void Destroy( long voice ) { AudioDevice.destroy( voice ); }

	@dalvik.annotation.optimization.FastNative
	private static void Buffer( long voice, long buffer, boolean looping ) { AudioDevice.setBuffer( voice, buffer, looping ); }
	@FastNative
	private static void Enqueue( long voice, long buffer ) { AudioDevice.enqueue( voice, buffer ); }

	@FastNative
	private static void Start( long voice ) { AudioDevice.start( voice ); }
	@FastNative
	private static void Stop( long voice ) { AudioDevice.stop( voice ); }    
	@FastNative
	private static void Pause( long voice ) { AudioDevice.pause( voice ); }
	@FastNative
	private static void Resume( long voice ) { AudioDevice.resume( voice ); }

	@FastNative
	private static void Gain( long voice, float value ) { AudioDevice.gain( voice, value ); }	
	@FastNative
	private static void Pitch( long voice, float value ) { AudioDevice.pitch( voice, value ); }	
	@FastNative
	private static void Panning( long voice, float value ) { AudioDevice.panning( voice, value ); }
	
	@FastNative
	private static void Restart( long voice ) { AudioDevice.restart( voice ); }
	@FastNative
	private static void ExitLoop( long voice ) { AudioDevice.exitLoop( voice ); }	
    @FastNative
    private static int Update( long voice ) { return AudioDevice.update( voice ); }	
        	        
/*-------------------------------
	
	fields
	
-------------------------------*/	
	
	public long handle;
	
	/**
	 * Refreshed by update each tick. It can turn false while started is still true.
	 */
	public boolean playing;
	public boolean started;	
	
	/**
	 * Cached last values. A first setGain(1.0f) or setPitch(1.0f) makes no native call.
	 */
	public float gain = 1.0f, pitch = 1.0f, panning;
	
	/**
	 * Slot in SoundManager's effect pool and bitmask. It is set only for pooled effect voices.
	 */
	public int index;
	/**
	 * Priority and startTime are written by acquireEffectVoice and read when choosing a voice to
	 * steal.
	 */
	public int priority;
	/**
	 * Count of queued buffers played. It is reset to zero by start and stop.
	 */
	public int buffersConsumed;
	public int startTime;
	
/*-------------------------------
	
	SoundVoice
	
-------------------------------*/	

	public SoundVoice()
	{
	}
	
/*-------------------------------

	setBuffer

-------------------------------*/
	
	public final void setBuffer( SoundBuffer buffer )
	{
		// The looping flag is read from the buffer at this moment, so it must be set before this
		// call.
		SoundVoice.Buffer( this.handle, buffer.handle, buffer.looping );
	}
	
/*-------------------------------

	create
	
-------------------------------*/	
	
	public final void create( int usage, int sampleFormat, int sampleRate )
	{
		int channels = NullSound.getChannels( sampleFormat );
		// Only the channel count derived from the format reaches the native voice. For example,
		// FORMAT_MONO16 gives 1 channel.
		this.handle = SoundVoice.Create( usage, channels, sampleRate );
	}
	
/*-------------------------------

	destroy
	
-------------------------------*/
	
	public final void destroy()
	{
		SoundVoice.Destroy( this.handle );
		this.handle = -1;
	}
	
/*-------------------------------

	enqueue
	
-------------------------------*/
	
	public final void enqueue( SoundBuffer buffer )
	{
		SoundVoice.Enqueue( this.handle, buffer.handle );
	}

/*-------------------------------

	pause
	
-------------------------------*/
	
	public final void pause()
	{
		// A voice that was never started or was stopped ignores pause, as it does restart and
		// resume below.
		if( !this.started )
		{
			return;
		}
		SoundVoice.Pause( this.handle );
	}
	
/*-------------------------------
	
	restart

-------------------------------*/
	
	public final void restart()
	{
		if( !this.started )
		{
			return;
		}		
		SoundVoice.Restart( this.handle );
	}
	
/*-------------------------------
	
	resume
	
-------------------------------*/
	
	public final void resume()
	{
		if( !this.started )
		{
			return;
		}		
		SoundVoice.Resume( this.handle );
	}
	
/*-------------------------------
	
	setGain
	
-------------------------------*/	
	
	public final void setGain( float value )
	{
		if( this.gain == value )
		{
			return;
		}
		this.gain = value;
		SoundVoice.Gain( this.handle, value );
	}
	
/*-------------------------------
	
	setPitch
	
-------------------------------*/	
	
	public final void setPitch( float value )
	{
		if( this.pitch == value )
		{
			return;
		}		
		this.pitch = value;
		SoundVoice.Pitch( this.handle, value );
	}
	
/*-------------------------------
	
	setPanning
	
-------------------------------*/	
	
	public final void setPanning( float value )
	{
		if( this.panning == value )
		{
			return;
		}
		this.panning = value;
		SoundVoice.Panning( this.handle, value );
	}	
	
/*-------------------------------
	
	start
	
-------------------------------*/	
	
	public final void start()
	{
		// A second start while started does nothing, so the consumed count is not reset mid-play.
		if( this.started )
		{
			return;
		}
		
		this.started = true;
		this.playing = true;
		this.buffersConsumed = 0;
		SoundVoice.Start( this.handle );
	}
	
/*-------------------------------
	
	stop
	
-------------------------------*/	
	
	public final void stop()
	{
		if( !this.started )
		{
			return;
		}
		
		this.started = false;
		this.playing = false;
		this.buffersConsumed = 0;
		SoundVoice.Stop( this.handle );
	}
	
/*-------------------------------
	
	update
	
-------------------------------*/	
	
	public final void update()
	{
		int value = SoundVoice.Update( this.handle );
		// Bit 31 carries the playing state and the low 31 bits carry the consumed buffer count.
		// For example, 0x80000003 means playing with 3 buffers consumed.
		this.playing = ( value & 0x80000000 ) != 0;
		this.buffersConsumed = value & 0x7FFFFFFF;
	}

/*-------------------------------
	
	toString
	
-------------------------------*/
	
	@Override
	public final String toString()
	{
		return "<" + "Voice" + " id=" + this.index + " sid=" + this.handle + " started=" + this.started + " playing=" + this.playing + " buffersConsumed=" + this.buffersConsumed + ">";
	}
}
