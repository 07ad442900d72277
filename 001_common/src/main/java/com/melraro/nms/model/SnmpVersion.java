package com.melraro.nms.model;

/**
 * The SNMP versions a device can be polled with.
 */
public enum SnmpVersion {
    V1, V2, V3
}
