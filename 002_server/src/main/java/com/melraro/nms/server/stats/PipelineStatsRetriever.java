/*
 * Changes only how device resources are collected for pipeline devices: each resource can yield
 * several rows from the pipeline driver, and every one is added and validated against that
 * resource. The other steps, and the shared time and table suffix, come from the inherited
 * getStats.
 */
package com.melraro.nms.server.stats;

import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.stats.ZzDeviceResourceStatsEntry;
import com.melraro.nms.server.agent.SnmpAgent;
import com.melraro.nms.server.drivers.snmp.PipelineDriver;
import com.melraro.nms.server.drivers.snmp.SnmpConnectorException;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stats retriever used for pipelines
 *
 */
public class PipelineStatsRetriever extends GenericStatsRetriever {

    private static final Logger log = LoggerFactory.getLogger(PipelineStatsRetriever.class);

    @Override
    protected void getDeviceResourcesStats(List<SqlInsertableRowDescriptor> descriptors) {
        final String tableName = ZzDeviceResourceStatsEntry.class.getSimpleName().toUpperCase() + statsTableId;
        // The driver must be a PipelineDriver; the cast is outside the try, so any other driver
        // type throws out of getStats.
        PipelineDriver pipelineDriver = (PipelineDriver) driver;
        for (DeviceResource deviceResource: device.getDeviceResources()) {
            try {
                List<SqlInsertableRowDescriptor> stats = pipelineDriver.getPipelineStats(deviceResource, time, tableName);
                if (stats != null) {
                    for (SqlInsertableRowDescriptor descriptor : stats) {
                        descriptors.add(descriptor);
                        SnmpAgent.getInstance().getDeviceSnmpRetrievers().get(device.getId()).validateStats(deviceResource, descriptor);
                    }
                }
            } catch(SnmpConnectorException e) {
                // An SNMP failure drops only this resource's rows, and the log keeps the
                // exception's stack trace.
                log.warn("error while retrieving stats for pipeline " + device.getIp() + " resource " + deviceResource.getName(), e);
            }
        }
    }

}
