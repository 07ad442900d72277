/*
 * A chain step that runs a longer reachability test on the wrapped device and logs the outcome.
 * The intensive test updates the wrapper itself, and this step then reads the result back. The
 * handled flag it returns is true exactly when the device turned out to be reachable.
 */
package com.melraro.nms.server.agent.connection;

import com.melraro.nms.common.pattern.AbstractChainHandler;
import com.melraro.nms.model.Device;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs an additional test to the device to see if it is really unreachable.
 *
 * @see Device
 */
public class IntensiveTestConnectionHandler extends AbstractChainHandler<DeviceTestWrapper> {
    private static final Logger log = LoggerFactory.getLogger(IntensiveTestConnectionHandler.class);

    public IntensiveTestConnectionHandler() {
        super();
    }

    public IntensiveTestConnectionHandler(boolean skipIfHandled) {
        super(skipIfHandled);
    }

    @Override
    public boolean handle(DeviceTestWrapper deviceWrapper, boolean alreadyHandled) {
        Device device = deviceWrapper.getDevice();

        log.info("performing an exhaustive test to device {}", device.getIp());

        // Changes the wrapper's reachable state in place, so the isReachable calls below read the
        // new result.
        deviceWrapper.performIntensiveTest();

        log.info("result of exhaustive test to device {}: {}",
            device.getIp(), deviceWrapper.isReachable());

        // True means reachable, which is the opposite sense to IntensiveWakeTestHandler.
        return deviceWrapper.isReachable(); // handled == reachable
    }
}
