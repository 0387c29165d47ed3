/*
 * Holds one stage's loaded settings and child groups, plus static registries, counters and queues
 * shared by the running world. readFrom fills an instance from a ByteReader in a fixed bit-flag
 * order and snapshots base copies of the loaded values. Each frame, updateAll consumes bullets and
 * effects from the ends of their lists once GameWorld2.worldX reaches them, spawns pending entries
 * that enter the view, and then positions the first layerCount scene nodes. collectLayers builds
 * renderer nodes for a joint, and queryCollisions searches the SpatialGrid held by
 * GameWorld2.instance.
 */
package game.entity;

import container.LongMap;
import app.game2.AnimationSet;
import app.game2.ColorTrack;
import app.game2.GameUtils;
import app.game2.Joint;
import app.game2.Track;
import app.game2.Transform;
import app.level.Condition2;
import app.level.EntityGroup;
import app.level.FrameEntry;
import app.level.FrameGroup;
import app.level.GroupMember;
import app.level.Instruction;
import app.level.SpawnTable;
import app.render.PathBatchRenderer;
import app.render.SceneNode;
import app.render.TileMapRenderer;
import app.render.TypedSpriteBatch;
import util.MathUtil;
import app.store.ProductDetails;
import math.Affine2;
import math.Matrix4;
import math.Path;
import mojo.ByteReader;
import mojo.Platform;
import mojo.PoolNode;
import net.brinevio.flt.MainActivity;

public final class Stage extends PoolNode {
  public static ProductDetails camera;
  public static int bulletCount;
  public static SpriteGroup[] bullets;
  public static int effectCount;
  public static TrackData[] effects;
  public static int liveCount;
  /**
   * updateAll consumes this queue in order from a stored cursor, so spawned entries are never
   * revisited.
   */
  public static final androidx.activity.result.g_2 pendingEvents = new androidx.activity.result.g_2();
  public static final SceneNode[] largeSlots = new SceneNode[32];
  public static final SceneNode[] smallSlots = new SceneNode[8];
  public static final SceneNode[] mediumSlots = new SceneNode[8];
  public static final SceneNode[] smallSlotsC = new SceneNode[8];
  public static final SceneNode[] manySlots = new SceneNode[56];
  public static final LongMap nodeMap;
  public static final SpawnTable[] tierConfigs;
  public static final com.android.billingclient.api.y_2[] tierLists;
  public static final EntityGroup[] animationTypes;
  public static final FrameGroup[] frameGroups;
  /**
   * removeEntity indexes countByKind by Unit.team, and countByTier and lastUsedByTier by
   * Unit.collisionLayer, so both values must stay below 21.
   */
  public static final int[] countByKind;
  public static final int[] countByTier;
  public static final int[] lastUsedByTier;
  public static final CounterHashMap emptyList;
  public static final int[] groupCounts;
  public static final int[] tierTotals;
  public static final CounterHashMap keyCounts;
  public static final int[] levelCounts;
  public int startY;
  public int groundY;
  public int ceilingY;
  public int gravity;
  public int jumpSpeed;
  public int flags;
  public int clearColor;
  public SceneNode tallestLayer;
  public int backLayerCount;
  public int midLayerCount;
  public int spriteLayerCount;
  public int frontLayerCount;
  public int layerCount;
  public ResistanceProfile stateMachine;
  public AnimationSet sprite;
  public int baseFlags;
  public int baseStartY;
  public int baseGroundY;
  public int pivotY;
  public int lowerBound;
  public int upperBound;
  public int baseCurve;
  public int baseGravity;
  public int baseJumpSpeed;
  public Matrix4 body;
  public int spawnTime;
  public int xPos;
  public short facing;
  public int variant;
  public TrackData[] sparks;
  public NodeGroup[] waypoints;
  public Pickup[] emitters;
  public SpriteGroup[] projectiles;
  public int width;
  public int deadline;
  public short rangeA;
  public short rangeB;
  public short rangeC;

