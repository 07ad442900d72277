package com.melraro.nms.server.alert;

import com.melraro.nms.model.Alert;
import com.melraro.nms.model.AlertConfig;
import com.melraro.nms.model.AlertEvent;
import com.melraro.nms.model.Device;
import com.melraro.nms.server.EntityServiceLocal;
import com.melraro.nms.server.agent.connection.TicketCommitter;
import com.melraro.nms.server.webservice.alertTicket.WebServiceInterface;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared alert lifecycle logic; the static services must be set before any alert is processed,
 * otherwise the calls below fail on null.
 */
public abstract class AlertManager {

  protected static final Logger log =
    LoggerFactory.getLogger(AlertManager.class);
    
  protected static EntityServiceLocal entityService;
  protected static TicketCommitter ticketCommitter;

  public static void setEntityService(
          EntityServiceLocal entityService) {
    AlertManager.entityService = entityService;
  }

  public static void setTicketCommitter(
          TicketCommitter ticketCommitter) {
    AlertManager.ticketCommitter = ticketCommitter;
  }

  public Alert processAlert(final Device device, final boolean alertCondition,
                            final Alert.Type type, final long time,
                            final RequestTicketInterface requestTicket) {
    // Interface id 0 means the alert is tied to the device rather than to an interface.
    return processAlert(device, alertCondition, type, time, 0, requestTicket);
  }

  /**
   * Processes an alert regarding a condition in a NMS device. If the alert is
   * received with true condition and the alert isnt already open, a new alert
   * event is created for the alert.  If the alert is received with a false
   * condition, the alert (if open) is closed.
   *
   * <p>If and only if a new alarm is opened and the associated Alert.Type is
   * user configurable, then a new Ticket is requested.</p>
   *
   * @param device the device related to the alarm.
   * @param alertCondition true if the condition is present.
   * @param type the type of condition to process.
   * @param rootCause the root cause for a newly created alert.
   * @param time the time that the alert was detected.
   * @param interfId The interface for the associated alert or 0 if none.
   * @param requestTicket the callback used to open and close tickets, may be
   * null.
   * @param details the details for a newly created alert.
   *
   *@return the alert if found or created otherwise null.
   */
  public static Alert processAlert(final Device device,
                                   final boolean alertCondition,
                                   final Alert.Type type,
                                   Alert.RootCause rootCause,
                                   final long time,
                                   long interfId,
                                   final RequestTicketInterface requestTicket,
                                   String details) {

    Alert alert = null;
    // Any id of zero or below is looked up by device only; a positive id narrows the search to
    // that interface.
    if(interfId <= 0){
      alert = findAlertByDevice(type, device.getId());
    }else{
      alert = findAlertbyInterface(type, device.getId(), interfId);
    }

    // If there is an alert condition present and already no alert is open,
    // create a new one.
    if (alertCondition && (alert == null || !alert.isOpened())) {
        //create a new active alert...
        int ticketId = 0;

        // Created with end 0 and no initial event; the severity comes from the project alert
        // config.
        alert = createAlert(device, time, 0, type, rootCause, false, interfId,
                details);
        // createAlert returns null when the project config has no severity, in which case no
        // ticket is requested and nothing is returned.
        if (alert == null) {
          return null;
        }
        // Fetched from the device's project; if the project has no entry for this type, no ticket
        // is requested.
        final AlertConfig alertConfig =
          ticketCommitter.getWebServiceManager().getProject( 
                  device.getProjectId() ).getAlertConfig().get(type );
        // The callback should be executed if and only if the AlertConfig is
        // configured to create tickets.
        if (requestTicket != null &&
          alertConfig != null &&
          alertConfig.isGenerateTicket()) {
          
          WebServiceInterface ticketWebService = ticketCommitter.getWebServiceManager().getTicketWebService( device.getProjectId() );
          
          ticketId = requestTicket.openTicket(alert, ticketWebService, device, time);
          // A ticket id of zero or below is treated as no ticket and is not stored on the alert.
          if (ticketId > 0) {
            entityService.lupdate(null, alert, Alert.Prop.ticketId, ticketId);
          }
        }
    }

    // If the alert condition has cleared, close any opened alert
    if (!alertCondition && alert != null && alert.isOpened()) {
      alert = closeAlert(alert, device, time);
      // The ticket is closed only once: alerts without a positive ticket id or already marked
      // closed are skipped.
      if(alert.getTicketId() > 0 && !alert.isTicketClosed() ){
        if (requestTicket != null) {          
          WebServiceInterface ticketWebService = ticketCommitter.getWebServiceManager().getTicketWebService( device.getProjectId() );          
          // The closed flag is stored only when the callback reports success, so a failed close is
          // attempted again on the next cleared condition.
          if(requestTicket.closeTicket(alert, device, time, ticketWebService)){
            entityService.lupdate(null, alert, Alert.Prop.ticketClosed, true);
          }
        }
      }
    }

    return alert;
  }

