package com.melraro.nms.common.telecontroller;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class contains constants and utility methods related to telecontroller.
 */
public class Telecontrollers {
    public static final String SYS_OID = "1.3.6.1.4.1.0";
    public static final int STATS_SCALE = 1000;
    public static final String T1_100_MODEL = "T1-100";
    public static final String T1_200_MODEL = "T1-200";
    public static final String T1_400_MODEL = "T1-400";
    public static final String T1_600_MODEL = "T1-600";

    /**
     * OID suffixes for each model, looked up by model name through MODELS in getModelOid.
     */
    public static final String T1_100 = ".1.1.100";
    public static final String T1_200 = ".1.1.200";
    public static final String T1_400 = ".1.1.400";
    public static final String T1_600 = ".1.1.600";

    public static final String T_LAN = "T-LAN";

    public static final int TYPE_PORT = 0;
    public static final int TYPE_CURRENT_SENSOR = 1;
    public static final int TYPE_DOOR_SENSOR = 2;
    public static final int TYPE_ANALOG_SENSOR = 3;

    /**
     * Results of getPortStatus. A '2' in the status string maps to PORT_STATUS_UNCHANGED (-1), not
     * to PORT_STATUS_NOT_FOUND (2).
     */
    public static final int PORT_STATUS_UNCHANGED = -1;
    public static final int PORT_STATUS_CLOSED = 0;
    public static final int PORT_STATUS_OPENED = 1;
    public static final int PORT_STATUS_NOT_FOUND = 2;

    public static final int ALERT_DOOR_OPENED = 1;
    public static final int ALERT_DOOR_CLOSED = 2;
    public static final int ALERT_POWER_DOWN = 3;
    public static final int ALERT_POWER_UP = 4;

    public static final String RESULT_SUCCESSFUL = "00";
    public static final char PORT_SERIES_SEPARATOR = '-';

    private static final Map<String, String> MODELS;

    static {
        Map<String, String> models = new HashMap<String, String>();
        models.put(T1_100_MODEL, T1_100);
        models.put(T1_200_MODEL, T1_200);
        models.put(T1_400_MODEL, T1_400);
        models.put(T1_600_MODEL, T1_600);

        // Wrapped as unmodifiable so the shared lookup table cannot change after class
        // initialisation.
        MODELS = Collections.unmodifiableMap(models);
    }

    /**
     * Translates the telecontroller model to an object identifier.
     *
     * @param model telecontroller model
     * @return the telecontroller OID, or an empty string for an unknown model
     */
    public static String getModelOid(String model) {
        String modelOid = MODELS.get(model);
        // Unknown models and null give "" instead of null. HashMap accepts a null key lookup.
        return modelOid != null ? modelOid : "";
    }

    /**
     * Retrieves the telecontroller port from a sub index, which may be a single number or a pair of
     * two numbers separated by {@link #PORT_SERIES_SEPARATOR} when ports are in
     * series.
     *
     * @param subIndex door port number reference
     * @return the telecontroller port; for ports in series, the first number of the pair
     */
    public static int getPort(String subIndex) {
        // A sub index shorter than 3 characters, or one with no separator, is parsed whole as the
        // port. A longer one is cut at the separator, so "12-13" gives 12.
        int separator = subIndex.indexOf(PORT_SERIES_SEPARATOR);
        return Integer.parseInt(subIndex.length() < 3 || separator < 0 ? subIndex : subIndex.substring(0, separator));
    }

    /**
     * Retrieves the port status given the subIndex and a string with all the port status. It is assumed
     * that this string is indexed by port number starting with index number 1.
     *
     * @param subIndex subIndex
     * @param portsStatus string with the port status for all the ports
     * @return port status
     */
    public static int getPortStatus(String subIndex, String portsStatus) {
        int port = getPort(subIndex);
        char status;
        int portsLength = portsStatus.length();
        // Ports are 1-based, so port 3 reads charAt(2). Port 0, a negative port or one past the
        // string length yields 'N', which ends in PORT_STATUS_NOT_FOUND.
        status = port > 0 && port <= portsLength ? portsStatus.charAt(port - 1) : 'N';

        switch (status) {
        case '0':
            return PORT_STATUS_CLOSED;
        case '1':
            return PORT_STATUS_OPENED;
        case '2':
            return PORT_STATUS_UNCHANGED;
        default:
            return PORT_STATUS_NOT_FOUND;
        }
    }

    /**
     * Constructor.
     */
    private Telecontrollers() {
        // no instantiation allowed
    }
}
