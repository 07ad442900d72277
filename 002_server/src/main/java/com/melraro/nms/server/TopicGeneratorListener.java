/*
 * Callback that makes a topic name for a device and removes one.
 */
package com.melraro.nms.server;

public interface TopicGeneratorListener {

    String generateTopic(long deviceId);
    void removeTopic(String topic);

}
