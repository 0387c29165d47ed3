/*
 * Drives a progress bar bound to a BonusState. bind sets up the tweens and marks the bar active,
 * and onUpdate reads the bonus's progress against its duration on each update and passes it to
 * setSelected. prepareDisplay and updateState clear and re-raise the active bit.
 */
package game.entity;

import app.mesh.MeshBuilder;

public final class ResourceBar extends FadingSelectableActor {

    public BonusState sourceSlot;

    @Override
    public final void updateState() {
        if (this.sourceSlot == null) {
            return;
        }
        this.stateFlags |= 1;
    }

    public final void bind(BonusState bonus) {
        this.stateFlags = 0;
        // The same animator part is assigned on every bind, whether or not a bonus is attached.
        this.animator = MeshBuilder.parts[1364];
        this.sliderOffset = 1.0F;
        this.bodyTween.active = true;
        this.accentTween.elapsed = 1;
        this.accentTween.endTick = 0;
        // A missing bonus, or one whose bonusA is -1, leaves the bar unbound with stateFlags 0, so
        // onUpdate does nothing.
        if (bonus == null || bonus.bonusA == -1) {
            this.sourceSlot = null;
            return;
        }
        this.sourceSlot = bonus;
        this.stateFlags = 1;
        this.bodyTween.setFrameTiming(bonus.bonusA, 0);
        this.borderTween.setFrameTiming(bonus.bonusB, 0);
    }

    @Override
    public final void onUpdate() {
        // Bit 0 of stateFlags gates all updates, and sourceSlot is non-null whenever bind has set
        // it.
        if ((this.stateFlags & 1) == 0) {
            return;
        }
        BonusState t = this.sourceSlot;
        short group = t.bonusC;
        boolean active = t.progress >= t.requiredProgress;
        // Flag bit 512 switches the denominator from duration to altDuration. For example,
        // progress 30 of duration 60 gives 0.5.
        float cur = (float) t.progress / (float) ((t.flags & 512) == 0 ? t.duration : (int) t.altDuration);
        int total = (t.flags & 512) == 0 ? t.duration : (int) t.altDuration;
        float pct = Math.min((t.progress + t.pending) / total, 1.0F);
        this.setSelected(group, active, cur, pct);
    }

    @Override
    public final void prepareDisplay() {
        if (this.sourceSlot == null) {
            return;
        }
        // Masking with -4 clears bits 0 and 1, which stops updates until updateState sets bit 0
        // again.
        this.stateFlags &= -4;
        this.sliderOffset = 0.0F;
        this.bodyTween.active = false;
        this.borderTween.color = -7982584;
        this.accentTween.elapsed = 1;
        this.accentTween.endTick = 0;
    }
}
