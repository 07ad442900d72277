/*
 * Keeps the DeviceDown and RedundantReachable alerts of a device in step with its managed and
 * reachability state as model events arrive. modelEventReceived routes each event to
 * reachableDevice, unreachableDevice or unmanageDevice; the unreachable path opens or reopens
 * alerts, and the reachable path closes them, choosing a root cause through getRootCause and
 * storing device details read over a CLI session. Alerts are read and written through the
 * inherited entityService, and tickets are carried between alerts or opened through
 * ticketCommitter, so both statics must be set before events arrive.
 */
package com.melraro.nms.server.alert;

import com.melraro.nms.common.CollectionUtil;
import com.melraro.nms.common.MapUtil;
import com.melraro.nms.common.messaging.ModelEvent;
import com.melraro.nms.common.telecontroller.TelecontrollerException;
import com.melraro.nms.model.Alert;
import com.melraro.nms.model.AlertConfig;
import com.melraro.nms.model.AlertEvent;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DownAlertInfo;
import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.model.NmsProperty;
import com.melraro.nms.server.ModelEventListener;
import com.melraro.nms.server.ServerManager;
import com.melraro.nms.server.agent.ConnectionAgent;
import com.melraro.nms.server.drivers.cli.CLIDriver;
import com.melraro.nms.server.drivers.cli.ConnectionManager;
import com.melraro.nms.server.drivers.snmp.Driver;
import com.melraro.nms.server.drivers.snmp.DriverManager;
import com.melraro.nms.server.telecontroller.agent.TelecontrollerAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceDownAlertHandler extends AlertManager
  implements ModelEventListener {

  protected static final Logger log =
    LoggerFactory.getLogger(DeviceDownAlertHandler.class.getName());

  public DeviceDownAlertHandler() {
  }

  public void modelEventReceived(final NmsEntity nmsEntity,
                                 final ModelEvent modelEvent) {
    long time = modelEvent.getTime();
    Device device = (Device)nmsEntity;

    // Types 1 and 2 re-check the device, type 3 closes both alerts, and other types are ignored; a
    // device no longer managed is treated like type 3.
    switch(modelEvent.getType() ) {
        case 1:
        case 2:
          if (device.isManaged()) {
            if (device.isReachable()) {
              reachableDevice(device, time);
            } else {
              unreachableDevice(device, time);
            }
          } else {
            unmanageDevice(device, time);
          }

          break;
        case 3:
          unmanageDevice(device, time);
    }
  }

  /**
   * Closing goes through processAlert with a false condition and a null callback, so any open
   * alert of each type is ended but no ticket is resolved here.
   */
  private void unmanageDevice(Device device, long time) {
    processAlert(device, false, Alert.Type.DeviceDown, time, null);
    processAlert(device, false, Alert.Type.RedundantReachable, time, null);
  }

  /**
   * Returns the CLI driver's closeTicketData, or null when the device is not managed, reachable
   * and telnetable or the session fails; a driver once obtained is always disconnected.
   */
  private static String getDeviceInfo(Device device) {
    CLIDriver connectionDriver = null;
    String closeTicketData = null;
    try {
      //try to get device information with telnet/ssh
    	
      if (device.isManaged() && device.isReachable() && device.isTelnetable() ) {
        connectionDriver =
          ConnectionManager.getInstance().getDriver(device);
        closeTicketData = connectionDriver.closeTicketData();
      }
    } catch (Exception e) {
      log.warn("DeviceDown Config retreiver device {} exception {}",
              device.getIp(),e.toString());
    } finally {
      if (connectionDriver != null)
        connectionDriver.disconnect();
    }
    return closeTicketData;
  }

  /**
   * A null info only logs a warning, so no DownAlertInfo record is created without CLI data.
   */
  private static void createDownAlertInfo(Alert alert,String info){
    if(info == null){
      log.warn("No info available for alert " + alert);
      return;
    }
    DownAlertInfo alertInfo = new DownAlertInfo(alert.getId(),info);
    ServerManager.getInstance().getEntityService().create(null, alertInfo);
  }

  public static void unreachableDevice(Device device, long begin ) {
      // A zero begin time is replaced with the current time; throwing and catching the exception
      // at once makes the error log carry the stack trace of the call that passed zero.
      if ( begin == 0 ) {
          try{
              throw new NullPointerException();
          } catch (final NullPointerException ex) {
              log.error("unreachable Device alert Handler begin == 0", ex );
              begin = System.currentTimeMillis();
              log.error("unreachable Device alert Handler begin updated to {}", begin);
          }
      }
    // Only one level is handled per call: while a redundant NMS still reaches the device, a
    // RedundantReachable alert with an open event is created when none is open, the DeviceDown
    // alert is left untouched, and no ticket is opened.
    if (device.isReachableByRedundantNms()) { // alert level 2: RedundantReachable
      Alert alert = findAlertByDevice(Alert.Type.RedundantReachable, device.getId());
      if ( alert == null || alert.isClosed()) {
        createAlert(device, begin, 0, Alert.Type.RedundantReachable, Alert.RootCause.RedundantReachable, true, 0, null);
      }
    } else { // alert level 1: DeviceDown
      Alert alert = findAlertByDevice(Alert.Type.DeviceDown, device.getId());
      boolean reopenAlert =
        alert != null && alert.isOpened();
      if (!reopenAlert) {
        // A closed alert is reopened rather than replaced when its cause was not RESET and the gap
        // since it ended fits the project's reopen window less the device's intensive test time;
        // with a window of 600000 and a test time of 60000, a gap of 500000 reopens while 550000
        // creates a new alert.
        if ( alert != null &&
             alert.getRootCause() != Alert.RootCause.RESET &&
             begin - alert.getEnd() <=
             ConnectionAgent.getInstance().getProject(device.getProjectId()).getMaxTimeToReopenAlert()
               - device.getIntensiveTestDuration() ) {
          log.debug("Reopen Alert device={} id={}",
                    alert.getDeviceId(), alert.getId());
          // reopen alert
          Map<NmsProperty, Object> props = new HashMap<NmsProperty, Object>();
          props.put(Alert.Prop.addEvents,
                          CollectionUtil.uniqueList(
                            entityService.create(
                              DeviceDownAlertHandler.class.getName(),
                              new AlertEvent(alert, begin))));
            props.put(Alert.Prop.resolved, false);
          props.put(Alert.Prop.end, 0);
          props.put(Alert.Prop.rootCause,Alert.RootCause.FLUCTUATINGMEDIO);

          entityService.lupdate(DeviceDownAlertHandler.class.getName(),
                                  alert, props);
        } else {
          // When the last alert still holds an unclosed ticket, its id is taken and the old
          // alert's ticket marked closed, so the ticket moves to the new alert instead of a second
          // one being opened.
          int ticketId = 0;
          if (alert != null && !alert.isTicketClosed()) {
            ticketId = alert.getTicketId();
            alert = (Alert)entityService.lupdate(DeviceDownAlertHandler.class.getName(),
                            alert, Alert.Prop.ticketClosed, true);
          }
          // The alert was closed
          Alert newAlert =
            createAlert(device,
                        begin,
                        0,
                        Alert.Type.DeviceDown,
                        Alert.RootCause.UNDEFINED,
                        true,
                        0,
                        null);
          // Zero means no ticket was inherited, so one is opened only if the project's DeviceDown
          // config asks for tickets; a positive id is copied onto the new alert and a negative one
          // is only logged.
          if (ticketId == 0) {
            AlertConfig alertConfig =
              ticketCommitter.getWebServiceManager().getProject( 
                    device.getProjectId() ).getAlertConfig().get(Alert.Type.DeviceDown);

            if (alertConfig != null &&
                    alertConfig.isGenerateTicket()) {
              ticketCommitter.open(device, newAlert);
            }
          } else if (ticketId > 0) {
            entityService.lupdate(DeviceDownAlertHandler.class.getName(),
                                   newAlert, Alert.Prop.ticketId, ticketId);
          } else {
            log.error("ticketId < 0: device = {}, alert = {}",
                      device.getIp(), alert);
          }
        }
      }
    }
  }

  public static void reachableDevice(Device device, long time) {
    Alert alert = findAlertByDevice(Alert.Type.DeviceDown, device.getId());
    if (alert != null && alert.isOpened()) {
      // The unreachable period is the time since the open alert began, e.g. an alert begun at 1000
      // and cleared at 301000 gives 300000.
      Alert.RootCause lastRootCause = getRootCause(device, time - alert.getBegin());

      Map<NmsProperty, Object> props = new HashMap<NmsProperty, Object>(MapUtil.getSize(3));

      // A reopened alert that now resolves as RESET is split: its last event, the current outage,
      // is ended at this time, removed from the old alert, and moved into a new alert of its own
      // with cause RESET, while the old alert keeps the earlier fluctuation.
      if (alert.getRootCause() == Alert.RootCause.FLUCTUATINGMEDIO && lastRootCause == Alert.RootCause.RESET) {
        //end fluctuating add Alert
        List<AlertEvent> events = alert.getEvents();
        AlertEvent event = null;
        if (!events.isEmpty()) {
          //update end for event
          event = (AlertEvent)entityService.lupdate(
                          DeviceDownAlertHandler.class.getName(),
                          events.get(events.size() - 1), AlertEvent.Prop.end, time);

          props.put(Alert.Prop.removeEvents,
                  CollectionUtil.uniqueList(event));

          // With more than one event the old alert's end is set back to the end of the event
          // before the removed one; with a single event its end is left as it was.
          if (events.size() > 1) {
            props.put(Alert.Prop.end,
                      events.get(events.size() - 2).getEnd());
          }
        }

        props.put(Alert.Prop.ticketClosed, true);
        alert = (Alert)entityService.lupdate(DeviceDownAlertHandler.class.getName(),
                        alert, props);

        int ticketId = alert.getTicketId();

        // The new alert copies the removed event and spans its begin and end, so it is created
        // already closed; the ticket then follows the same zero, positive or negative rule as in
        // unreachableDevice.
        Alert newAlert  =
          createAlert(device,
                      event.getBegin(),
                      event.getEnd(),
                      Alert.Type.DeviceDown,
                      lastRootCause,
                      true,
                      0,
                      event,
                      null);
        
        createDownAlertInfo(newAlert,getDeviceInfo(device));
        if (ticketId == 0) {
          AlertConfig alertConfig =
                  ticketCommitter.getWebServiceManager().getProject( 
                    device.getProjectId() ).getAlertConfig().get( Alert.Type.DeviceDown );

          if (alertConfig != null && alertConfig.isGenerateTicket()) {
            ticketCommitter.open(device, newAlert);
          }
        } else if (ticketId > 0) {
          entityService.lupdate(DeviceDownAlertHandler.class.getName(),
                                   newAlert, Alert.Prop.ticketId, ticketId);
        } else {
          log.error("ticketId < 0: device = {}, alert = {}",
                    device.getIp(), alert);
        }
      } else {
        // closing DeviceDown Alert
        if (alert.getRootCause() != Alert.RootCause.FLUCTUATINGMEDIO) {
          props.put(Alert.Prop.rootCause, lastRootCause);
        }
        props.put(Alert.Prop.end, time);

        List<AlertEvent> events = alert.getEvents();
          // Only the last event can be open, so only it is given the end time before the alert
          // itself is closed.
          if (!events.isEmpty()) {
                //update end for event
                AlertEvent event = events.get(events.size() - 1);
                         entityService.lupdate(
                                 DeviceDownAlertHandler.class.getName(),
                                 event, AlertEvent.Prop.end, time);
          }
        log.debug("update Alert end {} for Device {}", time, device.getIp());
        alert = (Alert)entityService.lupdate(DeviceDownAlertHandler.class.getName(),
                        alert, props);
        createDownAlertInfo(alert,getDeviceInfo(device));
      }
    }

    // Any open RedundantReachable alert is closed whether or not a DeviceDown alert was open.
    alert = findAlertByDevice(Alert.Type.RedundantReachable,device.getId()); // alert level 2: RedundantReachable
    if ( alert != null && alert.isOpened() ) { // it's opened
        log.debug("update Alert end {} for Device {}", time, device.getIp());
        entityService.lupdate(DeviceDownAlertHandler.class.getName(),
                        alert, Alert.Prop.end, time);
    }
  }

  protected static Alert.RootCause getRootCause(Device device, long periodUnreachable) {
      // A telecontroller reporting a reset decides the cause at once; if it cannot be reached the
      // check falls through to SNMP.
      if (Device.Type.isTelecontroller(device.getType())) {
    	try{
          boolean deviceWasReset =
            TelecontrollerAgent.getInstance().telecontrollerWasReset(device.getIp());
          if (deviceWasReset) {
            return Alert.RootCause.RESET;
          }
    	}catch(TelecontrollerException tex){
    			log.warn("Telecontroller {} is not connected",device.getIp());
    	}
      }
      
      if (device.isSnmpable()) {
        try {
            long startTime = System.currentTimeMillis();
            boolean flag = true;
            int count = 1;

            // retry reading sysUpTime for up to one minute
            while (flag) {
                log.debug("try {} to get rootCause for {}", count, device);
                // A failure to get a driver or read sysUpTime is retried at once, with no pause,
                // until more than 60000 ms have passed since the first try; the driver is unbound
                // after each read even if it throws.
                try {
                    Driver driver = DriverManager.getInstance().getDriver(device);
                    long sysUpTime = 0;
                    long time = System.currentTimeMillis();

                    try {
                        sysUpTime = driver.getSysUpTime();
                    } finally {
                        driver.unbind();
                    }
                    // An uptime shorter than the unreachable period means a restart during the
                    // outage: an uptime of 120000 against a period of 300000 gives RESET and
                    // stores the device start as the read time minus 120000; otherwise the cause
                    // is MEDIO.
                    if (sysUpTime < periodUnreachable) {
                        log.debug("SysUpTime Updated for {} millis from last start {}", device, sysUpTime);
                        device.setSysUpTime(time - sysUpTime);
                        return Alert.RootCause.RESET;
                    }
                    return Alert.RootCause.MEDIO;
                } catch (Exception ex) {
                    long diff = System.currentTimeMillis() - startTime;
                    if (diff > 60 * 1000) {
                        log.debug("getRootCause lasted ={} for {} afther {} trys", new Object[]{diff, device, count});
                        flag = false;
                    } else {
                        count++;
                    }
                }
            }
        } catch (Exception e) {
            log.error("getRootCause", e);
        }
      }
      // Devices that are neither reset telecontrollers nor answer over SNMP within the retry
      // window end with UNDEFINED.
      return Alert.RootCause.UNDEFINED;
  }
}
