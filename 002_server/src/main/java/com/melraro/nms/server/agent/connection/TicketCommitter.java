package com.melraro.nms.server.agent.connection;

import com.melraro.nms.common.NamedThreadFactory;
import com.melraro.nms.common.Startable;
import com.melraro.nms.model.Alert;
import com.melraro.nms.model.Device;
import com.melraro.nms.server.EntityServiceLocal;
import com.melraro.nms.server.ProjectWebServiceManager;
import com.melraro.nms.server.ServerManager;
import com.melraro.nms.server.drivers.cli.CLIDriver;
import com.melraro.nms.server.drivers.cli.ConnectionManager;
import com.melraro.nms.server.webservice.alertTicket.Extra;
import com.melraro.nms.server.webservice.alertTicket.WebServiceInterface;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used to send tickets through the ticket web service. It has a Queue that is processed by a thread waiting for
 * tickets to send. Providers must use this class's open and close methods.
 *
 * When using the close method we must use an ExecutorService for the telnet connection because a device might have
 * a lot of closing requests, that we must process them with more threads so we dont have to wait for
 * every telnet request.
 */
public class TicketCommitter implements Startable, Runnable {
    private static final Logger log = LoggerFactory.getLogger(TicketCommitter.class);
    private static final String ROOT_CAUSE_PREFIX = "Alert.rootCause.";

    private ProjectWebServiceManager webServiceManager;
    private EntityServiceLocal entityService;

    private BlockingQueue<TicketRequest> queue;

    /**
     * This ExecutorService is to manage the telnet connection requests.
     */
    private ExecutorService telnetThreadPool;

    private Thread thread;

    private transient boolean stopped;

    /**
     * Used to keep track of the alerts that have been sent a close and are pending to resolve the ticket.
     */
    private Set<Long> alertsToClose;

    public TicketCommitter(ProjectWebServiceManager webServiceManager, EntityServiceLocal entityService) {
        this.webServiceManager = webServiceManager;
        this.entityService = entityService;

        this.queue = new LinkedBlockingQueue<>();

        // Written by close on callers' threads and cleared by the committer thread, hence
        // synchronized.
        alertsToClose = Collections.synchronizedSet(new HashSet<Long>());
    }

    @Override
    public void start() {
        stopped = false;
        // Fifteen threads let several close requests wait on telnet at once without blocking the
        // single ticket-sending thread.
        telnetThreadPool = Executors.newFixedThreadPool(15, new NamedThreadFactory("TicketCommiter-Telnet"));
        thread = Executors.defaultThreadFactory().newThread(this);
        thread.setDaemon(true);
        thread.setName("TicketCommitter");
        thread.start();

        log.info("TicketCommitter started");
    }

    /**
     * Pending requests are discarded; tickets in the queue or in flight are not sent after stop.
     */
    @Override
    public void stop() {
        //set initial stop flag
        stopped = true;

        if (thread != null) {
            thread.interrupt();
        }

        if (telnetThreadPool != null ) {
            telnetThreadPool.shutdownNow();
        }

        queue.clear();

        alertsToClose.clear();

        log.info("TicketCommitter stopped");
    }

    @Override
    public void run() {
        TicketRequest ticketRequest;

        do {
            try {
                // The interrupt from stop ends this wait with an exception, which the stopped flag
                // silences before the loop exits.
                ticketRequest = queue.take(); //blocking
                try {
                    Device device = ticketRequest.getDevice();
                    Alert alert = entityService.getEntity(Alert.class, ticketRequest.getAlertID(), true);
                    WebServiceInterface webService = webServiceManager.getTicketWebService(device.getProjectId());
                    if (ticketRequest.isOpen()) {
                        int ticketId = webService.createTicket(
                                "0",
                                alert.getBegin(),
                                alert.getType().ordinal(),
                                alert.getSeverity().ordinal(),
                                device.getIp(),
                                device.getId()
                        );

                        // A ticket id of 0 is treated as a failed creation and is not stored, so a
                        // later close will skip this alert.
                        if (ticketId == 0) {
                            log.error("webService return 0 for {} begin={}", device.getIp(), alert.getBegin());
                        } else {
                            alert = (Alert) entityService.lupdate(getClass().getName(), alert, Alert.Prop.ticketId, ticketId);
                        }
                    } else if (!alert.isTicketClosed()) {
                        String solution = ticketRequest.getSolution();
                        // The localized root cause always heads the solution, with any telnet data
                        // appended directly after it, without a separator.
                        String rootCause = ServerManager.RESOURCE.getString(ROOT_CAUSE_PREFIX + alert.getRootCause().getName());

                        if (solution == null) {
                            solution = rootCause;
                        } else {
                            solution = rootCause + solution;
                        }

                        webService.resolveTicket(
                                "0",
                                alert.getEnd(),
                                alert.getType().ordinal(),
                                alert.getSeverity().ordinal(),
                                alert.getTicketId(),
                                device.getIp(),
                                device.getId(),
                                new Extra("SOLUTION", solution)
                        );

                        alert = (Alert) entityService.lupdate(getClass().getName(), alert, Alert.Prop.ticketClosed, true);
                    }
                } finally {
                    // Releasing the alert id even when sending fails lets a later close for the
                    // same alert be queued again.
                    alertsToClose.remove(ticketRequest.getAlertID());
                }
            } catch (Exception e) {
                if (!stopped) {
                    log.error("error while processing ticket requests", e);
                }
            }
        } while (!stopped);
    }

