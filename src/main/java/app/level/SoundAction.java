package app.level;

import app.game2.ScreenEffect;

import math.Affine2;

import mojo.AssetFile;
import mojo.Assets;
import mojo.ByteReader;
import mojo.Platform;
import mojo.SoundSource;
import mojo.audio.SoundSystem;

import net.brinevio.flt.MainActivity;

import game.entity.GameWorld2;

// Kind 0 starts or stops a looping sound in the world; other kinds forward
// volume and sound changes to ScreenEffect.
public final class SoundAction extends Instruction {

    public final int kind;
    public int soundId = -1;     // sound asset id, or -1 to use soundHandle
    public int soundHandle = -1; // id of a playing sound, or -1 to use soundId
    public int volume = Integer.MAX_VALUE; // volume, or Integer.MAX_VALUE to leave it unchanged

    public SoundAction(int kind) {
        this.kind = kind;
        if (kind != 1) {
            this.soundId = -1;
            this.soundHandle = -1;
        }
    }

    @Override
    public final void readFrom(ByteReader reader) {
        int mask;
        switch (this.kind) {
        case 0:
            // Bit 0 says a sound id follows and bit 1 a handle. For kind 0 the volume byte is
            // always read after them.
            mask = (reader.readBits(2) << 1) >> 1;
            if ((mask & 1) != 0) {
                this.soundId = reader.readShort();
            }
            if (((mask >> 1) & 1) != 0) {
                this.soundHandle = reader.readShort();
            }
            this.volume = reader.readByte();
            return;
        default:
            // Same layout as kind 0, but the volume is read only when bit 2 is set. Otherwise it
            // stays Integer.MAX_VALUE, which apply treats as "leave volume unchanged".
            mask = (reader.readBits(3) << 1) >> 1;
            if ((mask & 1) != 0) {
                this.soundId = reader.readShort();
            }
            if (((mask >> 1) & 1) != 0) {
                this.soundHandle = reader.readShort();
            }
            if ((((mask >> 1) >> 1) & 1) != 0) {
                this.volume = reader.readByte();
            }
            return;
        }
    }

    @Override
    public final void apply(Object action, Affine2 state) {
        switch (this.kind) {
        case 0: {
            GameWorld2 world = GameWorld2.instance;
            int id = -1;
            // With no sound id this is a stop. The handle is compared with getId(), which was set
            // from soundId when the sound started, so the handle must equal that asset id.
            if (this.soundId == -1) {
                // Find, stop and remove the looping sound with the given id.
                int handle = this.soundHandle;
                for (int slot = 0; slot < world.channelCount; slot++) {
                    if (world.channels[slot].getId() == handle) {
                        id = slot;
                        break;
                    }
                }
                if (id == -1) {
                    return;
                }
                // Swap-remove: channelCount drops first, so it then indexes the last live slot,
                // which moves into the freed one. Slot order is not preserved.
                world.channels[id].stop(-30.0F, 720);
                world.channelCount--;
                world.channels[id] = world.channels[world.channelCount];
                return;
            }
            int vol = this.volume;
            // At most four looping sounds exist at once; a fifth start is dropped silently.
            if (world.channelCount == 4) {
                return;
            }
            // Already playing with this id?
            int slot = 0;
            while (true) {
                if (slot >= world.channelCount) {
                    slot = -1;
                    break;
                }
                if (world.channels[slot].getId() == this.soundId) {
                    break;
                }
                slot++;
            }
            // A sound id already looping is not started a second time.
            if (slot != -1) {
                return;
            }
            // Start it looping.
            AssetFile asset = Assets.getFileById(this.soundId);
            MainActivity activity = Platform.activity;
            SoundSource sound = SoundSystem.createSound(2, asset);
            sound.setId(this.soundId);
            sound.setLooping(true);
            sound.setVolume(vol);
            sound.play(-50.0F, 1440);
            world.channels[world.channelCount++] = sound;
            return;
        }
        default: {
            if (this.volume != Integer.MAX_VALUE) {
                ScreenEffect.setVolume(this.volume);
            }
            // A sound id takes precedence: when both are set, only playSound runs and the handle
            // is ignored.
            if (this.soundId != -1) {
                ScreenEffect.playSound(this.soundId);
            } else if (this.soundHandle != -1) {
                ScreenEffect.stopSound(this.soundHandle);
            }
            return;
        }
        }
    }
}
