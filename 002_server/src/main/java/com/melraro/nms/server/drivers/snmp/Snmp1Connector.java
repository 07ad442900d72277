package com.melraro.nms.server.drivers.snmp;

import com.melraro.nms.model.Device;

import java.io.IOException;
import java.net.InetAddress;

import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcher;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * SNMP v1 connector over UDP, on the device's SNMP port. Walks and tables use GETNEXT, since the PDU factory
 * replaces GETBULK for v1 targets.
 */
public class Snmp1Connector extends Snmp2Connector {

    @Override
    public void open(Device device) throws SnmpConnectorException {
        if (snmp == null) {
            try {
                setDevice(device);
                DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress(0));
                transport.setSocketTimeout(0);
                snmp = new Snmp();

                MessageDispatcher disp = snmp.getMessageDispatcher();
                disp.addCommandResponder(snmp);
                disp.addMessageProcessingModel(new MPv1());

                snmp.addTransportMapping(transport);
                snmp.listen();

                String publicCommunity = device.getSnmpPublicCommunity();
                if (publicCommunity == null) publicCommunity = "";

                target = new CommunityTarget(
                    new UdpAddress(InetAddress.getByName(device.getIp()), device.getSnmpPort()),
                    new OctetString(publicCommunity)
                );
                target.setVersion(SnmpConstants.version1);
                target.setTimeout(device.getSnmpTimeout());
                target.setRetries(device.getSnmpRetries());
            } catch (IOException e) {
                throw new SnmpConnectorException(e);
            }
        }
    }

    @Override
    protected PDU newPdu() {
        return new PDUv1();
    }
}
