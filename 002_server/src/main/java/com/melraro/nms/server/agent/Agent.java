/*
 * Startable service that takes named configuration properties and reports whether it is running.
 */
package com.melraro.nms.server.agent;

import com.melraro.nms.common.Startable;
import com.melraro.nms.model.Property;

import java.util.Map;

public interface Agent extends Startable {

    void setProperties(Map<String,Property> properties);

    boolean isRunning();
}
