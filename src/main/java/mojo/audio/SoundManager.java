/*
 * Coordinates audio playback through static state. It keeps a sentinel-bounded doubly linked list
 * of active players, a fixed pool of effect voices tracked by a bitmask, and loader threads for
 * effects and streams. startup builds the voices and threads and starts the engine loop. On each
 * tick, loopUpdate refreshes every voice, handles pending requests, then updates every linked
 * player. Players join the list through activatePlayer and leave through removePlayer. Effect
 * voices are taken through acquireEffectVoice, which can steal a busy voice by priority and age,
 * and are given back through releaseEffectVoice.
 */
package mojo.audio;

import mojo.AssetFile;
import mojo.EventListener;
import mojo.GameApp;
import mojo.SoundSource;
import mojo.TicketLock;

import proguard.annotation.Keep;

public class SoundManager
{

/**
 * Audio manager.
 * 
 * <p>Keeps a doubly linked list of active players, a pool of {@link SoundVoice voices} 
 * for effects and two loader threads, one for streams and one for effects.</p>
 * 
 * <p>Effects are fully decoded into {@link SoundBuffer buffers} by a shared 
 * {@link SoundDecoder decoder}.</p>
 * 
 * <p>The sound system runs on a separate update thread.</p>
 * 
 */
	
/*-------------------------------
	
	constants
	
-------------------------------*/
	
	public static final int EVENT_PRELOAD_COMPLETE = 1;
	
	public static final int EFFECTS_SAMPLE_RATE   = 22050;
	public static final int STREAMS_SAMPLE_RATE   = 44100;

	public static final int EFFECTS_SAMPLE_FORMAT = NullSound.FORMAT_MONO16;
	public static final int STREAMS_SAMPLE_FORMAT = NullSound.FORMAT_STEREO16;
		
	/** limit the voices for sequenced effects ( eliminates low priority voices when limit is reached ) */
	
	public static final int EFFECTS_VOICES_MAX = 32;	
	
	/** lowest volume in decibels for the UI volume setting **/
	
	private static final int UI_VOLUME_MIN = -40;	

	/** bitflags that encode a global request handled in the engine loop **/
	
	protected static final int REQUEST_PAUSE_MENU = (1 << 0);
	
/*-------------------------------
	
	fields
	
-------------------------------*/
	
	/* voice pool for sequenced effects */
	
	private static final SoundVoice[] effectVoices  = new SoundVoice[ SoundManager.EFFECTS_VOICES_MAX ];
	/**
	 * Slot i holds the player that owns effectVoices[i], so a stolen voice's previous player can
	 * be finished.
	 */
	private static final EffectSound[] effectPlayers = new EffectSound[ SoundManager.EFFECTS_VOICES_MAX ];

	/* a doubly linked list of active players for update */
	
	private static final SoundPlayer HEAD = new SoundPlayer(), TAIL = new SoundPlayer();

	/* active voices for sequenced effects and time for last update */
	
	private static int effectVoicesLimit;
	/**
	 * Bit i is set while effectVoices[i] is handed out. This is why the pool is capped at 32, the
	 * width of an int.
	 */
	private static int effectVoicesPlaying;
	private static int updateTime;
	
	/** pending requests */
	
	private static int pendingRequests;
	
	/** when set, music sounds are created as placeholders */
	
	public static boolean muteMusic;
	
	public static int memoryUsage;
		
	/** decoder and loader threads */

	static SoundDecoder effectDecoder;
	private static AudioLoader effectsLoader;
	static AudioLoader streamsLoader;

	/** Global volume. One value for each {@link SoundPlayer usage} type */
	
	static final float[] globalVolume	= new float[ 3 ];

	/** thread created for audio management **/
	
	private static final EngineLoop engineLoop	= new EngineLoop();
	private static final SoundManager engineInstance   = new SoundManager();
	
/*-------------------------------
	
	locks
	
-------------------------------*/

	private static final TicketLock spinlock = new TicketLock();

/*-------------------------------
	
	createSound2
	
-------------------------------*/
	
	public static NullSound createSound2( int usage, AssetFile asset )
	{
		// Usage 0 is music. Usage 1 effects are queued for background loading right away, and
		// every other usage gets a streaming player.
		if( SoundManager.muteMusic && usage == 0 )
		{
			return new NullSound();
		}
		
		if( usage == 1 )
		{
			EffectSound effect = new EffectSound( usage, asset );
			SoundManager.effectsLoader.enqueue( effect );
			return effect;
		}

		return new StreamingSoundPlayer( usage, asset );
	}
	
/*-------------------------------
	
	acquireEffectVoice
	
-------------------------------*/
	
