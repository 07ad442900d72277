package com.melraro.nms.server.drivers.snmp;

/**
 * Failure of an SNMP (or driver) operation. The cause code tells the kind of failure; for
 * {@link #SNMP_ERROR} the SNMP error status of the response is kept as well.
 */
public class SnmpConnectorException extends Exception {

    private static final long serialVersionUID = 1L;

    /** The failure is carried by the wrapped exception or the message only. */
    public static final int OTHER = 0;
    /** The agent answered with a non-zero error status. */
    public static final int SNMP_ERROR = 1;
    /** An I/O error while talking to the agent. */
    public static final int IO_ERROR = 2;
    /** The agent did not answer in time. */
    public static final int TIMEOUT = 3;
    /** Authentication failed. */
    public static final int AUTHENTICATION_FAILURE = 4;
    /** The SNMP v3 user is unknown to the agent. */
    public static final int UNKNOWN_USERNAME = 5;

    /**
     * One of the constants above; any other value is described as "SNMP failure".
     */
    private final int causeCode;
    private final int snmpErrorCode;

    public SnmpConnectorException(int causeCode) {
        // The message is the description alone, for TIMEOUT "SNMP timeout".
        this(causeCode, describe(causeCode));
    }

    public SnmpConnectorException(int causeCode, String message) {
        super(message);
        this.causeCode = causeCode;
        // The error status stays 0 for every constructor but the three-argument one.
        this.snmpErrorCode = 0;
    }

    /**
     * @param causeCode the cause code, normally {@link #SNMP_ERROR}
     * @param snmpErrorCode the error status of the response
     * @param errorText the text of the error status
     */
    public SnmpConnectorException(int causeCode, int snmpErrorCode, String errorText) {
        // For SNMP_ERROR, 3 and "text" the message is "SNMP error 3: text".
        super(describe(causeCode) + " " + snmpErrorCode + ": " + errorText);
        this.causeCode = causeCode;
        this.snmpErrorCode = snmpErrorCode;
    }

    public SnmpConnectorException(String message, Throwable cause) {
        super(message, cause);
        // OTHER even when the cause is an IOException, unlike the one-argument constructor.
        this.causeCode = OTHER;
        this.snmpErrorCode = 0;
    }

    public SnmpConnectorException(Throwable cause) {
        super(cause);
        // Any IOException subclass counts as IO_ERROR, a SocketTimeoutException too, never
        // TIMEOUT.
        this.causeCode = cause instanceof java.io.IOException ? IO_ERROR : OTHER;
        this.snmpErrorCode = 0;
    }

    public int getCauseCode() {
        return causeCode;
    }

    /**
     * The error status of the response, 0 unless this is an {@link #SNMP_ERROR}.
     */
    public int getSnmpErrorCode() {
        return snmpErrorCode;
    }

    public boolean isSnmpError() {
        return causeCode == SNMP_ERROR;
    }

    public boolean isAuthFailed() {
        // An unknown v3 user counts as failed authentication, so callers need one check.
        return causeCode == AUTHENTICATION_FAILURE || causeCode == UNKNOWN_USERNAME;
    }

    private static String describe(int causeCode) {
        switch (causeCode) {
            case SNMP_ERROR:
                return "SNMP error";
            case IO_ERROR:
                return "SNMP I/O error";
            case TIMEOUT:
                return "SNMP timeout";
            case AUTHENTICATION_FAILURE:
                return "authentication failure";
            case UNKNOWN_USERNAME:
                return "unknown user name";
            default:
                return "SNMP failure";
        }
    }
}
