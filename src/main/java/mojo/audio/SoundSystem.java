/*
 * Links SoundManager to the native AudioDevice backend, adding native start, pause, resume and
 * shutdown around the manager's own calls. It also creates buffers and voices and registers the
 * native methods of the voice, buffer and decoder classes.
 */
package mojo.audio;

import mojo.AssetFile;
import mojo.GameApp;
import mojo.SoundSource;

import proguard.annotation.KeepClassMembers;

@KeepClassMembers
public class SoundSystem extends SoundManager
{

/**
 * Native audio system backend.
 */
	
/*-------------------------------

	resume

-------------------------------*/

	public static void resume()
	{
		// The device resumes before players and loaders restart, which is the reverse of pause,
		// where the manager stops first.
		SoundSystem.Resume();
		SoundManager.resume();
	}
	
/*-------------------------------

	pause

-------------------------------*/
	
	public static void pause()
	{
		SoundManager.pause();
		SoundSystem.Pause();
	}
	
/*-------------------------------
	
	shutdown
	
-------------------------------*/
	
	public static void shutdown()
	{
		SoundManager.shutdown();
		SoundSystem.Shutdown();
	}
	
/*-------------------------------
	
	startup
	
-------------------------------*/
	
	public static void startup()
	{
		int voicesPlaying = 12;
		
		// The list sentinels and volumes are set up before the native device starts, and startup
		// then builds the voices on it.
		SoundManager.create();
			SoundSystem.Startup();
			// The effect voice count is 12, or 16 when GameApp.frameCount is at least 150.
			// SoundManager.startup still caps it at 32.
			if( GameApp.frameCount >= 150 )
			{
				voicesPlaying = 16;
			}		
		SoundManager.startup( voicesPlaying );
	}

/*-------------------------------
	
	createSound
	
-------------------------------*/
	
	public static SoundSource createSound( int usage, AssetFile asset )
	{
		return SoundManager.createSound2( usage, asset );
	}
	
/*-------------------------------
	
	createBuffer
	
-------------------------------*/
		
	public static SoundBuffer createBuffer( int frames, int sampleFormat, int sampleRate )
	{
		/* sampleRate is unused */
		
		SoundBuffer buffer = new SoundBuffer();
		// The buffer is sized by frames and format only. sampleRate is ignored.
		buffer.allocate( frames, sampleFormat );		

		return buffer;
	}
	
/*-------------------------------
	
	createVoice
	
-------------------------------*/
	
	public static SoundVoice createVoice( int usage, int format, int sampleRate )
	{
		SoundVoice voice = new SoundVoice();
		voice.create( usage, format, sampleRate );
		return voice;
	}
	
/*-------------------------------

	native methods
	
-------------------------------*/
	
	public static void RegisterNatives()
	{
		SoundVoice.RegisterNatives();
		SoundBuffer.RegisterNatives();
		SoundDecoder.RegisterNatives();
	}
	
	public static void Pause() { AudioDevice.pause(); }
	public static void Resume() { AudioDevice.resume(); }
	public static void Shutdown() { AudioDevice.shutdown(); }	
	public static void Startup() { AudioDevice.startup(); }
	
}
