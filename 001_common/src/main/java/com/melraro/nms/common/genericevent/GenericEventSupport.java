/*
 * Extends listener registration with firing events, with or without attached data.
 */
package com.melraro.nms.common.genericevent;

public interface GenericEventSupport extends GenericEventNotifier {

	void fireEvent(GenericEventDescriptor eventName);

	void fireEvent(GenericEventDescriptor eventName, Object eventData);

}
