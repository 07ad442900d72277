/*
 * Overrides getStats to return an empty immutable list, so polling such a device yields no stats
 * rows.
 */
package com.melraro.nms.server.stats;

import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

import java.util.Collections;
import java.util.List;

/**
 * A dummy stats retriever.
 *
 */
public class DumbStatsRetriever extends GenericStatsRetriever {
    @Override
    public List<SqlInsertableRowDescriptor> getStats() {
        return Collections.emptyList();
    }
}
