/*
 * Raises or clears the device-down alert for the wrapped device. It works on the device loaded
 * again by id, with the wrapper's reachable and redundant-reachable flags set on it. Reachable
 * devices are passed along with the reachable start time, and unreachable ones with the
 * unreachable start time. The handled flag passes through.
 */
package com.melraro.nms.server.agent.connection;

import com.melraro.nms.model.Device;
import com.melraro.nms.server.EntityServiceLocal;
import com.melraro.nms.server.alert.DeviceDownAlertHandler;

public class UnreachableAlertHandler extends AlertHandler {

    public UnreachableAlertHandler(EntityServiceLocal entityService, boolean skipIfHandled) {
        super(entityService, skipIfHandled);
    }

    public UnreachableAlertHandler(EntityServiceLocal entityService) {
        super(entityService);
    }

    @Override
    protected boolean handle(DeviceTestWrapper deviceWrapper, boolean alreadyHandled) {
        // The test results are set on the entity loaded by id, not on the wrapper's device object.
        Device cloneDevice = getCloneForAlert(deviceWrapper.getDevice(), deviceWrapper.isReachable(),
                deviceWrapper.isRedundantReachable());
        if (cloneDevice.isReachable()) {
            DeviceDownAlertHandler.reachableDevice(cloneDevice, deviceWrapper.getReachableBegin());
        } else {
            DeviceDownAlertHandler.unreachableDevice(cloneDevice, deviceWrapper.getUnreachableBegin());
        }

        return alreadyHandled;
    }

    /**
     * Loads the device by the original's id and sets both reachability flags before returning it.
     */
    private Device getCloneForAlert(Device originalDevice, boolean reachable, boolean reachableByRedundantNms) {
        Device cloneDevice = entityService.getEntity(Device.class, originalDevice.getId(), true);
        cloneDevice.setReachable(reachable);
        cloneDevice.setReachableByRedundantNms(reachableByRedundantNms);
        return cloneDevice;
    }

}
