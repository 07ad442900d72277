package com.melraro.nms.server;

import com.melraro.nms.model.Device;

import javax.ejb.Local;

/**
 * Local interface for Enterprise Java Bean.
 * 
 * @see DeviceService
 */
@Local
public interface DeviceServiceLocal extends DeviceService {

   /**
    * Retrieves the stats of the specified {@link Device} and persists them.
    * 
    * @param device The device
    */
   void gatherAndPersistStats(Device device);

}
