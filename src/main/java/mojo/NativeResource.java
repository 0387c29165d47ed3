package mojo;

/**
 * Something that holds a native or GL object and frees it in release().
 */
public abstract class NativeResource
{
   public abstract void release();
}
