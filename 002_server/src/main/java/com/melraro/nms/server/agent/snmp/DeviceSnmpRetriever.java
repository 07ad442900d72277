/*
 * Polls one device over SNMP and raises or closes performance alerts when its stats cross the
 * thresholds of a performance profile. run() fetches changed properties through the device's
 * driver, applies them to entities, and marks the device SNMP-unreachable after repeated failures.
 * Each validateStats overload takes one stats row for the device, a resource, an interface, an IP
 * SLA or a QoS class. It looks up the owner's profile and passes the values, raw or turned into
 * percentages from the previous sample, to the severity check. Per-owner PaOwnerWrapper objects
 * keep the previous and current rows and one PaTrigger for each alert type and severity; the
 * triggers count matches and create or close PerformanceAlert entities and tickets.
 */
package com.melraro.nms.server.agent.snmp;

import com.melraro.nms.common.Counter;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.IpSla;
import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.model.NmsProperty;
import com.melraro.nms.model.PerformanceAlert;
import com.melraro.nms.model.PerformanceAlert.Severity;
import com.melraro.nms.model.PerformanceAlert.Type;
import com.melraro.nms.model.PerformanceProfile;
import com.melraro.nms.model.PerformanceProperty;
import com.melraro.nms.model.Project;
import com.melraro.nms.model.QosClass;
import com.melraro.nms.model.stats.Calc;
import com.melraro.nms.model.stats.StatsProperty;
import com.melraro.nms.model.stats.ZzDeviceResourceStatsEntry;
import com.melraro.nms.model.stats.ZzDeviceStatsEntry;
import com.melraro.nms.model.stats.ZzInterfaceStatsEntry;
import com.melraro.nms.model.stats.ZzIpSlaStatsEntry;
import com.melraro.nms.model.stats.ZzQosClassStatsEntry;
import com.melraro.nms.server.EntityServiceLocal;
import com.melraro.nms.server.LiveStatsPersister;
import com.melraro.nms.server.ProjectWebServiceManager;
import com.melraro.nms.server.ServerManager;
import com.melraro.nms.server.drivers.snmp.Driver;
import com.melraro.nms.server.drivers.snmp.DriverManager;
import com.melraro.nms.server.drivers.snmp.SnmpConnectorException;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;
import com.melraro.nms.server.webservice.alertTicket.Extra;
import com.melraro.nms.server.webservice.alertTicket.WebServiceInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieves the live changes of a device over SNMP and checks its stats against the performance profiles.
 */
