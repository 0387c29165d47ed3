/*
 * Shows a secondary activity over a primary one and routes the game's activity callbacks between
 * them. install leaves the primary inactive but focused and the secondary suspended and active,
 * then makes the pair current. Lifecycle and per-frame calls reach both children in a fixed order.
 * Input, focus, flag, show, hide and child calls reach only the secondary, and
 * configurationChanged reaches neither. attachTo with the primary undoes install's states and
 * reports the switch back.
 */
package mojo;

import app.game.PurchaseScreen;

public final class ActivityPair extends Activity
{
	public Activity primary;
	public Activity secondary;
	/**
	 * Set by attachTo to the activity it returns: the primary when the pair is left for it,
	 * otherwise whatever the superclass returns.
	 */
	public Activity result;
	
	/**
	 * Primary becomes inactive but focused and secondary suspended and active, before the pair
	 * replaces GameApp.current.activity.
	 */
	public static void install(Activity primary, PurchaseScreen secondary)
	{
		ActivityPair pair = new ActivityPair();
		
		secondary.parent = primary;
		pair.primary = primary;
		pair.secondary = secondary;
		
		primary.setActive(false);
		primary.setFocused(true);
		
		secondary.setSuspended(true);
		secondary.setActive(true);
		
		// GameApp is told of the switch before the pair is stored, so during that call
		// GameApp.current.activity still names the previous activity.
		GameApp.current.onActivityChanged(primary, secondary);
		GameApp.current.activity = pair;
	}
	
	@Override
	public final Activity attachTo(Activity activity)
	{
		// Leaving for the primary reverses install step by step: the secondary is deactivated and
		// unsuspended, the primary unfocused and activated, and the switch is reported from
		// secondary to primary.
		if (activity == this.primary)
		{
			this.result = this.primary;
			this.secondary.setActive(false);
			this.secondary.setSuspended(false);
			this.primary.setFocused(false);
			this.primary.setActive(true);
			
			GameApp.current.onActivityChanged(this.secondary, this.primary);
			return this.result;
		}
		
		// Any other activity goes through the superclass, and its return is kept in result as
		// well.
		return this.result = super.attachTo(activity);
	}
	
	@Override
	public final int mapKeyCode(int keyCode)
	{
		return this.secondary.mapKeyCode(keyCode);
	}
	
	@Override
	public final void onActivate()
	{
		// Activation, deactivation, resume and suspend reach the secondary first and then the
		// primary.
		this.secondary.onActivate();
		this.primary.onActivate();
	}
	
	@Override
	public final void onChildAdded(Activity child)
	{
		this.secondary.onChildAdded(child);
	}
	
	@Override
	public final void onChildRemoved(Activity child)
	{
		this.secondary.onChildRemoved(child);
	}
	
	@Override
	public final void configurationChanged()
	{
		
	}
	
	@Override
	public final void onDeactivate()
	{
		this.secondary.onDeactivate();
		this.primary.onDeactivate();
	}
	
	@Override
	public final void onEnter()
	{
		// Enter, start, tick and viewport changes reach the primary first, so in each pass the
		// secondary's work follows the primary's.
		this.primary.onEnter();
		this.secondary.onEnter();
	}
	
	@Override
	public final void onFocusGained()
	{
		this.secondary.onFocusGained();
	}
	
	@Override
	public final void onFocusLost()
	{
		this.secondary.onFocusLost();
	}
	
	@Override
	public final void onFlagCleared(int flag, int value)
	{
		this.secondary.onFlagCleared(flag, value);
	}
	
	@Override
	public final void onFlagSet(int flag, int value)
	{
		this.secondary.onFlagSet(flag, value);
	}
	
	@Override
	public final void onHide()
	{
		this.secondary.onHide();
	}
	
	@Override
	public final boolean handleInput(int eventType, int action, int[] xs, int[] ys)
	{
		return this.secondary.handleInput(eventType, action, xs, ys);
	}
	
	@Override
	public final void onPointerUp(int x, int y)
	{
		this.secondary.onPointerUp(x, y);
	}
	
	@Override
	public final void onPointerMove(int x, int y)
	{
		this.secondary.onPointerMove(x, y);
	}
	
	@Override
	public final void onPointerDown(int x, int y)
	{
		this.secondary.onPointerDown(x, y);
	}
	
	@Override
	public final void onResume()
	{
		this.secondary.onResume();
		this.primary.onResume();
	}
	
	@Override
	public final void onShow()
	{
		this.secondary.onShow();
	}
	
	@Override
	public final void onSuspend()
	{
		this.secondary.onSuspend();
		this.primary.onSuspend();
	}
	
	@Override
	public final void onViewportChanged(int right, int bottom)
	{
		this.primary.onViewportChanged(right, bottom);
		this.secondary.onViewportChanged(right, bottom);
	}
	
	@Override
	public final void onStart()
	{
		this.primary.onStart();
		this.secondary.onStart();
	}
	
	@Override
	public final void onTick()
	{
		this.primary.onTick();
		this.secondary.onTick();
	}
	
	@Override
	public final void updateFlags(int bitMask, int flagMask, int scroll, int[] targetCount)
	{
		this.secondary.updateFlags(bitMask, flagMask, scroll, targetCount);
	}
}
