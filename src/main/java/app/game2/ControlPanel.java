package app.game2;

import mojo.PoolNode;

/*
 * Pool object type 106, made by GameScreen.getScene. Nothing in the program reads it, so it
 * keeps the PoolNode defaults: it reads no data of its own.
 */
public final class ControlPanel extends PoolNode {
}