public class DeviceSnmpRetriever implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(DeviceSnmpRetriever.class);
    /**
     * Null marker meaning "every alert type". Passing it to closePerformanceAlerts(long, Map,
     * Type) drops the owner's whole wrapper instead of closing only one type.
     */
    private static final Type ALL = null;
    /**
     * Severities in enum order. checkStatsValue walks them in this order, so an earlier severity
     * that matches suppresses alerts for the later ones.
     */
    private static final Severity[] SEVERITIES = Severity.values();

    /**
     * Volatile so a device swapped in with setDevice is seen by the thread that runs run() and the
     * validateStats methods.
     */
    private volatile Device device;
    /**
     * Consecutive failed retrievals; a successful run() resets it to zero through
     * startTimeoutCount.
     */
    private int timeoutCount = 0;
    private final EntityServiceLocal entityService;
    private final ProjectWebServiceManager projectWebServiceManager;
    /**
     * Optional; done() counts it down only when it has been set.
     */
    private Counter doneSignal;

    /**
     * Wrapper for latency alerts on the device's link interface. It is created on first use with
     * that interface's id and profile id, and is then reused for every later latency sample.
     */
    private PaOwnerWrapper devicePaOwnerWrapper;
    /**
     * These four maps are keyed by owner entity id. Each holds that owner's wrapper and is filled
     * lazily by getPaOwnerWrapper.
     */
    private final Map<Long, PaOwnerWrapper> resourcePaOwnerWrappers;
    private final Map<Long, PaOwnerWrapper> interfacePaOwnerWrappers;
    private final Map<Long, PaOwnerWrapper> ipSlaPaOwnerWrappers;
    private final Map<Long, PaOwnerWrapper> qosPaOwnerWrappers;
    /**
     * Free-form store for callers, read and written only through getProperty, setProperty and
     * removeProperty.
     */
    private final Map<Object, Object> properties;

    public DeviceSnmpRetriever(Device device,
    EntityServiceLocal entityService, ProjectWebServiceManager projectWebServiceManager) {
        this.device = device;
        this.entityService = entityService;
        this.projectWebServiceManager = projectWebServiceManager;
        resourcePaOwnerWrappers = new HashMap<>();
        interfacePaOwnerWrappers = new HashMap<>();
        ipSlaPaOwnerWrappers = new HashMap<>();
        qosPaOwnerWrappers = new HashMap<>();
        properties = new HashMap<>();
    }

    /**
     * The counter is shared with the code that schedules this retriever; done() signals it after a
     * run.
     */
    public void setDoneSignal(Counter doneSignal) {
        this.doneSignal = doneSignal;
    }

    public int getTimeoutCount() {
        return timeoutCount;
    }

    /**
     * Called after each successful retrieval. The snmpUnreachable flag is written only when it is
     * set, so a reachable device causes no update on every poll.
     */
    public void startTimeoutCount() {
        timeoutCount = 0;

        if (device.isSnmpUnreachable()) {
            entityService.lupdate(getClass().getName(), device, Device.Prop.snmpUnreachable, false);
        }
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    @Override
    public void run() {
        // A driver is obtained per run and always unbound in the finally block, even when
        // retrieval throws.
        final Driver driver = DriverManager.getInstance().getDriver(device);
        Map<NmsEntity, Map<NmsProperty, Object>> changes = null;

        try {
            changes = driver.retrieveChanges();
            startTimeoutCount();
        } catch (Exception e) {
            // SnmpConnectorException is the expected failure of an unreachable device and is
            // logged at debug; any other exception is logged as an error. Both count as a timeout.
            if (!(e instanceof SnmpConnectorException)) {
                log.error("SNMPRetriever device " + device.getIp(),e);
            } else {
                log.debug("SNMPRetriever device " + device.getIp(),e);
            }
            
            timeoutCount++;
            // The flag is raised on the fourth consecutive failure: counts 1, 2 and 3 pass, 4 is
            // greater than 3. It is written only once, while the flag is still false.
            if (timeoutCount > 3 && !device.isSnmpUnreachable()) {
                entityService.lupdate(getClass().getName(), device, Device.Prop.snmpUnreachable, true);
            }
        } finally {
            driver.unbind();
        }

        // Changes are applied only when retrieval succeeded, since changes stays null after an
        // exception, and only if the polling thread was not interrupted meanwhile.
        if (!Thread.currentThread().isInterrupted() && (changes != null)) {
            for (Map.Entry<NmsEntity, Map<NmsProperty, Object>> entry : changes.entrySet()) {
                // Each changed entity is updated with its whole property map in one call.
                entityService.lupdate(null, entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public String toString() {
        return device.getIp();
    }

    /**
     * Safe to call without a counter; it then does nothing.
     */
    public void done() {
        if (doneSignal != null) {
            doneSignal.count();
        }
    }

    /**
     * Unchecked cast: the value is returned as whatever type the caller assigns it to, so a wrong
     * type fails with ClassCastException at the caller. Null means no value or a stored null.
     */
    public <T> T getProperty(Object key) {
        return (T) properties.get(key);
    }

    /**
     * Returns the value previously stored under the key, or null.
     */
    public <T> T setProperty(Object key, Object value) {
        return (T) properties.put(key, value);
    }

    public <T> T removeProperty(Object key) {
        return (T) properties.remove(key);
    }

    /**
     * Checks device latency against the INTERFACE_LATENCY thresholds of the link interface's
     * profile. Nothing happens when the row has no latency or the device has no link interface.
     */
    public void validateStats(SqlInsertableRowDescriptor statsDescriptor) {
        Integer latency = (Integer) statsDescriptor.getProperties().get(ZzDeviceStatsEntry.Prop.latency.getColumnName());
        Interface iface = null;
        if ((latency != null) && ((iface = device.getLinkInterface()) != null)) {
            PerformanceProfile performanceProfile = getPerformanceProfile(iface.getPerformanceProfileId());
            if (performanceProfile != null) {
                List<PerformanceProperty> properties = performanceProfile.getPerformancePropertiesByAlertType()
                .get(PerformanceAlert.Type.INTERFACE_LATENCY);
                if (properties != null) {
                    // The wrapper is bound to the first link interface and profile seen; later
                    // calls reuse it unchanged.
                    if (devicePaOwnerWrapper == null) {
                        devicePaOwnerWrapper = new PaOwnerWrapper(iface.getId(), performanceProfile.getId());
                    }
                    devicePaOwnerWrapper.setStatsDescriptor(statsDescriptor);
                    devicePaOwnerWrapper.setStatsDescriptor(statsDescriptor);
                    checkStatsValue(latency, PerformanceAlert.Type.INTERFACE_LATENCY, properties, devicePaOwnerWrapper);
                } else if (devicePaOwnerWrapper != null) {
                    devicePaOwnerWrapper.closePerformanceAlerts(PerformanceAlert.Type.INTERFACE_LATENCY);
                }
            } else if (devicePaOwnerWrapper != null) {
                devicePaOwnerWrapper.closePerformanceAlerts();
            }
        }
    }

    /**
     * Checks a device resource's usage against the profile thresholds for its resource type. When
     * the owner has no profile, getPerformanceProfile has already closed its alerts and dropped
     * its wrapper.
     */
    public void validateStats(DeviceResource deviceResource, SqlInsertableRowDescriptor statsDescriptor) {
        PerformanceProfile performanceProfile = getPerformanceProfile(deviceResource.getPerformanceProfileId(),
        deviceResource.getId(), resourcePaOwnerWrappers);
        // BGP session resources are not checked here.
        if (deviceResource.getResourceType() != DeviceResource.Type.BGP_SESSION) {
            Long used = (Long) statsDescriptor.getProperties().get(ZzDeviceResourceStatsEntry.Prop.used.getColumnName());
            PerformanceAlert.Type alertType = deviceResource.getResourceType().getPerformanceAlertType();
            // A row without a used value, or a resource type with no alert type, is skipped
            // without closing anything.
            if ((performanceProfile != null) && (used != null) && (alertType != null)) {
                List<PerformanceProperty> properties = getPerformanceProperties(
                performanceProfile.getPerformancePropertiesByAlertType(),
                alertType, resourcePaOwnerWrappers, deviceResource.getId());
                if (properties != null) {
                    PaOwnerWrapper paOwnerWrapper = getPaOwnerWrapper(deviceResource.getId(), performanceProfile.getId(),
                    resourcePaOwnerWrappers);
                    paOwnerWrapper.setStatsDescriptor(statsDescriptor);
                    paOwnerWrapper.setStatsDescriptor(statsDescriptor);
                    // Percentage alert types compare the used value turned into a percentage by
                    // the resource; the others compare the raw used value.
                    checkStatsValue((alertType.isPercentage() ? deviceResource.getUsePercentage(used) : used),
                    alertType, properties, paOwnerWrapper);
                }
            }
        }
    }

    /**
     * Interface stats are counters, so every check compares this row with the wrapper's previous
     * row. The first row for an interface only becomes the previous sample. Once a previous row
     * exists, the discards columns of the copy are replaced by percentages and the row pair is
     * persisted as live stats.
     */
    public void validateStats(Interface iface, SqlInsertableRowDescriptor sd) {
        PerformanceProfile performanceProfile = getPerformanceProfile(iface.getPerformanceProfileId(), iface.getId(),
        interfacePaOwnerWrappers);
        if (performanceProfile != null) {
            PaOwnerWrapper paOwnerWrapper = getPaOwnerWrapper(iface.getId(), performanceProfile.getId(),
            interfacePaOwnerWrappers);
            // This wraps a copy of the properties, because the discards columns are overwritten
            // with percentages below. The copy keeps the caller's row as it was, and the wrapper
            // keeps its own raw copy as the next previous sample.
            SqlInsertableRowDescriptor statsDescriptor = new SqlInsertableRowDescriptor(sd.getTableName(),
            new HashMap<> (sd.getProperties()));
            paOwnerWrapper.setStatsDescriptor(new SqlInsertableRowDescriptor(sd.getTableName(),
            new HashMap<> (sd.getProperties())));
            // Null on the first sample for this owner; then nothing is checked or persisted.
            SqlInsertableRowDescriptor previousStatsDescriptor = paOwnerWrapper.getPreviousStatsDescriptor();
            if (previousStatsDescriptor != null) {
                Map<PerformanceAlert.Type, List<PerformanceProperty>> performanceProperties =
                performanceProfile.getPerformancePropertiesByAlertType();
                Map<String, Object> statsProperties = statsDescriptor.getProperties();
                Map<String, Object> previousStatsProperties = previousStatsDescriptor.getProperties();
                // A speed of zero or less skips both bandwidth checks, because a percentage of the
                // link rate cannot be formed.
                long ifSpeed = iface.getSpeed();
                long begin = (Long) previousStatsProperties.get(StatsProperty.TIME_COLUMN_NAME);
                long end = (Long) statsProperties.get(StatsProperty.TIME_COLUMN_NAME);
                // True when the device's sysUpTime value lies within the sampled interval [begin,
                // end]. Calc receives it with every counter difference.
                boolean deviceWasReset = ((device.getSysUpTime() >= begin) && (device.getSysUpTime() <= end));
                if (ifSpeed > 0) {
                    // Whole seconds, rounded down: 59999 ms gives 59. An interval under one second
                    // gives 0, and the bandwidth checks are skipped.
                    long seconds = ((end - begin) / 1000);
                    if (seconds > 0) {
                        checkBandwidthPercentage(interfacePaOwnerWrappers, paOwnerWrapper,
                        statsProperties, previousStatsProperties, performanceProperties,
                        PerformanceAlert.Type.INTERFACE_IN_BANDWIDTH,
                        ZzInterfaceStatsEntry.Prop.inOctets.getColumnName(),
                        seconds, ifSpeed, deviceWasReset);
                        checkBandwidthPercentage(interfacePaOwnerWrappers, paOwnerWrapper,
                        statsProperties, previousStatsProperties, performanceProperties,
                        PerformanceAlert.Type.INTERFACE_OUT_BANDWIDTH,
                        ZzInterfaceStatsEntry.Prop.outOctets.getColumnName(),
                        seconds, ifSpeed, deviceWasReset);
                    }
                }

                // Only the discards percentages are kept for the row; errors are checked against
                // thresholds but their columns stay raw.
                Double inDicardsPercentage = checkErrorsNDiscardsPercentage(iface, paOwnerWrapper,
                statsProperties, previousStatsProperties, performanceProperties,
                PerformanceAlert.Type.INTERFACE_IN_DISCARDS, PerformanceAlert.Type.INTERFACE_IN_ERRORS,
                ZzInterfaceStatsEntry.Prop.inDiscards.getColumnName(),
                ZzInterfaceStatsEntry.Prop.inErrors.getColumnName(),
                ZzInterfaceStatsEntry.Prop.inUcastPkts.getColumnName(),
                ZzInterfaceStatsEntry.Prop.inMulticastPkts.getColumnName(),
                ZzInterfaceStatsEntry.Prop.inBroadcastPkts.getColumnName(), deviceWasReset);
                Double outDicardsPercentage =
                checkErrorsNDiscardsPercentage(iface, paOwnerWrapper,
                statsProperties, previousStatsProperties, performanceProperties,
                PerformanceAlert.Type.INTERFACE_OUT_DISCARDS,
                PerformanceAlert.Type.INTERFACE_OUT_ERRORS,
                ZzInterfaceStatsEntry.Prop.outDiscards.getColumnName(),
                ZzInterfaceStatsEntry.Prop.outErrors.getColumnName(),
                ZzInterfaceStatsEntry.Prop.outUcastPkts.getColumnName(),
                ZzInterfaceStatsEntry.Prop.outMulticastPkts.getColumnName(),
                ZzInterfaceStatsEntry.Prop.outBroadcastPkts.getColumnName(),
                deviceWasReset);
                // These columns now hold percentages, or null when no discards thresholds exist or
                // no packets were counted. This affects only the copy, not the caller's row or the
                // wrapper's row.
                statsProperties.put(ZzInterfaceStatsEntry.Prop.inDiscards.getColumnName(), inDicardsPercentage);
                statsProperties.put(ZzInterfaceStatsEntry.Prop.outDiscards.getColumnName(), outDicardsPercentage);

                // The device's sysUpTime goes with the row into persistence.
                statsProperties.put(LiveStatsPersister.DEV_SYSUPTIME, device.getSysUpTime() );

                // Persist the interface live stats as well
                LiveStatsPersister.getInstance().persistIterfaceLiveStats(end, iface, previousStatsProperties, statsProperties);
            }
        }
    }

    /**
     * Checks an IP SLA's latency and, for jitter and http types, its type-specific columns a to d
     * against the matching alert types. The live stats are persisted with the current wall-clock
     * time before any profile check, so they are stored even without a profile.
     */
    public void validateStats(IpSla ipSla, SqlInsertableRowDescriptor statsDescriptor) {
        PerformanceProfile performanceProfile = getPerformanceProfile(ipSla.getPerformanceProfileId(),
        ipSla.getId(), ipSlaPaOwnerWrappers);
        log.debug("ValidateStats for ipsla {} ", ipSla);
        // Persist the IP SLA live stats
        LiveStatsPersister.getInstance().persistSlaLiveStats(System.currentTimeMillis(), ipSla, statsDescriptor.getProperties());

        if (performanceProfile != null) {
            PaOwnerWrapper paOwnerWrapper = getPaOwnerWrapper(ipSla.getId(), performanceProfile.getId(),
            ipSlaPaOwnerWrappers);
            paOwnerWrapper.setStatsDescriptor(statsDescriptor);
            paOwnerWrapper.setStatsDescriptor(statsDescriptor);
            Map<PerformanceAlert.Type, List<PerformanceProperty>> performanceProperties =
            performanceProfile.getPerformancePropertiesByAlertType();
            Map<String, Object> statsProperties = statsDescriptor.getProperties();
            // Latency is checked for every IP SLA type. Each checkStatsValue call here skips a
            // missing column and closes alerts of a type the profile lacks.
            checkStatsValue(statsProperties, ZzIpSlaStatsEntry.Prop.latency.getColumnName(),
            performanceProperties, PerformanceAlert.Type.IP_SLA_LATENCY, paOwnerWrapper, ipSlaPaOwnerWrappers);
            // Columns a to d mean different measures per SLA type: for jitter they map to two
            // average and two packet-loss alert types, and for http, a to c map to DNS, TCP and
            // transaction round-trip times.
            if (ipSla.getType() == IpSla.Type.jitter) {
                checkStatsValue(statsProperties, ZzIpSlaStatsEntry.Prop.a.getColumnName(),
                performanceProperties, PerformanceAlert.Type.IP_SLA_JITTER_AVG_SD, paOwnerWrapper,
                ipSlaPaOwnerWrappers);
                checkStatsValue(statsProperties, ZzIpSlaStatsEntry.Prop.b.getColumnName(),
                performanceProperties, PerformanceAlert.Type.IP_SLA_JITTER_AVG_DS, paOwnerWrapper,
                ipSlaPaOwnerWrappers);
                checkStatsValue(statsProperties, ZzIpSlaStatsEntry.Prop.c.getColumnName(),
                performanceProperties, PerformanceAlert.Type.IP_SLA_JITTER_PACKET_LOSS_SD, paOwnerWrapper,
                ipSlaPaOwnerWrappers);
                checkStatsValue(statsProperties, ZzIpSlaStatsEntry.Prop.d.getColumnName(),
                performanceProperties, PerformanceAlert.Type.IP_SLA_JITTER_PACKET_LOSS_DS, paOwnerWrapper,
                ipSlaPaOwnerWrappers);
            } else if (ipSla.getType() == IpSla.Type.http) {
                checkStatsValue(statsProperties, ZzIpSlaStatsEntry.Prop.a.getColumnName(),
                performanceProperties, PerformanceAlert.Type.IP_SLA_HTTP_DNS_RTT, paOwnerWrapper,
                ipSlaPaOwnerWrappers);
                checkStatsValue(statsProperties, ZzIpSlaStatsEntry.Prop.b.getColumnName(),
                performanceProperties, PerformanceAlert.Type.IP_SLA_HTTP_TCP_RTT, paOwnerWrapper,
                ipSlaPaOwnerWrappers);
                checkStatsValue(statsProperties, ZzIpSlaStatsEntry.Prop.c.getColumnName(),
                performanceProperties, PerformanceAlert.Type.IP_SLA_HTTP_TRANSACTION_RTT, paOwnerWrapper,
                ipSlaPaOwnerWrappers);
            }
        }
    }

    /**
     * Checks QoS class bandwidth and drop percentages between two consecutive rows, then persists
     * the row pair. As for interfaces, the first row for a class only becomes the previous sample.
     * Unlike interfaces, the wrapper stores the caller's own row.
     */
    public void validateStats(QosClass qos, SqlInsertableRowDescriptor statsDescriptor) {
        PerformanceProfile performanceProfile = getPerformanceProfile(qos.getPerformanceProfileId(), qos.getId(), qosPaOwnerWrappers );
        log.debug("ValidateStats for qos {} ", qos);
        if (performanceProfile != null) {
            log.debug("Profile : {} Stats : {}",performanceProfile,statsDescriptor.getProperties().toString());

            PaOwnerWrapper paOwnerWrapper = getPaOwnerWrapper(qos.getId(), performanceProfile.getId(), qosPaOwnerWrappers );
            paOwnerWrapper.setStatsDescriptor(statsDescriptor);
            SqlInsertableRowDescriptor previousStatsDescriptor = paOwnerWrapper.getPreviousStatsDescriptor();

            if (previousStatsDescriptor != null) {

                Map<PerformanceAlert.Type, List<PerformanceProperty>> performanceProperties =
                performanceProfile.getPerformancePropertiesByAlertType();
                Map<String, Object> statsProperties = statsDescriptor.getProperties();
                Map<String, Object> previousStatsProperties = previousStatsDescriptor.getProperties();

                // getSpeed failures are logged and leave qosSpeed null, which skips the bandwidth
                // checks but not the drop check.
                Long qosSpeed=null;
                try {
                    qosSpeed = qos.getSpeed();
                    log.info("QOs Speed : {} ", qosSpeed);
                }
                catch (Exception e)
                {
                    log.error("Error calculating QOS Speed", e);
                }
                long begin = (Long) previousStatsProperties.get(StatsProperty.TIME_COLUMN_NAME);
                long end = (Long) statsProperties.get(StatsProperty.TIME_COLUMN_NAME);
                boolean deviceWasReset = ((device.getSysUpTime() >= begin) && (device.getSysUpTime() <= end));
                // Same rule as for interfaces: no positive speed or an interval under one second
                // means no bandwidth check. Errors raised by either bandwidth check are logged so
                // the drop check and persistence still run.
                if (qosSpeed !=null && qosSpeed > 0) {
                    long seconds = ((end - begin) / 1000);
                    if (seconds > 0) {
                        try{
                            checkBandwidthPercentage(qosPaOwnerWrappers, paOwnerWrapper,
                            statsProperties, previousStatsProperties, performanceProperties,
                            PerformanceAlert.Type.QOS_CLASS_BW_IN,
                            ZzQosClassStatsEntry.Prop.inboundOctets.getColumnName(),
                            seconds, qosSpeed, deviceWasReset);
                            checkBandwidthPercentage(qosPaOwnerWrappers, paOwnerWrapper,
                            statsProperties, previousStatsProperties, performanceProperties,
                            PerformanceAlert.Type.QOS_CLASS_BW_OUT,
                            ZzQosClassStatsEntry.Prop.outboundOctets.getColumnName(),
                            seconds, qosSpeed, deviceWasReset);
                        }
                        catch(Exception e)
                        {
                            log.error("Error while checking qos stats",e);
                        }
                    }
                }
                // Drop thresholds are looked up with QOS_CLASS_DISCADS; when the profile has none,
                // open alerts of that type on this class are closed.
                List<PerformanceProperty> packetsPerformanceProperties = getPerformanceProperties(performanceProperties,
                Type.QOS_CLASS_DISCADS, qosPaOwnerWrappers, paOwnerWrapper.ownerId);
                if (packetsPerformanceProperties != null) {
                    String packetsProperty = ZzQosClassStatsEntry.Prop.droppedOctets.getColumnName();
                    Number packets1 = (Number) previousStatsProperties.get(packetsProperty);
                    Number packets2 = (Number) statsProperties.get(packetsProperty);
                    // The total is the sum of the inbound, outbound and dropped octet differences.
                    // For example, deltas of 900, 50 and 50 give 1000, so Calc relates the 50
                    // dropped octets to 1000.
                    long totalPackets = calcTotalPakets(previousStatsProperties, statsProperties, deviceWasReset,
                    ZzQosClassStatsEntry.Prop.inboundOctets.getColumnName(),
                    ZzQosClassStatsEntry.Prop.outboundOctets.getColumnName(),
                    ZzQosClassStatsEntry.Prop.droppedOctets.getColumnName());
                    long packetPercentage = Calc.getPacketPercentage(packets1, packets2, totalPackets, deviceWasReset);
                    checkStatsValue(packetPercentage, Type.QOS_CLASS_DISCADS, packetsPerformanceProperties,
                    paOwnerWrapper);
                }

                // Persist the QoS live stats as well
                LiveStatsPersister.getInstance().persistQosLiveStats(end, qos, previousStatsProperties, statsProperties);
            }
        }
        else{
            log.debug("No performance profile");

        }
    }

    /**
     * Closes every open alert held for device latency, interfaces, resources and IP SLAs. The
     * wrappers stay in their maps.
     */
    public void closePerformanceAlerts() {
        if (devicePaOwnerWrapper != null) {
            devicePaOwnerWrapper.closePerformanceAlerts();
        }
        closePerformanceAlerts(interfacePaOwnerWrappers);
        closePerformanceAlerts(resourcePaOwnerWrappers);
        closePerformanceAlerts(ipSlaPaOwnerWrappers);
    }

    /**
     * Drops the owner's wrapper and closes all its alerts. Types other than Interface,
     * DeviceResource and IpSla are ignored.
     */
    public void closePerformanceAlerts(long ownerId, Class<?> type) {
        if (type == Interface.class) {
            closePerformanceAlerts(ownerId, interfacePaOwnerWrappers, ALL);
        } else if (type == DeviceResource.class) {
            closePerformanceAlerts(ownerId, resourcePaOwnerWrappers, ALL);
        } else if (type == IpSla.class) {
            closePerformanceAlerts(ownerId, ipSlaPaOwnerWrappers, ALL);
        }
    }

    /**
     * One wrapper per owner id, created on first request with the given profile id and returned
     * from the map afterwards.
     */
    private PaOwnerWrapper getPaOwnerWrapper(long ownerId, long performanceProfileId,
    Map<Long, PaOwnerWrapper> paOwnerWrappers) {
        PaOwnerWrapper paOwnerWrapper = paOwnerWrappers.get(ownerId);
        if (paOwnerWrapper == null) {
            paOwnerWrapper = new PaOwnerWrapper(ownerId, performanceProfileId);
            paOwnerWrappers.put(ownerId, paOwnerWrapper);
        } else if (performanceProfileId != paOwnerWrapper.performanceProfileId) {
        }

        return paOwnerWrapper;
    }

    private void closePerformanceAlerts(Map<Long, PaOwnerWrapper> paOwnerWrappers) {
        for (PaOwnerWrapper paOwnerWrapper : paOwnerWrappers.values()) {
            paOwnerWrapper.closePerformanceAlerts();
        }
    }

    /**
     * With ALL the wrapper is removed from the map before its alerts close, so the next sample for
     * the owner starts with a fresh wrapper and no previous row. With a single type, only that
     * type's triggers are closed and the wrapper stays.
     */
    private void closePerformanceAlerts(long ownerId, Map<Long, PaOwnerWrapper> paOwnerWrappers, Type type) {
        PaOwnerWrapper paOwnerWrapper = paOwnerWrappers.get(ownerId);
        if (paOwnerWrapper != null) {
            if (type == ALL) {
                paOwnerWrappers.remove(ownerId);
                paOwnerWrapper.closePerformanceAlerts();
            } else {
                paOwnerWrapper.closePerformanceAlerts(type);
            }
        }
    }

    /**
     * Compares the octet counter delta over the interval with the link speed. Nothing is checked
     * when the profile lacks thresholds for bandwidthType, and getPerformanceProperties then
     * closes that type's open alerts.
     */
    private void checkBandwidthPercentage(Map<Long, PaOwnerWrapper> wrappers, PaOwnerWrapper paOwnerWrapper,
    Map<String, Object> statsProperties,
    Map<String, Object> previousStatsProperties,
    Map<Type, List<PerformanceProperty>> performanceProperties,
    PerformanceAlert.Type bandwidthType, String octetsProperty, long seconds,
    long ifSpeed, boolean deviceWasReset) {
        List<PerformanceProperty> bandwidthPerformanceProperties = getPerformanceProperties(
        performanceProperties, bandwidthType,
        wrappers, paOwnerWrapper.ownerId);
        if (bandwidthPerformanceProperties != null) {
            Number octets1 = (Number) previousStatsProperties.get(octetsProperty);
            Number octets2 = (Number) statsProperties.get(octetsProperty);
            // Calc turns the two octet counters, the interval in seconds and the speed into a
            // whole percentage of the link rate. That percentage is the value tested against the
            // thresholds.
            long bpsPercentage = Calc.getBpsPercentage(octets1, octets2, seconds, ifSpeed, deviceWasReset);
            checkStatsValue(bpsPercentage, bandwidthType, bandwidthPerformanceProperties, paOwnerWrapper);
        }
    }

    /**
     * Sums the deltas of discards, errors and unicast, multicast and broadcast packets into one
     * total. It then checks both discards and errors as percentages of that total and returns the
     * discards percentage.
     */
    private Double checkErrorsNDiscardsPercentage(Interface iface, PaOwnerWrapper paOwnerWrapper,
    Map<String, Object> statsProperties,
    Map<String, Object> previousStatsProperties,
    Map<Type, List<PerformanceProperty>> performanceProperties,
    Type discardsType, Type errorsType,
    String discardsProperty, String errorsProperty,
    String ucastPktsProperty, String multicastPktsProperty,
    String broadcastPktsProperty, boolean deviceWasReset) {
        Double percentage = null;
        long totalPackets = getTotalPackets(previousStatsProperties, statsProperties, discardsProperty, errorsProperty,
        ucastPktsProperty, multicastPktsProperty, broadcastPktsProperty, deviceWasReset);

        // A zero total, for example when no counter moved, skips both checks, and null is
        // returned.
        if (totalPackets > 0) {
            percentage = checkPacketsPercentage(iface, paOwnerWrapper, statsProperties, previousStatsProperties,
            performanceProperties, discardsType, discardsProperty, totalPackets, deviceWasReset);

            checkPacketsPercentage(iface, paOwnerWrapper, statsProperties, previousStatsProperties,
            performanceProperties, errorsType, errorsProperty, totalPackets, deviceWasReset);
        }

        return percentage;
    }

    /**
     * Always checks against the interface wrapper map, so it serves interfaces only.
     */
    private Double checkPacketsPercentage(Interface iface, PaOwnerWrapper paOwnerWrapper,
    Map<String, Object> statsProperties,
    Map<String, Object> previousStatsProperties,
    Map<Type, List<PerformanceProperty>> performanceProperties,
    Type packetsType, String packetsProperty,
    long totalPackets, boolean deviceWasReset) {
        List<PerformanceProperty> packetsPerformanceProperties = getPerformanceProperties(
        performanceProperties, packetsType, interfacePaOwnerWrappers,
        paOwnerWrapper.ownerId);
        if (packetsPerformanceProperties != null) {
            Number packets1 = (Number) previousStatsProperties.get(packetsProperty);
            Number packets2 = (Number) statsProperties.get(packetsProperty);
            Double packetPercentage = Calc.getPacketPercentageDouble(packets1, packets2, totalPackets, deviceWasReset);
            // A null percentage from Calc is checked as 0, so it can only match thresholds that 0
            // satisfies, while the caller still receives null.
            long value = (packetPercentage != null) ? packetPercentage.longValue() : 0;
            checkStatsValue(value, packetsType, packetsPerformanceProperties, paOwnerWrapper);
            return packetPercentage;
        }

        return null;
    }

    /**
     * Reads one numeric column and checks it against the thresholds of one alert type. A missing
     * column is skipped without touching alerts; a missing threshold list closes that type's
     * alerts.
     */
    private void checkStatsValue(Map<String, Object> statsProperties, String property,
    Map<Type, List<PerformanceProperty>> performanceProperties,
    Type type, PaOwnerWrapper paOwnerWrapper, Map<Long, PaOwnerWrapper> paOwnerWrappers) {
        Number value = (Number) statsProperties.get(property);
        List<PerformanceProperty> properties = getPerformanceProperties(performanceProperties, type, paOwnerWrappers,
        paOwnerWrapper.ownerId);
        if ((properties != null) && (value != null)) {
            checkStatsValue(value.longValue(), type, properties, paOwnerWrapper);
        }
}

    /**
     * Walks the severities in enum order alongside the property list, which must hold at most one
     * property per severity in that same order. Example with severities S0, S1, S2 and properties
     * for S0 and S2: S0 meets property 0 and moves the index to 1; S1 differs from property 1
     * (S2), so any S1 alert is closed; S2 meets property 1 and is checked. Properties out of this
     * order are never reached, and their severities are closed instead.
     */
    private void checkStatsValue(long value, Type type,
    List<PerformanceProperty> alertTypePerformanceProperties, PaOwnerWrapper paOwnerWrapper) {
        boolean alertFound = false;
        int index = 0;

        for (Severity severity : SEVERITIES) {
            if (index < alertTypePerformanceProperties.size()) {
                PerformanceProperty performanceProperty = alertTypePerformanceProperties.get(index);
                if (severity == performanceProperty.getAlertSeverity()) {
                    ++index;
                    if (performanceProperty.matches(value)) {
                        // The flag grows along the walk: once a severity reports a match with an
                        // alert, later severities neither raise new alerts nor keep open ones.
                        alertFound = paOwnerWrapper.matched(performanceProperty, value, alertFound);
                    } else {
                        // A failed match closes this severity's open alert and discards its
                        // trigger, so the consecutive-match count starts again from zero.
                        paOwnerWrapper.unmatched(performanceProperty, value);
                    }
                } else {
                    paOwnerWrapper.closePerformanceAlert(type, severity); // this handles cases when PPs do not contain one or more severity types
                }
            } else {
                paOwnerWrapper.closePerformanceAlert(type, severity); // this handles cases when PPs do not contain one or more severity types
            }
        }
    }

    /**
     * Ids of zero or less mean "no profile". Otherwise the profile is found by a linear search of
     * the device's project, and null is returned when the project or the id is missing.
     */
    private PerformanceProfile getPerformanceProfile(long id) {
        PerformanceProfile performanceProfile = null;
        if (id > 0) {
            Project project = projectWebServiceManager.getProject(device.getProjectId());
            if (project != null) {
                for (PerformanceProfile pp : project.getPerformanceProfiles()) {
                    if (id == pp.getId()) {
                        performanceProfile = pp;
                        break;
                    }
                }
            }
        }
        return performanceProfile;
    }

    /**
     * Like getPerformanceProfile(long), except that a missing profile also drops the owner's
     * wrapper and closes all its alerts.
     */
    private PerformanceProfile getPerformanceProfile(long id, long ownerId, Map<Long, PaOwnerWrapper> paOwnerWrappers) {
        PerformanceProfile performanceProfile = getPerformanceProfile(id);
        if (performanceProfile == null) {
            closePerformanceAlerts(ownerId, paOwnerWrappers, ALL);
        }

        return performanceProfile;
    }

    /**
     * Returns the thresholds for one alert type; when the profile has none, the owner's open
     * alerts of that type are closed and null is returned.
     */
    private List<PerformanceProperty> getPerformanceProperties(Map<Type, List<PerformanceProperty>> performanceProperties,
    Type type, Map<Long, PaOwnerWrapper> paOwnerWrappers, long ownerId) {
        List<PerformanceProperty> properties = performanceProperties.get(type);
        if (properties == null) {
            closePerformanceAlerts(ownerId, paOwnerWrappers, type);
        }

        return properties;
    }

    /**
     * Sums the counter deltas of the named columns as computed by Calc.getDifference, which also
     * receives the reset flag.
     */
    private long calcTotalPakets(Map<String, Object> previousStatsProperties,
    Map<String, Object> statsProperties, boolean deviceWasReset,
    String... properties) {
        long packets = 0;
        for (String prop : properties) {
            Number prevCount = (Number) previousStatsProperties.get(prop);
            Number currentCount = (Number) statsProperties.get(prop);
            packets += Calc.getDifference(prevCount, currentCount, deviceWasReset);
        }
        return packets;
    }

    /**
     * Interface form of the packet total: the deltas of five fixed counters added together. For
     * example, 2 discards, 1 error, 90 unicast, 5 multicast and 2 broadcast give 100.
     */
    private long getTotalPackets(Map<String, Object> previousStatsProperties,
    Map<String, Object> statsProperties, String discardsProperty,
    String errorsProperty, String ucastPktsProperty,
    String multicastPktsProperty, String broadcastPktsProperty, boolean deviceWasReset) {
        long packets = 0;

        Number discards1 = (Number) previousStatsProperties.get(discardsProperty);
        Number errors1 = (Number) previousStatsProperties.get(errorsProperty);
        Number ucastPkts1 = (Number) previousStatsProperties.get(ucastPktsProperty);
        Number multicastPkts1 = (Number) previousStatsProperties.get(multicastPktsProperty);
        Number broadcastPkts1 =
        (Number) previousStatsProperties.get(broadcastPktsProperty);

        Number discards2 = (Number) statsProperties.get(discardsProperty);
        Number errors2 = (Number) statsProperties.get(errorsProperty);
        Number ucastPkts2 = (Number) statsProperties.get(ucastPktsProperty);
        Number multicastPkts2 = (Number) statsProperties.get(multicastPktsProperty);
        Number broadcastPkts2 = (Number) statsProperties.get(broadcastPktsProperty);

        packets += Calc.getDifference(discards1, discards2, deviceWasReset);
        packets += Calc.getDifference(errors1, errors2, deviceWasReset);
        packets += Calc.getDifference(ucastPkts1, ucastPkts2, deviceWasReset);
        packets += Calc.getDifference(multicastPkts1, multicastPkts2, deviceWasReset);
        packets += Calc.getDifference(broadcastPkts1, broadcastPkts2, deviceWasReset);

        return packets;
    }

    /**
     * Per-owner alert state: the last two stats rows and the triggers keyed first by alert type
     * and then by severity. Each alert ends up with a time taken from these rows or from the wall
     * clock.
     */
    private class PaOwnerWrapper {
        private final long ownerId;
        private final long performanceProfileId;
        /**
         * Inner maps are removed once empty, so a type key exists only while at least one trigger
         * for it remains.
         */
        private final Map<Type, Map<Severity, PaTrigger>> paTriggerByPerformanceProperty;
        /**
         * Row before statsDescriptor; it supplies the start time of new triggers and the end time
         * of alerts closed by unmatched.
         */
        private SqlInsertableRowDescriptor previousStatsDescriptor;
        private SqlInsertableRowDescriptor statsDescriptor;

        public PaOwnerWrapper(long ownerId, long performanceProfileId) {
            this.ownerId = ownerId;
            this.performanceProfileId = performanceProfileId;

            paTriggerByPerformanceProperty = new HashMap<>();
        }

        /**
         * Creates the trigger on the first match, so the previous row must exist by then. The
         * current row's time is passed as the end used when a lower-severity alert is closed.
         */
        public boolean matched(PerformanceProperty performanceProperty, long value, boolean higherSeverityAlertFound) {
            PaTrigger paTrigger = getPaTrigger(performanceProperty, true);
            Long end = (Long) statsDescriptor.getProperties().get(StatsProperty.TIME_COLUMN_NAME);
            return paTrigger.matched(performanceProperty, value, higherSeverityAlertFound, end);
        }

        /**
         * Closes with the previous row's time as end, the last sample at which the threshold still
         * matched.
         */
        public void unmatched(PerformanceProperty performanceProperty, long value) {
            PaTrigger paTrigger = getPaTrigger(performanceProperty, false);
            if (paTrigger != null) {
                Long end = (Long) previousStatsDescriptor.getProperties().get(StatsProperty.TIME_COLUMN_NAME);
                paTrigger.closeAlert(end, value);

                Map<Severity, PaTrigger> paTriggerBySeverity =
                paTriggerByPerformanceProperty.get(performanceProperty.getAlertType());
                paTriggerBySeverity.remove(performanceProperty.getAlertSeverity());
                if (paTriggerBySeverity.isEmpty()) {
                    paTriggerByPerformanceProperty.remove(performanceProperty.getAlertType());
                }
            }
        }

        public SqlInsertableRowDescriptor getPreviousStatsDescriptor() {
            return previousStatsDescriptor;
        }

        public SqlInsertableRowDescriptor getStatsDescriptor() {
            return statsDescriptor;
        }

        /**
         * Shifts the current row into previous; each call advances the pair by one sample.
         */
        public void setStatsDescriptor(SqlInsertableRowDescriptor statsDescriptor) {
            this.previousStatsDescriptor = this.statsDescriptor;
            this.statsDescriptor = statsDescriptor;
        }

        /**
         * A new trigger takes the previous row's time as its begin, so an alert that fires later
         * starts at the sample before its first match.
         */
        private PaTrigger getPaTrigger(PerformanceProperty performanceProperty, boolean create) {
            PaTrigger paTrigger = null;
            Map<Severity, PaTrigger> paTriggerBySeverity =
            paTriggerByPerformanceProperty.get(performanceProperty.getAlertType());
            if (paTriggerBySeverity != null) {
                paTrigger = paTriggerBySeverity.get(performanceProperty.getAlertSeverity());
            }

            if ((paTrigger == null) && create) {
                long begin = (Long) previousStatsDescriptor.getProperties().get(StatsProperty.TIME_COLUMN_NAME);
                paTrigger = new PaTrigger(ownerId, begin);
                if (paTriggerBySeverity == null) {
                    paTriggerBySeverity = new HashMap<>();
                    paTriggerByPerformanceProperty.put(performanceProperty.getAlertType(), paTriggerBySeverity);
                }

                paTriggerBySeverity.put(performanceProperty.getAlertSeverity(), paTrigger);
            }

            return paTrigger;
        }

        public void closePerformanceAlerts() {
            // Iterates over a copy of the keys because closePerformanceAlerts(Type) removes
            // entries from the map.
            for (Type type : new ArrayList<> (paTriggerByPerformanceProperty.keySet())) {
                closePerformanceAlerts(type);
            }
        }

        /**
         * The type's triggers are removed from the map before their alerts are closed at the
         * current wall-clock time, with value 0.
         */
        public void closePerformanceAlerts(Type type) {
            Map<Severity, PaTrigger> paTriggerBySeverity = paTriggerByPerformanceProperty.remove(type);
            if (paTriggerBySeverity != null) {
                long end = System.currentTimeMillis();

                for (PaTrigger paTrigger : paTriggerBySeverity.values()) {
                    paTrigger.closeAlert(end, 0);
                }
            }
        }

        /**
         * Closes one severity's alert at the current wall-clock time. The inner map may stay empty
         * afterwards, and later unmatched or match calls handle that.
         */
        public void closePerformanceAlert(Type type, Severity severity) {
            Map<Severity, PaTrigger> paTriggerBySeverity = paTriggerByPerformanceProperty.get(type);
            if (paTriggerBySeverity != null) {
                PaTrigger paTrigger = paTriggerBySeverity.remove(severity);
                if (paTrigger != null) {
                    paTrigger.closeAlert(System.currentTimeMillis(), 0);
                }
            }
        }
    }

    /**
     * Counts the consecutive matches of one alert type and severity for one owner and holds the
     * alert it raised, if any.
     */
    private class PaTrigger {
        private final long ownerId;
        private final long begin;
        /**
         * Consecutive matches since the trigger was created; unmatched discards the trigger, which
         * resets it.
         */
        private long count;
        /**
         * Null while no alert is open. This keeps a trigger from raising a second alert until
         * closeAlert clears it.
         */
        private PerformanceAlert performanceAlert;

        public PaTrigger(long ownerId, long begin) {
            this.ownerId = ownerId;
            this.begin = begin;
        }

        /**
         * An alert is created once count reaches the profile's cycle count, provided no earlier
         * severity matched and none is open. With 3 cycles the third consecutive match raises it.
         * If an earlier severity has matched, an open alert here is closed instead.
         */
        public boolean matched(PerformanceProperty performanceProperty, long value,
        boolean higherSeverityAlertFound, Long end) {
            count++;

            if ((count >= performanceProperty.getPerformanceProfile().getCycles()) && !higherSeverityAlertFound &&
            (performanceAlert == null)) {
                PerformanceAlert pa = new PerformanceAlert(device.getId(), ownerId);
                pa.setBegin(begin);
                pa.setType(performanceProperty.getAlertType());
                pa.setSeverity(performanceProperty.getAlertSeverity());
                performanceAlert = entityService.create(getClass().getName(), pa);

                log.info("performance alert created for device {}: id={}, owner={}, type={}, severity={}, begin={}, " +
                "value={}", device.getIp(), performanceAlert.getId(),
                performanceAlert.getOwnerId(), performanceAlert.getType(), performanceAlert.getSeverity(), begin,
                value);

                // A ticket is opened only when getExtra can describe the alert; otherwise the
                // alert exists without a ticket.
                WebServiceInterface webService = projectWebServiceManager.getTicketWebService(device.getProjectId());
                Extra[] extra = getExtra(performanceAlert, value, device);
                if(extra != null){
                    webService.createTicket("1", performanceAlert.getBegin(),
                            performanceAlert.getType().ordinal(),
                            performanceAlert.getSeverity().ordinal(),
                            device.getIp(), performanceAlert.getDeviceId(), extra);
                }

            } else if (higherSeverityAlertFound && (performanceAlert != null)) {
                closeAlert(end, value);
            }

            // Tells checkStatsValue whether this severity or an earlier one now holds an alert, so
            // later severities stay suppressed.
            return (higherSeverityAlertFound || (performanceAlert != null));
        }

        /**
         * Does nothing without an open alert. Otherwise it stores the end time on the alert
         * entity, resolves the ticket when getExtra can describe the alert, and clears the
         * reference.
         */
        public void closeAlert(Long end, long value) {
            if (performanceAlert != null) {
                log.info("closing performance alert for device {}: id={}, owner={}, type={}, severity={}, end={}, " +
                "value={}", device.getIp(), performanceAlert.getId(), performanceAlert.getOwnerId(),
                performanceAlert.getType(), performanceAlert.getSeverity(), end, value);

                entityService.lupdate(getClass().getName(), performanceAlert, PerformanceAlert.Prop.end, end);
                WebServiceInterface webService = projectWebServiceManager.getTicketWebService(device.getProjectId());
                Extra[] extra = getExtra(performanceAlert, value, device);
                if(extra != null) {
                    webService.resolveTicket("1", end,
                            performanceAlert.getType().ordinal(), performanceAlert.getSeverity().ordinal(), 0, device.getIp(), device.getId(), extra);
                }
                performanceAlert = null;
            }
        }
    }

    /**
     * Builds the ticket's key-value extras for an alert: identifiers of the owning entity
     * depending on the alert type, then VALUE and ALERT_ID. It returns null when the owner cannot
     * be found or the type is not handled, and callers then skip the ticket call.
     */
    public static Extra[] getExtra(PerformanceAlert alert, long value, Device device)
    {
        Extra[] extra = null;
        long ownerId = alert.getOwnerId();
        switch (alert.getType()) {
            case DEVICE_RESOURCE_PROCESSOR:
            case DEVICE_RESOURCE_RAM:
            case DEVICE_RESOURCE_VIRTUAL_MEMORY:
            case DEVICE_RESOURCE_FILESYSTEM:
            case DEVICE_RESOURCE_BGP_SESSIONS:
                 extra = new Extra[]{ new Extra("RESOURCE_ID", ownerId)};
                break;
            case INTERFACE_IN_BANDWIDTH:
            case INTERFACE_OUT_BANDWIDTH:
            case INTERFACE_IN_ERRORS:
            case INTERFACE_OUT_ERRORS:
            case INTERFACE_IN_DISCARDS:
            case INTERFACE_OUT_DISCARDS:
                // Interface and IP SLA owners are looked up among the device's own collections,
                // while QoS classes are loaded through the entity service.
                Interface iface = getEntity(device.getInterfaces(), ownerId);
                if(iface != null)
                {
                    extra = new Extra[]{new Extra("IFINDEX",iface.getIfIndex()), new Extra("INTERFACE_ID", ownerId)};
                }
                else
                {
                    log.error("Interface not found {} on device {}", ownerId, device);
                }
                break;
            case QOS_CLASS_BW_IN:
            case QOS_CLASS_BW_OUT:
            case QOS_CLASS_DISCADS:

                QosClass qos= ServerManager.getInstance().getEntityService().getEntity(QosClass.class,ownerId,true);
                if(qos != null)
                {
                    extra = new Extra[]{new Extra("IFINDEX",qos.getIfIndex()), new Extra("QOSCLASS", qos.getName()),
                            new Extra("DIRECTION",qos.getDirection().name()),
                            new Extra("QOS_ID",qos.getId()),
                            new Extra("IFACE_ID",qos.getIface().getId()) };
                }
                break;
            case INTERFACE_LATENCY:
                extra = new Extra[]{new Extra("value", value)};
                break;
            case IP_SLA_LATENCY:
            case IP_SLA_JITTER_AVG_SD:
            case IP_SLA_JITTER_AVG_DS:
            case IP_SLA_JITTER_PACKET_LOSS_SD:
            case IP_SLA_JITTER_PACKET_LOSS_DS:
            case IP_SLA_HTTP_DNS_RTT:
            case IP_SLA_HTTP_TCP_RTT:
            case IP_SLA_HTTP_TRANSACTION_RTT:
                IpSla ipSla = getEntity(device.getIpSlas(), ownerId);
                if(ipSla != null)
                {
                    extra = new Extra[]{new Extra("SUBINDEX",ipSla.getSubIndex()),
                            new Extra("IPSLA_ID",ownerId)
                            };
                }
                else
                {
                    log.error("IpSla not found {} on device {}", ownerId, device);
                }
                break;
        }
        // The common entries go last. For example, an interface alert gives IFINDEX, INTERFACE_ID,
        // VALUE and ALERT_ID, four entries.
        if(extra != null) {
            int originalLength = extra.length;
            extra = Arrays.copyOf(extra, originalLength + 2);
            extra[originalLength] = new Extra("VALUE", value);
            extra[originalLength+1] = new Extra("ALERT_ID", alert.getId());
        }
        else{
            log.error("no Extra values generated for PerformanceAlert.Type {}, ownerid {}, value{}",alert.getType(), alert.getOwnerId(), value);

        }
        return extra;
    }
    /**
     * Linear search by id; returns null when no entity matches.
     */
    private static <T extends NmsEntity> T getEntity(Collection<T> entities, long id) {
        for (T entity : entities) {
            if (entity.getId() == id) {
                return entity;
            }
        }
        return null;
    }
}
