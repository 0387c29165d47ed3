/*
 * Plays a sequence of full-screen slides loaded by readFrom, each with an image, an optional
 * sound, an optional color animation and a list of text messages. openScreen configures a pooled
 * instance and activates it. onSuspend resets to slide 0 and onShow shows the first message. Key
 * and tap input call advance, which steps through a slide's messages, then cross-fades to the next
 * slide or ends with completeStory. onTick moves the clock, writes the color animation into the
 * shared sceneMatrix, ends cross-fades and shows messages held back by a fade-out, and onEnter
 * draws from that state. The label, panel, skip icon and matrix are static and shared by every
 * instance.
 */
package app.game;

import app.game2.GameUtils;
import app.game2.SoundEffect;
import display.SafeArea;
import app.game2.ScreenEffect;
import math.Affine2;
import math.Matrix4;
import math.SplineCurve;
import mojo.Activity;
import mojo.Assets;
import mojo.Base;
import mojo.ByteReader;
import mojo.EventListener;
import mojo.GameApp;
import mojo.GlRenderer;
import mojo.PoolNode;
import mojo.Sprite;
import mojo.SpriteQuad;
import app.widget.TextLabel;
import util.MathUtil;
import app.particle.ParticleTransform;
import app.render.FollowerSprite;
import app.text.TextNode;

public final class StoryScreen extends Activity {
   public static SpriteQuad skipImage;
   public static TextLabel messageLabel;
   public static TextNode messageQuad;
   /**
    * This static matrix is pushed around the slides and the message. It is reset on each resume
    * and set from the color animation in onTick.
    */
   public static final Matrix4 sceneMatrix = new Matrix4();
   /**
    * Length of the current cross-fade, copied from the incoming slide's transTime.
    */
   public int transitionLength;
   public SplineCurve colorAnimation;
   /**
    * Clock values bounding the color animation; animEnd -1 means none runs.
    */
   public int animStart;
   public int animEnd;
   public int musicId;
   public StorySlide[] storySlides;
   /**
    * Bit 0 allows skipping and bit 1 stops onSuspend from starting music. Bit 2 lets slides advance
    * before their color animation ends, and starts the first slide's animation in
    * onShow.
    */
   public int flags;
   public int eventId;
   /**
    * 0 after onSuspend, 1 while cross-fading from current to next, 2 while a slide is shown and
    * input can advance.
    */
   public int phase;
   // bit 0: message shown, bit 1: message waits for the fade-out, bit 2: story skipped
   public int status;
   /**
    * Clock summed from GameApp.scaleMode on each onTick; every other time field here is compared
    * against it.
    */
   public int totalTime;
   /**
    * Taps are ignored before this time; each shown message sets it 240 ahead, and onSuspend sets
    * Integer.MAX_VALUE until the first message.
    */
   public int inputUnlockTime;
   /**
    * Index of the shown message within current.messages, -1 before the first.
    */
   public int messageIndex;
   public com.android.billingclient.api.a_2 message;
   /**
    * Message fade: brightness moves from fadeFrom at fadeStart to fadeTo at fadeEnd; a fadeEnd of
    * -1 lets advance proceed at once.
    */
   public int fadeStart;
   public int fadeEnd;
   public int fadeFrom;
   public int fadeTo;
   public int slideIndex;
   public StorySlide current;
   public StorySlide next;
   public int transitionStart;
   /**
    * -1 means no particle effect; readFrom sets it only when its flag bit is present.
    */
   public int effectId = -1;
   public final FollowerSprite effect = new FollowerSprite();

   public static void openScreen(int id, Activity parent, EventListener listener, int eventId, int flags) {
      // The instance comes from PoolNode.pool by id, so its slides come from an earlier readFrom;
      // listeners are replaced, and a null listener leaves none.
      StoryScreen screen = (StoryScreen) PoolNode.pool[id];
      screen.parent = parent;
      screen.flags = flags;
      screen.eventId = eventId;
      screen.removeAllListeners();
      if (listener != null) {
         screen.addListener(listener);
      }

      GameApp.current.setActivity(screen);
   }