  /**
   * Processes an alert regarding a condition in a NMS device. If the alert is
   * received with true condition and the alert isnt already open, a new alert
   * event is created for the alert.  If the alert is received with a false
   * condition, the alert (if open) is closed.
   *
   * <p>If and only if a new alarm is opened and the associated Alert.Type is
   * user configurable, then a new Ticket is requested.</p>
   *
   * @param device the device related to the alarm.
   * @param alertCondition true if the condition is present.
   * @param type the type of condition to process.
   * @param time the time that the alert was detected.
   * @param interfId The interface for the associated alert or 0 if none.
   * @param requestTicket the callback used to open and close tickets, may be
   * null.
   *
   *@return the alert if found or created otherwise null.
   */
  public static Alert processAlert(final Device device,
                                   final boolean alertCondition,
                                   final Alert.Type type,
                                   final long time,
                                   long interfId,
                                   final RequestTicketInterface requestTicket) {

    // Passes no root cause and no details.
    return
      processAlert(device, 
                   alertCondition,
                   type,
                   null,
                   time,
                   interfId,
                   requestTicket,
                   null);
  }

  /**
   * Closes the alarm with all the required updates to the last alert
   * currently opened if any.
   *
   * @param alert the alert to be closed.
   * @param device the device which has the alert.
   * @param end the time that the condition was detected false in the device.
   */
  public static Alert closeAlert(Alert alert, Device device, long end) {
    if (alert == null) {
      return null;
    }

    // An end of 0 means "now".
    if ( end == 0 ) {
      end = System.currentTimeMillis();
    }

    // Close any opened AlertEvent
    List<AlertEvent> events = alert.getEvents();
    // Only the last event can still be open, so only its end is updated; earlier events keep their
    // times.
    if (!events.isEmpty()) {
      // only last can be open.
      AlertEvent event = events.get(events.size() - 1);
      entityService.lupdate(null, event, AlertEvent.Prop.end, end);
    }

    // Uses the entity returned by the update so callers see the persisted end value.
    alert = (Alert)entityService.lupdate(null, alert, Alert.Prop.end, end );

    return alert;
  }

  /**
   * Creates a new alarm for the related device.  The alarm should not be
   * created previously for the analized condition.
   *
   * @param device the device which has the alert.
   * @param type the type of alert that was created for the device.
   * @param begin the time that the condition was detected true in the device.
   * @param interfId The associated interface Id for the alert or 0 if none.
   *
   */
  public static Alert createAlert(Device device,
                                  Alert.Type type,
                                  long begin,
                                  long interfId) {

    // Passes end 0, so the alert is open, and no initial event is created.
    return
      createAlert(device, begin, 0, type, null, false, interfId, null);
  }

  /**
   * Creates a new alarm for the related device.  The alarm should not be
   * created previously for the analized condition.
   *
   * @param device the device which has the alert.
   * @param type the type of alert that was created for the device.
   * @param begin the time that the condition was detected true in the device.
   * @param interfId The associated interface Id for the alert or 0 if none.
   * @param details the details of the alert.
   *
   */
  public static Alert createAlert(Device device,
                                  Alert.Type type,
                                  long begin,
                                  long interfId,
                                  String details) {

    return
      createAlert(device, begin, 0, type, null, false, interfId, details);
  }

