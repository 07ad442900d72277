/*
 * Decides reachability of one telecontroller device by asking the TelecontrollerAgent, ignoring
 * the ip and timeout arguments. On the first reachable answer, and whenever a device stored as
 * unreachable answers, it fetches the port states and saves them. The intensive test always
 * reports unreachable.
 */
package com.melraro.nms.server.agent.connection;

import com.melraro.nms.model.Device;
import com.melraro.nms.server.ServerManager;
import com.melraro.nms.server.agent.ConnectionAgent;
import com.melraro.nms.server.telecontroller.TelecontrollerServiceBean;
import com.melraro.nms.server.telecontroller.agent.TelecontrollerAgent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelecontrollerConnectionTester extends AbstractConnectionTester {
    private static final Logger log = LoggerFactory.getLogger(TelecontrollerConnectionTester.class);
    /**
     * The device is looked up again from the ConnectionAgent by this id on every call.
     */
    private long deviceId;

    /**
     * This flag is needed to update the port states as soon as possible,
     * otherwise the only time they are updated is when the device becomes
     * unreachable and back again.
     */
    private boolean firstReachableResponse;

    public TelecontrollerConnectionTester(long deviceId) {
        this.deviceId = deviceId;
        this.firstReachableResponse = true;
    }

    @Override
    public boolean isReachable(String ip, int timeout) {
        Device device = ConnectionAgent.getInstance().getDevice(deviceId);
        TelecontrollerAgent agent = TelecontrollerAgent.getInstance();

        // The device's IP field is the key passed to the agent; the log below calls it the imei.
        boolean reachable = agent.isReachable(device.getIp());

        // For example, the first reachable answer updates the ports. Later answers do not while
        // the stored device is reachable. Once it has been stored as unreachable, the next
        // reachable answer updates them again.
        if (reachable && (!device.isReachable() || firstReachableResponse)) {
            firstReachableResponse = false;
            log.info("getting port status for telecontroller: imei = '{}'", device.getIp());
            TelecontrollerServiceBean.updatePortsStatus(device, agent.getPortsStatus(device.getIp()),
                ServerManager.getInstance().getEntityService());
        }

        return reachable;
    }

    @Override
    public boolean performIntensiveTest(String ip, int duration, int interval) {
        // No intensive test exists for telecontrollers, so this always reports unreachable.
        return false;
    }
}
