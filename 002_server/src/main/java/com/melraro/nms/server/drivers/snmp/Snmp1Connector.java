package com.melraro.nms.server.drivers.snmp;

import com.melraro.nms.model.Device;

import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.SnmpConstants;

/**
 * SNMP v1 connector over UDP, on the device's SNMP port. Walks and tables use GETNEXT, since the PDU factory
 * replaces GETBULK for v1 targets.
 */
public class Snmp1Connector extends Snmp2Connector {

    @Override
    public void open(Device device) throws SnmpConnectorException {
        // the v2c session, then spoken in v1: its message model and the target's version
        boolean opening = snmp == null;
        super.open(device);
        if (opening) {
            snmp.getMessageDispatcher().addMessageProcessingModel(new MPv1());
            target.setVersion(SnmpConstants.version1);
        }
    }

    @Override
    protected PDU newPdu() {
        // Requests go out as v1 PDUs.
        return new PDUv1();
    }
}
