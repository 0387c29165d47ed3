/*
 * Play, fade and stop requests from any thread are queued as pending bits under a TicketLock and
 * applied in update, which also steps a running fade each frame. currentVolume is a decibel offset
 * added to volume; the sum is turned into an amplitude and scaled by the per-usage global volume.
 * A fade moves currentVolume toward targetVolume by volumeStep times GameApp.frameTime, and
 * reaching the target during a fade-out ends playback and notifies listeners. update returns false
 * once the player has finished.
 */
package mojo.audio;

import mojo.AssetFile;
import mojo.GameApp;
import mojo.SoundSource;
import mojo.TicketLock;

import util.MathUtil;

public class SoundPlayer extends NullSound {
	public final TicketLock lock;
	/**
	 * PENDING bits set by the request methods and cleared all at once by update; pendingVolume and
	 * pendingFade hold the values those requests carry.
	 */
	public int pendingFlags;
	public float pendingVolume;
	public float pendingFade;

	public float targetVolume;
	public float currentVolume;
	public float volumeStep;
	public int fadeDuration;
	
	public int flags;
	
	public SoundPlayer linkPrev;
	public SoundPlayer linkNext;
	
	/*
	 * sound instance
	 */
	public SoundVoice voice;

	public AssetFile asset;

	public SoundPlayer() {
		lock = new TicketLock();
	}

	public SoundPlayer(int usage, AssetFile asset) {
		this.lock = new TicketLock();
		this.usage = usage;
		this.asset = asset;
	}

	/*
	 * SoundSource
	 */
	
	@Override
	public SoundSource createInstance() {
		return null;
	}
	
	// applies pending requests and steps any running fade
	public boolean update() {
		if (pendingFlags != 0) {
			lock.lock();
			// Values are copied and pendingFlags cleared under the lock, so a request made during
			// the rest of update is kept for the next call.
			int pending = pendingFlags;
			final float fadeTo = pendingFade;
			final float initialVolume = pendingVolume;
			final int fadeDuration = this.fadeDuration;
			
			pendingFlags = 0;
			lock.unlock();
			
			// A stop request overrides everything queued with it.
			if ((pending & PENDING_STOP) != 0) {
				onFinished();
				return false;
			}
			
			if ((pending & PENDING_PLAY) != 0) {
				flags |= STATE_PLAYING;
				volumeStep = 0;
				currentVolume = 0;
				targetVolume = 0;
				
				// For play(-30, 1000): currentVolume starts at -30, target 0, volumeStep 0.03 per
				// frame-time unit. The FADE bit is then cleared so the plain-fade branch below
				// does not recompute the step.
				if ((pending & PENDING_FADE) != 0) {
					pending &= ~PENDING_FADE;
					currentVolume = initialVolume;
					flags |= STATE_FADINGIN;

					targetVolume = fadeTo;
					volumeStep = Math.abs(fadeTo - initialVolume) / fadeDuration;
				}
				
				// The base prepare returns false, so playing a plain SoundPlayer finishes at once;
				// subclasses set up the voice here.
				if (!prepare()) {
					onFinished();
					return false;
				}
			}
			
			// A fade-out wins over a fade queued with it and starts from the current volume.
			if ((pending & PENDING_STOPFADE) != 0) {
				flags &= ~STATE_FADINGIN;
				flags |= STATE_FADINGOUT;

				final float delta = fadeTo - currentVolume;
				volumeStep = Math.abs(delta) / fadeDuration;
				targetVolume = fadeTo;
			}
			else if ((pending & PENDING_FADE) != 0) {
				// A zero or negative duration jumps straight to the target; stepVolume then finds
				// it reached and clears the fade-in flag.
				if (fadeDuration <= 0) {
					flags |= STATE_FADINGIN;
					volumeStep = 0;
					currentVolume = fadeTo;
					targetVolume = fadeTo;
				}
				else {
					flags |= STATE_FADINGIN;
					
					targetVolume = fadeTo;
					volumeStep = Math.abs(fadeTo - currentVolume) / fadeDuration;
				}
			}
		}
		
		// With no fade running the player stays active; otherwise stepVolume decides.
		return (flags & (STATE_FADINGOUT | STATE_FADINGIN)) == 0 || stepVolume();
	}	
	
	public boolean prepare() {
		return false;
	}

	// queues playback
	@Override
	public final void play() {
		// STATE_PLAYING is set at once so stop and fadeTo accept requests before update has run.
		flags |= STATE_PLAYING;
		lock.lock();
		pendingFlags |= PENDING_PLAY;
		lock.unlock();
		
		SoundManager.activatePlayer(this);
	}

