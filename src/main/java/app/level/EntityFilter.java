/*
 * Collects every live actor whose collision layer is in typeMask and, when groupMask is non-zero,
 * whose team is also in groupMask. It then calls canInteract on each match with this action.
 */
package app.level;

import mojo.ByteReader;

import com.android.billingclient.api.y_2;
import game.entity.Actor;
import game.entity.GameObject;
import game.entity.GameWorld2;
import game.entity.Stage;
import math.Affine2;

// Event action: filters targets by collision layer and applies action.
public final class EntityFilter extends PooledAction {
  public int typeMask;
  public int groupMask;

  @Override
  public final void readFrom(ByteReader reader) {
    groupMask = reader.readBitSet();
    typeMask = reader.readBitSet();
    // A zero type mask falls back to a fixed default set of layers. groupMask has no such default,
    // and zero there means any team.
    if (typeMask == 0) {
      typeMask = 1572848;
    }
  }

  @Override
  public final void apply(Object entity, Affine2 transform) {
    int typeMask = this.typeMask;
    int groupMask = this.groupMask;
    Stage stage = GameWorld2.level;
    stage.getClass();

    y_2 targets = sharedPool;
    targets.d();

    // Matches are gathered first and handled in a second loop, so the walk over the live list ends
    // before any target reacts. Example: team 2 and layer 4 give teamBit 4 and layerBit 16.
    for (GameObject obj = GameWorld2.instance.collectLive(); obj != null; obj = obj.linkA) {
      if (obj instanceof Actor) {
        Actor actor = (Actor) obj;
        int teamBit = 1 << actor.team;
        int layerBit = 1 << actor.collisionLayer;
        if ((layerBit & typeMask) == 0) continue;
        if (groupMask == 0 || (teamBit & groupMask) != 0) {
          targets.a(actor);
        }
      }
    }

    for (int i = 0, count = targets.a; i < count; i++) {
      Actor target = (Actor) targets.g(i);
      target.canInteract(entity, transform, this);
    }
  }
}
