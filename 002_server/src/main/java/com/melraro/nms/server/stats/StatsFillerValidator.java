/*
 * Decides whether a begin and an end stats entry may be used together, and gives the wraparound
 * limit for interface counters. validate keeps state across calls. A device that restarted within
 * an interval marks that interval, which then rejects the device's other entries for it. An
 * interface whose last change differs marks the interval for its QoS classes. So for each
 * interval, device entries must be validated before interface entries, and interface entries
 * before QoS entries. The marks accumulate for the lifetime of the instance.
 */
package com.melraro.nms.server.stats;

import com.melraro.nms.common.MapUtil;
import com.melraro.nms.common.Pair;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.stats.StatsEntry;
import com.melraro.nms.model.stats.StatsProperty;
import com.melraro.nms.model.stats.ZzDeviceStatsEntry;
import com.melraro.nms.model.stats.ZzInterfaceStatsEntry;
import com.melraro.nms.model.stats.ZzQosClassStatsEntry;
import com.melraro.nms.server.EntityService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StatsFillerValidator {
    
    /**
     * Allowed shortfall of uptime growth against wall-clock growth, in hundredths of a second, so
     * 12000 is 120 seconds.
     */
    private static final int SYSUPTIME_THRESHOLD = 12000;
    
    private EntityService entityService;
    /**
     * Device id to the (begin time, end time) pairs for which that device was rejected.
     */
    private Map<Long, Set<Pair<Long, Long>>> ignoredDeviceIds;
    /**
     * Interface id to the rejected intervals of that interface, read by the QoS class branch.
     */
    private Map<Long, Set<Pair<Long, Long>>> ignoredInterfaceIds;
    /**
     * Last interface loaded by getMaxCounterValue, reused while consecutive entries belong to the
     * same interface.
     */
    private Interface iface;
    
    public StatsFillerValidator(EntityService entityService) {
        this.entityService = entityService;
        ignoredDeviceIds = new HashMap<>();
        ignoredInterfaceIds = new HashMap<>();
    }

    public boolean validate(StatsEntry begin, StatsEntry end) {
        boolean passes = true;

        if ( begin instanceof ZzDeviceStatsEntry ) {

            //ignore devices that restarted in the interval
            ZzDeviceStatsEntry bStatsEntry = (ZzDeviceStatsEntry) begin;
            ZzDeviceStatsEntry eStatsEntry = (ZzDeviceStatsEntry) end;
            // A missing uptime in either sample rejects the device entry without computing
            // anything.
            boolean ignoreDevice = bStatsEntry.getSysUpTime() == null
                || eStatsEntry.getSysUpTime() == null;
            
            if ( !ignoreDevice ) {
                //uptime is reported in seconds/100 therefore data is normalized to the same measurement unit
                long poolingInterval = end.getTime() - begin.getTime();
                long sysUpTimeInterval = eStatsEntry.getSysUpTime() - bStatsEntry.getSysUpTime();
                // With times in milliseconds, samples 300000 ms apart give 30000 hundredths:
                // uptime growth of 30000 yields 0 and passes, growth of only 17000 yields 13000,
                // above 12000, and rejects, and a reboot that lowers uptime makes the growth
                // negative and the result large.
                long sysUpTimeThreshold = (poolingInterval / 10) - sysUpTimeInterval;
                ignoreDevice = sysUpTimeThreshold > SYSUPTIME_THRESHOLD;
            }
            
            if ( ignoreDevice ) {
                passes = false;
                //keep track of devices that shouldn't be monitored during the interval. utilized to ignore its interfaces afterward
                MapUtil.checkKey( ignoredDeviceIds, begin.getDeviceId(),
                    HashSet.class, true, MapUtil.getSize(2) ).add(
                    Pair.of( begin.getTime(), end.getTime() ) );
            }
        } else {
            //other entities are only valid if the device from which they are originated is valid for the given interval
            Pair<Long, Long> interval = Pair.of( begin.getTime(), end.getTime() );
            Set<Pair<Long, Long>> intervals = ignoredDeviceIds.get( begin.getDeviceId() );
            // Rejected only when the device was marked for this same begin and end time pair, so
            // the device entry for that interval must have been validated first.
            passes = intervals == null || !intervals.contains(interval);
            
            if ( passes && begin instanceof ZzInterfaceStatsEntry ) {
                ZzInterfaceStatsEntry bStatsEntry = (ZzInterfaceStatsEntry) begin;
                ZzInterfaceStatsEntry eStatsEntry = (ZzInterfaceStatsEntry) end;
                //ignore interfaces that changed state/speed during the interval
                if ( bStatsEntry.getLastChange() == null ||
                        !bStatsEntry.getLastChange().equals(eStatsEntry.getLastChange())) {
                    // A null or differing last change rejects the interface and records the
                    // interval, which later rejects that interface's QoS classes.
                    passes = false;
                    MapUtil.checkKey( ignoredInterfaceIds, bStatsEntry.getInterfaceId(),
                        HashSet.class, true, MapUtil.getSize(2) ).add( interval );
                }
            } else if ( passes && begin instanceof ZzQosClassStatsEntry ) {
                //ignore qos classes from interfaces that changed state/speed during the interval
                ZzQosClassStatsEntry bStatsEntry = (ZzQosClassStatsEntry) begin;
                Set<Pair<Long, Long>> ifaceIntervals
                    = ignoredInterfaceIds.get( bStatsEntry.getInterfaceId() );
                // QoS entries are checked only against intervals marked by an earlier interface
                // validation, never against last change directly.
                passes = ifaceIntervals == null || !ifaceIntervals.contains(interval);
            }
        }
        
        return passes;
    }

    /**
     * Returns MAX_COUNTER64 only for octet and packet counters of interfaces in 64-bit ifXTable
     * mode; otherwise null, which includes other entry types, other properties and interfaces that
     * could not be loaded. For interface entries the property is cast to
     * ZzInterfaceStatsEntry.Prop, so it must be one of that enum's values.
     */
    public Number getMaxCounterValue(StatsEntry statsEntry, StatsProperty statsProperty) {
        Number maxCounterValue = null;

        if (statsEntry instanceof ZzInterfaceStatsEntry) {
            ZzInterfaceStatsEntry interfaceStatsEntry = (ZzInterfaceStatsEntry) statsEntry;
            ZzInterfaceStatsEntry.Prop interfacesStatsProperty =
                (ZzInterfaceStatsEntry.Prop) statsProperty;

            switch (interfacesStatsProperty) {
                case inOctets:
                case outOctets:
                case inUcastPkts:
                case outUcastPkts:
                case inMulticastPkts:
                case outMulticastPkts:
                case inBroadcastPkts:
                case outBroadcastPkts:
                    long interfaceId = interfaceStatsEntry.getInterfaceId();
                    if (iface == null || iface.getId() != interfaceId) {
                        try {
                            // Loads the interface only when it differs from the cached one; a load
                            // exception clears the cache, and the method then returns null.
                            iface = this.entityService.getEntity(Interface.class, interfaceId, true);
                        } catch (Exception e) {
                            iface = null;
                        }
                    }
                    if (iface != null && iface.getIfXTableMode() == Interface.IfXTableMode.MODE_64_BITS) {
                        maxCounterValue = StatsProperty.MAX_COUNTER64;
                    }
                    break;
            }
        }

        return maxCounterValue;
    }


}
