/*
 * Checks whether an address answers by delegating to the Ip helper. An unknown host or an illegal
 * argument is logged and reported as unreachable instead of being thrown.
 */
package com.melraro.nms.server.agent.connection;

import com.melraro.nms.common.Ip;

import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection tester strategy based on {@link Ip}
 */
public class InetAddressConnectionTester extends AbstractConnectionTester {
    private static final Logger log = LoggerFactory.getLogger(InetAddressConnectionTester.class);

    @Override
    public boolean isReachable(String ip, int timeout) {
        // Starts false so that either caught exception makes the method report the device as
        // unreachable.
        boolean reachable = false;

        try {
            reachable = Ip.isReachable(ip, timeout);
        } catch (UnknownHostException uhe) {
            log.error("illegal IP address {}: {}", ip, uhe);
        } catch (IllegalArgumentException iae) {
            log.error("illegal argument for {} test: timeout = {}", ip, timeout);
        }

        return reachable;
    }

    @Override
    public boolean performIntensiveTest(String ip, int duration, int interval) {
        // Duration and interval pass through unchanged, and nothing is caught here as it is in
        // isReachable.
        return Ip.ping(ip, duration, interval);
    }
}
