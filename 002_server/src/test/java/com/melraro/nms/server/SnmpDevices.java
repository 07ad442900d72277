package com.melraro.nms.server;

import com.melraro.nms.model.Device;
import com.melraro.nms.model.SnmpVersion;
import com.melraro.nms.stubs.snmp.SnmpDeviceStandIn;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Test helper: stand-in SNMP devices answering from the walk files in src/test/resources/snmp,
 * the Device entities that point at them, and the walk files' values as text.
 */
public final class SnmpDevices {

    private SnmpDevices() {
    }

    /**
     * The walk file is read from snmp/ on the class path and served with community "public".
     * device() takes the port from getPort() and never assumes one.
     */
    public static SnmpDeviceStandIn start(String walk) throws Exception {
        SnmpDeviceStandIn standIn = SnmpDeviceStandIn.fromResource("snmp/" + walk, "public");
        standIn.start(0);
        return standIn;
    }

    /** A device at the stand-in's loopback port, over the SNMP version given. */
    public static Device device(SnmpDeviceStandIn standIn, SnmpVersion version, String alias) {
        Device device = new Device("127.0.0.1");
        device.update(Device.Prop.alias, alias);
        device.setSnmpPort(standIn.getPort());
        device.setSnmpVersion(version);
        device.setSnmpable(true);
        // For V3 the passphrase goes in the public community field and the user in snmpUser. Other
        // versions use the "public" community that start() serves.
        if (version == SnmpVersion.V3) {
            device.setSnmpUser(SnmpDeviceStandIn.V3_USER);
            device.setSnmpPublicCommunity(SnmpDeviceStandIn.V3_PASSPHRASE);
            device.setSecurityLevel(3);
        } else {
            device.setSnmpPublicCommunity("public");
        }
        return device;
    }

    /** The walk file's values by OID (no leading dot): the text after the type, unquoted. */
    public static Map<String, String> walk(String walk) throws Exception {
        Map<String, String> values = new HashMap<String, String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
            SnmpDevices.class.getClassLoader().getResourceAsStream("snmp/" + walk), StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null;) {
            String[] parts = line.split(" = ", 2);
            if (parts.length == 2) {
                values.put(parts[0].substring(1), parts[1].replaceFirst("^[A-Za-z0-9-]+: ", "").replaceAll("^\"|\"$", ""));
            }
        }
        reader.close();
        return values;
    }
}
