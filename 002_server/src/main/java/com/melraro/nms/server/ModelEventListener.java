/*
 * Callback through which the dispatcher delivers an entity and its ModelEvent.
 */
package com.melraro.nms.server;

import com.melraro.nms.common.messaging.ModelEvent;
import com.melraro.nms.model.NmsEntity;

public interface ModelEventListener {
	void modelEventReceived(NmsEntity entity, ModelEvent event);
}
