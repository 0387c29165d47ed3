/*
 * Base node of the level script tree, and its reader. readChild maps each type code to a subclass,
 * sets its type and lets it read its own payload, while readConditions, readInstruction and
 * readInstructions read lists through reader.readNode with NOOP as the prototype. runOne and
 * runAll take an ActionContext from its free list, seed it with the entity and transform, call
 * runWith and then release it. internTag keeps a static table of named tags.
 */
package app.level;

import mojo.ByteReader;
import mojo.PoolNode;
import mojo.Platform;

import com.android.billingclient.api.h_2;
import game.entity.GameWorld2;
import math.Affine2;
import net.brinevio.flt.MainActivity;

// Action base class.
public class Instruction extends PoolNode {

  /**
   * Shared result for a zero count, so no array is allocated; callers must not write into it.
   */
  public static final Condition2[] NO_CONDITIONS = new Condition2[0];
  public byte type;

  // Prototype used to read child nodes.
  public static final Instruction NOOP = new Instruction();

  /**
   * Reads a short count, then that many condition nodes. Zero returns NO_CONDITIONS rather than
   * null, so callers can loop over the result without a null check.
   */
  public static Condition2[] readConditions(ByteReader reader) {
    int count = reader.readShort();
    if (count == 0) {
      return NO_CONDITIONS;
    }
    Condition2[] conditions = new Condition2[count];
    for (int i = 0; i < count; i++) {
      conditions[i] = (Condition2) reader.readNode(NOOP);
    }
    return conditions;
  }