  static {
    pendingEvents.c = new int[16];
    pendingEvents.d = new ColorTrack[16];
    new Affine2();
    nodeMap = new LongMap(32);
    tierConfigs = new SpawnTable[21];
    tierLists = new com.android.billingclient.api.y_2[21];
    animationTypes = new EntityGroup[21];
    frameGroups = new FrameGroup[5];
    countByKind = new int[21];
    countByTier = new int[21];
    lastUsedByTier = new int[21];
    emptyList = new CounterHashMap(0);
    groupCounts = new int[9];
    tierTotals = new int[21];
    keyCounts = new CounterHashMap(0);
    levelCounts = new int[5];
    new com.android.billingclient.api.y_2(4);
  }

  /**
   * readFrom keeps these defaults when the matching optional bit is clear.
   */
  public Stage() {
    this.deadline = Integer.MAX_VALUE;
    this.rangeA = 833;
    this.rangeB = 838;
    this.rangeC = 838;
    this.width = 1280;
  }

  public static int copySlots(final SceneNode[] dest, int destOffset, final SceneNode[] src, final int count) {
    for (int i = 0; i < count; i++) {
      dest[destOffset++] = src[i];
    }
    return destOffset;
  }

  /**
   * Appends renderer nodes for the joint's tracks from slotCount on and returns the new count.
   * Each track sets bit (type - 106), with types up to 106 setting bit 0, so types 107, 108 and
   * 112 select the tile map, the path batch and the two typed sprite batches. Tracks of types 107
   * and 112 give mask 0x42. Each renderer is taken from its chain or created, then initialised,
   * and it is slotted only if it has content; an empty one goes to activate() instead.
   */
  public final int collectLayers(SceneNode[] slots, int slotCount, final Joint joint) {
    Track[] tracks = this.sprite.tracks;
    short startTrack = joint.firstTrack;
    short trackCount2 = joint.trackCount;
    int typeMask = 0;
    for (int i = 0; i < trackCount2; i++) {
      Track track = tracks[startTrack + i];
      int type = track.type;
      typeMask |= 1 << Math.max(type - 106, 0);
    }
    int maxOrder = 0;
    int initialSlotCount = slotCount;
    if ((typeMask & 2) != 0) {
      TileMapRenderer tileMapRenderer = TileMapRenderer.current;
      if (tileMapRenderer != null) {
        TileMapRenderer.current = tileMapRenderer.previous;
        tileMapRenderer.previous = null;
      } else {
        tileMapRenderer = new TileMapRenderer();
      }

      tileMapRenderer.init(joint, Stage.camera);
      if ((tileMapRenderer.layerCount == 0 ? 1 : 0) == 0) {
        slots[slotCount++] = tileMapRenderer;
        maxOrder = Math.max(0, tileMapRenderer.clipBottom);
      } else {
        tileMapRenderer.activate();
      }
    }

    if ((typeMask & 0x4) != 0) {
      PathBatchRenderer pathBatchRenderer = PathBatchRenderer.current;
      if (pathBatchRenderer != null) {
        PathBatchRenderer.current = pathBatchRenderer.previous;
        pathBatchRenderer.previous = null;
      } else {
        pathBatchRenderer = new PathBatchRenderer();
      }

      pathBatchRenderer.init(joint, Stage.camera);
      if ((pathBatchRenderer.buffers.count == 0 ? 1 : 0) != 0) {
        pathBatchRenderer.activate();
      } else {
        slots[slotCount++] = pathBatchRenderer;
        maxOrder = Math.max(maxOrder, pathBatchRenderer.clipBottom);
      }
    }

    if ((typeMask & 0x40) != 0) {
      TypedSpriteBatch typedSpriteBatch = TypedSpriteBatch.activeFirst;
      if (typedSpriteBatch != null) {
        TypedSpriteBatch.activeFirst = typedSpriteBatch.previous;
        typedSpriteBatch.previous = null;
      } else {
        typedSpriteBatch = new TypedSpriteBatch(0);
      }

      typedSpriteBatch.init(joint, Stage.camera);
      if ((typedSpriteBatch.count == 0 ? 1 : 0) != 0) {
        typedSpriteBatch.activate();
      } else {
        slots[slotCount++] = typedSpriteBatch;
        maxOrder = Math.max(maxOrder, typedSpriteBatch.clipBottom);
      }

      TypedSpriteBatch secondBatch = TypedSpriteBatch.activeSecond;
      if (secondBatch != null) {
        TypedSpriteBatch.activeSecond = secondBatch.previous;
        secondBatch.previous = null;
      } else {
        secondBatch = new TypedSpriteBatch(1);
      }

      secondBatch.init(joint, Stage.camera);
      if ((secondBatch.count == 0 ? 1 : 0) != 0) {
        secondBatch.activate();
      } else {
        slots[slotCount++] = secondBatch;
        maxOrder = Math.max(maxOrder, secondBatch.clipBottom);
      }
    }

    // Nodes added by this call that have a zero frameStride take the largest clipBottom among
    // them. For example, clipBottoms 40 and 90 set both strides to 90.
    for (int i = initialSlotCount; i < slotCount; i++) {
      SceneNode node = slots[i];
      if (node.frameStride == 0) {
        node.frameStride = maxOrder;
      }
    }

    return slotCount;
  }

