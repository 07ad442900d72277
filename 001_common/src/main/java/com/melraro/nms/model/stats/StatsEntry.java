package com.melraro.nms.model.stats;

import java.io.Serializable;

/**
 * One sample of a stats table: the device it comes from, its time (milliseconds) and the id of
 * the sampled object (its owner: the device, interface, QoS class, ...).
 */
public abstract class StatsEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract long getDeviceId();

    public abstract long getTime();

    /**
     * @return the id of the sampled object
     */
    protected abstract long getOwnerId();

    /**
     * @return true if both entries are samples of the same object
     */
    public boolean hasSameOwner(StatsEntry other) {
        // The class is compared too, because owner ids of different kinds, such as a device id and
        // an interface id, can be equal. Null gives false.
        return other != null && other.getClass() == getClass() && other.getOwnerId() == getOwnerId();
    }
}
