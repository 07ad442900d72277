/*
 * Stamps the wrapper with the current time as the start of the reachable period, and leaves the
 * handled flag untouched.
 */
package com.melraro.nms.server.agent.connection;

import com.melraro.nms.common.pattern.AbstractChainHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler that registers the reachable time of a device.
 */
public class ReachableTimeHandler extends AbstractChainHandler<DeviceTestWrapper> {

    public ReachableTimeHandler() {
        super();
    }

    public ReachableTimeHandler(boolean skipIfHandled) {
        super(skipIfHandled);
    }

    private static final Logger log = LoggerFactory.getLogger(ReachableTimeHandler.class);

    @Override
    protected boolean handle(DeviceTestWrapper deviceWrapper, boolean alreadyHandled) {
        // Overwrites any earlier value each time this step runs. UnreachableAlertHandler later
        // reads it through getReachableBegin.
        deviceWrapper.setReachableBegin(System.currentTimeMillis());
        return alreadyHandled;
    }
}
