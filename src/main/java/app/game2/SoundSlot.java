package app.game2;

import mojo.ByteReader;
import mojo.SoundSource;
import util.MathUtil;

/*
 * One sound of a SoundEffect: the source it plays, its note bucket and instance limit, and
 * optional lists of pitches (semitones) and volumes (decibels) that each play picks from.
 */
public final class SoundSlot {
  // the 969 sounds of files 3072 to 4040, opened by GameScreen's load step 6
  public static final SoundSource[] soundSources = new SoundSource[969];

  public SoundSource source;
  public short soundId;
  public byte group;
  // note bucket 0..2 that SoundEffect.pickSlot sorts the slots by
  public short volume;
  public short maxInstances;
  // pitch count in the low byte, volume count in the high byte
  public short curveFlags;
  public float[] pitchCurve;
  public float[] panCurve;

  // Reads count unsigned bytes, each an offset from base: -24 for pitches, -80 for volumes.
  public static float[] readCurve(ByteReader in, int count, int base) {
    float[] values = new float[count];
    for (int i = 0; i < count; i++) {
      values[i] = in.readUnsignedByte() + base;
    }
    return values;
  }

  // Gives a source about to play one of the listed pitches and volumes, picked at random.
  public void addInstance(SoundSource instance) {
    if (pitchCurve != null && pitchCurve.length > 0) {
      instance.setPitch(pitchCurve[MathUtil.randomInt(pitchCurve.length - 1)]);
    }
    if (panCurve != null && panCurve.length > 0) {
      instance.setVolume(panCurve[MathUtil.randomInt(panCurve.length - 1)]);
    }
  }
}
