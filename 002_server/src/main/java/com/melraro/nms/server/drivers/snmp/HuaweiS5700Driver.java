/*
 * Reads CPU and memory from Huawei device tables over SNMP by overriding HuaweiDriver's discovery
 * and stats methods. Discovery reads a table column and creates one resource per non-error row,
 * storing the row index string as the sub-index. Each stats call re-reads the table as a map keyed
 * by that index string and looks the resource up there. The stats methods return null for a
 * resource of the wrong type, a missing row or any exception, which is logged.
 */
package com.melraro.nms.server.drivers.snmp;

import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.TableEvent;

public class HuaweiS5700Driver extends HuaweiDriver {
    private static final Logger log = LoggerFactory.getLogger(HuaweiS5700Driver.class);

    /**
     * Huawei memory and CPU table objects used by this driver.
     */
    private static final OID hwMemoryDevTable = new OID(new int[]{ 1, 3, 6, 1, 4, 1, 2011, 6, 3, 5, 1, 1 });
    /**
     * In the memory table, column 2 is treated as total size and column 3 as the free amount when
     * used is computed.
     */
    private static final OID hwMemoryDevSize = new OID(hwMemoryDevTable).append(2);
    private static final OID hwMemoryDevFree = new OID(hwMemoryDevTable).append(3);

    private static final OID hwCpuDevTable = new OID(new int[]{ 1, 3, 6, 1, 4, 1, 2011, 6, 3, 4, 1 });
    /**
     * Only this CPU column is read, for both discovery and stats.
     */
    private static final OID hwAvgDuty5min = new OID(hwCpuDevTable).append(4);

    /**
     * Each non-error row of the CPU column yields a processor with size 0. Error rows are skipped,
     * so the list may be shorter than the table.
     */
    @Override
    protected List<DeviceResource> getProcessors() throws SnmpConnectorException {
        List<TableEvent> table = getSnmpConnector().readTable(hwAvgDuty5min);

        List<DeviceResource> resources = new ArrayList<DeviceResource>(table.size());
        for (TableEvent tableEvent : table) {
            if (!tableEvent.isError()) {
                String subidx = tableEvent.getIndex().toString();

                resources.add(
                        new DeviceResource(
                                subidx,
                                "Processor",
                                0,
                                DeviceResource.Type.DEVICE_PROCESSOR
                        )
                );
            }
        }

        return resources;
    }

    @Override
    protected SqlInsertableRowDescriptor getProcessorStats(DeviceResource resource, long time, String tableName) {
        SqlInsertableRowDescriptor descriptor = null;
        if (!DeviceResource.Type.DEVICE_PROCESSOR.equals(resource.getResourceType())) {
            return descriptor;
        }

        try {
            Map<String, TableEvent> mappedTable = getSnmpConnector().readMappedTable(hwAvgDuty5min);
            // The lookup uses the index string saved at discovery, so it matches only if the
            // device still reports the same row index.
            TableEvent tableEvent = mappedTable.get(resource.getSubIndex());

            if (tableEvent != null) {
                // The single requested column sits at position 0, and its value is stored as used
                // without conversion.
                long cpu5minUsed = tableEvent.getColumns()[0].getVariable().toLong();
                descriptor = SqlInsertableRowDescriptor.newDeviceResourceStats(
                        tableName,
                        resource,
                        time,
                        cpu5minUsed
                );
            }
        } catch (Exception e) {
            log.warn("Error while getting cpu stats for Huawey S5700 device " + device.getIp() , e);
        }
        return descriptor;
    }

    /**
     * Ignores the requested types and always returns RAM resources, one per non-error row, using
     * the size column value as the size.
     */
    @Override
    protected List<DeviceResource> getStorageResources(DeviceResource.Type... storageDeviceResourceTypes)
            throws SnmpConnectorException {
        List<TableEvent> table = getSnmpConnector().readTable(hwMemoryDevSize);

        List<DeviceResource> resources = new ArrayList<DeviceResource>(table.size());
        for (TableEvent tableEvent : table) {
            if (!tableEvent.isError()) {
                String subidx = tableEvent.getIndex().toString();
                long size = tableEvent.getColumns()[0].getVariable().toLong();
                resources.add(
                        new DeviceResource(
                                subidx,
                                "Memory",
                                1,
                                size,
                                0,
                                DeviceResource.Type.STORAGE_RAM
                        )
                );
            }
        }

        return resources;
    }

    @Override
    protected SqlInsertableRowDescriptor getStorageResourceStats(DeviceResource resource,
                                                                 long time,
                                                                 String tableName) {
        SqlInsertableRowDescriptor descriptor = null;
        if (!DeviceResource.Type.STORAGE_RAM.equals(resource.getResourceType())) {
            return descriptor;
        }

        try {
            // The code takes columns[0] as size and columns[1] as free, following the order the
            // OIDs are passed here.
            Map<String, TableEvent> mappedTable = getSnmpConnector().readMappedTable(
                    hwMemoryDevSize,
                    hwMemoryDevFree
            );

            TableEvent tableEvent = mappedTable.get(resource.getSubIndex());

            if (tableEvent != null) {
                VariableBinding[] columns = tableEvent.getColumns();
                // Used is size minus free, for example 262144 - 100000 = 162144.
                long memUsed = columns[0].getVariable().toLong() - columns[1].getVariable().toLong();

                descriptor = SqlInsertableRowDescriptor.newDeviceResourceStats(
                        tableName,
                        resource,
                        time,
                        memUsed
                );
            }
        } catch (Exception e) {
            log.warn("Error while getting memory stats for Huawey S5700 device " + device.getIp(), e);
        }

        return descriptor;
    }
}
