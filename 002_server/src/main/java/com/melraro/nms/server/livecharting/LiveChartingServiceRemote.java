package com.melraro.nms.server.livecharting;

import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.stats.ZzInterfaceStatsEntry;
import com.melraro.nms.server.Service;

import javax.ejb.Remote;

/**
 * Remote view of the live charts; schedule returns the topic the data is published on.
 */
@Remote
public interface LiveChartingServiceRemote extends Service {

    void cancel(long deviceId, String topic);

    /**
     * The returned topic identifies the schedule for cancel and stillAlive.
     */
    String schedule(long deviceId, int delay, DeviceResource.Type metrics);

    String schedule(long deviceId, long interfaceId, int delay, ZzInterfaceStatsEntry.Prop... metrics);

    void stillAlive(long deviceId, String topic);
}
