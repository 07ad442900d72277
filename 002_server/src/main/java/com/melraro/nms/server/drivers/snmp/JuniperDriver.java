/*
 * Extends the generic SNMP driver with CPU and memory resources read from a per-component
 * operating table under a private enterprise subtree, alongside the generic virtual-memory and
 * fixed-disk storage resources. getOperatingEntries walks the description column and turns each
 * row's index suffix into the sub-index string stored on a DeviceResource. getStats later
 * dispatches on the resource type and appends that same sub-index to the CPU or memory column to
 * read the current value. Memory arrives as a percentage and is scaled to the size recorded at
 * discovery; the CPU and memory stats methods log failures and return null instead of throwing.
 */
package com.melraro.nms.server.drivers.snmp;

import com.melraro.nms.common.MapUtil;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.NmsProperty;
import com.melraro.nms.model.QosClass;
import com.melraro.nms.model.stats.ZzDeviceResourceStatsEntry;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class JuniperDriver extends GenericDriver {
    
    private static final Logger log = LoggerFactory.getLogger(JuniperDriver.class);
    
    // Operating table columns, indexed by the operating entry sub index
    public static final int[] OPERATING_DESCRIPTION = { 1, 3, 6, 1, 4, 1, 2636, 3, 1, 13, 1, 5 };
    /**
     * All four columns share one row index, so a single sub-index from the description walk
     * addresses the CPU, memory percentage and total memory of the same component.
     */
    public static final int[] CPU_USAGE = { 1, 3, 6, 1, 4, 1, 2636, 3, 1, 13, 1, 8 };
    public static final int[] MEMORY_USAGE = { 1, 3, 6, 1, 4, 1, 2636, 3, 1, 13, 1, 11 };
    public static final int[] TOTAL_MEMORY = { 1, 3, 6, 1, 4, 1, 2636, 3, 1, 13, 1, 15 };
    
    /**
     * These suffixes are appended to the component description to name its resources, so a
     * component described as Routing Engine yields Routing Engine CPU and Routing Engine Memory.
     */
    public static final String MEMORY_STRING = " Memory";
    public static final String CPU_STRING = " CPU";
    
    @Override
    public List<DeviceResource> getDeviceResources() throws SnmpConnectorException {
        final List<DeviceResource> deviceResources = new ArrayList<>();

        // Storage resources come first in the returned list, followed by the operating-table
        // entries.
        deviceResources.addAll(getStorageResources(DeviceResource.Type.STORAGE_VIRTUAL_MEMORY, DeviceResource.Type.STORAGE_FIXED_DISK));
        deviceResources.addAll(getOperatingEntries());

        return deviceResources;
    }

    private List<DeviceResource> getOperatingEntries() throws SnmpConnectorException {
        final List<DeviceResource> deviceResources = new ArrayList<>();
        final OID operationDescription = new OID(OPERATING_DESCRIPTION);
        final Map<OID, Variable> walk = snmpConnector.walk(new OID(OPERATING_DESCRIPTION));

        for (OID oid : walk.keySet()) {
            Variable variable = walk.get(oid);
            final String name = variable.toString();
            
            // Strips the column prefix to keep the full row index, which may span several
            // sub-identifiers. For a row OID ending in 5.9.1.0.0, the sub-index becomes 9.1.0.0.
            final OID remainingOid = new OID(oid.getValue(), operationDescription.size(), oid.size() - operationDescription.size());
            final String subIndex = remainingOid.toString();

            // Each row costs two separate gets, one per column, each extended with the dotted
            // sub-index string.
            Variable cpuUsage = snmpConnector.get(new OID(CPU_USAGE).append(subIndex));
            final Variable memoryUsage = snmpConnector.get(new OID(MEMORY_USAGE).append(subIndex));
            
            //CPU usage
            if (cpuUsage != null && !cpuUsage.isException() && !(cpuUsage instanceof Null) && 0 != cpuUsage.toLong()) {
                // A row with no CPU value, an exception value, a Null or a reading of 0 gets no
                // processor resource. Otherwise the row becomes a processor resource named after
                // the component.
                final DeviceResource deviceResource = new DeviceResource(subIndex, "" + name + CPU_STRING, 0, DeviceResource.Type.DEVICE_PROCESSOR);
                deviceResources.add(deviceResource);    
            }

            //Memory usage
            if (memoryUsage != null && !memoryUsage.isException() && !(memoryUsage instanceof Null) && 0 != memoryUsage.toLong()) {
                // Total memory is fetched only for rows that qualify for a memory resource, and it
                // becomes the resource size that getMemoryStats later scales percentages against.
                int memorySize = snmpConnector.get(new OID(TOTAL_MEMORY).append(subIndex)).toInt();
                final DeviceResource deviceResource = new DeviceResource(subIndex, "" + name + MEMORY_STRING, 1, memorySize, 0, DeviceResource.Type.STORAGE_RAM);
                deviceResources.add(deviceResource);

            }
        }
        return deviceResources;
    }
    
    
    @Override
    public SqlInsertableRowDescriptor getProcessorStats(DeviceResource deviceResource, long time, String tableName) {
        SqlInsertableRowDescriptor descriptor = null;
        String subIndex = deviceResource.getSubIndex();
        
        try {
            // Reads the current CPU column value for the stored sub-index. The row carries device,
            // resource and time columns plus whatever checkNAddLong adds under the used column.
            final Variable cpuUsage = snmpConnector.get(new OID(CPU_USAGE).append(subIndex));

            final Map<String, Object> properties = new HashMap<>(MapUtil.getSize(4));
            properties.put(ZzDeviceResourceStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
            properties.put(ZzDeviceResourceStatsEntry.Prop.deviceResourceId.getColumnName(), deviceResource.getId());
            properties.put(ZzDeviceResourceStatsEntry.Prop.time.getColumnName(), time);
            
            checkNAddLong(cpuUsage, properties, ZzDeviceResourceStatsEntry.Prop.used.getColumnName());

            descriptor = new SqlInsertableRowDescriptor(tableName, properties);
        }catch (Exception e) {
            // Any failure, including a connector error, is logged and leaves the descriptor null.
            log.warn("error while getting processor {} stats {}", subIndex, e);
        }

        return descriptor;
    }
    
    /**
     * Converts percentage to actual value according to resource size.
     */
    public SqlInsertableRowDescriptor getMemoryStats(DeviceResource deviceResource, long time, String tableName) {
        SqlInsertableRowDescriptor descriptor = null;
        String subIndex = deviceResource.getSubIndex();

        try {
            final Variable memoryUsagePercentage = snmpConnector.get(new OID(MEMORY_USAGE).append(subIndex));
            
            final Map<String, Object> properties = new HashMap<>(MapUtil.getSize(4));
            properties.put(ZzDeviceResourceStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
            properties.put(ZzDeviceResourceStatsEntry.Prop.deviceResourceId.getColumnName(), deviceResource.getId());
            properties.put(ZzDeviceResourceStatsEntry.Prop.time.getColumnName(), time);

            int errorCode = -2;
            if (memoryUsagePercentage != null) {
                if (!memoryUsagePercentage.isException() && !(memoryUsagePercentage instanceof Null)) {
                    // Used memory is size times percentage divided by 100 with integer division.
                    // For example, a 2048-unit resource at 37 percent gives 75776 / 100 = 757.
                    final long memoryUsage = (deviceResource.getSize() * memoryUsagePercentage.toLong()) / 100;
                    properties.put(ZzDeviceResourceStatsEntry.Prop.used.getColumnName(), memoryUsage);

                    errorCode = -1;
                }
                else {
                    errorCode = memoryUsagePercentage.toInt();
                }
            }
            
            // A row is still returned when no used value was added, for example when the get
            // returned null or an exception value.
            descriptor = new SqlInsertableRowDescriptor(tableName, properties);
        } catch (Exception e) {
            log.warn("error while getting memory {} stats {}", subIndex, e);
        }

        return descriptor;
    }
    
    @Override
    public SqlInsertableRowDescriptor getStats(DeviceResource deviceResource, long time, String tableName) throws SnmpConnectorException {
        SqlInsertableRowDescriptor descriptor = null;

        // RAM is tested before the generic storage check, so RAM resources reach getMemoryStats
        // even if isStorage also accepts them. Any type matching none of the three branches
        // returns null.
        if (DeviceResource.Type.DEVICE_PROCESSOR.equals(deviceResource.getResourceType())) {
            descriptor = getProcessorStats(deviceResource, time, tableName);
        }
        else if (DeviceResource.Type.STORAGE_RAM.equals(deviceResource.getResourceType())) {
            descriptor = getMemoryStats(deviceResource, time, tableName);
        }
        else if (DeviceResource.Type.isStorage(deviceResource.getResourceType())) {
            descriptor = getStorageResourceStats(deviceResource, time, tableName);
        }
        
        return descriptor;
    }
    
    /**
     * Manual run against one fixed device. It prints the sysOID, the discovered properties and
     * changes, then each interface's stats and QoS classes. It then polls stats for every device
     * resource without printing them, and unbinds in finally.
     */
    public static void main(String[] args) {
        Device device = new Device("192.168.204.200");
            device.setSnmpPublicCommunity("<snmp-community>");

            JuniperDriver juniperDriver = new JuniperDriver();
            SnmpConnector snmp = new Snmp2Connector();
            juniperDriver.setSnmpConnector(snmp);
            juniperDriver.bind(device);
            try {
                System.out.println("SYSOID " + juniperDriver.getSysOid());
                Map<NmsProperty, Object> discoverDevice = juniperDriver.discoverDevice();
                Iterator<Map.Entry<NmsProperty, Object>> it = discoverDevice.entrySet().iterator();

                while (it.hasNext()) {
                    Map.Entry<NmsProperty, Object> resourceLocal = it.next();
                    System.out.println(resourceLocal.getKey() + " : " + resourceLocal.getValue());
                }

                System.out.println(juniperDriver.retrieveChanges());

                Set<Interface> interfaces = juniperDriver.getInterfaces();

                for (Interface inter : interfaces) {
                    System.out.println("Inter: " + inter + "\n" + inter.getAlias() + "\n" + inter.getAliasOrName() + "\n" + inter.getBackup() + "\n" + inter.getAdminStatus() + "\n" + inter.getIfIndex() + "\n" + inter.getSpeed());
                    SqlInsertableRowDescriptor stats = juniperDriver.getStats(inter, System.currentTimeMillis(), "");
                    Map<String, Object> property = stats.getProperties();
                    Iterator<Map.Entry<String, Object>> iterator = property.entrySet().iterator();

                    while (iterator.hasNext()) {
                        Map.Entry<String, Object> p = iterator.next();
                        System.out.println(p.getKey() + " : " + p.getValue());
                    }

                    for (QosClass qos : inter.getQosClasses()) {
                        System.out.println("qos: " + qos.getName());
                    }
                }

                int index = 0;
                for (DeviceResource resource : juniperDriver.getDeviceResources()) {
                    System.out.println(index + "-resource: " + resource.getName());
                    juniperDriver.getStats(resource, System.currentTimeMillis(), "");
                    index++;
                }
            }catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                juniperDriver.unbind();
            }
        
    }
}
