/*
 * Raises and clears one alert type from a single boolean property of a device. On each model event
 * the handler reads the property through its getter by reflection, treats the condition as present
 * only when the device is also managed, and passes it to the inherited processAlert with no
 * interface, so the device-level alert of that type is opened or closed. The shared TICKET_CREATOR
 * supplies ticket callbacks; a handler built with the one-argument constructor has a null callback
 * and opens or resolves no tickets.
 */
package com.melraro.nms.server.alert;

import com.melraro.nms.common.bean.ClassUtil;
import com.melraro.nms.common.messaging.ModelEvent;
import com.melraro.nms.model.Alert;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.server.ModelEventListener;
import com.melraro.nms.server.webservice.alertTicket.Extra;
import com.melraro.nms.server.webservice.alertTicket.WebServiceInterface;

public class DeviceBooleanPropAlertHandler extends AlertManager
  implements ModelEventListener {

  public static final RequestTicketInterface TICKET_CREATOR =
    new TicketCreator();

  private Device.Prop property;
  protected RequestTicketInterface ticketCreator;

  public DeviceBooleanPropAlertHandler(final Device.Prop booleanProperty) {
    this(booleanProperty, null);
  }

  public DeviceBooleanPropAlertHandler(final Device.Prop booleanProperty,
                                       final RequestTicketInterface ticketCreator) {
    property = booleanProperty;
    this.ticketCreator = ticketCreator;
  }

  public void modelEventReceived(final NmsEntity nmsEntity,
                                 final ModelEvent modelEvent) {
    long time = modelEvent.getTime();
    Device device = (Device)nmsEntity;
    // The getter named by the property must return a Boolean for this cast to hold.
    Boolean alertOpened =
        (Boolean)ClassUtil.invokeMethod(device, property.getGetter());
    
    processAlert(device,
                 device.isManaged() && alertOpened,
                 property.getAlertType(),
                 time,
                 ticketCreator );
  }

  private static class TicketCreator implements
      RequestTicketInterface {

    private final static Extra[] EXTRA = new Extra[ 0 ];

    /**
     * Returns the id from createTicket; processAlert stores it on the alert only when it is above
     * zero.
     */
    public int openTicket(Alert alert, WebServiceInterface ticketWebService, Device device, long time) {
      return
          ticketWebService.createTicket("0", time, alert.getType().ordinal(),
                                        alert.getSeverity().ordinal(),
                                        device.getIp(), device.getId(), EXTRA);
    }

    public boolean closeTicket(Alert alert,
                               Device device, long end, WebServiceInterface ticketWebService) {
      // Any failure is logged and reported as false, so processAlert leaves the alert's
      // ticketClosed flag unset.
      try {
        ticketWebService.resolveTicket("0", end, alert.getType().ordinal(), alert.getSeverity().ordinal(), alert.getTicketId(),
                                     device.getIp(), device.getId(), EXTRA);
      } catch (final Exception ex) {
        log.error("Error trying to close Ticket ", ex);
        return false;
      }
      return true;
    }
  }
}
