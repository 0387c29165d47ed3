/*
 * Shows a carousel of pages loaded from a byte stream, each with an image, a title, a wrapped
 * subtext and a URL that opens when the centre page is chosen. readFrom must run first, since
 * later steps read its arrays. createDefaultScreen then wraps the subtexts and makes the labels,
 * onSuspend builds the projection and loads the images, and onResume releases them. onTick eases
 * scrollPos toward scrollTarget and refreshes the labels, renderFrame draws up to five pages
 * through drawPage's slot table, and the pointer handlers and onFlagSet set scrollTarget.
 */
package app.data;

import android.content.Intent;
import android.net.Uri;

import app.ui.Container;
import app.ui.Container2;
import app.widget.TextLabel;
import app.widget.TextMeasurer;
import math.FixedMatrix4;
import math.Matrix4;
import mojo.Assets;
import mojo.Base;
import mojo.ByteReader;
import mojo.GlRenderer;
import mojo.Platform;
import mojo.RenderContext;
import mojo.Sprite;
import net.brinevio.flt.MainActivity;
import util.MathUtil;

/**
 * Carousel of pages. Positions are 16.16 fixed-point page indices: 65536 is one page, and adding
 * 32768 before the shift rounds to the nearest page. A drag starts in onPointerDown, follows the
 * pointer in onPointerMove and ends in onPointerUp.
 */
public final class StoryScreen extends BaseScreen {
	public static StoryScreen instance;
	/**
	 * Either 2, or 3 when the screen is at least 1920 pixels wide; it scales layout units, the
	 * label wrap width, drag distance, easing speed and the bottom strip that is passed to the
	 * base class.
	 */
	public static int scale;
	public static final Matrix4 tmpMatrix;
	public TextLabel title;
	public TextLabel subtitle;
	/**
	 * Holds scrollPos at pointer down, or -1 while no drag is active; pointer moves are applied as
	 * offsets from it.
	 */
	public int dragIndex;
	public int dragStartX;
	public int dragStartY;
	/**
	 * Becomes true once the pointer strays more than 6 pixels (|dx| + |dy|) from the press; a
	 * release without it counts as a tap.
	 */
	public boolean dragMoved;
	/**
	 * Parallel per-page arrays sized by readFrom; pageImages is filled in onSuspend and emptied in
	 * onResume.
	 */
	public Sprite[] pageImages;
	public String[] pageNames;
	public String[] pageTexts;
	public String[] pageSubtexts;
	public String[] pageUrls;
	public int[] pageIds;
	public int scrollPos;
	public int scrollTarget;
	public String bookTitle;
	public int labelGap;
	/**
	 * The page whose texts the labels hold; -1 forces onTick to refill them.
	 */
	public int currentIndex;
	public final FixedMatrix4 screenTransform;
	public final FixedMatrix4 pageTransform;

	static {
		// Slot 2 is the centre, with no offset or tilt, size 100 and brightness 255. Slots 1 and
		// 3, and slots 0 and 4, mirror each other with x and angle negated, and they get smaller
		// and darker outward.
		layout = new int[] { -400, -80, 100, 50, 100, -280, -40, 75, 60, 180, 0, 0, 0, 100, 255, 280, -40, -75, 60, 180, 400, -80, -100, 50, 100 };
		scale = 2;

		tmpMatrix = new Matrix4();
	}

	public StoryScreen() {
		currentIndex = -1;
		screenTransform = new FixedMatrix4();
		pageTransform = new FixedMatrix4();
	}

	@Override
	public final void createDefaultScreen() {
		super.createDefaultScreen();
		scale = 2;
		if (mojo.GameApp.width >= 1920)
			scale = 3;

		final TextMeasurer b = GameApp.fontButton;
		final TextMeasurer h = GameApp.fontHeader;
		final int n = pageNames.length;
		// Subtexts are wrapped in place to 400 * scale pixels, so readFrom must already have
		// filled the arrays.
		for (var i = 0; i < n; i++)
			pageSubtexts[i] = h.wrapText(400 * scale, pageSubtexts[i]);

		dragIndex = -1;
		title = b.createRenderer();
		subtitle = h.createRenderer();
		subtitle.setIndex(-2039584);

		labelGap = b.lineHeight() + h.lineHeight();
	}

