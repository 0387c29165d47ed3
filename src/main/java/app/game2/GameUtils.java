package app.game2;

import app.data.StringTable;
import app.game.ProductCell;
import app.game.ProductLabel;
import app.game.TextureBuilder;
import app.mesh.MeshBuilder;
import app.ui.Container2;
import app.ui.LayoutParams;
import app.ui.Widget;
import math.Affine2;
import math.Matrix4;
import mojo.Assets;
import mojo.EventListener;
import mojo.GameApp;
import mojo.Rect2;
import mojo.SpriteQuad;
import mojo.Texture;
import n2.Settings;

/*
 * Static helpers for widgets, frame panels, text formatting and wall-set drawing, plus
 * shared scratch math objects.
 */
public abstract class GameUtils {
  public static final Settings stringBuffer = new Settings(64);

  public static final Affine2 scratchMatrix = new Affine2();

  // Unused scratch transform.
  static {
    new Affine2();
  }

  public static final Affine2 rotMatrix = new Affine2();
  public static final Affine2 scaleMatrix = new Affine2();

  public static final Matrix4 posMatrix = new Matrix4();
  public static final Matrix4 viewMatrix = new Matrix4();
  public static final Matrix4 projMatrix = new Matrix4();
  public static final Matrix4 worldMatrix = new Matrix4();
  public static final Matrix4 normalMatrix = new Matrix4();
  public static final Rect2 pool = new Rect2();

  // Textures and sprite loaded on first use by the panel builders below.
  public static Texture frameTexB;
  public static Texture frameTexA;
  public static Texture frameTexC;
  public static Texture frameTexD;
  public static SpriteQuad spriteSheet;

  // Attaches a product badge to the given cell.
  public static void attachSprite(int xOffset, ProductCell icon, int yOffset) {
    ProductLabel label = new ProductLabel(0);
    label.slot = xOffset;
    label.target = icon;
    label.alignment = yOffset;
    icon.badge = label;
  }

  // Creates a product cell widget with an optional icon, label text and event binding.
  public static ProductCell createWidget(
      EventListener listener, int event, String text, SpriteQuad icon) {
    ProductCell widget = new ProductCell();
    widget.eventType = event;
    widget.addListener(listener);
    if (icon != null) {
      widget.icon = icon;
      widget.iconColor = -1;
      widget.width2 = icon.width;
      widget.height3 = icon.height;
    }
    if (text != null) {
      widget.setLabel(app.data.GameApp.buttonHeight, text);
    }
    return widget;
  }

  // Builds a frame panel from image assets 1051 and 1052.
  public static TextureBuilder createPanelA() {
    if (frameTexB == null) {
      SpriteQuad image = Assets.getImage(1051);
      frameTexB = image.region;
      image = Assets.getImage(1052);
      frameTexA = image.region;
      frameTexA.setWrapS();
      frameTexA.setWrapT();
    }

    TextureBuilder frame = new TextureBuilder();
    Texture topTiles = frameTexA;
    Texture bottomTiles = frameTexB;
    frame.cell = 25;
    frame.topTiles = topTiles;
    frame.bottomTiles = bottomTiles;
    return frame;
  }

  // Builds a frame panel from image assets 1092 and 1093, keeping the sprite of 1092.
  public static TextureBuilder createPanelB() {
    if (frameTexD == null) {
      SpriteQuad sprite = Assets.getImage(1092);
      spriteSheet = sprite;
      frameTexD = sprite.region;
      sprite = Assets.getImage(1093);
      frameTexC = sprite.region;
      frameTexC.setWrapT();
      frameTexC.setWrapS();
    }

    TextureBuilder frame = new TextureBuilder();
    Texture topTiles = frameTexC;
    Texture bottomTiles = frameTexD;
    frame.cell = 10;
    frame.topTiles = topTiles;
    frame.bottomTiles = bottomTiles;
    return frame;
  }

  // Loads an image asset and configures it for repeating wrap on both axes.
  public static Texture loadTexture(int index) {
    SpriteQuad image = Assets.getImage(index);
    Texture tex = image.region;
    tex.setWrapS();
    tex.setWrapT();
    return tex;
  }

  // Draws a wall-set layer translated to (x, y).
  public static void drawAt(float x, float y, int flags, int color) {
    Affine2 scratch = translateScratch(x, y);
    drawLayer(flags, color, scratch);
  }

