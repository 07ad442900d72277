package com.melraro.nms.server;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

/**
 * Allows listeners to register themselves in order to generate topics.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.SUPPORTS)
public class TopicGeneratorServiceBean implements TopicGeneratorServiceRemote {

    /**
     * Static, so the registry is shared by every bean instance; it is a plain HashMap with no
     * locking around it.
     */
    private static Map<String, TopicGeneratorListener> listeners = new HashMap<String, TopicGeneratorListener>();

    /**
     * Adds a listener that will be used to generate topic names.
     * @param wsName The name under which the listener is registered
     * @param listener the listener
     */
    public static void addTopicGeneratorListener(String wsName, TopicGeneratorListener listener) {
        // A second listener under the same name replaces the first.
        listeners.put(wsName, listener);
    }

    /**
     * Removes the specified listener so that it may not be notified.
     */
    public static void removeTopicGeneratorListener(String wsName) {
        listeners.remove(wsName);
    }

     /**
     * @return the name of the remote dao.
     */
    public String getName(){
        return "TopicGeneratorServiceRemote";
    }

    /**
     * Returns null when no listener is registered under wsName, or when the listener itself
     * returns null.
     */
    public String generateTopic(String wsName, long deviceId) {
        String topic = null;
        TopicGeneratorListener listener = listeners.get(wsName);
        if(listener != null) {
            topic = listener.generateTopic(deviceId);
        }
        return topic;
    }

    /**
     * Does nothing when no listener is registered under wsName.
     */
    public void removeTopic(String wsName, String topic) {
        TopicGeneratorListener listener = listeners.get(wsName);
        if(listener != null) {
            listener.removeTopic(topic);
        }
    }
}