	@Override
	public final void buildMenu(Container2 root, Container menu) {
	}

	@Override
	public final void buildContent(Container2 root) {
		GameApp.instance.createView(root, this, 1);
	}

	@Override
	public final void onItemChosen(int code) {
		// Code 1 closes the screen; code 2, which a tap on the centre page also reaches, opens
		// that page's URL.
		switch (code) {
			case 1:
				close();
				break;
			case 2:
				BaseScreen.playClick();
				run();
				break;
		}
	}

	// five slots of x, y, angle, size and brightness
	public static final int[] layout;

	// item: slot in the high 16 bits, fraction towards the next slot in the low 16 bits
	public static void drawPage(int cx, int cy, int item, Sprite sprite) {
		int i0 = item >> 16;
		// The next slot is capped at 4, so a position at slot 4 interpolates that slot with
		// itself. Example: item 98304 gives slot 1 and f = 32768, half way, so x = -280 + (0 -
		// -280) / 2 = -140 layout units.
		int i1 = Math.min(i0 + 1, 4);
		float s = 0.5f * scale;
		int o0 = i0 * 5;
		int o1 = i1 * 5;
		int f = item & 0xffff;
		float x = (MathUtil.fixedMul(f, layout[o1] - layout[o0]) + layout[o0]) * s + cx;
		float y = (MathUtil.fixedMul(f, layout[o1 + 1] - layout[o0 + 1]) + layout[o0 + 1]) * s + cy;
		float a = (MathUtil.fixedMul(f, layout[o1 + 2] - layout[o0 + 2]) + layout[o0 + 2]) * 3.1415927f / 180;
		float p = s * (MathUtil.fixedMul(f, layout[o1 + 3] - layout[o0 + 3]) + layout[o0 + 3]) / 100;
		int c = MathUtil.fixedMul(f, layout[o1 + 4] - layout[o0 + 4]) + layout[o0 + 4];

		// Offsetting by minus half the width and minus the full height puts the sprite's bottom
		// centre at (x, y), so pages stand on the baseline and tilt around that point.
		float hw = -sprite.width / 2;
		float hh = -sprite.height;
		Matrix4 m = tmpMatrix;
		m.setIdentity();
		m.rotate(a);
		m.m03 = x;
		m.m13 = y;
		m.m23 = 0;
		m.scale(p, p, p);
		m.translate(hw, hh);
		// The brightness goes into the three low bytes under an opaque 0xff top byte; c = 180
		// gives 0xffb4b4b4.
		sprite.index = 0xff000000 | c << 16 | c << 8 | c;
		sprite.commit();

		// dimmed mirror image below the page
		m.setIdentity();
		m.rotate(a);
		m.m03 = x;
		m.m13 = y;
		m.m23 = 0;
		m.scale(p, -p, p);
		m.translate(hw, hh);
		// 15 percent of the page's brightness, so 255 becomes 38.
		int shade = c * 15 / 100;
		sprite.index = 0xff000000 | shade << 16 | shade << 8 | shade;
		sprite.commit();
	}

