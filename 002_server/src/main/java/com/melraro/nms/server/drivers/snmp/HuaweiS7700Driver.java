/*
 * Points H3cDriver's CPU and memory hooks at the entity columns shared from HuaweiRoutersDriver,
 * each with the fixed INSTANCE appended. The same instance is reported as the processor instance,
 * so no index lookup is made.
 */
package com.melraro.nms.server.drivers.snmp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.OID;

public class HuaweiS7700Driver extends H3cDriver {
    private static final Logger log = LoggerFactory.getLogger(HuaweiS7700Driver.class);
    /**
     * Fixed entity index appended to all three OIDs below and returned by processorInstance.
     */
    private static final int INSTANCE = 68157449;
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
