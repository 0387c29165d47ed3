package game.entity;

import mojo.PoolNode;

/**
 * Pool entry of type 41. Only GameScreen.getScene names it and no code reads one, so it carries no
 * data of its own.
 */
public final class ObjectRef extends PoolNode {
}
