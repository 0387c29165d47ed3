/*
 * Mutable holder for an index, count, name, timestamp and payload.
 */
package mojo;

public final class SlotRecord
{
	public int index;
	
	public int count;
	
	public String name;
	
	public long timestamp;
	
	public Object payload;
}
