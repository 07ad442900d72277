package com.melraro.nms.model.tran5ient;

import java.io.Serializable;

/**
 * The ping result of one address: its round trip time in milliseconds, -1 when it did not answer.
 */
public class DeviceDisabledPingReportEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ip;

    /**
     * A value of -1 means no answer, so check for it before treating the value as a duration.
     */
    private int time;

    public DeviceDisabledPingReportEntry(String ip, int time) {
        this.ip = ip;
        this.time = time;
    }

    public String getIp() {
        return ip;
    }

    public int getTime() {
        return time;
    }
}
