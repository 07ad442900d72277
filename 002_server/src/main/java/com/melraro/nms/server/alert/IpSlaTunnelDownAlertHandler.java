/*
 * Maintains an IpSlaTunnelDown alert for each tunnel IP SLA entry and opens and resolves its
 * external ticket. Event type 2 builds the condition from the device being managed and
 * SNMP-capable and the entry being a tunnel with its tunnel-down flag set. Event type 3 passes
 * false for each affected entry. Both ticket methods find the entry by the alert's interface id
 * among the device's IP SLAs and send that id with the entry's sub-index.
 */
package com.melraro.nms.server.alert;

import com.melraro.nms.common.messaging.ModelEvent;
import com.melraro.nms.model.Alert;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.IpSla;
import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.server.ModelEventListener;
import com.melraro.nms.server.ServerManager;
import com.melraro.nms.server.webservice.alertTicket.Extra;
import com.melraro.nms.server.webservice.alertTicket.WebServiceInterface;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpSlaTunnelDownAlertHandler extends AlertManager implements ModelEventListener,RequestTicketInterface {

    protected static final Logger log = LoggerFactory.getLogger(IpSlaTunnelDownAlertHandler.class);


    /**
     * Public constant loaded once from ServerManager.RESOURCE at class initialisation.
     */
    public static final String SLA_ROOT_CAUSE = getRootCause();

    private static String getRootCause() {
        return ServerManager.RESOURCE.getString("Alert.rootCause.slaEcho");
    }

    @Override
    public void modelEventReceived(NmsEntity entity, ModelEvent me) {
        long time = me.getTime();
        Device device;
        switch (me.getType()) {
            case 2:
                if (entity instanceof Device){
                    Device dev = (Device) entity;
                    for (IpSla ipsla : dev.getIpSlas()){
                        // Only tunnel entries can meet this condition, the reverse of the test in
                        // IpSlaAlertHandler; this handler is passed so tickets can be opened and
                        // resolved.
                        processAlert(dev, dev.isManaged() && dev.isSnmpable() && ipsla.isTunnel() && ipsla.isTunnelDownAlertOpened(),
                                Alert.Type.IpSlaTunnelDown, time, ipsla.getId(), this);
                    }
                    return;
                }
                IpSla ipSla = (IpSla) entity;
                device = ipSla.getDevice();
                if (device != null) {
                    processAlert(device, device.isManaged() && device.isSnmpable() && ipSla.isTunnel() && ipSla.isTunnelDownAlertOpened(),
                            Alert.Type.IpSlaTunnelDown, time, ipSla.getId(), this);
                }
                break;
            case 3:
                if (entity instanceof Device){
                    device = (Device) entity;
                    for (IpSla sla : device.getIpSlas()) {
                        processAlert(device, false, Alert.Type.IpSlaTunnelDown, time, sla.getId(), this);
                    }
                    return;
                }
                IpSla ips = (IpSla) entity;
                device = ips.getDevice();
                // Unlike type 2, this path calls processAlert whatever device getDevice returns.
                processAlert(device, false, Alert.Type.IpSlaTunnelDown, time, ips.getId(), this);
                break;
        }
    }

    @Override
    public boolean closeTicket(Alert alert, Device device, long time, WebServiceInterface alertTicket) {
        try {
            // Returns true only once resolveTicket has run; a missing entry or any exception gives
            // false.
            IpSla ipSla = getIpSla(alert.getInterfaceId(), device.getIpSlas());
            if (ipSla!=null) {
                alertTicket.resolveTicket("0", time, alert.getType().ordinal(), alert.getSeverity().ordinal(),
                        alert.getTicketId(), device.getIp(), device.getId(),
                        new Extra("IPSLA_ID", alert.getInterfaceId()),
                        new Extra("SUBINDEX", ipSla.getSubIndex()));
                return true;
            } else {
                log.error("ipSla not found {} on device {}", alert.getInterfaceId(), device);
            }
        }catch (Exception e){
            log.error("Error trying to close Ticket ",e);
        }
        return false;
    }

    @Override
    public int openTicket(Alert alert, WebServiceInterface webService, Device device, long time) {
        int ticketID = 0;
        // The ticket id stays 0 when no entry with the alert's interface id is on the device.
        IpSla ipSla = getIpSla(alert.getInterfaceId(), device.getIpSlas());
        if (ipSla!=null){
            ticketID = webService.createTicket("0", time,
                    alert.getType().ordinal(), alert.getSeverity().ordinal(), device.getIp(), device.getId(),
                    new Extra("IPSLA_ID", alert.getInterfaceId()),
                    new Extra("SUBINDEX", ipSla.getSubIndex()));
        } else{
                log.error("ipSla not found {} on device {}", alert.getInterfaceId(), device);
        }
        return ticketID;
    }

    private IpSla getIpSla(long ipSlaId, Collection<IpSla> ipSlas){
        IpSla returnSla = null;
        // The loop never stops early, so with duplicate ids the last match is returned, and null
        // when none matches.
        for (IpSla ipSla: ipSlas){
            if (ipSla.getId()==ipSlaId){
                returnSla = ipSla;
            }
        }
        return returnSla;
    }

}