	public static SoundVoice acquireEffectVoice( EffectSound sound, int priority )
	{
		int updateTime = SoundManager.updateTime;
		int voicesLimit = SoundManager.effectVoicesLimit;
	
		// Finds the lowest free slot. For example, playing bits 0b0111 invert to trailing zeros 3,
		// so slot 3 is used. A full mask gives 32, which exceeds any limit.
		int voiceIndex = Integer.numberOfTrailingZeros( ~SoundManager.effectVoicesPlaying );
		
		if( voiceIndex < voicesLimit )
		{
			SoundVoice voice = SoundManager.effectVoices[ voiceIndex ];	
			
			SoundManager.effectVoicesPlaying |= ( 1 << voiceIndex );
			
			voice.priority = priority;
			voice.startTime = updateTime;
			SoundManager.effectPlayers[ voiceIndex ] = sound;
			
			return voice;
		}
		
		// find a voice to steal
		
		SoundVoice previous = null;
		int maxPriority = -1, voiceIndexMax = -1;
		
		for( int i=0; i<voicesLimit; ++i ) 
		{
			SoundVoice voice = SoundManager.effectVoices[ i ];
			// Age in ticks since the voice was handed out. Only voices with an age above zero can
			// be stolen, so a voice taken in the current tick is kept.
			int update = updateTime - voice.startTime;
			
			// compute priority to allow reassignment 

			int value = ( 4 - voice.priority ) << 28 | ( update >> 4 );			
			if( value > maxPriority && update > 0 )
			{
				voiceIndexMax = i;
				maxPriority = value;
				previous = voice;
			}
		}
		
		if( maxPriority == -1 )
		{
			return null;
		}
		
		// steal an existing voice
		
		SoundManager.effectPlayers[ voiceIndexMax ].onFinished();
		SoundManager.effectVoicesPlaying |= ( 1 << voiceIndexMax );
		
		previous.priority = priority;
		previous.startTime = updateTime;
		SoundManager.effectPlayers[ voiceIndexMax ] = sound;
		
		return previous;
	}	

/*-------------------------------
	
	acquireStreamVoice
	
-------------------------------*/
	
	public static SoundVoice acquireStreamVoice( int usage, int format, int priority )
	{
		return SoundSystem.createVoice( usage, format, SoundManager.STREAMS_SAMPLE_RATE );
	}

/*-------------------------------
	
	activatePlayer
	
-------------------------------*/
	
	public static void activatePlayer( SoundPlayer player )
	{
		// A non-null link means the player is already listed, so a repeated call does nothing.
		if( player.linkNext != null )
		{
			return;
		}

		// @formatter:off
		
		SoundManager.spinlock.lock();
		
		// Inserts just before TAIL. TAIL.linkPrev.linkNext is TAIL itself, so new players are
		// updated last.
		player.linkNext = SoundManager.TAIL.linkPrev.linkNext;
		player.linkPrev = SoundManager.TAIL.linkPrev;
		player.linkPrev.linkNext = player;
		player.linkNext.linkPrev = player;
		
		SoundManager.spinlock.unlock();

		// @formatter:on
	}
	
/*-------------------------------
	
	computeUIVolume
	
-------------------------------*/
	
	public static float computeUIVolume( int volume )
	{
		// The 0 to 100 level maps linearly onto -40 to 0 decibels. For example, 50 gives -20 dB,
		// 100 gives 0 dB, and 0 is forced to silence.
		return volume == 0 ? 0.0f : SoundSource.decibels2amplitude( SoundManager.UI_VOLUME_MIN * ( 1.0f - volume / 100.0f  ) );
	}
	
/*-------------------------------
	
	engine & threads
	
-------------------------------*/	
	
	@Keep
	public static void create()
	{
		// Must run before any player is linked, because every list walk starts at HEAD.linkNext.
		SoundManager.HEAD.linkNext = SoundManager.TAIL;
		SoundManager.TAIL.linkPrev = SoundManager.HEAD;
		
		for( int i=0; i<SoundManager.globalVolume.length; ++i )
		{
			SoundManager.globalVolume[ i ] = 1.0f;
		}
	}
	
/*-------------------------------
	
	loopPause
	
-------------------------------*/
	
	public static void loopPause()
	{
		SoundPlayer tail = SoundManager.TAIL;

		for( SoundPlayer player = SoundManager.HEAD.linkNext; player != tail; player = player.linkNext )
		{
			if( player.voice != null ) player.voice.pause();
		}
	}
	
/*-------------------------------
	
	loopResume
	
-------------------------------*/
	