    public ProjectWebServiceManager getWebServiceManager() {
        return webServiceManager;
    }

    /**
     * Opens go straight to the queue; only closes pass through the telnet pool first.
     */
    public void open(Device device, Alert alert) {
        queue.offer(new TicketRequest(device, alert.getId(), true));
    }

    /**
     * This method will be called when the alert is fully resolved
     * (a device was unreachable and then reachable again).
     *
     * To avoid connecting several times to the device and waiting
     * for data, the solution for the alert is set in the TicketRequest
     * and put into the queue.
     */
    public void close(Device device, Alert alert) {
        //skip alerts that already have a pending close
        if (!alertsToClose.contains(alert.getId())) {
            alertsToClose.add(alert.getId());
            this.telnetThreadPool.execute(new CloseTelnetRequest(new TicketRequest(device, alert.getId(), false)));
        }
    }

    private static class TicketRequest {
        private Device device;
        private long alertID;
        private boolean open;

        private String solution;

        public TicketRequest(Device device, long alertID, boolean open) {
            this.device = device;
            this.alertID = alertID;
            this.open = open;
        }

        public Device getDevice() {
            return device;
        }

        public String getSolution() {
            return solution;
        }

        public void setSolution(String solution) {
            this.solution = solution;
        }

        public long getAlertID() {
            return alertID;
        }

        public boolean isOpen() {
            return open;
        }

        @Override
        public String toString() {
            return device + " " + alertID + " open=" + open;
        }
    }

    /**
     * Runnable that is executed by the telnetThreadPool to manage the telnet requests.
     */
    private class CloseTelnetRequest implements Runnable {
        private TicketRequest ticketRequest;

        public CloseTelnetRequest(TicketRequest ticketRequest) {
            if (ticketRequest == null)
                throw new IllegalArgumentException();
            this.ticketRequest = ticketRequest;
        }

        @Override
        public void run() {
            String closeTicketData = null;
            Alert alert = null;

            try {
                Device device = ticketRequest.getDevice();

                alert = entityService.getEntity(Alert.class, ticketRequest.getAlertID(), true);
                // Telnet data is fetched only for alerts with an open ticket, avoiding a device
                // connection when nothing will be resolved.
                if (alert.getTicketId() != 0 && !alert.isTicketClosed()) {
                    closeTicketData = getCloseTicketData(device);
                }
            } catch (Exception e) {
                log.error("CloseTelnetRequest {}", ticketRequest);
            } finally {
                // The request is always queued, even after an error, with a null solution, so the
                // pending id is still cleared by the committer.
                ticketRequest.setSolution(closeTicketData);
                queue.offer(ticketRequest);
            }
        }
    }

    /**
     * Returns null when the device is not telnetable or the connection fails; the driver is always
     * disconnected once obtained.
     */
    public static String getCloseTicketData(Device device) {
        CLIDriver telnetDriver = null;
        String ticketData = null;

        if (device.isTelnetable()) {
            try {
                telnetDriver = ConnectionManager.getInstance().getDriver(device);
                ticketData = telnetDriver.closeTicketData();

            } catch (LoginException e) {
                log.warn("Telnet invalid user or password for device {}", device);
            } catch (Exception e) {
                log.warn("Telnet Exception on TicketCommiter, {}", e.toString());
                log.debug("Telnet Exception on TicketCommiter", e);
            } finally {
                if (telnetDriver != null) {
                    telnetDriver.disconnect();
                }
            }
        }

        return ticketData;
    }
}