   @Override
   public final void onFlagSet(int device, int key) {
      // Keys 1 and 6 try to skip; keys 3, 12, 13 and 44 advance; any other key is ignored.
      if (key != 1) {
         if (key == 3) {
            this.advance();
            return;
         }

         if (key != 6) {
            if (key != 44 && key != 12 && key != 13) {
               return;
            }

            this.advance();
            return;
         }
      }

      // Skipping needs flag bit 0 and more than 2160 of clock time.
      if ((this.flags & 1) != 0 && this.totalTime > 2160) {
         this.completeStory(true);
      }
   }

   @Override
   public final void onEnter() {
      // Slides and message are drawn under sceneMatrix; the skip icon, drawn after popMatrix, is
      // not.
      game.entity.GameWorld2.pushMatrix(sceneMatrix);
      if (this.phase == 1) {
         // progress is the cross-fade percentage, capped at 100; e.g. 300 into a 600 transition
         // gives 50.
         int progress = Math.min((this.totalTime - this.transitionStart) * 100 / this.transitionLength, 100);
         StorySlide current = this.current;
         StorySlide next = this.next;
         int gray = androidx.activity.f_2.b(progress, -255, 100, 255);
         int inverse = 255 - gray;
         Sprite image = current.image;
         // The outgoing image gets 0xff in the top byte and gray in each lower byte, the incoming
         // one 255 - gray with a zero top byte; e.g. gray 200 gives 0xffc8c8c8 and 0x00373737.
         image.index = gray | (gray << 16 | 0xff000000 | gray << 8);
         image.setTransform(current.affine);
         Sprite nextImage = next.image;
         nextImage.index = inverse | (inverse << 16 | 0 | inverse << 8);
         nextImage.setTransform(next.affine);
      } else {
         StorySlide current = this.current;
         Sprite image = current.image;
         // Outside a cross-fade the current image uses index -1, all bits set.
         image.index = -1;
         image.setTransform(current.affine);
      }

      FollowerSprite effect = this.effect;
      if (effect.active) {
         effect.activate();
      }

      if ((this.status & 1) != 0) {
         int fadeEnd = this.fadeEnd;
         int fadeStart = this.fadeStart;
         int duration = fadeEnd - fadeStart;
         int elapsed = MathUtil.clamp(this.totalTime - fadeStart, 0, duration);
         int alpha = this.fadeTo;
         // Brightness moves linearly over the fade, clamped at both ends; e.g. 0 to 255 over 480
         // with 120 elapsed gives 63. A fade of zero length jumps straight to fadeTo.
         if (duration > 0) {
            int fadeFrom = this.fadeFrom;
            alpha = (alpha - fadeFrom) * elapsed / duration + fadeFrom;
         }

         int color = Sprite.grayToArgb(alpha);
         // At zero brightness nothing is drawn, which hides the message after a fade-out.
         if (alpha != 0) {
            int width = GameApp.width;
            int height = GameApp.height;
            TextNode panel = messageQuad;
            panel.index = color;
            // The panel sits on the bottom edge, and the label is centred horizontally, 20 above
            // the bottom less its own height.
            panel.moveTo(0.0F, height - panel.height, 0);
            int x = width / 2;
            int y = height - 20 - messageLabel.getHeight();
            messageLabel.setIndex(color);
            messageLabel.moveTo(x, y, 20);
         }
      }

      game.entity.GameWorld2.popMatrix();
      // The skip icon shows only once skipping is allowed and from the second slide on, inset by
      // pageOffset from the right edge and below SafeArea.top.
      if ((this.flags & 1) != 0 && this.totalTime > 2160 && this.slideIndex > 0) {
         int top = SafeArea.top;
         int margin = app.data.GameApp.pageOffset;
         int x = GameApp.width - margin;
         Sprite icon = skipImage;
         icon.index = 1717986918;
         float iconX = x;
         int y = top + margin;
         icon.moveTo(iconX, y, 6);
         if (ProductLabel.enabled) {
            Sprite hint = app.data.GameApp.loadFont(5);
            y += 40;
            hint.moveTo(iconX, y, 6);
         }
      }
   }

   @Override
   public final void onPointerDown(int x, int y) {
      // The skip area is the 128-wide strip at the right edge down to 128 below SafeArea.top; a
      // tap there skips even before input unlocks.
      if ((this.flags & 1) != 0 && this.totalTime > 2160) {
         int left = GameApp.width - 128;
         int bottom = SafeArea.top + 128;
         if (x >= left && y <= bottom) {
            this.completeStory(true);
            return;
         }
      }

      // Other taps wait for inputUnlockTime and act only in phase 2.
      if (this.totalTime < this.inputUnlockTime) {
         return;
      }

      if (this.phase == 2) {
         this.advance();
      }
   }

