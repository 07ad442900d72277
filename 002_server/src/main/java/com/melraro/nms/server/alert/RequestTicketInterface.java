package com.melraro.nms.server.alert;

import com.melraro.nms.model.Alert;
import com.melraro.nms.model.Device;
import com.melraro.nms.server.webservice.alertTicket.WebServiceInterface;

/**
 * Opens and closes external tickets for alerts through a web service resolver.
 */
public interface RequestTicketInterface {
    /**
     * Call this method to open a new ticket.
     * @return ticket id
     */
    public int openTicket(final Alert value, final WebServiceInterface resolver, final Device device, final long currentTime);

    /**
     * Call this method to close a ticket.
     * @return whether the close operation succeeded
     */
    public boolean closeTicket(final Alert value, Device device, final long currentTime, final WebServiceInterface resolver);

}
