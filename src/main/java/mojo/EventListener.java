/*
 * Base listener whose handleEvent ignores every event and whose remove returns this listener.
 */
package mojo;

import proguard.annotation.Keep;

@Keep
public class EventListener {

	public void handleEvent(int eventType, Object eventData, Object src) {
		
	}
	
	public EventListener remove(EventListener listener) {
		return this;
	}
}