   @Override
   public final void onViewportChanged(int width, int height) {
      // Both slides and the message are laid out again for the new size.
      StorySlide current = this.current;
      if (current != null) {
         current.fitToScreen();
      }

      StorySlide next = this.next;
      if (next != null) {
         next.fitToScreen();
      }

      if (this.message != null) {
         this.layoutMessage();
      }
   }

   @Override
   public final void onSuspend() {
      // Flag bit 1 suppresses the music.
      if ((this.flags & 2) == 0) {
         ScreenEffect.playEffect(this.musicId);
      }

      // The shared label, panel and skip icon are built once, by whichever screen starts first.
      if (messageLabel == null) {
         (skipImage = SpriteQuad.getPooled(54)).index = 1717986918;
         (messageLabel = app.data.GameApp.fontOverlay.createRenderer()).styleIndices = app.game2.IntTable.defaultIndices;
         (messageQuad = new TextNode()).setSprite(SpriteQuad.getPooled(79), 2, 25);
      }

      this.phase = 0;
      this.status = 0;
      this.totalTime = 0;
      this.messageIndex = -1;
      this.message = null;
      this.fadeEnd = -1;
      // Taps stay locked until onShow shows the first message.
      this.inputUnlockTime = Integer.MAX_VALUE;
      this.slideIndex = 0;
      // Slide 0's image is loaded here; later images load in advance and are disposed when their
      // slide is left.
      StorySlide slide = this.storySlides[0];
      this.current = slide;
      if (slide.image == null) {
         slide.image = Assets.getImage(slide.imageId);
      }

      this.animEnd = -1;
      this.animStart = -1;
      // sceneMatrix starts as identity, so slides are drawn unchanged until a color animation
      // writes to it.
      sceneMatrix.setIdentity();
      FollowerSprite effect = this.effect;
      effect.active = false;
      int effectId = this.effectId;
      // The shared MathUtil.viewport is set to an identity, full-screen view before the effect is
      // loaded and centred. onTick repeats this on every frame while the effect is active.
      if (effectId != -1) {
         ParticleTransform viewport = MathUtil.viewport;
         int width = GameApp.width;
         int height = GameApp.height;
         viewport.left = 0.0F;
         viewport.top = 0.0F;
         viewport.right = width + 0.0F;
         viewport.bottom = height + 0.0F;
         Affine2 matrix = viewport.matrix;
         matrix.m00 = 1.0F;
         matrix.m01 = 0.0F;
         matrix.m10 = 0.0F;
         matrix.m11 = 1.0F;
         matrix.tx = 0.0F;
         matrix.ty = 0.0F;
         Affine2 inverseMatrix = viewport.inverseMatrix;
         inverseMatrix.m00 = 1.0F;
         inverseMatrix.m01 = 0.0F;
         inverseMatrix.m10 = 0.0F;
         inverseMatrix.m11 = 1.0F;
         inverseMatrix.tx = -0.0F;
         inverseMatrix.ty = -0.0F;
         Affine2 baseMatrix = viewport.baseMatrix;
         baseMatrix.m00 = 1.0F;
         baseMatrix.m01 = 0.0F;
         baseMatrix.m10 = 0.0F;
         baseMatrix.m11 = 1.0F;
         baseMatrix.tx = 0.0F;
         baseMatrix.ty = 0.0F;
         Affine2 inverseBaseMatrix = viewport.inverseBaseMatrix;
         inverseBaseMatrix.m00 = 1.0F;
         inverseBaseMatrix.m01 = 0.0F;
         inverseBaseMatrix.m10 = 0.0F;
         inverseBaseMatrix.m11 = 1.0F;
         inverseBaseMatrix.tx = -0.0F;
         inverseBaseMatrix.ty = -0.0F;
         viewport.offsetX = 0.0F;
         viewport.offsetY = 0.0F;
         // The effect is centred and its kind set before spawn is called.
         effect.enabled = true;
         effect.active = true;
         float centerX = width / 2;
         float centerY = height / 2;
         effect.x = centerX;
         effect.y = centerY;
         effect.setKind(effectId);
         effect.spawn(0, 1);
      }

      // Slide 0's sound starts with the screen; later slides' sounds start when their cross-fade
      // ends.
      short soundId = this.current.musicId;
      if (soundId != -1) {
         SoundEffect.play(0.0F, soundId);
      }

      StorySlide current = this.current;
      if (current != null) {
         current.fitToScreen();
      }

      StorySlide next = this.next;
      if (next != null) {
         next.fitToScreen();
      }
   }

