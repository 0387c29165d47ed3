/*
 * Runs a modal dialog that steps through a DialogSequence, showing one SlideRecord's text in a
 * centred panel with up to two speech bubbles beside it. setup must run before open, because
 * layout and drawing use the label, sprite and panel that setup creates. Showing step 0 starts the
 * opening phase 2, onUpdate ends phases 2 and 3 after 360 units of GameApp.sdkLevel, and onRemoved
 * draws the panel faded by phase. Press handlers accept input only in phase 1 and record an intent
 * in inputState, and release handlers act on it by advancing or dismissing. After the last step
 * the closing phase 3 runs, then dismiss resets the screen and dispatches resultId unless it is
 * -1.
 */
package app.game;

import app.config.StyleSheet;
import app.game2.GameConstants;
import app.game2.GameUtils;
import app.game2.ScreenEffect;
import app.game2.SoundEffect;
import app.ui.UiDefaults;
import app.ui.Widget;
import app.widget.TextLabel;
import game.entity.GameWorld2;
import mojo.GameApp;
import mojo.PoolNode;
import mojo.Sprite;
import mojo.SpriteQuad;

public final class DialogScreen extends Widget
{
    /**
     * 1 is idle and accepting input, 2 is opening and 3 is closing; the value is read against
     * phaseStart.
     */
    public int phase;
    public boolean showHint;
    public DialogSequence sequence;
    public int resultId;
    public int panelX, panelY;
    public int panelWidth, panelHeight;
    public SlideRecord currentStep;
    public String text;
    public int textOffset;
    public SpeechBubble leftBubble;
    public SpeechBubble rightBubble;
    public TextureBuilder tint;
    public TextLabel widget;
    public SpriteQuad sprite;
    public int stepIndex;
    /**
     * Intent armed by a press and consumed on release: 0 none, 1 dismiss, 2 advance.
     */
    public int inputState;
    /**
     * Set only when step 0 opens, so the 500-unit input delay counts from the dialog's first
     * appearance, not from each step.
     */
    public int shownAt;
    public int phaseStart;
    public int yOffset;
    public boolean active;

    public DialogScreen() {}

    @Override
    public final void onRemoved()
    {
        // Elapsed time in the current phase, used only to pick the alpha while phase is 2 or 3;
        // phase 1 keeps the full 255.
        final int t = GameApp.sdkLevel - phaseStart;

        int alpha = 255;

        // phases 2 and 3 are the opening and closing transitions
        switch (phase)
        {
        case 2:
            alpha = androidx.activity.f_2.b(t, 255, 360, 0);
            break;
        case 3:
            alpha = androidx.activity.f_2.b(t, -255, 360, 255);
            break;
        }

        final int color = Sprite.grayToArgb(alpha);

        tint.color = color;
        tint.drawAt(panelX, panelY);

        if (leftBubble != null)
        {
            leftBubble.draw(alpha);
        }

        if (rightBubble != null)
        {
            rightBubble.draw(alpha);
        }

        // The text is placed at the panel centre, so layout must have set panelX, panelY and its
        // size first.
        final int cx = panelWidth / 2 + panelX;
        final int cy = panelHeight / 2 + panelY;
        widget.setIndex(color);
        widget.moveTo(cx, cy, 48);

        if (showHint)
        {
            // The hint sits in the top-right corner below the letterbox, inside the same 128-pixel
            // square that onPointerPressed treats as the dismiss area.
            final float x = GameApp.width - app.data.GameApp.pageOffset;
            final int y = GameWorld2.letterboxOffset + app.data.GameApp.pageOffset;
            final Sprite s = sprite;
            s.index = 1717986918;
            s.moveTo(x, y, 6);

            if (ProductLabel.enabled)
            {
                app.data.GameApp.loadFont(3).moveTo(x, y + 40, 6);
            }
        }
    }

    @Override
    public final void keyPressed(int key)
    {
        if (phase != 1)
        {
            return;
        }

        // Input is ignored until 500 units after the dialog opened, so a press left over from
        // earlier play cannot skip the first step.
        if (GameApp.sdkLevel < shownAt + 500)
        {
            return;
        }

        // Key 44 is handled exactly like key 13; keyReleased applies the same mapping, so press
        // and release match.
        if (key == 44)
        {
            key = 13;
        }

        if (key >= 32)
        {
            return;
        }

        // Codes 32 and up were rejected above, so the shift stays inside the int. For example key
        // 13 gives 0x2000, which is in 0x2068.
        final int bit = 1 << key;

        // Codes 3, 5, 6 and 13 arm an advance, and codes 1, 2 and 4 arm a dismiss; any other code
        // leaves inputState unchanged.
        if ((bit & 0x2068) != 0)
        {
            inputState = 2;
        }
        else if ((bit & 0x16) != 0)
        {
            inputState = 1;
        }
    }