  /**
   * Returns stateMachine.speed unscaled unless bit 0x1000 of extraFlags is set and the unit's
   * group has a member whose conditions all hold. The first such member's id then acts as a
   * percentage, rounded half up for non-negative values: id 150 on speed 7 gives (1050 + 50) / 100
   * = 11.
   */
  public final int effectiveStat(Unit u) {
    short base = this.stateMachine.speed;
    if ((u.extraFlags & 0x1000) == 0) {
      return base;
    }
    EntityGroup ag = Stage.animationTypes[u.collisionLayer];
    if (ag == null) {
      return base;
    }
    GroupMember member = null;
    for (int i = 0; i < ag.members.length; i++) {
      GroupMember m = ag.members[i];
      if (Instruction.allTrue(m.conditions)) {
        member = m;
        break;
      }
    }
    return member == null ? base : (member.id * base + 50) / 100;
  }

  /**
   * Returns e unchanged unless every gate passes. e.level must reach maxKey, and the count for
   * table.index must be below count2. The call must not be index 2 with dateVal 100. Some entry
   * must have dx at or below dateVal with all its conditions true; the first such entry wins. Its
   * dy must pass MathUtil.isInRange. Only then does the WeightedSpawn at pool[delay] pick the
   * result.
   */
  public static PoolNode resolveSprite(FrameGroup table, Unit2 e, int dateVal) {
    int o = e.level;
    if (o < table.maxKey) {
      return e;
    }
    int meta = table.index;
    if (levelCounts[meta] >= table.count2) {
      return e;
    }
    if (meta == 2 && dateVal == 100) {
      return e;
    }
    FrameEntry match = null;
    for (int i = 0; i < table.frames.length; i++) {
      FrameEntry entry = table.frames[i];
      if (dateVal >= entry.dx && Instruction.allTrue(entry.conditions)) {
        match = entry;
        break;
      }
    }
    if (match == null) {
      return e;
    }
    boolean found = MathUtil.isInRange(match.dy);
    if (!found) {
      return e;
    }
    short n = match.delay;
    WeightedSpawn table2 = ((WeightedSpawn)PoolNode.pool[n]);
    return table2.pick();
  }

