/*
 * Data for one EntityGroup member: the id read as a short and its condition list.
 */
package app.level;

import mojo.Base;

// Group member.
public final class GroupMember extends Base {
  public short id;
  public Condition2[] conditions;
}
