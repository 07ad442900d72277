/*
 * Stands in fixed single resources for the table walks of the parent driver. It reports one RAM
 * resource and one CPU resource, each with sub-index "1" and size 0, and fills their stats from
 * two scalar OIDs read with plain gets.
 */
package com.melraro.nms.server.drivers.snmp;

import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class BlueCoatDriver extends GenericDriver {
    private static final Logger log = LoggerFactory.getLogger(BlueCoatDriver.class);
    private static final OID psAlarmCpuUtilizationPct = new OID("1.3.6.1.4.1.2334.2.1.5.28");
    private static final OID psAlarmMemoryAvailablePct = new OID("1.3.6.1.4.1.2334.2.1.5.29");

    @Override
    protected List<DeviceResource> getStorageResources(
            DeviceResource.Type... storageDeviceResourceTypes)
            throws SnmpConnectorException {
        // The requested storage types are ignored, and the list always holds this one memory
        // entry.
        ArrayList<DeviceResource> list = new ArrayList<DeviceResource>(1);
        list.add(new DeviceResource("1", "Memory", 0, DeviceResource.Type.STORAGE_RAM));
        return list;
    }

    @Override
    protected SqlInsertableRowDescriptor getStorageResourceStats(
            DeviceResource deviceResource, long time,
            String tableName) {
        try {
            Variable variable = getSnmpConnector().get(psAlarmMemoryAvailablePct);
            // The device reports percent available, so used is 100 minus that value; for example,
            // 35 available gives 65 used.
            int usedPercentage = 100 - variable.toInt();
            return SqlInsertableRowDescriptor.newDeviceResourceStats(tableName, deviceResource, time, usedPercentage);
        }
        catch(SnmpConnectorException e) {
            log.debug("Exception while getting storage stats from {}", deviceResource.getDevice());
            return null;
        }
    }

    @Override
    protected List<DeviceResource> getProcessors() throws SnmpConnectorException {
        ArrayList<DeviceResource> list = new ArrayList<DeviceResource>(1);
        list.add(new DeviceResource("1", "CPU", 0, DeviceResource.Type.DEVICE_PROCESSOR));
        return list;
    }
    
    @Override
    protected SqlInsertableRowDescriptor getProcessorStats(DeviceResource deviceResource, long time, String tableName) {
        try {
            Variable variable = getSnmpConnector().get(psAlarmCpuUtilizationPct);
            // The CPU utilization percentage is stored as the used value without conversion.
            return SqlInsertableRowDescriptor.newDeviceResourceStats(tableName, deviceResource, time, variable.toLong());
        }
        catch (SnmpConnectorException e) {
            log.debug("Exception while getting processor stats from {}", deviceResource.getDevice());
            return null;
        }
    }
    
    /**
     * Manual check: binds a device and prints the resource list that the inherited
     * getDeviceResources returns.
     */
    public static void main(String[] args) throws SnmpConnectorException {
        BlueCoatDriver driver = new BlueCoatDriver();
        Device device = new Device("192.168.207.12");
        device.setSnmpPublicCommunity("public");
        driver.bind(device);
        System.out.println(driver.getDeviceResources());
    }
}