    @Override
    public final void keyReleased(int key)
    {
        if (key == 44)
        {
            key = 13;
        }

        if (key >= 32)
        {
            return;
        }

        final int prev = inputState;
        inputState = 0;
        final int bit = 1 << key;

        // Release acts only when the same key group armed the intent, so a release with no
        // matching press does nothing. inputState has already been cleared, which makes each press
        // fire once.
        if (prev == 2 && (bit & 0x2068) != 0)
        {
            advance();
        }
        else if (prev == 1 && (bit & 0x16) != 0)
        {
            // A skip sends closeWidget true, unlike the natural end of the dialog.
            dismiss(true);
            GameApp.current.onResume();
        }
    }

    @Override
    public final void onPointerPressed(final int x, final int y)
    {
        if (phase != 1)
        {
            return;
        }

        if (GameApp.sdkLevel < shownAt + 500)
        {
            return;
        }

        // Any press in phase 1 arms an advance by default; a press in the corner square below
        // changes it to a dismiss.
        inputState = 2;

        // The corner square is hit-tested only while the hint is visible, and showHint is set only
        // for sequences of more than one step.
        if (showHint)
        {
            final int gs = 128;

            if (x >= GameApp.width - gs && y <= GameWorld2.letterboxOffset + gs)
            {
                inputState = 1;
            }
        }
    }

    @Override
    public final void onPointerReleased(final int x, final int y)
    {
        final int prev = inputState;
        inputState = 0;

        // Releases are not gated by phase. A dismiss also needs the release to land in the corner
        // square, so dragging out cancels it.
        switch (prev)
        {
        case 1:
            final int gs = 128;

            if (x >= GameApp.width - gs && y <= GameWorld2.letterboxOffset + gs)
            {
                dismiss(true);
                GameApp.current.onResume();
            }

            break;
        case 2:
            advance();
            break;
        }
    }

    @Override
    public final void screenChanged()
    {
        // The bounds follow the screen size, and the layout is redone only while a step's text is
        // shown; reset clears text to null.
        setBounds(0, 0, GameApp.width, GameApp.height);

        if (text != null)
        {
            layout();
        }
    }

    @Override
    public final void onUpdate()
    {
        final int t = GameApp.sdkLevel - phaseStart;

        switch (phase)
        {
        case 2:

            // At the end of the opening the step's sound is played, since showStep skips the sound
            // for step 0.
            if (t >= 360)
            {
                phase = 1;
                phaseStart = GameApp.sdkLevel;

                if (currentStep.thirdId != -1)
                {
                    SoundEffect.play(0.0f, currentStep.thirdId);
                }
            }

            break;
        case 3:

            // Closing ends with a dismiss that sends false for closeWidget; phase goes back to 1
            // first.
            if (t >= 360)
            {
                phase = 1;
                dismiss(false);
            }

            break;
        }
    }

    public final void setup(final int yo)
    {
        setEnabled(true);
        anchor = UiDefaults.anchor;
        yOffset = yo;
        widget = app.data.GameApp.fontHint.createRenderer();
        widget.index = GameConstants.textColor;
        sprite = SpriteQuad.getPooled(54);
        tint = GameUtils.createPanelA();
    }

    public final void open(final DialogSequence seq, final boolean bg, final int fade, final int resultId)
    {
        sequence = seq;
        this.resultId = resultId;
        active = true;
        setBounds(0, 0, GameApp.width, GameApp.height);
        // Single-step dialogs show no skip hint and so have no corner dismiss area.
        showHint = seq.steps.length > 1;
        stepIndex = -1;
        inputState = 0;
        leftBubble = null;
        rightBubble = null;
        ScreenEffect.setFade(fade);

        if (bg)
        {
            ScreenEffect.setFlash(831);
        }

        // stepIndex goes from -1 to 0, so showStep runs its step-0 branch and starts the opening
        // transition.
        ++stepIndex;

        showStep(stepIndex < seq.steps.length ? seq.steps[stepIndex] : null);
    }

