/*
 * Saves the device's reachable flag and its reachable-by-redundant-NMS flag, but only when the
 * wrapper reports a state change. An unchanged test therefore writes nothing. The incoming handled
 * flag is returned as it is, so this step never changes the chain's decision.
 */
package com.melraro.nms.server.agent.connection;

import com.melraro.nms.common.MapUtil;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.NmsProperty;
import com.melraro.nms.server.EntityServiceLocal;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves the reachable state.
 */
public class ReachableStateHandler extends AlertHandler {

    public ReachableStateHandler(EntityServiceLocal entityService) {
        super(entityService);
    }

    public ReachableStateHandler(EntityServiceLocal entityService, boolean skipIfHandled) {
        super(entityService, skipIfHandled);
    }

    private static final Logger log = LoggerFactory.getLogger(ReachableStateHandler.class);

    @Override
    protected boolean handle(DeviceTestWrapper deviceWrapper, boolean alreadyHandled) {
        // Skipping unchanged states avoids a database update on every test cycle.
        if (deviceWrapper.isStateChanged()) {
            Device device = deviceWrapper.getDevice();
            boolean isReachable = deviceWrapper.isReachable();
            log.info("Saving the reachable state of {} to {}", device.getIp(), isReachable);

            // Sized for the two entries, which are written together in one lupdate call tagged
            // with this class's name.
            Map<NmsProperty, Object> properties = new HashMap<>(MapUtil.getSize(2));
            properties.put(Device.Prop.reachable, isReachable);
            properties.put(Device.Prop.reachableByRedundantNms, deviceWrapper.isRedundantReachable());
            entityService.lupdate(this.getClass().getName(), device, properties);
        }

        // Passes the flag through whether or not anything was saved.
        return alreadyHandled;
    }

}
