package game.entity;

import app.data.StringTable;
import app.game2.GameUtils;
import app.ui.Widget;
import app.widget.TextLabel;
import mojo.Clipping;
import mojo.Sprite;

/**
 * Tutorial step machine: phases run 0, 1, 3, 4, 5, 6, with phase 7 showing "WELL DONE" between
 * steps.
 */
public final class TutorialScreen extends Widget {
  public int phase;
  public int savedPhase;
  public int waitCounter;
  public int messageStartTime;
  public PlayerShip player;
  public int travelX;
  public int travelY;
  public TextLabel messageText;
  public TextLabel leftButton;
  public TextLabel rightButton;
  public TextLabel doneText;
  public int messageY;
  public int messageSlot;

  @Override
  public final void onUpdate() {
    int required;
    switch (phase) {
      case 1: {
        boolean reached = false;
        // Distance only accumulates while the player steers by touch (the left zone's pointer).
        if (player.steerPointer != -1) {
          float vx = player.moveX;
          float vy = player.moveY;
          float speed = (float) Math.sqrt((vx * vx) + (vy * vy));
          travelX += GameWorld.scrollTick;
          travelY = (int) (travelY + speed);
          // Both totals must pass their thresholds; one alone does not finish the step.
          reached = travelX > 1440 && travelY > 480;
        }
        if (!reached) return;
        required = 1;
        break;
      }
      case 3: {
        if (!pollFlag(2)) return;
        required = 2;
        break;
      }
      case 4: {
        if (!pollFlag(4)) return;
        required = 4;
        break;
      }
      case 5: {
        if (!pollFlag(8)) return;
        required = 8;
        break;
      }
      case 6: {
        if (!pollFlag(16)) return;
        required = 16;
        break;
      }
      case 7: {
        // Once the message has been shown long enough, resume the saved phase and move on
        if (GameWorld.currentTick - messageStartTime <= 1440) return;
        // Restoring the saved phase first makes advancePhase pick the step after the one just
        // completed.
        phase = savedPhase;
        advancePhase();
        return;
      }
      default:
        return;
    }
    showWellDone(required);
  }

  @Override
  public final void onRemoved() {
    switch (phase) {
      case 1:
      case 3:
      case 4:
      case 5:
      case 6:
        drawBackground();
        drawMessage(messageText);
        break;
      case 7:
        drawBackground();
        drawMessage(doneText);
        break;
    }
  }

  public final void drawBackground() {
    int width = GameWorld2.screenWidth;
    int height = GameWorld2.screenHeight;
    int margin = GameWorld2.letterboxOffset;
    int panelAlpha = Sprite.multiplyAlpha(0x200040FF, 1);
    Clipping.draw(panelAlpha, 0, margin, width / 2, height - (margin * 2));
    Clipping.draw(Sprite.multiplyAlpha(0x202000FF, 1), width / 2, margin, width / 2, height - (margin * 2));
    // Buttons sit at the quarter and three-quarter points, e.g. 320 and 960 for a width of 1280.
    int y = (height / 2) - 350;
    leftButton.moveTo(width * 1 / 4, y, 48);
    rightButton.moveTo(width * 3 / 4, y, 48);
  }

  // Counts down each time the flag is among the held keys; the keys are cleared between counts
  public final boolean pollFlag(int flag) {
    if ((player.heldKeys & flag) != 0) {
      waitCounter--;
      if (waitCounter == 0) return true;
      // Clearing the keys means a held key counts once; the key must be reported again for the
      // next count.
      player.heldKeys = 0;
    }
    return false;
  }

  // Remembers the current phase so it can be resumed after the message
  public final void showWellDone(int slot) {
    // Only slot 1 places the message on the left quarter; any other slot uses the right.
    int direction = slot == 1 ? -1 : 1;
    savedPhase = phase;
    phase = 7;
    showMessage("WELL DONE", 1369, direction);
  }

  public final void advancePhase() {
    switch (phase) {
      case 0: {
        phase = 1;
        showMessage(StringTable.getString(97, 0), 1406, -1);
        travelX = 0;
        travelY = 0;
        return;
      }
      case 1: {
        phase = 3;
        showMessage(StringTable.getString(98, 0), 1407, 1);
        startWait(3);
        return;
      }
      case 3: {
        phase = 4;
        showMessage(StringTable.getString(99, 0), 1403, 1);
        startWait(3);
        return;
      }
      case 4: {
        phase = 5;
        showMessage(StringTable.getString(96, 0), 1404, 1);
        startWait(3);
        return;
      }
      case 5: {
        phase = 6;
        showMessage(StringTable.getString(95, 0), 1405, 1);
        startWait(1);
        return;
      }
      // Phase 6, or any unlisted phase, ends the sequence and reports completion.
      default:
        removeFromParent();
        dispatchEvent(eventType, Boolean.TRUE);
    }
  }

  public final void startWait(int seconds) {
    waitCounter = seconds;
    // Keys held before the prompt appeared do not count toward the wait.
    player.heldKeys = 0;
  }

  public final void showMessage(String text, int y, int slot) {
    messageStartTime = GameWorld.currentTick;
    // A negative slot puts the message at width/4, otherwise at 3*width/4.
    messageSlot = slot < 0 ? 1 : 3;
    messageY = y;
    messageText.setText(16, text);
  }

  public final void drawMessage(TextLabel label) {
    int width = GameWorld2.screenWidth;
    int height = GameWorld2.screenHeight;
    int margin = GameWorld2.letterboxOffset;
    GameUtils.drawTile(GameWorld.currentTick - messageStartTime, messageY, -1,
        GameUtils.translateScratch(width * messageSlot / 4, height / 2));
    label.moveTo(width * messageSlot / 4, height - margin - 100, 24);
  }
}
