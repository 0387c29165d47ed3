/*
 * Plays short effects from a buffer that is decoded whole into memory, and keeps a static free
 * list that recycles playback instances. A loaded template effect hands out instances through
 * createInstance, which copy its settings and share its buffer. prepare gets a pooled voice from
 * SoundManager and starts it, and update tracks that voice each engine tick. onFinished releases
 * the voice and unlinks the player, and it returns the instance to the pool only once dispose has
 * marked it.
 */
package mojo.audio;

import mojo.AssetFile;
import mojo.SoundSource;

public final class EffectSound extends SoundPlayer
{

	/**
	 * Counts buffers queued on the voice through enqueueStream; update compares it with the
	 * voice's buffersConsumed.
	 */
	public int consumed;
	
	/**
	 * Created by loadAsync; instances take the template's reference, so one buffer serves every
	 * instance.
	 */
	public SoundBuffer buffer;

	// freelist
	public static EffectSound freeList;	

	/**
	 * Link to the next pooled instance; set only while the instance sits on freeList.
	 */
	public EffectSound nextFree;

	/**
	 * The template that created this instance; onFinished lowers its instanceCount when the
	 * instance goes back to the pool.
	 */
	public EffectSound owner;
	public int instanceCount;	
	
	/*-------------------------------
	
	EffectSound
	
	-------------------------------*/

	public EffectSound()
	{
		super();
	}

	public EffectSound( int usage, AssetFile asset )
	{
		super( usage, asset );
	}
	
	/*-------------------------------
	
	createInstance
	
	-------------------------------*/

	@Override
	public final SoundSource createInstance()
	{
		// The template counts each instance it hands out, whether pooled or new; onFinished of a
		// disposed instance lowers it again.
		this.instanceCount++;
		EffectSound instance = EffectSound.freeList;
	
		if( instance != null )
		{
			// Pops the head of the shared pool; nextFree is cleared so the instance holds no pool
			// link while in use.
			EffectSound.freeList = instance.nextFree;
			instance.nextFree = null;
		}
		else
		{
			instance = new EffectSound();
		}
		
		// A pooled instance keeps the state of its last run, so every playback and link field is
		// reset before reuse.
		instance.flags = 0;
		instance.dirty = 0;
		instance.voice = null;
		instance.owner = this;
		instance.instanceCount = 0;
		instance.consumed = 0;
		instance.volumeStep = 0;
		instance.currentVolume = 0;
		instance.targetVolume = 0;
		instance.linkNext = instance.linkPrev = null;
		
		// Settings are copied from the template at creation time; later changes to the template do
		// not reach live instances.
		instance.asset = this.asset;
		instance.buffer = this.buffer;
		instance.id = this.id;
		instance.usage = this.usage;
		instance.priority = this.priority;
		instance.pitch = this.pitch;
		instance.volume = this.volume;
		instance.panning = this.panning;
		instance.looping = this.looping;
	
		return instance;
	}

	/*-------------------------------
	
	dispose
	
	-------------------------------*/

	@Override
	public final void dispose()
	{
		// dispose flag
		this.flags |= 0x20;
	}

	/*-------------------------------
	
	enqueueStream
	
	-------------------------------*/

	@Override
	public final void enqueueStream( SoundSource sound, boolean loopForever )
	{
		// Queues the other sound's buffer behind whatever the voice is already playing. For
		// example, startVoice passes this instance itself in queued mode.
		EffectSound copy = ( EffectSound ) sound;
		this.voice.enqueue( copy.buffer );
		this.consumed++;
	}

	/*-------------------------------
	
	getInstanceCount
	
	-------------------------------*/

	@Override
	public final int getInstanceCount()
	{
		return this.instanceCount;
	}

	/*-------------------------------
	
	onFinished
	
	-------------------------------*/

	@Override
	public final void onFinished()
	{
		// Keeps only the dispose bit (0x20) and clears every other flag.
		this.flags &= 0x20;
	
		if( this.voice != null )
		{
			this.voice.stop();
			// Frees the voice's slot in the manager's bitmask so acquireEffectVoice can hand it
			// out again.
			SoundManager.releaseEffectVoice( this.voice );
			this.voice = null;
		}
		SoundManager.removePlayer( this );
		
		/* continue only when disposed */
		
		if( ( this.flags & 0x20 ) == 0 )
		{
			return;
		}
	
		/* return to the freelist */
	
		EffectSound owner = this.owner;	
		if( owner != null )
		{
			owner.instanceCount--;
		}
		// Pushes onto the head of the static pool, so the next createInstance reuses this object
		// first.
		this.nextFree = EffectSound.freeList;
		EffectSound.freeList = this;
	}