	@Override
	public final void renderFrame() {
		GlRenderer.clearScreen(0);

		final int w2 = mojo.GameApp.width / 2;
		final int y0 = 180 * scale;
		final int n = pageNames.length;

		// The nearest page, with halves rounding up: scrollPos 98304 (1.5 pages) gives 2.
		int j0 = (scrollPos + 32768) >> 16;

		// Far pages on each side are drawn first and the nearest page last, so nearer pages cover
		// farther ones; at most five pages appear.
		int i0 = Math.max(j0 - 2, 0);
		for (int i = i0; i < j0; i++) {
			// Adding 131072 (two slots) puts the nearest page near slot 2: with scrollPos 196608,
			// page 1 gets offset 0, which is slot 0. Offsets below 0 fall left of slot 0 and are
			// skipped.
			int off = (i << 16) + 131072 - scrollPos;
			if (off < 0) continue;
			drawPage(w2, y0, off, pageImages[i]);
		}

		int i1 = Math.min(j0 + 2, n - 1);
		for (int i = i1; i > j0; i--) {
			int off = (i << 16) + 131072 - scrollPos;
			if (off > 262144) continue;
			drawPage(w2, y0, off, pageImages[i]);
		}

		drawPage(w2, y0, (j0 << 16) + 131072 - scrollPos, pageImages[j0]);

		int x = mojo.GameApp.width / 2 + 0;
		int y = 30 * scale + y0;
		title.moveTo(x, y, 20);

		y += labelGap;
		subtitle.moveTo(x, y, 20);
	}

	@Override
	public final void onTick() {
		int d = scrollTarget - scrollPos;
		int flag = scale;
		// Each tick moves at most scale << 12; at scale 2 that is 8192, one eighth of a page.
		d = MathUtil.clamp(d, -(flag << 12), flag << 12);
		scrollPos += d;

		int idx = (scrollPos + 32768) >> 16;
		if (currentIndex != idx) {
			currentIndex = idx;
			title.setText(0, pageTexts[idx]);
			subtitle.setText(16, pageSubtexts[idx]);
		}
	}

