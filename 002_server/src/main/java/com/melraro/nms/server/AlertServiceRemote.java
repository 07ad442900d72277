package com.melraro.nms.server;

import java.util.Set;

import javax.ejb.Remote;

/**
 * Remote view of the alert closing operations.
 */
@Remote
public interface AlertServiceRemote extends Service {

    /**
     * Closes the alerts of the comma separated ids and their open events.
     */
    void closeAlerts(String alertId);

    /**
     * Closes the alerts of the given ids and their open events.
     */
    void closeAlerts(Set<Long> alertId);
}