  /**
   * Evaluates the conditions in order and stops at the first false one; an empty array counts as
   * true.
   */
  public static boolean allTrue(Condition2[] conditions) {
    for (int i = 0; i < conditions.length; i++) {
      if (!conditions[i].evaluate()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Zero nodes give null and one node is returned as it is. More nodes are wrapped in a LoopAction
   * of type 37, the same code readChild uses for that class.
   */
  public static Instruction readInstruction(ByteReader reader) {
    int count = reader.readShort();
    if (count == 0) {
      return null;
    }
    if (count == 1) {
      return (Instruction) reader.readNode(NOOP);
    }
    Instruction[] children = readInstructions(reader, count);
    LoopAction node = new LoopAction();
    node.type = 37;
    node.children = children;
    return node;
  }

  /**
   * Reads count nodes, but once a type 44 or 45 node appears, every remaining node is read as its
   * children and the result ends there. Example: count 5 with type 45 at index 1 gives that node
   * three children and a result of two elements.
   */
  public static Instruction[] readInstructions(ByteReader reader, int count) {
    Instruction[] result = new Instruction[count];
    int i = 0;
    while (i < count) {
      Instruction instruction = (Instruction) reader.readNode(NOOP);
      result[i] = instruction;
      // Both types are cast to EffectGroup, so each must be one. ++i runs before the subtraction,
      // so the node itself is not counted among its own children.
      if (instruction.type == 45 || instruction.type == 44) {
        ((EffectGroup) instruction).children = readInstructions(reader, count - ++i);
        Instruction[] trimmed = new Instruction[i];
        MainActivity activity = Platform.activity;
        System.arraycopy(result, 0, trimmed, 0, i);
        return trimmed;
      }
      ++i;
    }
    return result;
  }

  /**
   * A null array does nothing. Every element runs with the same context, so each sees the changes
   * earlier ones made to it.
   */
  public static void applyAll(Instruction[] array, ActionContext context) {
    if (array == null) {
      return;
    }
    for (int i = 0; i < array.length; ++i) {
      array[i].runWith(context);
    }
  }

  // Run on one (entity, transform) pair using a pooled context.
  public static void runOne(Instruction action, Object entity, Affine2 transform) {
    if (action == null) return;
    // Reuses a pooled context when one is free, unlinking it from the list; otherwise a new one is
    // allocated.
    ActionContext c = ActionContext.pool;
    if (c != null) {
      ActionContext.pool = c.nextFree;
      c.nextFree = null;
    } else {
      c = new ActionContext();
    }
    // The context starts with one reference, as its own parent, with state 0 and flags 2; runAll
    // leaves these last two to its caller.
    c.refCount = 1;
    c.parent = c;
    c.data = entity;
    c.gameState.set(transform);
    GameWorld2 world = GameWorld2.instance;
    c.state = 0;
    c.flags = 2;
    action.runWith(c);
    // Release comes only after the run, so the context stays valid throughout it.
    c.release();
  }

  // Run array of actions for one entity with shared state/flags.
  public static void runAll(Instruction[] actions, Object entity, Affine2 transform, boolean stateFlag, int flags) {
    // Same setup as runOne, except that state comes from stateFlag and flags from the caller, and
    // every action shares the one context until it is released.
    if (actions == null) return;
    ActionContext c = ActionContext.pool;
    if (c != null) {
      ActionContext.pool = c.nextFree;
      c.nextFree = null;
    } else {
      c = new ActionContext();
    }
    c.refCount = 1;
    c.parent = c;
    c.data = entity;
    c.gameState.set(transform);
    GameWorld2 world = GameWorld2.instance;
    c.state = stateFlag ? 1 : 0;
    c.flags = flags;
    for (int i = 0; i < actions.length; i++) {
      actions[i].runWith(c);
    }
    c.release();
  }

  ///////////////////////////////////////////////////

  // Interned tags, grown on demand.
  public static h_2[] tagTable;
  /**
   * Number of entries in use in tagTable; the slots from count onward are empty.
   */
  public static int count;

  /**
   * Searches the names one by one with Platform.objectsEqual, so a repeated name returns the same
   * entry. A miss appends a new entry, creating a 16-slot table first and doubling it when full,
   * so the 17th tag grows it to 32.
   */
  public static h_2 internTag(String name) {
    h_2 found = null;
    for (int i = 0; i < count; ++i) {
      h_2 entry = tagTable[i];
      if (Platform.objectsEqual(name, entry.name)) {
        found = entry;
        break;
      }
    }
    if (found == null) {
      found = new h_2(3);
      found.name = name;
      if (tagTable == null) {
        tagTable = new h_2[16];
      } else if (count == tagTable.length) {
        h_2[] upgraded = new h_2[count * 2];
        MainActivity activity = Platform.activity;
        System.arraycopy(tagTable, 0, upgraded, 0, count);
        tagTable = upgraded;
      }
      tagTable[count++] = found;
    }
    return found;
  }

  ///////////////////////////////////////////////////

  public void runWith(ActionContext context) {
    // Applies this instruction to the context's entity and transform.
    apply(context.data, context.gameState);
  }

  public void apply(Object entity, Affine2 transform) {
  }

  @Override
  public void readFrom(ByteReader reader) {
  }

  /**
   * Returns -1 for subclasses that do not override it.
   */
  public int check(ActionContext context, boolean startSequence, int condition) {
    return -1;
  }

  @Override
  public final PoolNode readChild(ByteReader reader, int type) {
    // Each case builds the subclass, sets its type byte and reads its payload; an unknown code
    // returns null.
    switch (type) {
      case 28: {
        BranchAction node = new BranchAction();
        node.type = (byte) type;
        node.readFrom(reader);
        return node;
      }
      case 29: {
        SwitchAction node = new SwitchAction(0);
        node.type = (byte) type;
        node.readFrom(reader);
        return node;
      }
      case 30:
      case 31:
      case 32: {
        CompoundCondition node = new CompoundCondition();
        node.type = (byte) type;
        node.readFrom(reader);
        return node;
      }
      case 33:
        // Constants have no payload, so nothing is read and the shared instance is returned
        // without setting its type.
        return ConstantCondition.ALWAYS;
      case 34:
        return ConstantCondition.NEVER;
      case 35:
      case 36: {
        StatCondition node = new StatCondition();
        node.type = (byte) type;
        node.readFrom(reader);
        return node;
      }
      case 37:
      case 39: {
        LoopAction node = new LoopAction();
        node.type = (byte) type;
        node.readFrom(reader);
        return node;
      }
      case 38:
      case 42:
      case 43:
      case 63: {
        CameraAction node = new CameraAction();
        node.type = (byte) type;
        node.readFrom(reader);
        return node;
      }
      case 40: {
        SpriteEffect node = new SpriteEffect();
        node.type = (byte) type;
        node.readFrom(reader);
        return node;
      }
      case 44: {
        EffectGroup node = new EffectGroup();
        node.type = (byte) type;
        node.readFrom(reader);
        return node;
      }
      case 45: {
        ConditionalAction node = new ConditionalAction();
        node.type = (byte) type;
        node.readFrom(reader);
        return node;
      }
      case 48: {
        SpawnTable node = new SpawnTable();
        node.type = (byte) type;
        node.readFrom(reader);
        return node;
      }
      case 49: {
        EntityGroup node = new EntityGroup();
        node.type = (byte) type;
        node.readFrom(reader);
        return node;
      }
      case 50: {
        FrameGroup node = new FrameGroup();
        node.type = (byte) type;
        node.readFrom(reader);
        return node;
      }
      case 51: {
        DelayAction node = new DelayAction();
        node.type = (byte) type;
        node.readFrom(reader);
        return node;
      }
      case 53: {
        BitmaskFilter node = new BitmaskFilter();
        node.type = (byte) type;
        node.readFrom(reader);
        return node;
      }
      case 55: {
        StatModifier node = new StatModifier();
        node.type = (byte) type;
        node.readFrom(reader);
        return node;
      }
      case 56: {
        // Codes 56 and 57 both build SoundAction and differ only in the constructor argument, as
        // codes 29 and 62 do for SwitchAction.
        SoundAction node = new SoundAction(0);
        node.type = (byte) type;
        node.readFrom(reader);
        return node;
      }
      case 57: {
        SoundAction node = new SoundAction(1);
        node.type = (byte) type;
        node.readFrom(reader);
        return node;
      }
      case 58: {
        TriggerEffect node = new TriggerEffect();
        node.type = (byte) type;
        node.readFrom(reader);
        return node;
      }
      case 59: {
        EntityFilter node = new EntityFilter();
        node.type = (byte) type;
        node.readFrom(reader);
        return node;
      }
      case 60: {
        NoOpAction node = new NoOpAction();
        node.type = (byte) type;
        // The string is read only to move the stream past this node's payload.
        reader.readUtf8String();
        return node;
      }
      case 61: {
        SpriteAction node = new SpriteAction();
        node.type = (byte) type;
        node.readFrom(reader);
        return node;
      }
      case 62: {
        SwitchAction node = new SwitchAction(1);
        node.type = (byte) type;
        node.readFrom(reader);
        return node;
      }
      case 64: {
        ShopItemAction node = new ShopItemAction();
        node.type = (byte) type;
        node.readFrom(reader);
        return node;
      }
      case 65: {
        FlagAction node = new FlagAction();
        node.type = (byte) type;
        node.readFrom(reader);
        return node;
      }
    }
    return null;
  }
}
