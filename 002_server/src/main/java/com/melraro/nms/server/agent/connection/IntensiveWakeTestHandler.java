/*
 * Retests an apparently unreachable device a number of times, waiting between attempts. The
 * minimum successes, maximum tries and wait period come from properties on the device's project,
 * with built-in defaults as fallbacks. The wrapper runs the test and holds the result. This step
 * turns that result into the handled flag, where handled means the device is still unreachable.
 */
package com.melraro.nms.server.agent.connection;

import com.melraro.nms.common.pattern.AbstractChainHandler;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.Project;
import com.melraro.nms.model.Property;
import com.melraro.nms.server.EntityServiceLocal;
import com.melraro.nms.server.ServerManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * If the device is unreachable it will try it a few number of times having a wait period between pings, both configured
 * with the device's project.
 *
 * @see Device
 * @see com.melraro.nms.model.Project
 */
public class IntensiveWakeTestHandler extends AbstractChainHandler<DeviceTestWrapper> {
    private static final Logger log = LoggerFactory.getLogger(IntensiveWakeTestHandler.class);
    /**
     * Taken from the ServerManager singleton in both constructors, so the server manager must
     * already hold an entity service when this handler is built.
     */
    private EntityServiceLocal entityService;

    /**
     * Defaults given alongside each property: 3 successes needed, 7 tries at most, and 650 as the
     * wait period between tries.
     */
    private static final int DEFAULT_MIN_SUCCESS = 3;
    private static final int DEFAULT_MAX_TRIES = 7;
    private static final long DEFAULT_WAIT_PERIOD = 650;

    public IntensiveWakeTestHandler() {
        super();
        entityService = ServerManager.getInstance().getEntityService();
    }

    public IntensiveWakeTestHandler(boolean skipIfHandled) {
        super(skipIfHandled);
        entityService = ServerManager.getInstance().getEntityService();
    }

    @Override
    protected boolean handle(DeviceTestWrapper deviceWrapper, boolean alreadyHandled) {
        Device device = deviceWrapper.getDevice();

        // These stay null when no project is found, and only the defaults below then accompany
        // them into Property.toInt and toLong.
        Property minPingProp = null;
        Property maxTriesProp = null;
        Property waitProp = null;

        Project project = entityService.getEntity(Project.class, device.getProjectId(), true);

        if (project != null) {
            minPingProp = project.getProperty("minPingForWakeUp");
            maxTriesProp = project.getProperty("maxTriesForWakeUp");
            waitProp = project.getProperty("waitPeriodForWakeUp");
        } else {
            log.warn("No project associated with device {}", device.getIp());
        }

        log.info("Performing an exhaustive test to wake up a device {}", device.getIp());

        // For example, with no project this passes 3, 7 and 650 along with the null properties.
        deviceWrapper.performIntensiveWakeTest(
            Property.toInt(minPingProp, DEFAULT_MIN_SUCCESS),
            Property.toInt(maxTriesProp, DEFAULT_MAX_TRIES),
            Property.toLong(waitProp, DEFAULT_WAIT_PERIOD));

        log.info("Result of exhaustive test to device {}: {}",
            device.getIp(), deviceWrapper.isReachable());

        // Inverted relative to IntensiveTestConnectionHandler: a device that woke up counts as not
        // handled.
        return !deviceWrapper.isReachable(); //handled is unreachable
    }
}
