package app.config;

import app.game2.GameUtils;

import app.data.BaseScreen;
import app.data.StringTable;

import mojo.Assets;
import mojo.Base;
import mojo.Clipping;
import mojo.GameApp;
import mojo.Sprite;
import mojo.SpriteQuad;

import app.game.GameActivity;
import app.game.ProductCell;

import app.ui.BoxLayout;
import app.ui.Container;
import app.ui.Container2;
import app.ui.LayoutParams;
import app.ui.Layouts;
import app.ui.TouchState;
import app.ui.Widget;

/**
 * The constructor picks the mode: 0 is a cancellable prompt, 1 is a choice screen with a
 * confirmation step. Fields change type with mode. In mode 0, choiceHolder is a String and assets
 * a SpriteQuad. In mode 1, they are the main view and a cached Container2.
 */
public final class ConfirmDialog extends BaseScreen
{
	public final int mode;
	public String message;
	public Object choiceHolder;
	public Base assets;

	public ConfirmDialog() {
		this.mode = 0;
		this.hasMenu = true;
	}

	public ConfirmDialog(final String message) {
		this.mode = 1;
		this.message = message;
		this.hasMenu = true;
	}

	/**
	 * Panel height follows screen width. Width 1280 with layoutPercent 10 gives 128, truncated by
	 * integer division.
	 */
	public static void layoutMessage(final Container container, final String text) {
		final int layoutOffset = GameApp.width * app.data.GameApp.layoutPercent / 100;
		setPanelBounds(container, 0, layoutOffset, app.data.GameApp.rowHeight, layoutOffset);
		container.anchor.verticalMode = 0;
		container.layout = new BoxLayout(8, 2);
		final LayoutParams layoutParams = new LayoutParams();
		layoutParams.horizontalMode = 5;
		layoutParams.marginTop = 8;
		layoutParams.marginBottom = 8;
		newCappedButton(app.data.GameApp.buttonStyle, text, app.data.GameApp.fontLabel, container, layoutParams).alignment = 16;
	}

	@Override
	public final void onFlagSet(final int action, final int key) {
		switch (this.mode) {
			case 0: {
				if (key == 13) {
					BaseScreen.playClick();
					MainMenuScreen.INSTANCE.connectProgressListener();
				}
				else {
					super.onFlagSet(action, key);
				}
				return;
			}
			default: {
				final Container2 current = this.currentScreen;
				final Object holder = this.choiceHolder;
				// On the main view, keys 7 and 11 pick choice 1, and keys 8 and 12 open
				// confirmation; key 13 is ignored there. On the confirmation view only key 13
				// acts, confirming with choice 3.
				if (current == (Container2)holder) {
					if (key == 7) {
						this.handleChoice((current == (Container2)holder) ? 1 : 4);
						return;
					}
					if (key != 8) {
						if (key == 11) {
							this.handleChoice((current == (Container2)holder) ? 1 : 4);
							return;
						}
						if (key != 12) {
							return;
						}
					}
				}
				else if (key != 13) {
					return;
				}
				this.chooseResult();
				return;
			}
		}
	}

	@Override
	public final void onEnter() {
		switch (this.mode) {
			case 1: {
				GameActivity.instance.onEnter();
				// Draws the game frame first, then a full-screen tinted fill, then the dialog on
				// top.
				Clipping.draw(Sprite.multiplyAlpha(-871297783, 0), 0.0f, 0.0f, GameApp.width, GameApp.height);
				this.currentScreen.onRemoved();
				return;
			}
			default: {
				super.onEnter();
				return;
			}
		}
	}

	@Override
	public final void onSuspend() {
		switch (this.mode) {
			case 0: {
				// Loaded before super.onSuspend() and released in onResume, so each suspend/resume
				// pair holds at most one image.
				if (this.assets == null) {
					this.assets = Assets.getImage(1091);
				}
				super.onSuspend();
				return;
			}
			default: {
				super.onSuspend();
				return;
			}
		}
	}

	@Override
	public final void onTick() {
		switch (this.mode) {
			case 1: {
				GameActivity.instance.onTick();
				return;
			}
			default: {
				super.onTick();
				return;
			}
		}
	}

	@Override
	public final void buildContent(final Container2 container2) {
		switch (this.mode) {
			case 0: {
				this.addTextButton(container2, 2, Base.NLS("CANCEL"), null, -1);
				this.addIconButton(container2, 1, null, (SpriteQuad)this.assets);
				return;
			}
			default: {
				final ProductCell w = GameUtils.createWidget(this, 1, StringTable.getString(7, 0), null);
				GameUtils.setClip(w, 1, 4, 40, 80, app.data.GameApp.pageOffset, app.data.GameApp.pageOffset + 0);
				GameUtils.attachSprite(8, w, 1);
				container2.add(w);
				final ProductCell w2 = GameUtils.createWidget(this, 2, StringTable.getString(6, 0), null);
				GameUtils.setClip(w2, 2, 4, 40, app.data.GameApp.pageOffset + 0, app.data.GameApp.pageOffset, 80);
				GameUtils.attachSprite(9, w2, 2);
				container2.add(w2);
				return;
			}
		}
	}

