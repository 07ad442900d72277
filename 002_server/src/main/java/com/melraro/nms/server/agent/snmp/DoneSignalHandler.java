/*
 * Chain step that calls the retriever's done() and passes the handled flag through; the executor
 * places it just before the finalizer.
 */
package com.melraro.nms.server.agent.snmp;

import com.melraro.nms.common.pattern.AbstractChainHandler;

public class DoneSignalHandler extends AbstractChainHandler<DeviceSnmpRetriever> {

    public DoneSignalHandler() {
        super(false);
    }

    @Override
    protected boolean handle(DeviceSnmpRetriever retriever, boolean alreadyHandled) {
        retriever.done();
        return alreadyHandled;
    }
}
