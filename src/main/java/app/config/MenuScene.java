package app.config;

import app.game2.GameScreen;

import app.data.BaseScreen;
import app.data.OptionDialog;
import app.data.StringTable;

import app.ui.Container;
import app.ui.Container2;
import app.ui.Label;
import app.ui.Widget;

import game.entity.GameWorld2;

public final class MenuScene extends BaseScreen
{
	public Container canvas;
	public ScoreBadge buttonGroup;
	public ScoreBadge leftButton;

	public String labelText;
	public OptionDialog eventSource;
	// Bit 1: label text changed, bit 2: button list must be rebuilt.
	public int dirtyFlags;
	public ScoreBadge rightButton;

	@Override
	public final void buildMenu(final Container2 container2, final Container canvas) {
		this.canvas = canvas;

		// The default applies only when no text was set earlier, so a caller-supplied label
		// survives.
		if (this.labelText == null) {
			this.labelText = StringTable.getString(17, 0);
		}

		// Event types 1, 2 and 4 set here select the branches in handleEvent.
		this.leftButton = (ScoreBadge)this.addListButton(canvas, this, 1, StringTable.getString(15, 0));
		this.rightButton = (ScoreBadge)this.addListButton(canvas, this, 2, StringTable.getString(67, 0));
		this.buttonGroup = (ScoreBadge)this.addListButton(canvas, this, 4, this.labelText);

		this.layoutMenu(canvas);
	}

	@Override
	public final void onSuspend() {
		super.onSuspend();
		if ((this.dirtyFlags & 0x1) != 0x0) {
			((Label)this.buttonGroup.children[0]).setText(this.labelText);
		}
		if ((this.dirtyFlags & 0x2) != 0x0) {
			this.canvas.removeAll();
			this.canvas.add(this.leftButton);
			this.canvas.add(this.rightButton);
			this.canvas.add(null);
			this.canvas.add(this.buttonGroup);
			this.layoutMenu(this.canvas);
		}
		// Packs and clears only after all pending changes are applied. Flags set later trigger
		// another pass.
		if (this.dirtyFlags != 0x0) {
			this.currentScreen.layoutChildren();
			this.dirtyFlags = 0;
		}
	}

	@Override
	public final void handleEvent(final int event, final Object sender, final Object data) {
		final GameWorld2 instance = GameWorld2.instance;
		if (sender == this.eventSource) {
			// The listener is removed before acting, so each dialog answer is handled once. Events
			// other than 0 and 1 just close the dialog.
			this.eventSource.removeListener(this);
			if (event == 0) {
				GameScreen.instance.setActivity(this);
				return;
			}
			if (event == 1) {
				instance.finishLevel(true);
			}
			return;
		}
		else {
			BaseScreen.playClick();
			switch (((Widget)sender).eventType)
			{
			default: {
				return;
			}
			case 4: {
				// Without a confirmation dialog the player quits at once; otherwise it waits
				// for the dialog's event 1.
				if (this.eventSource == null) {
					instance.finishLevel(true);
					return;
				}
				this.eventSource.addListener(this);
				GameScreen.instance.attachActivity(this.eventSource);
				return;
			}
			case 1:
			case 3: {
				GameScreen.instance.setActivity(instance);
				return;
			}
			case 2: {
				final OptionsScreen instance2 = OptionsScreen.INSTANCE;
				instance2.inGame = true;
				GameScreen.instance.attachActivity(instance2);
				return;
			}
			}
		}
	}
}
