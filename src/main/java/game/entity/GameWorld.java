/*
 * Manages the world's objects as an intrusive doubly linked list between two sentinel objects,
 * where linkB points toward the tail and linkC toward the head. addSprite appends and registers an
 * object, removeSprite unlinks it, and clearAll tears everything down. Objects with flag 4 are
 * also kept in recycleStack's array, with zOrder holding their slot so that removal can swap in
 * the last entry. collectLive builds a forward chain through linkA and caches it in activeCache,
 * which every mutating method drops first.
 */
package game.entity;

import mojo.Activity;
import mojo.Platform;

import net.brinevio.flt.MainActivity;

public abstract class GameWorld extends Activity {

    public static int currentTick;
    public static int scrollTick;
    public static float cameraScale;

    public final GameObject sentinelHead = new GameObject();
    public final GameObject sentinelTail = new GameObject();
    public final SpatialGrid recycleStack = new SpatialGrid();
    public GameObject pendingList;          // removed objects without flag 8, chained through linkD
    public GameObject doneList;
    public GameObject activeCache;          // result of collectLive; dropped whenever the list changes

    /**
     * Splices node between anchor and anchor's successor; anchor must already be linked, so its
     * linkB is not null.
     */
    public static void insertAfter(GameObject anchor, GameObject node) {
        node.linkB = anchor.linkB;
        node.linkC = anchor;
        anchor.linkB = node;
        node.linkB.linkC = node;
    }

    public final void addSprite(GameObject effect) {
        // Inserting after the tail sentinel's predecessor places the object at the end of the
        // list.
        insertAfter(sentinelTail.linkC, effect);
        recycleSprite(effect);
    }

    public final void clearAll() {
        for (GameObject node = collectLive(); node != null; node = node.linkA) {
            if (node.linkB != null) {
                node.expiry = Integer.MAX_VALUE;
                node.stop();
                // Objects with flag 8 keep their flags and state; only the others are reset.
                if ((node.layerFlags & 8) == 0) {
                    node.layerFlags = 0;
                    node.zOrder = -1;
                    node.clearState();
                }
                node.linkB = null;
                node.linkC = null;
            }
        }
        activeCache = null;
        sentinelHead.linkB = sentinelTail;
        sentinelTail.linkC = sentinelHead;
        // Objects queued by removeSprite are reset before the queues are dropped.
        for (GameObject n = pendingList; n != null; n = n.linkD) {
            n.layerFlags = 0;
            n.zOrder = -1;
            n.clearState();
        }
        for (GameObject n = doneList; n != null; n = n.linkD) {
            n.layerFlags = 0;
            n.zOrder = -1;
            n.clearState();
        }
        pendingList = null;
        doneList = null;
        recycleStack.stamp = 0;
        recycleStack.pairCount = 0;
        recycleStack.frame = -1;
    }

    public final void recycleSprite(GameObject object) {
        activeCache = null;
        object.expiry = currentTick;
        object.layerFlags |= 1;
        object.onRemove();
        // onRemove may clear flag 1, for example when the object removes itself during it, and in
        // that case registration stops here.
        if ((object.layerFlags & 1) == 0) return;
        if ((object.layerFlags & 4) != 0) {
            object.onDispose();
            // A full array doubles its capacity; secondaryItems gets a fresh array of the same
            // length, without copying.
            if (recycleStack.stamp == recycleStack.primaryItems.length) {
                int length = recycleStack.stamp * 2;
                GameObject[] objects = new GameObject[length];
                MainActivity activity = Platform.activity;
                System.arraycopy(recycleStack.primaryItems, 0, objects, 0, recycleStack.stamp);
                recycleStack.primaryItems = objects;
                recycleStack.secondaryItems = new GameObject[length];
            }
            recycleStack.primaryItems[recycleStack.stamp] = object;
            recycleStack.stamp += 1;
            object.zOrder = recycleStack.stamp - 1;
        }
    }

    // Chains the live objects through linkA and returns the first one; the result is cached
    // in activeCache until the list changes.
    public final GameObject collectLive() {
        GameObject live = activeCache;
        if (live != null) return live;
        GameObject head = sentinelHead;
        GameObject node = sentinelTail.linkC;
        GameObject prev = null;
        // Walking backward from the tail sets each node's linkA to the node after it. For head, A,
        // B, tail, the result is A, with A.linkA = B and B.linkA = null.
        while (node != head) {
            node.linkA = prev;
            prev = node;
            node = node.linkC;
        }
        activeCache = prev;
        return prev;
    }

    // Unlinks and stops the object; objects without flag 8 are queued on pendingList.
    public final void removeSprite(GameObject object) {
        activeCache = null;
        object.linkB.linkC = object.linkC;
        object.linkC.linkB = object.linkB;
        object.linkB = null;
        object.linkC = null;
        object.expiry = Integer.MAX_VALUE;
        object.layerFlags &= ~1;
        object.stop();
        // Swap-remove: the last array entry moves into this object's slot and its zOrder is
        // updated, so the indices stay dense.
        if (object.zOrder != -1) {
            int index = object.zOrder;
            int last = recycleStack.stamp - 1;
            GameObject moved = recycleStack.primaryItems[index] = recycleStack.primaryItems[last];
            recycleStack.stamp = last;
            moved.zOrder = index;
            object.zOrder = -1;
        }
        if ((object.layerFlags & 8) == 0) {
            object.linkD = pendingList;
            pendingList = object;
        }
    }
}
