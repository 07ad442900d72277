/*
 * Keeps an InterfaceChanged alert for each interface in step with that interface's warning flag.
 * For event type 2 a Device is expanded into its interfaces and each interface goes through
 * processInterface. For event type 3 the alert for that single interface is given false. Null is
 * passed where the ticket-capable handlers pass themselves.
 */
package com.melraro.nms.server.alert;

import com.melraro.nms.common.messaging.ModelEvent;
import com.melraro.nms.model.Alert;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.server.ModelEventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InterfaceChangedAlertHandler extends AlertManager implements ModelEventListener {

    protected static final Logger log = LoggerFactory.getLogger(InterfaceChangedAlertHandler.class);

    @Override
    public void modelEventReceived(NmsEntity entity, ModelEvent me) {
        long time = me.getTime();
        Device device;
        switch (me.getType()) {
            case 2:
                if (entity instanceof Device){
                    Device dev = (Device) entity;
                    for (Interface iface : dev.getInterfaces()){
                        processInterface(iface, dev, time);
                    }
                    return;
                }
                Interface iface = (Interface) entity;
                device = iface.getDevice();

                //Si ya fue borrada la interfaz, device es null y no se evalua
                if (device != null) {
                    processInterface(iface, device, time);
                }
                break;
            case 3:
                // Type 3 always casts to Interface, so unlike type 2 a Device entity is not
                // expanded here.
                iface = (Interface) entity;
                device = iface.getDevice();
                processAlert(device, false, Alert.Type.InterfaceChanged, time, iface.getId(), null);
                break;
        }
    }

    /**
     * The condition needs device and interface both managed, the device SNMP-capable and the
     * interface flagged as warning; any one of these false makes it false.
     */
    private void processInterface(Interface iface, Device dev, long time){
        processAlert(dev, dev.isManaged() && iface.isManaged() && dev.isSnmpable() && iface.isWarning(),
                        Alert.Type.InterfaceChanged, time, iface.getId(), null);
    }
}