	public final void updateTransforms() {
		int w = mojo.GameApp.width << 16;
		int h = mojo.GameApp.height << 16;

		// Coordinates here are 16.16, so width and height must stay below 32768 pixels to fit an
		// int.
		int x0 = -(w / 2);
		int y0 = -(h / 2);
		int z0 = (h / 2) * -2;

		// flip the y axis and move the origin to the screen centre
		FixedMatrix4 sm = screenTransform;
		sm.m00 = 1 << 16;
		sm.m01 = 0 << 16;
		sm.m02 = 0 << 16;
		sm.m03 = 0 << 16;
		sm.m10 = 0 << 16;
		sm.m11 = 1 << 16;
		sm.m12 = 0 << 16;
		sm.m13 = 0 << 16;
		sm.m20 = 0 << 16;
		sm.m21 = 0 << 16;
		sm.m22 = 1 << 16;
		sm.m23 = 0 << 16;
		sm.m30 = 0 << 16;
		sm.m31 = 0 << 16;
		sm.m32 = 0 << 16;
		sm.m33 = 1 << 16;

		sm.m00 = MathUtil.fixedMul(1 << 16, 1 << 16);
		sm.m01 = MathUtil.fixedMul(sm.m01, 1 << 16);
		sm.m02 = MathUtil.fixedMul(sm.m02, 1 << 16);
		sm.m03 = MathUtil.fixedMul(sm.m03, 1 << 16);
		sm.m10 = MathUtil.fixedMul(sm.m10, -(1 << 16));
		sm.m11 = MathUtil.fixedMul(sm.m11, -(1 << 16));
		sm.m12 = MathUtil.fixedMul(sm.m12, -(1 << 16));
		sm.m13 = MathUtil.fixedMul(sm.m13, -(1 << 16));
		sm.m20 = MathUtil.fixedMul(sm.m20, 1 << 16);
		sm.m21 = MathUtil.fixedMul(sm.m21, 1 << 16);
		sm.m22 = MathUtil.fixedMul(sm.m22, 1 << 16);
		sm.m23 = MathUtil.fixedMul(sm.m23, 1 << 16);

		// The translation is this matrix applied to (-w/2, -h/2, -h). With y negated it becomes
		// (-w/2, h/2, -h), so pixel (0, 0) lands top left, the screen centre lies on the axis, and
		// the scene sits one screen height in front of the camera.
		final int t0 = MathUtil.fixedMul(sm.m00, x0) + MathUtil.fixedMul(sm.m01, y0) + MathUtil.fixedMul(sm.m02, z0) + sm.m03;
		final int t1 = MathUtil.fixedMul(sm.m10, x0) + MathUtil.fixedMul(sm.m11, y0) + MathUtil.fixedMul(sm.m12, z0) + sm.m13;
		final int t2 = MathUtil.fixedMul(sm.m20, x0) + MathUtil.fixedMul(sm.m21, y0) + MathUtil.fixedMul(sm.m22, z0) + sm.m23;

		sm.m03 = t0;
		sm.m13 = t1;
		sm.m23 = t2;

		// perspective projection
		FixedMatrix4 pm = pageTransform;

		// A symmetric frustum with near plane h/2, far plane 3h/2, half-width w/4 and half-height
		// h/4. At depth h it spans exactly w by h, so the pixel plane maps one to one onto the
		// screen.
		int w2 = (w / 4);
		int h2 = (h / 4);

		int o = (h / 2);
		int t = 3 * (h / 2);

		pm.m00 = (int) (((long) o << 32) / w2 >> 16);
		pm.m01 = 0 << 16;
		pm.m02 = 0 << 16;
		pm.m03 = 0 << 16;
		pm.m10 = 0 << 16;
		pm.m11 = (int) (((long) o << 32) / h2 >> 16);
		pm.m12 = 0 << 16;
		pm.m13 = 0 << 16;
		pm.m20 = 0 << 16;
		pm.m21 = 0 << 16;
		// Example for height 1080: m22 = -(1620 + 540) / (1620 - 540) = -2 and m23 = -2 * 540 *
		// 1620 / 1080 = -1620.
		pm.m22 = -(int) (((long) (t + o) << 32) / (t - o) >> 16);
		pm.m23 = MathUtil.fixedMul(o, (int) (((long) t << 32) / (t - o) >> 16)) * -2;
		pm.m30 = 0 << 16;
		pm.m31 = 0 << 16;
		pm.m32 = -1 << 16;
		pm.m33 = 0 << 16;

		// Each chain adds one row of pm times one column of sm, so pm ends up as pm times sm. The
		// sums go to temporaries first because pm is still being read while it is overwritten.
		final int f00 = MathUtil.fixedMul(pm.m00, sm.m00);
		final int f01 = MathUtil.fixedMul(pm.m01, sm.m10) + f00;
		final int f02 = MathUtil.fixedMul(pm.m02, sm.m20) + f01;
		final int f03 = MathUtil.fixedMul(pm.m03, sm.m30) + f02;

		final int f10 = MathUtil.fixedMul(pm.m00, sm.m01);
		final int f11 = MathUtil.fixedMul(pm.m01, sm.m11) + f10;
		final int f12 = MathUtil.fixedMul(pm.m02, sm.m21) + f11;
		final int f13 = MathUtil.fixedMul(pm.m03, sm.m31) + f12;

		final int f20 = MathUtil.fixedMul(pm.m00, sm.m02);
		final int f21 = MathUtil.fixedMul(pm.m01, sm.m12) + f20;
		final int f22 = MathUtil.fixedMul(pm.m02, sm.m22) + f21;
		final int f23 = MathUtil.fixedMul(pm.m03, sm.m32) + f22;

		final int f30 = MathUtil.fixedMul(pm.m00, sm.m03);
		final int f31 = MathUtil.fixedMul(pm.m01, sm.m13) + f30;
		final int f32 = MathUtil.fixedMul(pm.m02, sm.m23) + f31;
		final int f33 = MathUtil.fixedMul(pm.m03, sm.m33) + f32;

		final int g00 = MathUtil.fixedMul(pm.m10, sm.m00);
		final int g01 = MathUtil.fixedMul(pm.m11, sm.m10) + g00;
		final int g02 = MathUtil.fixedMul(pm.m12, sm.m20) + g01;
		final int g03 = MathUtil.fixedMul(pm.m13, sm.m30) + g02;

		final int g10 = MathUtil.fixedMul(pm.m10, sm.m01);
		final int g11 = MathUtil.fixedMul(pm.m11, sm.m11) + g10;
		final int g12 = MathUtil.fixedMul(pm.m12, sm.m21) + g11;
		final int g13 = MathUtil.fixedMul(pm.m13, sm.m31) + g12;

		final int g20 = MathUtil.fixedMul(pm.m10, sm.m02);
		final int g21 = MathUtil.fixedMul(pm.m11, sm.m12) + g20;
		final int g22 = MathUtil.fixedMul(pm.m12, sm.m22) + g21;
		final int g23 = MathUtil.fixedMul(pm.m13, sm.m32) + g22;

		final int g30 = MathUtil.fixedMul(pm.m10, sm.m03);
		final int g31 = MathUtil.fixedMul(pm.m11, sm.m13) + g30;
		final int g32 = MathUtil.fixedMul(pm.m12, sm.m23) + g31;
		final int g33 = MathUtil.fixedMul(pm.m13, sm.m33) + g32;

		final int h00 = MathUtil.fixedMul(pm.m20, sm.m00);
		final int h01 = MathUtil.fixedMul(pm.m21, sm.m10) + h00;
		final int h02 = MathUtil.fixedMul(pm.m22, sm.m20) + h01;
		final int h03 = MathUtil.fixedMul(pm.m23, sm.m30) + h02;

		final int h10 = MathUtil.fixedMul(pm.m20, sm.m01);
		final int h11 = MathUtil.fixedMul(pm.m21, sm.m11) + h10;
		final int h12 = MathUtil.fixedMul(pm.m22, sm.m21) + h11;
		final int h13 = MathUtil.fixedMul(pm.m23, sm.m31) + h12;

		final int h20 = MathUtil.fixedMul(pm.m20, sm.m02);
		final int h21 = MathUtil.fixedMul(pm.m21, sm.m12) + h20;
		final int h22 = MathUtil.fixedMul(pm.m22, sm.m22) + h21;
		final int h23 = MathUtil.fixedMul(pm.m23, sm.m32) + h22;

		final int h30 = MathUtil.fixedMul(pm.m20, sm.m03);
		final int h31 = MathUtil.fixedMul(pm.m21, sm.m13) + h30;
		final int h32 = MathUtil.fixedMul(pm.m22, sm.m23) + h31;
		final int h33 = MathUtil.fixedMul(pm.m23, sm.m33) + h32;

		final int i00 = MathUtil.fixedMul(pm.m30, sm.m00);
		final int i01 = MathUtil.fixedMul(pm.m31, sm.m10) + i00;
		final int i02 = MathUtil.fixedMul(pm.m32, sm.m20) + i01;
		final int i03 = MathUtil.fixedMul(pm.m33, sm.m30) + i02;

		final int i10 = MathUtil.fixedMul(pm.m30, sm.m01);
		final int i11 = MathUtil.fixedMul(pm.m31, sm.m11) + i10;
		final int i12 = MathUtil.fixedMul(pm.m32, sm.m21) + i11;
		final int i13 = MathUtil.fixedMul(pm.m33, sm.m31) + i12;

		final int i20 = MathUtil.fixedMul(pm.m30, sm.m02);
		final int i21 = MathUtil.fixedMul(pm.m31, sm.m12) + i20;
		final int i22 = MathUtil.fixedMul(pm.m32, sm.m22) + i21;
		final int i23 = MathUtil.fixedMul(pm.m33, sm.m32) + i22;

		final int i30 = MathUtil.fixedMul(pm.m30, sm.m03);
		final int i31 = MathUtil.fixedMul(pm.m31, sm.m13) + i30;
		final int i32 = MathUtil.fixedMul(pm.m32, sm.m23) + i31;
		final int i33 = MathUtil.fixedMul(pm.m33, sm.m33) + i32;

		pm.m00 = f03;
		pm.m01 = f13;
		pm.m02 = f23;
		pm.m03 = f33;

		pm.m10 = g03;
		pm.m11 = g13;
		pm.m12 = g23;
		pm.m13 = g33;

		pm.m20 = h03;
		pm.m21 = h13;
		pm.m22 = h23;
		pm.m23 = h33;

		pm.m30 = i03;
		pm.m31 = i13;
		pm.m32 = i23;
		pm.m33 = i33;

		// hand the fixed-point result to the renderer
		RenderContext.dirtyFlags |= 1;
		Matrix4 m = RenderContext.projectionMatrix;
		m.m00 = pm.m00 / 65536f;
		m.m01 = pm.m01 / 65536f;
		m.m02 = pm.m02 / 65536f;
		m.m03 = pm.m03 / 65536f;

		m.m10 = pm.m10 / 65536f;
		m.m11 = pm.m11 / 65536f;
		m.m12 = pm.m12 / 65536f;
		m.m13 = pm.m13 / 65536f;

		m.m20 = pm.m20 / 65536f;
		m.m21 = pm.m21 / 65536f;
		m.m22 = pm.m22 / 65536f;
		m.m23 = pm.m23 / 65536f;

		m.m30 = pm.m30 / 65536f;
		m.m31 = pm.m31 / 65536f;
		m.m32 = pm.m32 / 65536f;
		m.m33 = pm.m33 / 65536f;
	}

