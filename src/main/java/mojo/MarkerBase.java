/*
 * Declares an empty abstract base type with no fields or methods.
 */
package mojo;

public abstract class MarkerBase
{
}
