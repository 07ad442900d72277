/*
 * Tracks three mutually exclusive down alerts per interface (main, backup and plain interface
 * down) and the tickets that go with them. For event types 1 and 2, processFlags first derives the
 * three down flags from the interface's status and backup relations and writes them through
 * entityService. processInterface then reads the returned interface, raises the one matching alert
 * type and closes the other two. Event type 3 closes all three for the affected interfaces.
 * openTicket and closeTicket look the interface up by the alert's interface id and send its
 * ifIndex; closing also sends the root-cause text as the solution.
 */
package com.melraro.nms.server.alert;

import com.melraro.nms.common.messaging.ModelEvent;
import com.melraro.nms.model.Alert;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.model.NmsProperty;
import com.melraro.nms.server.ModelEventListener;
import com.melraro.nms.server.ServerManager;
import com.melraro.nms.server.agent.connection.TicketCommitter;
import com.melraro.nms.server.webservice.alertTicket.Extra;
import com.melraro.nms.server.webservice.alertTicket.WebServiceInterface;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InterfaceDownAlertHandler extends AlertManager implements ModelEventListener,RequestTicketInterface{

    protected static final Logger log = LoggerFactory.getLogger(InterfaceDownAlertHandler.class);

    /**
     * Read once from ServerManager.RESOURCE when the class is initialised, and shared by every
     * closeTicket call.
     */
    private static final String interfaceDownRootCause =  getInterfaceDownRootCause();

    private static String getInterfaceDownRootCause() {
        return ServerManager.RESOURCE.getString("Alert.rootCause.orange");
    }

    @Override
    public void modelEventReceived(NmsEntity entity, ModelEvent me) {
        log.debug("InterfaceDown listener {}", me);

        long time = me.getTime();
        Device device;
        switch (me.getType()) {
            // Types 1 and 2 take the same path; any type other than 1, 2 or 3 does nothing.
            case 1:
            case 2:
                if (entity instanceof Device){
                    Device dev = (Device) entity;
                    for (Interface iface: dev.getInterfaces()){
                        // The loop variable is replaced by the interface returned from the flag
                        // update, so processInterface works on that object rather than the one
                        // that was iterated.
                        iface = processFlags(dev, iface);
                        processInterface(dev, iface, time);
                    }
                    return;
                }
                Interface iface = (Interface) entity;
                device = iface.getDevice();
                
                //check if the interface belongs to device, if not the interface doesn't exists anymore
                if (device != null) {
                    iface = processFlags(device, iface);
                    processInterface(device, iface, time);
                }
                break;
            case 3:
                if (entity instanceof Device){
                    device = (Device) entity;
                    for (Interface hmmm : device.getInterfaces()) {
                        // Every interface of the device gets all three down types closed, with
                        // this handler passed so tickets can be resolved.
                        closeAlerts(device, time, hmmm.getId(), this);
                    }
                    return;
                }
                iface = (Interface) entity;
                device = iface.getDevice();
                closeAlerts(device, time, iface.getId(), this);
                break;
        }
    }

    private void processInterface(Device device, Interface iface, long time){
        // Derives at most one alert type from the flags processFlags wrote, with main before
        // backup before plain, and keeps only that type raised.
        Alert.Type type = null;

        // main interface down is checked first, then backup interface down, then plain interface down
        if (device.isManaged() && device.isSnmpable() && iface.isManaged()) {
            if (iface.isMainInterfaceDown()) {
                type = Alert.Type.MainInterfDown;
            } else if (iface.isBackupInterfaceDown()) {
                type = Alert.Type.BackupInterfDown;
            } else if (iface.isInterfaceDown()) {
                type = Alert.Type.InterfaceDown;
            }

            // Example: an interface that had InterfaceDown and is now flagged mainInterfaceDown
            // gets processAlert with true for MainInterfDown. closeAlerts, with MainInterfDown as
            // ignoreType, then closes BackupInterfDown and InterfaceDown.
            if (type != null) {
                // alert type was set
                processAlert(device, true, type, time, iface.getId(), this);
                // close alerts that does not concern to this type
                closeAlerts(device, time, iface.getId(), this, type);
            } else {
                closeAlerts(device, time, iface.getId(), this);
            }
        } else {
            // the device or the interface is not manageable
            closeAlerts(device, time, iface.getId(), this);
        }
    }

    /**
     * Processes interfaceDown, mainInterfaceDown and backupInterfaceDown flags
     *
     * @param device owner of iface
     * @param iface received
     */
    private Interface processFlags(Device device, Interface iface){
        // At most one of the three flags ends up true. All stay false when the device is unmanaged
        // or not SNMP-capable, or when the interface is warning, unmanaged or not operationally
        // down.
        Map<NmsProperty, Object> flags = new HashMap<NmsProperty, Object>();
        if (device != null && !(device.isManaged() && device.isSnmpable())) {
            flags.put(Interface.Prop.interfaceDown, false);
            flags.put(Interface.Prop.mainInterfaceDown, false);
            flags.put(Interface.Prop.backupInterfaceDown, false);
        } else {
            // device is null or managed and snmpable
            if (!iface.isWarning() && iface.isManaged() && iface.getStatus() == Interface.OperStatus.down.ordinal()) {
                // hasBackup is tested before isBackup, so an interface that both has a backup and
                // is itself a backup is marked mainInterfaceDown.
                if (iface.hasBackup()) {
                    log.debug("interface {} has backup", iface);
                    // does have backup
                    flags.put(Interface.Prop.interfaceDown, false);
                    flags.put(Interface.Prop.mainInterfaceDown, true);
                    flags.put(Interface.Prop.backupInterfaceDown, false);
                } else if (iface.isBackup()) {
                    log.debug("interface {} is backup of {}", iface, iface.getBackupOf());
                    // is a backup of
                    flags.put(Interface.Prop.interfaceDown, false);
                    flags.put(Interface.Prop.mainInterfaceDown, false);
                    flags.put(Interface.Prop.backupInterfaceDown, true);
                } else {
                    log.debug("interface {} is down ", iface);
                    // does not have backup and not is a backup
                    flags.put(Interface.Prop.interfaceDown, true);
                    flags.put(Interface.Prop.mainInterfaceDown, false);
                    flags.put(Interface.Prop.backupInterfaceDown, false);
                }
            } else {
                flags.put(Interface.Prop.interfaceDown, false);
                flags.put(Interface.Prop.mainInterfaceDown, false);
                flags.put(Interface.Prop.backupInterfaceDown, false);
            }
        }
        // All three keys are always written, so flags left from an earlier state are reset. The
        // object that entityService.lupdate returns, called with this class's name, is what the
        // caller continues with.
        return (Interface) entityService.lupdate(getClass().getName(), iface, flags);
    }

    @Override
    public int openTicket(Alert alert, WebServiceInterface webService, Device device, long time) {
        // Stays 0 when the alert is not one of the three down types, when the interface is not on
        // the device, or when anything in the block throws.
        int ticketID = 0;
        try {
            switch (alert.getType()) {
                case BackupInterfDown:
                case MainInterfDown:
                case InterfaceDown:
                    // The alert's interface id is matched against the device's interfaces; the
                    // ticket carries that id and the found interface's ifIndex.
                    Interface iface = getInterface(alert.getInterfaceId(), device.getInterfaces());
                    if (iface != null) {
                        ticketID = webService.createTicket("0", time,
                                alert.getType().ordinal(), alert.getSeverity().ordinal(), device.getIp(), device.getId(),
                                new Extra("INTERFACE_ID", alert.getInterfaceId()),
                                new Extra("IFINDEX", iface.getIfIndex()));
                    } else {
                        log.error("Interface not found {} on device {}", alert.getInterfaceId(), device);
                    }
                    break;
            }
        }catch (Exception e){
            log.error("Error trying to open Ticket ",e);
        }
        return ticketID;
    }

    /**
     * Returns the first interface with the given id, or null when none matches.
     */
    private Interface getInterface(long interfaceId,Collection<Interface> interfaces){
        Interface returnIface = null;
        for (Interface iface: interfaces){
            if (iface.getId()==interfaceId){
                returnIface = iface;
                break;
            }
        }
        return returnIface;
    }

    @Override
    public boolean closeTicket(Alert alert, Device device, long time, WebServiceInterface alertTicket) {
        try {
            // Returns true also when the alert type is not a down type or the interface is
            // missing; only an exception gives false.
            switch (alert.getType()) {
                case BackupInterfDown:
                case MainInterfDown:
                case InterfaceDown:
                    // The close solution text is the fixed root cause followed by device-specific
                    // data, when the device gives any.
                    String rootCause = interfaceDownRootCause;
                    // The += builds a new String on each call, so the shared root-cause field
                    // never changes. The device data is appended directly after the root cause,
                    // with no separator.
                    String closeTicketData = TicketCommitter.getCloseTicketData(device);
                    if (closeTicketData != null) {
                        rootCause += closeTicketData;
                    }
                    Interface iface = getInterface(alert.getInterfaceId(), device.getInterfaces());
                    if (iface != null) {
                        alertTicket.resolveTicket("0", time, alert.getType().ordinal(), alert.getSeverity().ordinal(),
                                alert.getTicketId(), device.getIp(), device.getId(),
                                new Extra("INTERFACE_ID", alert.getInterfaceId()),
                                new Extra("IFINDEX", iface.getIfIndex()),
                                new Extra("SOLUTION", rootCause));
                    } else {
                        log.error("Interface not found {} on device {}", alert.getInterfaceId(), device);
                    }
                    break;
                default:
                    break;
            }
        }catch (Exception e){
            log.error("Error trying to close Ticket ",e);
            return false;
        }
        return true;
    }

    /**
     * Closes InterfaceDown, MainInterfDown and BackupInterfDown alerts.
     */
    public static void closeAlerts(Device device, long time, long interfaceId, RequestTicketInterface requestTicketInterface) {
        // Passing null as ignoreType closes all three types, since null never equals any of them.
        closeAlerts(device, time, interfaceId, requestTicketInterface, null);
    }

    /**
     * Closes InterfaceDown, MainInterfDown and BackupInterfDown alerts, except the one of ignoreType.
     */
    public static void closeAlerts(Device device, long time, long interfaceId, RequestTicketInterface requestTicketInterface, Alert.Type ignoreType) {
        // Each down type is closed unless it is ignoreType, in the fixed order main, backup,
        // plain; with ignoreType InterfaceDown, only the first two calls run.
        if (ignoreType != Alert.Type.MainInterfDown) {
            processAlert(device, false, Alert.Type.MainInterfDown, time, interfaceId, requestTicketInterface);
        }
        if (ignoreType != Alert.Type.BackupInterfDown) {
            processAlert(device, false, Alert.Type.BackupInterfDown, time, interfaceId, requestTicketInterface);
        }
        if (ignoreType != Alert.Type.InterfaceDown) {
            processAlert(device, false, Alert.Type.InterfaceDown, time, interfaceId, requestTicketInterface);
        }
    }

}
