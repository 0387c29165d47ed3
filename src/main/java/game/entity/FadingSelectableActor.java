/*
 * Base for a selectable widget that each frame advances three animation players and eases
 * sliderOffset toward one of two targets depending on selection. setSelected is the per-frame
 * entry point: it keeps the selected bit 0x2 in stateFlags, restarts the accent animation only
 * when selection turns on, recolours the border, and moves the offset by at most three
 * camera-scale units per call. Subclasses supply updateState, onUpdate and prepareDisplay.
 */
package game.entity;

import app.mesh.MeshBuilder;
import app.render.AnimationPlayer;
import app.ui.Widget;
import util.MathUtil;

// Selection indicator: 3 animation layers and an offset that eases toward its target
public abstract class FadingSelectableActor extends Widget {
    private static final int BG_COLOR_ON = 0xFF94FFFF;
    private static final int BG_COLOR_OFF = 0xFF863208;
    public int stateFlags;
    public MeshBuilder animator;
    public float sliderOffset;
    public final AnimationPlayer bodyTween;
    public final AnimationPlayer borderTween;
    public final AnimationPlayer accentTween;

    public FadingSelectableActor() {
        this.bodyTween = new AnimationPlayer();
        this.borderTween = new AnimationPlayer();
        this.accentTween = new AnimationPlayer();
    }

    public abstract void updateState();

    public final void setSelected(int animationId, boolean selected, float selectedTarget, float idleTarget) {
        boolean wasSelected = (this.stateFlags & 0x00000002) != 0;
        AnimationPlayer select = this.accentTween;
        if (wasSelected != selected) {
            // Bit 0x2 is cleared when selection turns off; the accent animation restarts only when
            // unselected turns to selected.
            if (wasSelected || !selected) {
                this.stateFlags &= ~0x00000002;
            } else {
                this.stateFlags |= 0x00000002;
                select.setFrameTiming(animationId, 1);
            }
        }
        int color = selected ? BG_COLOR_ON : BG_COLOR_OFF;
        AnimationPlayer colored = this.borderTween;
        colored.color = color;
        int step = GameWorld.scrollTick;
        AnimationPlayer highlighted = this.bodyTween;
        highlighted.active = selected;
        highlighted.advance(step);
        colored.advance(step);
        select.advance(step);
        float maxStep = GameWorld.cameraScale * 3;
        float target = !selected ? idleTarget : selectedTarget;
        // Limits each step to maxStep; e.g. maxStep 3, offset 0 and target 10 give 3, 6, 9, then
        // 10.
        float lerped = MathUtil.clamp(target - this.sliderOffset, -maxStep, maxStep);
        this.sliderOffset += lerped;
    }

    @Override
    public abstract void onUpdate();

    public abstract void prepareDisplay();
}
