package mojo;

/**
 * Event source for a system dialog: TextInputDialog posts its result events on it.
 */
public class Dialog extends EventDispatcher
{
}