  /**
   * Collects each grid object whose bounds meet the circle and whose packedState shares a bit with
   * mask. Cell coordinates are the bounds shifted right by the level number, from 5 to 8, which
   * floors negative values too. For x0 100, y0 40 and radius 10, that covers x 2..3 and y 0..1 at
   * level 5, then x 1 and y 0 at level 6.
   */
  public static void queryCollisions(com.android.billingclient.api.y_2 result, final int mask, final float x0, final float y0, final float radius) {
    result.d();
    SpatialGrid grid = GameWorld2.instance.recycleStack;
    int b = (int)Math.floor(x0 - radius);
    int c = (int)Math.floor(y0 - radius);
    int x1 = (int)Math.ceil(x0 + radius);
    int y1 = (int)Math.ceil(y0 + radius);
    // The counter's old value marks this query: each hit stores it in tileId, so an object found
    // in several cells or levels is added once. The increment keeps the next query's mark
    // distinct.
    int grid2 = grid.bucketLimit;
    grid.bucketLimit = grid2 + 1;
    b >>= 5;
    c >>= 5;
    x1 >>= 5;
    y1 >>= 5;
    // each level halves the cell coordinates of the previous one
    for (int z = 5; z <= 8; z++) {
      for (int yy = c; yy <= y1; yy++) {
        for (int xx = b; xx <= x1; xx++) {
          int cellHash = ((xx ^ yy ^ z << 24) & Integer.MAX_VALUE) % 256;
          com.google.android.gms.internal.play_billing.g_2 bucket = grid.buckets[cellHash];
          if (bucket == null) continue;
          // Buckets still stamped with an older frame hold stale entries; they are skipped here,
          // and only findBucket resets them.
          if (bucket.a != grid.frame) continue;
          int storedZ = GameWorld.currentTick;
          for (GridEntry curEntry = (GridEntry)bucket.b; curEntry != null; curEntry = (GridEntry)curEntry.next) {
            if (curEntry.cellX != xx || curEntry.cellY != yy || curEntry.cellZ != z) continue;
            GameObject candidate = (GameObject)curEntry.item;
            // The check skips objects whose expiry is later than GameWorld.currentTick, objects
            // this query has already marked, and objects sharing no bit with mask.
            if (candidate.expiry > storedZ || candidate.tileId == grid2 || (mask & candidate.packedState) == 0) continue;
            boolean intersects = MathUtil.circleIntersectsRect(candidate.left, candidate.top, candidate.right, candidate.bottom, x0, y0, radius);
            if (!intersects) continue;
            candidate.tileId = grid2;
            result.a(candidate);
          }
        }
      }
      b >>= 1;
      c >>= 1;
      x1 >>= 1;
      y1 >>= 1;
    }
  }

  /**
   * Orders by rotation, descending. updateAll reads bullets from the end of their list and stops
   * at the first one not yet reached, which requires the smallest rotation to be last.
   */
  @Override
  public final int compare(final Object o1, final Object o2) {
    SpriteGroup a = (SpriteGroup)o1;
    SpriteGroup b = (SpriteGroup)o2;
    return -Float.compare(a.rotation, b.rotation);
  }