	@Override
	public final void onResume() {
		super.onResume();

		// Undoes onSuspend's setup: the projection is reset, the page sprites are disposed and
		// nulled, and the labels are disposed; currentIndex -1 makes the next onTick refill the
		// texts.
		mojo.GameApp.resetProjection();

		final int n = pageNames.length;
		for (var i = 0; i < n; i++) {
			var spr = pageImages[i];
			if (spr != null) {
				spr.dispose();
				pageImages[i] = null;
			}
		}

		currentIndex = -1;
		title.dispose();
		subtitle.dispose();
	}

	@Override
	public final void onSuspend() {
		super.onSuspend();

		// The projection is built before the pages load, and the closing onTick sets the labels
		// for the current page at once.
		updateTransforms();

		final int n = pageNames.length;
		for (var i = 0; i < n; i++) {
			Sprite sprite = Assets.getImage(pageIds[i]);
			pageImages[i] = sprite;
		}

		onTick();
	}

	@Override
	public final void readFrom(ByteReader r) {
		instance = this;
		r.readAsciiString();
		bookTitle = r.readAsciiString();

		final int n = r.readShort();
		// By default the start is the middle page, rounding down for even counts: 5 pages give 2,
		// and 4 pages give 1.
		int idx = (n + 1) / 2 - 1;
		pageNames = new String[n];
		pageTexts = new String[n];
		pageSubtexts = new String[n];
		pageUrls = new String[n];
		pageIds = new int[n];
		pageImages = new Sprite[n];

		for (var i = 0; i < n; i++) {
			// Each page record is a name, a short image id, a text, a subtext and a URL, in that
			// order; the text and subtext pass through NLS.
			String name = r.readAsciiString();
			int id = r.readShort();
			String text = Base.NLS(r.readAsciiString());
			String subtext = Base.NLS(r.readAsciiString());
			String url = r.readAsciiString();

			pageNames[i] = name;
			pageTexts[i] = text;
			pageSubtexts[i] = subtext;
			pageUrls[i] = url;
			pageIds[i] = id;

			if (Platform.objectsEqual(bookTitle, name))
				idx = i;
		}

		scrollPos = idx << 16;
		scrollTarget = scrollPos;
	}