    public final void showStep(final SlideRecord step)
    {
        currentStep = step;
        // A nonzero code on the step sets the bubble offset; otherwise the left bubble's speed is
        // used, and the offset is 0 if there is no left bubble.
        int bubbleSpeed = step.code;

        if (bubbleSpeed == 0)
        {
            final SpeechBubble ownerNode = step.firstId == -1 ? null : (SpeechBubble) PoolNode.pool[step.firstId];
            bubbleSpeed = ownerNode == null ? 0 : ownerNode.speed;
        }

        textOffset = bubbleSpeed;
        // Both ids index the shared PoolNode pool, where the entries must be SpeechBubbles; -1
        // means no bubble on that side.
        leftBubble = step.firstId == -1 ? null : (SpeechBubble) PoolNode.pool[step.firstId];
        rightBubble = step.secondId != -1 ? (SpeechBubble) PoolNode.pool[step.secondId] : null;

        // Only the first step plays the opening transition. Later steps switch in at once and play
        // their sound right away.
        if (stepIndex == 0)
        {
            phase = 2;
            shownAt = phaseStart = GameApp.sdkLevel;
        }
        else
        {
            phase = 1;

            if (step.thirdId != -1)
            {
                SoundEffect.play(0.0f, step.thirdId);
            }
        }

        text = step.text;
        layout();
    }

    public final void advance()
    {
        // stepIndex keeps growing after the last step. Further advances get no next step and fall
        // to the closing branches, where the phase check stops phase 3 from restarting.
        ++stepIndex;

        final SlideRecord next = stepIndex < sequence.steps.length ? sequence.steps[stepIndex] : null;

        if (next != null)
        {
            // A fixed sound plays on each move to a later step, in addition to that step's own
            // sound.
            SoundEffect.play(0.0f, 1478);
            showStep(next);
        }
        else if (!active)
        {
            dismiss(false);
        }
        else if (phase != 3)
        {
            phase = 3;
            phaseStart = GameApp.sdkLevel;
        }
    }

    public final void dismiss(final boolean closeWidget)
    {
        reset();

        // A resultId of -1 means the dialog reports nothing when it closes.
        if (resultId != -1)
        {
            dispatchEvent(resultId, closeWidget);
        }
    }

    public final void reset()
    {
        text = null;
        removeFromParent();
        ScreenEffect.setFade(0.0f);
        ScreenEffect.setColor(831);

        if (StyleSheet.adsEnabled)
        {
            widget.dispose();
        }
    }

    public final void layout()
    {
        final int sw = GameApp.width;
        final int sh = GameApp.height;
        panelWidth = 1100;
        final TextLabel label = widget;
        // Text wraps at 1050 pixels, which leaves 25 pixels on each side of the fixed 1100-wide
        // panel.
        final String wrapped = label.measurer.wrapText(1050, text);
        label.setText(16, wrapped);
        panelHeight = widget.getHeight() + 10;

        // A single-line text gets two extra empty-line heights, so short messages keep some
        // vertical padding.
        if (wrapped.indexOf(10) == -1)
        {
            panelHeight += 2 * label.measurer.emptyLineHeight();
        }

        // The minimum height is 300. After rounding, a measured 327 becomes (327 + 24) / 25 * 25 =
        // 350.
        panelHeight = Math.max(panelHeight, 12 * 25);
        // round up to a multiple of 25
        panelHeight = (panelHeight + 25 - 1) / 25 * 25;
        // The offset is in 1080-tall design units, scaled to the screen. For example 90 units on a
        // 720-high screen gives 60 pixels.
        final int dy = (yOffset + sequence.offsetY) * sh / 1080;
        panelX = (sw - panelWidth) / 2;
        panelY = dy + (sh - panelHeight) / 2;

        // The left bubble gets textOffset and the right bubble its negation, so a nonzero offset
        // puts them on opposite sides of the panel. With an offset of 0 both land on the right.
        if (leftBubble != null)
        {
            leftBubble.layout(panelX, panelY, panelWidth, textOffset, true);
        }

        if (rightBubble != null)
        {
            rightBubble.layout(panelX, panelY, panelWidth, -textOffset, false);
        }

        tint.rebuild(panelWidth, panelHeight, 31);
    }
}
