/*
 * Contract for a per-device stats collector: set the device and driver, call getStats for the rows
 * to insert, then dispose.
 */
package com.melraro.nms.server.stats;

import com.melraro.nms.model.Device;
import com.melraro.nms.server.drivers.snmp.Driver;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

import java.util.List;

/**
 * Interface for retrieving statistics
 *
 */
public interface StatsRetriever {
    public void setDevice(Device device);
    public void setDriver(Driver driver);
    public List<SqlInsertableRowDescriptor> getStats();
    public void dispose();
}
