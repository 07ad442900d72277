package com.melraro.nms.server;

import java.util.List;

import javax.ejb.Remote;

/**
 * Remote view of the client queries; rows are untyped arrays in the order below.
 */
@Remote
public interface ClientServiceRemote extends Service {

    /**
     * Interfaces found on the project's devices but not stored yet: device id, device ip, ifIndex
     * and alias per row.
     */
    List<Object[]> getInterfacesToAdd(long projectId);
}