	public static void loopResume()
	{
		SoundPlayer tail = SoundManager.TAIL;

		for( SoundPlayer player = SoundManager.HEAD.linkNext; player != tail; player = player.linkNext )
		{
			if( player.voice != null ) player.voice.resume();
		}
	}	
	
/*-------------------------------
	
	loopUpdate
	
-------------------------------*/	
	
	public static void loopUpdate()
	{
		// update voices
		
		updateVoices();

		// Stamped after voices are updated and before players run, so voices acquired during this
		// tick carry this value.
		SoundManager.updateTime = GameApp.sdkLevel;
		
		// process pending requests
		
		if( SoundManager.pendingRequests != 0 )
		{
			SoundManager.pendingRequests = 0;

			SoundPlayer tail = SoundManager.TAIL;
			// next is saved first because stop may unlink the player.
			for( SoundPlayer player = SoundManager.HEAD.linkNext, next; player != tail; player = next )
			{
				next = player.linkNext;
				if( player.usage == 1 )
				{
					// fade out
					player.stop( -50, 360 );
				}
			}
		}

		// execute one update frame for all active sounds ( note: voices have been updated before )
		
		SoundPlayer tail = SoundManager.TAIL;
		for( SoundPlayer player = SoundManager.HEAD.linkNext, next; player != tail; )
		{
			next = player.linkNext;
			// update can unlink the player, and during a steal it can unlink another player too.
			player.update();
			
			// continue from the current link unless the player has been removed
			player = player.linkNext != null ? player.linkNext : next;
		}
	}

/*-------------------------------
	
	onLoaderCompleted
	
-------------------------------*/
	
	public static void onLoaderCompleted( EventListener listener )
	{
		if( listener != null )
		{
			listener.handleEvent( SoundManager.EVENT_PRELOAD_COMPLETE, SoundManager.engineInstance, true );
		}
	}

/*-------------------------------
	
	onPauseMenu
	
-------------------------------*/	
	
	public static void onPauseMenu()
	{
		SoundManager.pendingRequests |= SoundManager.REQUEST_PAUSE_MENU;
	}	
	
/*-------------------------------
	
	onPreloadComplete
	
-------------------------------*/	
	
	public static void onPreloadComplete( EventListener listener )
	{
		if( SoundManager.effectsLoader != null )
		{
			AudioLoader loader = SoundManager.effectsLoader;
			// The listener is handed over only while the loader is in state 1. In any other state
			// the listener is dropped. Without an effects loader the listener is called at once.
			if( loader.state == 1 )
			{
				loader.lock.lock();
				{
					loader.listener = listener;
				}
				loader.lock.signal();
				loader.lock.unlock();
			}
		}
		else 
		{
			onLoaderCompleted( listener );
		}
	}
		
/*-------------------------------
	
	pause
	
-------------------------------*/
	
	public static void pause()
	{
		SoundManager.engineLoop.requestPause();
	
		AudioLoader loader0, loader1;
	
		loader0 = SoundManager.streamsLoader;
		// Only loaders in state 1 are moved to state 2. resume moves them back.
		if( loader0.state == 1 )
		{
			loader0.setTargetState( 2 );
		}
		
		loader1 = SoundManager.effectsLoader;
		if( loader1.state == 1 )
		{
			loader1.setTargetState( 2 );
		}
	}
	
/*-------------------------------
	
	releaseEffectVoice
	
-------------------------------*/

	public static void releaseEffectVoice(SoundVoice voice){	
		int voiceIndex = voice.index;
		// Clears just this voice's bit. For example, index 3 gives mask ~0b1000.
		int voiceFlag = ~(1 << voiceIndex);
		
		SoundManager.effectVoicesPlaying &= voiceFlag;
		SoundManager.effectPlayers[voiceIndex] = null;
	}
	
/*-------------------------------
	
	releaseStreamVoice
	
-------------------------------*/
	
	public static void releaseStreamVoice(SoundVoice voice){
		voice.destroy();
	}
	
/*-------------------------------
	
	removePlayer
	
-------------------------------*/
	
	public static void removePlayer( SoundPlayer player )
	{
		// @formatter:off
		
		SoundManager.spinlock.lock();

		// The player must be linked, because both neighbours are dereferenced.
		player.linkPrev.linkNext = player.linkNext;
		player.linkNext.linkPrev = player.linkPrev;

		SoundManager.spinlock.unlock();
		
		// @formatter:on
		
		player.linkPrev = player.linkNext = null;
	}
	
/*-------------------------------
	
	resume
	
-------------------------------*/
	
