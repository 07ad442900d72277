package com.melraro.nms.server;

import java.util.Set;

import javax.ejb.Local;

/**
 * Local view of the alert closing operations.
 */
@Local
public interface AlertServiceLocal {

    /**
     * closes all alerts corresponding the alert IDs, by setting the end time to the current time
     * it also closes all of the internal AlertEvents attached within the corresponding alerts.
     * it does nothing for the alert which is already closed
     * If Alert id set is empty, it does nothing.
     * 
     * @param alertId comma separated IDs of alert IDs
     */
    void closeAlerts(String alertId);

    /**
     * closes all alerts corresponding the alert IDs, by setting the end time to the current time
     * it also closes all of the internal AlertEvents attached within the corresponding alerts.
     * it does nothing for the alert which is already closed
     * If Alert id set is empty, it does nothing.
     * 
     * @param alertId set of alert IDs
     */
    void closeAlerts(Set<Long> alertId);
}
