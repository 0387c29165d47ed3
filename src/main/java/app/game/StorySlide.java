package app.game;

import math.Affine2;
import mojo.GameApp;
import mojo.Sprite;
import mojo.SpriteQuad;

public final class StorySlide {
   public short imageId;
   public short transTime;
   public short fadeDelay;
   public short fadeDuration;
   public short fadeOutDuration;
   public com.android.billingclient.api.a_2[] messages;
   public SpriteQuad image;
   /**
    * A value of -1 means no sound or animation. readFrom reads these only when flagged.
    */
   public short musicId = -1;
   public short animId = -1;
   public final Affine2 affine = new Affine2();

   // Scales the image so that it covers the whole screen, centered.
   public final void fitToScreen() {
      Sprite image = this.image;
      if (image == null) {
         return;
      }

      int width = GameApp.width;
      int height = GameApp.height;
      float imageWidth = image.width;
      float imageHeight = image.height;
      float screenWidth = width;
      float screenHeight = height;
      // The larger ratio covers the screen and crops the excess. A 1024x768 image on 1920x1080
      // scales by 1.875 to 1920x1440, so ty is -180.
      float scale = Math.max(screenWidth / imageWidth, screenHeight / imageHeight);
      Affine2 affine = this.affine;
      affine.setScale(scale, scale);
      affine.tx = (screenWidth - imageWidth * scale) / 2.0F;
      affine.ty = (screenHeight - imageHeight * scale) / 2.0F;
   }
}
