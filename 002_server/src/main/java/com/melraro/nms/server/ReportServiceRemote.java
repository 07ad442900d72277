package com.melraro.nms.server;

import com.melraro.nms.model.tran5ient.DeviceDisabledPingReportEntry;

import java.util.Collection;
import java.util.Map;

import javax.ejb.Remote;

/**
 * Remote view of the ping reports.
 */
@Remote
public interface ReportServiceRemote extends Service {

    /**
     * timeoutOut bounds each ping.
     */
    Collection<DeviceDisabledPingReportEntry> pingDevices(int timeoutOut, String... ipArray);

    Collection<DeviceDisabledPingReportEntry> pingDevices(String... ipArray);

    /**
     * The addresses are taken from the query result, named when isNamedQuery is true.
     */
    Collection<DeviceDisabledPingReportEntry> pingDevices(String query, Map<String, Object> parameters, boolean isNamedQuery);

    /**
     * Round trip time of one ping in ms, -1 when unreachable.
     */
    int pingSingleDevice(String ip);
}
