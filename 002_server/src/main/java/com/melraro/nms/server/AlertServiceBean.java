/*
 * Closes alerts, and the open events inside them, by setting one shared end time. The set overload
 * turns its ids into a comma-separated string and passes it to the string overload. That overload
 * checks the string's shape, loads the alerts through the entity service, collects the ids of open
 * alerts and their open events, and then runs at most two bulk updates. Every call runs in its own
 * new transaction.
 */
package com.melraro.nms.server;

import com.melraro.nms.model.Alert;
import com.melraro.nms.model.AlertEvent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
public class AlertServiceBean implements AlertServiceLocal, AlertServiceRemote, Service {

    private static final Logger log = LoggerFactory.getLogger(AlertServiceBean.class);
    @EJB(beanInterface = EntityServiceLocal.class)
    private EntityServiceLocal entityService;

    @Override
    public void closeAlerts(Set<Long> alertIdSet) {
        if (alertIdSet.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (Long alertId : alertIdSet) {
            sb.append(alertId).append(',');
        }
        // Drops the trailing comma, so "3,7,9," becomes "3,7,9"; the early return on an empty set
        // keeps this from running on an empty builder.
        sb.deleteCharAt(sb.length() - 1);
        closeAlerts(sb.toString());
    }

    @Override
    public void closeAlerts(String alertIDs) {
        if (alertIDs == null || alertIDs.isEmpty()) {
            return;
        }
        // only a comma separated list of numeric ids may go into the query
        if (!alertIDs.matches("\\s*-?\\d+(\\s*,\\s*-?\\d+)*\\s*")) {
            log.warn("invalid alert ids, alerts not closed");
            return;
        }
        // Taken once, before loading, so alerts and events closed together get the same end value.
        long end = System.currentTimeMillis();
        String query = "SELECT a FROM Alert a WHERE a.id IN (" + alertIDs + ")";
        log.debug("query to close Alerts:{}", query);
        List<Alert> alerts = entityService.getEntities(query, null, false, true);
        Set<Long> alertIdSet = new HashSet<Long>();
        Set<Long> alerteventIds = new HashSet<Long>();
        for (Alert alert : alerts) {
            // Closed alerts are skipped entirely, so their events are left alone even if still
            // open.
            if (alert.isOpened()) {
                alertIdSet.add(alert.getId());
                for (AlertEvent event : alert.getEvents()) {
                    if (event.isOpen()) {
                        alerteventIds.add(event.getId());
                    }
                }
            }
        }
        // Each non-empty id set becomes one bulk update of the end property, tagged with this
        // bean's class name.
        if (!alertIdSet.isEmpty()) {
            entityService.update(getClass().getName(), Alert.class, alertIdSet, Alert.Prop.end, end);
        }
        if (!alerteventIds.isEmpty()) {
            entityService.update(getClass().getName(), AlertEvent.class, alerteventIds, AlertEvent.Prop.end, end);
        }
    }

    @Override
    public String getName() {
        return "AlertServiceRemote";
    }
}
