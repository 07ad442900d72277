/*
 * Extends the generic collection with one UPS row. After the inherited getStats has set the round
 * time and table suffix, the driver, which must be a UPSDriverInterface, supplies a row for the
 * UPS stats table. That row is appended to the same list without validation.
 */
package com.melraro.nms.server.stats;

import com.melraro.nms.common.CollectionUtil;
import com.melraro.nms.model.stats.ZzUpsStatsEntry;
import com.melraro.nms.server.drivers.snmp.UPSDriverInterface;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

import java.util.List;

/**
 * Stats retriever used for UPS
 *
 */
public class UpsStatsRetriever extends GenericStatsRetriever {
    @Override
    public List<SqlInsertableRowDescriptor> getStats() {
        List<SqlInsertableRowDescriptor> descriptors = super.getStats();
        UPSDriverInterface driver = (UPSDriverInterface) this.driver;

        final String tableName = ZzUpsStatsEntry.class.getSimpleName().toUpperCase() + statsTableId;
        CollectionUtil.notNullAdd(descriptors, driver.getUpsStats(time, tableName));

        return descriptors;
    }
}