	@Override
	public final void buildMenu(final Container2 choiceHolder, final Container container) {
		switch (this.mode) {
			case 0: {
				final int layoutOffset = GameApp.width * app.data.GameApp.layoutPercent / 100;
				setPanelBounds(container, 0, layoutOffset, app.data.GameApp.rowHeight, layoutOffset);
				container.anchor.verticalMode = 0;
				container.layout = new BoxLayout(8, 2);
				final LayoutParams layoutParams = new LayoutParams();
				layoutParams.horizontalMode = 5;
				layoutParams.marginTop = 8;
				layoutParams.marginBottom = 8;
				if (this.message != null) {
					newLabelButton(app.data.GameApp.iconOffset, this.message, app.data.GameApp.fontOverlay, container, layoutParams).alignment = 16;
				}
				// In this mode choiceHolder must already hold the button text.
				newCappedButton(app.data.GameApp.buttonStyle, (String)this.choiceHolder, app.data.GameApp.fontLabel, container, layoutParams).alignment = 16;
				return;
			}
			default: {
				this.choiceHolder = choiceHolder;
				layoutMessage(container, this.message);
				return;
			}
		}
	}

	@Override
	public final void handleEvent(final int event, final Object sender, final Object data) {
		switch (this.mode) {
			case 0: {
				final int eventType = ((Widget)sender).eventType;
				if (eventType == 2) {
					this.goBack();
				}
				else if (eventType == 1) {
					BaseScreen.playClick();
					MainMenuScreen.INSTANCE.connectProgressListener();
				}
				return;
			}
			default: {
				this.handleChoice(((Widget)sender).eventType);
				return;
			}
		}
	}

	@Override
	public final void goBack() {
		switch (this.mode) {
			case 1: {
				// Back on the confirmation view returns to the main view (choice 4). On the main
				// view it does nothing.
				if (this.currentScreen != (Container2)this.choiceHolder) {
					this.handleChoice((this.currentScreen == (Container2)this.choiceHolder) ? 1 : 4);
				}
				return;
			}
			default: {
				super.goBack();
				return;
			}
		}
	}

	public final void handleChoice(final int choice) {
		BaseScreen.playClick();
		switch (choice) {
			case 1: {
				GameActivity.instance.resumeSavedGame(false);
				final GameActivity instance = GameActivity.instance;
				instance.transitioning = false;
				this.setSuspended(false);
				GameApp.current.activity = instance;
				// Advances only when the activity is waiting on this dialog and is still busy;
				// otherwise it falls back to the main menu.
				if (this != instance.dialogPending || !instance.busy) {
					instance.showMainMenu();
					return;
				}
				instance.advanceToNextScene();
				return;
			}
			case 3: {
				GameActivity.instance.resumeSavedGame(true);
				final GameActivity instance2 = GameActivity.instance;
				instance2.transitioning = false;
				this.setSuspended(false);
				GameApp.current.activity = instance2;
				if (this != instance2.dialogPending || !instance2.busy) {
					instance2.showMainMenu();
					return;
				}
				instance2.advanceToNextScene();
				return;
			}
			case 4: {
				this.setCurrentScreen((Container2)this.choiceHolder);
				return;
			}
			case 2: {
				// The confirmation view is built once and cached in assets. Its NO button raises 4
				// and YES raises 3.
				if (this.assets == null) {
					final Container2 assets = new Container2();
					assets.touchState = new TouchState();
					assets.setBounds(0, 0, GameApp.width, GameApp.height);
					final Container container = new Container();
					container.layout = Layouts.DEFAULT;
					container.anchor = LayoutParams.DEFAULT;
					layoutMessage(container, StringTable.getString(3, 0));
					assets.add(container);
					final ProductCell w = GameUtils.createWidget(this, 4, Base.NLS("NO"), null);
					GameUtils.setClip(w, 1, 4, 40, 80, app.data.GameApp.pageOffset, app.data.GameApp.pageOffset + 0);
					GameUtils.attachSprite(3, w, 1);
					assets.add(w);
					final ProductCell w2 = GameUtils.createWidget(this, 3, Base.NLS("YES"), null);
					GameUtils.setClip(w2, 2, 4, 40, app.data.GameApp.pageOffset + 0, app.data.GameApp.pageOffset, 80);
					GameUtils.attachSprite(2, w2, 2);
					assets.add(w2);
					assets.layoutChildren();
					this.assets = assets;
				}
				this.setCurrentScreen((Container2)this.assets);
				return;
			}
		}
	}

	@Override
	public final void onResume() {
		switch (this.mode) {
			case 0: {
				final SpriteQuad spriteQuad = (SpriteQuad)this.assets;
				if (spriteQuad != null) {
					// Nulling forces a fresh load on the next suspend.
					spriteQuad.dispose();
					this.assets = null;
				}
				super.onResume();
				return;
			}
			default: {
				super.onResume();
				return;
			}
		}
	}

	public final void chooseResult() {
		// From the main view this opens confirmation (2); from the confirmation view it confirms
		// (3).
		this.handleChoice((this.currentScreen != (Container2)this.choiceHolder) ? 3 : 2);
	}
}
