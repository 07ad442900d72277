/*
 * Turns SNMPv1 BGP traps into a per-session alert flag. The trap's specific code picks whether the
 * session came up or dropped, and the suffix of the first binding's OID after the peer-state
 * prefix names the session. That suffix finds the matching device resource, and its
 * bgpSessionAlertOpened flag is written through the entity service only when it differs from the
 * new state.
 */
package com.melraro.nms.server.agent.trap;

import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.util.DeviceResources;
import com.melraro.nms.server.EntityServiceLocal;
import com.melraro.nms.server.drivers.snmp.StandardOid;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDUv1;
import org.snmp4j.smi.OID;

public class BGPTrapProssesing {

    private static final Logger log = LoggerFactory.getLogger(BGPTrapProssesing.class);
    private static final int BGP_ESTABLISHED = 1;
    private static final int BGP_BACKWARD_TRANSITION = 2;
    private EntityServiceLocal entityService;

    public BGPTrapProssesing(EntityServiceLocal entityService) {
        this.entityService = entityService;
    }

    /**
     * Does nothing for a device with no resources; otherwise the PDU must be a v1 PDU with at
     * least one binding, or the cast and get(0) fail.
     */
    public void process(CommandResponderEvent event, Device device) {
        List<DeviceResource> deviceResources = device.getDeviceResources();
        if (!deviceResources.isEmpty()) {
            PDUv1 pdu = (PDUv1) event.getPDU();
            OID oid = pdu.get(0).getOid();
            int specificTrap = pdu.getSpecificTrap();
            if (log.isDebugEnabled()) {
                log.debug("BGP trap received: device = '{}', specificTrap = '{}'",
                        device.getIp(), specificTrap);
            }
            if (specificTrap == BGP_ESTABLISHED || specificTrap == BGP_BACKWARD_TRANSITION) {
                // A backward transition opens the alert (true) and an established trap closes it
                // (false); other specific codes are ignored.
                boolean generateAlert = (specificTrap == BGP_BACKWARD_TRANSITION);
                int offset = StandardOid.BPG_PEER_STATE.length;
                String subIndex = new OID(oid.getValue(), offset, oid.size() - offset)
                        .toString();
                DeviceResource bgpSession = DeviceResources.searchBySubIndex(subIndex,
                        deviceResources);
                // A session that isn't found, or whose flag already matches, is left alone, so
                // repeated traps cause no writes.
                if (bgpSession != null
                        && bgpSession.isBgpSessionAlertOpened() != generateAlert) {
                    // The trap timestamp is in TimeTicks (hundredths of a second), so times 10
                    // gives milliseconds, e.g. 250 ticks adds 2500; the result is used only in the
                    // log message.
                    long time = device.getSysUpTime() + (pdu.getTimestamp() * 10);
                    if (log.isInfoEnabled()) {
                        log.info("BGP alert to be opened/closed: device = '{}', bpgSession = '{}' "
                                + "specificTrap = '{}', generateAlert = '{}', sysUpTime = '{}', time = '{}'",
                                new Object[]{device.getIp(), subIndex, specificTrap, generateAlert,
                                    device.getSysUpTime(), time});
                    }
                    entityService.lupdate(null, bgpSession,
                            DeviceResource.Prop.bgpSessionAlertOpened, generateAlert);
                }
            }
        }
    }
}
