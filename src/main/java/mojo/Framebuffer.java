package mojo;

/**
 * A GL framebuffer object name; id 0 is the screen.
 */
public final class Framebuffer
{
   public int id;
}
