/*
 * Discovers memory, BGP session and CPU resources on a router over SNMP, and later polls one value
 * for each of them. The three discovery methods walk a vendor table column and make one
 * DeviceResource per returned row, keyed by that row's index string. The matching stats methods
 * first check the resource type. They then append the resource's sub-index to the same table
 * column and read it with a single get. Each result becomes a row descriptor for the given table.
 * The stats methods return null when the type does not match or the read fails, and they log the
 * failure instead of throwing.
 */
package com.melraro.nms.server.drivers.snmp;

import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.TableEvent;

public class HuaweiNE40Driver extends HuaweiDriver {
    
    private static final Logger log = LoggerFactory.getLogger(HuaweiNE40Driver.class);

    /**
     * Both memory columns are read in KB, so sizes and usage values stay in KB throughout.
     */
    private static final OID hwTotalMemory = new OID(new int[] {1, 3, 6, 1, 4, 1, 2011, 6, 3, 5, 1, 1, 2 }); //KB
    private static final OID hwFreeMemory = new OID(new int[] { 1, 3, 6, 1, 4, 1, 2011, 6, 3, 5, 1, 1, 3 }); //KB
    private static final OID hwBgpPeerAddrFamilyTable = new OID(new int[] {1, 3, 6, 1, 4, 1, 2011, 5, 25, 177, 1, 1, 1, 1 });
    private static final OID hwBgpPeerTable = new OID(new int[] {1, 3, 6, 1, 4, 1, 2011, 5, 25, 177, 1, 1, 2, 1 });
    private static final OID hwCpuDevTable = new OID(new int[] {1, 3, 6, 1, 4, 1, 2011, 6, 3, 4, 1});

    @Override
    protected List<DeviceResource> getStorageResources(DeviceResource.Type... storageDeviceResourceTypes) throws SnmpConnectorException {
        // Each row of the total-memory walk becomes one RAM resource whose size is the first
        // returned column. An empty walk yields an empty list, and SNMP errors propagate to the
        // caller.
        List<TableEvent> table = getSnmpConnector().readTable(hwTotalMemory);
        List<DeviceResource> list = new ArrayList<DeviceResource>(table.size());

        for (Iterator<TableEvent> it = table.iterator(); it.hasNext();) {
            final TableEvent tableEvent = it.next();
            long size = tableEvent.getColumns()[0].getVariable().toLong();
            list.add(new DeviceResource(tableEvent.getIndex().toString(), "Memory", 1, size, 0, DeviceResource.Type.STORAGE_RAM));
        }
        return list;
    }

    @Override
    protected SqlInsertableRowDescriptor getStorageResourceStats(DeviceResource resource, long time, String tableName) {
        SqlInsertableRowDescriptor descriptor = null;
        
        if (!DeviceResource.Type.STORAGE_RAM.equals(resource.getResourceType())) {
            return descriptor;
        }
        try {
            // Free memory is fetched for the same row that discovery found, by appending the
            // sub-index to the free-memory column.
            OID oid = new OID(hwFreeMemory).append(resource.getSubIndex());
            Variable freeMemory = this.snmpConnector.get(oid);
            // A missing or exception-typed varbind leaves the descriptor null, so no row is
            // written for this poll.
            if (freeMemory != null && !freeMemory.isException()) {
                // Used memory is derived as total minus free, for example a size of 1048576 with
                // 262144 free gives 786432 KB used.
                long memUsage = resource.getSize() - freeMemory.toLong();
                descriptor = SqlInsertableRowDescriptor.newDeviceResourceStats(tableName, resource, time, memUsage);
            }
        } catch (Exception e) {
            log.warn("error while getting memory stats for Huawey NE40 device " + device.getIp(), e);
        }

        return descriptor;
    }
    
