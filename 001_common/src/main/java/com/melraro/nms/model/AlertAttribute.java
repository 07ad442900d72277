package com.melraro.nms.model;

/**
 * A property that flags an alert of the given type; a null type means it opens none.
 */
public interface AlertAttribute {

    /**
     * Callers must allow for null, which means the property opens no alert.
     */
    Alert.Type getAlertType();
}