  // Draws a tile from the wall set at a frame derived from an arbitrary counter.
  public static void drawTile(int position, int flags, int color, Affine2 transform) {
    MeshBuilder wallSet = MeshBuilder.parts[flags];
    int frameCount = (wallSet.widthHint + 1) * 720 / 30;
    position %= frameCount;
    wallSet.sampleTransform(toWorldUnits(position), color, transform);
  }

  // Draws a wall-set tile at a frame chosen from the current game time.
  public static void drawLayer(int flags, int color, Affine2 transform) {
    MeshBuilder wallSet = MeshBuilder.parts[flags];
    int frameCount = (wallSet.widthHint + 1) * 720 / 30;
    int position = GameApp.sdkLevel % frameCount;
    wallSet.sampleTransform(toWorldUnits(position), color, transform);
  }

  // Attaches the child to the panel when shown (activating it if flagged), else detaches it.
  public static void updateNode(Container2 panel, Widget child, boolean showDetail) {
    if (showDetail) {
      if (child.isAttached()) {
        return;
      }
      panel.add(child);
      char visible = (child.flags & 1) == 0 ? '\u0000' : '\u0001';
      if (visible != 0) {
        panel.setFocus(child);
      }
    } else {
      child.removeFromParent();
    }
  }

  // Formats a string table entry into the shared buffer, replacing each $1 with text.
  public static String formatText(int index, String text) {
    Settings buf = stringBuffer;
    buf.length = 0;
    String template = StringTable.getString(index, 0);

    int next = template.indexOf("$1", 0);
    if (next == -1) {
      buf.append(template);
    } else {
      int pos = 0;
      int capacity = template.length() + buf.length;
      buf.ensureCapacity(capacity);

      do {
        buf.append(template.substring(pos, next));
        buf.append(text);
        pos = next + 2;
      } while ((next = template.indexOf("$1", pos)) != -1);

      int end = template.length();
      if (pos < end) {
        buf.append(template.substring(pos, end));
      }
    }

    return buf.toString();
  }

  // Loads a Matrix4 from 9, 12 or 16 floats; other lengths are ignored.
  public static void setMatrix(Matrix4 dst, float[] data) {
    Matrix4 mat = dst;
    float[] value = data;
    int length = data.length;
    if (length != 9) {
      if (length != 12) {
        if (length != 16) {
          return;
        }

        mat.m00 = value[0];
        mat.m01 = value[1];
        mat.m02 = value[2];
        mat.m03 = value[3];
        mat.m10 = value[4];
        mat.m11 = value[5];
        mat.m12 = value[6];
        mat.m13 = value[7];
        mat.m20 = value[8];
        mat.m21 = value[9];
        mat.m22 = value[10];
        mat.m23 = value[11];
        mat.m30 = value[12];
        mat.m31 = value[13];
        mat.m32 = value[14];
        mat.m33 = value[15];
        return;
      }

      mat.setFromArray(value);
      return;
    }

    mat.m00 = value[0];
    mat.m01 = value[1];
    mat.m02 = value[2];
    mat.m10 = value[3];
    mat.m11 = value[4];
    mat.m12 = value[5];
    mat.m20 = value[6];
    mat.m21 = value[7];
    mat.m22 = value[8];
  }

  // Gives the widget new layout params with the four margins: top, left, bottom, right.
  public static void setClip(Widget part, int mask, int buttonIndex, int wallIndex,
      int triggerIndex, int wallLength, int markerCount) {
    Widget panel = part;
    LayoutParams result = LayoutParams.of(mask, buttonIndex);
    result.marginTop = wallIndex;
    result.marginLeft = triggerIndex;
    result.marginBottom = wallLength;
    result.marginRight = markerCount;
    panel.anchor = result;
  }

  // Converts a pixel value to world units (720 pixels per 30 units).
  public static float toWorldUnits(int pixel) {
    float value = pixel;
    return value * 30.0F / 720.0F;
  }

  // Loads a translation into the shared scratch matrix and returns it (reused!).
  public static Affine2 translateScratch(float tx, float ty) {
    Affine2 copy = scratchMatrix;
    copy.tx = tx;
    copy.ty = ty;
    return copy;
  }
}
