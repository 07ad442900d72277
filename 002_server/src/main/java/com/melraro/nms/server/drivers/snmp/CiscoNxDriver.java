/*
 * Models a device as one processor, one combined CPU memory resource and one RAM resource per
 * memory pool, and polls a used value for each. getDeviceResources builds this list from SNMP
 * walks, summing the walked used and free values into each resource's size. The stats methods map
 * a resource back to an OID: the processor always reads row 1 of the CPU total column, the CPU
 * memory resource reads a fixed OID, and each pool reads its used column at its subIndex. Each
 * stats method returns null on a type mismatch or a failed read.
 */
package com.melraro.nms.server.drivers.snmp;

import com.melraro.nms.common.MapUtil;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.stats.ZzDeviceResourceStatsEntry;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class CiscoNxDriver extends CiscoDriver {
  private static final Logger log =
      LoggerFactory.getLogger(CiscoNxDriver.class);
  /**
   * The MEMORY_POOL_* and MEMORY_TYPE arrays share one table prefix and differ only in their last
   * element, the column number; getDeviceResources compares against that element to tell walked
   * entries apart.
   */
  private static final int[] MEMORY_POOL_NAME = new int[]{
      1, 3, 6, 1, 4, 1, 9, 9, 221, 1, 1, 1, 1, 3
  };
  private static final int[] MEMORY_POOL_USED = new int[]{
      1, 3, 6, 1, 4, 1, 9, 9, 221, 1, 1, 1, 1, 7
  };
  private static final int[] MEMORY_POOL_FREE = new int[]{
      1, 3, 6, 1, 4, 1, 9, 9, 221, 1, 1, 1, 1, 8
  };
  private static final int[] MEMORY_TYPE = new int[]{
      1, 3, 6, 1, 4, 1, 9, 9, 221, 1, 1, 1, 1, 2
  };
  private static final int[] CPU_TOTAL_USE = new int[]{
      1, 3, 6, 1, 4, 1, 9, 9, 109, 1, 1, 1, 1, 8
  };
  /**
   * Unlike the other arrays, this OID already ends in row 1; discovery calls trim() to drop that 1
   * and walk the whole column, while getStorageResourceStats reads it unchanged.
   */
  private static final int[] CPU_MEMORY_USED = new int[]{
      1, 3, 6, 1, 4, 1, 9, 9, 109, 1, 1, 1, 1, 12, 1
  };
  private static final int[] CPU_MEMORY_FREE = new int[]{
      1, 3, 6, 1, 4, 1, 9, 9, 109, 1, 1, 1, 1, 13
  };
  /**
   * Appended as the final sub-identifier of each polled instance OID built from a column array.
   */
  private static final int LAST_SUBINDEX = 1;

  @Override
  protected SqlInsertableRowDescriptor getProcessorStats(
      DeviceResource deviceResource, long time, String tableName) {
    SqlInsertableRowDescriptor row = null;
    if (DeviceResource.Type.DEVICE_PROCESSOR.equals(
        deviceResource.getResourceType())) {
      final int[] oidSubIndex = new int[]{LAST_SUBINDEX};
      // OID(prefix, suffix) joins the two arrays, giving CPU_TOTAL_USE followed by 1; the
      // resource's own subIndex is not consulted.
      OID hrProcessorLoadOid = new OID(CPU_TOTAL_USE, oidSubIndex);
      Variable hrProcessorLoadVar;
      // A failure in the get, in checkNAddLong or in building the row is caught and logged,
      // leaving row null.
      try {
        hrProcessorLoadVar = snmpConnector.get(hrProcessorLoadOid);
        Map<String, Object> properties =
            new HashMap<String, Object>(MapUtil.getSize(4));
        properties.put(ZzDeviceResourceStatsEntry.Prop.deviceId.getColumnName(),
            getDevice().getId());
        properties.put(ZzDeviceResourceStatsEntry.Prop.deviceResourceId.getColumnName(),
            deviceResource.getId());
        properties.put(ZzDeviceResourceStatsEntry.Prop.time.getColumnName(), time);
        checkNAddLong(hrProcessorLoadVar, properties, ZzDeviceResourceStatsEntry.Prop.used.getColumnName());
        row = new SqlInsertableRowDescriptor(tableName, properties);
      } catch (Exception ex) {
        log.warn("error while getting processor  stats {}", ex);
      }
    }
    return row;
  }

  @Override
  protected SqlInsertableRowDescriptor getStorageResourceStats(
      DeviceResource deviceResource, long time, String tableName) {
    SqlInsertableRowDescriptor row = null;
    if (DeviceResource.Type.STORAGE_RAM.equals(
        deviceResource.getResourceType())) {
      // Parsed outside the try, so a non-numeric subIndex throws NumberFormatException to the
      // caller instead of being logged.
      int subIndex = Integer.parseInt(deviceResource.getSubIndex());
      // For subIndex 2, the pool OID becomes MEMORY_POOL_USED followed by 2 and 1.
      final int oidSubIndex[] = new int[]{subIndex, LAST_SUBINDEX};
      Variable memoryPoolUsedVar;
      OID memoryPoolUsedOid = null;
      // The CPU memory resource created in discovery (type 1, named "CPUMemory") reads a fixed
      // OID; every other resource reads the pool used column at subIndex then 1.
      if (deviceResource.getType() == 1 && "CPUMemory".equals(deviceResource.getName())) {
        memoryPoolUsedOid = new OID(CPU_MEMORY_USED);
      } else {
        memoryPoolUsedOid = new OID(MEMORY_POOL_USED, oidSubIndex);
      }
      try {
        memoryPoolUsedVar = snmpConnector.get(memoryPoolUsedOid);
        Map<String, Object> properties =
            new HashMap<String, Object>(MapUtil.getSize(4));
        properties.put(ZzDeviceResourceStatsEntry.Prop.deviceId.getColumnName(),
            getDevice().getId());
        properties.put(ZzDeviceResourceStatsEntry.Prop.deviceResourceId.getColumnName(),
            deviceResource.getId());
        properties.put(ZzDeviceResourceStatsEntry.Prop.time.getColumnName(), time);
        checkNAddLong(memoryPoolUsedVar, properties, ZzDeviceResourceStatsEntry.Prop.used.getColumnName());
        row = new SqlInsertableRowDescriptor(tableName, properties);
      } catch (Exception ex) {
        log.warn("error while getting memory " + subIndex + " stats", ex);
      }
    }
    return row;
  }

  @Override
  public List<DeviceResource> getDeviceResources()
      throws SnmpConnectorException {
    List<DeviceResource> deviceResources = new ArrayList<DeviceResource>();
    int index = 0;
    // The processor resource gets subIndex "0", which getProcessorStats ignores because it always
    // reads row 1.
    deviceResources.add(new DeviceResource(String.valueOf(index), "Processor",
        index, DeviceResource.Type.DEVICE_PROCESSOR));
    // trim() removes the trailing 1 from CPU_MEMORY_USED so that both columns are walked in full;
    // every value returned, from any row, is added to the CPU memory size, e.g. used 600 and free
    // 400 add 1000.
    Map<OID, Variable> walkCPUMemory = snmpConnector.walk(Arrays.asList(
        new OID(CPU_MEMORY_USED).trim(), new OID(CPU_MEMORY_FREE)));
    DeviceResource cpuMemory =
        new DeviceResource(String.valueOf(1), "CPUMemory", 1,
            DeviceResource.Type.STORAGE_RAM);
    cpuMemory.setAllocationUnits(1);
    for (OID oid : walkCPUMemory.keySet()) {
      long partialSize = walkCPUMemory.get(oid).toLong();
      cpuMemory.setSize(cpuMemory.getSize() + partialSize);
    }
    deviceResources.add(cpuMemory);
    Map<Integer, DeviceResource> memoryPools = new HashMap<Integer, DeviceResource>();
    Map<OID, Variable> walk =
        snmpConnector.walk(Arrays.asList(new OID(MEMORY_POOL_NAME), new OID(MEMORY_TYPE), new OID(MEMORY_POOL_FREE),
            new OID(MEMORY_POOL_USED)));
    for (OID oid : walk.keySet()) {
      // Pool keys end in column, pool index and a final sub-identifier, so the column sits three
      // from the end and the index two from the end: a key ending 7, 2, 1 is the used column of
      // pool 2.
      int variableType = oid.get(oid.size() - 3);
      int _index = oid.get(oid.size() - 2);
      if (variableType == MEMORY_POOL_NAME[MEMORY_POOL_NAME.length - 1]) {
        String name = toString(walk.get(oid));
        DeviceResource deviceResource =
            new DeviceResource(String.valueOf(_index), name, 0,
                DeviceResource.Type.STORAGE_RAM);
        deviceResource.setAllocationUnits(1);
        memoryPools.put(_index, deviceResource);

      } else if (variableType == MEMORY_POOL_FREE[MEMORY_POOL_FREE.length - 1]
          || variableType == MEMORY_POOL_USED[MEMORY_POOL_USED.length - 1]) {
        // Size and type entries only apply to a pool whose name entry came earlier in the walk
        // map's iteration; otherwise they are skipped.
        DeviceResource deviceResource = memoryPools.get(_index);
        if (deviceResource != null) {
          long partialSize = walk.get(oid).toLong();
          deviceResource.setSize(deviceResource.getSize() + partialSize);
        }
      } else if (variableType == MEMORY_TYPE[MEMORY_TYPE.length - 1]) {
        DeviceResource deviceResource = memoryPools.get(_index);
        if (deviceResource != null) {
          int type = walk.get(oid).toInt();
          deviceResource.setType(type);
          String name = deviceResource.getName();
          // The bracketed type label is appended to the pool name, e.g. "pool" with type 2 becomes
          // "pool[processorMemory]".
          deviceResource.setName(name + getTypeName(type));
        }
      }
    }
    // Pools are added after the processor and CPU memory resources, in the HashMap's iteration
    // order.
    deviceResources.addAll(memoryPools.values());
    return deviceResources;
  }

  /**
   * Maps a memory type code to a bracketed label; any code outside 1 to 17 leaves typeName null,
   * which string concatenation renders as "[null]".
   */
  static String getTypeName(int type) {
    String typeName = null;
    switch (type) {
      case 1:
        typeName = "other";
        break;
      case 2:
        typeName = "processorMemory";
        break;
      case 3:
        typeName = "ioMemory";
        break;
      case 4:
        typeName = "pciMemory";
        break;
      case 5:
        typeName = "fastMemory";
        break;
      case 6:
        typeName = "multibusMemory";
        break;
      case 7:
        typeName = "interruptStackMemory";
        break;
      case 8:
        typeName = "processStackMemory";
        break;
      case 9:
        typeName = "localExceptionMemory";
        break;
      case 10:
        typeName = "virtualMemory";
        break;
      case 11:
        typeName = "reservedMemory";
        break;
      case 12:
        typeName = "imageMemory";
        break;
      case 13:
        typeName = "asicMemory";
        break;
      case 14:
        typeName = "nvram";
        break;
      case 15:
        typeName = "mbuf";
        break;
      case 16:
        typeName = "cluster";
        break;
      case 17:
        typeName = "malloc";
        break;
    }
    return "[" + typeName + "]";
  }

}
