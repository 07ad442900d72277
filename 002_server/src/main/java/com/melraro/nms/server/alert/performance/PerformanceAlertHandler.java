/*
 * Closes performance alerts held by a device's SNMP retriever when a model event turns monitoring
 * off or removes monitored entities. For a Device event, a change that sets managed, snmpable or
 * trackingStats to false closes all of the device's performance alerts. Otherwise alerts are
 * closed entity by entity for each interface, device resource and IP SLA listed as removed. For an
 * Interface event, only setting its trackingStats to false matters, and it closes that interface's
 * alerts; other entity types are ignored.
 */
package com.melraro.nms.server.alert.performance;

import com.melraro.nms.common.messaging.ModelEvent;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.server.ModelEventListener;
import com.melraro.nms.server.agent.SnmpAgent;
import com.melraro.nms.server.agent.snmp.DeviceSnmpRetriever;
import com.melraro.nms.server.alert.UPSBatteryStatusAlertHandler;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerformanceAlertHandler implements ModelEventListener {

    protected static final Logger log = LoggerFactory.getLogger(UPSBatteryStatusAlertHandler.class);

    public void modelEventReceived(NmsEntity entity, ModelEvent event) {
        if (entity instanceof Device) {
            Device device = (Device) entity;
            DeviceSnmpRetriever deviceSnmpRetriever = SnmpAgent.getInstance().getDeviceSnmpRetriever(device.getId());
            // A device id with no retriever leaves nothing to close, so the event is dropped.
            if (deviceSnmpRetriever != null) {
                Boolean managed = (Boolean) event.getChange(Device.Prop.managed.name());
                Boolean snmpable = (Boolean) event.getChange(Device.Prop.snmpable.name());
                Boolean trackingStats = (Boolean) event.getChange(Device.Prop.trackingStats.name());
                // Boolean.FALSE.equals is false for null, so a null change value never triggers
                // the full close; only an explicit false does.
                if (Boolean.FALSE.equals(managed) || Boolean.FALSE.equals(snmpable) || Boolean.FALSE.equals(trackingStats)) {
                    // The full close takes the place of the per-entity closes, so any removal
                    // lists in the same event are not walked.
                    deviceSnmpRetriever.closePerformanceAlerts();
                } else {
                    // Each removal change is cast to a collection of entities, and a null value is
                    // skipped inside the helper.
                    closePerformanceAlerts((Collection<NmsEntity>) event.getChange(Device.Prop.removeInterfaces.name()), deviceSnmpRetriever);
                    closePerformanceAlerts((Collection<NmsEntity>) event.getChange(Device.Prop.removeDeviceResources.name()), deviceSnmpRetriever);
                    closePerformanceAlerts((Collection<NmsEntity>) event.getChange(Device.Prop.removeIpSlas.name()), deviceSnmpRetriever);
                }
            }
        } else if (entity instanceof Interface) {
            Device device = ((Interface) entity).getDevice();
            DeviceSnmpRetriever deviceSnmpRetriever = SnmpAgent.getInstance().getDeviceSnmpRetriever(device.getId());
            if (deviceSnmpRetriever != null) {
                Boolean trackingStats = (Boolean) event.getChange(Interface.Prop.trackingStats.name());
                if (Boolean.FALSE.equals(trackingStats)) {
                    // Closes only the alerts keyed by this interface's id and its runtime class.
                    deviceSnmpRetriever.closePerformanceAlerts(entity.getId(), entity.getClass());
                }
            }
        }
    }

    /**
     * Closes alerts for each entity by its id and runtime class; null input does nothing, and an
     * empty collection makes no calls.
     */
    private void closePerformanceAlerts(Collection<NmsEntity> entities, DeviceSnmpRetriever deviceSnmpRetriever) {
        if (entities != null) {
            for (NmsEntity entity : entities) {
                deviceSnmpRetriever.closePerformanceAlerts(entity.getId(), entity.getClass());
            }
        }
    }
}