  @Override
  public final void readFrom(final ByteReader r) {
    int bitmask = r.readBits(14) << 1;
    this.sprite = (AnimationSet)r.objects[r.readShort()];
    if (((bitmask >>= 1) & 1) != 0) {
      this.width = r.readShort();
    }

    if (((bitmask >>= 1) & 1) != 0) {
      this.deadline = r.readShort();
    }

    // startY is always read, and groundY copies it unless overridden. pivotY, lowerBound and
    // upperBound then default to the final groundY.
    this.groundY = (this.startY = r.readShort());
    if (((bitmask >>= 1) & 1) != 0) {
      this.groundY = r.readShort();
    }

    this.lowerBound = (this.upperBound = (this.pivotY = this.groundY));
    if (((bitmask >>= 1) & 1) != 0) {
      this.pivotY = r.readShort();
    }

    if (((bitmask >>= 1) & 1) != 0) {
      this.lowerBound = r.readShort();
    }

    if (((bitmask >>= 1) & 1) != 0) {
      this.upperBound = r.readShort();
    }

    this.ceilingY = -10000;
    if (((bitmask >>= 1) & 1) != 0) {
      this.ceilingY = r.readShort();
    }

    this.gravity = r.readShort();
    this.jumpSpeed = r.readShort();
    this.spawnTime = r.readShort();
    this.xPos = r.readInt();
    this.facing = -1;
    if (((bitmask >>= 1) & 1) != 0) {
      this.facing = (short)r.readShort();
    }

    // flags 2 and 1 are set when their bit is clear, flag 4 when its bit is set
    this.flags |= ~-((bitmask >>= 1) & 1) & 2 | ~-((bitmask >>= 1) & 1) & 1 | -((bitmask >>= 1) & 1) & 4;
    if (((bitmask >>= 1) & 1) != 0) {
      this.body = new Matrix4();
      Transform.readMatrix(r, this.body);
    }

    if (((bitmask >>= 1) & 1) != 0) {
      this.rangeA = (short)r.readShort();
      this.rangeB = (short)r.readShort();
      this.rangeC = (short)r.readShort();
    }

    // baseCurve holds ceilingY. variant is read after these snapshots and has no base copy.
    this.baseFlags = this.flags;
    this.baseStartY = this.startY;
    this.baseGroundY = this.groundY;
    this.baseCurve = this.ceilingY;
    this.baseGravity = this.gravity;
    this.baseJumpSpeed = this.jumpSpeed;
    this.variant = 1061;
    if (((bitmask >>= 1) & 1) != 0) {
      this.variant = r.readShort();
    }

    // Four counted lists follow in stream order: waypoints, emitters, projectiles and sparks. Each
    // is a short count followed by that many records, read by each element's own readFrom.
    int n = r.readShort();
    this.waypoints = new NodeGroup[n];
    for (int i = 0; i < this.waypoints.length; i++) {
      NodeGroup group = new NodeGroup();
      group.readFrom(r);
      this.waypoints[i] = group;
    }

    n = r.readShort();
    this.emitters = new Pickup[n];
    for (int i = 0; i < this.emitters.length; i++) {
      Pickup emitters = new Pickup();
      emitters.readFrom(r);
      this.emitters[i] = emitters;
    }

    n = r.readShort();
    this.projectiles = new SpriteGroup[n];
    for (int i = 0; i < this.projectiles.length; i++) {
      SpriteGroup spriteGroup = new SpriteGroup();
      spriteGroup.readFrom(r);
      this.projectiles[i] = spriteGroup;
    }

    n = r.readShort();
    this.sparks = new TrackData[n];
    for (int i = 0; i < this.sparks.length; i++) {
      TrackData trackData = new TrackData();
      trackData.readFrom(r);
      this.sparks[i] = trackData;
    }
  }

  /**
   * When a tier's count reaches zero, the current tick is stored as that tier's last-used tick. A
   * zero seed was never counted in emptyList, so it is not decremented. Event 3 is dispatched only
   * after all counters are updated.
   */
  public final void removeEntity(final Unit e) {
    Stage.liveCount--;
    int unitType = e.collisionLayer;
    int entryKey = e.team;
    Stage.countByKind[entryKey]--;
    if (--Stage.countByTier[unitType] == 0) {
      Stage.lastUsedByTier[unitType] = GameWorld.currentTick;
    }

    if (e.seed != 0L) {
      Stage.emptyList.incrementLong(e.seed, -1);
    }

    this.dispatchEvent(3, e);
  }

  /**
   * With flag 4 set, half the view width is subtracted using integer division: xPos 1000 with
   * viewWidth 1280 gives 360.
   */
  public final int screenX() {
    int x = this.xPos;
    if ((this.flags & 4) != 0) {
      x -= GameWorld2.viewWidth / 2;
    }

    return x;
  }

  /**
   * Returns 0 when obj lies between ceilingY and groundY. Otherwise the cached path is tested with
   * Path.containsPoint: it returns 2 for above the ceiling with (1, ceilingY), 1 for below the
   * ground with (-1, -groundY), and 0 if neither passes. The ceiling is tested first, so it wins
   * when both would apply.
   */
  public final int sideOfBoundary(final GameObject obj) {
    boolean xb = obj.bottom > this.groundY;
    boolean sideA = obj.top < this.ceilingY;
    if (!(xb || sideA)) {
      return 0;
    }
    Path onlyPath = obj.getCachedShape();
    if (sideA && Path.containsPoint(onlyPath, 1.0F, this.ceilingY)) {
      return 2;
    }

    return xb && Path.containsPoint(onlyPath, -1.0F, -this.groundY) ? 1 : 0;
  }

