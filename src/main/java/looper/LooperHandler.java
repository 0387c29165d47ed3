package looper;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import mojo.Toolkit;

/**
 * Handler on the game loop thread's Looper; passes each message to the Toolkit.
 */
public final class LooperHandler extends Handler
{
   private final Toolkit toolkit;

   public LooperHandler(final Toolkit toolkit, final Looper looper)
   {
      super(looper);
      this.toolkit = toolkit;
   }

   @Override
   public void handleMessage(final Message msg)
   {
      toolkit.handleLooperMessage(msg);
   }
}
