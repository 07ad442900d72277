package com.melraro.nms.server;

import javax.ejb.Remote;

/**
 * Remote view of the topic generation by registered listeners.
 */
@Remote
public interface TopicGeneratorServiceRemote extends Service {

    /**
     * null for device id 0 or an unregistered wsName; repeat calls give the same topic and count
     * one more user.
     */
    String generateTopic(String wsName, long deviceId);

    void removeTopic(String wsName, String topic);
}
