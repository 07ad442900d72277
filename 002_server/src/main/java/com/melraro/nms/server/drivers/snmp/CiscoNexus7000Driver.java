/*
 * Discovers a CPU and a memory resource for each entry of cpmCPUTotalTable, names them from
 * entPhysicalTable, and then polls a single used value for each resource. getDeviceResources
 * stores each entry's entPhysicalIndex as the resource's subIndex. Both stats methods append that
 * subIndex to a cpmCPUTotalTable column to read the current value. Each stats method returns a row
 * descriptor for tableName, or null when the resource is of another type or the read throws.
 */
package com.melraro.nms.server.drivers.snmp;

import com.melraro.nms.common.MapUtil;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.stats.ZzDeviceResourceStatsEntry;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class CiscoNexus7000Driver extends CiscoDriver {

   private static final Logger log = LoggerFactory.getLogger(CiscoNexus7000Driver.class);

   private final static int[] cpmCPUTotalTable = new int[]
   {
         1, 3, 6, 1, 4, 1, 9, 9, 109, 1, 1, 1, 1
   };
   private final static int[] entPhysicalTable = new int[]
   {
         1, 3, 6, 1, 2, 1, 47, 1, 1, 1, 1
   };

   @Override
   public List<DeviceResource> getDeviceResources() throws SnmpConnectorException
   {
      List<DeviceResource> deviceResources = new ArrayList<DeviceResource>();
      // Walks column 2 of cpmCPUTotalTable only for its keys, to learn which indexes exist; each
      // key yields one CPU resource and one memory resource.
      Map<OID, Variable> cpmCPUTotalEntryMap = snmpConnector.walk(new OID(cpmCPUTotalTable).append(2));
      // the last sub-identifier of each entry is the entPhysicalIndex
      for (Iterator<Map.Entry<OID, Variable>> i = cpmCPUTotalEntryMap.entrySet().iterator(); i.hasNext();)
      {
         Map.Entry<OID, Variable> e = i.next();
         String entPhysicalIndex = Integer.toString(e.getKey().last());
         // Reads column 2 of entPhysicalTable at the same index; a var for which isException() is
         // true, such as a missing instance, gives the name "(Unavailable)" rather than failing
         // discovery.
         Variable var = snmpConnector.get(new OID(entPhysicalTable).append(2).append(entPhysicalIndex));
         String resourceName = var.isException() ? "(Unavailable)" : toString(var);
         // Create cpu resource 
         deviceResources.add(new DeviceResource(entPhysicalIndex, resourceName + " CPU",
                 0,
                 DeviceResource.Type.DEVICE_PROCESSOR));
         // Create memory resource 
         long cpmMemorySize =
                 snmpConnector.get(new OID(cpmCPUTotalTable).append(12).append(entPhysicalIndex)).toLong() +
                 snmpConnector.get(new OID(cpmCPUTotalTable).append(13).append(entPhysicalIndex)).toLong();
         // The size is the sum of columns 12 and 13 at this index, e.g. 300 and 700 give 1000; an
         // SnmpConnectorException from either get propagates out of getDeviceResources.
         deviceResources.add(new DeviceResource(entPhysicalIndex, resourceName + " Memory", 1,
                 cpmMemorySize, 1, DeviceResource.Type.STORAGE_RAM));
      }
      return deviceResources;
   }

   @Override
   protected SqlInsertableRowDescriptor getProcessorStats(DeviceResource deviceResource, long time, String tableName)
   {
      SqlInsertableRowDescriptor row = null;
      // Only DEVICE_PROCESSOR resources are handled; any other type returns null without an SNMP
      // request.
      if (DeviceResource.Type.DEVICE_PROCESSOR.equals(deviceResource.getResourceType()))
      {
         log.debug("Gathering processor stats for {}", device.getIp());
         String entPhysicalIndex = deviceResource.getSubIndex();
         Map<String, Object> props = new HashMap<String, Object>(MapUtil.getSize(4));
         props.put(ZzDeviceResourceStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
         props.put(ZzDeviceResourceStatsEntry.Prop.deviceResourceId.getColumnName(), deviceResource.getId());
         props.put(ZzDeviceResourceStatsEntry.Prop.time.getColumnName(), time);               
         // An exception from the get, from checkNAddLong or from building the row is logged and
         // leaves row null, so a failed poll yields no row rather than an error.
         try
         {
            // Reads column 8 of cpmCPUTotalTable at the entPhysicalIndex that discovery stored as
            // subIndex.
            Variable var = snmpConnector.get(new OID(cpmCPUTotalTable).append(8).append(entPhysicalIndex));
            checkNAddLong(var, props, ZzDeviceResourceStatsEntry.Prop.used.getColumnName());
            row = new SqlInsertableRowDescriptor(tableName, props);            
         } catch (Exception ex)
         {
            log.warn("Error while getting processor stats from {} : {}", getDevice().getIp(), ex);
         }
      }
      return row;
   }

   @Override
   protected SqlInsertableRowDescriptor getStorageResourceStats(DeviceResource deviceResource, long time, String tableName)
   {
      SqlInsertableRowDescriptor row = null;
      if (DeviceResource.Type.STORAGE_RAM.equals(deviceResource.getResourceType()))
      {      
         log.debug("Gathering storage stats for {}", device.getIp());
         String entPhysicalIndex = deviceResource.getSubIndex();
         Map<String, Object> props = new HashMap<String, Object>(MapUtil.getSize(4));
         props.put(ZzDeviceResourceStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
         props.put(ZzDeviceResourceStatsEntry.Prop.deviceResourceId.getColumnName(), deviceResource.getId());
         props.put(ZzDeviceResourceStatsEntry.Prop.time.getColumnName(), time);               
         try
         {
            // Only column 12 is read as the used value, while the size recorded at discovery
            // summed columns 12 and 13.
            Variable var = snmpConnector.get(new OID(cpmCPUTotalTable).append(12).append(entPhysicalIndex));
            checkNAddLong(var, props, ZzDeviceResourceStatsEntry.Prop.used.getColumnName());
            row = new SqlInsertableRowDescriptor(tableName, props);            
         } catch (Exception ex)
         {
            log.warn("Error while getting memory stats from " + device.getIp(), ex);
         }
      }
      return row;
   }
}
