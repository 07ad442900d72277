/*
 * Feeds the QOSNotFound alert condition of each affected QoS class to the inherited processAlert,
 * passing the class id with each call. An event may name a device, an interface or a QoS class,
 * and the handler walks down from it to every QoS class beneath. For event type 2 the condition is
 * recomputed from the device, the interface and the class. For type 3 it is false for every class
 * reached. Any other event type makes no call.
 */
package com.melraro.nms.server.alert;

import com.melraro.nms.common.messaging.ModelEvent;
import com.melraro.nms.model.Alert;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.model.QosClass;
import com.melraro.nms.server.ModelEventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QOSNotFoundAlertHandler extends AlertManager implements ModelEventListener {

    protected static final Logger log = LoggerFactory.getLogger(QOSNotFoundAlertHandler.class);

    public void modelEventReceived(NmsEntity entity, ModelEvent event) {
        // The event's own time is used rather than the clock, so every call made for one event
        // shares it.
        long time = event.getTime();
        Device device;
        switch (event.getType()) {
            case 2:
                if (entity instanceof Device) {
                    Device dev = (Device) entity;
                    for (Interface iface : dev.getInterfaces()) {
                        for (QosClass qosClass : iface.getQosClasses()) {
                            // True only if the device and the interface are both managed and the
                            // class reports isWarning. Example: a managed device, an unmanaged
                            // interface and a warning class give false.
                            processAlert(dev, dev.isManaged() && iface.isManaged() && qosClass.isWarning(),
                                    Alert.Type.QOSNotFound, time, qosClass.getId(), null);
                        }
                    }
                } else if (entity instanceof Interface) {
                    Interface iface =  (Interface) entity;
                    Device dev = iface.getDevice();
                    // An interface that has no device is skipped for type 2.
                    if (dev != null) {
                        for (QosClass qosClass : iface.getQosClasses()) {
                            processAlert(dev, dev.isManaged() && iface.isManaged() && qosClass.isWarning(),
                                    Alert.Type.QOSNotFound, time, qosClass.getId(), null);
                        }
                    }
                } else {
                    // Any entity that is neither a Device nor an Interface is treated as a
                    // QosClass, and its device is reached through its interface.
                    QosClass qosClass = (QosClass) entity;
                    Interface iface = qosClass.getIface();
                    device = iface.getDevice();
                    if (device != null) {
                        processAlert(device, device.isManaged() && iface.isManaged() && qosClass.isWarning(),
                                Alert.Type.QOSNotFound, time, qosClass.getId(), null);
                    }
                }
                break;

            case 3:
                if (entity instanceof Device) {
                    device = (Device) entity;
                    for (Interface interf : device.getInterfaces()) {
                        for (QosClass qosClass : interf.getQosClasses()) {
                            // For type 3 the condition is false for every class under the device,
                            // whatever its flags.
                            processAlert(device, false, Alert.Type.QOSNotFound, time, qosClass.getId(), null);
                        }
                    }
                } else if (entity instanceof Interface) {
                    Interface interf = (Interface) entity;
                    Device dev = interf.getDevice();
                    for (QosClass qosClass : interf.getQosClasses()) {
                        processAlert(dev, false, Alert.Type.QOSNotFound, time, qosClass.getId(), null);
                    }
                } else {
                    QosClass qosClass = (QosClass) entity;
                    Device dev = qosClass.getIface().getDevice();
                    processAlert(dev, false, Alert.Type.QOSNotFound, time, qosClass.getId(), null);
                }
            // Type 3 falls through to this default case, which only breaks, so the effect is the
            // same as breaking earlier.
            default:
                break;
        }
    }
}
