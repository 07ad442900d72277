/*
 * Cisco driver that caps each SNMP get request at six OIDs on whatever connector it is given.
 */
package com.melraro.nms.server.drivers.snmp;

public class Cisco619Driver extends CiscoDriver {
    
    private static final int MAX_GET_SIZE = 6;

    @Override
    public void setSnmpConnector(SnmpConnector snmpConnector) {
        super.setSnmpConnector(snmpConnector);
        snmpConnector.setMaxGetSize(MAX_GET_SIZE);
    }
    
    
}
