/*
 * Chain step that asks the device service to gather and persist statistics for devices that track
 * stats and have a non-blank stats table id. It skips the work when the thread is interrupted and
 * always passes the handled flag through unchanged.
 */
package com.melraro.nms.server.agent.snmp;

import com.melraro.nms.common.StringUtil;
import com.melraro.nms.common.pattern.AbstractChainHandler;
import com.melraro.nms.model.Device;
import com.melraro.nms.server.DeviceServiceLocal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatsHandler extends AbstractChainHandler<DeviceSnmpRetriever> {

    private static final Logger log = LoggerFactory.getLogger(StatsHandler.class);
    private DeviceServiceLocal deviceService;

    public StatsHandler(DeviceServiceLocal deviceService) {
        super(false);
        this.deviceService = deviceService;
    }

    @Override
    protected boolean handle(DeviceSnmpRetriever retriever, boolean alreadyHandled) {
        Device device = retriever.getDevice();
        if (!Thread.currentThread().isInterrupted() && device.isTrackingStats() && StringUtil.isNotBlank(device.getStatsTableId())) {
            deviceService.gatherAndPersistStats(device);
        }
        return alreadyHandled;
    }
}
