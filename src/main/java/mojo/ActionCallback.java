package mojo;

/**
 * Target of GameLoop's screen, display and configuration events: the event type is the action.
 */
public final class ActionCallback extends EventDispatcher
{
   @Override
   public void dispatchEvent(final int type, final Object payload)
   {
      GameLoop.instance.runAction(type);
   }
}