    @Override
    protected List<DeviceResource> getBgpSessions() {
        List<DeviceResource> bgpSessions = new LinkedList<DeviceResource>();
        OID hwBgpPeerVrfName = new OID(hwBgpPeerAddrFamilyTable).append(6);
        OID hwBgpPeerRemoteAddr = new OID(hwBgpPeerTable).append(4);
        try {
            // Both columns are fetched in one table walk, so each event carries the VRF name at
            // index 0 and the remote address at index 1 for the same row index.
            List<TableEvent> readTable = getSnmpConnector().readTable(hwBgpPeerVrfName, hwBgpPeerRemoteAddr);
            for (Iterator<TableEvent> iterator = readTable.iterator(); iterator.hasNext();) {
                TableEvent tableEvent = iterator.next();
                VariableBinding[] columns = tableEvent.getColumns();
                // Rows where either column did not come back are skipped rather than producing a
                // half-named session.
                if (columns[0] == null || columns[1] == null) {
                    continue;
                }
                // The session name joins the two values with a slash, for example VRF "A" and peer
                // "B" give "A / B".
                String sessionName = toString(columns[0].getVariable()) + " / " + toString(columns[1].getVariable());
                bgpSessions.add(new DeviceResource(tableEvent.getIndex() 
                		.toString(), sessionName, 0, DeviceResource.Type.BGP_SESSION));
            }
        } catch (SnmpConnectorException e) {
            log.warn("Can not obtain gbp sessions due to snmp error number:" + e.getCauseCode());
        }
            
        return bgpSessions;
    }

    @Override
    protected SqlInsertableRowDescriptor getBGPStats(DeviceResource deviceResource, long time, String tableName) {
        SqlInsertableRowDescriptor descriptor = null;
        if (DeviceResource.Type.BGP_SESSION.equals(deviceResource.getResourceType())) {
            // The peer state is read from column 5 of the peer table, at the row given by the
            // session's sub-index.
            OID hwBgpPeerState = new OID(hwBgpPeerTable).append(5).append(deviceResource.getSubIndex());
            try {
                Variable variable = getSnmpConnector().get(hwBgpPeerState);
                if (!variable.isException()) {
                    // The state value is stored as an int, unlike the memory and CPU stats, which
                    // use long.
                    descriptor = SqlInsertableRowDescriptor.newDeviceResourceStats(tableName, deviceResource, time, variable.toInt());
                }
            } catch (SnmpConnectorException e) {
                log.warn("Can not obtain gbp sessions stats due to snmp error number:" + e.getCauseCode());
            }
        }
        return descriptor;
    }

    @Override
    protected List<DeviceResource> getProcessors() throws SnmpConnectorException {
        List<DeviceResource> processors = new LinkedList<DeviceResource>();
        OID hwAvgDuty5min = new OID(hwCpuDevTable).append(4);
        // Column 4 of the CPU table is walked only to enumerate rows; the returned values are
        // ignored at discovery time.
        List<TableEvent> readTable = getSnmpConnector().readTable(hwAvgDuty5min);
        for (Iterator<TableEvent> iterator = readTable.iterator(); iterator.hasNext();) {
            TableEvent event = iterator.next();
            processors.add(new DeviceResource(event.getIndex().toString(), "CPU", 0, DeviceResource.Type.DEVICE_PROCESSOR));
        }
        return processors;
    }

    @Override
    protected SqlInsertableRowDescriptor getProcessorStats(DeviceResource resource, long time, String tableName) {
        SqlInsertableRowDescriptor descriptor = null;
        if (DeviceResource.Type.DEVICE_PROCESSOR.equals(resource.getResourceType())) {
            // The same column 4 used for discovery is read here at the processor's row, and its
            // value is recorded as the usage figure.
            OID hwAvgDuty5min = new OID(hwCpuDevTable).append(4).append(resource.getSubIndex());
            try {
                Variable variable = getSnmpConnector().get(hwAvgDuty5min);
                if (!variable.isException()) {
                    Long used = variable.toLong();
                    descriptor = SqlInsertableRowDescriptor.newDeviceResourceStats(tableName, resource, time, used);
                }
            } catch (SnmpConnectorException e) {
                log.warn("Can not obtain processor stats due to snmp error number:" + e.getCauseCode());
            }
        }
        return descriptor;
    }
    
}
