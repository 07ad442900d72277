/*
 * Adapts HuaweiDriver to devices that expose memory as a total-memory column and a free-memory
 * column, both in KB. getStorageResources turns each total-memory row into a RAM resource, and
 * getStorageResourceStats later reads free memory at that resource's sub-index and records total
 * minus free as the usage value.
 */
package com.melraro.nms.server.drivers.snmp;

import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.util.TableEvent;

public class HuaweiNE40Driver extends HuaweiDriver {
    private static final Logger log = LoggerFactory.getLogger( HuaweiNE40Driver.class );

    private static final OID hwTotalMemory = new OID( new int[] { 1, 3, 6, 1, 4, 1, 2011, 6, 3, 5, 1, 1, 2 } ); //KB
    private static final OID hwFreeMemory = new OID( new int[] { 1, 3, 6, 1, 4, 1, 2011, 6, 3, 5, 1, 1, 3 } );  //KB

    /**
     * Gets storage resources.
     *
     * @return collection of storage resources
     * @throws SnmpConnectorException in case of connectivity problems
     */
    @Override
    protected List<DeviceResource> getStorageResources( DeviceResource.Type... storageDeviceResourceTypes ) throws SnmpConnectorException {
        // Each row of the total-memory column becomes a STORAGE_RAM resource named by its row
        // index, with the row value in KB as its size; the list is presized to the row count.
        List<TableEvent> table = getSnmpConnector().readTable( hwTotalMemory );
        List<DeviceResource> resources = new ArrayList <> ( table.size() );
        for (TableEvent row : table) {
            long size = row.getColumns()[ 0 ].getVariable().toLong() ;
            resources.add( new DeviceResource( row.getIndex().toString(),
                    "Memory",
                    1,
                    size,
                    0,
                    DeviceResource.Type.STORAGE_RAM ) );
        }
        return resources;
    }
    
    @Override
    protected SqlInsertableRowDescriptor getStorageResourceStats( DeviceResource resource, long time, String tableName ) {
        // Stays null, and is returned as null, for non-RAM resources, when the free-memory read
        // gives null or an exception variable, or when the read throws.
        SqlInsertableRowDescriptor descriptor = null;

        if( DeviceResource.Type.STORAGE_RAM.equals( resource.getResourceType() ) ) {
            try {
                // The free-memory OID is copied before append so the shared constant keeps its
                // value; the resource's sub-index picks the row matching the one its size came
                // from.
                Variable freeMemory = snmpConnector.get( new OID( hwFreeMemory ).append( resource.getSubIndex() ) );
                if( freeMemory != null && !freeMemory.isException() ) {
                    // Used memory is size minus free: a total of 1048576 KB with 262144 KB free
                    // records 786432 KB.
                    long memUsage = resource.getSize() - freeMemory.toLong();
                    descriptor = SqlInsertableRowDescriptor.newDeviceResourceStats( tableName, resource, time, memUsage );
                }
            } catch( Exception e ) {
                // Errors are logged and swallowed, so a failed read yields no stats row for this
                // resource instead of propagating to the caller.
                log.warn( "error while getting memory stats for Huawey NE40 device " + device.getIp(), e );
            }
        }
        return descriptor;
    }
}
