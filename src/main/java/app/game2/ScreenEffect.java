package app.game2;

import mojo.Assets;
import mojo.ByteReader;
import mojo.PoolNode;
import mojo.SoundSource;
import mojo.audio.SoundSystem;

/*
 * A music track of the object pool (type 133): the asset id of its stream. The statics run the
 * one music stream and the one ambient loop that screens and level scripts switch: a track shown
 * over another (setFlash) gives the previous one back when it ends (setColor), and a held track
 * (acquire) plays until its last holder lets go (release).
 */
public final class ScreenEffect extends PoolNode {
  public static ScreenEffect current;
  public static ScreenEffect previous;
  public static SoundSource player;
  public static SoundSource ambient;
  public static int holds;
  // music level 0..100 from the options, volume offset in decibels, and ducking 0..1
  public static int level = 100;
  public static float volume;
  public static float fade;

  public short soundId;

  @Override
  public final void readFrom(ByteReader in) {
    soundId = (short) in.readShort();
  }

  // Switches the music to the track at pool index id, fading the old one out.
  public static void playEffect(int id) {
    ScreenEffect track = (ScreenEffect) PoolNode.pool[id];
    if (track == current && player != null && player.isPlaying()) {
      return;
    }
    stopMusic();
    current = track;
    startMusic();
  }

  // Plays the track at id over the current one, which setColor(id) gives back.
  public static void setFlash(int id) {
    ScreenEffect track = (ScreenEffect) PoolNode.pool[id];
    if (track != current) {
      previous = current;
    }
    playEffect(id);
  }

  // Ends the track at id shown by setFlash and returns to the one before it.
  public static void setColor(int id) {
    if (current != PoolNode.pool[id]) {
      return;
    }
    ScreenEffect back = previous;
    previous = null;
    stopMusic();
    current = back;
    startMusic();
  }

  public static void acquire(int id) {
    if (holds++ == 0 || current != PoolNode.pool[id]) {
      playEffect(id);
    }
  }

  public static void release(int id) {
    if (holds > 0 && --holds == 0 && current == PoolNode.pool[id]) {
      stopMusic();
      current = null;
    }
  }

  // Ducks the music: 0 plays it at full volume, 1 lowers it by 30 decibels.
  public static void setFade(float amount) {
    fade = amount;
    if (player != null) {
      player.fadeTo(musicVolume(), 360);
    }
  }

  public static void setVolume(float decibels) {
    volume = decibels;
    if (player != null) {
      player.setVolume(musicVolume());
    }
  }

  // Starts the ambient loop of asset id in place of the one playing.
  public static void playSound(int id) {
    stopSound(ambient != null ? ambient.getId() : -1);
    SoundSource sound = SoundSystem.createSound(SoundSource.USAGE_AMBIENT, Assets.getFileById(id));
    sound.setId(id);
    sound.setLooping(true);
    sound.play(-50.0F, 1440);
    ambient = sound;
  }

  // Stops the ambient loop if it is the one started for asset id handle.
  public static void stopSound(int handle) {
    if (ambient != null && ambient.getId() == handle) {
      ambient.stop();
      ambient = null;
    }
  }

  // The options' music level: 0 stops the stream, anything else lets the current track play.
  public static void applySoundLevel(int musicLevel) {
    level = musicLevel;
    if (musicLevel == 0) {
      stopMusic();
    } else if (player == null) {
      startMusic();
    }
  }

  static float musicVolume() {
    return volume - 30.0F * fade;
  }

  static void startMusic() {
    if (current == null || level == 0) {
      return;
    }
    SoundSource stream = SoundSystem.createSound(SoundSource.USAGE_MUSIC, Assets.getFileById(current.soundId));
    stream.setLooping(true);
    stream.setVolume(musicVolume());
    stream.play(-30.0F, 720);
    player = stream;
  }

  static void stopMusic() {
    if (player != null) {
      player.stop();
      player = null;
    }
  }
}
