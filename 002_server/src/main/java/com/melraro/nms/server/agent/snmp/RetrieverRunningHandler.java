/*
 * Chain step that calls the retriever's run() directly on the chain's thread, but only for
 * managed, SNMP-enabled devices. Other devices go on to later steps with the flag unchanged.
 */
package com.melraro.nms.server.agent.snmp;

import com.melraro.nms.common.pattern.AbstractChainHandler;
import com.melraro.nms.model.Device;

public class RetrieverRunningHandler extends AbstractChainHandler<DeviceSnmpRetriever> {

    public RetrieverRunningHandler() {
        super(false);
    }

    @Override
    protected boolean handle(DeviceSnmpRetriever retriever, boolean alreadyHandled) {
        Device device = retriever.getDevice();
        if (device.isManaged() && device.isSnmpable()) {
            retriever.run();
        }
        return alreadyHandled;
    }
}
