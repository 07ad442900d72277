/*
 * Passes the UPSEstimatedChargeRemaining alert condition of a device to the inherited
 * processAlert. For event type 2 it is true only when the device is managed, SNMP-capable and
 * isUpsRemainingCharge is true, and for type 3 it is always false.
 */
package com.melraro.nms.server.alert;

import com.melraro.nms.common.messaging.ModelEvent;
import com.melraro.nms.model.Alert;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.server.ModelEventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UPSEstimatedChargeRemainingAlertHandler extends AlertManager implements ModelEventListener {

    protected static final Logger log = LoggerFactory.getLogger(UPSEstimatedChargeRemainingAlertHandler.class);

    public void modelEventReceived(NmsEntity ent, ModelEvent evt) {
        long time = evt.getTime();
        // The entity is cast without a check, so this handler expects only Device events.
        Device device = (Device) ent;
        switch (evt.getType()) {
        case 2:
            processAlert(device, device.isManaged() && device.isSnmpable() && device.isUpsRemainingCharge(),
                Alert.Type.UPSEstimatedChargeRemaining, time, null);
            break;
        case 3:
            processAlert(device, false, Alert.Type.UPSEstimatedChargeRemaining, time, null);
            // Any other event type leaves the switch with no call.
            break;
        }
    }

}