   @Override
   public final void onTick() {
      int delta = GameApp.scaleMode;
      int time = this.totalTime + delta;
      this.totalTime = time;
      // While the animation runs, the six evaluated values fill the diagonal m00, m11, m22 and the
      // column m03, m13, m23; after animEnd the last values stay.
      if (time <= this.animEnd) {
         float frame = GameUtils.toWorldUnits(time - this.animStart);
         this.colorAnimation.evaluate(frame);
         float[] values = SplineCurve.tempValues;
         Matrix4 matrix = sceneMatrix;
         matrix.m00 = values[0];
         matrix.m11 = values[1];
         matrix.m22 = values[2];
         matrix.m03 = values[3];
         matrix.m13 = values[4];
         matrix.m23 = values[5];
      }

      FollowerSprite effect = this.effect;
      if (effect.active) {
         ParticleTransform viewport = MathUtil.viewport;
         int width = GameApp.width;
         int height = GameApp.height;
         viewport.left = 0.0F;
         viewport.top = 0.0F;
         viewport.right = width + 0.0F;
         viewport.bottom = height + 0.0F;
         Affine2 matrix = viewport.matrix;
         matrix.m00 = 1.0F;
         matrix.m01 = 0.0F;
         matrix.m10 = 0.0F;
         matrix.m11 = 1.0F;
         matrix.tx = 0.0F;
         matrix.ty = 0.0F;
         Affine2 inverseMatrix = viewport.inverseMatrix;
         inverseMatrix.m00 = 1.0F;
         inverseMatrix.m01 = 0.0F;
         inverseMatrix.m10 = 0.0F;
         inverseMatrix.m11 = 1.0F;
         inverseMatrix.tx = -0.0F;
         inverseMatrix.ty = -0.0F;
         Affine2 baseMatrix = viewport.baseMatrix;
         baseMatrix.m00 = 1.0F;
         baseMatrix.m01 = 0.0F;
         baseMatrix.m10 = 0.0F;
         baseMatrix.m11 = 1.0F;
         baseMatrix.tx = 0.0F;
         baseMatrix.ty = 0.0F;
         Affine2 inverseBaseMatrix = viewport.inverseBaseMatrix;
         inverseBaseMatrix.m00 = 1.0F;
         inverseBaseMatrix.m01 = 0.0F;
         inverseBaseMatrix.m10 = 0.0F;
         inverseBaseMatrix.m11 = 1.0F;
         inverseBaseMatrix.tx = -0.0F;
         inverseBaseMatrix.ty = -0.0F;
         viewport.offsetX = 0.0F;
         viewport.offsetY = 0.0F;
         float centerX = width / 2;
         float centerY = height / 2;
         effect.x = centerX;
         effect.y = centerY;
         // draw advances the effect by the same delta as the clock.
         effect.draw(delta);
      }

      if (this.phase == 2) {
         int status = this.status;
         // A message held back by a slide change is shown once the fade-out is over and the
         // cross-fade has reached phase 2; it is the new slide's first message, since advance
         // reset messageIndex to -1.
         if ((status & 2) != 0 && this.totalTime > this.fadeEnd) {
            this.status = status & ~2;
            com.android.billingclient.api.a_2[] messages = this.current.messages;
            int index = this.messageIndex + 1;
            this.messageIndex = index;
            com.android.billingclient.api.a_2 nextMessage;
            if (index >= messages.length) {
               nextMessage = null;
            } else {
               nextMessage = messages[index];
            }

            if (nextMessage != null) {
               this.showMessage(nextMessage);
               StorySlide current = this.current;
               // It fades in with the new slide's timing; if that slide has no messages, nothing
               // is shown and the old text stays hidden at zero brightness.
               this.startFade(0, 255, current.fadeDelay, current.fadeDuration);
            }
         }
      }

      // When the cross-fade ends, the old image is disposed and next becomes current, with its
      // sound started.
      if (this.phase == 1 && this.totalTime - this.transitionStart >= this.transitionLength) {
         this.phase = 2;
         StorySlide current = this.current;
         SpriteQuad image = current.image;
         if (image != null) {
            image.dispose();
            current.image = null;
         }

         StorySlide slide = this.current = this.next;
         this.next = null;
         short soundId = slide.musicId;
         if (soundId != -1) {
            SoundEffect.play(0.0F, soundId);
         }
      }
   }

