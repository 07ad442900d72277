/*
 * Raises and clears one alert per IP SLA entry, based on a Boolean IpSla property fixed at
 * construction, and leaves tunnel entries out. Event type 2 reads the property on each affected
 * entry and feeds the combined condition to processAlert. Event type 3 passes false for each
 * affected entry. Null is passed where the ticket-capable handlers pass themselves.
 */
package com.melraro.nms.server.alert;

import com.melraro.nms.common.bean.ClassUtil;
import com.melraro.nms.common.messaging.ModelEvent;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.IpSla;
import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.server.ModelEventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpSlaAlertHandler extends AlertManager implements ModelEventListener {

    protected static final Logger log = LoggerFactory.getLogger(IpSlaAlertHandler.class);
    /**
     * Supplies the getter invoked on each entry and the alert type raised for it.
     */
    private IpSla.Prop property;

    public IpSlaAlertHandler(IpSla.Prop property){
        this.property = property;
    }

    @Override
    public void modelEventReceived(NmsEntity entity, ModelEvent me) {

        long time = me.getTime();
        Device device;
        switch (me.getType()) {
            case 2:
                // A Device entity stands for all its entries; returning afterwards keeps it from
                // reaching the IpSla cast below.
                if (entity instanceof Device){
                    Device dev = (Device) entity;
                    for (IpSla ipsla : dev.getIpSlas()){
                        Boolean alertOpened = (Boolean) ClassUtil.invokeMethod(ipsla, property.getGetter(), new Object[0]);
                        // Tunnel entries always give false here, the reverse of the test in
                        // IpSlaTunnelDownAlertHandler. For example, a managed, SNMP-capable device
                        // whose tunnel entry has the flag true still passes false.
                        processAlert(dev, dev.isManaged() && dev.isSnmpable() && !ipsla.isTunnel() && alertOpened,
                                property.getAlertType(), time, ipsla.getId(), null);
                    }
                    return;
                }
                IpSla ipSla = (IpSla) entity;
                device = ipSla.getDevice();
                //check if the ip sla belongs to a device, if not the ip sla doesn't exist anymore
                if (device != null) {
                    Boolean alertOpened = (Boolean) ClassUtil.invokeMethod(ipSla, property.getGetter(), new Object[0]);
                    processAlert(device, device.isManaged() && device.isSnmpable() && !ipSla.isTunnel() && alertOpened,
                            property.getAlertType(), time, ipSla.getId(), null);
                }
                break;
            case 3:
                if (entity instanceof Device){
                    device = (Device) entity;
                    for (IpSla sla : device.getIpSlas()) {
                        processAlert(device, false, property.getAlertType(), time, sla.getId(), null);
                    }
                    return;
                }
                IpSla ips = (IpSla) entity;
                device = ips.getDevice();
                // Entries with no owning device are skipped.
                if(device != null) {
                    processAlert(device, false, property.getAlertType(), time, ips.getId(), null);
                }
                break;
        }
    }
}