	@Override
	public final void onViewportChanged(int w, int h) {
		super.onViewportChanged(w, h);
		updateTransforms();
	}

	@Override
	public final void onPointerMove(int x, int y) {
		if (dragIndex == -1) return;

		var dx = dragStartX - x;
		var dy = dragStartY - y;

		if (!dragMoved && Math.abs(dx) + Math.abs(dy) > 6)
			dragMoved = true;

		final int n = pageNames.length;
		// 200 * scale pixels make one page, so a 200-pixel drag at scale 2 gives 32768, half a
		// page. The clamp bound n - 1 << 16 parses as (n - 1) << 16.
		int d = (dx << 16) / (200 * scale);
		scrollTarget = MathUtil.clamp(dragIndex + d, 0, n - 1 << 16);
	}

	@Override
	public final void onPointerUp(int x, int y) {
		if (currentScreen.isCaptured()) {
			currentScreen.onPointerReleased(x, y);
			currentScreen.touchState.target = null;
			return;
		}
		if (dragIndex == -1) {
			super.onPointerUp(x, y);
			return;
		}

		// The final move updates the target before it is snapped to the nearest whole page: 1.6
		// pages (104858) becomes 131072.
		onPointerMove(x, y);

		scrollTarget = (scrollTarget + 32768) >> 16 << 16;
		if (!dragMoved) {
			int idx = (scrollPos + 32768) >> 16;
			Sprite pg = pageImages[idx];
			// Half the sprite size times scale matches the centre slot's drawn size, since slot 2
			// has size 100 and s is scale / 2.
			int pgWidth = pg.width * scale / 2;
			int pgHeight = pg.height * scale / 2;
			// Rectangle of the page's drawn width and height standing on the baseline at 180 * scale.
			int pgY = 180 * scale - pgHeight;
			int pgX = (mojo.GameApp.width - pgWidth) / 2;
			int item = -1;
			// A tap on the centre page sends 13 (open), and strips of width pgX to its left and
			// right send 11 (back) and 12 (forward), all through onFlagSet.
			if (x >= pgX && x < pgX + pgWidth && y >= pgY && y < pgY + pgHeight) {
				item = 13;
			} else if (x >= 0 && x < 0 + pgX && y >= pgY && y < pgY + pgHeight) {
				item = 11;
			} else if (x >= mojo.GameApp.width - pgX && x < mojo.GameApp.width - pgX + pgX && y >= pgY && y < pgY + pgHeight) {
				item = 12;
			}
			if (item != -1)
				onFlagSet(1, item);
		}
		dragMoved = false;
		dragIndex = -1;
	}

