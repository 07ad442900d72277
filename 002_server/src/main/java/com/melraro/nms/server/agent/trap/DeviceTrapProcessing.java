/*
 * Updates interfaces from standard SNMPv1 link traps. The link up and link down handlers both take
 * the interface index from the trap bindings, then store the new operational status and the trap
 * timestamp on the device's interface with that index through the entity service. Only interfaces
 * marked as managed are written.
 */
package com.melraro.nms.server.agent.trap;

import com.melraro.nms.model.Device;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.NmsProperty;
import com.melraro.nms.server.EntityServiceLocal;
import com.melraro.nms.server.drivers.snmp.StandardOid;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.PDUv1;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.VariableBinding;

public class DeviceTrapProcessing {

    private static final Logger log = LoggerFactory.getLogger(DeviceTrapProcessing.class);

    private EntityServiceLocal entityService;

    public DeviceTrapProcessing(EntityServiceLocal entityService) {
        this.entityService = entityService;
    }

    public void processColdStart(Device device, PDUv1 pdu) {
        long sysUpTime = 0;
        String rootCause = "";
        for (VariableBinding var : pdu.getVariableBindings()) {
            OID oid = var.getOid();
            if (oid.startsWith(null)) {
                sysUpTime = System.currentTimeMillis()
                        - ((TimeTicks) var.getVariable()).toMilliseconds();
            } else if (oid.startsWith(null)) {
                rootCause = var.getVariable().toString();
            }
        }
    }

    public void processWarmStart() {
    }

    public void processLinkUp(Device device, PDUv1 pdu) {
        // Status is stored as the ordinal of OperStatus.up, and the time is the raw PDU timestamp
        // in TimeTicks, not converted to milliseconds.
        updateInterface(device, getIfIndex((Vector<VariableBinding>) pdu.getVariableBindings()),
                Interface.OperStatus.up.ordinal(), pdu.getTimestamp());
    }

    public void processLinkDown(Device device, PDUv1 pdu) {
        updateInterface(device, getIfIndex((Vector<VariableBinding>) pdu.getVariableBindings()),
                Interface.OperStatus.down.ordinal(), pdu.getTimestamp());
    }

    /**
     * Returns the value of the first binding whose OID starts with the IF_INDEX prefix, or 0 when
     * there is none, which then matches only an interface whose index is 0.
     */
    private int getIfIndex(Vector<VariableBinding> vB) {
        int ifIndex = 0;
        for (VariableBinding var : vB) {
            OID oid = var.getOid();
            if (oid.startsWith(StandardOid.IF_INDEX)) {
                ifIndex = var.getVariable().toInt();
                break;
            }
        }
        return ifIndex;
    }

    /**
     * Stops at the first interface with the given index even if it is unmanaged, so a duplicate
     * index later in the list is never reached; no match means no update.
     */
    private void updateInterface(Device device, int ifIndex, int status, long time) {
        for (Interface interf : device.getInterfaces()) {
            if (interf.getIfIndex() == ifIndex) {
                if (interf.isManaged()) {
                    // Both properties go into one map so that status and change time are written
                    // in a single lupdate call.
                    Map<NmsProperty, Object> map = new HashMap<>(4);
                    map.put(Interface.Prop.status, status);
                    map.put(Interface.Prop.lastStatusChangeTime, time);
                    entityService.lupdate(this.getClass().getName(), interf, map);
                }
                break;
            }
        }
    }
}
