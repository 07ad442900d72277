/*
 * Clears the device-down flag on cached devices that carry it but have no open DeviceDown alert.
 * It reports how many devices it fixed out of how many flagged devices it checked.
 */
package com.melraro.nms.server.agent.Scheduler;

import com.melraro.nms.common.CollectionUtil;
import com.melraro.nms.model.Alert;
import com.melraro.nms.model.Device;
import com.melraro.nms.server.EntityServiceLocal;
import com.melraro.nms.server.ServerManager;

import java.util.Date;
import java.util.List;

/**
 * Check for Devices with DeviceDownAlert in state true, but don't have any open alert for device down
 *
 */
public class WrongDeviceFlagStatusFixer implements SchedulerAgent.SchedulerTask {

    public String run() {

        EntityServiceLocal entityService = ServerManager.getInstance().getEntityService();
        // Reads every device from the server's device cache.
        List<Device> devices = ServerManager.getInstance().getDeviceCache().all();
        int fixed = 0;
        int checked=0;
        boolean found= false;
        for (Device device : devices) {
            if (device.isDeviceDownAlert()) {
                checked++;
                // Reset for each device so that a match on an earlier device does not carry over.
                found= false;
                // Loads the device's open alerts; any one of type DeviceDown keeps the flag set.
                List<Alert> alerts = entityService.getEntities("Alert.findOpenByDevice",
                                CollectionUtil.uniqueMap("deviceId", device.getId()), true, true);
                for (Alert alert : alerts) {
                    if (Alert.Type.DeviceDown.equals(alert.getType())) {
                        found= true;
                        break;
                    }
                }
                if (! found ) {
                    try {
                        // fixed counts only the updates that return without throwing.
                        entityService.lupdate(null, device, Device.Prop.deviceDownAlert, false );
                        fixed++;
                    } catch (Exception e) {
                        // Ignored, the device is checked again on the next run
                    } 
                }
                
                
            }
        }

        return String.format("Fixed %s out of %s", fixed, checked);
    }

    /**
     * Returns the current time, so the first run happens right when the scheduler starts.
     */
    public Date getInitTime() {
        return new Date();
    }

}
