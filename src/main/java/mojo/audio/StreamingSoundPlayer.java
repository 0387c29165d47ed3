/*
 * Streams a decoded asset through a ring of four buffers shared between the frame thread and
 * SoundManager.streamsLoader. Three counters only grow. writeIndex counts buffers filled by
 * loadAsync, readIndex counts buffers handed to the voice, and voice.buffersConsumed counts
 * buffers played; count i uses slot i mod 4. update passes new buffers to the voice and asks the
 * loader for more, while lock2 keeps onFinished from releasing buffers or the decoder while
 * loadAsync decodes.
 */
package mojo.audio;

import mojo.AssetFile;
import mojo.GameApp;
import mojo.SignalLock;

public final class StreamingSoundPlayer extends SoundPlayer {
    private static final int STREAM_BUFFER_SIZE = 4096;
    private static final int STREAM_BUFFER_COUNT = 4;

    public final SoundBuffer[] buffers;
    public SoundDecoder decoder;
	public int readIndex;
	public int writeIndex;
	
	public final SignalLock lock2;
	/**
	 * Value of writeIndex when the decoder ran out; Integer.MAX_VALUE while more data may follow.
	 */
	public int endIndex;

	public StreamingSoundPlayer(int usage, AssetFile asset) {
		super(usage, asset);

		lock2 = new SignalLock();
		buffers = new SoundBuffer[STREAM_BUFFER_COUNT];
	}

	@Override
	public final void onFinished() {
		lock2.lock();
		flags = 0;

		if (voice != null) {
			voice.stop();
			SoundManager.releaseStreamVoice(voice);
			voice = null;
		}

		SoundManager.removePlayer(this);

		for (int i = 0; i < buffers.length; i++) {
			if (buffers[i] != null) {
				buffers[i].release();
				buffers[i] = null;
			}
		}

		if (decoder != null) {
			decoder.close();
			decoder = null;
		}
        lock2.unlock();
	}

	@Override
    public final boolean prepare() {
		if (voice != null) return true;
		
		decoder = new SoundDecoder();
		decoder.open(asset);

		final int format = decoder.format;
		final int frequency = decoder.frameCount;

		voice = SoundManager.acquireStreamVoice(usage, format, priority);
		if (voice == null) {
			decoder.close();
			return false;
		}

		for (int i = 0; i < STREAM_BUFFER_COUNT; i++) {
			final SoundBuffer buffer = SoundSystem.createBuffer(STREAM_BUFFER_SIZE, format, frequency);
			buffers[i] = buffer;
		}

		readIndex = 0;
		writeIndex = 0;
		endIndex = Integer.MAX_VALUE;
		dirty = 0;

		final float volume = computeVolume();
		voice.setGain(volume);

		// update runs nested here with the pending flags already cleared, so it only steps any
		// fade and enqueues the filled buffers.
		loadAsync();	// synchronously fill the first buffers
		update();		// schedule all buffers
		voice.start();	// starts the voice
		return true;
	}
	
	@Override
    public final boolean update() {
		if (!super.update()) return false;

		// Apply pending pitch, volume and panning changes
		if (dirty != 0) {
			final int state = dirty;
			dirty = 0;
			applyPending(state);
		}

		int readIndex = this.readIndex;
		final int writeIndex = this.writeIndex;

		// Enqueue any new buffers
		final int consumedIndex = voice.buffersConsumed;
		for (; readIndex < writeIndex; readIndex++) {
			final SoundBuffer buffer = buffers[readIndex % STREAM_BUFFER_COUNT];
			voice.enqueue(buffer);
		}

		this.readIndex = writeIndex;
		
		// All four slots hold unplayed data, so there is nothing to refill.
		if (writeIndex - consumedIndex == STREAM_BUFFER_COUNT) return true;


		final int endIndex = this.endIndex;
		if (endIndex < Integer.MAX_VALUE) {
			// Reached end of stream?
			if (consumedIndex == endIndex) {
				onFinished();
                if (hasAnyListener()) {
                    GameApp.postEvent(this, 1, null);
                }
				return false;
			}
			return true;
		}
		SoundManager.streamsLoader.enqueue(this);
		return true;
	}

	// fills the free buffers from the decoder
	@Override
    public final void loadAsync() {
		lock2.lock();

		if (voice == null || endIndex < Integer.MAX_VALUE) {
            lock2.unlock();
            return;
        }

		final int consumedIndex = voice.buffersConsumed;
		int writeIndex = this.writeIndex;

		// Example: writeIndex 6 with 3 consumed leaves 3 in flight, so one buffer is decoded into
		// slot 6 mod 4 = 2.
		final int count = STREAM_BUFFER_COUNT - (writeIndex - consumedIndex);
		for (int i = 0; i < count; i++) {
			final int index = writeIndex % STREAM_BUFFER_COUNT;
			final SoundBuffer buffer = buffers[index];

			final int bytesRead = decoder.decode(buffer, STREAM_BUFFER_SIZE);
			if (bytesRead <= 0) {
				// Looping rewinds and refills the same slot instead of ending the stream.
				if (!looping) {
					endIndex = writeIndex;
					break;
				}
				else {
					decoder.rewind();
					decoder.decode(buffer, STREAM_BUFFER_SIZE);
				}
			}
			writeIndex++;
		}

		this.writeIndex = writeIndex;

        lock2.unlock();
	}
}
