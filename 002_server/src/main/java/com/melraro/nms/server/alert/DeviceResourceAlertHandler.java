/*
 * Raises and clears one alert per device resource, based on a Boolean DeviceResource property
 * chosen at construction, and opens and resolves the matching external tickets. For event type 2,
 * modelEventReceived reads that property on each affected resource and passes the combined
 * condition to the inherited processAlert, with this handler as the ticket callback. For event
 * type 3 it passes false for each affected resource. openTicket and closeTicket find the resource
 * again by the alert's interface id among the device's resources, and send its sub-index and, when
 * opening, the formatted details.
 */
package com.melraro.nms.server.alert;

import com.melraro.nms.common.bean.ClassUtil;
import com.melraro.nms.common.messaging.ModelEvent;
import com.melraro.nms.model.Alert;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.server.ModelEventListener;
import com.melraro.nms.server.ServerManager;
import com.melraro.nms.server.webservice.alertTicket.Extra;
import com.melraro.nms.server.webservice.alertTicket.WebServiceInterface;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceResourceAlertHandler extends AlertManager implements ModelEventListener,RequestTicketInterface {

    protected static final Logger log = LoggerFactory.getLogger(IpSlaAlertHandler.class);
    /**
     * Supplies both the getter invoked on each resource and the alert type to raise, so one class
     * serves whichever Boolean resource property it is built with.
     */
    private DeviceResource.Prop property;

    public DeviceResourceAlertHandler(DeviceResource.Prop property){
        this.property = property;
    }

    @Override
    public void modelEventReceived(NmsEntity entity, ModelEvent me) {
        log.debug("modelEventReceived {} {}", entity, me);

        long time = me.getTime();
        Device device;
        switch (me.getType()) {
            case 2:
                // A Device entity stands for all of its resources, each evaluated as if it had
                // arrived alone; returning afterwards keeps the entity from reaching the
                // DeviceResource cast below.
                if (entity instanceof Device){
                    Device dev = (Device) entity;
                    for (DeviceResource deviceResource : dev.getDeviceResources()){
                        // The getter is called with no arguments and its result is cast to
                        // Boolean, so the property must name a Boolean getter. The condition holds
                        // only when the device is managed and SNMP-capable and the flag is set;
                        // for example, an unmanaged device passes false even with the flag true.
                        Boolean alertOpened = (Boolean) ClassUtil.invokeMethod(deviceResource, property.getGetter(), new Object[0]);
                        processAlert(dev, dev.isManaged() && dev.isSnmpable() && alertOpened,
                                property.getAlertType(), null, time, deviceResource.getId(), this, getDetails(deviceResource, property.getAlertType()));
                    }
                    return;
                }
                DeviceResource deviceResource = (DeviceResource) entity;
                device = deviceResource.getDevice();
                
                //check if the device resource belongs to a device, if not the device resource doesn't exist anymore
                if (device != null) {
                    Boolean alertOpened = (Boolean) ClassUtil.invokeMethod(deviceResource, property.getGetter(), new Object[0]);
                    processAlert(device, device.isManaged() && device.isSnmpable() && alertOpened,
                            property.getAlertType(), null, time, deviceResource.getId(), this, getDetails(deviceResource, property.getAlertType()));
                }
                break;
            case 3:
                // Type 3 passes false for every resource with no details, the same form
                // InterfaceDownAlertHandler.closeAlerts uses to close alerts.
                if (entity instanceof Device){
                    device = (Device) entity;
                    for (DeviceResource dr : device.getDeviceResources()) {
                        processAlert(device, false, property.getAlertType(), time, dr.getId(), this);
                    }
                    return;
                }
                DeviceResource dr = (DeviceResource) entity;
                device = dr.getDevice();
                if (device != null) {
                    processAlert(device, false, property.getAlertType(), time, dr.getId(), this);
                }
                break;
        }
    }

    @Override
    public boolean closeTicket(Alert alert, Device device, long time, WebServiceInterface alertTicket) {
        try {
            // Returns true only after resolveTicket has run; a resource missing from the device,
            // or any exception from the lookup or the web service, gives false.
            DeviceResource deviceResource = getDeviceResource(alert.getInterfaceId(), device.getDeviceResources());
            if (deviceResource != null) {
                alertTicket.resolveTicket("0", time, alert.getType().ordinal(), alert.getSeverity().ordinal(),
                        alert.getTicketId(), device.getIp(), device.getId(),
                        new Extra("DEVICERESOURCE_ID", alert.getInterfaceId()),
                        new Extra("SUBINDEX", deviceResource.getSubIndex()));
                return true;
            } else {
                log.error("device resource not found {} on device {}", alert.getInterfaceId(), device);
            }
        }catch (Exception e){
            log.error("Error trying to close Ticket ",e);
        }
        return false;
    }


    @Override
    public int openTicket(Alert alert, WebServiceInterface webService, Device device, long time) {
        int ticketID = 0;
        // The ticket id stays 0 when the resource is not on the device; exceptions from
        // createTicket are not caught in this method.
        DeviceResource deviceResource = getDeviceResource(alert.getInterfaceId(), device.getDeviceResources());
        if (deviceResource != null) {
            ticketID = webService.createTicket("0", time,
                    alert.getType().ordinal(), alert.getSeverity().ordinal(), device.getIp(), device.getId(),
                    new Extra("DEVICERESOURCE_ID", alert.getInterfaceId()),
                    new Extra("SUBINDEX", deviceResource.getSubIndex())
            ,new Extra("DETAILS", alert.formatDetails()));
        }else{
                log.error("device resource not found {} on device {}", alert.getInterfaceId(), device);
        }
        return ticketID;
    }

    /**
     * Linear scan returning the first resource whose id matches, or null when none does or the
     * collection is empty.
     */
    private DeviceResource getDeviceResource(long deviceResourceId,Collection<DeviceResource> deviceResourceCollection){
        for (DeviceResource deviceResource : deviceResourceCollection){
            if (deviceResource.getId()==deviceResourceId) {
                return deviceResource;
            }
        }
        return null;
    }

    private String getDetails(DeviceResource deviceResource, Alert.Type type){
        DeviceResource.Type devType = deviceResource.getResourceType();
        String name = deviceResource.getName();
        String index = deviceResource.getSubIndex();

        // Hyperic types use the bare name. A BGP session uses the localized not-found message only
        // for ResourceError alerts, and its name otherwise. Temperature, fan and OSPF entries get
        // fixed Spanish sentences; for example, name "CPU" with index "3" gives "El sensor de
        // temperatura CPU índice 3 reporta alerta". Any other type yields null details.
        switch(devType){
            case HYPERIC_SERVER:
            case HYPERIC_SERVICE:
                return deviceResource.getName();
            case BGP_SESSION:
                if(type ==Alert.Type.ResourceError)
                    return String.format(ServerManager.RESOURCE.getString("BgpSession.notFound"), deviceResource.getName());
                return deviceResource.getName();
            case TEMPERATURE_SENSOR:
                return String.format("El sensor de temperatura %s \u00edndice %s reporta alerta", name, index);
            case FAN_SENSOR:
                return String.format("El ventilador %s \u00edndice %s no funciona adecuadamente", name, index);
            case OSPF_LINK:
                return String.format("Alerta en la sesion OSPF %s \u00edndice %s", name, index);
            default:
                return null;
        }
    }
}
