/*
 * Names an event; that name is the key used both to register listeners and to fire.
 */
package com.melraro.nms.common.genericevent;

public interface GenericEventDescriptor {
	String getEventName();

}