	@Override
	public final void onPointerDown(int x, int y) {
		currentScreen.onPointerPressed(x, y);
		if (currentScreen.isCaptured())
			return;

		// Presses in the bottom 64 * scale pixels go to the base class and start no drag.
		if (y > mojo.GameApp.height - (64 * scale)) {
			dragIndex = -1;
			super.onPointerDown(x, y);
			return;
		}
		dragStartX = x;
		dragStartY = y;
		dragMoved = false;
		dragIndex = scrollPos;
	}

	@Override
	public final void onFlagSet(int flagSet, int bitsChanged) {
		switch (bitsChanged) {
			case 11:
				// These steps change only scrollTarget, one page at a time and only within pages 0
				// to n - 1, and onTick then animates the move. The click sounds only when a step
				// happens.
				if (scrollTarget > 0) {
					BaseScreen.playClick();
					scrollTarget -= 65536;
				}
				break;
			case 12:
				final int n = pageNames.length;
				if ((scrollTarget >> 16) < n - 1) {
					BaseScreen.playClick();
					scrollTarget += 65536;
				}
				break;
			case 13:
				onItemChosen(2);
				break;
			default:
				super.onFlagSet(flagSet, bitsChanged);
				break;
		}
	}

	@Override
	public final void run() {
		final int idx = (scrollPos + 32768) >> 16;
		final String value = pageUrls[idx];
		final MainActivity a = Platform.activity;

		var uri = Uri.parse(value);
		var intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
		Platform.activity.startActivity(intent);

		restoreScreen();
	}
}