   /**
    * Clearing bit 0 stops further skips. Status bit 2 makes getDefaultSize return 720 instead
    * of 2160. The event is sent before the parent is restored; with no parent, this screen stays.
    */
   public final void completeStory(boolean skipped) {
      this.flags &= ~1;
      if (skipped) {
         this.status |= 4;
      }

      int eventId = this.eventId;
      if (eventId != -1) {
         this.dispatchEvent(eventId, skipped);
      }

      Activity parent = this.parent;
      if (parent != null) {
         GameApp.current.setActivity(parent);
      }
   }

   public final void layoutMessage() {
      int width = GameApp.width;
      // Wrap width is 90% of the screen but never below 960; e.g. a width of 800 gives 960, and
      // 1920 gives 1728.
      int maxWidth = Math.max(width * 90 / 100, 960);
      String text = this.message.b;
      String wrapped = messageLabel.measurer.wrapText(maxWidth, text);
      messageLabel.setText(16, wrapped);
      // The panel spans the full width and is 40 plus 25 taller than the text.
      int height = messageLabel.getHeight() + 40;
      messageQuad.setSize(width, height + 25);
   }

   public final void advance() {
      // Input is ignored outside phase 2 and until the current fade has finished.
      if (this.phase != 2) {
         return;
      }

      int time = this.totalTime;
      if (time < this.fadeEnd) {
         return;
      }

      com.android.billingclient.api.a_2[] messages = this.current.messages;
      int index = this.messageIndex + 1;
      this.messageIndex = index;
      int length = messages.length;
      StorySlide slide = null;
      com.android.billingclient.api.a_2 nextMessage;
      if (index >= length) {
         nextMessage = null;
      } else {
         nextMessage = messages[index];
      }

      // A further message of the same slide replaces the text at once, at the finished fade's end
      // brightness, 255 after a fade-in.
      if (nextMessage != null) {
         this.showMessage(nextMessage);
         return;
      }

      // After the last message, the slide waits for its color animation unless flag bit 2 is set.
      if (time < this.animEnd && (this.flags & 4) == 0) {
         return;
      }

      int nextIndex = this.slideIndex + 1;
      this.slideIndex = nextIndex;
      StorySlide[] slides = this.storySlides;
      if (nextIndex < slides.length) {
         slide = slides[nextIndex];
      }

      if (slide != null) {
         this.next = slide;
         if (slide.image == null) {
            slide.image = Assets.getImage(slide.imageId);
         }

         this.next.fitToScreen();
         // The cross-fade starts now and runs for the next slide's transTime, with that slide's
         // color animation started alongside.
         this.phase = 1;
         this.transitionStart = this.totalTime;
         this.transitionLength = slide.transTime;
         this.startColorAnimation(slide.animId);
         this.messageIndex = -1;
         // With a fade-out, the old message fades from 255 to 0 and onTick later shows the next
         // slide's first message. Without one, that message is shown at once and fades in, so the
         // next slide needs at least one message.
         short fadeOutDuration = this.current.fadeOutDuration;
         if (fadeOutDuration > 0) {
            this.status = 2 | this.status;
            this.startFade(255, 0, 0, fadeOutDuration);
         } else {
            this.messageIndex = 0;
            this.showMessage(this.next.messages[0]);
            StorySlide next = this.next;
            this.startFade(0, 255, next.fadeDelay, next.fadeDuration);
         }

         return;
      }

      // After the last slide the story ends as not skipped.
      this.completeStory(false);
   }

   public final void showMessage(com.android.billingclient.api.a_2 message) {
      // Each message locks input for 240 and wraps the text again.
      this.status |= 1;
      this.message = message;
      this.inputUnlockTime = this.totalTime + 240;
      this.layoutMessage();
   }

