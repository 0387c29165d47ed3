/*
 * Record for one event, found by kind in updateEventProgress, which raises updatedAt.
 */
package app.games.signin;

import mojo.Base;

public final class EventEntry extends Base {
   public String eventId;
   public byte kind;
   public long updatedAt;
}
