/*
 * Base widget that forwards handleEvent calls from Widget sources to handleMessage with the
 * source's eventType and drops events from any other source.
 */
package app.game;

import app.ui.Widget;
import mojo.Rect2;

public abstract class ObjectEventHandler extends Widget {
   public GameActivity2 screen;

   static {
      new Rect2();
   }

   public abstract void handleMessage(int eventType, Object source, Object data);

   @Override
   public final void handleEvent(int type, Object object, Object data) {
      if (object instanceof Widget) {
         Widget widget = (Widget)object;
         this.handleMessage(widget.eventType, object, data);
      }

   }
}