	public static void resume()
	{		
		if( SoundManager.muteMusic )
		{
			SoundPlayer tail = SoundManager.TAIL;
			
			for( SoundPlayer player = SoundManager.HEAD.linkNext, next; player != tail; player = next )
			{
				next = player.linkNext;
	
				// stop music players	
				
				if( player.usage == 0 )
				{
					// next was saved beforehand because stop may unlink the player from the list.
					player.stop();
				}
			}		
		}	
		
		AudioLoader loader0, loader1;
		
		loader0 = SoundManager.streamsLoader;
		if( loader0.state == 2 )
		{
			// A loader with a listener waiting goes to state 3 rather than back to state 1.
			loader0.setTargetState( loader0.listener == null ? 1 : 3 );
		}
		
		loader1 = SoundManager.effectsLoader;
		if( loader1.state == 2 )
		{
			loader1.setTargetState( loader1.listener == null ? 1 : 3 );
		}

		SoundManager.engineLoop.requestResume();
	}
	
/*-------------------------------
	
	setEffectVolume
	
-------------------------------*/	
	
	public static void setEffectVolume( int level )
	{
		float value = SoundManager.computeUIVolume( level );
		SoundManager.globalVolume[ 1 ] = value;
		SoundManager.globalVolume[ 2 ] = value;
	
		SoundPlayer tail = SoundManager.TAIL;
		for( SoundPlayer player = SoundManager.HEAD.linkNext, next; player != tail; player = next )
		{
			next = player.linkNext;
			// The mask 6 selects usages 1 and 2, matching the two volume slots written above.
			if( ( ( 1 << player.usage ) & 6 ) != 0 )
			{
				player.markDirty();
			}
		}		
	}	
	
/*-------------------------------
	
	setMusicVolume
	
-------------------------------*/
	
	public static void setMusicVolume( int level )
	{
		float value = SoundManager.computeUIVolume( level );
		SoundManager.globalVolume[ 0 ] = value;
	
		SoundPlayer tail = SoundManager.TAIL;
		for( SoundPlayer player = SoundManager.HEAD.linkNext, next; player != tail; player = next )
		{
			next = player.linkNext;
			if( ( ( 1 << player.usage ) & 1 ) != 0 )
			{
				player.markDirty();
			}
		}
	}	
	
/*-------------------------------
	
	shutdown
	
-------------------------------*/	
	
	public static void shutdown()
	{
		SoundManager.engineLoop.requestDestroy();
		
		AudioLoader loader0, loader1;
		
		loader0 = SoundManager.streamsLoader;
		// Only loaders in state 1 or 2 are moved to state 4.
		if( loader0.state == 2 || loader0.state == 1 )
		{
			loader0.setTargetState( 4 );
		}
		
		loader1 = SoundManager.effectsLoader;
		if( loader1.state == 2 || loader1.state == 1 )
		{
			loader1.setTargetState( 4 );
		}
	}
	
/*-------------------------------
	
	startup
	
-------------------------------*/	
	
	@Keep
	public static void startup( int voicesLimit )
	{
		/* threads */
		
		SoundManager.streamsLoader = new AudioLoader();
		SoundManager.streamsLoader.setName( "audio_streams" );
		SoundManager.streamsLoader.setDaemon( true );
		SoundManager.streamsLoader.start();
		
		/* decoder */
		
		SoundManager.effectDecoder   = new SoundDecoder();

		/* voices for effects */
		
		voicesLimit = Math.min( voicesLimit, SoundManager.EFFECTS_VOICES_MAX );
		SoundManager.effectVoicesLimit = voicesLimit;
					
		/* voices for sequenced effects */
		
		for( int i = 0; i < voicesLimit; ++i )
		{
			SoundVoice voice = SoundSystem.createVoice( 1, SoundManager.EFFECTS_SAMPLE_FORMAT, SoundManager.EFFECTS_SAMPLE_RATE );
			// The index lets releaseEffectVoice find the voice's bit and slot.
			voice.index	= i;						
			SoundManager.effectVoices[ i ] = voice;
		}
		
		/* loader for effects */
		
		SoundManager.effectsLoader = new AudioLoader();
		SoundManager.effectsLoader.setName( "audio_effects" );
		SoundManager.effectsLoader.setDaemon( true );
		SoundManager.effectsLoader.start();				
	
		/* thread for engine update */
		
		int ups = GameApp.frameCount < 300 ? 30 : 60;
		
		SoundManager.engineLoop.updateRate = ups;
		// The update rate is set first because runLoop reads it only once at start.
		SoundManager.engineLoop.requestStart( "audio_engine", 5, false );		
	}

/*-------------------------------
	
	updateVoices
	
-------------------------------*/	
	
	public static void updateVoices()
	{		
		SoundPlayer tail = SoundManager.TAIL;
		for( SoundPlayer player = SoundManager.HEAD.linkNext, next; player != tail; player = next )
		{
			next = player.linkNext;
			if( player.voice != null ) player.voice.update();
		}
	}
}
