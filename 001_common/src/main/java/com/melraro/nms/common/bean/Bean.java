package com.melraro.nms.common.bean;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;

/**
 * Simple convenience base class for a bean
 */
public abstract class Bean implements Serializable {

    /**
     * Transient event notifier
     */
    private transient PropertyChangeSupport notifier;

    /**
     * Bean constructor
     */
    public Bean() {

    }

    /**
     * Add a property change listener for all properties
     * 
     * @param listener
     *        property change listener
     */
    public void addPropertyChangeListener(final PropertyChangeListener listener) {
        // Adding a listener creates the notifier if it does not exist yet.
        getNotifier().addPropertyChangeListener(listener);
    }

    /**
     * Add a property change listener on a specific property
     * 
     * @param name
     *        property name
     * @param listener
     *        property change listener
     */
    public void addPropertyChangeListener(final String name,
            final PropertyChangeListener listener) {
        getNotifier().addPropertyChangeListener(name, listener);
    }

    /**
     * Remove a property change listener on all properties
     * 
     * @param listener
     *        property change listener
     */
    public synchronized void removePropertyChangeListener(
            final PropertyChangeListener listener) {
        getNotifier().removePropertyChangeListener(listener);
    }

    /**
     * Remove a property change listener from a specific property
     * 
     * @param name
     *        property name
     * @param listener
     *        property change listener
     */
    public synchronized void removePropertyChangeListener(final String name,
            final PropertyChangeListener listener) {
        getNotifier().removePropertyChangeListener(name, listener);
    }
    /**
     * Fire a <code>propertyChange</code> event
     * 
     * @param name
     *        property name
     * @param oldValue
     *        old property value
     * @param newValue
     *        new value
     */
    public synchronized void firePropertyChange(final Object name,
            final Object oldValue, final Object newValue) {
        // Events fired before any listener is added are dropped, because the notifier is only
        // created lazily by the add and remove methods.
        if (notifier != null) {
            // The name must not be null, since toString() is called on it without a check.
            notifier.firePropertyChange(name.toString(), oldValue, newValue);
        }
    }

    /**
     * Get the property change notifier object
     * 
     * @return change listener
     */
    private synchronized PropertyChangeSupport getNotifier() {
        // The notifier is created lazily because the field is transient, so it is null both after
        // construction and after deserialization.
        if (notifier == null) {
            notifier = new PropertyChangeSupport(this);
        }
        return notifier;

    }
}
