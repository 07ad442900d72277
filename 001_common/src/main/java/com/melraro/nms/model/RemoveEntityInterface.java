package com.melraro.nms.model;

/**
 * A property whose values, once removed from their owner, are deleted as well.
 */
public interface RemoveEntityInterface {

    /**
     * Answered per constant, so one enum can mix removing and non-removing properties.
     */
    boolean removeValues();
}