	// queues stream playback
	@Override
	public final void playStream()	{
		flags |= STATE_PLAYING|STATE_OPENSTREAM;
		lock.lock();
		pendingFlags |= PENDING_PLAY;
		lock.unlock();
		
		SoundManager.activatePlayer(this);
	}

	@Override
    public final void play(float fromVolume, int fadeInDuration) {
		flags |= STATE_PLAYING;
		lock.lock();
		
		pendingVolume = fromVolume;
		// The fade-in always ends at a 0 offset, the player's own volume.
		pendingFade = 0;
		fadeDuration = fadeInDuration;
		
		pendingFlags |= PENDING_PLAY | PENDING_FADE;
		lock.unlock();
		
		SoundManager.activatePlayer(this);
	}

	// queues fade out and stop request
	@Override
	public final void stop(float fadeToVolume, int fadeOutDuration) {
		// Ignored unless playing; flags is read without the lock.
		if ((flags & STATE_PLAYING) == 0) return;
		
		lock.lock();
		
		pendingFade = fadeToVolume;
		fadeDuration = fadeOutDuration;
		
		pendingFlags |= PENDING_STOPFADE;
		lock.unlock();
	}
	
	// queues fade request
	@Override
	public final void fadeTo(float toVolume, int fadeInDuration) {
		if ((flags & STATE_PLAYING) == 0) return;
		
		lock.lock();
		
		pendingFade = toVolume;
		fadeDuration = fadeInDuration;
		
		pendingFlags |= PENDING_FADE;
		lock.unlock();
	}
	
	// queues stop request
	@Override
    public final void stop() {
		if ((flags & STATE_PLAYING) == 0) return;
		
		lock.lock();
		pendingFlags |= PENDING_STOP;
		lock.unlock();
	}
	
	public void onFinished() {
	}

	public final void applyPending(int dirty) {
		if ((dirty & DIRTY_PITCH) != 0) {
			final float pitch = SoundSource.semitones2frequency(super.pitch);
			voice.setPitch(pitch);
		}

		if ((dirty & DIRTY_VOLUME) != 0) {
			float volume = computeVolume();
			voice.setGain(volume);
		}

		if ((dirty & DIRTY_PANNING) != 0) {
			voice.setPanning(super.panning);
		}
	}

	public final float computeVolume() {
		final float globalVolume = SoundManager.globalVolume[usage];
		// Example: volume -6 with currentVolume -10 gives the amplitude of -16 dB times the
		// usage's global volume.
		return SoundSource.decibels2amplitude(volume + currentVolume) * globalVolume;
	}

	public final void markDirty() {
		// Makes the next update of a subclass that applies dirty bits send the gain again.
		dirty |= DIRTY_VOLUME;
	}

	@Override
    public final boolean isPlaying() {
		return (flags & STATE_PLAYING) != 0;
	}

	// moves the volume towards the fade target by the elapsed frame time
	public final boolean stepVolume() {
		final float elapsed = GameApp.frameTime;
		final float delta = targetVolume - currentVolume;
		// The change is clamped to the step so the volume lands exactly on the target: from -30
		// with a step of 0.48 the next value is -29.52, and from -0.2 it becomes 0.
		final float step = elapsed * volumeStep;
		currentVolume += MathUtil.clamp(delta, -step, step);

		if (currentVolume == targetVolume) {
			if ((flags & STATE_FADINGOUT) != 0) {
				flags &= ~(STATE_FADINGOUT | STATE_FADINGIN | STATE_PLAYING);
				onFinished();
				
				if (hasAnyListener()) {
					GameApp.postEvent(this, 2, null);
				}
				return false;
			}
			else flags &= ~(STATE_FADINGIN);
		}

		// The gain is sent here, so the volume-dirty bit is cleared so that it is not sent twice.
		dirty &= ~DIRTY_VOLUME;

		float volume = computeVolume();
		voice.setGain(volume);
		return true;
	}
	
	private static final int PENDING_PLAY = 1 << 0;
	private static final int PENDING_STOP = 1 << 1;
	private static final int PENDING_FADE = 1 << 2;
	private static final int PENDING_STOPFADE = 1 << 3;

	private static final int STATE_PLAYING = 1 << 0;
	private static final int STATE_OPENSTREAM = 1 << 1;
	private static final int STATE_FADINGIN = 1 << 2;
	private static final int STATE_FADINGOUT = 1 << 3;

	private static final int DIRTY_PITCH = 1 << 0;
	private static final int DIRTY_VOLUME = 1 << 1;
	private static final int DIRTY_PANNING = 1 << 2;
}
