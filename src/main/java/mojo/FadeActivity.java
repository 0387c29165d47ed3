/*
 * Fades between two activities by drawing a full-screen layer of colour alpha << 24 over the inner
 * activity, with alpha following a tick clock read from GameApp.sdkLevel. In state 1 alpha rises
 * from 0 to 255 over source. In state 2 it falls from 255 to 0 over target. State 0 means
 * finished, and at that point target becomes the current, active activity. attachTo retargets a
 * running fade, and onTick advances it and switches phases.
 */
package mojo;

import java.lang.ref.Reference;

public final class FadeActivity extends Activity
{
	public int alpha;
	public int endAlpha;
	
	public Activity inner;
	public Activity source;
	public Activity target;
	
	public int duration;
	public int startAlpha;
	public int startTick;
	
	public int state;
	
	@Override
	public final Activity attachTo(Activity activity)
	{
		if (this.state == 1)
		{
			this.target = activity;
		}
		else if (this.state == 2)
		{
			this.source = this.target;
			this.target = activity;
			this.source.setVisible(false);
			
			this.state = 1;
			
			// Turning back mid fade-in keeps the same darkness: with duration 30 and 10 ticks into
			// the fade-in (alpha 255 - 85 = 170), the fade-out starts 20 ticks in, at 255 * 20 /
			// 30 = 170.
			int elapsedTicks = GameApp.sdkLevel - this.startTick;
			
			this.setup(this.source, 0, 255, Math.max(0, this.duration - elapsedTicks));
		}
		
		return this;
	}
	
	@Override
	public final void goBack()
	{
		
	}
	
	@Override
	public final void onEnter()
	{
		this.inner.onEnter();
		
		Clipping.draw(this.alpha << 24, 0.0F, 0.0F, GameApp.width, GameApp.height);
	}
	
	@Override
	public final void onViewportChanged(int right, int bottom)
	{
		this.inner.onViewportChanged(right, bottom);
	}
	
	@Override
	public final void onTick()
	{
		int elapsedTicks = GameApp.sdkLevel - this.startTick;
		
		if (elapsedTicks > this.duration)
		{
			if (this.state == 1)
			{
				this.source.setSuspended(false);
				
				// Collect and release resources whose owners are gone
				System.gc();
				
				while (true)
				{
					Reference reference = Platform.referenceQueue.poll();
					
					if (reference == null)
					{
						break;
					}
					
					((NativeResource) Platform.trackedResources.remove(reference)).release();
					reference.clear();
				}
				
				GameApp.current.onActivityChanged(this.source, this.target);
				
				this.state = 2;
				// duration is set before setup because setup divides by it; it must be nonzero
				// here and in onTick.
				this.duration = this.target.getDefaultSize(false);
				
				// The fade-in starts one tick in, from alpha 255 toward 0.
				this.setup(this.target, 0xFF, 0x00, 1);
				
				this.target.setSuspended(true);
				// Shown once entered: the screens' onShow reads what their onSuspend sets up.
				this.target.setVisible(true);
			}
			else if (this.state == 2)
			{
				this.state = 0;
				(GameApp.current.activity = this.target).setActive(true);
			}
			
			return;
		}
		
		if (this.state == 2)
		{
			this.inner.onTick();
		}
		
		// Linear interpolation with integer division: 0 to 255 over 20 ticks gives 255 * 5 / 20 =
		// 63 after 5 ticks.
		this.alpha = this.startAlpha + (((this.endAlpha - this.startAlpha) * elapsedTicks) / this.duration);
	}
	
	public final void setup(Activity activity, int beginAlpha, int endAlpha, int elapsedTicks)
	{
		this.inner = activity;
		this.startTick = GameApp.sdkLevel - elapsedTicks;
		this.startAlpha = beginAlpha;
		this.endAlpha = endAlpha;
		this.alpha = startAlpha + (((endAlpha - beginAlpha) * elapsedTicks) / this.duration);
	}
}
