package com.melraro.nms.server.telecontroller;

import com.melraro.nms.model.Device;
import com.melraro.nms.server.Service;

import java.util.List;

import javax.ejb.Remote;

/**
 * Remote view of the telecontroller operations.
 */
@Remote
public interface TelecontrollerServiceRemote extends Service {

    /**
     * Model name of the telecontroller type, or null for other types.
     */
    String getModel(Device.Type type);

    String getLocation(long deviceId);

    /**
     * subIndexes name the ports the command applies to.
     */
    String sendPortsCommand(long userId, long deviceId, int command, List<String> subIndexes);
}
