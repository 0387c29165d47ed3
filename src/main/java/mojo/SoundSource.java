/*
 * Abstract base for a playable sound that stores id, usage, priority, looping and the pitch,
 * panning and volume values. Changes to the last three are recorded as DIRTY_ bits in dirty for
 * subclasses to act on. Playing, fading and stopping are abstract, and the stream and instance
 * hooks default to doing nothing, returning null or returning 0. The EVENT_ constants are type
 * codes for the inherited event dispatch.
 */
package mojo;

public abstract class SoundSource extends EventDispatcher {

	static public final int EVENT_EOS = 1,
			EVENT_FADE_OUT = 2,
			EVENT_STREAM_PUMP = 3;

	static protected final int DIRTY_PANNING = 1 << 2;
	static protected final int DIRTY_PITCH = 1 << 0;
	static protected final int DIRTY_VOLUME = 1 << 1;

	static public final int
			PITCH_MAX = 24, // 24 semitones, a frequency factor of 4
			PITCH_MIN = -24, // -24 semitones, a frequency factor of 1/4
			PRIORITY_HIGH = 3,
			PRIORITY_HIGHEST = 4,
			PRIORITY_LOW = 1,
			PRIORITY_LOWEST = 0,
			PRIORITY_MEDIUM = 2,
			USAGE_AMBIENT = 2,
			USAGE_EFFECT = 1,
			USAGE_MUSIC = 0,
			VOLUME_MAX = +10,
			VOLUME_MIN = -80;

	/**
	 * Converts an amplitude ratio to decibels; non-positive ratios give -80.
	 */
	public static float amplitude2decibels(float ratio) {
		// For example, ratio 0.5 gives about -6.02; zero or a negative ratio gives -80, the same
		// as VOLUME_MIN.
		return (ratio > 0.0F) ? (float) (Math.log10(ratio)) * 20.0F : -80.0F;
	}

	/**
	 * Converts decibels to an amplitude ratio.
	 */
	public static float decibels2amplitude(float decibels) {
		// For example, -6 gives about 0.501 and VOLUME_MAX, 10, gives about 3.16.
		return (float) Math.pow(10.0, decibels / 20.0F);
	}

	/**
	 * Converts semitones to a frequency ratio.
	 */
	public static float semitones2frequency(float semitones) {
		// Twelve semitones give 2, and PITCH_MAX, 24, gives 4.
		return (float) Math.pow(2, semitones / 12.0F);
	}

	/**
	 * Holds the DIRTY_ bits; the setters below only ever set bits here.
	 */
	protected int dirty;

	protected int id;

	protected boolean looping;

	protected int priority = PRIORITY_MEDIUM;

	protected float pitch, panning, volume;

	public int usage;

	public SoundSource createInstance() {
		return null;
	}

	@Override
	public void dispose() {
	}

	public void enqueueStream(SoundSource source, boolean append) {
	}

	public abstract void fadeTo(float volume, int duration);

	public int getId() {
		return this.id;
	}

	public int getInstanceCount() {
		return 0;
	}

	public float getPanning() {
		return this.panning;
	}

	public float getPitch() {
		return this.pitch;
	}

	public int getPriority() {
		return priority;
	}

	public int getUsage() {
		return usage;
	}

	public float getVolume() {
		return this.volume;
	}

	public boolean isLooping() {
		return this.looping;
	}

	public abstract boolean isPlaying();

	public abstract void play();

	public abstract void play(float volume, int duration);

	public void playStream() {
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLooping(boolean loops) {
		// Unlike the other setters, this one does not touch dirty.
		this.looping = loops;
	}

	public void setPanning(float value) {
		// An unchanged value leaves dirty untouched, so it is not flagged for re-applying.
		if (this.panning == value) {
			return;
		}
		this.dirty |= DIRTY_PANNING;
		this.panning = value;
	}

	public void setPitch(float value) {
		if (this.pitch == value) {
			return;
		}
		this.dirty |= DIRTY_PITCH;
		this.pitch = value;
	}

	public void setPriority(int value) {
		// No check against the PRIORITY_ range is made.
		this.priority = value;
	}

	public void setVolume(float value) {
		if (this.volume == value) {
			return;
		}
		this.dirty |= DIRTY_VOLUME;
		this.volume = value;
	}

	public abstract void stop();

	public abstract void stop(float volume, int duration);
}