   /**
   * Creates a new alarm for the related device.  The alarm should not be
   * created previously for the analized condition.
   *
   * @param device the device which has the alert.
   * @param begin the time that the condition was detected true in the device.
   * @param end the time that the condition ends if it is ended.
   * @param type the type of alert that was created for the device.
   * @param rootCause the root cause of the alert.
   * @param createEvent if true a new open event is associated with the
   * new alert.
   * @param interfId The associated interface Id for the alert or 0 if none.
   * @param details the details of the alert.
   *
   */
  public static Alert createAlert(Device device,
                                  long begin,
                                  long end,
                                  Alert.Type type,
                                  Alert.RootCause rootCause,
                                  boolean createEvent,
                                  long interfId,
                                  String details) {

    return
      createAlert(device, begin, end, type, rootCause, createEvent, interfId, null, details);
  }

   /**
   * Creates a new alarm for the related device.  The alarm should not be
   * created previously for the analized condition.
   *
   * @param device the device which has the alert.
   * @param begin the time that the condition was detected true in the device.
   * @param end the time that the condition ends if it is ended.
   * @param type the type of alert that was created for the device.
   * @param rootCause the root cause of the alert.
   * @param createEvent if true a new open event is associated with the
   * new alert.
   * @param interfId The associated interface Id for the alert or 0 if none.
   * @param event The event to copy to the alert.
   * @param details the details of the alert.
   *
   * @return the persisted alert, or null if the configured severity is
   * missing.
   */
  public static Alert createAlert(Device device,
                                  long begin,
                                  long end,
                                  Alert.Type type,
                                  Alert.RootCause rootCause,
                                  boolean createEvent,
                                  long interfId,
                                  AlertEvent event,
                                  String details) {

    // Throws rather than returning null, so callers must check the managed state first.
    if (!device.isManaged()) {
      throw new IllegalArgumentException("Unmanaged devices may not" +
        " have alarms: " + device);
    }

    final Alert alert = new Alert(device.getId());
    alert.setInterfaceId(interfId);
    alert.setType(type);
    alert.setBegin(begin);
    alert.setEnd(end);
    alert.setRootCause(rootCause);
    alert.setDetails(details);
    // takes care of setting the initial event for this alert
    if (event != null) {
      alert.addEvents(Collections.singletonList(
        event
      ));
    } else if (createEvent) {
      alert.addEvents(
        Collections.singletonList(
          new AlertEvent(alert , begin)
      ));
    }
    
    final AlertConfig alertConfig =
      ticketCommitter.getWebServiceManager().getProject( device.getProjectId() ).getAlertConfig().get(type );
    // A configured entry with no severity suppresses the alert entirely; with no entry at all, the
    // type's default severity is used.
    if (alertConfig != null) {
      AlertConfig.Severity severity;
      if ((severity = alertConfig.getSeverity()) == null ) {
        log.warn("Ignoring alert {} for device {}", type.toString(), device.getIp());
        return null;        
      } else {
        alert.setSeverity(severity);
      }
    } else {
      alert.setSeverity(type.getDefaultSeverity());
    }

    // Returns the persisted instance, not the local object built above.
    return (Alert) entityService.create(AlertManager.class.getName(), alert);
  }

  /**
   * Finds on the DB the last persisted alert for the associated device,
   * interface and alert type.
   *
   * @param type the alert type.
   * @param deviceId the alert device id.
   * @param interfId the alert interface id.
   *
   * @return the found persisted alert or null if there is none.
   */
  public static Alert findAlertbyInterface(Alert.Type type,
                                           long deviceId,
                                           long interfId) {
    // Only the most recent alert is returned, open or closed; callers must check its state.
    Map<String, Object> parameters = new HashMap<String, Object>(5);

    parameters.put("deviceId", deviceId);
    parameters.put("interfaceId", interfId);
    parameters.put("type", type);
    Alert alert =
      (Alert)entityService.getEntity("Alert.findLastByDeviceAndInterface",
                                     parameters, true, true);

    return alert;
  }

  /**
   * Finds on the DB the last persisted alert for the associated device and
   * alert type.
   *
   * @param type the alert type.
   * @param deviceId the alert device id.
   *
   * @return the found persisted alert or null if there is none.
   */
  public static Alert findAlertByDevice(Alert.Type type, long deviceId) {
    Map<String, Object> parameters = new HashMap<String, Object>(3);

    parameters.put("deviceId", deviceId);
    parameters.put("type", type);
    Alert alert = (Alert)entityService.getEntity("Alert.findLastByDevice",
                                                 parameters, true, true);

    return alert;
  }
}
