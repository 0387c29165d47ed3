/*
 * A container holding a score label and two status HUDs that passes every event straight to the
 * shared GameWorld2 instance and animates a vertical slide offset. onUpdate runs the slide from
 * swipeState: states 1 and 2 each advance until their elapsed value reaches 180, then reset
 * swipeState to 0, and state 2 also detaches the controller at that moment. onRemoved applies the
 * offset to RenderContext.offsetY around the superclass call.
 */
package game.entity;

import mojo.GameApp;
import app.ui.Container2;
import app.ui.Button;
import mojo.RenderContext;

public final class MenuController extends Container2 {
    public static int instanceCount;

    public final ScoreLabel dragTracker;
    public final VehicleStatusHud leftPointer;
    public final VehicleStatusHud rightPointer;
    public boolean dirty;
    public int startAngle;
    public int swipeState;
    public int offset;
    public Button view;
    public AimLineRenderer menu;

    public MenuController() {
        this.dragTracker = new ScoreLabel();
        this.leftPointer = new VehicleStatusHud();
        this.rightPointer = new VehicleStatusHud();
    }

    @Override
    public final void handleEvent(int eventID, final Object anchor, Object value) {
        final GameWorld2 level = GameWorld2.instance;
        level.handleEvent(eventID, anchor, value);
    }

    @Override
    public final void onBoundsChanged() {}

    // draws the menu shifted by the current slide offset
    @Override
    public final void onRemoved() {
        // RenderContext.offsetY is global, so it is set back to 0 straight after the superclass
        // call; other drawing would otherwise inherit the shift.
        RenderContext.offsetY = -offset;
        super.onRemoved();
        RenderContext.offsetY = 0;
    }

    @Override
    public final void onUpdate() {
        int max;
        switch (swipeState) {
            default:
                break;
            case 2: {
                // Elapsed value since startAngle, capped at 180 so the offset settles at its end
                // value and the state ends; e.g. sdkLevel 250 with startAngle 100 gives 150.
                max = Math.min(GameApp.sdkLevel - startAngle, 180);
                this.offset = androidx.activity.f_2.b(max, 100, 180, 0);
                if (max == 180) swipeState = 0;
                // Only this case detaches the HUD, once the slide-out completes.
                if (swipeState == 2) break;
                this.removeFromParent();
                break;
            }
            case 1: {
                max = Math.min(GameApp.sdkLevel - startAngle, 180);
                this.offset = androidx.activity.f_2.b(max, -100, 180, 100);
                if (max == 180) swipeState = 0;
                break;
            }
        }
        super.onUpdate();
    }
}