  /**
   * Runs the children of the first waypoint group named "start", translated by (worldX +
   * scrollBonus, scrollY). Nothing happens if no such group exists, and a null group name does not
   * throw because equals is called on the literal.
   */
  public final void restart() {
    NodeGroup sa = null;
    for (int i = 0; i < this.waypoints.length; i++) {
      NodeGroup g = this.waypoints[i];
      boolean isStartAnim = "start".equals(g.name);
      if (isStartAnim) {
        sa = g;
        break;
      }
    }
    if (sa != null) {
      final int scf = GameWorld2.scrollBonus;
      final Affine2 t = GameUtils.translateScratch(GameWorld2.worldX + scf, GameWorld2.scrollY);
      Instruction.runAll(sa.children, sa, t, true, 2);
    }
  }

  public final void updateAll(float scrollX, float scrollY) {
    float currentX = GameWorld2.worldX;
    int sc = GameWorld2.scrollBonus;
    int bcount = Stage.bulletCount;
    SpriteGroup[] blist = Stage.bullets;
    while (--bcount >= 0) {
      SpriteGroup b = blist[bcount];
      float maxX = b.rotation + sc;
      if (currentX < maxX) break;
      b.drawAt();
      int newCount = Stage.bulletCount - 1;
      Stage.bulletCount = newCount;
      // The removed entry is normally the last one. The shift runs only when bulletCount no longer
      // matches the loop index after drawAt.
      if (bcount != newCount) {
        MainActivity activity = Platform.activity;
        System.arraycopy(blist, bcount + 1, blist, bcount, newCount - bcount);
      }
      blist[newCount] = null;
    }

    float worldX = GameWorld2.worldX;
    int screenCenter = GameWorld2.scrollBonus;
    float speed = GameWorld2.scrollSpeed;
    float halfSpeed = speed * 0.5F;
    int ecount = Stage.effectCount;
    TrackData[] elist = Stage.effects;
    for (int idx = ecount - 1; idx >= 0; idx--) {
      TrackData eff = elist[idx];
      int eLen = eff.length;
      // An effect's length brings its threshold earlier, scaled by half the scroll speed: length
      // 360 at scrollSpeed 4 moves it back by 360 / 720 * 2 = 1 unit.
      if (worldX < eff.rotation + screenCenter - eLen / 720.0F * halfSpeed) break;
      Condition2[] conds = eff.curves;
      // A reached effect is removed even when its conditions fail. Only a passing or absent
      // condition list sets the scroll target and releases the effect.
      boolean shouldDraw = conds == null || Instruction.allTrue(conds);
      if (shouldDraw) {
        GameWorld2.instance.setTargetScroll(0, eLen + 24, 2);
        eff.release();
      }
      int eNew = Stage.effectCount - 1;
      Stage.effectCount = eNew;
      if (idx != eNew) {
        MainActivity activity = Platform.activity;
        System.arraycopy(elist, idx + 1, elist, idx, eNew - idx);
      }
      elist[eNew] = null;
    }

    androidx.activity.result.g_2 entry = Stage.pendingEvents;
    int pi = entry.b;
    if (pi < entry.a) {
      float sum = GameWorld2.worldX + GameWorld2.viewWidth;
      // Spawns pending entries in order while their stored threshold is at most worldX +
      // viewWidth. The stored cursor advances with each spawn, so the next frame resumes after the
      // last spawned entry.
      for (; pi < entry.a && !(sum < ((int[])entry.c)[pi]); pi++) {
        entry.b++;
        ColorTrack trackData = ((ColorTrack[])entry.d)[pi];
        short pk = trackData.delay;
        GameObject sprite = (GameObject)PoolNode.pool[pk].requireChild();
        sprite.draw(trackData);
        GameWorld2.instance.addSprite(sprite);
      }
    }

    int si = 0;
    while (si < this.layerCount) {
      SceneNode sn = Stage.manySlots[si];
      sn.computePosition(scrollX, scrollY);
      si++;
    }
  }
}
