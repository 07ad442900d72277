/*
 * Registers and unregisters listeners for events keyed by a descriptor's event name.
 */
package com.melraro.nms.common.genericevent;

public interface GenericEventNotifier {

	void addEventListener(GenericEventDescriptor descriptor,
			GenericEventListener listener);
	
	void removeEventListener(GenericEventDescriptor descriptor,
			GenericEventListener listener);
}
