/*
 * Supplies the app's style: static fonts, flags and layout data, spacing values set by the
 * constructor, and a createView factory. createView builds a ProductCell that reports eventType to
 * the listener, uses pooled sprite 61 as its icon, and is clipped to a square sized 70 in wide
 * layout or 40 otherwise.
 */
package app.config;

import app.data.GameApp;
import app.game.ProductCell;
import app.game2.GameUtils;
import app.ui.Container2;
import app.ui.LayoutParams;
import app.widget.TextMeasurer;

import mojo.EventListener;
import mojo.SpriteQuad;

public final class StyleSheet extends GameApp {
   public static TextMeasurer font;
   public static TextMeasurer altFont;
   public static boolean musicEnabled;
   public static boolean sfxEnabled;
   public static boolean wideLayout;
   public static boolean touchEnabled;
   public static boolean adsEnabled;
   public static boolean altLayout;
   public static boolean themeMatches;
   public static LayoutParams defaultLayout;
   public static ViewportScaler themeState;
   public static int[] cachedIndexes;
   /**
    * Both tables hold 18 entries and match at positions 0, 1 and 10 to 17. They differ only in
    * positions 2 to 9.
    */
   public static final int[] layoutTableA = new int[]{16, 16, 16, 17, 28, 29, 44, 46, 45, 47, 19, 21, 22, 20, 24, 26, 27, 25};
   public static final int[] layoutTableB = new int[]{16, 16, 37, 36, 42, 43, 38, 40, 39, 41, 19, 21, 22, 20, 24, 26, 27, 25};

   public StyleSheet() {
      margin = -56750;
      padding = 1070;
      spacing = 1094;
   }

   @Override
   public final ProductCell createView(Container2 container, EventListener listener, int eventType) {
      ProductCell cell = new ProductCell();
      cell.eventType = eventType;
      // The cell starts in state 2, and the listener is added after the event type is set.
      cell.state = 2;
      cell.addListener(listener);
      SpriteQuad icon = SpriteQuad.getPooled(61);
      int color = GameApp.buttonHeight;
      cell.icon = icon;
      cell.iconColor = color;
      cell.width2 = icon.width;
      cell.height3 = icon.height;
      // One value is used for both clip dimensions, so the clip is always square.
      int size = wideLayout ? 70 : 40;
      int offset = GameApp.pageOffset;
      GameUtils.setClip(cell, 1, 3, offset, size, size, offset + 0);
      container.add(cell);
      return cell;
   }

}
