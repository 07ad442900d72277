/*
 * Callback invoked with each event delivered to a registered listener.
 */
package com.melraro.nms.common.genericevent;

public interface GenericEventListener {
	void onEvent(GenericEvent event);
}
