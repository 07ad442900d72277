/*
 * Passes model change notifications on to the messaging layer by sending each received event
 * through the given MessagingManager, addressed by the event's own class name.
 */
package com.melraro.nms.server;

import com.melraro.nms.common.messaging.MessagingManager;
import com.melraro.nms.common.messaging.ModelEvent;
import com.melraro.nms.model.NmsEntity;

public class MessagingModelEventListener implements ModelEventListener {

    private MessagingManager messagingManager;

    public MessagingModelEventListener(MessagingManager messagingManager) {
        this.messagingManager = messagingManager;
    }

    @Override
    public void modelEventReceived(NmsEntity nmsEntity, ModelEvent modelEvent) {
        messagingManager.sendMessage(modelEvent.getClassName(), modelEvent);
    }
}
