/*
 * Runs the audio engine on its own worker thread. It calls SoundManager.loopUpdate at a fixed rate
 * and forwards pause and resume requests to the manager's loopPause and loopResume.
 */
package mojo.audio;

import mojo.GameApp;
import mojo.Platform;
import mojo.ThreadedWorker;

import net.brinevio.flt.MainActivity;

public final class EngineLoop extends ThreadedWorker
{

/**
 * Audio engine loop.
 * 
 */	
	
/*-------------------------------
	
	fields
	
-------------------------------*/
	
	/** updates per second */
	
	public int updateRate = 30;
	
/*-------------------------------
	
	runLoop
	
-------------------------------*/
	
	@Override
	public final void runLoop()
	{
		long timeStamp;
		
		// signal that the loop is running
		
		notifyRunning();
		
		// Period in nanoseconds per update. For example, 30 updates gives 33,333,333 ns.
		long updateFreq = 1000000000 / this.updateRate;
		GameApp.frameTime = 720.0F / this.updateRate;
		
		// main loop
		
		while( super.running() )
		{
			MainActivity activity = Platform.activity;
			// The timestamp is taken before the update and passed with the period to sleepSync.
			timeStamp = System.nanoTime();
			SoundManager.loopUpdate();
			ThreadedWorker.sleepSync( timeStamp, updateFreq );
		}
	}

/*-------------------------------
	
	workDestroy
	
-------------------------------*/

	@Override
	public final void workDestroy(){ /* nothing to do */ }
	
/*-------------------------------
	
	workPause
	
-------------------------------*/
	
	@Override
	public final void workPause()
	{
		SoundManager.loopPause();
	}
	
/*-------------------------------
	
	workResume
	
-------------------------------*/	
	
	@Override
	public final void workResume()
	{
		SoundManager.loopResume();
	}
	
}
