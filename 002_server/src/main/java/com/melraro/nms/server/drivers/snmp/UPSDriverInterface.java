/*
 * Lets a driver build one UPS statistics row for a given time and table name.
 */
package com.melraro.nms.server.drivers.snmp;

import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

public interface UPSDriverInterface
{
    SqlInsertableRowDescriptor getUpsStats(long time, String tableName);
}
