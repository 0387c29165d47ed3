package app.config;

import app.game2.GameUtils;

import app.data.BaseScreen;

import mojo.GlRenderer;

import app.game.ProductCell;

import app.ui.BoxLayout;
import app.ui.Container;
import app.ui.Container2;
import app.ui.Label;
import app.ui.LayoutParams;
import app.ui.Widget;

/**
 * A yes/no prompt; an action of -1 means that button is not shown.
 */
public final class PromptScene extends BaseScreen
{
    public ProductCell yesButton;
    public ProductCell noButton;
    public String yesText;
    public int yesAction;
    public String noText;
    public int noAction;
    public String firstText;
    public int firstAction;
    public Label firstButton;
    public String secondText;
    public int secondAction;
    public Label secondButton;
    public int[] colors;
    
    public PromptScene() {
        this.yesAction = -1;
        this.noAction = -1;
        this.hasMenu = true;
    }
    
    @Override
    public final void onFlagSet(final int action, final int key) {
        // Key 13 confirms whenever a yes action exists. Keys 12 and 11 act only when both buttons
        // exist.
        if (key == 13 && this.yesAction != -1) {
            BaseScreen.playClick();
            this.dispatchEvent(this.yesAction, Boolean.TRUE);
            return;
        }
        if (this.yesAction != -1 && this.noAction != -1) {
            if (key == 12) {
                BaseScreen.playClick();
                this.dispatchEvent(this.yesAction, Boolean.TRUE);
                return;
            }
            if (key == 11) {
                BaseScreen.playClick();
                this.dispatchEvent(this.noAction, Boolean.FALSE);
                return;
            }
        }
        super.onFlagSet(action, key);
    }
    
    @Override
    public final void buildContent(final Container2 container2) {
        if (this.noAction != -1) {
            // The no button gets event type -1 and yes gets 1; handleEvent dispatches by sign.
            this.noButton = GameUtils.createWidget(this, -1, this.noText, null);
            GameUtils.setClip(this.noButton, 1, 4, 40, 80, app.data.GameApp.pageOffset, app.data.GameApp.pageOffset + 0);
            GameUtils.attachSprite(3, this.noButton, 1);
            container2.add(this.noButton);
        }
        if (this.yesAction != -1) {
            this.yesButton = GameUtils.createWidget(this, 1, this.yesText, null);
            GameUtils.setClip(this.yesButton, 2, 4, 40, app.data.GameApp.pageOffset + 0, app.data.GameApp.pageOffset, 80);
            GameUtils.attachSprite(2, this.yesButton, 2);
            container2.add(this.yesButton);
        }
    }
    
    @Override
    public final void buildMenu(final Container2 container2, final Container container) {
        // Panel height follows screen width. Width 1280 at layoutPercent 10 gives 128.
        final int layoutOffset = mojo.GameApp.width * app.data.GameApp.layoutPercent / 100;
        setPanelBounds(container, 0, layoutOffset, app.data.GameApp.rowHeight, layoutOffset);
        container.anchor.verticalMode = 0;
        container.layout = new BoxLayout(8, 2);
        final LayoutParams layoutParams = new LayoutParams();
        layoutParams.horizontalMode = 5;
        layoutParams.marginTop = 8;
        layoutParams.marginBottom = 8;
        // Each text line is optional; a null text skips its label.
        if (this.firstText != null) {
            (this.firstButton = newLabelButton(this.firstAction, this.firstText, app.data.GameApp.fontNormal, container, layoutParams)).alignment = 16;
        }
        if (this.secondText != null) {
            (this.secondButton = newCappedButton(this.secondAction, this.secondText, app.data.GameApp.fontLabel, container, layoutParams)).alignment = 16;
            this.secondButton.glyphAdvances = this.colors;
        }
    }
    
    @Override
    public final void handleEvent(final int event, final Object sender, final Object data) {
        final int eventType = ((Widget)sender).eventType;
        if (eventType < 0) {
            BaseScreen.playClick();
            this.dispatchEvent(this.noAction, Boolean.FALSE);
        }
        else if (eventType > 0) {
            BaseScreen.playClick();
            this.dispatchEvent(this.yesAction, Boolean.TRUE);
        }
    }
    
    @Override
    public final void renderFrame() {
        final ViewportScaler themeState = StyleSheet.themeState;
        game.entity.GameWorld2.pushMatrix(GameUtils.normalMatrix);
        // Requires StyleSheet.themeState to have a source assigned.
        themeState.source.setTransform(themeState.transform);
        game.entity.GameWorld2.popMatrix();
    }
    
    @Override
    public final void goBack() {
        BaseScreen.playClick();
        // Back sends null data, unlike the No button's FALSE, so listeners can tell the two apart.
        // It fires even when noAction is -1.
        this.dispatchEvent(this.noAction, null);
    }
    
    @Override
    public final void onResume() {
        if (this.firstButton != null) {
            // The labels are disposed, but the fields keep their references until buildMenu
            // replaces them.
            this.firstButton.dispose();
        }
        if (this.secondButton != null) {
            this.secondButton.dispose();
        }
    }
}
