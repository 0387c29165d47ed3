package app.config;

import app.game2.GameUtils;

import app.data.BaseScreen;
import app.data.StringTable;


import math.Affine2;
import math.SplineCurve;

import mojo.GameApp;
import mojo.PoolNode;
import mojo.Rect2;
import mojo.Sprite;

import app.game.StoreActivity;

import n2.Settings;

import app.widget.TextLabel;

import app.ui.Label;
import app.ui.Button;

public final class ScoreBadge extends Button
{
	public static TextLabel font;
	public Label label;
	public int offsetX;
	public boolean visible;

	@Override
	public final void onBoundsChanged() {
		super.onBoundsChanged();
		if (this.children[0] instanceof Label) {
			this.label = (Label)this.children[0];
		}
		// One renderer is shared by all badges and created on the first layout.
		if (ScoreBadge.font == null) {
			(ScoreBadge.font = app.data.GameApp.fontOverlay.createRenderer()).setIndex(-67127);
			ScoreBadge.font.setText(128, StringTable.getString(83, 0));
		}
	}

	@Override
	public final void onRemoved() {
		if (this.label != null) {
			int textureId = app.data.GameApp.buttonHeight;
			if (BaseScreen.touchMode && this.focused) {
				final Settings stringBuffer = GameUtils.stringBuffer;
				final SplineCurve splineCurve = (SplineCurve)PoolNode.pool[244];
				// The alpha pulse repeats every maxKnot*24 units of GameApp.sdkLevel, since 720/30
				// = 24.
				final int n = splineCurve.maxKnot * 720 / 30;
				textureId = Sprite.withAlpha(-67908, Math.round(splineCurve.valueAt(GameUtils.toWorldUnits(GameApp.sdkLevel % n)) * 255.0f), 0);
			}
			this.label.textureId = textureId;
			if (this.visible && StoreActivity.hasDiscount) {
				final Rect2 bounds = this.label.getBounds();
				final int n2 = bounds.left + bounds.width - this.label.anchor.marginRight - this.offsetX;
				final int n3 = bounds.top + bounds.height / 2;
				// The badge stretches only for text wider than 90. Width 180 gives scale 2, and
				// the text starts 162 left of the anchor.
				final float max = Math.max(1.0f, ScoreBadge.font.width / 90.0f);
				final Affine2 scaleMatrix = GameUtils.scaleMatrix;
				scaleMatrix.setScale(max, 1.0f);
				scaleMatrix.tx = (float)n2;
				scaleMatrix.ty = (float)n3;
				GameUtils.drawLayer(1371, -1, scaleMatrix);
				ScoreBadge.font.moveTo((float)n2 - max * 81.0f, (float)n3, 48);
			}
		}
		super.onRemoved();
	}
}
