/*
 * Local EJB view of the statistics service: it adds to StatsService the checking of stats up to an
 * end time, written to a PrintWriter, table customisation for given classes, and removal of the
 * stats tied to a model entity.
 */
package com.melraro.nms.server;

import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.IpSla;
import com.melraro.nms.model.QosClass;

import java.io.PrintWriter;
import java.util.Collection;

import javax.ejb.Local;

@Local
public interface StatsServiceLocal extends StatsService {

    void validateStats(long deviceId, long endTime, PrintWriter writer);
    void validateProjectStats(String type, long endTime, long projectId, PrintWriter writer);
    void validateDevicesStats(String type, long endTime, long projectId, PrintWriter writer);
    void customizeTables(Collection<Class<?>> classes, String tableName);
    /**
     * The removeStats overloads are chosen by the argument's static type at compile time.
     */
    void removeStats(Device device);
    void removeStats(Interface iface);
    void removeStats(QosClass qosClass);
    void removeStats(DeviceResource deviceResource);
    void removeStats(IpSla device);

}