   public final void startFade(int from, int to, int delay, int duration) {
      // The fade starts delay after now; e.g. at 1000 with delay 240 and duration 480 it runs from
      // 1240 to 1720, and advance waits for that end.
      int start = this.fadeStart = this.totalTime + delay;
      this.fadeFrom = from;
      this.fadeEnd = start + duration;
      this.fadeTo = to;
   }

   /**
    * An animEnd of -1 disables the color animation in onTick and never holds back advance.
    */
   public final void startColorAnimation(int id) {
      if (id == -1) {
         this.animEnd = -1;
         return;
      }

      // The curve comes from the pool by id, and animEnd is derived from the start time and the
      // knot count plus one.
      SplineCurve animation = this.colorAnimation = (SplineCurve) PoolNode.pool[id];
      int start = this.animStart = this.totalTime;
      int frames = animation.maxKnot + 1;
      this.animEnd = androidx.activity.f_2.b(frames, 720, 30, start);
   }

   @Override
   public final void readFrom(ByteReader reader) {
      // The data is read in order: music id, an effect id if its flag bit is set, then the slides.
      this.musicId = reader.readShort();
      if (reader.readBit()) {
         this.effectId = reader.readShort();
      }

      this.storySlides = new StorySlide[reader.readShort()];

      for (int i = 0; i < this.storySlides.length; i++) {
         StorySlide slide = new StorySlide();
         // Each slide has two flag bits: bit 0 marks a sound id and bit 1 an animation id; the
         // shift and unshift return the same two bits.
         int bits = reader.readBits(2) << 1;
         slide.imageId = (short) reader.readShort();
         int mask = bits >> 1;
         if ((mask & 1) != 0) {
            slide.musicId = (short) reader.readShort();
         }

         int transTime = reader.readUnsignedShort();
         // Stored times are multiplied by 24 (720 / 30), e.g. 30 becomes 720; stored values above
         // 1365 exceed 32767 and wrap under the short cast.
         slide.transTime = (short) (transTime * 720 / 30);
         slide.fadeDelay = (short) (reader.readUnsignedShort() * 720 / 30);
         slide.fadeDuration = (short) (reader.readUnsignedShort() * 720 / 30);
         slide.fadeOutDuration = (short) (reader.readUnsignedShort() * 720 / 30);
         if ((mask >> 1 & 1) != 0) {
            slide.animId = (short) reader.readShort();
         }

         slide.messages = new com.android.billingclient.api.a_2[reader.readShort()];

         for (int j = 0; j < slide.messages.length; j++) {
            com.android.billingclient.api.a_2 text = new com.android.billingclient.api.a_2();
            // Each message text is read as UTF-8 and passed through Base.NLS.
            text.b = Base.NLS(reader.readUtf8String());
            slide.messages[j] = text;
         }

         this.storySlides[i] = slide;
      }
   }

   /**
    * fadeEnd is still -1 from onSuspend, so advance shows the first message right away. startFade
    * then fades it in with the first slide's timing.
    */
   @Override
   public final void onShow() {
      // phase is set to 2 first because advance returns in any other phase.
      this.phase = 2;
      this.advance();
      StorySlide current = this.current;
      this.startFade(0, 255, current.fadeDelay, current.fadeDuration);
      if ((this.flags & 4) != 0) {
         this.startColorAnimation(this.current.animId);
      }
   }

   @Override
   public final int getDefaultSize(boolean entering) {
      if ((this.status & 4) != 0) {
         return 720;
      }

      return 2160;
   }

   @Override
   public final void goBack() {
      // Outside phase 3, back acts as key 13, which advances like a tap but without the
      // input-unlock delay.
      if (this.phase != 3) {
         this.onFlagSet(1, 13);
         return;
      }

      this.completeStory(false);
   }

   @Override
   public final void onResume() {
      // The current image is freed and current is dropped; onSuspend reloads slide 0.
      this.message = null;
      StorySlide current = this.current;
      if (current != null) {
         SpriteQuad image = current.image;
         if (image != null) {
            image.dispose();
            current.image = null;
         }

         this.current = null;
      }

      // The effect is released only when this screen has one.
      if (this.effectId != -1) {
         this.effect.release(true);
      }
   }
}
