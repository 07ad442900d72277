/*
 * Reuses HuaweiRoutersDriver but returns the fixed INSTANCE as the processor instance, so its
 * inherited memory discovery uses that index instead of the SRU Board walk. The three OID hooks
 * also carry INSTANCE appended.
 */
package com.melraro.nms.server.drivers.snmp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.OID;

public class HuaweiS5710Driver extends HuaweiRoutersDriver {
    private static final Logger log = LoggerFactory.getLogger(HuaweiS5710Driver.class);
    /**
     * Fixed entity index that replaces the walked index for both the hooks and discovery.
     */
    private static final int INSTANCE = 67108873;
    private static final OID HW_ENTITY_CPU_USAGE_OID = new OID(HuaweiRoutersDriver.HW_ENTITY_CPU_USAGE, new int[]{ INSTANCE });
    private static final OID HW_ENTITY_MEM_SIZE_OID = new OID(HuaweiRoutersDriver.HW_ENTITY_MEM_SIZE, new int[]{ INSTANCE });
    private static final OID HW_ENTITY_MEM_USAGE_OID = new OID(HuaweiRoutersDriver.HW_ENTITY_MEM_USAGE, new int[]{ INSTANCE });


    @Override
    protected int processorInstance() {
        return INSTANCE;
    }

    @Override
    protected OID entityExtCpuUsage() {
        return HW_ENTITY_CPU_USAGE_OID;
    }

    @Override
    protected OID entityExtMemSize() {
        return HW_ENTITY_MEM_SIZE_OID;
    }

    @Override
    protected OID entityExtMemUsage() {
        return HW_ENTITY_MEM_USAGE_OID;
    }
}
