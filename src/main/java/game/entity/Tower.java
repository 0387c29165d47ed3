/*
 * Game object made of an animated body model and a follower aim model. readFrom reads two shorts,
 * and draw uses them as the body frame and the aim kind. onTick queues both models for drawing
 * each tick, and onAdded and onRemove advance their animations to a given time. append copies the
 * two shorts and the base state between pooled instances.
 */
package game.entity;

import app.game2.ColorTrack;
import app.game2.GameUtils;
import app.game2.Transform;
import app.render.AnimationPlayer;
import app.render.FollowerSprite;
import mojo.ByteReader;
import mojo.PoolNode;
import util.MathUtil;

public final class Tower extends GameObject
{
	public final AnimationPlayer bodyModel;
	public final FollowerSprite aimModel;
	public short rangeParam;
	public short speedParam;

	@Override
	public final void onRemove()
	{
		this.aimModel.spawn(0, 0);

		// On removal, both models advance by scaleOf(20, 30) scaled by 720/30.
		int a = MathUtil.scaleOf(20, 0x1e);

		int scaled = a * 720 / 30;

		this.aimModel.draw(scaled);
		this.bodyModel.advance(scaled);
	}

	@Override
	public final void onAdded()
	{
		int t = GameWorld.currentTick;

		// Both models are brought to the current world tick when the tower is added.
		this.bodyModel.advance(t);
		this.aimModel.draw(t);
	}

	@Override
	public final void onDispose()
	{
		// Clearing the bounds on disposal stops a pooled tower from keeping its old extent.
		this.left = 0;
		this.top = 0;
		this.right = 0;
		this.bottom = 0;
	}

	@Override
	public final void append(PoolNode other)
	{
		Tower o = (Tower)other;

		this.rangeParam = o.rangeParam;
		this.speedParam = o.speedParam;

		this.copyStateFrom(o);
	}

	@Override
	public final PoolNode requireChild()
	{
		return PoolNode.obtainFrom(PROTOTYPE, this);
	}

	@Override
	public final PoolNode newInstance()
	{
		return new Tower();
	}

	@Override
	public final void readFrom(ByteReader buf)
	{
		this.rangeParam = (short)buf.readShort();

		this.speedParam = (short)buf.readShort();
	}

	@Override
	public final void release()
	{
		// The aim model is released before the base release runs.
		this.aimModel.release(false);

		super.release();
	}

	@Override
	public final void stop()
	{

	}

	@Override
	public final void draw(ColorTrack ctx)
	{
		Transform m = ctx.transform;

		float tx = m.tx;
		float ty = m.ty;
		int idx = m.zOrder;

		AnimationPlayer model = this.bodyModel;

		// The body is placed at the transform's translation truncated to ints, on layer 2. The
		// transform's zOrder is used as its draw flags and the transform's matrix as its frame.
		model.x = (int)tx;
		model.y = (int)ty;
		model.layer = 2;
		model.drawFlags = idx;
		model.frame = m.matrix;
		model.alpha = 0;
		model.setFrame(this.rangeParam);

		FollowerSprite aim = this.aimModel;

		aim.layer = 2;
		aim.drawFlags = 0xa000;
		aim.enabled = true;
		// The aim model's look is chosen by speedParam, as the body's frame is chosen by
		// rangeParam above.
		aim.setKind(this.speedParam);
		aim.configure(-1, 0x60, true);

		setHidden(false);

		setPacked(0, 0);
	}

	@Override
	public final void onTick()
	{
		// The body is queued before the aim model.
		GameWorld2.addDrawable(this.bodyModel);
		GameWorld2.addDrawable(this.aimModel);
	}

	/**
	 * Shared template that requireChild passes to PoolNode.obtainFrom.
	 */
	public final static Tower PROTOTYPE = new Tower();

	{
		// The instance initializer creates both models for every Tower, including the static
		// prototype.
		this.aimModel = new FollowerSprite();
		this.bodyModel = new AnimationPlayer();
	}
}
