package com.melraro.nms.server;

import com.melraro.nms.model.Device;

import java.util.List;

import javax.ejb.Remote;

/**
 * Remote view of the stats service.
 */
@Remote
public interface StatsServiceRemote extends StatsService, Service {

    <T> List<Class<T>> getStatsClass(Device device);
}
