/*
 * Common entry point for vendor trap handlers, given the sending device and the trap PDU.
 */
package com.melraro.nms.server.agent.trap;

import com.melraro.nms.model.Device;

import org.snmp4j.PDU;

public interface TrapProcessor {

    void process(Device device, PDU trap);
}
