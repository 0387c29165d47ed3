package mojo;

/**
 * Target of GameLoop.invokeLater: runs the posted object on the game loop thread.
 */
public final class RunnableCallback extends EventDispatcher
{
   @Override
   public void dispatchEvent(final int type, final Object payload)
   {
      ((Base)payload).run();
   }
}