	/*-------------------------------
	
	prepare
	
	-------------------------------*/

	@Override
	public final boolean prepare()
	{
		// return when the buffer has not been loaded
	
		if( this.buffer == null )
		{
			return false;
		}
		
		// re-use voice when already acquired
	
		if( this.voice != null )
		{
			// A voice is already held, so pending changes are applied and playback restarts
			// instead of acquiring a second voice.
			this.flushDirty();
			return true;
		}

		// May take a voice from another player when every slot is busy. It returns null when no
		// voice can be taken, and prepare then reports failure.
		this.voice = SoundManager.acquireEffectVoice( this, this.priority );
		if( this.voice == null )
		{
			return false;
		}
		this.startVoice();

		return true;
	}

	/*-------------------------------
	
	update
	
	-------------------------------*/
	
	@Override
	public final boolean update()
	{
		if( !super.update() )
		{
			return false;
		}
		
		// voice has finished playing or has been stopped
		
		SoundVoice voice = this.voice;
		// The voice state was refreshed by SoundManager.updateVoices earlier in the same tick.
		if( voice.playing == false )
		{
			onFinished();
			return false;
		}

		// notify the client when the voice queue is almost empty
		
		int flags = this.flags;
		if( ( flags & 0x2 ) != 0 )
		{
			// In queued mode (flag 0x2), the event fires when fewer than two queued buffers remain
			// unplayed and flag 0x8 is clear. For example, consumed 5 and buffersConsumed 4 leaves
			// 1, which dispatches it.
			if( ( this.consumed - voice.buffersConsumed ) < 2 && ( flags & 0x8 ) == 0 )
			{
				dispatchEvent( 3, this );
			}
		}

		int mask = this.dirty;
		if( mask != 0 )
		{
			this.dirty = 0;
			applyPending( mask );
		}
		
	    return true;
	}

	/*-------------------------------
	
	LoadAsync
	
	Effect buffers are fully decoded into memory.
	This way there is no need for the decoder, buffers can be shared by multiple voices 
	
	-------------------------------*/

	@Override
	public final void loadAsync()
	{
		// fetch decoder

		SoundDecoder decoder = SoundManager.effectDecoder;
		        
		// setup decoder
		
		decoder.open( this.asset );
		
		// The buffer is sized to the decoder's full frame count so the whole asset is decoded in
		// one call. The decoder is one shared static object, so loads must not overlap.
		int format = decoder.format;
		int frames = decoder.frameCount;
		int sample = decoder.sampleRate;
		int total = frames;
		this.buffer = SoundSystem.createBuffer( total, format, sample );

		// load inMemory buffer
		
		decoder.decode( this.buffer, total );
	
		// release decoder
	
		decoder.close();
	}
	
	/*-------------------------------
	
	flushDirty
	
	-------------------------------*/
	
	public final void flushDirty()
	{
		int mask = this.dirty;
		if( mask != 0 )
		{
			this.dirty = 0;
			applyPending( mask );
		}
		
		// restart the voice
		
		this.voice.restart();
	}

	/*-------------------------------
	
	startVoice
	
	-------------------------------*/
	
	public final void startVoice()
	{
		// Every voice parameter is written directly here, which is why the dirty mask is cleared
		// instead of applied.
		float amplitude = computeVolume();
		float frequency = SoundSource.semitones2frequency( this.pitch );

		this.dirty = 0;
		this.voice.setGain( amplitude );
		this.voice.setPitch( frequency );
		this.voice.setPanning( this.panning );
		
		// This writes looping onto the shared buffer, so it holds for every instance using that
		// buffer.
		this.buffer.looping = this.looping;
		if( ( this.flags & 0x2 ) == 0 )
		{
			this.voice.setBuffer( this.buffer );		
		}
		else
		{
			// In queued mode the counter restarts at zero before the buffer is queued, matching
			// the voice's buffersConsumed, which start also resets to zero.
			this.consumed = 0;
			enqueueStream( this, false );
		}
		
		this.voice.start();
	}
}
