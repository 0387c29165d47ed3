/*
 * Shows an AttackSkill's charge as a bar. bind attaches the skill and starts its body and border
 * tweens, and onUpdate derives the filled fraction and the recharge-inclusive fraction from the
 * hit count over maxCount.
 */
package game.entity;

public final class TimerBar extends FadingSelectableActor {

    public AttackSkill barTrack;

    // Shows the skill (its bar and border animations), or nothing for null.
    public final void bind(AttackSkill skill) {
        // Unlike the bonus bar, binding null leaves stateFlags untouched, so an earlier active bit
        // can remain set.
        this.barTrack = skill;
        if (skill != null) {
            this.stateFlags = 1;
            this.bodyTween.setFrameTiming(skill.statA, 0);
            this.borderTween.setFrameTiming(skill.statB, 0);
        }
    }

    @Override
    public final void updateState() {
        if (this.barTrack == null) {
            return;
        }
        this.stateFlags |= 1;
    }

    @Override
    public final void onUpdate() {
        if ((this.stateFlags & 1) == 0) {
            return;
        }
        AttackSkill t = this.barTrack;
        short group = t.statC;
        // The bar is active once at least one hit is stored.
        boolean active = t.hitCount >= 1;
        float cur = t.hitCount;
        short total = t.maxCount;
        // Progress counting rechargeProgress is capped at 1. If total is 0, this float division
        // yields Infinity or NaN.
        float pct = Math.min((t.hitCount + t.rechargeProgress) / total, 1.0F);
        // For example, hitCount 2 with maxCount 4 passes 0.5 as the current fraction.
        this.setSelected(group, active, cur / total, pct);
    }

    @Override
    public final void prepareDisplay() {
        if (this.barTrack == null) {
            return;
        }
        this.stateFlags &= -4;
        this.sliderOffset = 0.0F;
        this.bodyTween.active = false;
        this.borderTween.color = -7982584;
        this.accentTween.elapsed = 1;
        this.accentTween.endTick = 0;
    }
}
